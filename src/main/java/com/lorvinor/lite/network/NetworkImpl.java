/*
 * Connects the push library's NetworkService to Volley on NetworkCommunicator's shared queue.
 * Asynchronous server requests and in-app image downloads report back through weakly held
 * callbacks, so a caller that has been garbage-collected is simply not notified. The synchronous
 * variant runs a BasicNetwork over the same HurlStack on the calling thread and reduces the
 * outcome to a success flag. Push status reports become event requests.
 */
package com.lorvinor.lite.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.lorvinor.connect.model.ImageData;
import com.lorvinor.lite.network.ola.ByteArrayRequest;
import com.lorvinor.lite.network.ola.DownloadImageRequest;
import com.lorvinor.network.NetworkService;
import com.lorvinor.network.RequestResult;
import com.lorvinor.network.ResponseCallback;
import com.lorvinor.network.ResultCallback;
import com.lorvinor.network.push.NotificationStatus;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The app's NetworkService, on NetworkCommunicator's queue; callbacks are held weakly and dropped
 * once collected.
 */
public class NetworkImpl implements NetworkService {

    @Override
    public void cancelRequest(String tag) {
        NetworkCommunicator.getInstance().cancelRequests(tag);
    }

    @Override
    public void createServerRequest(WeakReference<ResponseCallback> callbackRef, String method, String url, byte[] body, String requestId) {
        // The shorter overload sends without gzip.
        createServerRequest(callbackRef, method, url, body, requestId, false);
    }

    @Override
    public void createServerRequest(final WeakReference<ResponseCallback> callbackRef, String method, String url, byte[] body,
                                    final String requestId, boolean gzipEnabled) {
        ByteArrayRequest request = new ByteArrayRequest(toVolleyMethod(method), url, Request.Priority.NORMAL, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callback is resolved when the reply arrives, not when the request is
                        // made, so the caller may be collected while the request is in flight.
                        ResponseCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onSuccess(response, requestId);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ResponseCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(error, requestId);
                        }
                    }
                }, gzipEnabled, null);
        // Not cached, like the event requests: replies to posts are not to be reused.
        request.setShouldCache(false);
        // Tagging with requestId lets cancelRequest(requestId) drop this request.
        request.setTag(requestId);
        NetworkCommunicator.getInstance().addToRequestQueue(request);
    }

    @Override
    public RequestResult createSYNCServerRequest(String method, String url, byte[] body, String requestId) {
        return createSYNCServerRequest(method, url, body, requestId, false);
    }

    /**
     * Blocks on the calling thread; only a 2xx reply counts as success.
     */
    @Override
    public RequestResult createSYNCServerRequest(String method, String url, byte[] body, String requestId, boolean gzipEnabled) {
        // No listeners are given, because the reply is read straight from performRequest.
        ByteArrayRequest request = new ByteArrayRequest(toVolleyMethod(method), url, Request.Priority.NORMAL, body,
                null, null, gzipEnabled, null);
        try {
            // A fresh BasicNetwork bypasses the queue and its dispatcher threads, so this call
            // blocks whichever thread runs it.
            NetworkResponse response = new BasicNetwork(NetworkCommunicator.getInstance().getStack()).performRequest(request);
            // Integer division groups the status by its hundreds digit. For example, 204/100 == 2
            // succeeds and 304/100 == 3 fails.
            return new RequestResult(requestId, response.statusCode / 100 == 2);
        } catch (VolleyError error) {
            // Timeouts, connection failures and error statuses that BasicNetwork raises as
            // VolleyError all become a plain failure with the same requestId.
            return new RequestResult(requestId, false);
        }
    }

    @Override
    public void getInAppImage(final WeakReference<ResultCallback> callbackRef, int width, int height, String url, final String token) {
        // The image is decoded to fit within width x height (CENTER_INSIDE) as ARGB_8888.
        DownloadImageRequest request = new DownloadImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                ResultCallback callback = callbackRef.get();
                if (callback != null) {
                    // The token comes back with the bitmap, so the caller can match the image to
                    // its request.
                    callback.onSuccess(new ImageData(bitmap, token));
                }
            }
        }, width, height, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResultCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
        NetworkCommunicator.getInstance().addToRequestQueue(request);
    }

    @Override
    public void notifyPushStatus(NotificationStatus status) {
        // The status value becomes the event name, and the status info map is serialized to JSON
        // as its value.
        NetworkCommunicator.getInstance().sendStringRequest(status.getStatus().getValue(),
                new JSONObject(status.getStatusInfo()).toString(), false);
    }

    private static int toVolleyMethod(String method) {
        // The match is case-sensitive. Anything but GET or PUT, including DELETE or a lowercase
        // "get", is sent as POST. A null method throws NullPointerException at the switch.
        switch (method) {
            case "GET":
                return Request.Method.GET;
            case "PUT":
                return Request.Method.PUT;
            default:
                return Request.Method.POST;
        }
    }
}
