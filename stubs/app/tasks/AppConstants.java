// Stands in for the VoIP engine's core (missing: app.tasks.AppConstants, the "agent"/"core" of the engine, also
// imported as tasks/sip/core/common.AppConstants): engine state, logging, events to the app, helpers, and the
// app-side statics the screens read through it. The licence check here always refuses.
package app.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.ui.AppCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Random;

/**
 * Keeps engine and app state in public fields and statics, with getInstance returning the object
 * the constructor last registered (a constructor call registers itself only when given a stack or
 * when none is registered yet) or else a default built lazily without a context or stack. Logging
 * passes to AppCore and falls back to android.util.Log if that throws, and events become text
 * lines on AppCore.eventQueue, with a popup message sent as "POPUP," plus its text. An empty or
 * null key in checkLicense gives 1 and queues "LICKEY,3", while a typed key in
 * handleLicenseKeyInput gives 10 and a "Key rejected" popup, which is the sequence TabActTest
 * waits for. Relative file names resolve under the context's files directory, and many engine
 * methods here are empty or return fixed values such as "" or 0.
 */
public class AppConstants {
    // ---- app-side statics read by the screens and the service ----
    public static int brandId = 0, buildVariant = 0, variant = 0, defaultTheme = 0, defaultThemeIndex = 0;
    public static int provisioningMode = 0, provisioningLevel = 0, featureLevel = 1, syncLevel = 0, connectionState = 0;
    public static boolean customized, debugMode, debug, debugBuild, debugTrace, hideServerField, accountCheckDisabled;
    public static boolean useAltAccountField, altAccountMode, exitRequested, forceForeground, customUrisEnabled;
    public static boolean nativeCallEnabled, testVersion, uiActive, networkChanged, screenVisible, isPro;
    public static boolean checkForegroundPermission, videoEnabled = true, creditsEnabled, devTestOn, fileTransferOn;
    public static boolean standaloneMode = true;
    public static String fcmToken = "", pendingCommand = "", defaultLanguage = "en", followUrl = "", voicemailNumber = "";
    public static long lastFcmStartTime, lastUserActionTime, lastEventElapsed, lastListenStart;
    public static int videoMode = 1, apiLevel = Build.VERSION.SDK_INT, headerVersion = 1, licenseType = 0;
    public static int startupMode = 0, portKnockA = 0, portKnockB = 0, portKnockMode = 0, stopMode = 0;
    public static boolean fullStopRequested, serverAddressChanged;
    static AppConstants instance, defaultInstance;

    // ---- engine state ----
    public Context context;
    public SipStack stack;
    public SipSession sipEngine;
    public SipStackController sipController;
    public TunnelState tunnelState = new TunnelState();
    public PortKnocker portKnocker;
    public long threadId;
    public int logLevel = 5, debugLevel = 0, audioRoute = 0, defaultTransport = 0, tcpEncryption = 0, priorityMode = 0;
    public boolean quietMode, fastPolling, exiting, terminating, encryptionV2, idle, startupDone;
    public byte headerMarker = 0x5b, headerKey1 = 0x11, headerKey2 = 0x22, headerKey3 = 0x33, headerKey4 = 0x44;
    public long lastDelayTime, callTimestamp, lastCallTime, restartCount, lastRestartTime, registerRoundTrip = -1;
    public int reconnectReason, registrationStatus, registerMode = 1, voicemailCount, licenseCheckCount, licenseResult, pushState = -1;   // pushState: -1 unset, 0 off, 1 on (setPushNotifications, REGISTER)
    public boolean registered, registering, loggedIn, audioEnabled = true, ringMuted, subscribeEnabled = true;
    public String domain = "", platform = "android", version = "1", localAddress = "", callerName = "", lastCallDetails = "";
    public long defaultRegisterInterval = 3600;
    public String contactsToCheck = "", existingContacts = "", missingContacts = "", subscribeList = "";
    public int srvLookupsPending, aLookupsPending, localIpLookupsPending, srvLookupState, aLookupState, dnsResolverMode;
    public String dnsLookupsRunning = "", dnsFailedHosts = ",", dnsResolvedHosts = ",", lastSrvHost = "", lastSrvResult = "";
    public String lastAHost = "", lastAResult = "";
    public String pendingWrites = "";
    public AsyncTaskWorker writerTask;
    public String workDir = "", pathSep = File.separator;

