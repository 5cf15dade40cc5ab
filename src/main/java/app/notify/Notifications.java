/*
 * Builds platform notifications through NotificationCompat.Builder. Callers fill the public fields
 * (notification's when, icon, defaults and flags, plus priority, category and the intents) and
 * then call build(), which copies them into the compat builder. setStyle, setSound and addAction
 * skip the fields and go straight to the compat builder.
 */
package app.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

/** The app's notification builder: the fields are set directly, build() makes the Notification. */
public final class Notifications {
    public static class Builder {
        public String channelId, category;
        /**
         * Only holds when, icon, defaults and flags for build() to read; this object is never
         * returned itself.
         */
        public final Notification notification = new Notification();
        public int priority;
        public PendingIntent contentIntent, fullScreenIntent;
        protected final NotificationCompat.Builder b;

        public Builder(Context context, String channelId) {
            b = new NotificationCompat.Builder(context, channelId);
            this.channelId = channelId;
        }

        /**
         * Text longer than 5120 characters is cut to its first 5120, so 6000 characters give 5120.
         * Null and shorter text come back unchanged.
         */
        public static CharSequence limitText(CharSequence cs) {
            return cs != null && cs.length() > 5120 ? cs.subSequence(0, 5120) : cs;
        }

        public Builder setStyle(TextStyle style) {
            b.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(style.title).bigText(style.text));
            return this;
        }

        public Builder setSound(Uri sound) {
            b.setSound(sound);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            b.addAction(icon, title, intent);
            return this;
        }

        public Notification build() {
            Notification n = notification;
            // Each flag bit is checked on its own: ongoing, only-alert-once and auto-cancel are
            // each on only when their bit is set in notification.flags.
            b.setChannelId(channelId).setWhen(n.when).setSmallIcon(n.icon).setDefaults(n.defaults).setPriority(priority)
                    .setCategory(category).setContentIntent(contentIntent)
                    .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            // FLAG_HIGH_PRIORITY decides whether the full-screen intent is marked high priority.
            // Without a fullScreenIntent, nothing is set.
            if (fullScreenIntent != null) b.setFullScreenIntent(fullScreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
            return b.build();
        }
    }

    public static class TextStyle {
        public CharSequence title, text;

        public TextStyle bigText(CharSequence text) {
            this.text = text;
            return this;
        }
    }
}
