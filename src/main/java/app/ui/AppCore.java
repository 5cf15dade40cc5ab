package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ConfigValues;


import com.velterel.mizucall.Accounts;
import com.velterel.mizucall.Call;
import com.velterel.mizucall.MyApplication;
import com.velterel.mizucall.NewUserSignup;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;
import com.velterel.mizucall.TabAct;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app core every screen and the service lean on: the settings of the active account (kept in
 * its file softphonesettings_&lt;ts&gt;_&lt;user&gt; in the app's files directory), the accounts
 * list, row files (call log, contacts, chat history), logging with levels and the log file, the
 * event and answer queues the service drains, theme helpers, web requests and the intents the
 * screens start.
 */
public final class AppCore {

    static AppCore instance;
    static Context context;

    /**
     * Accounts, one row each: 0 user name, 1 active "true"/"false", 2 settings file, 3 call log
     * file, 4 password, 5 server, 6 display name, 7 enabled "true", 8 register interval, 9 proxy,
     * 10 realm, 11 caller id (SIP user name), 12-14 spare.
     */
    public static List<List<String>> accounts = Collections.synchronizedList(new ArrayList<List<String>>());
    /** Settings of the active account: key to its value list (entry 0 is the value). */
    public static ConcurrentHashMap<String, List<String>> settingsMap = new ConcurrentHashMap<String, List<String>>();
    public static List<List<String>> contacts = Collections.synchronizedList(new ArrayList<List<String>>());
    /** Extra menu entries: 0 label, 1 "dial" or "link", 2 destination. */
    public static List<List<String>> customMenuItems = new ArrayList<List<String>>();
    /** Engine notifications for PhoneService's main timer, one text line each. */
    public static final List<String> eventQueue = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> logEntries = Collections.synchronizedList(new ArrayList<String>());
    /** Web answers and their actions for handleMessage, joined with "#[_]#". */
    public static String pendingMessages = "", pendingMessageArgs = "";
    /** Engine answers and the requests they belong to, joined with "#[_]#" (PhoneService fills them). */
    public static String answerRequests = "", answerResults = "";
    /** Messages up to this level are logged (1 errors only, 5 events, higher is debug). */
    public static volatile int logLevel = 1;
    public static volatile boolean fileLogEnabled = false;
    public static LogWriterThread logWriter;
    public static int permissionState, loadState, coreVersion = 1, verifyResult, pushState = -1;
    public static long lastBackPressTime, lastMessageTime;
    public static Bitmap iconMediumBitmapNotregistered;
    public static volatile boolean serviceRunning, settingsChanged, settingsDirty;

    public String protocolUri = "", pendingNumber = "";
    public Object pendingCallback;
    public Map<String, List<String>> blfStates = new ConcurrentHashMap<String, List<String>>();
    public long exitTime, lastServiceRestart, lastLogTime;
    public boolean backgroundWarningPending, batteryWarningPending, powerSavingWarningPending, callLogDisabled,
            pollEnabled, syncEnabled, refreshRequested;
    public ContentObserver contactObserver;
    public MediaPlayer mediaPlayer;
    public Activity currentActivity;
    private Writer logFile;
    private boolean prepared;

    public static AppCore getInstance() {
        if (instance == null) {
            synchronized (AppCore.class) {
                if (instance == null) instance = new AppCore();
            }
        }
        return instance;
    }

    public static void setContext(Context c) {
        if (c != null) context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    static Context ctx() {
        return context != null ? context : MyApplication.appContext;
    }

    /** Loads the accounts and the active account's settings once per process. */
    public void prepare() {
        if (prepared || ctx() == null) return;
        prepared = true;
        if (accounts.isEmpty() && fileExists("maccounts.dat")) accounts.addAll(loadListFile(0, "maccounts.dat"));
        if (settingsMap.isEmpty() && fileExists(getSettingsFileName())) loadSettingsFile(0, getSettingsFileName());
        if (PhoneService.callLog.isEmpty() && fileExists(getCallLogFile())) PhoneService.callLog = loadListFile(0, getCallLogFile());
        if (getSetting("log", false).equals("true")) logLevel = parseInt(getSetting("loglevel", false), 5);
    }

    // ---------------------------------------------------------------- settings

    /** The value stored under key, "" if none; trimmed unless raw. */
    public String getSetting(String key, boolean raw) {
        List<String> v = settingsMap.get(key);
        String s = v == null || v.isEmpty() || v.get(0) == null ? "" : v.get(0);
        return raw ? s : s.trim();
    }

    public int getIntSetting(String key, int def, boolean raw) {
        return parseInt(getSetting(key, raw), def);
    }

    public boolean getBoolSetting(String key, boolean def, boolean raw) {
        String v = getSetting(key, raw);
        return v.length() < 1 ? def : v.equals("true") || v.equals("1");
    }

    public void setSetting(String key, String value) {
        if (key == null) return;
        List<String> v = new ArrayList<String>();
        v.add(value == null ? "" : value);
        settingsMap.put(key, v);
        settingsChanged = true;
        settingsDirty = true;
    }

    public void setBoolSetting(String key, boolean value) {
        setSetting(key, Boolean.toString(value));
    }

    public boolean setCredentials(String user, String password) {
        setSetting("sipusername", user);
        setSetting("password", password);
        return true;
    }

    public String getAppName() {
        String n = getSetting("app_name", false);
        return n.length() > 0 || ctx() == null ? n : ctx().getString(R.string.app_name);
    }

    public String getDefaultUsername() {
        String n = getSetting("sipusername", false);
        return n.length() > 0 ? n : getSetting("username", false);
    }

    public void saveFcmToken(String token) {
        setSetting("fcmtoken", token);
    }

    public void setLastNumber(String number) {
        setSetting("redial", number);
    }

    /** Where MyFirebaseMessagingService reads it while the app is stopped. */
    public void storeWakeupState(int state) {
        ctx().getSharedPreferences("com.velterel.mizucall.MY_DEF_PREFS", Context.MODE_PRIVATE).edit().putInt("canwakeup", state).apply();
    }

    public List<String> getActiveAccount() {
        synchronized (accounts) {
            for (List<String> a : accounts) if ("true".equals(a.get(1))) return a;
        }
        return null;
    }

    private String activeSlot(int slot, String def) {
        List<String> a = getActiveAccount();
        return a != null && a.size() > slot && a.get(slot) != null && a.get(slot).length() > 0 ? a.get(slot) : def;
    }

    public String getSettingsFileName() {
        return activeSlot(2, "softphonesettings");
    }

    public String getCallLogFile() {
        return activeSlot(3, "softphonecalllog");
    }

    public String getContactsFileName() {
        return "softphonecontacts";
    }

    /** The recents list (PhoneService.recents). */
    public String getHistoryFile() {
        return "softphonerecents";
    }

    /** Reads the settings file (rows: key, values...) into settingsMap. */
    public static void loadSettingsFile(int caller, String fileName) {
        List<List<String>> rows = loadListFile(caller, fileName);
        ConcurrentHashMap<String, List<String>> map = new ConcurrentHashMap<String, List<String>>();
        for (List<String> r : rows) if (r.size() > 0) map.put(r.get(0), new ArrayList<String>(r.subList(1, r.size())));
        if (!map.isEmpty()) settingsMap = map;
        ConfigValues.load("load settings " + caller);
    }

    /** Writes settingsMap to fileName, keeping the previous file as fileName_backup. */
    public static void saveSettingsFile(String fileName) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (Map.Entry<String, List<String>> e : settingsMap.entrySet()) {
            List<String> r = new ArrayList<String>();
            r.add(e.getKey());
            r.addAll(e.getValue());
            rows.add(r);
        }
        writeListToFile(rows, fileName, true, true);
        settingsDirty = false;
    }

    // ---------------------------------------------------------------- accounts

    public static int getAccountCount() {
        return accounts == null ? 0 : accounts.size();
    }

    public static void addAccount(String user, String settingsFile, String callLog, String password, String server,
            String displayName, String regInterval, String proxy, String realm, String callerId) {
        List<String> a = new ArrayList<String>();
        Collections.addAll(a, user, "true", settingsFile, callLog, password, server, displayName, "true", regInterval,
                proxy, realm, callerId, "", "", "");
        accounts.add(a);
        saveAccounts();
    }

    public static void saveAccounts() {
        writeListToFile(new ArrayList<List<String>>(accounts), "maccounts.dat", true, false);
    }

    /** Saves the account list after the active account changed; its settings are read anew. */
    public static void resetAccounts() {
        saveAccounts();
        settingsMap.clear();
    }

    // ---------------------------------------------------------------- files

    static File file(String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(ctx().getFilesDir(), name);
    }

    public static boolean fileExists(String name) {
        return name != null && name.length() > 0 && file(name).exists();
    }

    public static void deleteFile(String name) {
        if (!file(name).delete()) getInstance().log(3, "WARNING, DeleteFile could not delete " + name);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Writes rows as lines of tab-separated fields; escape protects tabs, newlines and backslashes
     * inside fields; backup keeps the previous file as filePath_backup.
     */
    public static void writeListToFile(List<List<String>> lines, String filePath, boolean escape, boolean backup) {
        File f = file(filePath), tmp = new File(f.getPath() + "_new");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {
            synchronized (lines) {
                for (List<String> row : lines) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < row.size(); i++) {
                        if (i > 0) b.append('\t');
                        b.append(escape ? escape(row.get(i)) : row.get(i) == null ? "" : row.get(i));
                    }
                    w.write(b.append('\n').toString());
                }
            }
        } catch (Throwable e) {
            getInstance().logException(2, "WriteListToFile " + filePath, e);
            return;
        }
        if (backup && f.exists()) f.renameTo(new File(f.getPath() + "_backup"));
        if (!tmp.renameTo(f)) getInstance().log(2, "ERROR, WriteListToFile rename failed " + filePath);
    }

    /** Reads a file written by writeListToFile; caller only tags the log line. */
    public static List<List<String>> loadListFile(int caller, String filePath) {
        List<List<String>> rows = new ArrayList<List<String>>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file(filePath)), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                List<String> row = new ArrayList<String>();
                for (String s : line.split("\t", -1)) row.add(unescape(s));
                rows.add(row);
            }
        } catch (Throwable e) {
            getInstance().logException(3, "LoadListFile (" + caller + ") " + filePath, e);
        }
        return rows;
    }

    public static void saveObjectToFile(Object data, String fileName) throws Exception {
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file(fileName)))) {
            o.writeObject(data);
        }
    }

    public static String readCrashLog() {
        StringBuilder b = new StringBuilder();
        for (List<String> row : loadListFile(0, "wpcrashlog.dat")) b.append(row.isEmpty() ? "" : row.get(0)).append('\n');
        return b.toString();
    }

    /** Deletes the chat history kept for key. */
    public static void clearHistory(String key) {
        if (fileExists(key)) deleteFile(key);
        if (fileExists(key + "_new")) deleteFile(key + "_new");
    }

    public void saveRecents() {
        writeListToFile(PhoneService.recents, getHistoryFile(), true, false);
    }

    // ---------------------------------------------------------------- logging

    /** Logs msg when level is at most logLevel: to logcat, and through logWriter to the log file. */
    public void log(int level, String msg) {
        if (level > logLevel || msg == null) return;
        Log.v("SoftPhone", msg);
        LogWriterThread w = logWriter;
        if (w != null && fileLogEnabled) {
            LogRecord r = new LogRecord();
            r.level = level;
            r.text = DateFormat.format("MM-dd kk:mm:ss", currentTime()) + " " + msg;
            w.enqueue(r);
        }
    }

    public void logException(int level, String msg, Throwable e) {
        log(level, "ERROR, " + msg + ": " + Log.getStackTraceString(e));
    }

    /** Starts the log writer thread; file logging follows the "log" setting. */
    public void initLogging() {
        if (getSetting("log", false).equals("true")) logLevel = Math.max(parseInt(getSetting("loglevel", false), 5), 2);
        fileLogEnabled = true; // the writer writes only while logLevel > 1 (LogEnableListener / LogDisableListener)
        if (logWriter == null) {
            logWriter = new LogWriterThread(this);
            logWriter.start();
        }
    }

    public synchronized void writeToLogFile(String text) throws Exception {
        if (logFile == null) logFile = new FileWriter(file("mizudroidlog.dat"), true);
        logFile.write(text + "\n");
        lastLogTime = currentTime();
    }

    /** Closes the log file so it can be read or sent; returns a short status text. */
    public synchronized String closeLogTextFile() {
        try {
            if (logFile != null) logFile.close();
            logFile = null;
            return fileExists("mizudroidlog.dat") ? "log file closed, size " + file("mizudroidlog.dat").length() : "no log file";
        } catch (Throwable e) {
            logFile = null;
            return "ERROR, CloseLogTextFile " + e;
        }
    }

    public static void flushLogs() {
        LogWriterThread.flushRequested = true;
    }

    // ---------------------------------------------------------------- numbers, text, time

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static String formatDate(long when) {
        return DateFormat.format("yyyy-MM-dd kk:mm", when).toString();
    }

    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    public static boolean isNumeric(String s) {
        return s != null && s.trim().matches("-?\\d+");
    }

    public static boolean isValidUsername(String s) {
        return s != null && s.trim().length() > 0 && !s.matches(".*[\\s:;,<>\"].*");
    }

    /** Drops the formatting of a number (spaces, dashes, brackets); a SIP user name keeps its letters. */
    public static String normalizeNumber(String number) {
        if (number == null) return "";
        return number.replaceAll("[\\s()\\[\\]-]", "");
    }

    /** The value of NAME=value in a configured URI (up to the next '&amp;'), or "" (NewUserSignup reads it unchecked). */
    public static String getUriParam(String uri, String name) {
        if (uri == null) return "";
        int i = uri.indexOf(name + "=");
        if (i < 0) return "";
        int end = uri.indexOf('&', i);
        return uri.substring(i + name.length() + 1, end < 0 ? uri.length() : end);
    }

    /** The text after key in an answer, up to the next comma or line end; "" if absent. */
    public static String extractValue(String text, String key) {
        if (text == null) return "";
        int i = text.toLowerCase().indexOf(key.toLowerCase());
        if (i < 0) return "";
        String s = text.substring(i + key.length());
        if (s.startsWith(":")) s = s.substring(1); // a key given without its ':' (NewUserSignup's "sip_username")
        int end = s.length();
        for (char c : new char[] {',', '\n', '\r'}) if (s.indexOf(c) >= 0) end = Math.min(end, s.indexOf(c));
        return s.substring(0, end).trim();
    }

    public String getJsonString(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (Throwable e) {
            return "";
        }
    }

    public String decodeValue(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Throwable e) {
            return s;
        }
    }

    public CharSequence formatRationale(String msg) {
        return Html.fromHtml(msg.replace("\n", "<br>"));
    }

    public CharSequence loadRawText(int resId) throws Exception {
        try (InputStream in = ctx().getResources().openRawResource(resId)) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder b = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) b.append(line).append('\n');
            return b.toString();
        }
    }

    // ---------------------------------------------------------------- web requests

    /** GET, or POST when post is given: the answer's text (an error answer's too), trimmed. */
    public static String httpRequest(String url, String post) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(25000);
        if (post.length() > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) sb.append(line).append('\n');
        r.close();
        return sb.toString().trim();
    }

    /**
     * Sends a request to a configured operator URI (a leading "*" marks an in-app request). The
     * markers [USERNAME] [PASSWORD] [DATA] [ANUM] [BNUM] [EXTRA] are replaced; a POSTDATA=... part
     * is sent as the body. The answer goes to pendingMessages with action, for handleMessage.
     */
    public void sendRequest(String uri, final String data, final String aNumber, final String bNumber, final String extra, final String action) {
        if (uri == null || uri.trim().length() < 2) {
            log(2, "ERROR, SendRequest no URI for " + action);
            return;
        }
        final String u = uri.trim().startsWith("*") ? uri.trim().substring(1) : uri.trim();
        new Thread("SendRequest " + action) {
            public void run() {
                String answer;
                try {
                    String full = u.replace("[USERNAME]", enc(getSetting("sipusername", false)))
                            .replace("[PASSWORD]", enc(getSetting("password", false))).replace("[DATA]", enc(data))
                            .replace("[ANUM]", enc(aNumber)).replace("[BNUM]", enc(bNumber)).replace("[EXTRA]", enc(extra));
                    String post = getUriParam(full, "POSTDATA");
                    if (post.length() > 0) full = full.substring(0, full.indexOf("POSTDATA=") - 1);
                    answer = httpRequest(full, post);
                } catch (Throwable e) {
                    answer = "ERROR, HttpRequest exception " + e;
                }
                log(4, "EVENT, SendRequest " + action + " answer: " + answer);
                synchronized (AppCore.class) {
                    pendingMessages = pendingMessages.length() > 0 ? pendingMessages + "#[_]#" + answer : answer;
                    pendingMessageArgs = pendingMessageArgs.length() > 0 ? pendingMessageArgs + "#[_]#" + action : action;
                }
            }
        }.start();
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    /** Hands a web answer to the screen that asked for it (sign-up) or shows it. */
    public static void handleMessage(String answer, String action) {
        AppCore core = getInstance();
        if (action.equals("Phone")) PhoneService.creditTicks = 0; // a recharge or phone-to-phone call: ask for the credit again
        if (action.startsWith("newuser") && NewUserSignup.instance != null) {
            NewUserSignup.instance.httpResponseHandler(answer, action);
        } else if (action.equals("creditrequest")) {
            core.setSetting("credit", extractValue(answer, "credit:").length() > 0 ? extractValue(answer, "credit:") : answer);
            PhoneService.creditText = " " + core.getSetting("credit", false); // shown after "Registered." (PhoneService)
            app.tasks.AppConstants.creditsEnabled = answer.length() > 0 && !answer.toLowerCase().startsWith("error"); // the credit service answers: its menu items show
        } else if (TabAct.instance != null && answer.length() > 0) {
            String message = extractValue(answer, "message:"); // the text for the user; the action is the app's own tag
            core.showMessageDialog(TabAct.instance, core.getAppName(), message.length() > 0 ? message : answer, true);
        }
    }

    // ---------------------------------------------------------------- screens and theme

    public void registerActivity(Activity a) {
        currentActivity = a;
        setContext(a);
        prepare();
    }

    /** Before setContentView: a screen without a title bar, or with the given title. */
    public void setupTitle(Activity a, String title) {
        if (title == null || title.length() < 1) a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        else a.setTitle(title);
    }

    /** After setContentView: keeps the keyboard hidden until asked for, measures the status bar. */
    public static void setupWindow(Activity a) {
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        a.getWindow().getDecorView().post(new StatusBarHeightRunnable(getInstance(), a));
    }

    public boolean isDarkTheme(Context c) {
        String t = getSetting("theme", false).toLowerCase();
        return t.contains("dark") || t.contains("black");
    }

    public void applyTheme(Activity a) {
        applyBackground(a, a.getWindow().getDecorView(), 0);
    }

    public void applyBackground(Activity a, View v, int kind) {
        if (v != null) v.setBackgroundColor(isDarkTheme(a) ? Color.BLACK : Color.WHITE);
    }

    /** Colours a button for the theme; kind 1 is the call button. */
    public void styleButton(Activity a, View v, int kind) {
        if (v instanceof TextView) ((TextView) v).setTextColor(kind == 1 ? Color.rgb(0, 150, 0) : isDarkTheme(a) ? Color.WHITE : Color.BLACK);
    }

    public void styleLayout(Activity a, View v, int kind) {
        applyBackground(a, v, kind);
    }

    public String getPresenceColor(Activity a) {
        String p = getSetting("presencestatus", false).toLowerCase();
        return p.equals("online") ? "#00A000" : p.equals("away") ? "#E0A000" : p.equals("dnd") || p.equals("busy") ? "#D00000"
                : isDarkTheme(a) ? "#FFFFFF" : "#000000";
    }

    public void setupDialpad(PhoneFragment f) {
        View v = f.getView();
        if (v != null) applyBackground(f.getActivity(), v, 0);
    }

    /** The focused number field takes the dialpad's keys: the soft keyboard is put away. */
    public void prepareNumberField(Activity a, EditText field, String from) {
        ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    public void showMessageDialog(Activity a, String title, String msg, boolean cancelable) {
        new AlertDialog.Builder(a).setTitle(title).setMessage(msg).setCancelable(cancelable)
                .setPositiveButton(R.string.btn_ok, null).show();
    }

    /** Rate / remind later / never, built for the listeners of this package. */
    public void showRatingDialog(final Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog d = new AlertDialog.Builder(a).setTitle(getAppName()).setMessage(R.string.rate_msg).setView(l).create();
        Button rate = new Button(a), later = new Button(a), never = new Button(a);
        rate.setText(R.string.btn_rate);
        later.setText(R.string.btn_later);
        never.setText(R.string.btn_no_thanks);
        rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSetting("wasrated", "1"); // read as an int: any value above 0 ends the prompt
                openUrl(a, "market://details?id=" + a.getPackageName(), "");
                d.cancel();
            }
        });
        later.setOnClickListener(new RemindLaterListener(d));
        never.setOnClickListener(new RateAppNeverListener(d));
        l.addView(rate);
        l.addView(later);
        l.addView(never);
        d.show();
    }

    /** Logging on (parts[0]) or, once on, the viewer, the problem report and logging off (parts[1..3]). */
    public void showLogDialog(final Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog d = new AlertDialog.Builder(a).setTitle(R.string.log_title).setView(l).create();
        int[] labels = { R.string.log_enable, R.string.log_view, R.string.log_problem, R.string.log_disable };
        LinearLayout[] parts = new LinearLayout[4];
        Button[] buttons = new Button[4];
        for (int i = 0; i < 4; i++) {
            parts[i] = new LinearLayout(a);
            buttons[i] = new Button(a);
            buttons[i].setText(labels[i]);
            parts[i].addView(buttons[i]);
            parts[i].setVisibility((i == 0) == (logLevel <= 1) ? View.VISIBLE : View.GONE);
            l.addView(parts[i]);
        }
        buttons[0].setOnClickListener(new LogEnableListener(d, parts[0], parts[1], parts[2], parts[3], a));
        buttons[1].setOnClickListener(new OpenLogViewerListener(d, a));
        buttons[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
                showProblemReport(a);
            }
        });
        buttons[3].setOnClickListener(new LogDisableListener(d, parts[0], parts[1], parts[2], parts[3]));
        d.show();
    }

    public void showProblemReport(Activity a) {
        EditText email = new EditText(a), problem = new EditText(a);
        email.setHint(R.string.email);
        email.setText(getSetting("email", false));
        problem.setHint(R.string.log_message_hint);
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.addView(email);
        l.addView(problem);
        new AlertDialog.Builder(a).setTitle(R.string.log_problem).setView(l).setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, new ProblemReportSendListener(email, problem, a)).show();
    }

    public boolean shouldShowShortcut() {
        return !getSetting("showaddshortcut", false).equals("false");
    }

    public void showShortcutPrompt(Activity a) {
        showMessageDialog(a, getAppName(), "Long-press the home screen to add a shortcut to " + getAppName() + ".", true);
    }

    public int getPromptMode() {
        return getIntSetting("promptmode", 0, false);
    }

    public static int getMenuCount(String key) {
        return getInstance().getIntSetting(key, 0, false);
    }

    /** The exit choice: stay reachable for incoming calls, or unregister and exit. */
    public void exitApp(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        RadioGroup g = new RadioGroup(a);
        RadioButton notify = new RadioButton(a), unreg = new RadioButton(a);
        notify.setId(R.id.radio_notify);
        notify.setText("Notify me on incoming calls");
        unreg.setId(R.id.radio_unregexit);
        unreg.setText("Unregister and exit");
        g.addView(notify);
        g.addView(unreg);
        g.check(getBoolSetting("exitnotify", false, false) ? R.id.radio_notify : R.id.radio_unregexit);
        Button ok = new Button(a), cancel = new Button(a);
        ok.setText(R.string.btn_ok);
        cancel.setText(android.R.string.cancel);
        l.addView(g);
        l.addView(ok);
        l.addView(cancel);
        AlertDialog d = new AlertDialog.Builder(a).setTitle(R.string.menu_exit).setView(l).create();
        ok.setOnClickListener(new ExitAlertListener(this, g, a, d));
        cancel.setOnClickListener(new ExitCancelListener(d));
        d.show();
    }

    /**
     * Leaves the app: with "onexitalert" the app goes to the background and stays registered,
     * otherwise the service is stopped and the screen closed.
     */
    public void exitApp(Context c, String reason, Activity a) {
        log(2, "EVENT, exit app: " + reason);
        exitTime = android.os.SystemClock.elapsedRealtime();
        if (a != null && reason.equals("onexitalert")) {
            a.moveTaskToBack(true);
            return;
        }
        saveSettingsFile(getSettingsFileName());
        stopServiceWithReason(c, reason, a);
        if (a != null) a.finish();
    }

    public void stopServiceWithReason(Context c, String reason, Activity a) {
        log(2, "EVENT, stop service: " + reason);
        if (c != null) c.stopService(new Intent(c, PhoneService.class));
    }

    /** Opens a link in the browser (title is kept for the log). */
    public void openUrl(Context c, String url, String title) {
        if (url == null || url.trim().length() < 1) {
            log(2, "ERROR, OpenUrl empty link " + title);
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    /** The help page set in "helpurl", else the app's own help text (TabAct.showHelp). */
    public void openHelpPage(Activity a) {
        if (getSetting("helpurl", false).length() > 0) openUrl(a, getSetting("helpurl", false), "help");
        else if (a instanceof TabAct) ((TabAct) a).showHelp();
    }

    public void openProVersion(Activity a) {
        openUrl(a, "market://details?id=" + a.getPackageName() + "pro", "pro version");
    }

    /** Calls number with the phone's own dialer; without CALL_PHONE it asks first (result code 10). */
    public void dialNative(String number, Activity a) {
        pendingNumber = number;
        if (a.checkCallingOrSelfPermission("android.permission.CALL_PHONE") == 0) sendCallRequest();
        else a.requestPermissions(new String[] {"android.permission.CALL_PHONE"}, 10);
    }

    public void openSms(Activity a, String from, String number, boolean withText) {
        a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
    }

    /** Calls go over VoIP while the device is online (usevoip mode 1). */
    public static boolean isVoipPreferred(Activity a) {
        return PhoneService.isOnline();
    }

    public boolean isVideoEnabled() {
        return getIntSetting("video", 1, false) > 0;
    }

    public boolean canVideoCall() {
        return isVideoEnabled() && PhoneService.instance != null && PhoneService.instance.sipStack != null;
    }

    /** Opens the WebRTC video call screen (app.tasks.VideoCallFragment) over TabAct. */
    public void startVideoCallIntent(Activity a, String number) {
        app.tasks.VideoCallFragment f = new app.tasks.VideoCallFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("destination", number);
        f.setArguments(args);
        // one video screen on the back stack (Back closes it): a new call's screen takes the place of an open one
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager();
        fm.popBackStack("video", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().add(android.R.id.content, f).addToBackStack("video").commit();
    }

    /** Places the native call that dialNative left in pendingNumber. */
    public void sendCallRequest() {
        Context c = currentActivity != null ? currentActivity : ctx();
        if (pendingNumber == null || pendingNumber.length() < 1 || c == null) return;
        // "access[#]number": the access number, a pause, then the number
        Intent i = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", pendingNumber.replace("[#]", ","), null));
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingNumber = "";
        pendingCallback = null;
        c.startActivity(i);
    }

    // ---------------------------------------------------------------- features, service, presence

    public boolean isPinned(String id) {
        return ("," + getSetting("pinnedcontacts", false) + ",").contains("," + id + ",");
    }

    public void setPinned(String id, boolean pinned) {
        String list = ("," + getSetting("pinnedcontacts", false) + ",").replace("," + id + ",", ",");
        if (pinned) list += id + ",";
        setSetting("pinnedcontacts", list.replaceAll("^,+|,+$", ""));
    }

    /** The key under which today's calls are counted (onCallCompleted). */
    public static String getDayKey() {
        return "callcount_" + DateFormat.format("yyyyMMdd", currentTime());
    }

    public int getCallCountForDay(String dayKey) {
        return getIntSetting(dayKey, 0, false);
    }

    public void onCallCompleted(String contactId) {
        setSetting(getDayKey(), Integer.toString(getCallCountForDay(getDayKey()) + 1));
    }

    public void onChatMessageReceived() {
        setBoolSetting("hasmissedchatnot", true);
    }

    public void onServiceStarted() {
        serviceRunning = true;
        log(3, "EVENT, service started");
    }

    public void onRegistrationRestored() {
        log(3, "EVENT, registration restored");
    }

    public void refreshRegistration() {
        if (PhoneService.instance != null) PhoneService.instance.startSipStackAndRegister(false, "refreshRegistration");
    }

    public void onPeriodicCheck() {
        if (settingsDirty) saveSettingsFile(getSettingsFileName());
    }

    /**
     * Licence verification after each stack start. There is no licence server to ask, so it always
     * refuses (verifyResult 0); the service goes on as it does with a refusal.
     */
    public boolean verify(boolean quiet) {
        verifyResult = 0;
        return false;
    }

    public void onVerified() {
        log(3, "EVENT, verified");
    }

    public void onVerifyFailed(String why) {
        log(2, "WARNING, verify failed: " + why);
    }

    /** Keeps the contacts (with their SIP URIs) in the contacts file. */
    public void cacheSipUris() {
        writeListToFile(contacts, getContactsFileName(), true, false);
    }

    /** Removes the log file once logging is off. */
    public void cleanup(String from) {
        if (logLevel <= 1 && fileExists("mizudroidlog.dat")) deleteFile("mizudroidlog.dat");
    }

    public void sync() {
        saveAccounts();
        saveSettingsFile(getSettingsFileName());
    }

    /** Hands the engine answers that PhoneService queued to handleMessage. */
    public void poll() {
        String[] results, requests;
        synchronized (AppCore.class) {
            results = answerResults.split("#\\[_\\]#");
            requests = answerRequests.split("#\\[_\\]#");
            answerResults = "";
            answerRequests = "";
        }
        for (int i = 0; i < results.length; i++) if (results[i].length() > 0) handleMessage(results[i], i < requests.length ? requests[i] : "");
    }

    public void refreshState() {
        ConfigValues.load("refresh");
    }

    public void updateConsentState() {
        setSetting("permissionasked", Long.toString(currentTime()));
    }

    public void showContactsRationale(Activity a) {
        showMessageDialog(a, getAppName(), getAppName() + " reads your contacts to show names for numbers and to call them.", true);
    }

    public void retryContacts() {
        PhoneService.contactsLoadPending = true;
        if (ContactListActivity.instance != null) ContactListActivity.instance.reloadContacts();
    }

    /** If no account is set up yet, opens the accounts screen to add the first one (not when the screen already went on to Settings). */
    public void startSetup(Activity a) {
        if (!a.isFinishing() && getAccountCount() < 1 && getSetting("sipusername", false).length() < 1) a.startActivity(new Intent(a, Accounts.class));
    }

    /** Fills the recents list from its file (once) and sorts it newest first. */
    public void loadRecents(Context c, boolean fromService, boolean force) {
        loadState = 1;
        List<List<String>> list = PhoneService.recents;
        if (list == null) list = new ArrayList<List<String>>(); // TabAct.onDestroy drops the list
        if ((force || list.isEmpty()) && fileExists(getHistoryFile())) list = loadListFile(15, getHistoryFile());
        // PhoneService puts a call only into recents that have entries: empty recents take the call
        // log's numbers before the recents file exists, else (after a call) its newest one.
        boolean all = !fileExists(getHistoryFile());
        if (list.isEmpty() && (all || fromService))
            for (List<String> r : new ArrayList<List<String>>(PhoneService.callLog)) {
                boolean known = r.size() < 4;
                for (List<String> e : list) known |= e.get(1).equalsIgnoreCase(r.get(1));
                String id = Call.getContactId(r.get(1));
                if (!known) list.add(new ArrayList<String>(java.util.Arrays.asList(r.get(0), r.get(1), r.get(2), r.get(3), "1", id.length() > 0 ? id : "-1")));
                if (!all) break;
            }
        Collections.sort(list, new TimestampDescComparator()); // a loaded list is sorted before other threads see it
        PhoneService.recents = list;
    }

    public void finishLoading(Activity a) {
        loadState = 2;
    }

    /** Whether the user may enter the SIP server (off for a provider with a fixed server). */
    public boolean isServerConfigurable() {
        return getIntSetting("serverconfigurable", 1, false) > 0;
    }

    public boolean isLongUsernameRequired() {
        return getIntSetting("longusername", 0, false) > 0;
    }

    public boolean isContactsEnabled() {
        return getIntSetting("contacts", 1, false) > 0;
    }

    public boolean isPresenceAvailable() {
        return getIntSetting("enablepresence", 1, false) > 0;
    }

    public boolean isBlfEnabled() {
        return getIntSetting("blf", 0, false) > 0;
    }

    public boolean isRegisterEnabled() {
        return !getSetting("register", false).equals("0");
    }

    public boolean isFcmEnabled(boolean log) {
        return !getBoolSetting("fcm_isdisabled_flag", false, false) && getIntSetting("usefcm", 1, false) > 0;
    }

    public boolean isBackgroundServiceEnabled(boolean log) {
        return getIntSetting("runservice", 1, false) > 0;
    }

    public boolean isServiceRequired(boolean log) {
        return PhoneService.instance != null && PhoneService.instance.isInCall() || pendingNumber != null && pendingNumber.length() > 0
                || getIntSetting("operation_mode", -1, false) == 2;
    }

    public boolean isTimerEnabled(String key) {
        return !getSetting(key, false).equals("0");
    }

    public boolean hasPermission(int what) {
        Context c = ctx();
        String p = what == 8 ? "android.permission.RECORD_AUDIO" : "android.permission.READ_CONTACTS";
        return c != null && c.checkCallingOrSelfPermission(p) == 0;
    }

    public boolean isBlocked(String number) {
        return number != null && ("," + getSetting("blacklist", false) + ",").contains("," + number.trim() + ",");
    }

    public void markPresenceChange(String from) {
        setSetting("presencechanged", Long.toString(currentTime()));
        if (PhoneService.instance != null) PhoneService.instance.saveCanWakeup(); // DND stops push wake-ups
        if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.engine != null)
            PhoneService.instance.sipStack.engine.sendPresence();   // the new status reaches the watchers
    }

    /** Stores a peer's presence; false if nothing changed. */
    public boolean updatePresence(String number, String presence) {
        if (number == null || presence.equals(PhoneService.presenceStates.get(number))) return false;
        PhoneService.presenceStates.put(number, presence);   // read by the recents and contacts lists
        return true;
    }

    /** "BLF,number,state" from the engine. */
    public void processBlf(String text) {
        String[] e = text.substring(text.indexOf("BLF,") + 4).split(",");
        if (e.length >= 2) blfStates.put(e[0].trim(), Collections.singletonList(e[1].trim()));
    }

    public String getBlfHint(String state) {
        return state.equalsIgnoreCase("idle") ? "available" : state.equalsIgnoreCase("ringing") ? "ringing" : "busy";
    }

    public String getBlfIcon(String state) {
        return state.equalsIgnoreCase("idle") ? "presence_green" : state.equalsIgnoreCase("ringing") ? "presence_yellow" : "presence_red";
    }

    /** "SERVERCONTACTS,number:1,number:1..." (or "noneexists") from the engine's contacts check: the numbers the server knows, added to the contacts that lack them (row: id, name, email, number). */
    public void processServerContacts(String text, String source) {
        for (String e : text.substring(text.indexOf(',') + 1).split(",")) {
            String n = e.split(":")[0].trim();
            boolean known = !e.contains(":") || n.length() < 1;
            synchronized (contacts) { for (List<String> row : contacts) known |= row.contains(n); }
            if (known) continue;
            List<String> row = new ArrayList<String>();
            Collections.addAll(row, source + ":" + n, n, "", n);
            contacts.add(row);
        }
        writeListToFile(contacts, getContactsFileName(), true, false);
    }

    public boolean deleteContact(Activity a, String number) {
        boolean removed = false;
        synchronized (contacts) {
            for (int i = contacts.size() - 1; i >= 0; i--)
                if (contacts.get(i).contains(number)) {
                    String id = contacts.get(i).get(0); // a device contact (ContactListActivity) leaves the device too
                    if (id.startsWith("device:")) a.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { id.substring(7) });
                    contacts.remove(i);
                    removed = true;
                }
        }
        if (removed) writeListToFile(contacts, getContactsFileName(), true, false);
        return removed;
    }

    public Bitmap getContactPhoto(long id) {
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(ctx().getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
        return in == null ? null : BitmapFactory.decodeStream(in);
    }

    public static Bitmap getIconMediumBitmapRegistered() {
        return BitmapFactory.decodeResource(ctx().getResources(), R.drawable.icon);
    }

    public void registerContactsObserver() {
        if (contactObserver != null) return;
        contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            public void onChange(boolean self) {
                log(5, "EVENT, contacts changed");
                if (PhoneService.instance != null) PhoneService.contactsLoadPending = true;
            }
        };
        ctx().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    /** Asks the system to bring up a network with internet access (not on wifi). */
    public void requestNetwork() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.requestNetwork(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                new ConnectivityManager.NetworkCallback());
    }
}
