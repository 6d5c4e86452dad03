/*
 * Sets up process-wide services when the application starts. It keeps the application Context in a
 * static field, starts an AdvIdFetcher, tracks foreground state with a ForegroundTracker, and
 * initialises logging, batching, event tracking and push. initSdks hands the shared NetworkImpl to
 * the batcher and the tracker facade, registers the event tracker and the push manager as
 * trackers, installs the push action handler and then starts push token registration. WebView
 * debugging and AppLog are enabled only for the "staging" build type.
 */
package com.lorvinor.lite;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.google.android.gms.iid.InstanceID;
import com.lorvinor.logging.core.AppLog;
import com.lorvinor.batcher.Batcher;
import com.lorvinor.batcher.ForegroundTracker;
import com.lorvinor.connect.event.EventTracker;
import com.lorvinor.connect.tracker.TrackerFacade;
import com.lorvinor.connect.push.PushManager;
import com.lorvinor.lite.background.AdvIdFetcher;
import com.lorvinor.lite.connect.push.PushActionImpl;
import com.lorvinor.lite.network.NetworkImpl;

public class OlaLiteApplication extends Application {

    /**
     * Set at the start of onCreate, before any SDK is initialised, so getAppContext returns null
     * only if called before the application is created.
     */
    private static Context appContext;

    /**
     * One NetworkImpl instance is shared by the batcher and the tracker facade.
     */
    private NetworkImpl networkHelper = new NetworkImpl();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        new AdvIdFetcher().start();
        registerActivityLifecycleCallbacks(new ForegroundTracker(this));
        initSdks();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getString(R.string.build_type).equals("staging")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void initSdks() {
        // Init AppLog sdk
        AppLog.setEnabled(getString(R.string.build_type).equals("staging")); //Disable in Production

        // Init Batcher
        Batcher.INSTANCE.init(this, networkHelper);

        // Init track analytics
        TrackerFacade.attach(this, networkHelper);
        TrackerFacade.register(EventTracker.getInstance());

        // Register push event Tracker
        PushManager pushManager = PushManager.getInstance();
        pushManager.setActionHandler(new PushActionImpl());
        TrackerFacade.register(pushManager);
        registerPushToken();
    }

    /**
     * Registers a push token that the backend has not been given yet, off the main thread.
     */
    private void registerPushToken() {
        // getToken does blocking network work and must not run on the main thread. The token is
        // compared with registration_id in "ConnectPrefFile"; a missing stored value never
        // matches, so the first run registers.
        new Thread("registerPushToken") {
            @Override
            public void run() {
                String token = InstanceID.getInstance(appContext).getToken("sampleco", "GCM");
                if (!token.equals(getSharedPreferences("ConnectPrefFile", MODE_PRIVATE).getString("registration_id", null))) {
                    PushManager.getInstance().register(token, AppUtils.createRegistrationParams(token));
                }
            }
        }.start();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
