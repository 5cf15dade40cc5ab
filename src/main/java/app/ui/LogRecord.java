package app.ui;

/** One log line queued for LogWriterThread. */
public final class LogRecord {
    public int level;
    public String text;
}
