// Stand-in for Google Play services (not the real thing; play-services-gcm is not served).
// Play services are reported missing here, so callers take their own AlarmManager path.
package com.google.android.gms.gcm;

import android.app.Service;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_ANY = 2;

    final String tag;

    Task(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    abstract static class Builder<B extends Builder<B>> {
        String tag;

        public B setService(Class<? extends Service> service) {
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setPersisted(boolean persisted) {
            return self();
        }

        public B setRequiredNetwork(int state) {
            return self();
        }

        public B setRequiresCharging(boolean charging) {
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            return self();
        }

        abstract B self();
    }
}
