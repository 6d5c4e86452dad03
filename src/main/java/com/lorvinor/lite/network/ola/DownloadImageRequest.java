/*
 * Fetches a bitmap through Volley's ImageRequest, with the same decoding limits, while sending no
 * custom headers.
 */
package com.lorvinor.lite.network.ola;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class DownloadImageRequest extends ImageRequest {

    public DownloadImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                              Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new empty map is returned on each call, so this request never adds headers of its own.
        Map<String, String> headers = new HashMap<>();
        return headers;
    }


}
