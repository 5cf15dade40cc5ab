package androidx.appcompat.widget;

import app.ui.AppCore;

/**
 * The app's configuration values (not the appcompat library), read from the settings by h():
 * account (r user, s password, t server, u user as the account check reads it, N alternative account field), call routing
 * (H usevoip, G access number, F callback access number; the call-access dialog keeps the number
 * picked from its list in call_access), the operator's web links (A callback,
 * z phone-to-phone, y recharge, C credit request, D call rating, E call access, x my account,
 * w_3 my provider; a value starting with "*" is sent in-app, any other is opened in the browser),
 * chat (b0 textmessaging, B SMS-app shortcut), notification (K) and call-history (L) modes, texts
 * (v app name, P header, Q footer, O one-shot popup, R web view, Y language) and flags.
 */
public final class h_2 {
    public static String A = "", B = "", C = "", D = "", E = "", F = "", G = "", K = "", L = "", N = "", O = "",
            P = "", Q = "", R = "", S = "", Y = "", r = "", s = "", t = "", u = "", v = "", w_3 = "", x = "", y = "", z = "";
    public static int H = 1, Z, b0 = -1;
    public static boolean V, X = true, q;

    public static void h(String reason) {
        AppCore.getInstance().log(5, "EVENT, load settings values: " + reason);
        r = get("sipusername"); s = get("password"); t = get("serveraddress_user"); u = get("sipusername"); N = get("altaccount");
        H = num("usevoip", 1); G = get("accessnumber"); F = get("callback_accessnumber");
        A = get("callbackuri"); z = get("phone2phoneuri"); y = get("creditrechargeuri"); C = get("creditrequesturi");
        D = get("ratinguri"); E = get("callaccesslink"); x = get("myaccounturi"); w_3 = get("myprovideruri");
        b0 = num("textmessaging", -1); B = get("smsappshortcut"); Z = num("recentsclick", 0);
        K = get("displaynotification"); L = get("callhistory");
        v = get("app_name"); P = get("headertext"); Q = get("footertext"); O = get("messagepopup"); R = get("webviewurl"); Y = get("language");
        S = get("isfirststart"); V = get("sipuri_cache_called").equals("true"); X = !get("showaddshortcut").equals("false");
        q = get("voicerecording").equals("true");
    }

    private static String get(String key) {
        return AppCore.getInstance().getSetting(key, false);
    }

    private static int num(String key, int def) {
        return AppCore.getInstance().getIntSetting(key, def, false);
    }
}
