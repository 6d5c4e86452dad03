/*
 * Drives the app from SplashActivity as the launcher would, against the class-wide server, using
 * AppHarness to grant permissions and follow the splash into MainActivity. It checks the launch
 * URL and the device info posted with it, the offline start, and the permission request and its
 * answers. It also checks that the advertising id is stored, and the restart path that
 * MainActivity takes when started without permissions, where exits are caught by swapping in a
 * SecurityManager.
 */
package com.lorvinor.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lorvinor.backend.BackendServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The start, the advertising id and the restart, through the launcher as the manifest joins it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PostingWebView.class)
public class StartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    @Test
    public void launcherOpensTheWebAppWithDeviceInfoAndReportsTheFirstPageLoad() throws Exception {
        BackendServer server = AppHarness.server();
        AppHarness.grantAll();
        MainActivity main = AppHarness.launch();

        AppHarness.PostingWebView webView = AppHarness.primaryWebView(main);
        // The URL MainActivity posted at launch; its host and query are checked below.
        Uri page = Uri.parse(webView.postedUrl);
        assertEquals("localhost", page.getHost());
        assertEquals("olalite", page.getQueryParameter("platform"));
        assertEquals("yes", page.getQueryParameter("dsw"));
        assertTrue(webView.postedData, webView.postedData.contains("app_version=1.0"));
        // PostingWebView's static setter records the value the app passed to
        // setWebContentsDebuggingEnabled.
        assertFalse("no web debugging in a release build", AppHarness.PostingWebView.debuggingEnabled);

        webView.getWebViewClient().onPageFinished(main.findViewById(R.id.primaryWebView), webView.postedUrl);
        // A second page finish, which must not produce a second event.
        webView.getWebViewClient().onPageFinished(main.findViewById(R.id.primaryWebView), webView.postedUrl);
        // The pause gives a second event time to arrive before the count is checked.
        Thread.sleep(300);
        BackendServer.Received event = AppHarness.await(server, "/events", 1).get(0);
        assertTrue(event.query, event.query.startsWith("eventName=pwa_loaded&"));
        assertEquals("only the first page load is reported", 1, server.received("/events").size());
    }

    @Test
    public void withoutNetworkTheOfflinePageShowsInstead() {
        AppHarness.grantAll();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at launch, MainActivity shows the offline layout and never posts
        // the web page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).clearAllNetworks();

        MainActivity main = AppHarness.launch();

        assertEquals(View.VISIBLE, main.findViewById(R.id.offlineLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.primaryWebView).getVisibility());
        assertNull(AppHarness.primaryWebView(main).postedUrl);
    }

    @Test
    public void launcherAsksForThePermissionsAndGoesNoFurtherUntilGranted() {
        // Built with nothing granted, the splash asks for permissions, READ_PHONE_STATE among
        // them.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        // Drains any activity already started, so the null check below sees only what the denial
        // causes.
        shadow.getNextStartedActivity();

        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull("denied: no further", shadow.getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // The permissions are granted in the shadow application as well as reported as granted, so
        // the splash can go on to MainActivity and finish.
        AppHarness.grantAll();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void advertisingIdIsStoredAndPostedWithTheDeviceInfo() throws Exception {
        // The app stores this id under adv_id in the preferences after the start, so the test
        // waits for it.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId();
        assertTrue(AppHarness.waitUntil(() -> id.equals(PreferencesManager.getString("adv_id", ""))));
        AppHarness.grantAll();

        MainActivity main = AppHarness.launch();

        assertTrue(AppHarness.primaryWebView(main).postedData.contains("adv_id=" + id));
    }

    @Test
    public void mainActivityWithoutThePermissionsRestartsTheAppIntoTheLauncher() {
        SecurityManager previous = System.getSecurityManager();
        // System.exit becomes a SecurityException carrying the status, so the test survives the
        // app ending its process. The empty checkPermission lets every other check pass, and the
        // finally block puts the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // The launch_url extra is a HashMap holding the URL, and this test grants no
            // permissions.
            HashMap<String, String> launchUrl = new HashMap<>();
            launchUrl.put("url", "https://localhost:18443/");
            try {
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("launch_url", launchUrl)).setup();
                fail("the process should have ended");
            } catch (SecurityException expected) {
            }
            // Before exiting, MainActivity started RestartActivity.
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());

            try {
                // RestartActivity in turn starts SplashActivity with FLAG_ACTIVITY_CLEAR_TASK,
                // then exits as well.
                Robolectric.buildActivity(RestartActivity.class, restart).create();
                fail("the process should have ended");
            } catch (SecurityException expected) {
            }
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), home.getComponent().getClassName());
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
