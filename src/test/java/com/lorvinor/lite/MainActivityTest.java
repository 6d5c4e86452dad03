/*
 * Launches MainActivity through SplashActivity before each test, with every permission granted,
 * then works it from outside. The tests call the primary web view's web and chrome clients, send
 * bridge commands, press back, broadcast connectivity changes and pause and resume. The
 * PostingWebView shadow keeps the last loaded and posted URLs, so the assertions read what the
 * activity asked the web view to do. Tests that check events take a cleared server from
 * AppHarness.server() first.
 */
package com.lorvinor.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvinor.backend.BackendServer;
import com.lorvinor.lite.a.WebAppInterface;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MainActivity as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PostingWebView.class)
public class MainActivityTest {

    /**
     * Replaced in launch() before every test, so no test sees another test's activity or web view.
     */
    private MainActivity main;
    private WebView webView;
    private AppHarness.PostingWebView shadow;

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    @Before
    public void launch() {
        AppHarness.grantAll();
        main = AppHarness.launch();
        webView = main.findViewById(R.id.primaryWebView);
        shadow = AppHarness.primaryWebView(main);
    }

    /**
     * The object the activity registered on the web view as its JavaScript interface. Tests call
     * webToNative on it as the page would.
     */
    private WebAppInterface bridge() {
        return (WebAppInterface) shadow.getJavascriptInterface("OlaLiteNativeBridge");
    }

    /**
     * Returns whether the down event was handled. The up event follows so the activity sees a
     * complete press.
     */
    private boolean pressBack() {
        boolean handled = main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return handled;
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Networks are cleared first, so only the one set here, a connected wifi network or none,
        // is active.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the connectivity receiver before the caller makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webLinksReloadWithDefaultParamsOrGoToAnotherApp() {
        // The URL loaded before the override is what the reload must send as its referer.
        String referer = webView.getUrl();
        // A link to the app's own host is taken over and reloaded, with platform replaced and
        // dsw=yes added.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost:18443/rides?platform=web"));
        assertEquals("https://localhost:18443/rides?platform=olalite&dsw=yes", shadow.getLastLoadedUrl());
        assertEquals(referer, shadow.getLastAdditionalHttpHeaders().get("referer"));

        // A non-web scheme is handed to another app as an ACTION_VIEW intent carrying the same
        // URI.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:12345"));
        Intent other = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse("tel:12345"), other.getData());

