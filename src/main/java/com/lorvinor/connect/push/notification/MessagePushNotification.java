/*
 * A push template that marks itself delivered as soon as it is built. If an action handler is set
 * and the bundle's "message" value is non-empty, it passes that value to the handler as the action
 * key, together with the whole bundle.
 */
package com.lorvinor.connect.push.notification;

import android.content.Context;
import android.os.Bundle;

import com.lorvinor.connect.util.StringUtils;
import com.lorvinor.connect.push.PushCallback;
import com.lorvinor.connect.push.PushManager;
import com.lorvinor.connect.push.actions.NotificationActions;

import java.lang.ref.WeakReference;

class MessagePushNotification extends PushTemplate {

    public MessagePushNotification(Bundle bundle, Context context,
                                   WeakReference<PushCallback> callbackRef) {
        super(bundle, context, callbackRef);
        delivered = true;
        NotificationActions actionHandler = PushManager.getInstance().getActionHandler();
        if (actionHandler != null) {
            String key = bundle.getString("message");
            // An empty or missing "message" skips the handler, but the notification still counts
            // as delivered.
            if (StringUtils.isNotEmpty(key)) {
                actionHandler.handleAction(context, key, bundle);
            }
        }
    }
}
