// Stand-in for Google Play services (not the real thing; play-services-gcm is not served).
// Play services are reported missing here, so callers take their own AlarmManager path.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    PeriodicTask(String tag) {
        super(tag);
    }

    public static class Builder extends Task.Builder<Builder> {
        public Builder setPeriod(long seconds) {
            return this;
        }

        public Builder setFlex(long seconds) {
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(tag);
        }

        @Override
        Builder self() {
            return this;
        }
    }
}
