package app.ui;

import android.os.Handler;

/** The type of PhoneService.logHandler, a field nothing sets or posts to. */
public final class LogHandler extends Handler {
}