        shadow.getWebViewClient().onPageFinished(webView, "https://localhost:18443/");
        assertFalse(shadow.wasClearHistoryCalled());
        // Only a finished page whose query has native_key=clear_history clears the history.
        shadow.getWebViewClient().onPageFinished(webView, "https://localhost:18443/profile?native_key=clear_history");
        assertTrue(shadow.wasClearHistoryCalled());
    }

    @Test
    public void popUpShowsWithItsTitleCutAndCloses() {
        // The message carries a WebViewTransport, so onCreateWindow can hand back the pop-up web
        // view it creates.
        Message created = Message.obtain(new Handler(Looper.getMainLooper()));
        created.obj = webView.new WebViewTransport();
        assertTrue(shadow.getWebChromeClient().onCreateWindow(webView, false, true, created));
        View popUpLayout = main.findViewById(R.id.secondaryWebViewLayout);
        assertEquals(View.VISIBLE, popUpLayout.getVisibility());

        WebView popUp = ((WebView.WebViewTransport) created.obj).getWebView();
        popUp.loadUrl("https://localhost:18443/a-pop-up-page-whose-title-is-long");
        shadowOf(popUp).getWebViewClient().onPageFinished(popUp, popUp.getUrl());
        // The title shown is the first 30 characters of the loaded URL followed by "...".
        assertEquals("https://localhost:18443/a-pop-...",
                ((TextView) main.findViewById(R.id.secondaryWebViewPageTitle)).getText().toString());

        main.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, popUpLayout.getVisibility());
    }

    @Test
    public void bridgeServesTheLocationToThePageCallback() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        location.setTime(1000);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // The bridge answers by loading a javascript: URL that calls the named callback with the
        // request name and a JSON string of error and data.
        bridge().webToNative("request_location", "onLocation");

        String call = shadow.getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:OlaLiteNativeBridge.onLocation('request_location','{\"error\":null"));
        assertTrue(call, call.contains("\"latitude\":12.5,\"longitude\":77.25"));
    }

    @Test
    public void locationErrorsReachThePageAndAreReported() throws Exception {
        BackendServer server = AppHarness.server();
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        bridge().webToNative("request_location", "noFix");
        // With no fix, nothing is called back right away.
        assertFalse(shadow.getLastLoadedUrl().contains("noFix"));
        // Five seconds of main-looper time pass, after which the callback receives
        // ERROR_NO_LOCATION with null data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("javascript:OlaLiteNativeBridge.noFix('request_location','{\"error\":" + BaseActivity.ERROR_NO_LOCATION + ",\"data\":null}')",
                shadow.getLastLoadedUrl());

        // With fine location denied, the error comes back at once as ERROR_NO_PERMISSION.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        bridge().webToNative("request_location", "denied");
        assertTrue(shadow.getLastLoadedUrl().contains("denied('request_location','{\"error\":" + BaseActivity.ERROR_NO_PERMISSION));

        // Both errors are reported as location_request_failed, with the code inside a URL-encoded
        // JSON value.
        String events = AppHarness.await(server, "/events", 3).toString();
        assertTrue(events, events.contains("eventName=location_request_failed&eventValue=%7B%22eventValue%22%3A%22" + BaseActivity.ERROR_NO_LOCATION));
        assertTrue(events, events.contains("eventName=location_request_failed&eventValue=%7B%22eventValue%22%3A%22" + BaseActivity.ERROR_NO_PERMISSION));
    }

    @Test
    public void bridgeCommandsToggleBackAndStoreCookies() {
        bridge().webToNative("disable_back_button", null);
        // While back is disabled, the press is consumed with no toast and the activity keeps
        // running.
        assertTrue(pressBack());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(main.isFinishing());
        bridge().webToNative("enable_back_button", null);
        pressBack();
        assertEquals(main.getString(R.string.exit_confirmation_toast_msg), ShadowToast.getTextOfLatestToast());

        // The cookie is set for the app's web_url, and user_logged_in copies it into the
        // preferences under "cookies".
        CookieManager.getInstance().setCookie(main.getString(R.string.web_url), "session=abc");
        bridge().webToNative("user_logged_in", null);
        assertTrue(PreferencesManager.getString("cookies", "").contains("session=abc"));
    }

    @Test
    public void aForeignPageGetsNoAnswerFromTheBridge() {
        // After a navigation to a foreign host, disable_back_button is ignored, so back still
        // brings up the exit toast.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/");
        bridge().webToNative("disable_back_button", null);
        pressBack();
        assertEquals(main.getString(R.string.exit_confirmation_toast_msg), ShadowToast.getTextOfLatestToast());

        // Once a page on the app's own host starts, the bridge is obeyed again: back is consumed
        // and the toast count stays at 1.
        shadow.getWebViewClient().onPageStarted(webView, "https://localhost:18443/rides", null);
        bridge().webToNative("disable_back_button", null);
        pressBack();
        assertEquals("back to the app's own page", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void geolocationPromptIsGrantedWithThePermission() {
        final AtomicBoolean granted = new AtomicBoolean();
        shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost:18443", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                // The callback runs before onGeolocationPermissionsShowPrompt returns, so granted
                // can be checked right after.
                granted.set(allow);
            }
        });
        assertTrue(granted.get());
    }

    @Test
    public void backClosesPopUpThenGoesBackThenAsksOnceThenLeaves() {
        Message created = Message.obtain(new Handler(Looper.getMainLooper()));
        created.obj = webView.new WebViewTransport();
        shadow.getWebChromeClient().onCreateWindow(webView, false, true, created);
        // The first press closes the open pop-up before anything else happens.
        pressBack();
        assertEquals(View.GONE, main.findViewById(R.id.secondaryWebViewLayout).getVisibility());

        shadow.setCanGoBack(true);
        // The next press goes back in the web view while it can.
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);

        // With no history left, the first press only shows the toast and the second finishes; the
        // toast is shown just once.
        pressBack();
        assertEquals(main.getString(R.string.exit_confirmation_toast_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        pressBack();
        assertTrue(main.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void losingTheNetworkShowsOfflineAndGettingItBackReloadsWithDeviceInfo() {
        // Before any page has finished loading, losing the network shows the offline layout.
        setNetwork(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.offlineLayout).getVisibility());

        // Cleared so the check below can only see a post made on reconnect.
        shadow.postedUrl = null;
        setNetwork(true);
        assertEquals(View.GONE, main.findViewById(R.id.offlineLayout).getVisibility());
        // Reconnecting posts the launch URL again, with the device info in the body.
        assertEquals("https://localhost:18443/?platform=olalite&dsw=yes", shadow.postedUrl);
        assertTrue(shadow.postedData.contains("app_version="));

        shadow.getWebViewClient().onPageFinished(webView, shadow.postedUrl);
        setNetwork(false);
        // After onPageFinished, a later loss of network leaves the loaded page in place.
        assertEquals("once loaded, the page stays", View.GONE, main.findViewById(R.id.offlineLayout).getVisibility());
    }

    @Test
    public void returningAfterFiveMinutesReloadsTheLaunchUrl() throws Exception {
        webView.loadUrl("https://localhost:18443/rides");
        main.onPause();
        // lastPauseTime is set by reflection to six minutes earlier, over the five-minute limit,
        // so onResume reloads the launch URL instead of keeping /rides.
        java.lang.reflect.Field lastPause = MainActivity.class.getDeclaredField("lastPauseTime");
        lastPause.setAccessible(true);
        lastPause.setLong(main, System.currentTimeMillis() - 6 * 60 * 1000);

        main.onResume();

        assertEquals("https://localhost:18443/?platform=olalite&dsw=yes", shadow.getLastLoadedUrl());
    }
}
