/*
 * Receives GCM messages and passes the bundle to a new NotificationBuilder only when its sId extra
 * equals one fixed sender value; every other message is ignored without a report.
 */
package com.lorvinor.connect.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.lorvinor.connect.util.StringUtils;

public class ConnectGcmListenerService extends GcmListenerService {
    private static final String tag = ConnectGcmListenerService.class.getSimpleName();
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        String senderId = bundle.getString("sId");

        if (StringUtils.isNotEmpty(senderId) && senderId.equals("sampleco")) {
            new NotificationBuilder(this).handlePush(bundle);
        }
    }
}
