package android.support.v4.media;

/** The app's outlined string building (not the support library): a builder started with s. */
public final class StringBuilders {
    public static StringBuilder of(String s) {
        return new StringBuilder(s);
    }
}
