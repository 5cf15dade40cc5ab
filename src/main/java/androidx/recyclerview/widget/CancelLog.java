package androidx.recyclerview.widget;

import android.content.DialogInterface;

import app.ui.AppCore;

/** The app's outlined dialog-cancel handler (not the recyclerview library): logs the event, cancels. */
public final class CancelLog {
    public static void logAndCancel(DialogInterface dialog, int level, String msg) {
        AppCore.getInstance().log(level, msg);
        dialog.cancel();
    }
}
