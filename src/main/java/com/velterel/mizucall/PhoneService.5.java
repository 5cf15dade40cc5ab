package com.velterel.mizucall;

import android.annotation.SuppressLint;
import android.app.Service;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.appcompat.widget.h_2;

import app.tasks.AppConstants;
import app.tasks.Initializer;
import app.tasks.SipSession;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.ui.AppCore;

/**
 * Much call and registration state is kept in static fields so other classes can read it. instance
 * refers to the running service.
 */
public class PhoneService extends Service {
    public static String accountUser = "";
    public static volatile boolean contactsChanged;
    public static volatile boolean recordingActive;
    public static volatile boolean videoCallActive;
    public static volatile boolean sipStackStarted;
    public static volatile boolean appVisible;
    public static volatile boolean accountsChanged;
    public static int mediaSessionId;
    public static List<List<String>> pendingEventBatches = new ArrayList<>();
    public static List<List<String>> cachedContactLists = new ArrayList<>();
    public static String currentCallId;
    public static volatile boolean callLogDirty;
    public static long lastWakeTime;
    public static boolean firstRun;
    public static String lastStatusText;
    public static String displayedName;
    public static int chatUnread;
    public static volatile int connectionState;
    public static boolean backgroundMode;
    public static boolean callInProgress2;
    public static PhoneService instance;
    public static String lastCaller2;
    public static int lastCallState;
    public static boolean callLogActive;
    public static boolean natTraversal;
    public static boolean callLogUpdated;
    public static HashMap<Integer, List<String>> callInfoById;
    public static volatile boolean sipStackStartRequested;
    public static long lastActivityTime;
    public static long primaryEventTime;
    public static long secondaryEventTime;
    public static int idleOopCount;
    public static int idleOopLimit;
    public static int callInterruptedFlag;
    public static long lastOopTime;
    public static Bitmap notificationIcon;
    public static long lastCheckTime2;
    public static long timerRunCount;

    public int attempts = 0;
    public String displayName = "";
    public int sipErrorCode = -5;
    public String displayedStatus = "";
    public String callerTag = "";
    public int creditCount = 0;
    public boolean autoStart = true;
    public int idleTimeoutSec = 600;
    public long lastRestartTime = 0L;
    public int failureCount = 0;
    public int answeredCount = 0;
    public int errorCount = 0;
    public boolean callEnded = false;
    public boolean callInProgressFlag = false;
    public SipStack sipStack = null;
    public int audioMode = -1;
    public boolean restartRequested = false;
    public int activeLines = 0;
    public ScreenStateReceiver presenceReceiver = null;
    public boolean deferForeground = false;
    public boolean inBackground = false;
    public boolean deviceIdle = false;
    public long lastActivityMillis = 0L;
    public boolean enabled = true;
    public long lastRestartTime2 = 0L;
    public PowerManager powerManager = null;
    public long callStartTime = 0L;

    /**
     * Errors are logged and "ok" is still returned. Only cancellation returns null.
     */
    public final class RecalculateRecentsTask extends AsyncTask<String, Void, String> {
        @Override
        public final String doInBackground(String... params) {
            try {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                Initializer.init();
                // Cancellation is checked around the long recalculation so a cancelled task stops
                // early.
                if (isCancelled()) {
                    return null;
                }
                AppCore.getInstance().recalculateRecents(MyApplication.appContext, true, false);
                if (isCancelled()) {
                    return null;
                }
            } catch (Throwable th) {
                AppCore.getInstance().logError(2, "phone RecalculateRecents doInBackground", th);
            }
            return "ok";
        }

        @Override
        public final void onPostExecute(String result) {
        }

        @Override
        public final void onPreExecute() {
        }
    }

