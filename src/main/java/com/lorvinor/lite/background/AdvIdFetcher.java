/*
 * Reads the advertising ID from Google Play services on its own thread, because the lookup blocks,
 * and stores it under adv_id, which fillDeviceInfo reads. A missing or empty ID is passed as null.
 * A failed lookup is logged and does not touch the stored value.
 */
package com.lorvinor.lite.background;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lorvinor.common.logging.ErrorLogger;
import com.lorvinor.connect.util.StringUtils;
import com.lorvinor.lite.OlaLiteApplication;
import com.lorvinor.lite.PreferencesManager;

import java.io.IOException;

public class AdvIdFetcher extends Thread {

    @Override
    public void run() {
        String adId = null;
        try {
            AdvertisingIdClient.Info adInfo=AdvertisingIdClient.getAdvertisingIdInfo(OlaLiteApplication.getAppContext());
            adId = adInfo != null && StringUtils.isNotEmpty(adInfo.getId()) ? adInfo.getId() : null;
            PreferencesManager.setString("adv_id", adId);
        } catch (IOException |GooglePlayServicesNotAvailableException |GooglePlayServicesRepairableException ex) {
            ErrorLogger.logException(ex, "error in getGAID");
        }


    }

}
