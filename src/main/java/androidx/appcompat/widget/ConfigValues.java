package androidx.appcompat.widget;

import app.ui.AppCore;

/**
 * The app's configuration values (not the appcompat library), read from the settings by load():
 * account (user, password, server, the user as the account check reads it, alternative account field), call routing
 * (usevoip, access number, callback access number; the call-access dialog keeps the number
 * picked from its list in call_access), the operator's web links (callback,
 * phone-to-phone, recharge, credit request, call rating, call access, my account,
 * my provider; a value starting with "*" is sent in-app, any other is opened in the browser),
 * chat (textmessaging, SMS-app shortcut), notification and call-history modes, texts
 * (app name, header, footer, one-shot popup, web view, language) and flags.
 */
public final class ConfigValues {
    public static String callbackUri = "", smsAppShortcut = "", creditRequestUri = "", ratingUri = "", callAccessLink = "", callbackAccessNumber = "", accessNumber = "", displayNotification = "", callHistory = "", altAccount = "", messagePopup = "",
            headerText = "", footerText = "", webViewUrl = "", isFirstStart = "", language = "", sipUsername = "", password = "", serverAddress = "", accountUser = "", appName = "", myProviderUri = "", myAccountUri = "", creditRechargeUri = "", phoneToPhoneUri = "";
    public static int useVoip = 1, recentsClick, textMessaging = -1;
    public static boolean sipUriCacheCalled, showAddShortcut = true, voiceRecording;

    public static void load(String reason) {
        AppCore.getInstance().log(5, "EVENT, load settings values: " + reason);
        sipUsername = get("sipusername"); password = get("password"); serverAddress = get("serveraddress_user"); accountUser = get("sipusername"); altAccount = get("altaccount");
        useVoip = num("usevoip", 1); accessNumber = get("accessnumber"); callbackAccessNumber = get("callback_accessnumber");
        callbackUri = get("callbackuri"); phoneToPhoneUri = get("phone2phoneuri"); creditRechargeUri = get("creditrechargeuri"); creditRequestUri = get("creditrequesturi");
        ratingUri = get("ratinguri"); callAccessLink = get("callaccesslink"); myAccountUri = get("myaccounturi"); myProviderUri = get("myprovideruri");
        textMessaging = num("textmessaging", -1); smsAppShortcut = get("smsappshortcut"); recentsClick = num("recentsclick", 0);
        displayNotification = get("displaynotification"); callHistory = get("callhistory");
        appName = get("app_name"); headerText = get("headertext"); footerText = get("footertext"); messagePopup = get("messagepopup"); webViewUrl = get("webviewurl"); language = get("language");
        isFirstStart = get("isfirststart"); sipUriCacheCalled = get("sipuri_cache_called").equals("true"); showAddShortcut = !get("showaddshortcut").equals("false");
        voiceRecording = get("voicerecording").equals("true");
    }

    private static String get(String key) {
        return AppCore.getInstance().getSetting(key, false);
    }

    private static int num(String key, int def) {
        return AppCore.getInstance().getIntSetting(key, def, false);
    }
}
