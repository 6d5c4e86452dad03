package com.lorvinor.lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lorvinor.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part: the server stand-in, the permissions a person grants, the launcher tap,
 * and waiting for what reaches the server.
 */
public class AppHarness {

    /** Records what a web view was posted, which Robolectric's own web view drops. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * URL and body of the last postUrl call; null until the web view is posted to.
         */
        public String postedUrl;
        public String postedData;
        /**
         * Static, so it holds the last value set by any web view.
         */
        public static boolean debuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debuggingEnabled = enabled;
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Decoded with the platform default charset.
            postedData = new String(postData);
            // Also loads the URL, so getUrl and the last loaded URL follow posts as well.
            loadUrl(url);
        }
    }

    public static BackendServer server() throws Exception {
        BackendServer server = BackendServer.start();
        // Clearing makes assertions see only the requests made after this call.
        server.clear();
        return server;
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.ALL_PERMISSIONS);
    }

    /** Taps the launcher icon and follows the launcher into MainActivity. */
    public static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The activity the splash screen started; it is passed on as MainActivity's intent.
        Intent main = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    public static PostingWebView primaryWebView(MainActivity activity) {
        return (PostingWebView) org.robolectric.shadow.api.Shadow.extract(activity.findViewById(R.id.primaryWebView));
    }

    /** Waits up to ten seconds for count requests to reach the path. */
    public static List<BackendServer.Received> await(BackendServer server, String path, int count) throws InterruptedException {
        // Returns whatever has arrived, even fewer than count once the ten seconds are up.
        waitUntil(() -> server.received(path).size() >= count);
        return server.received(path);
    }

    /** Waits up to ten seconds for the condition, running the main thread meanwhile. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Returns the condition's last value rather than throwing, so callers must assert on it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle, so main-thread work posted during the last sleep runs before the final
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
