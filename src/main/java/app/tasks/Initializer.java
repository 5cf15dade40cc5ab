package app.tasks;

import android.os.Looper;

import app.ui.AppCore;

/** Makes a background thread ready to use the app core: a Looper for its handlers, the settings loaded. */
public final class Initializer {
    public static void initialize() {
        if (Looper.myLooper() == null) Looper.prepare();
        AppCore.getInstance().prepare();
    }
}
