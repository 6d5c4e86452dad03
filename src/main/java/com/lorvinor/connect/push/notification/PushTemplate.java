/*
 * Base notification template. The constructor parses the common payload fields (texts, ids, deep
 * link, and the sound, light, auto-cancel and priority settings) plus numbered action entries from
 * a Bundle. build turns them into a BigTextStyle notification by calling createIntent, then
 * createBuilder, then applyDefaults. Subclasses override createBuilder, and sometimes build, to
 * change the layout while reusing the intent, defaults, notification id and makeCircular helpers.
 * The application's NotificationActions, obtained from PushManager, supplies the click and delete
 * intents, so one must be registered before building.
 */
package com.lorvinor.connect.push.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lorvinor.network.push.NotificationStatus.NotificationEvent;
import com.lorvinor.connect.Resources2;
import com.lorvinor.connect.util.StringUtils;
import com.lorvinor.connect.tracker.TrackerFacade;
import com.lorvinor.connect.push.PushCallback;
import com.lorvinor.connect.push.PushManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class for all push templates.
 * All templates should extend this class.
 * You will have BaseClass to build a minimal notification.
 **/
public class PushTemplate {
    //Payload data
    String templateVersion;
    protected String title;
    protected String message;
    protected String target;
    protected String bookingId;
    protected String requestId;
    boolean bigPicture;
    protected String deepLink;
    protected boolean delivered;
    protected ArrayList<PushAction> actions;
    protected boolean playSound;
    protected boolean ledEnabled;
    protected boolean autoCancel;
    protected int priority;
    private String soundResourceName;
    //Context info
    protected Context context;
    protected WeakReference<PushCallback> listener;

    public PushTemplate(Bundle bundle, Context context, WeakReference<PushCallback> callback) {
        this.templateVersion = bundle.getString("tver");
        this.title = bundle.getString("tl");
        this.message = bundle.getString("msg");
        this.requestId = bundle.getString("rId");
        this.target = bundle.getString("tgt");
        this.bookingId = bundle.getString("bId");
        this.deepLink = bundle.getString("dl");
        this.delivered = false;

        // A missing flag stays false. Boolean.parseBoolean gives true only for a case-insensitive
        // "true", so a value such as "yes" also means false.
        String value = bundle.getString("sound");
        if (!TextUtils.isEmpty(value)) {
            this.playSound = Boolean.parseBoolean(value);
        }

        value = bundle.getString("lt");
        if (!TextUtils.isEmpty(value)) {
            this.ledEnabled = Boolean.parseBoolean(value);
        }

        value = bundle.getString("ac");
        if (!TextUtils.isEmpty(value)) {
            this.autoCancel = Boolean.parseBoolean(value);
        }

        // A missing p leaves priority at 0, which applyPriority treats as PRIORITY_DEFAULT. A
        // non-numeric p makes Integer.parseInt throw NumberFormatException, which fails
        // construction.
        value = bundle.getString("p");
        if (!TextUtils.isEmpty(value)) {
            this.priority = Integer.parseInt(value);
        }

        this.soundResourceName = bundle.getString("n_s");
        this.context = context;
        this.listener = callback;
        this.actions = new ArrayList<>();
        // Actions are read as actt1, actl1 and actd1, then actt2 and so on, stopping at the first
        // index with an empty actt. Example: actt1 and actt3 without actt2 yield one action.
        // bookingId and autoCancel are assigned above because each PushAction captures them and
        // the notification id.
        int index = 1;
        while (StringUtils.isNotEmpty(bundle.getString("actt" + index))) {
            PushAction action = new PushAction(context, bundle.getString("actt" + index), bundle.getString("actl" + index),
                    bundle.getString("actd" + index), bookingId, autoCancel, getNotificationId(), requestId);
            actions.add(action);
            index++;
        }
    }

    /**
     * Builds the notification for this template.
     */
    public Notification build() {
        Intent intent = this.createIntent();
        // The intent is created first because createBuilder wraps it in the content PendingIntent.
        Notification notify = this.createBuilder(intent).build();
        this.applyDefaults(notify);
        return notify;
    }

