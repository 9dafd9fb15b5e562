/*
 * Relays accessibility callbacks from the system-bound service to every listener held in a static
 * set, and reads the secure settings to tell whether this service is switched on. Listeners
 * register and unregister through static methods, so they can be added before or after the system
 * connects the service. A listener that reports itself uninitialized is connected lazily on the
 * next event. isAccessibilitySettingsOn is static and needs no running service instance.
 */
package com.bd.android.shared.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.bd.android.shared.BDUtils;

import java.util.concurrent.CopyOnWriteArraySet;

public class BdAccessibilityService extends AccessibilityService {
    private static final String TAG = BdAccessibilityService.class.getSimpleName();
    /**
     * Static so that listeners registered before the service exists are reached once the system
     * binds it. Copy-on-write iteration lets a listener register or unregister during a callback
     * without a ConcurrentModificationException, and as a set, a listener added twice is notified
     * once per callback.
     */
    private static CopyOnWriteArraySet<AccessibilityServiceListener> mListeners = new CopyOnWriteArraySet<>();

    public static void registerListener(AccessibilityServiceListener listener){
        mListeners.add(listener);
        BDUtils.logDebugError(TAG, "registerListener() listeners size = " + mListeners.size());
    }
    public static void unregisterListener(AccessibilityServiceListener listener){
        mListeners.remove(listener);
        BDUtils.logDebugError(TAG, "unregisterListener() listeners size = " + mListeners.size());
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        BDUtils.logDebugError(TAG, "onServiceConnected() listeners size = " + mListeners.size());
        // Each listener receives this instance so it can act through the running service.
        for(AccessibilityServiceListener listener : mListeners)
            listener.onServiceConnected(this);
    }
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        BDUtils.logDebugError(TAG, "onAccessibilityEvent() listeners size = " + mListeners.size());
        for(AccessibilityServiceListener listener : mListeners){
            // Catches listeners registered after onServiceConnected already ran: they are
            // connected here before their event, and again on each later event for as long as
            // isInitialized returns false.
            if(!listener.isInitialized())
                listener.onServiceConnected(this);
            listener.onAccessibilityEvent(event);
        }
    }
    @Override
    public void onInterrupt() {
        BDUtils.logDebugError(TAG, "onInterrupt()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDUtils.logDebugError(TAG, "onDestroy()");
        // Listeners stay in the static set after destroy; only unregisterListener removes them.
        for(AccessibilityServiceListener listener : mListeners)
            listener.onDestroy();
    }

    /**
     * Builds the component name as package/canonical class, e.g.
     * com.example.app/com.bd.android.shared.accessibility.BdAccessibilityService. Returns true
     * only when the global accessibility flag is 1 and that name equals, ignoring case, one of the
     * colon-separated entries of the enabled services setting.
     */
    public static boolean isAccessibilitySettingsOn(Context context) {

        String accessibilityServiceName = context.getPackageName() + "/" + BdAccessibilityService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
            BDUtils.logDebugError(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            BDUtils.logDebugError(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            BDUtils.logDebugError(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // Null means the setting holds no enabled services, so the method falls through to
            // false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    BDUtils.logDebugError(TAG, "-------------- > accessabilityService :: " + accessibilityService);
                    if (accessibilityService.equalsIgnoreCase(accessibilityServiceName)) {
                        BDUtils.logDebugError(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            BDUtils.logDebugError(TAG, "***ACCESSIBILITY IS DISABLED***");
        }

        return false;
    }
}
