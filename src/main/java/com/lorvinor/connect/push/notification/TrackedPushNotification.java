/*
 * A push template that marks itself delivered on construction. If the push manager has an action
 * handler, it hands that handler the fixed key "t8" together with the whole bundle.
 */
package com.lorvinor.connect.push.notification;

import android.content.Context;
import android.os.Bundle;

import com.lorvinor.connect.push.PushCallback;
import com.lorvinor.connect.push.PushManager;
import com.lorvinor.connect.push.actions.NotificationActions;

import java.lang.ref.WeakReference;

public class TrackedPushNotification extends PushTemplate {

    public TrackedPushNotification(Bundle bundle, Context context, WeakReference<PushCallback> callbackWeakReference) {
        super(bundle, context, callbackWeakReference);
        delivered = true;
        NotificationActions actionHandler = PushManager.getInstance().getActionHandler();
        // With no handler set, the notification is still marked delivered and nothing else
        // happens.
        if (actionHandler != null) {
            actionHandler.handleAction(context, "t8", bundle);
        }
    }
}
