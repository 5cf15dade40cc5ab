package p;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.notify.Notifications;

/** The app's notification builder under its short names (same job as app.notify.Notifications.Builder). */
public final class f_2 {
    public static class d_2 extends Notifications.Builder {
        public String r, n;
        public final Notification t = notification;
        public PendingIntent f, g;
        public int j;

        public d_2(Context context, String channelId) {
            super(context, channelId);
            r = channelId;
        }

        public d_2 f(CharSequence title) { b.setContentTitle(title); return this; }

        public d_2 e(CharSequence text) { b.setContentText(text); return this; }

        public d_2 d(boolean autoCancel) { return h(Notification.FLAG_AUTO_CANCEL, autoCancel); }

        public d_2 g(int defaults) { t.defaults = defaults; return this; }

        public d_2 h(int flag, boolean on) {
            if (on) t.flags |= flag; else t.flags &= ~flag;
            return this;
        }

        public d_2 i(Bitmap largeIcon) { b.setLargeIcon(largeIcon); return this; }

        public d_2 j(Uri sound) { setSound(sound); return this; }

        public d_2 a(int icon, CharSequence title, PendingIntent intent) { addAction(icon, title, intent); return this; }

        public Notification b() {
            channelId = r; category = n; contentIntent = f; fullScreenIntent = g; priority = j;
            return build();
        }
    }
}
