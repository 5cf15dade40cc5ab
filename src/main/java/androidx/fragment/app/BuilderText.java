package androidx.fragment.app;

/** The app's outlined string building (not the fragment library). */
public final class BuilderText {
    public static String appendNumber(int value, StringBuilder sb) {
        return sb.append(value).toString();
    }

    public static String appendBoth(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