    /**
     * When sound is on, a raw resource named by n_s replaces the default sound. If n_s is absent
     * or getIdentifier returns 0 because no such resource exists, DEFAULT_SOUND is used instead;
     * that assignment replaces any other defaults bits.
     */
    protected Notification applyDefaults(Notification notification) {
        if (playSound) {
            int sound = 0;
            if (StringUtils.isNotEmpty(soundResourceName)) {
                sound = context.getResources().getIdentifier(soundResourceName, "raw", context.getPackageName());
            }
            if (sound == 0) {
                notification.defaults = Notification.DEFAULT_SOUND;
            } else {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
            }
        }
        if (autoCancel) {
            // OR keeps the flags the builder already set.
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        }
        if (ledEnabled) {
            notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
            // The LED blinks yellow, 200 ms on and 1000 ms off.
            notification.ledARGB = Color.YELLOW;
            notification.ledOnMS = 200;
            notification.ledOffMS = 1000;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // headsUpContentView exists only from Lollipop, so priority mapping is limited to that
            // level and above.
            applyPriority(notification);
        }
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void applyPriority(Notification notification) {
        // This overrides the PRIORITY_HIGH that the builders set. Example: p=2 gives PRIORITY_MAX
        // and reuses the collapsed contentView as the heads-up view, as p=1 does for HIGH. p=-1
        // and p=-2 give LOW and MIN. Any other value, including the default 0 or 5, becomes
        // PRIORITY_DEFAULT.
        switch (this.priority) {
            case Notification.PRIORITY_MAX:
                notification.priority = Notification.PRIORITY_MAX;
                notification.headsUpContentView = notification.contentView;
                break;
            case Notification.PRIORITY_HIGH:
                notification.priority = Notification.PRIORITY_HIGH;
                notification.headsUpContentView = notification.contentView;
                break;
            case Notification.PRIORITY_LOW:
                notification.priority = Notification.PRIORITY_LOW;
                break;
            case Notification.PRIORITY_MIN:
                notification.priority = Notification.PRIORITY_MIN;
                break;
            default:
                notification.priority = Notification.PRIORITY_DEFAULT;
        }
    }

    /**
     * Creates the intent opened when the notification is clicked.
     */
    protected Intent createIntent() {
        // The handler builds the base intent from the deep link, and the extras mark it as a push
        // open carrying the booking and request ids. NEW_TASK with CLEAR_TASK starts the target in
        // a fresh task, clearing any existing one.
        final Intent intent = PushManager.getInstance().getActionHandler().createIntent(this.context, this.deepLink);
        intent.putExtra("PUSH_MESSAGE", true);
        intent.putExtra("PUSH_BOOKING_ID", this.bookingId);
        intent.putExtra("requestId", this.requestId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Creates the notification builder; templates override this to change the layout.
     *
     * @param intent intent opened when the notification is clicked
     */
    protected NotificationCompat.Builder createBuilder(Intent intent) {
        // The notification id is the request code, so each notification keeps its own extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The base template always uses the bundled icon as its large icon.
        final Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), Resources2.Drawable.ola_icon);

        // The delete intent dereferences getActionHandler without a null check, so a handler must
        // be registered.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(Resources2.Drawable.ola_push)
                .setLargeIcon(bmp)
                .setContentTitle(this.title)
                .setTicker(this.title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(this.message))
                .setCategory("msg")
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentText(this.message)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, Resources2.Color.small_icon_bg)).setDeleteIntent(PushManager.getInstance().getActionHandler().createPendingIntent(this.context, this.requestId, this.bookingId));
        return builder;
    }

    /**
     * Push request id
     */
    public String getRequestId() {
        return requestId;
    }

    public int getNotificationId() {
        // Pushes with the same bookingId share an id and a PendingIntent request code. Without a
        // bookingId, every push uses id 1. Since ids are string hashCodes, two different
        // bookingIds can also map to one id.
        return TextUtils.isEmpty(bookingId)?1:bookingId.hashCode();
    }

    public boolean isBigPicture() {
        return bigPicture;
    }

    /**
     * Helper method to make a bitmap circular.
     */
    protected Bitmap makeCircular(Bitmap bitmap) {
        // Crops to the shorter edge, so a 120x80 bitmap gives an 80x80 output. The bitmap's
        // top-left region is copied unscaled. A filled circle is drawn first, and SRC_IN then
        // keeps only the bitmap pixels inside it. A 4px border follows, with radius 40 - 4/4 = 39
        // for that example. The input bitmap is recycled, so callers must use only the returned
        // one.
        int smallEdge = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(smallEdge, smallEdge, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, smallEdge, smallEdge + 4);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        Paint borderPaint = new Paint();
        int borderColor = context.getResources().getColor(Resources2.Color.image_border);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(4);
        canvas.drawCircle(smallEdge / 2, smallEdge / 2, smallEdge / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        canvas.drawCircle(smallEdge / 2, smallEdge / 2, (smallEdge / 2) - borderPaint.getStrokeWidth() / 4, borderPaint);
        bitmap.recycle();
        return output;

    }

    /**
     * If template has delivered
     */
    public boolean isDelivered() {
        return delivered;
    }

    /**
     * Release any resources
     */
    public void release() {

    }

    public void trackFailure(String message) {
        // Reported as NOTIFICATION_FAILED with the reason, template_id from tver and rx_id from
        // the request id. Values are null when the payload lacked them.
        HashMap<String, String> errorMap = new HashMap<>();
        errorMap.put("reason", message);
        errorMap.put("template_id", this.templateVersion);
        errorMap.put("rx_id", this.requestId);
        TrackerFacade.trackEvent(NotificationEvent.NOTIFICATION_FAILED
                .getValue(),errorMap);
    }
}
