/*
 * Immutable value object that carries one notification action button together with the push it
 * belongs to. PushActionImpl.createActionPendingIntent reads every field of it to build the intent
 * the button fires. It keeps the context so that intent can be built later, away from where the
 * push was parsed.
 */
package com.lorvinor.connect.push.notification;

import android.content.Context;

/**
 * An action button of a push (its "actt", "actl" and "actd" values) with the push it belongs to.
 */
public class PushAction {
    private final Context context;
    private final String actionId;
    private final String label;
    private final String deepLink;
    private final String bookingId;
    /**
     * When true, the button's intent carries notificationId, so SplashActivity cancels the
     * notification as the app opens.
     */
    private final boolean autoCancel;
    /**
     * Sent onward only when autoCancel is set, and SplashActivity reads 0 as "nothing to cancel".
     */
    private final int notificationId;
    /**
     * Joined with actionId to give each button of each push its own PendingIntent request code.
     */
    private final String requestId;

    public PushAction(Context context, String actionId, String label, String deepLink, String bookingId,
                      boolean autoCancel, int notificationId, String requestId) {
        this.context = context;
        this.actionId = actionId;
        this.label = label;
        this.deepLink = deepLink;
        this.bookingId = bookingId;
        this.autoCancel = autoCancel;
        this.notificationId = notificationId;
        this.requestId = requestId;
    }

    public Context getContext() {
        return context;
    }

    public String getActionId() {
        return actionId;
    }

    public String getLabel() {
        return label;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getBookingId() {
        return bookingId;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getRequestId() {
        return requestId;
    }
}
