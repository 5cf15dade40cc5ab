package androidx.recyclerview.widget;

import android.content.DialogInterface;

import app.ui.AppCore;

/** The app's outlined dialog-cancel handler (not the recyclerview library): logs the event, cancels. */
public final class b_2 {
    public static void b(DialogInterface dialog, int level, String msg) {
        AppCore.getInstance().log(level, msg);
        dialog.cancel();
    }
}