    public final void startSipStackAndRegister(boolean force, String reason) {
        try {
            AppCore.getInstance().logEvent("EVENT, phoneservice StartSipStackAndRegister because " + reason + " (" + AppConstants.boolToString(force) + " / " + AppConstants.boolToString(isStackActive()) + " / " + Long.toString(SystemClock.elapsedRealtime() - lastOopTime) + ")", 5);
            // h_2.u is used only when h_2.r is empty.
            String str = h_2.r.length() < 1 ? h_2.u : h_2.r;
            accountUser = str;
            // A running stack is never restarted while sessions are active, not even when force is
            // set.
            if (sipStack != null && hasActiveSessions()) {
                AppCore.getInstance().logEvent("EVENT, phoneservice SipStack started c, skip StartSipStackAndRegister because in call", 5);
                return;
            }
            // A lastOopTime recorded less than 7000 ms ago forces a restart even when the caller
            // did not ask for one. It is cleared again at the restart below.
            if (!force && lastOopTime != 0 && SystemClock.elapsedRealtime() - lastOopTime < 7000) {
                force = true;
            }
            if (!force) {
                if (sipStack == null || !isStackActive()) {
                    force = true;
                }
            }
            if (force) {
                initService();
                this.autoStart = true;
                this.lastRestartTime = SystemClock.elapsedRealtime();
                this.audioMode = -1;
                lastOopTime = 0;
                if (this.sipStack != null) {
                    try {
                        SipSession engine = this.sipStack.engine;
                        // keepRegistration is called only when the engine reports unchanged
                        // credentials. On changed credentials, or with no engine, the stop goes
                        // ahead without it.
                        if (engine != null && !engine.hasCredentialsChanged(h_2.t, accountUser)) {
                            AppCore.getInstance().logEvent("EVENT, credentials not changed " + h_2.t + " / " + accountUser, 5);
                            this.sipStack.engine.keepRegistration();
                        } else {
                            AppCore.getInstance().logEvent("EVENT, credentials changed " + h_2.t + " / " + accountUser, 5);
                        }
                    } catch (Throwable ignored) {
                    }
                    AppCore.getInstance().logEvent("EVENT, stopping sipstack a", 5);
                    try {
                        this.sipStack.stop(true);
                    } catch (Throwable ignored) {
                    }
                    sipStackStarted = false;
                    try {
                        SipStack oldStack = this.sipStack;
                        // The old engine is waited on with waitFor(2000) before a new SipStack is
                        // built, and failures here are only logged.
                        try {
                            SipSession engine = oldStack.engine;
                            if (engine != null) {
                                engine.waitFor(2000);
                            }
                        } catch (Throwable th) {
                            oldStack.logMessage(2, "SIPStack WaitFor");
                        }
                    } catch (Throwable ignored) {
                    }
                    sipStackStarted = false;
                }
                this.lastRestartTime2 = 0L;
                this.callInProgressFlag = false;
                AppCore.getInstance().logEvent("EVENT, starting sipstack a", 5);
                this.sipStack = new SipStack(getApplicationContext());
                // Profile headers are applied before start.
                setProfileHeaders(-1);
                this.sipStack.start();
            } else {
                AppCore.getInstance().logEvent("EVENT, sipstack no need to (re)start", 5);
            }
            AppCore.getInstance().setBoolean("isfirstrun", false);
            if (AppCore.getInstance().verify(false)) {
                AppCore.getInstance().onVerified();
            } else {
                AppCore.getInstance().onVerifyFailed("ret " + Integer.toString(AppCore.verifyResult));
            }
            // Set even when no restart happened and when verification failed.
            sipStackStarted = true;
            sipStackStartRequested = false;
            AppCore.getInstance().logEvent("EVENT, phoneservice SipStack started b, StartSipStackAndRegister exec", 5);
            if (this.sipStack != null && this.sipStack.engine != null) {
                mediaSessionId = this.sipStack.engine.getSessionId();
            }
            // Accounts are registered only after a restart; a stack that was left running is not
            // re-registered.
            if (force) {
                callRegisterEx();
            }
        } catch (Throwable th) {
            AppCore.getInstance().logError(3, "phoneservice SipStack start", th);
        }
    }

