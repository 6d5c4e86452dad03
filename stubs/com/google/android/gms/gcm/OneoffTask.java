package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' one-off task (not served here); the stand-in scheduler runs
 * it at once, so the network and window settings are kept only as given.
 */
public class OneoffTask {
    final Class<? extends GcmTaskService> service;
    final String tag;
    final Bundle extras;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * No check for a missing service, tag or window, unlike Play services.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
