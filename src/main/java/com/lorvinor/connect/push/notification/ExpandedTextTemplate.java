package com.lorvinor.connect.push.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvinor.connect.Resources2;
import com.lorvinor.connect.push.PushCallback;

import java.lang.ref.WeakReference;

/**
 * Expanded notification View with 5 lines of display text.
 * Action buttons are displayed only if supported by the application.
 */
public class ExpandedTextTemplate extends ExpandedTemplate {
    String text4;
    String text5;

    /**
     * The parent constructor starts the image fetches before text4 and text5 are set.
     */
    public ExpandedTextTemplate(Bundle bundle, Context context, WeakReference<PushCallback> callback) {
        super(bundle, context, callback);
        this.text4 = bundle.getString("tx4");
        this.text5 = bundle.getString("tx5");

    }

    @Override
    protected void applyExpandedView(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.applyExpandedView(notification);
            // bigContentView is null when the parent had no content image: there is nothing to fill.
            RemoteViews notificationView = notification.bigContentView;
            if (notificationView == null) {
                return;
            }
            notificationView.setTextViewText(Resources2.Id.displayTextView4, this.text4);
            notificationView.setTextViewText(Resources2.Id.displayTextView5, this.text5);
            // Reveals the extra lines that the parent hid.
            notificationView.setViewVisibility(Resources2.Id.line_view, View.VISIBLE);
            notificationView.setViewVisibility(Resources2.Id.extended_display_text_layout, View.VISIBLE);
        }
    }

    protected int getLayoutId() {
        return Resources2.Layout.live_notification_expanded_t4;
    }
}