    /**
     * Does nothing when no stack exists. Settings are saved before stop, and each step's failure
     * is logged without blocking the rest.
     */
    public final void stopSipStack() {
        try {
            if (this.sipStack != null) {
                try {
                    releaseCallResources();
                    hidePhoneNotifications();
                    AppCore.getInstance().logEvent("EVENT, phoneservice StopSipStack API_SaveSettings", 4);
                    SipStack stack = this.sipStack;
                    try {
                        SipSession engine = stack.engine;
                        if (engine != null) {
                            engine.saveSettings(1);
                        }
                    } catch (Throwable th) {
                        stack.logMessage(2, "SIPStack SaveSettings");
                    }
                } catch (Throwable th2) {
                    AppCore.getInstance().logError(2, "phoneservice StopSipStack a", th2);
                }
                try {
                    AppCore.getInstance().logEvent("EVENT, stopping sipstack c", 5);
                    this.sipStack.stop(true);
                } catch (Throwable th3) {
                    AppCore.getInstance().logError(2, "phoneservice StopSipStack b", th3);
                }
                // Cleared even when stop threw, so the next start builds a fresh stack.
                this.sipStack = null;
                connectionState = 2;
                sipStackStarted = false;
            }
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "phoneservice StopSipStack", th);
        }
    }

    /**
     * Works through the static instance, not this object, and only logs when the instance, stack
     * or engine is missing.
     */
    public final void acceptPresenceRequest(String number, String name, String company, String email) {
        try {
            if (instance == null) {
                AppCore.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance is NULL");
            } else if (instance.sipStack == null) {
                AppCore.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance.sipStack is NULL");
            } else if (instance.sipStack.engine == null) {
                AppCore.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance.sipStack.phone is NULL");
            } else {
                if (instance.sipStack.engine.presence != null) {
                    // Presence is accepted only when the engine has a presence part, but the
                    // contact step below runs either way.
                    instance.sipStack.engine.acceptPresence(number);
                }
                // A contact is saved only with "savetocontacts" above 0, a name differing from the
                // number, and no existing contact name.
                if (AppCore.getInstance().getInt("savetocontacts", 0, false) > 0 && !name.equals(number)) {
                    String contactRef = Call.getContactName(number, false);
                    if (contactRef == null || contactRef.length() < 1) {
                        AppCore.getInstance().log(4, "EVENT, Create new contact on NEWUSER event: " + number + "; name: " + name);
                        if (TabAct.instance == null) {
                            AppCore.getInstance().log(2, "ERROR,PresenceRequest save contact TabAct instance is NULL");
                        } else {
                            TabAct.instance.saveNewContactWithName(number, name, company, email);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            AppCore.getInstance().logError(2, "phoneservice AcceptPresenceRequest", th);
        }
    }

    public final void addToCallLog(String number, String type, String recordingFile, long duration, int callId) {
        try {
            // A null currentCallId becomes empty so the name fallbacks below work on a non-null
            // string.
            if (currentCallId == null) {
                currentCallId = "";
            }
            String str = currentCallId;
            AppCore.getInstance().log(5, "EVENT, phoneservice AddToCallLog init " + number + " / " + type);
            // The deferred foreground restart runs once, and the flag is cleared after it.
            if (this.deferForeground) {
                restartInForegroundMode("from Call Finished");
                this.deferForeground = false;
            }
            // The flag stays set when no stack exists, so the line is reconfigured on a later
            // call.
            if (natTraversal && !h_2.q) {
                if (sipStack == null) {
                    AppCore.getInstance().log(2, "ERROR, phoneservice AddToCallLog disable temporary voicerec: sipstack is NULL");
                } else {
                    sipStack.configureLine(0, 0);
                    natTraversal = false;
                }
            }
            callLogActive = true;
            // Nothing is logged unless h_2.L is a single character other than "3". Only "0" and
            // "1" also write the call-history entry further down.
            if (h_2.L != null && h_2.L.length() == 1 && !h_2.L.equals("3")) {
                // Variant 73 marks the call log disabled and returns before any entry is written.
                if (AppConstants.variant == 73) {
                    AppCore.getInstance().callLogDisabled = true;
                    return;
                }
                // Index 9 of the call info, when present and non-empty, replaces the name taken
                // from currentCallId. The entry is removed afterwards so it is used once.
                if (callInfoById != null && callId > 0 && callInfoById.get(Integer.valueOf(callId)) != null && callInfoById.get(Integer.valueOf(callId)).get(9) != null && callInfoById.get(Integer.valueOf(callId)).get(9).length() > 0) {
                    str = callInfoById.get(Integer.valueOf(callId)).get(9);
                }
                try {
                    if (callInfoById != null) {
                        callInfoById.remove(Integer.valueOf(callId));
                    }
                } catch (Throwable th) {
                    try {
                        AppCore.getInstance().logError(3, "phoneservice AddToCallLog inner EP", th);
                    } catch (Throwable th2) {
                        AppCore.getInstance().logError(3, "phoneservice AddToCallLog", th2);
                        return;
                    }
                }
                AppCore.getInstance().getInt("successfulcalls", 0, false);
                AppCore.getInstance().logEvent("EVENT, phoneservice CDR added; AddToCallLog(); number: " + number + "; name: " + str + "; type: " + type + "; recording filename: " + recordingFile + "; duration: " + duration, 5);
                if (number != null && number.length() > 0) {
                    // lastWakeTime is used for one entry and then cleared. Without it, the current
                    // time is stored.
                    long wallClockTime = lastWakeTime;
                    if (wallClockTime <= 0) {
                        wallClockTime = AppCore.currentTime();
                    }
                    lastWakeTime = 0L;
                    // Calls longer than 10 s set callInProgress2, which triggers onCallCompleted
                    // at the end.
                    if (duration > 10) {
                        callInProgress2 = true;
                    }
                    String durTime = "";
                    try {
                        // For example, 125 s gives "02:05", 0 gives "00:00" and 600 gives "10:00".
                        // From 100 minutes on, the minutes are printed in full without padding.
                        long minutes = duration / 60;
                        long seconds = duration % 60;
                        if (minutes < 10) {
                            durTime = "0";
                        }
                        durTime = minutes == 0 ? durTime + "0:" : durTime + Long.toString(minutes) + ":";
                        if (seconds < 10) {
                            durTime = durTime + "0";
                        }
                        durTime = durTime + Long.toString(seconds);
                    } catch (Throwable th) {
                        AppCore.getInstance().logError(3, "phoneservice AddToCallLog calc duration", th);
                    }
                    if (recordingFile == null) {
                        recordingFile = "";
                    }
                    List<String> ownAccount = AppCore.getInstance().getActiveAccount();
                    String ownName = "";
                    if (ownAccount != null && ownAccount.size() > 0 && ownAccount.get(0) != null && ownAccount.get(0).length() > 0) {
                        // Index 6 holds the display name and takes priority over the account name
                        // at index 0. The list must hold at least seven elements.
                        String ownDispName2 = ownAccount.get(6);
                        if (ownDispName2 == null) {
                            ownDispName2 = "";
                        }
                        String ownAccName = ownAccount.get(0);
                        if (ownAccName == null) {
                            ownAccName = "";
                        }
                        if (ownDispName2.length() > 0) {
                            ownName = ownDispName2;
                        } else if (ownAccName.length() > 0) {
                            ownName = ownAccName;
                        }
                        // Only a name with '@' after its first character is shortened.
                        if (ownName.indexOf("@") > 0) {
                            List<String> accountNames = new ArrayList<>();
                            if (AppCore.accounts != null) {
                                for (int i = 0; i < AppCore.accounts.size(); i++) {
                                    String accName = AppCore.accounts.get(i).get(0);
                                    if (accName != null && accName.length() > 0) {
                                        if (accName.indexOf("@") > 0) {
                                            accName = accName.substring(0, accName.indexOf("@"));
                                        }
                                        accountNames.add(accName);
                                    }
                                }
                            }
                            // Strip the domain only when the account names stay unique without it
                            if (accountNames.size() > 0 && new HashSet<>(accountNames).size() == accountNames.size()) {
                                ownName = ownName.substring(0, ownName.indexOf("@"));
                            }
                        }
                    }
                    String numberId = Call.getContactId(number);
                    if (numberId == null || numberId.trim().length() < 1) {
                        // "-1" marks a number with no contact. The check below treats it as
                        // unknown and adds the number to displayedName.
                        numberId = "-1";
                    }
                    // Recents are updated only when the list already has entries, so an empty list
                    // never gets its first entry here.
                    if (pendingEventBatches != null && pendingEventBatches.size() > 0) {
                        List<String> eventData = new ArrayList<>();
                        String recentName = (str == null || str.length() < 1) ? number : str;
                        eventData.add(0, recentName);
                        eventData.add(1, number);
                        eventData.add(2, Long.toString(wallClockTime));
                        eventData.add(3, type);
                        // Keep only the leading digits of the current time
                        long time34 = AppCore.currentTime();
                        // The result keeps the first four digits of the time for any value from
                        // 10000 up to 13 digits, e.g. 1234567890123 / 1000000000 = 1234 and
                        // 1234567890 / 1000000 = 1234. The default of 1000 stays only when the
                        // time is 9999 or less, and a 14-digit value would keep five digits.
                        long time3_adjusted = 1000;
                        if (time34 > 999999999999L) {
                            time3_adjusted = time34 / 1000000000;
                        } else if (time34 > 99999999999L) {
                            time3_adjusted = time34 / 100000000;
                        } else if (time34 > 9999999999L) {
                            time3_adjusted = time34 / 10000000;
                        } else if (time34 > 999999999) {
                            time3_adjusted = time34 / 1000000;
                        } else if (time34 > 99999999) {
                            time3_adjusted = time34 / 100000;
                        } else if (time34 > 9999999) {
                            time3_adjusted = time34 / 10000;
                        } else if (time34 > 999999) {
                            time3_adjusted = time34 / 1000;
                        } else if (time34 > 99999) {
                            time3_adjusted = time34 / 100;
                        } else if (time34 > 9999) {
                            time3_adjusted = time34 / 10;
                        }
                        eventData.add(4, Long.toString(time3_adjusted));
                        eventData.add(5, numberId);
                        // At most one earlier entry is removed, the first whose number (index 1)
                        // or name (index 0) matches case-insensitively, before the new entry goes
                        // to the front. Each stored entry must therefore hold at least two
                        // elements.
                        for (int i = 0; i < pendingEventBatches.size(); i++) {
                            if (pendingEventBatches.get(i) != null && (pendingEventBatches.get(i).get(1).equalsIgnoreCase(number) || (recentName.length() > 0 && pendingEventBatches.get(i).get(0).equalsIgnoreCase(recentName)))) {
                                pendingEventBatches.remove(i);
                                break;
                            }
                        }
                        pendingEventBatches.add(0, eventData);
                        AppCore.getInstance().saveRecents();
                    }
                    if (h_2.L.equals("0") || h_2.L.equals("1")) {
                        List<String> cdData = new ArrayList<>();
                        String cName = (str == null || str.length() < 1) ? Call.getContactName(number, false) : str;
                        cdData.add(0, (cName == null || cName.length() < 1) ? number : cName);
                        cdData.add(1, number);
                        cdData.add(2, Long.toString(wallClockTime));
                        cdData.add(3, type);
                        cdData.add(4, durTime);
                        cdData.add(5, recordingFile);
                        cdData.add(6, ownName);
                        cachedContactLists.add(0, cdData);
                        // Trimming starts only once the list passes 1500 entries and then cuts it
                        // back to 500, so removal runs rarely. New entries go in at index 0, so
                        // the oldest ones are the ones dropped.
                        if (cachedContactLists.size() > 1500) {
                            while (cachedContactLists.size() > 500) {
                                cachedContactLists.remove(cachedContactLists.size() - 1);
                            }
                        }
                        callLogDirty = true;
                        AppCore.getInstance().setString("recalc_search_ct", "true");
                    }
                    boolean skipEvent = false;
                    if (numberId.trim().length() < 1 || numberId.equals("-1")) {
                        String[] list = null;
                        // displayedName is a comma-separated list. A number is appended only if no
                        // item matches it case-insensitively.
                        if (displayedName != null && displayedName.length() > 0) {
                            list = displayedName.split(",");
                        }
                        if (list != null) {
                            int i = 0;
                            while (true) {
                                if (i >= list.length) {
                                    break;
                                } else if (list[i].equalsIgnoreCase(number)) {
                                    skipEvent = true;
                                    break;
                                } else {
                                    i++;
                                }
                            }
                        }
                        if (!skipEvent) {
                            if (displayedName.length() <= 0) {
                                displayedName = number;
                            } else {
                                displayedName += "," + number;
                            }
                            firstRun = false;
                            lastStatusText = number;
                        }
                    }
                    // Only type "2" raises the call notification.
                    if (type.equals("2")) {
                        putCallNotifications(str, number);
                    }
                    new RecalculateRecentsTask().execute("");
                    callLogUpdated = true;
                    if (callInProgress2) {
                        AppCore.getInstance().onCallCompleted(Call.getContactId(number));
                    }
                    AppCore.getInstance().log(5, "EVENT,phoneservice AddToCallLog finished");
                }
            }
        } catch (Throwable th4) {
            AppCore.getInstance().logError(3, "phoneservice AddToCallLog", th4);
        }
    }

    /**
     * Called when TrimMemory callback received
     */
    public final void trimMemory(int level, String type) {
        try {
            // These are the ComponentCallbacks2 levels RUNNING_LOW (10), RUNNING_CRITICAL (15) and
            // COMPLETE (80). Other levels are ignored.
            if (level == 10 || level == 15 || level == 80) {
                if (AppConstants.lastEventElapsed == 0L || SystemClock.elapsedRealtime() - AppConstants.lastEventElapsed > 5 * 60 * 1000) {
                    // Backoff grows by five minutes per restart. After the first restart the next
                    // needs more than 5 min, after the second more than 10, and so on.
                    if (lastCheckTime2 == 0L || SystemClock.elapsedRealtime() - lastCheckTime2 > timerRunCount * 5 * 60 * 1000) {
                        // Restarts only with no active sessions, and only while the screen is off
                        // or getTimeoutMs() is below 1.
                        if (!this.hasActiveSessions() && (!isScreenOn() || getTimeoutMs() < 1)) {
                            if (!AppConstants.isRestartBlocked()) {
                                lastCheckTime2 = SystemClock.elapsedRealtime();
                                timerRunCount += 1L;
                                AppCore.getInstance().log(2, "WARNING, Restarting SipStack because TRIM_MEMORY received from: " + type + " " + Integer.toString(level) + " " + Long.toString(timerRunCount));
                                this.restartSipStack();
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            AppCore.getInstance().logError(4, "phoneservice TrimMemory", th);
        }
    }

    public final void callRegisterEx() {
        // Returns without registering unless lastCallState is at least 1 or two or more accounts
        // exist. lastCallState is reset to 0 after each run.
        if (lastCallState < 1 && AppCore.getAccountCount() < 2) {
            return;
        }
        try {
            String accountDataString = "";
            if (AppCore.accounts != null) {
                for (int i = 0; i < AppCore.accounts.size(); i++) {
                    List<String> account = AppCore.accounts.get(i);
                    // Accounts whose element 7 is "false" are left out of registration.
                    if (account != null && account.size() >= 3 && !account.get(7).equals("false")) {
                        String disp = account.get(5);
                        if (disp == null) {
                            disp = "";
                        }
                        String user = account.get(11);
                        String dom = account.get(4);
                        String expire = account.get(8);
                        String pwd = account.get(9);
                        String ha1 = account.get(10);
                        String accountName = account.get(0);
                        if (pwd == null) {
                            pwd = "";
                        }
                        if (ha1 == null) {
                            ha1 = "";
                        }
                        if (accountName == null) {
                            accountName = "";
                        }
                        // An empty expiry falls back to the stored "registerinterval" setting.
                        if (expire == null || expire.length() < 1) {
                            expire = AppCore.getInstance().getString("registerinterval", false);
                        }
                        // Accounts with no user (index 11) or no domain (index 4) are skipped.
                        if ((user != null && user.length() > 0) && dom != null && dom.length() > 0) {
                            if (accountDataString.length() > 0) {
                                accountDataString = accountDataString + ";";
                            }
                            // Each account becomes seven comma-separated fields, and accounts are
                            // joined with ';'. For example,
                            // "d,100,host,300,pw,,acc1;d2,200,host,300,pw2,,acc2". A field
                            // containing ',' or ';' would shift every field after it.
                            accountDataString = accountDataString + disp + "," + user + "," + dom + "," + expire + "," + pwd + "," + ha1 + "," + accountName;
                        }
                    }
                }
            }
            if (accountDataString != null && accountDataString.length() > 0 && sipStack != null) {
                AppCore.getInstance().log(3, "EVENT, CallRegisterEx: API_RegisterEx exec GUI");
                if (sipStack.engine != null) {
                    sipStack.engine.registerEx(accountDataString);
                }
            } else {
                AppCore.getInstance().log(3, "EVENT, API_RegisterEx NO accounts found");
            }
            lastCallState = 0;
        } catch (Throwable th) {
            AppCore.getInstance().logError(4, "phoneservice CallRegisterEx", th);
        }
    }

    @SuppressLint("NewApi")
    public final int evaluateRestartWindow(long windowMs) {
        int activityResult;
        // Reason codes: 1 and 2 recent events, 6 window expired, 7 inside window, 10 no event recorded
        if (primaryEventTime != 0L && SystemClock.elapsedRealtime() - primaryEventTime >= 0L
                && SystemClock.elapsedRealtime() - primaryEventTime < windowMs) {
            idleOopCount = 1;
            activityResult = 1;
        } else if (secondaryEventTime != 0L && SystemClock.elapsedRealtime() - secondaryEventTime >= 0L
                && SystemClock.elapsedRealtime() - secondaryEventTime < windowMs) {
            idleOopCount = 2;
            activityResult = 1;
        } else if (lastActivityTime != 0L) {
            if (SystemClock.elapsedRealtime() - lastActivityTime >= 0L) {
                if (SystemClock.elapsedRealtime() - lastActivityTime > windowMs) {
                    activityResult = -1;
                    idleOopCount = 6;
                } else {
                    idleOopCount = 7;
                    activityResult = 1;
                }
            } else {
                // A lastActivityTime later than now counts as no reading, the same as a zero.
                activityResult = 0;
            }
        } else {
            activityResult = 0;
        }
        if (activityResult > 0) {
            idleOopLimit = 0;
            // Recent activity is overridden to 0 when neither interactive check reports 1 (limit
            // 11).
            if (isInteractive(false) == 0 && isInteractive(true) == 0) {
                idleOopLimit = 11;
                return 0;
            }
        } else if (activityResult == 0) {
            idleOopCount = 10;
            // With no usable time, the interactive state alone decides the result.
            return isInteractive(false);
        } else {
            idleOopLimit = 0;
            // Expired activity is overridden to 0 when both interactive checks report 1 (limit
            // 12).
            if (isInteractive(false) == 1 && isInteractive(true) == 1) {
                idleOopLimit = 12;
                return 0;
            }
        }
        return activityResult;
    }
}
