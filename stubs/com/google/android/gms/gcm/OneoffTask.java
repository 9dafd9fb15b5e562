// Stand-in for Google Play services (not the real thing; play-services-gcm is not served).
// Play services are reported missing here, so callers take their own AlarmManager path.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    OneoffTask(String tag) {
        super(tag);
    }

    public static class Builder extends Task.Builder<Builder> {
        public Builder setExecutionWindow(long startSeconds, long endSeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(tag);
        }

        @Override
        Builder self() {
            return this;
        }
    }
}
