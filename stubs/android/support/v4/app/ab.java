package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's NotificationCompat under its shortened name (the library is
 * not served here): each member hands on to the framework's Notification.Builder and styles.
 */
public class ab {

    /** Builder. */
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Large icon. */
        public d a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Ticker. */
        public d c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Category. */
        public d a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Priority. */
        public d d(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Defaults. */
        public d b(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** Colour. */
        public d c(int color) {
            builder.setColor(color);
            return this;
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Delete intent. */
        public d b(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        /** Style. */
        public d a(Style style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Adds an action. */
        public d a(a action) {
            builder.addAction(action.icon, action.title, action.intent);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }

    /** Action. */
    public static class a {
        final int icon;
        final CharSequence title;
        final PendingIntent intent;

        public a(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }
    }

    /** Base of the styles below. */
    public abstract static class Style {
        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    /** Big picture style. */
    public static class b extends Style {
        public b() {
            super(new Notification.BigPictureStyle());
        }

        public b a(CharSequence title) {
            ((Notification.BigPictureStyle) style).setBigContentTitle(title);
            return this;
        }

        public b b(CharSequence summary) {
            ((Notification.BigPictureStyle) style).setSummaryText(summary);
            return this;
        }

        public b a(Bitmap picture) {
            ((Notification.BigPictureStyle) style).bigPicture(picture);
            return this;
        }
    }

    /** Big text style. */
    public static class c extends Style {
        public c() {
            super(new Notification.BigTextStyle());
        }

        public c a(CharSequence text) {
            ((Notification.BigTextStyle) style).bigText(text);
            return this;
        }
    }

    /** Inbox style. */
    public static class f extends Style {
        public f() {
            super(new Notification.InboxStyle());
        }

        public f a(CharSequence title) {
            ((Notification.InboxStyle) style).setBigContentTitle(title);
            return this;
        }

        public f b(CharSequence line) {
            ((Notification.InboxStyle) style).addLine(line);
            return this;
        }
    }
}
