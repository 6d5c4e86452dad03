/*
 * Builds a Volley GET request that reports one analytics event by packing device and app details
 * into a JSON string and sending it as URL query parameters. The values pass through a PushPayload
 * before they are added to the events URL read from string resources. The request is only built
 * and returned, so the caller must add it to a RequestQueue. The listeners only log, so a failed
 * send changes nothing else.
 */
package com.lorvinor.lite.network;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorvinor.lite.AppLogger;
import com.lorvinor.lite.AppUtils;
import com.lorvinor.lite.OlaLiteApplication;
import com.lorvinor.lite.R;

import org.json.JSONObject;

public class EventRequestCreator {

    private static final String TAG = "RequestCreator";

    /**
     * The action becomes the eventName parameter, and data goes inside the JSON as eventValue; the
     * JSON itself is sent as the URL's eventValue parameter.
     */
    public static StringRequest createEventRequest(final String action, final String data) {

        AppLogger.logDebug(TAG, "getEventRequest");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("eventValue", data);
            jsonObject.put("platform", "olalite");
            // Milliseconds since the epoch on the device clock, recorded when the request is built
            // rather than when it is sent.
            jsonObject.put("device_time", System.currentTimeMillis());

            // The inner catch means a failure while getting or signing the IMEI only leaves out
            // the "imei" key, and the keys after it are still added.
            try {
                jsonObject.put("imei", AppUtils.signHmacSha1(
                        AppUtils.getImei()));
            } catch (Exception e) {
                AppLogger.logError(TAG, "Exception while creating hash for IMEI : " + e.toString());
            }

            jsonObject.put("app_version", AppUtils.getAppVersion());
            jsonObject.put("google_play_services_version", AppUtils.getGmsVersion());
            jsonObject.put("device_manufacturer", AppUtils.getManufacturer());
            jsonObject.put("device_model", AppUtils.getModel());
            jsonObject.put("device_android_version", AppUtils.getOsVersion());
        } catch (Exception e) {
            AppLogger.logError(TAG, "Exception while creating the json for event : " + e.toString());
            e.printStackTrace();
        }

        // Only action, text and label are read back below when the URL is built.
        PushPayload pushPayload = new PushPayload();
        pushPayload.setAction(action);
        pushPayload.setData("olalite");
        pushPayload.setText(jsonObject.toString());
        pushPayload.setLabel(AppUtils.getNetworkType());
        pushPayload.setBookingId("olalite");

        Uri uri = Uri.parse(OlaLiteApplication.getAppContext().getResources().getString(R.string.events_url));
        uri = AppUtils.addQueryParam(uri, "eventName", pushPayload.getAction());
        // The whole JSON string goes into one query parameter, so its length directly sets the URL
        // length.
        uri = AppUtils.addQueryParam(uri, "eventValue", pushPayload.getText());
        uri = AppUtils.addQueryParam(uri, "platform", "olalite");
        uri = AppUtils.addQueryParam(uri, "networkType", pushPayload.getLabel());

        AppLogger.logDebug(TAG, "getEventRequest serviceURL : " + uri.toString());

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                uri.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.logDebug(TAG, "Success response for event request");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.logDebug(TAG, "Failure response for event request");
                if (error == null) {
                    AppLogger.logDebug(TAG, "Failure response - error is null");
                } else {
                    AppLogger.logError(TAG, "Failure response - " + error.toString());
                    AppLogger.logError(TAG, "Failure response message : " + error.getMessage());

                    if (error.networkResponse != null) {
                        AppLogger.logError(TAG, "Failure response code : " + error.networkResponse.statusCode);
                    }
                }
            }
        });

        // Caching is turned off, so each event is sent over the network rather than answered from
        // Volley's cache.
        stringRequest.setShouldCache(false);
        // Timeout 2500 ms with one retry; the multiplier 1f doubles the timeout for the retry, so
        // the second attempt waits 5000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 1, 1f));
        // The tag lets a caller cancel pending event sends with
        // RequestQueue.cancelAll("send_event").
        stringRequest.setTag("send_event");

        return stringRequest;
    }
}
