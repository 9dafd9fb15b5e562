package com.syviNia.parentalcontrol.events;

/**
 * Posted on EventBus by ParentalService's foreground-app scanner with the package now in front.
 */
public class AppChangeEvent {

    private final String packageName;

    public AppChangeEvent(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
