/*
 * Handles the push backend for the app as a single Tracker: it registers the GCM token, posts
 * delivered, open and dismissed acknowledgements through the Batcher, and forwards notification
 * statuses and in-app image requests to the NetworkService. configure reads the ack and
 * registration URLs from string resources. attach stores the client and context, opens the
 * ConnectPrefFile preferences and retries any pending registration. Registration state lives in
 * three preference keys: registration_id, request_data and the gcm_reg_with_backend flag, which
 * the response callback sets. configure must precede attach, and attach must precede register or
 * any call that uses the client or preferences.
 */
package com.lorvinor.connect.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lorvinor.logging.core.AppLog;
import com.lorvinor.network.NetworkService;
import com.lorvinor.network.ResponseCallback;
import com.lorvinor.network.ResultCallback;
import com.lorvinor.network.push.NotificationStatus;
import com.lorvinor.batcher.Batcher;
import com.lorvinor.connect.util.StringUtils;
import com.lorvinor.connect.tracker.Tracker;
import com.lorvinor.connect.push.actions.NotificationActions;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager extends Tracker {

    private static final String tag = PushManager.class.getSimpleName();
    /**
     * The endpoints are static and set once by configure.
     */
    private static String ackEndpoint;
    private static String registrationEndpoint;
    private static PushManager instance;

    /**
     * Stays null until attach; forwardStatus, register, postRegistration and fetchInAppImage all
     * call through it.
     */
    private NetworkService requestClient;
    private Context context;
    private NotificationActions actionHandler;


    private PushManager() {

    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    public void forwardStatus(NotificationStatus status) {
        requestClient.notifyPushStatus(status);
    }

    /**
     * Sends event "delivered" with the current time in milliseconds and no booking id.
     */
    public void markDelivered(String requestId) {
        recordEvent(requestId, "delivered", String.valueOf(System.currentTimeMillis()));
    }

    public void markOpened(String requestId) {
        recordEvent(requestId,"open", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Only the dismissed event carries a booking id.
     */
    public void markDismissed(String requestId, String bookingId) {
        sendEvent(requestId,bookingId, "dismissed", String.valueOf(System.currentTimeMillis()));
    }

    SharedPreferences prefs;

    /**
     * register gcm token with the backend server
     */
    public void register(String token, Map<String, String> params) {
        // The token and request body are saved before posting, so a failed post can be retried by
        // restorePendingRegistration on the next attach.
        saveRegistrationId(token);
        // The local map shadows the field. Merge order: field defaults, then caller params, then
        // registration_id over both; for example, {a:1} with {a:2, b:3} and token T gives {a:2,
        // b:3, registration_id:T}.
        Map<String, String> commonParams = new HashMap<>();
        if(this.commonParams != null)
            commonParams.putAll(this.commonParams);
        if(params != null)
            commonParams.putAll(params);
        commonParams.put("registration_id", token);
        String requestData = new JSONObject(commonParams).toString();
        saveRequestData(requestData);
        postRegistration(requestData);
    }

    /**
     * Package-private, so other classes in this package can add defaults merged into every
     * registration.
     */
    Map<String, String> commonParams = new HashMap<>();
    /**
     * {@link ResponseCallback} to handle respones
     */
    ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onFailure(Throwable throwable, String requestId) {
            throwable.printStackTrace();
            AppLog.debug("push Connect GCMRE onFailure", String.valueOf(requestId));
            // Clearing the flag makes the next attach retry the saved registration.
            saveRegisteredFlag(false);
        }

        @Override
        public void onSuccess(Object reply, String requestId) {
            AppLog.debug("push Connect GCMRE OnSuccess", String.valueOf(requestId));
            // Starts as FAILURE, so an unparsable reply or a missing status key saves false.
            String status = "FAILURE";
            try {
                String result = reply.toString();
                JSONObject response = new JSONObject(result);
                status = response.getString("status");
                AppLog.debug("Connect ", "v3/user/update_registration resonse status = %s");
            } catch (JSONException e) {
                AppLog.debug("Connect ", "v3/user/update_registration failed");
            }
            // Only the exact string SUCCESS marks the token as registered.
            if (status.equals("SUCCESS")) {
                AppLog.debug("Connect ", "v3/user/update_registration success");
                saveRegisteredFlag(true);
            } else {
                AppLog.debug("Connect ", "v3/user/update_registration failed");
                saveRegisteredFlag(false);
            }
        }
    };

    private void postRegistration(String requestData) {
        String requestId = "requestID";
        String endPoint = registrationEndpoint;
        // On Android getBytes uses the platform default charset, UTF-8.
        requestClient.createServerRequest(new WeakReference<ResponseCallback>(responseCallback), "POST", endPoint, requestData.getBytes(), requestId);
    }

    private void recordEvent(String requestId, String type, String timeStamp ) {
        sendEvent(requestId, null, type, timeStamp);
    }

    /**
     * Sends requestId, event, timestamp, provider and channel, plus booking_id when it is
     * non-empty, at once to ackEndpoint.
     */
    private void sendEvent(String requestId, String bookingId, String type, String timeStamp ) {
        Map<String, String> eventPayload = new HashMap<>();
        eventPayload.put("requestId", requestId);
        if(StringUtils.isNotEmpty(bookingId))
            eventPayload.put("booking_id", bookingId);
        eventPayload.put("event", type);
        eventPayload.put("timestamp", timeStamp);
        eventPayload.put("provider", "samplecolitefcm");
        eventPayload.put("channel", "push");

        Batcher.builder()
                .setMethod(Batcher.HttpMethod.POST)
                .setUrl(ackEndpoint)
                .setMapData(eventPayload).setImmediate().send();
    }

    /**
     * apply updates the in-memory values at once and writes them to disk in the background.
     */
    private void saveRegistrationId(String registrationId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.apply();
    }

    private void saveRequestData(String requestData) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("request_data", requestData);
        editor.apply();
    }

    private void saveRegisteredFlag(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gcm_reg_with_backend", flag);
        editor.apply();
    }

    @Override
    public void attach(Context context, NetworkService requestClient) {
        this.requestClient = requestClient;
        this.context = context;
        this.prefs = this.context.getSharedPreferences("ConnectPrefFile", Context.MODE_PRIVATE);
        restorePendingRegistration();

    }

    /**
     * check the shared preferences for pending registration, and retry registration
     */
    private void restorePendingRegistration() {
        // Retries only when the flag is false, a token is stored and request_data is non-empty; on
        // a fresh install the empty token default skips it.
        if (!prefs.getBoolean("gcm_reg_with_backend", false) && !TextUtils.isEmpty(prefs.getString("registration_id", ""))) {
            String requestData = prefs.getString("request_data", "");
            if (!TextUtils.isEmpty(requestData))
                postRegistration(requestData);
        }
    }

    @Override
    public void configure(Context context) {
        int xmlResourceId = context.getResources().getIdentifier("connect_push_ack",
                "string", context.getPackageName());
        if (xmlResourceId <= 0)
            throw new Resources.NotFoundException("No resource found for connect_push_ack url");
        String url = context.getResources().getString(xmlResourceId);
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Connects urls cannot be empty");
        // Keeps the first configured value; a later configure only logs it.
        ackEndpoint = (ackEndpoint == null) ? url : ackEndpoint;
        AppLog.debug(tag, "ACK_ENDPOINT " + ackEndpoint);

         // The same checks repeat for the registration URL; if it fails, ackEndpoint is already
         // set but registrationEndpoint is not.
         xmlResourceId = context.getResources().getIdentifier("connect_push_registration",
                "string", context.getPackageName());
        if (xmlResourceId <= 0)
            throw new Resources.NotFoundException("No resource found for connect_push_registration url");
         url = context.getResources().getString(xmlResourceId);
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("Connects urls cannot be empty");
        registrationEndpoint = (registrationEndpoint == null) ? url : registrationEndpoint;
        AppLog.debug(tag, "REGISTRATION_ENDPOINT " + registrationEndpoint);

    }

    public void fetchInAppImage(WeakReference<ResultCallback> resultCallback, int width, int height, String provider, String token ) {
        requestClient.getInAppImage(resultCallback, width, height, provider, token);
    }

    /**
     * NotificationBuilder reads this handler to build delete intents for simple notifications.
     */
    public void setActionHandler(NotificationActions actionHandler) {
        this.actionHandler = actionHandler;
    }

    public NotificationActions getActionHandler() {
        return actionHandler;
    }
}
