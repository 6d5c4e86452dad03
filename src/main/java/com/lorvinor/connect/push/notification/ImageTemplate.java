/*
 * Builds an inbox-style notification that lists the message and extended text as lines under the
 * title, with a circular header image as the large icon. The constructor reads hurl and extxt and
 * requests the header image. When the image arrives, imageListener stores a circular copy and
 * hands this template to the PushCallback. createBuilder falls back to the bundled icon when no
 * header was received and adds each action that the application's NotificationActions reports as
 * available. release recycles the header bitmap.
 */
package com.lorvinor.connect.push.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.lorvinor.logging.core.AppLog;
import com.lorvinor.network.ResultCallback;
import com.lorvinor.connect.Resources2;
import com.lorvinor.connect.model.ImageData;
import com.lorvinor.connect.push.PushCallback;
import com.lorvinor.connect.push.PushManager;
import com.lorvinor.connect.push.actions.NotificationActions;

import java.lang.ref.WeakReference;

/**
 * Template which shows a title, message, an extended line and a circular header image.
 */

public class ImageTemplate extends PushTemplate {
    Bitmap headerImage;
    String headerUrl;
    String extendedText;
    /**
     * Only one image is requested, so a header success is enough to notify.
     */
    private ResultCallback imageListener = new ResultCallback() {
        @Override
        public void onFailure(Throwable throwable) {
            AppLog.debug("Connect Push IMAGE onFailure", throwable.toString());
            // A failure is only tracked. The callback is not called, so no refreshed notification
            // follows from this listener.
            trackFailure("image download failed");
        }

        @Override
        public void onSuccess(Object data) {
            AppLog.debug("Connect Push IMAGE onSuccess", "onSuccess ");
            ImageData imageData = (ImageData) data;
            if (imageData.getText().equalsIgnoreCase("HEADER_IMAGE")) {
                // A success carrying a null bitmap still notifies, and the notification then shows
                // the fallback icon.
                headerImage = imageData.getBitmap();
                if (null != headerImage) {
                    headerImage = makeCircular(headerImage);
                }
                if (ImageTemplate.this.listener.get() != null) {
                    ImageTemplate.this.listener.get().onPushReceived(ImageTemplate.this);
                }
            }
        }
    };

    public ImageTemplate(Bundle bundle, Context context, WeakReference<PushCallback> callback) {
        super(bundle, context, callback);
        this.headerUrl = bundle.getString("hurl");
        this.extendedText = bundle.getString("extxt");
        this.bigPicture = true;
        loadImage();
    }

    public void loadImage() {
        // The header is requested as a square sized to the platform large-icon width.
        int notificationHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        PushManager.getInstance().fetchInAppImage(new WeakReference<ResultCallback>(imageListener), notificationHeight, notificationHeight, this.headerUrl, "HEADER_IMAGE");
    }

    @Override
    protected NotificationCompat.Builder createBuilder(Intent intent) {

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The fallback icon is stored in headerImage, so release recycles it as well.
        if (headerImage == null) {
            headerImage = BitmapFactory.decodeResource(context.getResources(), Resources2.Drawable.ola_icon);

        }
        // The inbox style shows the message and extxt as two separate lines. The delete intent
        // needs a registered action handler, because getActionHandler is not null-checked here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(Resources2.Drawable.ola_push)
                .setLargeIcon(headerImage)
                .setContentTitle(this.title)
                .setContentText(this.message)
                .setTicker(this.title).setStyle(new NotificationCompat.InboxStyle().setBigContentTitle(this.title).addLine(this.message).addLine(this.extendedText))
                .setCategory("msg")
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(ContextCompat.getColor(context, Resources2.Color.small_icon_bg)).setDeleteIntent(PushManager.getInstance().getActionHandler().createPendingIntent(this.context, this.requestId, this.bookingId));
        NotificationActions actionHandler = PushManager.getInstance().getActionHandler();
        if (actions != null && !actions.isEmpty() && actionHandler != null) {
            // Each available action becomes a standard action button in payload order. Ids the
            // handler does not support are skipped.
            for (PushAction pushAction : actions) {
                if (actionHandler.isActionAvailable(pushAction.getActionId())) {
                    builder.addAction(new NotificationCompat.Action(actionHandler.getActionIconResId(pushAction.getActionId()), pushAction.getLabel(), actionHandler.createActionPendingIntent(pushAction)));
                }
            }
        }
        builder.setContentIntent(pendingIntent);
        return builder;
    }

    @Override
    public void release() {
        super.release();
        if (headerImage != null) {
            headerImage.recycle();
        }
    }
}
