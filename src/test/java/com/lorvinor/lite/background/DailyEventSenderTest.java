/*
 * Drives DailyEventSender from the broadcast that starts it and checks three cases against the
 * local backend. When the event is due, it is sent to /events, its time is stored under
 * last_daily_event_time and the next alarm is set a day ahead. When it is not yet due, nothing is
 * sent and the alarm is set for the time left. When the send fails, no time is stored and the
 * alarm is set two hours on. Each case reads the alarm delay through deliver.
 */
package com.lorvinor.lite.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorvinor.backend.BackendServer;
import com.lorvinor.lite.AppHarness;
import com.lorvinor.lite.PreferencesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daily event, from the boot broadcast to the next alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyEventSenderTest {
    /**
     * Milliseconds in one hour.
     */
    private static final long HOUR = 3600000L;

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    /** Delivers the broadcast as Android would and runs the service it starts; returns the next alarm's delay. */
    private static long deliver(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        // Running the main looper lets the receiver handle the broadcast and start its service
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DailyEventSender.class.getName(), started.getComponent().getClassName());

        long before = System.currentTimeMillis();
        // Robolectric records started services but does not run them, so the service is built here
        // and onHandleIntent runs on this thread, finishing before the alarm is read.
        Robolectric.buildService(DailyEventSender.class, started).create().get().onHandleIntent(started);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The trigger time minus the moment taken just before handling gives the delay, e.g. a
        // trigger 24 h later gives 86,400,000.
        return shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - before;
    }

    @Test
    public void bootSendsTheDueEventStoresItsTimeAndSetsTheNextAlarmADayOn() throws Exception {
        BackendServer server = AppHarness.server();
        long before = System.currentTimeMillis();

        long delay = deliver(Intent.ACTION_BOOT_COMPLETED);

        BackendServer.Received event = server.received("/events").get(0);
        assertTrue(event.query, event.query.startsWith("eventName=daily_event&"));
        assertTrue(PreferencesManager.getLong("last_daily_event_time", 0) >= before);
        // The 2000 ms margin covers the time spent between taking before and scheduling the alarm.
        assertEquals(24 * HOUR, delay, 2000);
    }

    @Test
    public void notDueSetsTheAlarmAtTheTimeLeft() throws Exception {
        BackendServer server = AppHarness.server();
        // With the last event 22 hours ago and a 24-hour period, 24 − 22 = 2 hours remain, which
        // is the delay checked below.
        PreferencesManager.setLong("last_daily_event_time", System.currentTimeMillis() - 22 * HOUR);

        long delay = deliver(Intent.ACTION_DATE_CHANGED);

        assertEquals(2 * HOUR, delay, 2000);
        assertTrue(server.received("/events").isEmpty());
    }

    @Test
    public void aFailedSendRetriesTwoHoursOn() throws Exception {
        // start returns the shared server and stop shuts it and clears the shared field, so
        // nothing listens on the app's port and the send fails; finally starts a new one for later
        // tests.
        BackendServer.start().stop();
        try {
            long delay = deliver(Intent.ACTION_BOOT_COMPLETED);

            assertEquals(2 * HOUR, delay, 2000);
            assertEquals(0, PreferencesManager.getLong("last_daily_event_time", 0));
        } finally {
            BackendServer.start();
        }
    }
}
