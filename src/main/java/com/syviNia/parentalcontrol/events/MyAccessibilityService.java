package com.syviNia.parentalcontrol.events;

import android.content.Intent;

import com.bd.android.shared.accessibility.BdAccessibilityService;

/**
 * The app's accessibility service (the one the main screen asks the user to enable). It is the
 * shared BdAccessibilityService, which hands events to its listeners (the parental URL
 * scanner); once connected it also sends the custom boot broadcast StartUpReceiver handles.
 */
public class MyAccessibilityService extends BdAccessibilityService {

    private static final String CUSTOM_BOOT_INTENT = "custom.intent.action.ESCAN_BOOT_COMPLETED";
    private static final String CUSTOM_BOOT_SENDER = "CustomBootSender";

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Intent intent = new Intent(CUSTOM_BOOT_INTENT);
        intent.setPackage(getPackageName());
        intent.putExtra(CUSTOM_BOOT_SENDER, "MyAccessibilityService");
        sendBroadcast(intent);
    }
}
