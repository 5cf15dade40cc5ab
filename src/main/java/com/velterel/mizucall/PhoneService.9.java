package com.velterel.mizucall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.tasks.AppConstants;
import app.tasks.Initializer;

import app.ui.AppCore;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Started service whose static flags are shared process-wide: screens set them, and the service
 * reads them to pick where UI output goes and whether the app counts as active.
 */
public class PhoneService extends Service {
    public static volatile boolean contactsScreenVisible;
    public static volatile boolean callActivityOpen;
    public static volatile boolean callScreenVisible;
    public static volatile boolean appVisible;
    public static volatile boolean videoCallActive;
    public static volatile boolean conferenceActive;
    public static volatile boolean callRecording;
    public static volatile boolean dialpadVisible;
    public static volatile boolean contactsChanged;
    public static volatile boolean recordingActive;
    public static volatile boolean incomingCallWaiting;
    public static volatile boolean screenOn;
    public static volatile boolean chatInboxOpen;
    public static volatile boolean callFinishedFlag;
    public static volatile boolean callHistoryOpen;
    public static volatile boolean callHeld;
    public static volatile boolean callInProgress3;
    public static volatile boolean recordingActive2;
    public static volatile boolean autoAnswer;
    public static volatile boolean fcmWakeupPending;
    public static volatile boolean appInForeground;
    public static volatile boolean alarmActive;
    public static boolean incomingCallActive;
    public static boolean cancelPending;
    public static boolean batterySaverOn;
    public static boolean chatNotificationShown;
    public static long lastStartTime;
    public static String startReason;
    public static volatile int serviceState;
    public static String lastCallId;
    public static boolean appStarted;
    public static Bitmap contactPhoto;
    public static int chatNotificationState;
    public int maxRetries = 25;
    public boolean initialized = false;
    public String lastNumber = "";
    public boolean started = false;
    public boolean stopping = false;
    public String lastStatus = "";
    public String lastCallee = "";
    public int lastState = -5;
    public int retryCount = 0;
    public String pendingAction = "";
    public boolean restartPending = false;
    public int checkCount = 0;
    public boolean firstStart = true;
    public int checkIntervalSec = 600;
    public int errorCount = 0;
    public boolean canNotify = true;
    public int loopCount = 0;
    public boolean wakeLockHeld = false;
    public SipStack sipStack = null;
    public boolean registered = false;
    public int registerAttempts = 0;
    public boolean inForeground = false;
    public boolean destroyed = false;
    public long lastCheckTime = 0L;
    public PowerManager powerManager = null;
    public String lastError = "";

