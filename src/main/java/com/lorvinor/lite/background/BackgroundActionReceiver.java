/*
 * Restarts the daily event schedule by starting DailyEventSender after boot, when alarms have been
 * cleared, and whenever the date changes.
 */
package com.lorvinor.lite.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvinor.lite.AppLogger;
import com.lorvinor.lite.OlaLiteApplication;

public class BackgroundActionReceiver extends BroadcastReceiver {
    private final String tag = "BackgroundActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLogger.logDebug(tag, "onReceive : "+intent.getAction());

        // Only these two actions start the service; any other action does nothing.
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED :
            case Intent.ACTION_DATE_CHANGED :
                Intent dailyEventIntent = new Intent(context, DailyEventSender.class);
                OlaLiteApplication.getAppContext().startService(dailyEventIntent);
                break;
        }
    }
}
