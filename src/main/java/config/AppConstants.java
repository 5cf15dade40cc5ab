package config;

/** The app's own build constants (brand variant of the sign-up screen). */
public final class AppConstants {
    public static final int PBX_TYPE = 0;
    public static final String SIPPY_API_PREFIX = "";
}