    /**
     * Each entry is trimmed and a null entry becomes an empty string. Empty lines are still passed
     * on. A Throwable from any entry ends processing of the rest of the list.
     */
    public final void receiveNotifications(ArrayList<String> notifications) {
        try {
            for (int i = 0; i < notifications.size(); i++) {
                String line = notifications.get(i) == null ? "" : notifications.get(i).trim();
                // several notifications may arrive joined by the ",NEOL" separator
                if (line.length() != 0 && line.indexOf(",NEOL \r\n") != line.lastIndexOf(",NEOL \r\n")) {
                    // This branch runs only when the separator appears at least twice. With none
                    // or one, the whole trimmed line goes on unsplit. Trimming also strips the
                    // "\r\n" of a trailing separator, so that one no longer matches.
                    String[] split = line.split(",NEOL \r\n");
                    if (split != null) {
                        for (int j = 0; j < split.length; j++) {
                            if (split[j] != null) {
                                processNotifications(split[j]);
                            }
                        }
                    }
                } else {
                    processNotifications(line);
                }
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice on ReceiveNotifications", e);
        }
    }

    /**
     * Returns false for a null or empty message. Otherwise the first flagged screen whose own
     * showToast accepts the message wins, in the order shown. If none accepts, a long system toast
     * is shown, vertically centred.
     */
    public final boolean showToast(String message) {
        try {
            if (message == null || message.length() < 1) {
                return false;
            }
            // The screen order here matches askLicenseKey, so both pick the same host activity.
            if (incomingCallWaiting && TabAct.instance != null && TabAct.instance.showToast(message)) {
                return true;
            }
            if (callScreenVisible && Chat.instance != null && Chat.instance.showToast(message)) {
                return true;
            }
            if (chatInboxOpen && ChatInboxList.instance != null && ChatInboxList.instance.showToast(message)) {
                return true;
            }
            if (callActivityOpen && Call.instance != null && Call.instance.showToast(message)) {
                return true;
            }
            if (MyApplication.appContext == null) {
                return false;
            }
            Toast toast = Toast.makeText(MyApplication.appContext, message, 1);
            if (toast == null) {
                return false;
            }
            toast.setGravity(16, 0, 0);
            toast.show();
            return true;
        } catch (Throwable e) {
            AppCore.getInstance().logException(4, "PhoneService ShowToast", e);
            return false;
        }
    }

    /**
     * A dialog needs an Activity context, so nothing is shown, only a warning logged, unless one
     * of the flagged screens has a live instance.
     */
    public final void askLicenseKey() {
        try {
            Activity thisp = null;
            if (incomingCallWaiting && TabAct.instance != null) {
                thisp = TabAct.instance;
            } else if (callScreenVisible && Chat.instance != null) {
                thisp = Chat.instance;
            } else if (chatInboxOpen && ChatInboxList.instance != null) {
                thisp = ChatInboxList.instance;
            } else if (callActivityOpen && Call.instance != null) {
                thisp = Call.instance;
            }
            if (thisp != null) {
                AppCore.getInstance().log(4, "EVENT, commongui AskLicenseKey called");
                String title = getResources().getString(R.string.lickeypopup_title);
                String message2 = getResources().getString(R.string.lickeypopup_text);
                AlertDialog.Builder builder = new AlertDialog.Builder(thisp);
                builder.setMessage(message2);
                // Not cancelable, so the dialog closes only through its two buttons.
                builder.setCancelable(false);
                final EditText input = new EditText(thisp);
                LinearLayout layout = new LinearLayout(thisp);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the input spans the dialog width.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
                layout.setLayoutParams(params);
                input.setLayoutParams(params);
                layout.setPadding(10, 0, 10, 0);
                layout.addView(input);
                builder.setView(layout);
                builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        AppCore.getInstance().log(5, "EVENT, phone SetVoceMailNumber ok onclick");
                        String licensekey = android.support.v4.media.a_2.c(input);
                        // Empty input leaves the stored key unchanged and skips the refresh.
                        if (licensekey != null && licensekey.length() > 0) {
                            AppCore.getInstance().saveSetting("licensekey", licensekey);
                            refreshLicense();
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new LicenseCancelListener());
                AlertDialog alert = builder.create();
                alert.setTitle(title);
                alert.setIcon(R.drawable.dropdown);
                alert.show();
                // Called after show(), because the dialog window is sized when it is shown.
                alert.getWindow().setLayout(-1, -2);
                input.setOnFocusChangeListener(new LicenseFocusListener(alert));
            } else {
                AppCore.getInstance().log(2, "WARNING, AskLicenseKey no activity found");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice AskLicenseKey", e);
        }
    }

    public final int getTimeoutMs() {
        return evaluateRestartWindow(17000L);
    }

    // Applies the configured "prefix,replacement" filters (separated by ';') to the start of the value.
    public final String getParameter(String defaultRet) {
        try {
            String remainingFiltersString = getFilters();
            if (remainingFiltersString == null || remainingFiltersString.length() < 1) {
                return defaultRet;
            }
            String ret = defaultRet;
            while (remainingFiltersString.length() > 0) {
                String eachFilterStr;
                int pos = remainingFiltersString.indexOf(";");
                // A ';' at position 0 is not treated as a separator, so the rest is taken as one
                // entry.
                if (pos > 0) {
                    eachFilterStr = remainingFiltersString.substring(0, pos);
                    remainingFiltersString = remainingFiltersString.substring(pos + 1);
                } else {
                    eachFilterStr = remainingFiltersString;
                    remainingFiltersString = "";
                }
                if (eachFilterStr != null && eachFilterStr.length() >= 1) {
                    if (eachFilterStr.indexOf(",") >= 0) {
                        if (eachFilterStr.indexOf(",") == eachFilterStr.lastIndexOf(",")) {
                            String filterName = eachFilterStr.substring(0, eachFilterStr.indexOf(",")).trim();
                            String filterValue = eachFilterStr.substring(eachFilterStr.indexOf(",") + 1).trim();
                            if (filterName != null && filterValue != null && ret.indexOf(filterName) == 0) {
                                ret = ret.replace(filterName, filterValue);
                            }
                        }
                    }
                }
            }
            return ret != null ? ret : defaultRet;
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice GetParameter", e);
            return defaultRet;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Any failure, including a label that is not a String, leaves the empty string.
     */
    public final String getAppName() {
        String ret = "";
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            Object obj = "";
            if (applicationInfo != null) {
                obj = packageManager.getApplicationLabel(applicationInfo);
            }
            if (obj != null) {
                ret = (String) obj;
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(5, "EVENT, phoneservice GetAppName", e);
        }
        return ret;
    }

    /**
     * Joins entries 3 and 4 of the "filters" setting with ';'. If either is null, the result is
     * "". A missing setting or a shorter list throws, and the catch returns "".
     */
    public final String getFilters() {
        String ret = "";
        try {
            AppCore.getInstance();
            List filters = AppCore.settings.get("filters");
            return filters.get(3) != null && filters.get(4) != null ? (String) filters.get(3) + ";" + (String) filters.get(4) : ret;
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice GetParameter", e);
            return "";
        }
    }

    @Override
    public final IBinder onBind(Intent arg0) {
        try {
            AppCore.getInstance().logMessage("EVENT, PhoneService bind", 5);
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice IBinder", e);
        }
        return null;
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        trimMemory(level, "phoneservice");
    }

    /**
     * The tone is played before any parsing, so every received message beeps, even one that fails
     * later.
     */
    public final void handleChatReceived(String callid, String msg) {
        try {
            ToneGenerator generator = new ToneGenerator(5, 100);
            generator.startTone(24, 150);
            generator.release();
            try {
                // For "GROUP: team:hello" the group name "team" is dropped and msg becomes
                // "hello". Any text before "GROUP:" is dropped too. If no colon follows the name,
                // or it is the first character, the whole remainder becomes msg.
                int pos = msg.indexOf("GROUP:");
                if (pos >= 0) {
                    int lastpos = pos + 6;
                    String grPart = msg.substring(lastpos).trim();
                    int grpos = grPart.indexOf(":");
                    if (grpos > 0) {
                        String str = grPart.substring(0, grpos);
                        msg = grPart.substring(grpos + 1).trim();
                    } else {
                        msg = grPart;
                    }
                }
            } catch (Throwable e) {
                AppCore.getInstance().logException(3, "phoneservice HandleChatReceived inner", e);
            }
            String currMsg = "";
            // A message is shown in the open chat only when it comes from the current peer or the
            // typed recipient. Otherwise it is stored and notified like one that arrives with the
            // chat screen closed.
            if (callScreenVisible) {
                Chat chat = Chat.instance;
                if (chat != null) {
                    String actualCallId = "";
                    try {
                        if (chat.recipientInput != null) {
                            actualCallId = chat.recipientInput.getText().toString().trim();
                        }
                    } catch (Throwable e2) {
                        AppCore.getInstance().logException(3, "phoneservice OnChatReceived inner", e2);
                    }
                    if (actualCallId != null) {
                        currMsg = actualCallId;
                    }
                    if (Chat.currentPeer.equals(callid) || currMsg.equals(callid)) {
                        Chat.instance.addReceivedMessage(msg);
                    } else {
                        putChatNotifications(callid, msg);
                        Chat.storeMessage(callid, Call.getDisplayName(callid, true), msg);
                    }
                }
            } else {
                putChatNotifications(callid, msg);
                Chat.storeMessage(callid, Call.getDisplayName(callid, true), msg);
            }
            // The chat alert is not raised while an incoming call is active. The message is still
            // stored or shown.
            if (!incomingCallActive) {
                AppCore.getInstance().onChatMessageReceived();
            }
        } catch (Throwable e3) {
            AppCore.getInstance().logException(3, "phoneservice HandleChatReceived", e3);
        }
    }

    public final void hideCallNotifications() {
        try {
            // Both flags are reset before the notification manager is looked up, so they are
            // cleared even if the cancel fails.
            batterySaverOn = false;
            AppCore.getInstance().saveSetting("hasmissedcallnot", "false");
            NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
            if (mNotificationManager != null) {
                mNotificationManager.cancel(78230426);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HideCallNotifications", e);
        }
    }

    public final void hideChatNotifications() {
        try {
            AppCore.getInstance().log(4, "EVENT, HideChatNotifications exec");
            // The flag, the persisted setting and the state are cleared before the cancel, for the
            // same reason as in hideCallNotifications.
            chatNotificationShown = false;
            AppCore.getInstance().saveSetting("hasmissedchatnot", "false");
            chatNotificationState = 1;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
            if (mNotificationManager != null) {
                mNotificationManager.cancel(23784985);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HideChatNotifications", e);
        }
    }

    public final void hideFcmNotifications() {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
            if (mNotificationManager != null) {
                mNotificationManager.cancel(590794);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HideFCMNotifications", e);
        }
    }

    public final void hideIncomingCallNotifications() {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
            if (mNotificationManager != null) {
                mNotificationManager.cancel(590795);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HideIncomingCallNotifications", e);
        }
    }

    public final void hidePhoneNotifications() {
        try {
            // Cleared before the cancel, so it is reset even if the notification manager is
            // unavailable.
            cancelPending = false;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService("notification");
            if (mNotificationManager != null) {
                mNotificationManager.cancel(6812697);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HidePhoneNotifications", e);
        }
    }

    // True while any of the app's screens or states that keep the app active is flagged.
    public final boolean hasActiveScreen() {
        if (contactsScreenVisible || callActivityOpen || callScreenVisible || appVisible || videoCallActive || conferenceActive || callRecording || dialpadVisible || incomingCallWaiting || screenOn || chatInboxOpen || recordingActive2 || contactsChanged || callFinishedFlag || callHeld || callHistoryOpen || callInProgress3 || AppConstants.screenVisible || autoAnswer || fcmWakeupPending || appInForeground || alarmActive || recordingActive) {
            return true;
        }
        return false;
    }

    public final boolean hasActiveSessions() {
        // With no stack there can be no session. Otherwise isInCall() is taken as a count, and any
        // positive value counts as active.
        if (sipStack == null) {
            return false;
        }
        int count = sipStack.isInCall();
        return count > 0;
    }

    public final int getActiveCallCount() {
        return isInteractive(false);
    }

    /**
     * Rebuilds the recents list off the UI thread. The result is never used, so callers only gain
     * the side effect.
     */
    public final class RecalculateRecentsTask extends AsyncTask<String, Void, String> {
        @Override
        public final String doInBackground(String... strArr) {
            try {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                // Must run before AppCore is used from this background thread.
                Initializer.ensureInitialized();
                // Cancellation is checked before and after the rebuild. A cancel that arrives
                // mid-rebuild does not interrupt it.
                if (isCancelled()) {
                    return null;
                }
                AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);
                if (isCancelled()) {
                    return null;
                }
                return "ok";
            } catch (Throwable e) {
                AppCore.getInstance().logException(2, "phone RecalculateRecents doInBackground", e);
                // Failures are logged and still report "ok", the same as success.
                return "ok";
            }
        }

        @Override
        public final void onPostExecute(String str) {
        }

        @Override
        public final void onPreExecute() {
        }
    }
}
