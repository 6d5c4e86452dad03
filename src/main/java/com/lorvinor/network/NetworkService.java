package com.lorvinor.network;

import com.lorvinor.network.push.NotificationStatus;

import java.lang.ref.WeakReference;

/**
 * Transport used by Batcher; the async calls report back through a weak reference, so the callback
 * object must be kept alive by its owner.
 */
public interface NetworkService {
    void cancelRequest(String str);

    void createServerRequest(WeakReference<ResponseCallback> weakReference, String str, String str2, byte[] bArr, String str3);

    void createServerRequest(WeakReference<ResponseCallback> weakReference, String str, String str2, byte[] bArr, String str3, boolean z);

    RequestResult createSYNCServerRequest(String str, String str2, byte[] bArr, String str3);

    RequestResult createSYNCServerRequest(String str, String str2, byte[] bArr, String str3, boolean z);

    void getInAppImage(WeakReference<ResultCallback> weakReference, int i, int i2, String str, String str2);

    void notifyPushStatus(NotificationStatus notificationStatus);
}
