/*
 * An IntentService that sends a daily_event about once a day and keeps rescheduling itself with an
 * exact RTC alarm. It is started by BackgroundActionReceiver on boot or date change, and by its
 * own alarm. Each run decides from last_daily_event_time whether a send is due, sends
 * synchronously on the worker thread, and then sets the next alarm.
 */
package com.lorvinor.lite.background;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.StringRequest;
import com.lorvinor.lite.AppLogger;
import com.lorvinor.lite.AppUtils;
import com.lorvinor.lite.PreferencesManager;
import com.lorvinor.lite.network.EventRequestCreator;
import com.lorvinor.lite.network.NetworkCommunicator;

public class DailyEventSender extends IntentService {
    private final String tag = "DailyEventSender";

    /**
     * The system needs this no-argument constructor to create the service from an intent.
     */
    public DailyEventSender() {
        super("DailyEventSender");
    }

    public DailyEventSender(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.logDebug(tag, "onHandleIntent");
        try {
            boolean shouldSendEvent = AppUtils.isDailyEventDue();
            long delayNext;

            if(!shouldSendEvent) {
                shouldSendEvent = false;
                // Waits out the rest of the day since the last send. For example, a send 10 hours
                // ago gives a 14-hour delay.
                delayNext = AlarmManager.INTERVAL_DAY - (System.currentTimeMillis() - PreferencesManager.getLong("last_daily_event_time", 0L));
            } else {
                shouldSendEvent = true; delayNext = AlarmManager.INTERVAL_DAY; }

            Intent alarmIntent = new Intent(this, DailyEventSender.class);
            alarmIntent.setAction("com.lorvinor.lite.ACTION_DAILY_EVENT");
            // on failure, retry in two hours
            if(shouldSendEvent)
                delayNext = sendDailyEvent()? AlarmManager.INTERVAL_DAY: 7200000L ;

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Every run builds the same PendingIntent (request code 0, same action), so cancel
            // followed by setExact leaves a single alarm, replacing the one from the previous run.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, 0);
            alarmManager.cancel(pendingIntent);
            AppLogger.logDebug(tag, "Setting next daily event alarm at : "+(System.currentTimeMillis()+delayNext));
            // An RTC alarm does not wake the device; it is delivered when the device next wakes.
            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + delayNext, pendingIntent);
        } catch (Exception e) {
            // An exception here skips setting the alarm, so the next run comes only from a boot or
            // date-change broadcast.
            AppLogger.logError(tag, "Exception while running the daily event sender : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs the request directly through BasicNetwork on the calling thread, not through a request
     * queue, so the result is known before the alarm is set. Any 2xx status counts as success:
     * 204/100 is 2, while 304 gives 3. Only success records the send time.
     */
    private boolean sendDailyEvent() {
        boolean result = false;
        StringRequest request = EventRequestCreator.createEventRequest("daily_event", String.valueOf(System.currentTimeMillis()));
        BasicNetwork network = new BasicNetwork(NetworkCommunicator.getInstance().getStack());
        try {
            NetworkResponse response = network.performRequest(request);
            if (response != null) {
                if (response.statusCode / 100 == 2) {
                    PreferencesManager.setLong("last_daily_event_time", System.currentTimeMillis());
                    result = true;
                }
            }
        } catch (VolleyError ve) {
            ve.printStackTrace();
        }
        return result;
    }
}
