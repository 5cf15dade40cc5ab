package app.util;

import app.ui.AppCore;

/**
 * Logs an error caught at a numbered step: the message is prefix + step + suffix, logged with the
 * exception through the core that the caller hands in (the app's AppCore, or the engine core).
 */
public final class ErrorReporter {
    public static void report(int step, StringBuilder prefix, String suffix, Object core, int level, Throwable t) {
        String msg = prefix.append(step).append(suffix).toString();
        if (core instanceof AppCore) ((AppCore) core).logException(level, msg, t);
        else if (core instanceof app.tasks.AppConstants) ((app.tasks.AppConstants) core).logException(level, msg, t);
    }
}
