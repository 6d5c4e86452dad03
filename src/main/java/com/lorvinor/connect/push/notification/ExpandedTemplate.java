/*
 * Builds an expanded push notification from a payload bundle. The constructor reads the header and
 * content image URLs and three display lines, then requests both images through PushManager. Each
 * image arrives at the shared imageListener, which stores a circular copy in headerBitmap or
 * contentBitmap. Once the images it needs are set, it calls refresh, so the PushCallback receives
 * this template again. build creates the base notification, attaches a RemoteViews big content
 * view holding the texts, images and up to two action buttons, and then applies the sound, light,
 * cancel and priority defaults. release recycles both bitmaps, so build should not run after it.
 */
package com.lorvinor.connect.push.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvinor.logging.core.AppLog;
import com.lorvinor.network.ResultCallback;
import com.lorvinor.connect.Resources2;
import com.lorvinor.connect.model.ImageData;
import com.lorvinor.connect.util.StringUtils;
import com.lorvinor.connect.push.PushCallback;
import com.lorvinor.connect.push.PushManager;
import com.lorvinor.connect.push.actions.NotificationActions;

import java.lang.ref.WeakReference;

/**
 * Expanded notification View
 * Shows a header image, title, message, a content image and 3 lines of display text.
 * Action buttons are displayed only if supported by the application.
 */

public class ExpandedTemplate extends PushTemplate {
    /**
     * Circular header image. It stays null until the header download succeeds, and while it is
     * null the builder falls back to the bundled icon.
     */
    Bitmap headerBitmap;
    /**
     * Circular content image. While it is null, applyExpandedView attaches no big content view.
     */
    Bitmap contentBitmap;
    String headerUrl;
    String extendedText;
    String contentUrl;
    String text1;
    String text2;
    String text3;
    /**
     * Both image requests report here, and the ImageData text tag, HEADER_IMAGE or CONTENT_IMAGE,
     * tells which one arrived. Keeping the listener in a field keeps the WeakReference passed to
     * fetchInAppImage reachable for as long as this template is.
     */
    protected ResultCallback imageListener = new ResultCallback() {
        @Override
        public void onFailure(Throwable throwable) {
            AppLog.debug("Connect Inapp IMAGE onFailure", throwable.toString());
            // A failed download is only reported to the tracker. refresh is not called, so the
            // callback hears nothing about this image.
            trackFailure("image download failed");
        }

        @Override
        public void onSuccess(Object data) {
            AppLog.debug("Connect Inapp IMAGE onSuccess", "onSuccess ");
            // The success payload must be ImageData. Any other type throws ClassCastException
            // here.
            ImageData imageData = (ImageData) data;
            onImageLoaded(imageData);
        }
    };


    public ExpandedTemplate(Bundle bundle, Context context, WeakReference<PushCallback> callback) {
        super(bundle, context, callback);
        this.headerUrl = bundle.getString("hurl");
        this.extendedText = bundle.getString("extxt");
        this.contentUrl = bundle.getString("curl");
        this.text1 = bundle.getString("tx1");
        this.text2 = bundle.getString("tx2");
        this.text3 = bundle.getString("tx3");
        this.bigPicture = true;
        // loadImages is called last, so the URLs it reads are already set.
        this.loadImages();

    }

    /**
     * Refreshes only when the notification can show both images. A header arrival needs the
     * content bitmap to be set already. A content arrival needs either the header bitmap or no
     * hurl at all. Example: with no hurl, only the content request is made, so the content arrival
     * alone triggers refresh. If the content download fails, contentBitmap stays null and the
     * header path never refreshes.
     */
    protected void onImageLoaded(ImageData imageData) {
        if (imageData.getText().equalsIgnoreCase("HEADER_IMAGE")) {
            if (imageData.getBitmap() != null) {
                headerBitmap = makeCircular(imageData.getBitmap());
            }
            if (this.contentBitmap != null) {
                refresh();
            }
        } else if (imageData.getText().equalsIgnoreCase("CONTENT_IMAGE")) {
            if (imageData.getBitmap() != null) {
                contentBitmap = makeCircular(imageData.getBitmap());
            }
            if (this.headerBitmap != null || TextUtils.isEmpty(this.headerUrl)) {
                refresh();
            }
        }
    }

    /**
     * Does nothing once the callback has been garbage collected.
     */
    protected void refresh() {
        if (this.listener.get() != null) {
            this.listener.get().onPushReceived(this);
        }
    }

    protected void loadImages() {
        // Both images are requested as squares sized to the platform large-icon width.
        int notificationHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        // The header is requested only when hurl is present. The content image is requested
        // whether or not curl is set.
        if (StringUtils.isNotEmpty(this.headerUrl)) {
            PushManager.getInstance().fetchInAppImage(new WeakReference<ResultCallback>(this.imageListener), notificationHeight, notificationHeight, this.headerUrl, "HEADER_IMAGE");
        }
        PushManager.getInstance().fetchInAppImage(new WeakReference<ResultCallback>(this.imageListener), notificationHeight, notificationHeight, this.contentUrl, "CONTENT_IMAGE");

    }

    @Override
    public Notification build() {
        Intent intent = this.createIntent();
        Notification notification = this.createBuilder(intent).build();
        // The expanded view is applied after Builder.build because it assigns bigContentView on
        // the built Notification. applyDefaults runs last so its flags and priority land on the
        // final object.
        applyExpandedView(notification);
        applyDefaults(notification);
        return notification;
    }

