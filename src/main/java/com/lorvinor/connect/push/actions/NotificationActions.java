package com.lorvinor.connect.push.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvinor.connect.push.notification.PushAction;

/**
 * Implemented by the application to create the intents used by push notifications
 * and to handle the action items specified in push messages.
 */
public interface NotificationActions {
    /**
     * Called by the base template with the push request id and booking id; the base builder passes
     * its result as the notification's second pending intent.
     */
    PendingIntent createPendingIntent(Context context, String requestId, String bId);

    PendingIntent createActionPendingIntent(PushAction pushAction);

    Intent createIntent(Context context, String deepLink);

    void handleAction(Context context, String deepLink, Bundle payload);

    /**
     * Templates add an action button only when this returns true for the action's id.
     */
    boolean isActionAvailable(String actionId);

    int getActionIconResId(String actionId);
}
