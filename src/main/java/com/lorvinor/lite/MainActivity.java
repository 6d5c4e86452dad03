/*
 * Hosts the web app in primaryWebView and connects it to native code. onCreate configures the view
 * and installs three things: a WebViewClient that reloads http and https links with default query
 * parameters and sends other schemes to external apps; a WebChromeClient that opens popups in a
 * WebView laid over the main one; and a JavaScript bridge whose commands reach handleWebCommand.
 * allowBridgeFor recomputes bridgeAllowed on every load and navigation, so commands only act while
 * the current URL is https on the web_url host. A connectivity receiver, the lifecycle hooks and
 * the back key switch between the web view and an offline layout, reload stale pages and close
 * popups. Location results go back to the page through a JavaScript call.
 */
package com.lorvinor.lite;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvinor.lite.a.WebAppInterface;
import com.lorvinor.lite.network.NetworkCommunicator;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = "MainActivity";

    private WebView primaryWebView;
    /**
     * secondaryWebView starts as the view from the layout and is replaced by each popup created in
     * onCreateWindow, so closePopup always acts on the latest popup.
     */
    private WebView secondaryWebView, popupWebView;
    private RelativeLayout primaryWebViewLayout,secondaryWebViewLayout;
    private RelativeLayout offlineLayout;

    private Button closeButton;
    private TextView secondaryWebViewTitle;

    /**
     * Origin and callback of a geolocation prompt, held while the runtime permission dialog with
     * request code 1 is open; onRequestPermissionsResult answers them.
     */
    private String pendingOrigin;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Set by the first onPageFinished. Once true, load errors no longer show the offline page and
     * connectivity changes only toggle the WebView's network flag.
     */
    private boolean pageLoaded = false;
    /**
     * Values from System.currentTimeMillis; 0 means there has been no pause or no counted back
     * press yet.
     */
    private long lastPauseTime = 0, lastBackPressTime = 0;
    /**
     * The page toggles this through handleWebCommand. While it is true the back key is consumed,
     * unless a popup is open.
     */
    private boolean backButtonDisabled = false;
    /**
     * Written from WebView callbacks and read in handleWebCommand; volatile makes each write
     * visible to a reader on another thread.
     */
    private volatile boolean bridgeAllowed;

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so permissions revoked while the activity was stopped lead to a
        // restart through PermissionUtils.
        if (!PermissionUtils.hasAllPermissions()) {
            PermissionUtils.restartApp(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        primaryWebView = (WebView) findViewById(R.id.primaryWebView);
        secondaryWebView = (WebView) findViewById(R.id.secondaryWebView);
        secondaryWebViewLayout = (RelativeLayout) findViewById(R.id.secondaryWebViewLayout);
        primaryWebViewLayout = (RelativeLayout) findViewById(R.id.primaryWebViewLayout);

        closeButton = (Button) findViewById(R.id.closeButton);
        secondaryWebViewTitle = (TextView) findViewById(R.id.secondaryWebViewPageTitle);
        closeButton.setOnClickListener(this);

        offlineLayout = (RelativeLayout) findViewById(R.id.offlineLayout);

        // Asks for the last known location with "nativeToWeb" as the callback name.
        // onLocationFetched turns a non-null callback name into a JavaScript call on the page.
        getLastKnownLocationWithRetries("nativeToWeb");

        registerConnectivityReceiver();

        // Remote debugging of WebView contents is enabled only on KitKat and later, and only when
        // the build_type string is "staging".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String buildType = OlaLiteApplication.getAppContext().getResources().getString(R.string.build_type);
            if(buildType.equals("staging")) {
                WebView.setWebContentsDebuggingEnabled(true);
                AppLogger.logDebug(tag, "WebView debugging enabled");
            }
        }

        primaryWebView.getSettings().setJavaScriptEnabled(true);
        primaryWebView.getSettings().setDomStorageEnabled(true);
        primaryWebView.getSettings().setDatabaseEnabled(true);
        primaryWebView.getSettings().setGeolocationEnabled(true);
        // File access is off, so pages cannot read file: URLs. Multiple-window support is on, so
        // window.open calls reach onCreateWindow.
        primaryWebView.getSettings().setAllowFileAccess(false);
        primaryWebView.getSettings().setSupportMultipleWindows(true);

        primaryWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
                // On M and later the error code and description are reported. ERROR_UNKNOWN is
                // treated as a cache mismatch and returns early without touching the offline page.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AppLogger.logError(tag, "onReceivedError : " +rerr.getDescription().toString()+", Error code : "+rerr.getErrorCode());
                    if(rerr.getErrorCode() == ERROR_UNKNOWN) {
                        AppLogger.logError(tag, "Ignoring the cache mismatch error");
                        NetworkCommunicator.getInstance()
                                .sendStringRequest("web_error", "cache_mismatch_ignored",false);
                        return;
                    } else {
                        NetworkCommunicator.getInstance()
                                .sendStringRequest("web_error", "error_code:" + rerr.getErrorCode() +
                                        ", description:" + rerr.getDescription() + ", url : " + req.getUrl(), false);
                    }
                }else{
                    // Below M, only the error object's toString is reported.
                    NetworkCommunicator.getInstance()
                            .sendStringRequest("web_error", "error:" + rerr.toString(),false);
                }

                AppLogger.logError(tag, "onReceivedError : " + rerr.toString());
                // If no page has finished loading yet, any error that gets this far replaces the
                // web view with the offline layout. After the first load, errors leave the page
                // visible.
                if(!pageLoaded)
                    showOfflinePage(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLogger.logError(tag, "onReceivedError deprecated : "+failingUrl);
                // Same handling for the older callback signature, except that ERROR_UNKNOWN is
                // only reported and never leads to the offline page.
                if(errorCode == ERROR_UNKNOWN) {
                    AppLogger.logError(tag, "Ignoring the cache mismatch error");
                    NetworkCommunicator.getInstance()
                            .sendStringRequest("web_error", "cache_mismatch_ignored",false);
                } else {
                    NetworkCommunicator.getInstance()
                            .sendStringRequest("web_error", "error_code:" + errorCode +
                                    ", description:" + description + ", url : " + failingUrl, false);
                    if(!pageLoaded)
                        showOfflinePage(true);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recomputes bridgeAllowed for the URL now loading, which covers loads that do not
                // go through shouldOverrideUrlLoading.
                allowBridgeFor(url);
            }

            @Override
            public void onPageFinished (WebView view, String url) {
                AppLogger.logDebug(tag,"onPageFinished");
                // Cookies are flushed to storage and copied into preferences after every finished
                // page. The "pwa_loaded" event is sent only for the first one, because pageLoaded
                // is set right after.
                AppUtils.flushCookies();
                if(!pageLoaded)
                    NetworkCommunicator.getInstance().sendStringRequest("pwa_loaded","website_loaded",false);
                pageLoaded = true;
                syncCookies();

                // A URL holding both native_key and clear_history wipes the back history, so the
                // back key cannot return to pages before it. The profile URL built below carries
                // native_key=clear_history.
                if(url.contains("native_key") && url.contains("clear_history")) {
                    AppLogger.logDebug(tag,"clearing webview history");
                    view.clearHistory();
                }

                // The offline layout is hidden after every finished page, including one that
                // follows an error which showed it.
                showOfflinePage(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.logDebug(tag,"shouldOverrideUrlLoading deprecated");
                // Both http and https links return true: this code reloads them itself, so the
                // WebView never loads the raw URL.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    allowBridgeFor(url);
                    // Below M, an http(s) URL containing both checked substrings, one of them
                    // "response=", is replaced by the web_url "profile" page with
                    // native_key=clear_history. That page then clears the history once it has
                    // loaded.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && url.contains("olamoney") && url.contains("response=")) {
                        Uri profileUri = AppUtils.addQueryParam(Uri.withAppendedPath(Uri.parse(getResources().getString(R.string.web_url)), "profile"), "native_key", "clear_history");
                        view.loadUrl(profileUri.toString());
                    } else {
                        // Other web links get the default query parameters and are loaded with the
                        // current primary URL as the referer header.
                        Uri uri = AppUtils.addDefaultQueryParams(Uri.parse(url));
                        AppLogger.logDebug(tag, "original url : " + url + ", Overriden url : " + uri.toString());
                        Map<String, String> noCacheHeaders = new HashMap<>();
                        noCacheHeaders.put("referer", primaryWebView.getUrl());
                        view.loadUrl(uri.toString(), noCacheHeaders);
                    }
                    return true;
                } else {
                    // Non-web schemes go to whatever app handles ACTION_VIEW. If no app does,
                    // startActivity throws, the exception is caught and printed, and the link is
                    // still consumed.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // val starts true, so on Lollipop and later every navigation is consumed. Below
                // Lollipop the framework's default decides.
                boolean val = true;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppLogger.logDebug(tag, "shouldOverrideUrlLoading url : " + request.getUrl());
                    String url = request.getUrl().toString();
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        // Same handling as the older overload, without the special case for pre-M
                        // URLs.
                        allowBridgeFor(url);
                        Uri uri = AppUtils.addDefaultQueryParams(request.getUrl());
                        AppLogger.logDebug(tag, "original url : " + request.getUrl() + ", Overriden url : " + uri.toString());
                        Map<String,String> noCacheHeaders = new HashMap<>();
                        noCacheHeaders.put("referer",primaryWebView.getUrl());
                        view.loadUrl(uri.toString(),noCacheHeaders);
                    } else {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    val = super.shouldOverrideUrlLoading(view, request);
                }
                return val;
            }
        });
        primaryWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture, Message resultMsg) {
                // Creates a WebView for the popup and adds it to primaryWebViewLayout using
                // secondaryWebView's layout params. It hands the new view back through the
                // WebViewTransport in resultMsg and then shows secondaryWebViewLayout.
                Log.d(tag, "onCreateWindow : " + view.getUrl());
                popupWebView = new WebView(MainActivity.this);
                WebSettings webSettings = popupWebView.getSettings();

                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                // The popup has no WebChromeClient and multiple windows are off, so it never gets
                // an onCreateWindow of its own.
                webSettings.setSupportMultipleWindows(false);
                webSettings.setUseWideViewPort(false);
                popupWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished (WebView view, String url) {
                        String pageTitle = view.getTitle();
                        // Titles longer than 32 characters are cut to their first 30 plus "...",
                        // so a 40-character title becomes 33 characters.
                        if(!TextUtils.isEmpty(pageTitle))
                            secondaryWebViewTitle.setText(pageTitle.length() > 32 ? pageTitle.substring(0,30) + "..." : pageTitle);
                    }
                });

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.BELOW, R.id.closeButton);
                popupWebView.setLayoutParams(secondaryWebView.getLayoutParams());
                primaryWebViewLayout.addView(popupWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                // sendToTarget must come after setWebView; it returns the message so the WebView
                // opens the new window in popupWebView.
                resultMsg.sendToTarget();

                // From here on, closePopup and the back key act on this popup.
                secondaryWebView = popupWebView;

                secondaryWebViewLayout.setVisibility(View.VISIBLE);

                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Mirrors the page's console output into the app log, with the source and line.
                AppLogger.logDebug(tag, "onConsoleMessage : " + cm.message() +
                        " -- From line "+ cm.lineNumber() +" of "+cm.sourceId() );
                return super.onConsoleMessage(cm);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           GeolocationPermissions.Callback callback) {
                AppLogger.logDebug(tag,"onGeolocationPermissionsShowPrompt origin : " + origin);
                // With location permission already held, the origin is granted without being
                // remembered, because retain is false. Otherwise the permission is requested with
                // code 1 only when a rationale should be shown, and the callback is kept for
                // onRequestPermissionsResult.
                if(PermissionUtils.hasLocationPermissions()){
                    callback.invoke(origin, true, false);
                } else if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)){
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                    pendingOrigin = origin;
                    pendingGeoCallback = callback;
                }
            }
        });

        // The bridge object is exposed to page JavaScript; handleWebCommand ignores commands
        // unless bridgeAllowed is set for the current URL.
        primaryWebView.addJavascriptInterface(new WebAppInterface(this, primaryWebView), "OlaLiteNativeBridge");

        AppLogger.logDebug(tag, "Received launch url : " + getIntent().getStringExtra("launch_url"));

        // Without a network the activity starts on the offline layout. The connectivity receiver
        // loads the page once a connection appears.
        if(AppUtils.isNetworkConnected(this)) {
            loadLaunchUrl();
        } else {
            showOfflinePage(true);
        }

    }

    /**
     * Creates the receiver once and registers it for CONNECTIVITY_ACTION. It is called only from
     * onCreate and unregistered in onDestroy.
     */
    private void registerConnectivityReceiver() {

        if(connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()){
                        case ConnectivityManager.CONNECTIVITY_ACTION:

                            // After the first page load, connectivity changes only update the
                            // WebView's network flag, which the page sees as navigator.onLine and
                            // online/offline events. No reload happens.
                            if(pageLoaded) {
                                AppLogger.logDebug(tag,
                                        "Ignoring to handle offline/online case");
                                if(AppUtils.isNetworkConnected(MainActivity.this)){
                                    primaryWebView.setNetworkAvailable(true);
                                } else {
                                    primaryWebView.setNetworkAvailable(false);
                                }
                                break;
                            }

                            // Before the first load, regaining the network reloads the current URL
                            // with the default query parameters and device info POSTed as a query
                            // string. If nothing was loaded yet, the launch URL is loaded instead.
                            // Losing the network shows the offline page.
                            if(AppUtils.isNetworkConnected(MainActivity.this)) {
                                AppLogger.logDebug(tag, "Internet connected");
                                primaryWebView.setNetworkAvailable(true);

                                String currentUrl = primaryWebView.getUrl();
                                AppLogger.logDebug(tag, "current url : " + currentUrl);
                                if(currentUrl != null) {
                                    Uri uri = AppUtils.addDefaultQueryParams(Uri.parse(currentUrl));
                                    AppLogger.logDebug(tag, "current url after converting to uri : " + currentUrl);

                                    HashMap<String, String> paramsMap = new HashMap<>();
                                    AppUtils.fillDeviceInfo(paramsMap);

                                    String postString = AppUtils.toQueryString(paramsMap);
                                    loadUrlWithParams(uri.toString(), postString);
                                } else {
                                    loadLaunchUrl();
                                }
                                showOfflinePage(false);
                            } else {
                                AppLogger.logError(tag,"Internet disconnected");
                                primaryWebView.setNetworkAvailable(false);
                                showOfflinePage(true);
                            }
                            break;

                        default:
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    private void unregisterConnectivityReceiver(){

        // Guarded because the receiver is created in registerConnectivityReceiver.
        if(connectivityReceiver != null){
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean result;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Request code 1 comes from the geolocation prompt. An empty grantResults, as from
                // a cancelled request, counts as denied, and the pending callback is answered
                // without retaining the choice.
                result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (pendingGeoCallback != null) {
                    pendingGeoCallback.invoke(pendingOrigin, result, false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the popup's cache and history and blanks it, then hides the overlay and removes and
     * destroys the view. destroy comes last because the view cannot be used afterwards.
     * clearCache(true) also deletes disk cache files, and all WebViews in the app share that
     * cache.
     */
    private void closePopup(){
        secondaryWebView.clearCache(true);
        secondaryWebView.clearHistory();
        secondaryWebView.loadUrl("about:blank");
        secondaryWebViewLayout.setVisibility(View.GONE);
        primaryWebViewLayout.removeView(popupWebView);
        popupWebView.destroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Order for the back key: an open popup is closed; a disabled back key is swallowed; web
        // history is walked back. Otherwise the first press shows an exit toast, and a second
        // press within 2000 ms falls through to the default handler. Example: presses 1500 ms
        // apart exit, while presses 2500 ms apart show the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (secondaryWebViewLayout.getVisibility() == View.VISIBLE) {
                closePopup();
                return true;
            } else if(backButtonDisabled) {
                AppLogger.logDebug(tag, "Back button disabled on website request");
                return true;
            } else {
                if (primaryWebView.canGoBack()) {
                    primaryWebView.goBack();
                    return true;
                } else if(System.currentTimeMillis() - lastBackPressTime > 2000) {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, getResources()
                            .getString(R.string.exit_confirmation_toast_msg), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showOfflinePage(boolean flag) {
        AppLogger.logDebug(tag, "showOfflinePage : " + flag);
        // After each call exactly one of the offline layout and primaryWebView is visible.
        if(flag) {
            offlineLayout.setVisibility(View.VISIBLE);
            primaryWebView.setVisibility(View.GONE);
        } else {
            offlineLayout.setVisibility(View.GONE);
            primaryWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView's network flag is set from current connectivity on every resume.
        primaryWebView.setNetworkAvailable(AppUtils.isNetworkConnected(MainActivity.this));

        // After a pause longer than 5 × 60 × 1000 = 300000 ms, and only when the current URL is
        // valid, the launch URL is loaded again and the page's state is lost. lastPauseTime 0
        // means there has been no pause yet.
        if(lastPauseTime!=0 && ((System.currentTimeMillis()-lastPauseTime)>5*60*1000) && (URLUtil.isValidUrl(primaryWebView.getUrl()))){
            AppLogger.logDebug(tag,"Reloading page after 5 min of inactivity");
            loadLaunchUrl();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Records the pause time for the staleness check in onResume and saves cookies before the
        // activity may be killed.
        lastPauseTime = System.currentTimeMillis();
        syncCookies();
    }

    private void syncCookies() {
        // Copies the cookie string the CookieManager holds for web_url into preferences. Called
        // after page loads, on pause, and on login and logout commands.
        CookieManager cookieManager = CookieManager.getInstance();
        PreferencesManager.updateCookies(cookieManager.getCookie(getString(R.string.web_url)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterConnectivityReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton:
                closePopup();
                break;

            default:
        }
    }

    public void handleWebCommand(String commandType, String data) {
        // Every command is ignored while bridgeAllowed is false, that is, while the current page
        // is not https on the web_url host.
        if (!bridgeAllowed) {
            return;
        }
        switch(commandType) {
            // data is passed on to fetchLastLocation; the back-button commands set the flag
            // onKeyDown reads; login and logout both just copy cookies. Unknown commands are
            // ignored.
            case "request_location":
                fetchLastLocation(data, true);
                break;
            case "disable_back_button":
                backButtonDisabled = true;
                break;
            case "enable_back_button":
                backButtonDisabled = false;
                break;
            case "user_logged_in":
            case "user_logged_out":
                syncCookies();
                break;
            default:
        }
    }

    @Override
    protected void onLocationFetched(final Location location, final String callbackMethodName, final int errorCode) {
        super.onLocationFetched(location, callbackMethodName, errorCode);
        AppLogger.logDebug(tag, "onLocationFetched");
        // A non-zero errorCode is reported as location_request_failed, whether or not a callback
        // name is given.
        if(errorCode != 0) {
            NetworkCommunicator.getInstance().sendStringRequest("location_request_failed",String.valueOf(errorCode),false);
        }
        if(callbackMethodName != null) {
            final JSONObject locationJson = new JSONObject();
            JSONObject dataJson = new JSONObject();
            JSONObject coordsJson = new JSONObject();

            // Without a location the JSON is {"error":code,"data":null}. With one it is
            // {"error":null,"data":{"timestamp":time,"coords":{"latitude","longitude","accuracy"}}}.
            if (location == null) {
                try {
                    locationJson.put("error", errorCode);
                    locationJson.put("data", JSONObject.NULL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    coordsJson.put("latitude", location.getLatitude());
                    coordsJson.put("longitude", location.getLongitude());
                    coordsJson.put("accuracy", location.getAccuracy());

                    dataJson.put("timestamp", location.getTime());
                    dataJson.put("coords", coordsJson);

                    locationJson.put("error", JSONObject.NULL);
                    locationJson.put("data", dataJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            AppLogger.logDebug(tag, "Serving location request with callback method name " + callbackMethodName +
                    " and json : " + locationJson.toString());

            // WebView calls must run on the UI thread. The named bridge method receives
            // 'request_location' and the JSON text as two string arguments.
            runOnUiThread(new Runnable() {
                public void run() {
                    primaryWebView.loadUrl("javascript:OlaLiteNativeBridge."
                            + callbackMethodName + "('request_location"+
                            "','" + locationJson.toString() + "')");
                }
            });

        }
    }

    private void loadLaunchUrl() {
        // The intent must carry a "launch_url" HashMap with "url" and "params" entries. A
        // non-empty params value makes the load a POST.
        HashMap<String, String> launchUrlMap = (HashMap<String, String>)getIntent().getSerializableExtra("launch_url");
        loadUrlWithParams(launchUrlMap.get("url"), launchUrlMap.get("params"));
    }

    /**
     * The native bridge serves only the app's own pages: https on the host of web_url.
     */
    private void allowBridgeFor(String url) {
        Uri uri = Uri.parse(url);
        // Example: an https URL on web_url's host gives true, while http on the same host, or
        // https on any other host, gives false.
        bridgeAllowed = "https".equals(uri.getScheme()) && Uri.parse(getString(R.string.web_url)).getHost().equals(uri.getHost());
    }

    private void loadUrlWithParams(String url, String params) {
        // bridgeAllowed is set for the target before the load starts. Non-empty params are sent as
        // a UTF-8 POST body; otherwise the URL is loaded with GET.
        allowBridgeFor(url);
        if(!TextUtils.isEmpty(params)) {
            try {
                primaryWebView.postUrl(url,params.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            primaryWebView.loadUrl(url);
        }
    }
}
