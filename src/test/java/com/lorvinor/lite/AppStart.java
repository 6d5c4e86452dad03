package com.lorvinor.lite;

import com.lorvinor.backend.BackendServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the Application from the manifest, then the launcher as a person taps it, with the
 * permissions granted, against the server stand-in; prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PostingWebView.class)
public class AppStart {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    @Test
    public void start() throws Exception {
        // Not cleared, so the printout lists every request since the server started.
        BackendServer server = BackendServer.start();
        AppHarness.grantAll();
        MainActivity main = AppHarness.launch();
        AppHarness.PostingWebView webView = AppHarness.primaryWebView(main);
        // Null when nothing was posted, as happens without a network.
        System.out.println("Web view was given: " + webView.postedUrl);
        System.out.println("Posted device info: " + webView.postedData);

        // The first finished page load sends the pwa_loaded event; both it and the token
        // registration are awaited before printing.
        webView.getWebViewClient().onPageFinished(main.findViewById(R.id.primaryWebView), webView.postedUrl);
        AppHarness.await(server, "/events", 1);
        AppHarness.await(server, "/connect/push/registration", 1);
        System.out.println("The server stand-in received:");
        for (BackendServer.Received request : server.received()) {
            System.out.println("  " + request);
        }
    }
}
