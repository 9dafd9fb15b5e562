package com.syviNia.alert;

import android.app.ListActivity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The compliance alert screen: lists the installed apps that break the device policy.
 */
public class AlertActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<String> names = new ArrayList<>();
        for (PackageInfo info : AlertGetList.reSetList(this)) {
            names.add(info.applicationInfo != null ? info.applicationInfo.loadLabel(pm) + " (" + info.packageName + ")" : info.packageName);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