    // ---- video (ffmpeg/ffplay) state used by AsyncTaskWorker ----
    public Endpoint videoEndpoint, recordingEndpoint;
    public int sendCodec, receiveCodec, videoSubMode, videoBasePort, videoLocalPort, videoReceivePort, videoSendPort;
    public int videoDeviceType, windowBorder, wasVideoCall = -1, reservedPort, displayType, defaultPlayType = 1, gopSize = -1;
    public int previewPort, maxVideoWidth, maxVideoHeight, ffmpegStopTimeout = 3000, ffplayStopTimeout = 3000;
    public String videoSessionTag = "", videoTargetIp = "", videoDeviceName = "", testVideoInput = "", remoteName = "";
    public String sdpFileName = "video.sdp", ffmpegCmdScreen = "", ffmpegCmdV4l = "";
    public String h264Profile = "", h264PixelFormat = "", h264Level = "";
    public String parsedH264Profile = "", parsedH264PixelFormat = "", parsedH264Level = "", parsedH264Extra = "";
    public final Object ffmpegPathLock = new Object();
    public Process protectedProcess, ffmpegProcess, playProcess, previewProcess, streamPreviewProcess;
    public BufferedReader ffmpegOut, ffmpegErr, playOut, playErr, previewOut, previewErr, streamPreviewOut, streamPreviewErr;
    public int ffmpegState, playState, previewState, streamPreviewState;
    public boolean ffmpegQuitSent, playQuitSent, previewQuitSent, streamPreviewQuitSent, recordingActive;
    public boolean playActive, previewActive, streamPreviewActive;
    public String playCmd = "", previewCmd = "", streamPreviewCmd = "", playTitle = "", previewTitle = "", streamPreviewTitle = "";
    public String playTitleSetting = "", previewTitleSetting = "", streamPreviewTitleSetting = "";
    public int playLeft, playTop, playWidth, playHeight, previewLeft, previewTop, previewWidth, previewHeight;

    final Random random = new Random();

    public AppConstants(Context context, SipStack stack) {
        this.context = context;
        this.stack = stack;
        if (context != null) workDir = context.getFilesDir().getAbsolutePath();
        if (stack != null || instance == null) instance = this;
    }

    public void attach(SipSession engine) {
        sipEngine = engine;
        sipController = new SipStackController(this);
    }

    public static AppConstants getInstance() {
        return instance != null ? instance : getDefault();
    }

    public static synchronized AppConstants getDefault() {
        if (defaultInstance == null) defaultInstance = new AppConstants(null, null);
        return defaultInstance;
    }

    public Context getContext() { return context; }

    // ---- logging ----
    public void log(int level, String msg, boolean flush) {
        if (level > logLevel) return;
        try {
            AppCore.getInstance().log(level, msg);
        } catch (Throwable e) {
            Log.v("engine", msg);
        }
    }

    public void log(int level, String msg) { log(level, msg, false); }

    public void trace(String msg) { log(5, msg, false); }

    public void logException(int level, String where, Throwable e) {
        log(level, "ERROR,catch on " + where + ": " + Log.getStackTraceString(e), false);
    }

    public void reportException(int level, String where, Throwable e) { logException(level, where, e); }

    public static void logFatal(String msg) { Log.e("engine", msg); }

    // ---- events to the app: one text line each, drained by PhoneService from AppCore.eventQueue ----
    public void sendToListeners(String msg, int id) {
        AppCore.eventQueue.add(msg);
    }

    public void showMessage(String msg) { sendToListeners("POPUP," + msg, 0); }

    // ---- conversions ----
    public static String intToString(int v) { return Integer.toString(v); }
    public static String intToStr(int v) { return Integer.toString(v); }
    public static String intToText(int v) { return Integer.toString(v); }
    public static String longToString(long v) { return Long.toString(v); }
    public static String boolToString(boolean b) { return b ? "true" : "false"; }
    public static String boolText(boolean b) { return boolToString(b); }
    public static String stateText(boolean b) { return b ? "on" : "off"; }
    public static String codeText(int code) { return Integer.toString(code); }
    public static long nowMillis() { return System.currentTimeMillis(); }
    public static long currentTime() { return nowMillis(); }
    public static long currentTimeMillis() { return nowMillis(); }
    public static long uniqueTimestamp() { return System.nanoTime(); }
    public static int getSdkVersion() { return Build.VERSION.SDK_INT; }
    public static int getSdkInt() { return getSdkVersion(); }
    public static int getApiLevel() { return getSdkVersion(); }
    public static String getThemeName(int theme) { return Integer.toString(theme); }

