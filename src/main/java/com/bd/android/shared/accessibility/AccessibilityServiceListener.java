/*
 * Defines the callbacks that BdAccessibilityService forwards to each registered listener.
 */
package com.bd.android.shared.accessibility;

import android.view.accessibility.AccessibilityEvent;

public interface AccessibilityServiceListener {
    void onAccessibilityEvent(AccessibilityEvent event);
    boolean isInitialized();
    void onDestroy();
    void onServiceConnected(BdAccessibilityService service);
}
