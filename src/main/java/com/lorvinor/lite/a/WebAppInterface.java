package com.lorvinor.lite.a;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorvinor.lite.AppLogger;
import com.lorvinor.lite.MainActivity;

import java.lang.ref.WeakReference;

public class WebAppInterface {
    private final String tag="JavaScriptInterface";

    protected WeakReference<MainActivity> activityRef;
    protected WebView webView;

    public WebAppInterface(MainActivity activity, WebView webView){
        this.activityRef=new WeakReference<MainActivity>(activity);
        this.webView=webView;

    }

    /**
     * Called from JavaScript on a WebView thread, not the UI thread; once the activity is collected
     * the call is dropped.
     */
    @JavascriptInterface
    public void webToNative(final String actionName, final String params){
        AppLogger.logDebug(tag, "webToNative actionName : " + actionName + ", " + params);
        MainActivity activity = activityRef.get();
        if (activity != null) {
            activity.handleWebCommand(actionName,params);
        }
    }

}
