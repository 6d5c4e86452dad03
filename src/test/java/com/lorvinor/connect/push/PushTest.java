/*
 * Drives ConnectGcmListenerService with hand-built push bundles and checks the result in two
 * places: the notifications Robolectric's NotificationManager holds, and the requests the local
 * BackendServer records under /events, /connect/push/ack and /connect/push/registration. The
 * helpers build a bundle, deliver it in a receive intent, and wait through AppHarness for a
 * notification or for requests. Tests that count requests first take the server from
 * AppHarness.server(), which clears what earlier tests sent, so that call must come before the
 * first delivery. The two registration tests share the gcm_reg_with_backend flag in
 * "ConnectPrefFile" and wait for the registration made at app start before registering again.
 */
package com.lorvinor.connect.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.lorvinor.backend.BackendServer;
import com.lorvinor.connect.Resources2;
import com.lorvinor.connect.push.notification.PushTemplate;
import com.lorvinor.connect.push.notification.PushTemplateFactory;
import com.lorvinor.connect.tracker.Tracker;
import com.lorvinor.connect.tracker.TrackerFacade;
import com.lorvinor.lite.AppHarness;
import com.lorvinor.lite.SplashActivity;
import com.lorvinor.lite.network.NetworkImpl;
import com.lorvinor.network.NetworkService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pushes delivered to ConnectGcmListenerService, their notifications, acks and the token
 * registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Tests append a file name to this base, so image templates download from the local server and
     * each fetch is recorded under /images/.
     */
    private static final String IMAGE = "https://localhost:" + BackendServer.PORT + "/images/";

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so every push delivered in this class has a server to reach.
        BackendServer.start();
    }

    /**
     * Every push starts from fixed sender, version, title and message fields, with rId and bId
     * derived from tver. The pairs are read as key, value, key, value and written afterwards, so
     * they override the defaults and need an even count.
     */
    private static Bundle push(String tver, String... pairs) {
        Bundle push = new Bundle();
        push.putString("sId", "sampleco");
        push.putString("ver", "2");
        push.putString("tver", tver);
        push.putString("tl", "Your ride");
        push.putString("msg", "is on its way");
        // A null tver still concatenates, so push(null, ...) gets rId "rid-null" and bId
        // "bid-null".
        push.putString("rId", "rid-" + tver);
        push.putString("bId", "bid-" + tver);
        for (int i = 0; i < pairs.length; i += 2) {
            push.putString(pairs[i], pairs[i + 1]);
        }
        return push;
    }

    private static void deliver(Bundle push) {
        // The bundle is copied into the intent's extras next to a "from" extra, the shape the
        // listener service reads an incoming message from.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtras(push);
        // create() then startCommand(0, 1) (flags 0, start id 1) runs the service on the test
        // thread, so anything it does synchronously is visible when deliver returns.
        Robolectric.buildService(ConnectGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Polls for up to ten seconds while idling the main looper. It returns null if no notification
     * with that id appeared by then.
     */
    private static Notification awaitNotification(int id) throws InterruptedException {
        AppHarness.waitUntil(() -> shadowOf(notifications()).getNotification(id) != null);
        return shadowOf(notifications()).getNotification(id);
    }

    /**
     * Waits until count requests have reached /events and returns the whole list as a string,
     * which callers search with contains.
     */
    private static String events(BackendServer server, int count) throws InterruptedException {
        return AppHarness.await(server, "/events", count).toString();
    }

    @Test
    public void simplePushShowsItsNotificationAndReportsDelivery() throws Exception {
        // Clears earlier requests, so the ack read below can only come from this push.
        BackendServer server = AppHarness.server();
        // With ver "1" and no tver, the notification is posted under id 1 rather than a bId hash.
        Bundle push = push(null, "ver", "1");

        deliver(push);

        // Read without waiting, because the version-1 notification is already posted when deliver
        // returns.
        Notification shown = shadowOf(notifications()).getNotification(1);
        assertEquals("Your ride", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("is on its way", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(events(server, 1).contains("eventName=notification_delivered"));
        // The ack body is a JSON array. Its first entry is the delivered ack, and its requestId is
        // "rid-null" because push(null, ...) derived it.
        JSONObject ack = new JSONArray(AppHarness.await(server, "/connect/push/ack", 1).get(0).body).getJSONObject(0);
        assertEquals("delivered", ack.getString("event"));
        assertEquals("rid-null", ack.getString("requestId"));
    }

    @Test
    public void otherSendersAreDroppedAndInvalidPushesReported() throws Exception {
        BackendServer server = AppHarness.server();
        // Three rejected pushes: a different sender id, an empty title under version 1, and a
        // version that is not a number.
        deliver(push("t1", "sId", "someone"));
        deliver(push(null, "ver", "1", "tl", ""));
        deliver(push(null, "ver", "one"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        String events = events(server, 2);
        // Exactly two events: only the two invalid pushes are reported, so the foreign sender's
        // push sends nothing.
        assertEquals(2, server.received("/events").size());
        // Event queries are URL-encoded, so the space in the reason appears as %20.
        assertTrue(events, events.contains("FIELDS%20MISSING"));
        assertTrue(events, events.contains("VERSION%20INVALID"));
    }

    @Test
    public void eachTemplateRequiresItsMandatoryFields() {
        // Each row is a template id followed by the keys validate must insist on for it. For
        // example, t8 must fail without bId or without state.
        String[][] mandatory = {{"t1", "tl", "msg", "rId"}, {"t2", "hurl", "extxt"}, {"t3", "curl", "tx1", "tx2", "tx3"},
                {"t4", "tx4", "tx5"}, {"t5", "hurl", "curl"}, {"t6", "eta", "curl"}, {"t7", "rId"}, {"t8", "bId", "state"},
                {"t9", "message"}};
        for (String[] template : mandatory) {
            // The full bundle carries every key any template needs, so each template validates
            // before its own keys are removed.
            Bundle full = push(template[0], "hurl", "h", "extxt", "x", "curl", "c", "tx1", "1", "tx2", "2", "tx3", "3",
                    "tx4", "4", "tx5", "5", "eta", "5 min", "state", "s", "message", "m");
            assertTrue(template[0], NotificationTemplate.validate(template[0], full));
            for (int i = 1; i < template.length; i++) {
                // A fresh copy for each key, so exactly one mandatory field is missing at a time.
                Bundle missing = new Bundle(full);
                missing.remove(template[i]);
                assertFalse(template[0] + " without " + template[i], NotificationTemplate.validate(template[0], missing));
            }
        }
    }

    @Test
    public void baseTemplateFollowsThePayload() throws Exception {
        // The flags are the strings "true" and "1" as a push carries them. The assertions below
        // show sound mapping to DEFAULT_SOUND, lt to FLAG_SHOW_LIGHTS, ac to FLAG_AUTO_CANCEL and
        // p "1" to PRIORITY_HIGH.
        deliver(push("t1", "sound", "true", "lt", "true", "ac", "true", "p", "1"));

        // Template notifications use the hash of their bId as the id, here "bid-t1".hashCode().
        Notification shown = shadowOf(notifications()).getNotification("bid-t1".hashCode());
        // The message also becomes the big text, so the whole text shows when the notification is
        // expanded.
        assertEquals("is on its way", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue((shown.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(Notification.PRIORITY_HIGH, shown.priority);
    }

    @Test
    public void imageTemplatesShowWithTheirImagesFromTheServer() throws Exception {
        BackendServer server = AppHarness.server();
        // t2 declares two actions, "tick" and "teleport". Only the tick action is expected to
        // survive, with the actd1 URL as its intent data.
        deliver(push("t2", "hurl", IMAGE + "h2.png", "extxt", "more", "actt1", "tick", "actl1", "Confirm", "actd1",
                "https://localhost:18443/confirm", "actt2", "teleport", "actl2", "Teleport", "actd2", "x"));
        deliver(push("t3", "hurl", IMAGE + "h3.png", "curl", IMAGE + "c3.png", "tx1", "1", "tx2", "2", "tx3", "3"));
        deliver(push("t4", "hurl", IMAGE + "h4.png", "curl", IMAGE + "c4.png", "tx1", "1", "tx2", "2", "tx3", "3", "tx4", "4", "tx5", "5"));
        deliver(push("t5", "hurl", IMAGE + "h5.png", "curl", IMAGE + "c5.png"));
        deliver(push("t6", "eta", "5 min", "curl", IMAGE + "c6.png", "tx1", "1", "tx2", "2", "tx3", "3"));

        // A collection while the downloads are still running checks that templates waiting for
        // their images are not lost before they post.
        System.gc(); // the pending templates must stay reachable
        // Image templates post only after their downloads finish, so each one is awaited rather
        // than read directly.
        Notification t2 = awaitNotification("bid-t2".hashCode());
        assertEquals(Notification.InboxStyle.class.getName(), t2.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(t2.getLargeIcon());
        assertEquals("only the supported action", 1, t2.actions.length);
        assertEquals("Confirm", t2.actions[0].title);
        assertEquals("https://localhost:18443/confirm", shadowOf(t2.actions[0].actionIntent).getSavedIntent().getDataString());
        for (String template : new String[]{"t3", "t4"}) {
            RemoteViews expanded = awaitNotification(("bid-" + template).hashCode()).bigContentView;
            // Applying the expanded RemoteViews into a real parent shows that the layout built for
            // t3 and t4 inflates.
            assertNotNull(template, expanded.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication())));
        }
        assertEquals(Resources2.Layout.live_notification_expanded_t4, awaitNotification("bid-t4".hashCode()).bigContentView.getLayoutId());
        assertEquals(Notification.BigPictureStyle.class.getName(), awaitNotification("bid-t5".hashCode()).extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(awaitNotification("bid-t6".hashCode()).bigContentView);
        // Eight image fetches: one for t2 (hurl), two each for t3, t4 and t5 (hurl and curl), and
        // one for t6 (curl).
        assertEquals(8, server.received().stream().filter(r -> r.path.startsWith("/images/")).count());
    }

    @Test
    public void expandedTextTemplateBuildsWithoutItsContentImage() {
        // Built directly, with no image URLs and a null third argument. Without its content image,
        // t4 builds no expanded view at all.
        PushTemplate t4 = PushTemplateFactory.create(push("t4", "tx4", "4", "tx5", "5"), RuntimeEnvironment.getApplication(), null);
        assertNull(t4.build().bigContentView);
    }

    @Test
    public void silentTemplatesShowNothingAndHandTheirDataToTheApp() throws Exception {
        // This list may be added to while the test is reading it, since the failure event arrives
        // after deliver has returned.
        List<String> tracked = new CopyOnWriteArrayList<>();
        TrackerFacade.register(new Tracker() {
            @Override
            public void configure(Context context) {
            }

            @Override
            public void attach(Context context, NetworkService client) {
            }

            @Override
            public void trackEvent(String name, Map<String, String> attr, boolean isImmediate, String eventUrl) {
                // Each entry is the name, a space, then state and reason run together, with absent
                // values printed as "null". For example, t8 with state "arrived" gives "t8
                // arrivednull".
                tracked.add(name + " " + attr.get("state") + attr.get("reason"));
            }
        });

        deliver(push("t7"));
        deliver(push("t8", "state", "arrived"));
        deliver(push("t9", "message", "refresh_profile"));
        // The image URL points at a file the server does not have, so this t2 never posts and
        // reports a failure instead.
        deliver(push("t2", "hurl", IMAGE + "missing.png", "extxt", "more"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // t8 is tracked under its template name with its state, while t9 is tracked under the
        // value of its message field.
        assertTrue(tracked.contains("t8 arrivednull"));
        assertTrue(tracked.contains("refresh_profile nullnull"));
        // Waited for, because the failure is reported only once the image download has failed.
        assertTrue(AppHarness.waitUntil(() -> tracked.contains("notification_failed nullimage download failed")));
    }

    @Test
    public void deliveredOpenedAndDismissedAcksReachTheServer() throws Exception {
        BackendServer server = AppHarness.server();
        deliver(push("t1"));
        // A second t1 push with its own bId and rId, so the acks below must carry the first push's
        // ids and not the latest ones.
        deliver(push("t1", "bId", "bid-other", "rId", "rid-other"));
        // This is the first push's notification, found by the hash of "bid-t1".
        Notification shown = shadowOf(notifications()).getNotification("bid-t1".hashCode());

        // Sending the delete intent stands for a swipe-away; idling the main looper lets the
        // broadcast be handled and the dismissed ack be sent.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // Starting SplashActivity with the saved tap intent is what sends the open ack.
        Robolectric.buildActivity(SplashActivity.class, tap).create();

        assertTrue(AppHarness.waitUntil(() -> server.received("/connect/push/ack").toString().contains("\"event\":\"open\"")));
        StringBuilder acks = new StringBuilder();
        for (BackendServer.Received received : server.received("/connect/push/ack")) {
            JSONArray batch = new JSONArray(received.body);
            for (int i = 0; i < batch.length(); i++) {
                JSONObject ack = batch.getJSONObject(i);
                // Each ack is flattened to "event requestId booking_id;", and optString gives ""
                // when there is no booking_id, so delivered becomes "delivered rid-t1 ;".
                acks.append(ack.getString("event")).append(' ').append(ack.getString("requestId")).append(' ').append(ack.optString("booking_id")).append(';');
            }
        }
        assertTrue(acks.toString(), acks.toString().contains("delivered rid-t1 ;"));
        assertTrue("the tapped push's own id", acks.toString().contains("open rid-t1 ;"));
        // Only the dismissed ack carries the booking id.
        assertTrue(acks.toString(), acks.toString().contains("dismissed rid-t1 bid-t1;"));
    }

    /** Waits for the registration the app made at its start, and for the replies still on their way. */
    private static SharedPreferences registeredAtStart() throws InterruptedException {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ConnectPrefFile", Context.MODE_PRIVATE);
        // The flag is set once the registration sent at app start has succeeded.
        assertTrue("registered at start", AppHarness.waitUntil(() -> prefs.getBoolean("gcm_reg_with_backend", false)));
        // The pause and idle let replies still in flight land now, so they cannot flip the flag
        // during the test that follows.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return prefs;
    }

    @Test
    public void tokenIsRegisteredAtStartAndOnlySuccessSetsTheFlag() throws Exception {
        SharedPreferences prefs = registeredAtStart();

        // An empty token must leave the flag false, which the wait checks.
        PushManager.getInstance().register("", null);
        assertTrue("FAILURE", AppHarness.waitUntil(() -> !prefs.getBoolean("gcm_reg_with_backend", true)));

        // Cleared after the failed attempt, so the first recorded registration is the token-1
        // request.
        BackendServer server = AppHarness.server();
        PushManager.getInstance().register("token-1", null);
        assertTrue(AppHarness.waitUntil(() -> prefs.getBoolean("gcm_reg_with_backend", false)));
        assertEquals("token-1", new JSONObject(server.received("/connect/push/registration").get(0).body).getString("registration_id"));
    }

    @Test
    public void unconfirmedRegistrationIsSentAgainAtTheNextStart() throws Exception {
        SharedPreferences prefs = registeredAtStart();
        // Starting and then stopping the server makes the token-2 registration fail. The finally
        // block restarts the server so later requests can reach it.
        BackendServer.start().stop();
        try {
            PushManager.getInstance().register("token-2", null);
            assertTrue("server error", AppHarness.waitUntil(() -> !prefs.getBoolean("gcm_reg_with_backend", true)));
        } finally {
            BackendServer.start();
        }
        BackendServer server = AppHarness.server();

        // Attaching again acts as the next start, which sends the unconfirmed token once more.
        PushManager.getInstance().attach(RuntimeEnvironment.getApplication(), new NetworkImpl());

        assertTrue(AppHarness.waitUntil(() -> prefs.getBoolean("gcm_reg_with_backend", false)));
        // The first registration recorded after the clear carries token-2, the one that had
        // failed.
        assertTrue(server.received("/connect/push/registration").get(0).body.contains("token-2"));
    }
}
