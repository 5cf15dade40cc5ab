/*
 * Gives the app's notification builder short chainable setters. Title, text, large icon, sound and
 * actions go to the inherited builder, and defaults and flags go straight onto its notification.
 * Channel, category, intents and priority wait in public fields until buildNotification copies
 * them over and builds.
 */
package p;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.notify.Notifications;

/** The app's notification builder under its short names (same job as app.notify.Notifications.Builder). */
public final class CompatNotification {
    public static class Builder extends Notifications.Builder {
        public String channel, categoryName;
        /**
         * Captured when the builder is constructed, so later setDefaults and setFlag calls change
         * that same notification in place.
         */
        public final Notification base = notification;
        public PendingIntent clickIntent, fullScreen;
        public int priorityLevel;

        public Builder(Context context, String channelId) {
            super(context, channelId);
            channel = channelId;
        }

        public Builder setTitle(CharSequence title) { b.setContentTitle(title); return this; }

        public Builder setText(CharSequence text) { b.setContentText(text); return this; }

        public Builder setAutoCancel(boolean autoCancel) { return setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel); }

        public Builder setDefaults(int defaults) { base.defaults = defaults; return this; }

        /**
         * Touches only the given bits: switching FLAG_AUTO_CANCEL (16) on turns flags 2 into 18,
         * and switching it off turns 18 back into 2.
         */
        public Builder setFlag(int flag, boolean on) {
            if (on) base.flags |= flag; else base.flags &= ~flag;
            return this;
        }

        public Builder setLargeIcon(Bitmap largeIcon) { b.setLargeIcon(largeIcon); return this; }

        public Builder setSoundUri(Uri sound) { setSound(sound); return this; }

        public Builder addActionButton(int icon, CharSequence title, PendingIntent intent) { addAction(icon, title, intent); return this; }

        public Notification buildNotification() {
            channelId = channel; category = categoryName; contentIntent = clickIntent; fullScreenIntent = fullScreen; priority = priorityLevel;
            return build();
        }
    }
}
