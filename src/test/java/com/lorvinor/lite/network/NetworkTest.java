/*
 * Exercises NetworkImpl and the main activity's web error handling against the local HTTPS
 * backend. It covers page load errors passed to the WebViewClient, synchronous and asynchronous
 * requests, gzip bodies, and pinning, where a second server with another certificate must be
 * refused. Requests post a one-element JSON array, which the backend's event endpoint answers with
 * a SUCCESS status, while /missing falls to its 404 branch. The AppHarness WebView shadow is
 * installed for every test through the class's Config.
 */
package com.lorvinor.lite.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.lorvinor.backend.BackendServer;
import com.lorvinor.lite.AppHarness;
import com.lorvinor.lite.MainActivity;
import com.lorvinor.lite.R;
import com.lorvinor.network.RequestResult;
import com.lorvinor.network.ResponseCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

/**
 * Web errors and secure connections, and NetworkImpl's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PostingWebView.class)
public class NetworkTest {

    /**
     * A JSON array, so the backend treats it as a batch and replies 200 rather than 400.
     */
    private static final byte[] BATCH = "[{\"name\":\"e\"}]".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    private static String url(String path) {
        return "https://localhost:" + BackendServer.PORT + path;
    }

    @Test
    public void failedPageLoadReportsWebErrorAndShowsTheOfflinePage() throws Exception {
        BackendServer server = AppHarness.server();
        AppHarness.grantAll();
        MainActivity main = AppHarness.launch();
        WebView webView = main.findViewById(R.id.primaryWebView);

        // Code -1 is WebViewClient.ERROR_UNKNOWN; the test expects it to be reported as
        // cache_mismatch_ignored while the offline layout stays hidden.
        AppHarness.primaryWebView(main).getWebViewClient().onReceivedError(webView, -1, "cache miss", url("/"));
        assertEquals(View.GONE, main.findViewById(R.id.offlineLayout).getVisibility());
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP, which is expected to show the offline page
        // and report its code.
        AppHarness.primaryWebView(main).getWebViewClient().onReceivedError(webView, -2, "host lookup", url("/"));

        assertEquals(View.VISIBLE, main.findViewById(R.id.offlineLayout).getVisibility());
        // The two reports may arrive in either order, so both queries are joined before the
        // contains checks.
        String events = AppHarness.await(server, "/events", 2).get(0).query + server.received("/events").get(1).query;
        // The value is percent-encoded JSON: %7B%22 is {" and %3A is a colon.
        assertTrue(events, events.contains("eventName=web_error&eventValue=%7B%22eventValue%22%3A%22cache_mismatch_ignored%22"));
        assertTrue(events, events.contains("eventName=web_error&eventValue=%7B%22eventValue%22%3A%22error_code%3A-2"));
    }

    @Test
    public void requestsGoOverTlsToThePinnedServerOnlyAndAnyOtherIsRefused() throws Exception {
        BackendServer server = AppHarness.server();
        NetworkImpl network = new NetworkImpl();

        RequestResult result = network.createSYNCServerRequest("POST", url("/connect/event"), BATCH, "r1");
        assertTrue(result.isSuccessful());
        assertEquals(1, server.received("/connect/event").size());

        // Port 0 lets the system pick a free port, and other.p12 holds a certificate other than
        // the pinned one, so the request is expected to fail before the server records anything.
        BackendServer other = new BackendServer(0, "src/test/resources/other.p12");
        try {
            String otherUrl = "https://localhost:" + other.getPort() + "/connect/event";
            assertFalse(network.createSYNCServerRequest("POST", otherUrl, BATCH, "r2").isSuccessful());
            assertTrue(other.received().isEmpty());
        } finally {
            other.stop();
        }

        // Every protocol left enabled on the factory's socket must be a TLS version.
        try (Socket socket = new TlsSocketFactory().createSocket("localhost", BackendServer.PORT)) {
            for (String protocol : ((SSLSocket) socket).getEnabledProtocols()) {
                assertTrue(protocol, protocol.startsWith("TLS"));
            }
        }
    }

    @Test
    public void asyncRepliesReachTheCallbackWithTheirRequestIds() throws Exception {
        AppHarness.server();
        final Map<String, Object> results = new ConcurrentHashMap<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onFailure(Throwable failure, String requestId) {
                results.put(requestId, failure);
            }

            @Override
            public void onSuccess(Object success, String requestId) {
                results.put(requestId, success);
            }
        };

        // The strong local callback keeps the WeakReference's target alive until both replies
        // arrive.
        new NetworkImpl().createServerRequest(new WeakReference<>(callback), "POST", url("/connect/event"), BATCH, "ok", false);
        new NetworkImpl().createServerRequest(new WeakReference<>(callback), "POST", url("/missing"), BATCH, "missing", false);

        // Replies come back on other threads, hence the ConcurrentHashMap, and the test polls
        // until both request ids are present.
        assertTrue(AppHarness.waitUntil(() -> results.size() == 2));
        // The success object's text is the backend's reply body as sent.
        assertEquals("{\"status\":\"SUCCESS\"}", results.get("ok").toString());
        assertTrue(results.get("missing") instanceof Throwable);
    }

    @Test
    public void gzipBodiesArriveCompressedAndWhole() throws Exception {
        BackendServer server = AppHarness.server();

        // With the extra true argument the body goes out gzip-encoded; the backend records the
        // header and unzips the body, so it can be compared to BATCH as text.
        assertTrue(new NetworkImpl().createSYNCServerRequest("POST", url("/connect/event"), BATCH, "z", true).isSuccessful());

        BackendServer.Received received = server.received("/connect/event").get(0);
        assertEquals("gzip", received.contentEncoding);
        assertEquals(new String(BATCH, StandardCharsets.UTF_8), received.body);
    }

    @Test
    public void syncRequestWithANonSuccessReplyFailsWithItsRequestId() throws Exception {
        AppHarness.server();

        // The backend answers /missing with 404.
        RequestResult result = new NetworkImpl().createSYNCServerRequest("POST", url("/missing"), BATCH, "r404");

        assertFalse(result.isSuccessful());
        assertEquals("r404", result.getRequestId());
    }
}
