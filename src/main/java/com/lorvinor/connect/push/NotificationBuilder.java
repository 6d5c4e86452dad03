/*
 * Turns a push bundle into a shown Android notification and reports the outcome. handlePush
 * accepts only an all-digit ver extra: version 1 takes the simple path from fixed keys such as tl,
 * msg, rId and dl, and any other version is checked by NotificationTemplate and built by
 * PushTemplateFactory. A template is shown at once, or, for big pictures, parked in the static
 * loading map until it calls back. Each accepted or rejected push ends in reportDelivery, which
 * sends a status through PushManager. PushManager must be attached and given an action handler
 * first, because the delivery reports and the delete intent go through it.
 */
package com.lorvinor.connect.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorvinor.logging.core.AppLog;
import com.lorvinor.network.push.NotificationStatus;
import com.lorvinor.connect.Resources2;
import com.lorvinor.connect.util.StringUtils;
import com.lorvinor.connect.push.notification.PushTemplate;
import com.lorvinor.connect.push.notification.PushTemplateFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationBuilder {

    private Context context;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    /**
     * Templates still loading their images, with the callback that shows them; both are otherwise
     * held only weakly, and a collection would lose the notification.
     */
    private static final Map<PushTemplate, PushCallback> loading = new ConcurrentHashMap<>();

    /**
     * callback that shows the notification of a template
     */
    private PushCallback callback = new PushCallback() {
        // Templates get this callback only through a WeakReference; it stays reachable because
        // this builder holds it and, for big-picture templates, the static loading map does too.
        @Override
        public void onPushReceived(PushTemplate template) {
            showRichNotification(template);
        }
    };

    /**
     * handle push, if valid show notification
     */
    public void handlePush(Bundle extras) {
        // A null, empty or non-digit ver skips both paths and is reported as VERSION INVALID.
        String version = extras.getString("ver");
        AppLog.debug("push Connect Version " + version);
        AppLog.info("push Connect Received: " + extras.toString());

        if (StringUtils.isNotEmpty(version) && TextUtils.isDigitsOnly(version)) {
            // Version "1" takes the simple path; any other digit string, e.g. "2", is validated
            // against the template named by the tver extra.
            if (Integer.parseInt(version) == 1) {
                showSimpleNotification(extras);
            } else if (NotificationTemplate.validate(extras.getString("tver"), extras)) {
                //NOTIFY SDK CLIENTS
                PushTemplate template = PushTemplateFactory.create(extras, context, new WeakReference<PushCallback>(callback));
                // Delivery is marked and reported as soon as the template is built, before
                // anything is shown.
                PushManager.getInstance().markDelivered(template.getRequestId());
                reportDelivery(true, null, template.getRequestId(), extras.toString());
                // Three outcomes: neither delivered nor big picture shows it now; big picture
                // parks it until the template calls back; delivered but not big picture shows
                // nothing here.
                if (!(template.isDelivered() || template.isBigPicture())) {
                    showRichNotification(template);
                } else if (template.isBigPicture()) {
                    loading.put(template, callback);
                }
            } else {
                //VALIDATION FAILED
                reportDelivery(false, "FIELDS MISSING", extras.getString("rId"), extras.toString());
            }
        } else {
            //VALIDATION FAILED
            reportDelivery(false, "VERSION INVALID", extras.getString("rId"), extras.toString());
        }

    }

    /**
     * show simple notification
     */
    private void showSimpleNotification(Bundle extras) {
        String title = extras.getString("tl");
        String message = extras.getString("msg");
        String requestId = extras.getString("rId");
        String transactionId = extras.getString("tgt");
        String bookingId = extras.getString("bId");
        String link = extras.getString("dl");
        Intent intent;
        // Both tl and msg must be non-empty; otherwise FIELDS MISSING is reported and nothing is
        // shown.
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(message)) {
            // With a dl link the intent carries only that URI as data; without one the app's own
            // launch intent is used.
            if (StringUtils.isNotEmpty(link)) {
                intent = new Intent();
                intent.setData(Uri.parse(link));
            } else
                intent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
            // These extras tell the opened screen that it came from a push, and with which request
            // and booking ids.
            intent.putExtra("PUSH_MESSAGE", true);
            intent.putExtra("PUSH_BOOKING_ID", bookingId);
            intent.putExtra("requestId", requestId);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The delete intent comes from the handler set on PushManager through
            // setActionHandler.
            PendingIntent dismissalIntent = PushManager.getInstance().getActionHandler().createPendingIntent(context, requestId, bookingId);
            showNotification(title, message, intent, dismissalIntent); // show notification
            PushManager.getInstance().markDelivered(requestId);
            // A successful report sends no payload, while the failure reports include the bundle
            // text.
            reportDelivery(true, null, requestId, null);
        } else {
            //VALIDATION FAILED
            reportDelivery(false, "FIELDS MISSING", requestId, extras.toString());
        }

    }

    /**
     * triggers simple notification, given a title and message
     */
    private void showNotification(String title, String message, Intent intent, PendingIntent dismissalIntent) {


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new simple
        // notification replaces the previous intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), Resources2.Drawable.ola_icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(Resources2.Drawable.ola_push)
                .setLargeIcon(image)
                .setContentTitle(title)
                .setTicker(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setCategory("msg")
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setDeleteIntent(dismissalIntent);

        Notification notification = builder.build();
        // Assigning defaults replaces the builder's vibrate default, so this notification uses
        // sound and lights; the flags likewise become show-lights plus auto-cancel.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        notification.ledARGB = Color.YELLOW;
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        // With the fixed id 1, each simple notification replaces the one shown before it.
        notificationManager.notify(1, notification);
    }

    /**
     * triggers rich media notification
     */
    private void showRichNotification(PushTemplate template) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the template's own id, then drops it from loading and releases it only after it has
        // been posted.
        mNotificationManager.notify(template.getNotificationId(), template.build());
        loading.remove(template);
        template.release();
    }

    /**
     * reports delivery
     */
    public static void reportDelivery(boolean isDelivered, String reason, String rxId, String payload) {
        // valid is always sent; reason only on failure when it is non-empty; rx_id and data only
        // when non-empty. For example, (false, "VERSION INVALID", null, "Bundle[..]") gives valid,
        // reason and data.
        HashMap<String, String> statusInfo = new HashMap<>();
        statusInfo.put("valid", String.valueOf(isDelivered));
        if (!isDelivered && StringUtils.isNotEmpty(reason)) {
            statusInfo.put("reason", reason);
        }
        if (StringUtils.isNotEmpty(rxId)) {
            statusInfo.put("rx_id", rxId);
        }
        if (StringUtils.isNotEmpty(payload)) {
            statusInfo.put("data", payload);
        }

        // The event is NOTIFICATION_DELIVERED even for failures; the outcome travels in the valid
        // entry.
        NotificationStatus status = new NotificationStatus.NotificationStatusBuilder()
                .status(NotificationStatus.NotificationEvent.NOTIFICATION_DELIVERED)
                .statusInfo(statusInfo).build();
        PushManager.getInstance().forwardStatus(status);
    }
}
