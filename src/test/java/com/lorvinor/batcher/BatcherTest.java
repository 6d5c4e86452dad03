/*
 * Robolectric tests that drive the Batcher from end to end against a local BackendServer, started
 * once per class. An event tracked in the foreground is scheduled when the app goes to the
 * background, then posted by OffTimeService. Immediate requests are posted at once. A failed batch
 * is retried on the next foreground, and rows stuck in SENDING are batched again on
 * initialisation. rows() counts rows in the Batcher's request table directly, to check deletions
 * and status changes. EventTracker's argument checks are covered too.
 */
package com.lorvinor.batcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.lorvinor.backend.BackendServer;
import com.lorvinor.batcher.model.PendingRequest;
import com.lorvinor.connect.event.EventTracker;
import com.lorvinor.connect.push.PushManager;
import com.lorvinor.connect.tracker.TrackerFacade;
import com.lorvinor.lite.AppHarness;
import com.lorvinor.lite.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * The Batcher and event tracking, through the Application's Batcher, the scheduler stand-in and
 * OffTimeService.
 */
@RunWith(RobolectricTestRunner.class)
public class BatcherTest {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    private static String url(String path) {
        return "https://localhost:" + BackendServer.PORT + path;
    }

    private static int rows(String where) {
        // The where clause is inserted as is, e.g. rows("1") counts every row. try-with-resources
        // closes the cursor.
        try (Cursor cursor = Batcher.INSTANCE.store.getReadableDatabase().rawQuery("select count(*) from request where " + where, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** Waits for the scheduler stand-in to hand a task to OffTimeService, and returns its intent. */
    private static Intent awaitScheduledTask() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Polls until Robolectric records a started service, and fails if none appears in time.
        assertTrue(AppHarness.waitUntil(() -> shadowOf(app).peekNextStartedService() != null));
        Intent task = shadowOf(app).getNextStartedService();
        // Confirms the task is addressed to OffTimeService and not to another service.
        assertEquals(OffTimeService.class.getName(), task.getComponent().getClassName());
        return task;
    }

    private static ActivityController<SplashActivity> foreground() {
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @Test
    public void trackedEventIsBatchedInTheBackgroundAndSentByOffTimeService() throws Exception {
        BackendServer server = AppHarness.server();
        ActivityController<SplashActivity> activity = foreground();
        TrackerFacade.trackEvent("Ride_Booked", Collections.singletonMap("City", "Pune"));

        // Pausing and stopping the only activity sends the app to the background, which schedules
        // the batch.
        activity.pause().stop();
        Intent task = awaitScheduledTask();
        // Runs the scheduled intent through OffTimeService by hand, since nothing else in the test
        // runs it.
        Robolectric.buildService(OffTimeService.class, task).create().startCommand(0, 1);

        // The body is a JSON array of events, and its first element is the tracked one.
        JSONObject event = new JSONArray(AppHarness.await(server, "/connect/event", 1).get(0).body).getJSONObject(0);
        assertEquals("Ride_Booked", event.getString("name"));
        // The attribute key arrives in lowercase: City was sent, and city is read.
        assertEquals("Pune", event.getJSONObject("attrs").getString("city"));
        assertTrue("a success deletes the batch", AppHarness.waitUntil(() -> rows("1") == 0));
    }

    @Test
    public void immediateRequestsGoOutAtOnceAsOneBatchAndSuccessDeletesThem() throws Exception {
        BackendServer server = AppHarness.server();

        // markDelivered enqueues an immediate request, so no background step or task run is
        // needed.
        PushManager.getInstance().markDelivered("req-1");

        JSONArray batch = new JSONArray(AppHarness.await(server, "/connect/push/ack", 1).get(0).body);
        assertEquals("req-1", batch.getJSONObject(0).getString("requestId"));
        assertEquals("delivered", batch.getJSONObject(0).getString("event"));
        assertTrue(AppHarness.waitUntil(() -> rows("1") == 0));
    }

    @Test
    public void failedBatchIsMarkedFailedAndRetriedOnceOnTheNextForeground() throws Exception {
        BackendServer server = AppHarness.server();
        // The server does not serve /missing, so the immediate send fails and its row becomes
        // FAILED.
        Batcher.builder().setMethod(Batcher.HttpMethod.POST).setUrl(url("/missing")).setData("{}").setImmediate().send();
        assertTrue(AppHarness.waitUntil(() -> rows("status=" + Batcher.RequestStatus.FAILED.getCode()) == 1));
        String failed = Batcher.INSTANCE.store.getRequestIdsByStatus(Batcher.RequestStatus.FAILED).get(0);
        // Adds a second row and marks it SENDING under the failed batch's id. Reporting that batch
        // as failed then moves both rows to FAILED.
        Batcher.INSTANCE.store.insertRequest(new PendingRequest(url("/missing"), "POST", "{}", false, false));
        Batcher.INSTANCE.store.markBatchSending("2", failed);
        Batcher.INSTANCE.reportRequestResult(failed, false);
        assertTrue(AppHarness.waitUntil(() -> rows("status=" + Batcher.RequestStatus.FAILED.getCode()) == 2));
        // Clears the recorded traffic, so await sees only the retry.
        server.clear();

        // Bringing the app back to the foreground schedules the failed batch again.
        foreground();
        Intent task = awaitScheduledTask();
        // The retry keeps the failed batch's id.
        assertEquals(failed, task.getBundleExtra("extras").getString("request_id"));
        Robolectric.buildService(OffTimeService.class, task).create().startCommand(0, 1);

        // Both rows go out together, as one two-element array body.
        assertEquals("[{},{}]", AppHarness.await(server, "/missing", 1).get(0).body);
        // No second task was started for the second row.
        assertNull("one task for the batch of two rows", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void offTimeServiceReschedulesBeforeInitAndFailsOnAFailedSend() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("request_id", "batch-1");
        extras.putString("method", "POST");
        extras.putString("url", url("/missing"));
        extras.putByteArray("data", "[]".getBytes());
        OffTimeService service = Robolectric.buildService(OffTimeService.class).create().get();

        // Sets the Batcher's private network field to null by reflection, so it behaves as if not
        // yet initialised. The field is restored in finally.
        Field network = Batcher.class.getDeclaredField("network");
        network.setAccessible(true);
        Object initialised = network.get(Batcher.INSTANCE);
        network.set(Batcher.INSTANCE, null);
        try {
            // 1 is GcmNetworkManager's reschedule result: a task that arrives before
            // initialisation is deferred.
            assertEquals(1, service.onRunTask(new TaskParams(extras)));
        } finally {
            network.set(Batcher.INSTANCE, initialised);
        }
        // Empty extras are also rescheduled rather than failed.
        assertEquals(1, service.onRunTask(new TaskParams(new Bundle())));
        // With the network restored, the send to /missing fails and returns 2, the failure result.
        assertEquals(2, service.onRunTask(new TaskParams(extras)));
    }

    @Test
    public void initializeResetsSendingRowsAndSendsThemAgain() throws Exception {
        Batcher.INSTANCE.store.insertRequest(new PendingRequest(url("/connect/event"), "POST", "{\"name\":\"e\"}", false, false));
        // Leaves a row SENDING under a batch id that no task will ever complete.
        Batcher.INSTANCE.store.markBatchSending("1", "lost-batch");

        // Starts OffTimeService with the initialise action, the path that resets SENDING rows.
        Robolectric.buildService(OffTimeService.class, new Intent(GcmTaskService.SERVICE_ACTION_INITIALIZE)).create().startCommand(0, 1);

        Intent task = awaitScheduledTask();
        String batch = task.getBundleExtra("extras").getString("request_id");
        assertTrue(!"lost-batch".equals(batch));
        // The row is batched under a new id and is SENDING again.
        assertEquals(1, rows("request_id='" + batch + "' and status=" + Batcher.RequestStatus.SENDING.getCode()));
    }

    @Test
    public void eventTrackerRejectsAnEmptyNameAndANullAttributeKey() {
        try {
            // An empty name, and a map whose only key is null, must each throw
            // IllegalArgumentException.
            EventTracker.getInstance().trackEvent("", null, false, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            EventTracker.getInstance().trackEvent("e", Collections.singletonMap((String) null, "v"), false, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