    @Override
    protected NotificationCompat.Builder createBuilder(Intent intent) {
        // The large icon prefers the header, then the content image, then the bundled ola_icon
        // resource.
        Bitmap bmp = null;
        if (headerBitmap != null) {
            bmp = headerBitmap;
        } else if (contentBitmap != null) {
            bmp = contentBitmap;
        } else {
            bmp = BitmapFactory.decodeResource(context.getResources(), Resources2.Drawable.ola_icon);
        }

        // The notification id is the request code and FLAG_UPDATE_CURRENT is set. Pushes with the
        // same bookingId therefore share one PendingIntent, and the newest intent's extras replace
        // the older ones.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // getActionHandler is dereferenced here without a null check, so an action handler must be
        // registered before build.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(Resources2.Drawable.ola_push)
                .setLargeIcon(bmp)
                .setContentTitle(this.title)
                .setContentText(this.message)
                .setTicker(this.title)
                .setCategory("msg")
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, Resources2.Color.small_icon_bg))
                .setDeleteIntent(PushManager.getInstance().getActionHandler().createPendingIntent(this.context, this.requestId, this.bookingId));
        return builder;
    }


    /**
     * Fills the layout chosen by getLayoutId. The view becomes the big content view only when
     * contentBitmap is set, so without a content image the texts, header and actions set below are
     * not shown. ExpandedTextTemplate calls this first and then reads bigContentView.
     */
    protected void applyExpandedView(Notification notification) {
        //expanded views need API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews notificationView = new RemoteViews(context.getPackageName(), getLayoutId());
            if (contentBitmap != null) {
                notificationView.setImageViewBitmap(Resources2.Id.imageView, contentBitmap);
                notification.bigContentView = notificationView;
            }
            // The divider and the extra-text block start hidden. ExpandedTextTemplate shows them
            // again.
            notificationView.setViewVisibility(Resources2.Id.line_view, View.GONE);
            notificationView.setViewVisibility(Resources2.Id.extended_display_text_layout, View.GONE);
            notificationView.setTextViewText(Resources2.Id.textViewTitle, title);
            notificationView.setTextViewText(Resources2.Id.textViewMessage, message);

            notificationView.setTextViewText(Resources2.Id.displayTextView1, this.text1);
            notificationView.setTextViewText(Resources2.Id.displayTextView2, this.text2);
            notificationView.setTextViewText(Resources2.Id.displayTextView3, this.text3);

            // Unlike the large icon, the header slot never uses the content image; it falls back
            // straight to the bundled icon.
            Bitmap bmp = null;
            if (headerBitmap != null) {
                bmp = headerBitmap;
            } else {
                bmp = BitmapFactory.decodeResource(context.getResources(), Resources2.Drawable.ola_icon);
            }

            notificationView.setImageViewBitmap(Resources2.Id.headerImageView, bmp);
            NotificationActions actionHandler = PushManager.getInstance().getActionHandler();
            // The action row is shown only when there are actions and a registered handler. Only
            // the first two actions are used, and any further ones are ignored. An action whose id
            // the handler does not report as available leaves its button in the layout's default
            // state.
            if (actions != null && !actions.isEmpty() && actionHandler != null) {
                notificationView.setViewVisibility(Resources2.Id.action_layout, View.VISIBLE);
                if (actions.size() >= 1) {
                    final PushAction pushAction1 = actions.get(0);
                    if (pushAction1 != null && actionHandler.isActionAvailable(pushAction1.getActionId())) {
                        notificationView.setViewVisibility(Resources2.Id.txtAction1, View.VISIBLE);
                        notificationView.setTextViewText(Resources2.Id.txtAction1, pushAction1.getLabel());
                        // The handler's icon resource is placed to the left of the label.
                        notificationView.setTextViewCompoundDrawables(Resources2.Id.txtAction1, actionHandler.getActionIconResId(pushAction1.getActionId()), 0, 0, 0);
                        notificationView.setOnClickPendingIntent(Resources2.Id.txtAction1, actionHandler.createActionPendingIntent(pushAction1));
                    }
                } else {
                    notificationView.setViewVisibility(Resources2.Id.txtAction1, View.GONE);
                }
                if (actions.size() >= 2) {
                    final PushAction pushAction2 = actions.get(1);
                    if (pushAction2 != null && actionHandler.isActionAvailable(pushAction2.getActionId())) {
                        notificationView.setViewVisibility(Resources2.Id.txtAction2, View.VISIBLE);
                        notificationView.setTextViewText(Resources2.Id.txtAction2, pushAction2.getLabel());
                        notificationView.setTextViewCompoundDrawables(Resources2.Id.txtAction2, actionHandler.getActionIconResId(pushAction2.getActionId()), 0, 0, 0);
                        notificationView.setOnClickPendingIntent(Resources2.Id.txtAction2, actionHandler.createActionPendingIntent(pushAction2));
                    }
                } else {
                    // With a single action, the second button is hidden.
                    notificationView.setViewVisibility(Resources2.Id.txtAction2, View.GONE);
                }
            } else {
                notificationView.setViewVisibility(Resources2.Id.action_layout, View.GONE);
            }
        }
    }

    /**
     * Subclasses override this to swap layouts; ExpandedTextTemplate returns its own layout with
     * five display lines.
     */
    protected int getLayoutId() {
        return Resources2.Layout.live_notification_expanded_t3;
    }

    @Override
    public void release() {
        // Recycled bitmaps cannot be drawn again, so release belongs after the final build.
        super.release();
        if (headerBitmap != null) {
            headerBitmap.recycle();
        }
        if (contentBitmap != null) {
            contentBitmap.recycle();
        }
    }
}