    // the app reuses its request codes, so a new intent's extras must replace the old ones
    public static int getPendingIntentFlags() {
        return android.app.PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? android.app.PendingIntent.FLAG_IMMUTABLE : 0);
    }

    public static int parseIntDefault(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return def; }
    }

    public boolean parseFlag(String s) { return s != null && (s.equals("1") || s.equalsIgnoreCase("true") || s.equals("forced")); }
    public String replaceString(String s, String a, String b) { return s.replace(a, b); }
    public int randomInt(int min, int max) { return min + random.nextInt(Math.max(1, max - min)); }

    public String firstToken(String s, String sep, boolean trim, int max) {
        int i = s.indexOf(sep);
        String t = i < 0 ? s : s.substring(0, i);
        return trim ? t.trim() : t;
    }

    public String removeFirstToken(String s, String sep, boolean trim, int max) {
        int i = s.indexOf(sep);
        return i < 0 ? "" : s.substring(i + sep.length());
    }

    public String formatAddress(String host, int port) { return (host.contains(":") ? "[" + host + "]" : host) + ":" + port; }

    public String hostOf(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return i < 0 ? hostPort : hostPort.substring(0, i);
    }

    public int portOf(String hostPort, int def) {
        int i = hostPort.lastIndexOf(':');
        return i < 0 ? def : parseIntDefault(hostPort.substring(i + 1), def);
    }

    public String replaceBetween(String s, String start, String end, String with) {
        int a = s.indexOf(start);
        if (a < 0) return s;
        a += start.length();
        int b = s.indexOf(end, a);
        return b < 0 ? s : s.substring(0, a) + with + s.substring(b);
    }

    // the engine's hidden strings stay hidden: no decoder here
    public String decodeString(String s) { return ""; }

    // ---- threads ----
    public static void registerThread(String name) { Thread.currentThread().setName(name); }
    public static void sleepMs(int ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }
    public void setThreadLowPriority(String name) { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); }
    public void setThreadNormalPriority(String name) { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT); }
    public void setThreadHighPriority(String name) { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); }
    public void onTaskStart(String name) { if (logLevel >= 7) log(7, "EVENT,task " + name, false); }
    public boolean isPriorityMode() { return priorityMode >= 1; }
    public boolean isMaxPriorityMode() { return priorityMode >= 2; }
    public void enterPriorityMode(String who) { priorityMode = 1; }
    public void enterMaxPriorityMode(String who) { priorityMode = 2; }
    public void enterNormalMode(String who) { priorityMode = 0; }

    // ---- state ----
    /** True when the mode changes (the service then logs the switch and starts a fresh activity window). */
    public boolean setIdle(boolean on, int level, boolean fromUser) { boolean was = idle; idle = on; return was != on; }
    public boolean isIdle() { return idle; }
    public boolean isActive() { return registered || isInCall(); }
    public boolean isRegistered() { return registered; }
    public boolean isInCall() { return sipEngine != null && sipEngine.isInCall() > 0; }
    public boolean isRunning() { return sipEngine != null && sipEngine.startCount > 0 && !exiting; }
    public boolean isOfflineMode() { return registerMode < 1; }
    public boolean isVoipEnabled() { return registerMode > 0; }
    public int getPushNotifications(boolean refresh) { return pushState; }
    public static boolean isBusy() { return instance != null && instance.isInCall(); }
    public static boolean isRestartBlocked() { return fullStopRequested || (instance != null && instance.exiting); }

    public boolean isOnline(boolean strict) {
        NetworkInfo ni = network();
        return ni == null ? !strict : ni.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo ni = getInstance().network();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    NetworkInfo network() {
        Context c = context != null ? context : (instance != null ? instance.context : null);
        if (c == null) return null;
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    // -1 offline, 0 not registered, 1..3 by the last REGISTER round trip
    public int getNetworkQuality() {
        if (!isOnline(true)) return -1;
        if (!registered || registerRoundTrip < 0) return 0;
        return registerRoundTrip < 150 ? 3 : registerRoundTrip < 400 ? 2 : 1;
    }

    public String getDeviceId() {
        return context == null ? "" : android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public void setLanguage(String lang) { defaultLanguage = lang; }
    public String translate(String s) { return s; }
    public String getAppTitle() { return context == null ? "" : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())); }
    public int getIntSetting(String key, int def) { return AppCore.getInstance().getIntSetting(key, def, false); }
    public void setIntSetting(String key, int v) { AppCore.getInstance().setSetting(key, Integer.toString(v)); }

    // ---- licence: the stand-in for the licence server always refuses ----
    // no key: 1 (demo mode) and "LICKEY,3", the app's prompt for a key; any key: 2 (rejected)
    public void checkLicense(String key) {
        licenseCheckCount++;
        licenseResult = key == null || key.length() < 1 ? 1 : 2;
        if (licenseResult == 1) sendToListeners("LICKEY,3", 0);
    }

    // a typed key: 10, "Key rejected", shown to the user
    public void handleLicenseKeyInput(String key) {
        licenseCheckCount++;
        licenseResult = key == null || key.length() < 1 ? 1 : 10;
        if (licenseResult == 10) showMessage("Key rejected");
    }
    public void displayLccError() { showMessage("License required"); }
    public void checkGeo(boolean force) { }
    public void startupTasks(int phase, boolean force) { startupDone = true; }
    public void commonInit2() { }
    public void downloadTlsCert(boolean force) { }

    // ---- network ----
    public String aLookup(String host, boolean forced, int type) {
        try { return InetAddress.getByName(host).getHostAddress(); } catch (Throwable e) { return ""; }
    }
    public String aLookupAlt(String host, boolean forced, int type) { return aLookup(host, forced, type); }
    public String srvLookup(String host, boolean forced, int type) { return ""; }
    public String dnsLookup(String host, int type, boolean forced, boolean cache) { return aLookup(host, forced, type); }
    public String resolveHost(String host, int type) { return aLookup(host, false, type); }
    public String getCachedAddress(String host, boolean lookup) { return host.equals(lastAHost) ? lastAResult : ""; }
    public boolean isIpAddress(String s) { return s != null && s.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*"); }
    public boolean isServerHost(String host) { return host.equalsIgnoreCase(domain); }
    public void updateServerAddress(String host, String ip, boolean save) { lastAHost = host; lastAResult = ip; }
    public void updateCredentials() { if (sipEngine != null) sipEngine.credentialsChanged = true; }

    public String localAddressLookup() {
        try { return InetAddress.getLocalHost().getHostAddress(); } catch (Throwable e) { return ""; }
    }

    public String apiRequest(String url) { return httpRequest(url, ""); }

    // GET, or POST when postData is given; the answer text or "" on failure
    public String httpRequest(String url, String postData) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            if (postData != null && postData.length() > 0) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(postData.getBytes("UTF-8")); }
            }
            try (InputStream in = c.getInputStream()) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                return b.toString("UTF-8");
            }
        } catch (Throwable e) {
            logException(3, "http request " + url, e);
            return "";
        }
    }

    // ---- tunnel framing ----
    public int encodePayload(byte[] dst, int off, byte[] src, int len) {
        for (int i = 0; i < len; i++) dst[off + i] = (byte) (src[i] ^ headerKey1 ^ (i & 0xff));
        return len;
    }

    // ---- files and processes ----
    File file(String name) { return new File(name).isAbsolute() ? new File(name) : new File(workDir, name); }
    public boolean fileExists(String name) { return file(name).exists(); }
    public void deleteFile(String name) { file(name).delete(); }

    public String readTextFile(String name, boolean silent) {
        try { return new String(java.nio.file.Files.readAllBytes(file(name).toPath()), "UTF-8"); } catch (Throwable e) { return ""; }
    }

    public void saveTextFile(String text, String name) { writeTextFile(text, name, false); }

    public void writeTextFile(String text, String name, boolean append) {
        try (FileOutputStream o = new FileOutputStream(file(name), append)) { o.write(text.getBytes("UTF-8")); }
        catch (Throwable e) { logException(3, "write file " + name, e); }
    }

    public void writeBinaryFile(byte[] data, int len, String name) {
        try (FileOutputStream o = new FileOutputStream(file(name))) { o.write(data, 0, len); }
        catch (Throwable e) { logException(3, "write file " + name, e); }
    }

    public String[] splitCommand(String cmd) { return cmd.trim().split("\\s+"); }

    public boolean isProcessAlive(Process p) {
        if (p == null) return false;
        try { p.exitValue(); return false; } catch (IllegalThreadStateException e) { return true; }
    }

    public void destroyProcess(Process p, boolean force) { if (p != null) p.destroy(); }

    public void stopProcess(Process p, int timeoutMs) {
        if (p == null) return;
        try { p.getOutputStream().write('q'); p.getOutputStream().flush(); } catch (Throwable e) { }
        for (int i = 0; i < timeoutMs / 100 && isProcessAlive(p); i++) sleepMs(100);
        p.destroy();
    }

    public void killProcesses(String name) { }

    // ---- video (desktop ffmpeg path; there is no ffmpeg binary on the device) ----
    public String getFfmpegPath(boolean ffmpeg, boolean check) { return ""; }
    public String getVideoDevices() { return ""; }
    public void prepareSdp(Endpoint ep, String name) { }
    public String videoTypeName(int type) { return type == 5 ? "preview" : type == 6 ? "streampreview" : "play"; }
    public int codecPayload(int codec) { return codec; }
    public int codecId(int codec) { return codec; }
    public String codecName(int codec) { return codec == 0 ? "PCMU" : codec == 8 ? "PCMA" : codec == 3 ? "GSM" : "H264"; }
    public int getVideoQuality(Endpoint ep) { return 2; }
    public int getBandwidth(Endpoint ep, int payloadType) { return 0; }
    public int getFramerate(Endpoint ep, int payloadType) { return 0; }
    public String getFmtp(Endpoint ep, int payloadType) { return ""; }
    public String getPacketizationMode(Endpoint ep, int payloadType) { return "1"; }
    public String getProfileLevelId(Endpoint ep, int payloadType, boolean local) { return ""; }
    public boolean parseProfileLevelId(String id) { return false; }
}
