package androidx.fragment.app;

/** The app's outlined string building (not the fragment library). */
public final class c_2 {
    public static String a(int value, StringBuilder sb) {
        return sb.append(value).toString();
    }

    public static String d(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
