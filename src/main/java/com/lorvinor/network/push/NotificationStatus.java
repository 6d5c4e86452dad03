/*
 * Value passed to NetworkService.notifyPushStatus, pairing a notification event with a map of
 * extra string details. It can only be built through NotificationStatusBuilder, whose fields may
 * be left unset, so getStatus and getStatusInfo can return null.
 */
package com.lorvinor.network.push;

import java.util.HashMap;

public class NotificationStatus {
    private NotificationEvent mStatus;
    private HashMap<String, String> mStatusInfo;

    /**
     * getValue returns the lowercase string for each event, e.g. NOTIFICATION_SHOWN gives
     * notification_shown.
     */
    public enum NotificationEvent {
        NOTIFICATION_DELIVERED("notification_delivered"),
        NOTIFICATION_FAILED("notification_failed"),
        NOTIFICATION_SHOWN("notification_shown");
        
        private String mValue;

        private NotificationEvent(String value){
            this.mValue =value;
        }

        public String getValue(){
            return this.mValue;
        }
    }

    /**
     * Keeps the builder's map reference as it is, so later changes to that map show through
     * getStatusInfo.
     */
    private NotificationStatus(NotificationStatusBuilder builder) {
        this.mStatus = builder.status;
        this.mStatusInfo = builder.statusInfo;
    }

    public NotificationEvent getStatus() {
        return this.mStatus;
    }

    public HashMap<String, String> getStatusInfo() {
        return this.mStatusInfo;
    }

    public static class NotificationStatusBuilder {
        private NotificationEvent status;
        private HashMap<String, String> statusInfo;

        public NotificationStatusBuilder status(NotificationEvent status) {
            this.status = status;
            return this;
        }

        public NotificationStatusBuilder statusInfo(HashMap<String, String> statusInfo) {
            this.statusInfo = statusInfo;
            return this;
        }

        public NotificationStatus build() {
            return new NotificationStatus(this);
        }
    }
}
