/*
 * Builds a big-picture notification with a circular header as the large icon and a wide content
 * picture in the expanded style. The constructor reads the URLs and starts both image downloads.
 * imageListener stores each result and calls notifyIfReady only when the other bitmap is already
 * set, so the PushCallback receives this template after the later of the two arrivals.
 * createBuilder fills in a fallback icon and adds each action that the application's
 * NotificationActions reports as available. release recycles both bitmaps.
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
 * Template with a circular header image and a big content picture.
 */
public class ImageContentTemplate extends PushTemplate {
    Bitmap headerBitmap;
    String headerUrl;
    String extendedText;
    String contentUrl;
    Bitmap contentBitmap;
    /**
     * The content image is kept exactly as downloaded, not made circular, and a null content
     * bitmap is stored as is.
     */
    private ResultCallback imageListener = new ResultCallback() {
        @Override
        public void onFailure(Throwable throwable) {
            AppLog.debug("Connect Inapp IMAGE onFailure", throwable.toString());
            // A failure is only tracked, so the callback is never notified for that image.
            trackFailure("image download failed");
        }

        @Override
        public void onSuccess(Object data) {
            AppLog.debug("Connect Inapp IMAGE onSuccess", "onSuccess ");
            ImageData imageData = (ImageData) data;
            if (imageData.getText().equalsIgnoreCase("HEADER_IMAGE")) {
                if (imageData.getBitmap() != null) {
                    headerBitmap = makeCircular(imageData.getBitmap());
                }
                // If the content image has not arrived yet, its own arrival does the notifying
                // instead.
                if (contentBitmap != null) {
                    notifyIfReady();
                }
            } else if (imageData.getText().equalsIgnoreCase("CONTENT_IMAGE")) {
                contentBitmap = imageData.getBitmap();
                // If the header download failed, headerBitmap stays null and this branch never
                // notifies.
                if (headerBitmap != null) {
                    notifyIfReady();
                }
            }
        }
    };

    public ImageContentTemplate(Bundle bundle, Context context, WeakReference<PushCallback> callback) {
        super(bundle, context, callback);
        this.headerUrl = bundle.getString("hurl");
        this.extendedText = bundle.getString("extxt");
        this.contentUrl = bundle.getString("curl");
        this.bigPicture = true;
        this.loadImages();
    }

    /**
     * Does nothing once the callback has been garbage collected.
     */
    private void notifyIfReady() {
         if (this.listener.get() != null) {
            this.listener.get().onPushReceived(this);
        }

    }

    public void loadImages() {
        int notificationHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int bigPictureHeight = context.getResources().getDimensionPixelSize(Resources2.Dimen.t5_big_image);
        // The big picture is requested twice as wide as it is high, so a 256px dimension gives a
        // 512x256 request.
        int bigPictureWidth = bigPictureHeight * 2;
        // The header uses the square large-icon size, and the content uses the wide big-picture
        // size computed above.
        PushManager.getInstance().fetchInAppImage(new WeakReference<ResultCallback>(this.imageListener), notificationHeight, notificationHeight, this.headerUrl, "HEADER_IMAGE");
        PushManager.getInstance().fetchInAppImage(new WeakReference<ResultCallback>(this.imageListener), bigPictureWidth, bigPictureHeight, this.contentUrl, "CONTENT_IMAGE");
    }

    @Override
    protected NotificationCompat.Builder createBuilder(Intent intent) {
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // When no header has arrived, the bundled icon is decoded and kept in headerBitmap, so
        // release recycles it too.
        if (headerBitmap == null) {
            headerBitmap = BitmapFactory.decodeResource(context.getResources(), Resources2.Drawable.ola_icon);

        }
        // The summary line under the picture comes from extxt. Without a content bitmap, the style
        // shows no picture.
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().setBigContentTitle(this.title).setSummaryText(this.extendedText);
        if (null != contentBitmap) {
            style.bigPicture(this.contentBitmap);
        }
        // The delete intent dereferences getActionHandler without a null check, so a handler must
        // be registered before building.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(Resources2.Drawable.ola_push)
                .setLargeIcon(headerBitmap)
                .setContentTitle(this.title)
                .setContentText(this.message)
                .setTicker(this.title).setStyle(style)
                .setCategory("msg")
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(ContextCompat.getColor(context, Resources2.Color.small_icon_bg))
                .setDeleteIntent(PushManager.getInstance().getActionHandler().createPendingIntent(this.context, this.requestId, this.bookingId))
                .setContentIntent(pendingIntent);
        NotificationActions actionHandler = PushManager.getInstance().getActionHandler();
        if (actions != null && !actions.isEmpty() && actionHandler != null) {
            // Each available action becomes a standard notification action button, in payload
            // order. Unavailable ids are skipped.
            for (PushAction pushAction : actions) {
                if (actionHandler.isActionAvailable(pushAction.getActionId())) {
                    builder.addAction(new NotificationCompat.Action(actionHandler.getActionIconResId(pushAction.getActionId()), pushAction.getLabel(), actionHandler.createActionPendingIntent(pushAction)));
                }
            }
        }
        return builder;

    }

    @Override
    public void release() {
        // Recycled bitmaps cannot be drawn again, so this should follow the final build.
        super.release();
        if (headerBitmap != null) {
            headerBitmap.recycle();
        }
        if (contentBitmap != null) {
            contentBitmap.recycle();
        }
    }
}
