package androidx.appcompat.widget;

import app.ui.AppCore;
import app.util.ErrorReporter;

/** The app's outlined "log an error with its code" (not the appcompat library). */
public final class ErrorCodeLog {
    public static void report(int code, StringBuilder prefix, AppCore core, int level, Throwable t) {
        ErrorReporter.report(code, prefix, "", core, level, t);
    }
}
