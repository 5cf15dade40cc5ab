package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Logs messages posted to it from other threads: arg1 is the level, the bundle's "text" the line. */
public final class LogHandler extends Handler {
    public LogHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message m) {
        AppCore.getInstance().log(m.arg1, m.getData().getString("text"));
    }
}
