/*
 * A push template that adds nothing to the base class except marking itself delivered as soon as
 * it is constructed.
 */
package com.lorvinor.connect.push.notification;

import android.content.Context;
import android.os.Bundle;

import com.lorvinor.connect.push.PushCallback;

import java.lang.ref.WeakReference;

public class SimplePushNotification extends PushTemplate {

    public SimplePushNotification(Bundle bundle, Context context, WeakReference<PushCallback> callbackWeakReference) {
        super(bundle, context, callbackWeakReference);
        delivered = true;
    }
}
