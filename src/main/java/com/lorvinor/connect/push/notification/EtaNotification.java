/*
 * Builds a high-priority notification whose large icon and expanded header image are a bitmap
 * drawn from a layout showing the bundle's "eta" text, alongside a circular content image fetched
 * through PushManager. The constructor stores that text. createBuilder and applyPriority each call
 * renderEtaMarker, so the marker bitmap is drawn afresh every time. loadImages requests the
 * content image at the platform large-icon size. onImageLoaded stores a circular copy in
 * contentBitmap and calls refresh, and release recycles that bitmap.
 */
package com.lorvinor.connect.push.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorvinor.network.ResultCallback;
import com.lorvinor.connect.Resources2;
import com.lorvinor.connect.model.ImageData;
import com.lorvinor.connect.push.PushCallback;
import com.lorvinor.connect.push.PushManager;

import java.lang.ref.WeakReference;

public class EtaNotification extends ExpandedTemplate {

    /**
     * Text shown in the marker's time view; it is null when the bundle has no "eta" key.
     */
    private String etaText;

    public EtaNotification(Bundle bundle, Context context, WeakReference<PushCallback> callbackRef) {
        super(bundle, context, callbackRef);
        etaText = bundle.getString("eta");
    }

    @Override
    protected NotificationCompat.Builder createBuilder(Intent resultIntent) {
        // The notification id is the request code, so each notification gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT makes an existing PendingIntent with that code take
        // the extras of resultIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(),
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context)
                .setSmallIcon(Resources2.Drawable.ola_push)
                .setLargeIcon(renderEtaMarker(context, etaText))
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(title)
                .setCategory("msg")
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, Resources2.Color.small_icon_bg))
                .setDeleteIntent(PushManager.getInstance().getActionHandler()
                        .createPendingIntent(context, requestId, bookingId));
    }

    @Override
    protected void applyPriority(Notification notification) {
        // bigContentView is only available from Jelly Bean on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The header image is set after the superclass call, so the ETA marker is the last
            // bitmap this method writes to headerImageView.
            super.applyPriority(notification);
            RemoteViews remoteView =
                    notification.bigContentView;
            Bitmap bitmap = renderEtaMarker(context, etaText);
            remoteView.setImageViewBitmap(Resources2.Id.headerImageView,
                    bitmap);
        }
    }


    /**
     * Inflates the marker layout with no parent and puts the text in its time view. It then
     * measures and lays out the view and draws it onto a new ARGB_8888 bitmap of exactly its
     * measured width and height.
     */
    public Bitmap renderEtaMarker(Context context, String eta) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View customMarkerView = inflater.inflate(Resources2.Layout.layout_notif_eta_marker, null);
        ((TextView) customMarkerView.findViewById(Resources2.Id.time)).setText(eta);

        // UNSPECIFIED specs let the view take its natural size. Without measure and layout the
        // measured size stays 0, and createBitmap throws for a 0 by 0 bitmap.
        customMarkerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(),
                customMarkerView.getMeasuredHeight());

        Bitmap bm = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(),
                customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        customMarkerView.draw(canvas);
        return bm;
    }

    @Override
    protected void loadImages() {
        // The platform's large notification icon width, in pixels, is used for both requested
        // dimensions, so the image is asked for as a square of that size.
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        // The "CONTENT_IMAGE" tag comes back through ImageData.getText, which is how onImageLoaded
        // recognises this request.
        PushManager.getInstance().fetchInAppImage(new WeakReference<ResultCallback>(imageListener),
                size, size, contentUrl, "CONTENT_IMAGE");
    }

    @Override
    protected void onImageLoaded(ImageData imageData) {
        // Results with any other tag are ignored. When the bitmap is null, the notification is
        // still refreshed and keeps whatever contentBitmap already held.
        if (imageData.getText().equalsIgnoreCase("CONTENT_IMAGE")) {
            if (imageData.getBitmap() != null) {
                contentBitmap = makeCircular(imageData.getBitmap());
            }
            refresh();
        }
    }

    @Override
    public void release() {
        super.release();
        // This runs after super.release; a recycled bitmap can no longer be drawn.
        if (contentBitmap != null) {
            contentBitmap.recycle();
        }
    }
}
