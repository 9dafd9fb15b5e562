package com.syviNia.alert;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The compliance alert screen: lists the installed apps that break the device policy; a tap
 * asks the system to uninstall that app.
 */
public class AlertActivity extends ListActivity {

    private final List<PackageInfo> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<String> names = new ArrayList<>();
        apps.addAll(AlertGetList.reSetList(this));
        for (PackageInfo info : apps) {
            names.add(info.applicationInfo != null ? info.applicationInfo.loadLabel(pm) + " (" + info.packageName + ")" : info.packageName);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + apps.get(position).packageName)));
    }
}
