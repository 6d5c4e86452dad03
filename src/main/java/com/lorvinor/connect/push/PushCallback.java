/*
 * Lets a template report that it is ready to be shown.
 */
package com.lorvinor.connect.push;

import com.lorvinor.connect.push.notification.PushTemplate;

public interface PushCallback {
    void onPushReceived(PushTemplate template);
}
