/*
 * Implements the push library's NotificationActions hooks for this app. It builds the intents that
 * a notification's tap, swipe and action buttons fire, and turns silent-push data into tracked
 * events. It also decides which buttons can be shown from the app's drawable resources. Taps and
 * buttons go through SplashActivity, which reads the PUSH_MESSAGE, requestId and notificationId
 * extras set here. Swipes reach DismissReceiver, which reports them to PushManager.
 */
package com.lorvinor.lite.connect.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvinor.connect.push.PushManager;
import com.lorvinor.connect.push.actions.NotificationActions;
import com.lorvinor.connect.push.notification.PushAction;
import com.lorvinor.connect.tracker.TrackerFacade;
import com.lorvinor.lite.OlaLiteApplication;
import com.lorvinor.lite.SplashActivity;

import java.util.HashMap;

/**
 * The app's side of push notifications: taps open the app at the push's link, swipes are
 * reported as dismissed, and action buttons open their own links.
 */
public class PushActionImpl implements NotificationActions {

    @Override
    public Intent createIntent(Context context, String deepLink) {
        Intent intent = new Intent(context, SplashActivity.class);
        // A null or empty link leaves the intent without data, so SplashActivity falls back to its
        // default URL.
        if (!TextUtils.isEmpty(deepLink)) {
            intent.setData(Uri.parse(deepLink));
        }
        return intent;
    }

    @Override
    public PendingIntent createPendingIntent(Context context, String requestId, String bId) {
        Intent intent = new Intent(context, DismissReceiver.class)
                .putExtra("requestId", requestId)
                .putExtra("bookingId", bId);
        // String.valueOf turns a null requestId into "null", so hashCode cannot throw. Distinct
        // request codes stop one push's dismiss intent from overwriting another's extras under
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(context, String.valueOf(requestId).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent createActionPendingIntent(PushAction pushAction) {
        Intent intent = createIntent(pushAction.getContext(), pushAction.getDeepLink())
                .putExtra("PUSH_MESSAGE", true)
                .putExtra("PUSH_BOOKING_ID", pushAction.getBookingId())
                .putExtra("requestId", pushAction.getRequestId())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only autoCancel buttons pass the id, so SplashActivity cancels the notification only for
        // them.
        if (pushAction.isAutoCancel()) {
            intent.putExtra("notificationId", pushAction.getNotificationId());
        }
        // String concatenation accepts nulls. The request code from requestId plus actionId keeps
        // each button of each push apart, e.g. "r1" + "call" and "r1" + "share" differ.
        return PendingIntent.getActivity(pushAction.getContext(), (pushAction.getRequestId() + pushAction.getActionId()).hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A silent push's data (t8 tracking state, t9 message) is tracked as an event named by its key.
     */
    @Override
    public void handleAction(Context context, String key, Bundle payload) {
        HashMap<String, String> attributes = new HashMap<>();
        // Only String values become attributes. Numbers, booleans and nested bundles are dropped.
        for (String name : payload.keySet()) {
            Object value = payload.get(name);
            if (value instanceof String) {
                attributes.put(name, (String) value);
            }
        }
        TrackerFacade.trackEvent(key, attributes);
    }

    /**
     * An action is supported when the app ships its icon, drawable "ic_" + action id.
     */
    @Override
    public boolean isActionAvailable(String actionId) {
        return getActionIconResId(actionId) != 0;
    }

    @Override
    public int getActionIconResId(String actionId) {
        Context context = OlaLiteApplication.getAppContext();
        // getIdentifier returns 0 when no such drawable exists. For example, actionId "call" needs
        // a drawable named ic_call.
        return context.getResources().getIdentifier("ic_" + actionId, "drawable", context.getPackageName());
    }

    /**
     * Receives a push notification's delete intent.
     */
    public static class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are the ones createPendingIntent put. Either may be null.
            PushManager.getInstance().markDismissed(intent.getStringExtra("requestId"), intent.getStringExtra("bookingId"));
        }
    }
}
