/*
 * Passes a push bundle to a NotificationBuilder when its sId equals one fixed sender value. The
 * builder is created on first use and reused afterwards, so later messages keep the Context of the
 * first call.
 */
package com.lorvinor.connect.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lorvinor.connect.util.StringUtils;

public class PushReceiver {

    private static final String tag = PushReceiver.class.getSimpleName();
    private NotificationBuilder builder;
    private final String logTag = "push ConnectGcmListener";

    public void handleMessage(Bundle data, Context context) {
        String senderId = data.getString("sId");
        Log.d(logTag, "push onMessageReceived");
        if (StringUtils.isNotEmpty(senderId) && senderId.equals("sampleco")) {
            if (builder == null) {
                builder = new NotificationBuilder(context);
            }
            builder.handlePush(data);
        }
    }


}
