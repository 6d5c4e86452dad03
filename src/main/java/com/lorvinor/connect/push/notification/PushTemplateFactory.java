/*
 * Picks the template class from the payload's tver value and constructs it with the same bundle,
 * context and callback. A missing tver defaults to t1, which has no case of its own, so it reaches
 * the plain PushTemplate just like any unrecognised value. The image templates start their
 * downloads inside their constructors, so creating one already begins that work.
 */
package com.lorvinor.connect.push.notification;

import android.content.Context;
import android.os.Bundle;

import com.lorvinor.connect.push.PushCallback;

import java.lang.ref.WeakReference;

/**
 * Factory to create various instances of templates.
 */
public class PushTemplateFactory {

    public static PushTemplate create(Bundle pushData, Context context, WeakReference<PushCallback> callback) {
        String templateVersion = pushData.getString("tver", "t1");
        PushTemplate pushTemplate;
        switch (templateVersion) {
            case "t2":
                pushTemplate = new ImageTemplate(pushData, context, callback);
                break;
            case "t3":
                pushTemplate = new ExpandedTemplate(pushData, context, callback);
                break;
            case "t4":
                pushTemplate = new ExpandedTextTemplate(pushData, context, callback);
                break;
            case "t5":
                pushTemplate = new ImageContentTemplate(pushData, context, callback);
                break;
            case "t6":
                pushTemplate = new EtaNotification(pushData, context, callback);
                break;
            case "t7":
                pushTemplate = new SimplePushNotification(pushData, context, callback);
                break;
            case "t8":
                pushTemplate = new TrackedPushNotification(pushData, context, callback);
                break;
            case "t9":
                pushTemplate = new MessagePushNotification(pushData,context, callback);
                break;
            default:
                pushTemplate = new PushTemplate(pushData, context, callback);
                break;
        }
        return pushTemplate;
    }
}
