package com.velterel.mizucall;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import androidx.appcompat.widget.ConfigValues;
import app.tasks.AppConstants;
import app.tasks.SipSession;
import com.lanmelio.mizudroid.sipstack.SipStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import libversion.LibraryVersion;
import app.ui.AppCore;
import app.ui.WorkerThread;
import permission.PermissionHelper;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import app.notify.Notifications;
import app.tasks.Initializer;
import app.ui.InitiateApiCallRunnable;
import app.ui.LogHandler;
import app.ui.PhoneFragment;
import app.util.ErrorReporter;
import java.util.HashSet;
import p.CompatNotification;

/**
 * Started background service that holds the SIP stack and parses its notifications. Most state
 * (call, registration and UI state) is kept in static fields so that other classes can read it;
 * these keep their values while the process lives, so they persist across stop and restart of the
 * service and across service instances. Screens and activities read and set the static flags that
 * record which screens and call states are active, and the service reads them to pick where UI
 * output goes and whether the app counts as active; below API 20, isScreenOn decides visibility
 * from these flags. The timer cycle reads many of these flags and timestamps, and resets most of
 * them once it has acted on them. Instance fields start fresh with each new service object: they
 * are the service's own counters, most of them counted in timer cycles. instance points to the
 * running service and is cleared in onDestroy.
 */
public class PhoneService extends Service {
    /**
     * The stack this service drives. startSipStackAndRegister, restartSipStack, initiateApiCall
     * and the two restart paths in onTimerCycle replace it with a new SipStack, and stopSipStack
     * sets it to null. Many readers copy it into a local first because a later step may replace
     * it.
     */
    public SipStack sipStack = null;
    /**
     * Handle on the worker that is started 3 s into the timer and started again by sendLog when
     * WorkerThread.running is false. Stopping the old worker only raises the static
     * WorkerThread.stopRequested flag and drops this reference.
     */
    public volatile WorkerThread logWorker = null;
    /**
     * Counts ticks that took the idle branch of mainTimer. When it passes 500 it is zeroed and the
     * stop-service check runs, so that check happens once per 501 idle ticks, roughly five minutes
     * at the 600 ms idle delay. initService also zeroes it.
     */
    public int idleTickCount = 0;
    /**
     * Handler that runs mainTimer. startMainTimer creates it when it is missing, and each tick
     * reads it into a local before re-posting, so a null handler ends the tick chain.
     */
    public Handler handler = null;
    /**
     * elapsedRealtime of the first tick after startMainTimer, with 0 meaning not yet set. The
     * one-time setup waits until 3000 ms past this value, and both startMainTimer and onDestroy
     * put it back to 0.
     */
    public long timerStartMs = 0;
    public long timerBaseMs = 0;
    /**
     * elapsedRealtime deadline for a deferred registration refresh. 0 means none and 1 means
     * already used. Any larger value fires on the first active-stack tick that finds it in the
     * past by less than 90 seconds, with no call and no busy state, and is then set to 1.
     */
    public long delayedRegisterAtMs = 0;
    /**
     * One-shot log guards for the first tick, the first skipped tick and the first tick that finds
     * a stack without a start request. startMainTimer sets all three back to true, and a
     * timer-driven stack start clears the last two.
     */
    public boolean firstRunLogPending = true;
    public boolean skipLogPending = true;
    public boolean firstStartLogPending = true;
    /**
     * elapsedRealtime of the last 'sipStack is null' log line; the timer writes that line at most
     * once per 10 seconds.
     */
    public long lastStackNullLogMs = 0;
    /**
     * Main loop of the service, which re-posts itself on handler after every run. A tick may
     * return early with a 200 ms delay when settings are open, the user was just active or a
     * suppress request is pending. Otherwise it drains queued notifications, starts the stack on
     * request, runs onTimerCycle, performs the one-time setup and switches the stack between
     * active and idle. A Throwable is logged and the loop retries after 2 s instead of stopping.
     */
    public Runnable mainTimer = new Runnable() {
        // Delay before the next tick: 100 ms after a full tick, 200 ms after an early return, 600
        // ms while the idle branch runs, and 2000 ms after an exception. It is a field of the
        // Runnable, so a value set in one tick stays until a later tick overwrites it.
        public int delayMs = 100;

        @Override
        public void run() {
            try {
                if (firstRunLogPending) {
                    firstRunLogPending = false;
                    AppCore.getInstance().log(5, "EVENT, phoneservice timer first run");
                }
                // Sets both timestamps on the first tick of this chain; the 3 s one-time setup
                // below measures from timerStartMs.
                if (timerStartMs == 0) {
                    timerStartMs = SystemClock.elapsedRealtime();
                    timerBaseMs = timerStartMs;
                }
                // Defer everything while the settings screen is open.
                if (inSettings) {
                    if (skipLogPending) {
                        skipLogPending = false;
                        AppCore.getInstance().log(5, "EVENT, phoneservice timer ret run because in settings");
                    }
                    // The suppress mark is dropped here, so it cannot cause one more skipped tick
                    // after settings close.
                    suppressStartMs = 0;
                    delayMs = 200;
                    handler.postDelayed(this, delayMs);
                    return;
                }

                // Skip this tick shortly after user activity or a suppress request, unless a stack start is pending.
                boolean userActive = false;
                // A pending stack start bypasses both activity checks, so a start request is
                // handled on the next tick even while the user is interacting.
                if (!sipStackStartRequested) {
                    if (lastActivityTime != 0) {
                        // Example: lastActivityTime set 60 ms ago gives dt 60, inside the 0 to 99
                        // ms window, so this tick is skipped. A negative dt counts as no activity.
                        long dt = SystemClock.elapsedRealtime() - lastActivityTime;
                        if (dt < 100 && dt >= 0) userActive = true;
                    }
                    if (!userActive) {
                        // A suppress mark skips ticks for up to 149 ms after suppressStartMs, with
                        // the same rule for a negative difference.
                        if (suppressStartMs != 0) {
                            long ds = SystemClock.elapsedRealtime() - suppressStartMs;
                            if (ds < 150 && ds >= 0) userActive = true;
                        }
                    }
                }
                if (userActive) {
                    if (skipLogPending) {
                        skipLogPending = false;
                        // The reason is computed again only for the log line. When both windows
                        // hold, the suppress reason wins because it is checked first.
                        String reason;
                        if (suppressStartMs != 0 && SystemClock.elapsedRealtime() - suppressStartMs < 150 && SystemClock.elapsedRealtime() - suppressStartMs >= 0)
                            reason = "supress";
                        else if (lastActivityTime != 0 && SystemClock.elapsedRealtime() - lastActivityTime < 100 && SystemClock.elapsedRealtime() - lastActivityTime >= 0)
                            reason = "useractivity";
                        else
                            reason = "unknown";
                        AppCore.getInstance().log(5, "EVENT, phoneservice timer ret run because " + reason);
                    }
                    // Clearing the suppress mark means one request causes at most one skipped
                    // tick.
                    suppressStartMs = 0;
                    delayMs = 200;
                    handler.postDelayed(this, delayMs);
                    return;
                }

                // ── Drain incoming event queue from AppCore ────────────────────
                if (AppCore.eventQueue.size() > 0) {
                    synchronized (AppCore.eventQueue) {
                        for (int i = 0; i < AppCore.eventQueue.size(); i++) {
                            pendingEvents.add(AppCore.eventQueue.get(i));
                        }
                        AppCore.eventQueue.clear();
                    }
                    // pendingEvents is a static scratch list. It is emptied right after
                    // receiveNotifications, so a batch is not processed twice.
                    if (pendingEvents.size() > 0) {
                        receiveNotifications(pendingEvents);
                        pendingEvents.clear();
                    }
                }
                // ── Start the SIP stack when requested ─────────────────────────
                if (sipStackStartRequested) {
                    // Start the stack, unless it was started moments ago and still exists
                    if (lastSipStackStartMs == 0 || (SystemClock.elapsedRealtime() - lastSipStackStartMs >= 2000) || SystemClock.elapsedRealtime() - lastSipStackStartMs < 0 || sipStack == null) {
                        AppCore.getInstance().log(5, "EVENT, starting sipstack");
                        startSipStackAndRegister(false, "phoneservicestart");
                        skipLogPending = false; firstStartLogPending = false;
                        // lastSipStackStartMs is an instance field, so a new service object starts
                        // the stack on its first request whatever an earlier object did. Example:
                        // a second request 1500 ms after a start, with the stack still present, is
                        // only logged.
                        lastSipStackStartMs = SystemClock.elapsedRealtime();
                    } else {
                        AppCore.getInstance().log(5, "EVENT, skip starting sipstack because recently started");
                    }
                    // The request flag is cleared in both branches, so a request refused as too
                    // recent is not retried; a new request has to be raised.
                    sipStackStartRequested = false;
                } else if (sipStack == null) {
                    // Stack is missing without a start request: log it at most every 10 seconds
                    if (AppCore.getInstance().exitTime != 0
                            && (SystemClock.elapsedRealtime() - AppCore.getInstance().exitTime < 10800000)
                            && SystemClock.elapsedRealtime() - AppCore.getInstance().exitTime >= 0) {
                        // Within three hours of that time nothing is logged
                    } else if (lastStackNullLogMs == 0
                            || SystemClock.elapsedRealtime() - lastStackNullLogMs > 10000) {
                        lastStackNullLogMs = SystemClock.elapsedRealtime();
                        AppCore.getInstance().log(5, "EVENT, needsipstackstart is false while sipStack is null");
                    }
                } else if (firstStartLogPending) {
                    firstStartLogPending = false;
                    AppCore.getInstance().log(5, "EVENT, sipstack is not null on first start");
                }
                // ── Fallback: if the call activity hasn't appeared after 1.2s, show a notification ──
                if (callActivityPendingSince != 0
                        && (SystemClock.elapsedRealtime() - callActivityPendingSince > 1200)
                        && (SystemClock.elapsedRealtime() - callActivityPendingSince < 12000)
                        && pendingCallerName.length() > 0) {
                    // The pending mark is cleared before posting, so the fallback fires once per
                    // launch. The incoming-call branch of processNotifications sets it when it
                    // started the call activity by intent with launchMode below 1, and
                    // pendingCallerName holds the number to show.
                    callActivityPendingSince = 0;
                    notificationFallbackTime = SystemClock.elapsedRealtime();
                    AppCore.getInstance().log(5, "EVENT, call activity was not started. displaying notification instead");
                    sendNotification(getAppName(), "Incoming call from " + pendingCallerName);
                    pendingCallerName = "";
                }
                // ── Run the main timer cycle ──
                onTimerCycle();
                // Back to the normal delay; the idle branch below may raise it to 600 for this
                // tick.
                delayMs = 100;
                // ── Once, 3 seconds after the timer started: restart the WorkerThread & register the contacts listener ──
                if (!initialSetupDone && (SystemClock.elapsedRealtime() - timerStartMs > 3000)) {
                    initialSetupDone = true;
                    // skipRestart is a static one-shot. When it is set, the current worker is kept
                    // for this setup and the flag is cleared, so the next service object starts a
                    // new worker.
                    if (!skipRestart) {
                        try {
                            if (logWorker != null) {
                                WorkerThread.stopRequested = true;
                                logWorker = null;
                            }
                        } catch (Throwable ignored) { }
                        logWorker = null;
                        // Unless skipRestart was set, a new worker is created here after the old
                        // one was asked to stop through the static flag.
                        logWorker = new WorkerThread(instance, false, 10);
                        logWorker.start();
                    } else {
                        skipRestart = false;
                    }
                    // AppCore hears that the service started only after the worker exists. The
                    // contacts observer needs READ_CONTACTS, and onDestroy unregisters it again.
                    AppCore.getInstance().onServiceStarted();
                    if (PermissionHelper.checkPermission(MyApplication.appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                        AppCore.getInstance().registerContactsObserver();
                    else
                        AppCore.getInstance().log(4, "EVENT, phoneservice MainTimerTask: skip Contact DB change listener registration, because permission not yet granted");
                }
                // ── SIP switch active/idle logic based on screen state ──────────
                if (sipStack != null) {
                    // A user activity of -1 counts as none, so the screen being on alone
                    // does not keep the stack active.
                    if ((isScreenOn() && getRecentUserActivity() != -1) || isInCall()) {
                        // Screen is visible or a call is in progress → switch to active
                        if (sipStack.setIdle(false)) {
                            // Stamping lastActivityTime feeds both the skip check at the top of
                            // the tick and getUserActivity, which then sees activity inside its
                            // window.
                            lastActivityTime = SystemClock.elapsedRealtime();
                            AppCore.getInstance().log(5, "EVENT, switching active because screen: " + (isScreenOn() ? "true" : "false") + " usr: " + Integer.toString(getRecentUserActivity()) + " act " + Long.toString(SystemClock.elapsedRealtime() - lastActivityTime) + " incall: " + (isInCall() ? "true" : "false") + " interactiveoop: " + Integer.toString(interactiveOopCount) + " idleoop: " + Integer.toString(idleOopTotal) + " / " + Integer.toString(idleOopMax));
                        }
                    } else if ((!isScreenOn() || getRecentUserActivity() == -1) && !isInCall() && !AppConstants.isBusy()) {
                        // Screen is off and no call → switch to idle
                        if (sipStack.setIdle(true))
                            AppCore.getInstance().log(5, "EVENT, switching idle because screen: " + (isScreenOn() ? "true" : "false") + " usr: " + Integer.toString(getRecentUserActivity()) + " act " + Long.toString(SystemClock.elapsedRealtime() - lastActivityTime) + " incall: " + (isInCall() ? "true" : "false") + " interactiveoop: " + Integer.toString(interactiveOopCount) + " idleoop: " + Integer.toString(idleOopTotal) + " / " + AppConstants.intToString(idleOopMax));
                        // The 600 ms delay applies to every tick in this branch, whether or not
                        // setIdle changed anything.
                        delayMs = 600;
                        // ── Every 500 idle ticks: stop the service if FCM makes the background service unneeded ──
                        if (++idleTickCount > 500) {
                            idleTickCount = 0;
                            // serviceMode comes from the autostoponpush setting read in
                            // startMainTimer, and 0 turns this check off. The stop also needs
                            // backgroundEnabled, no flagged screen, the screen off and
                            // getRecentUserActivity() equal to -1.
                            if (serviceMode != 0 && backgroundEnabled && !hasActiveScreen() && !isScreenOn() && getRecentUserActivity() == -1) {
                                int runService = AppCore.getInstance().getIntSetting("runservice", -1, false);
                                int operationMode = AppCore.getInstance().getIntSetting("operation_mode", -1, false);
                                // Example: stopsrv_timer true, operation_mode 1, runservice -1 and
                                // serviceMode 2 pass, because -1 is below 1 with operation_mode 1.
                                // operation_mode 2 never passes. The stop goes ahead only when
                                // isServiceRequired(false) is false.
                                if (AppCore.getInstance().getBoolSetting("stopsrv_timer", false, false) && operationMode != 2
                                        && (serviceMode == 1 || runService == 0
                                                || (runService < 1 && operationMode == 1))
                                        && !AppCore.getInstance().isServiceRequired(false)) {
                                    AppCore.getInstance().log(2, "EVENT, Stop Service, because FCM is working and background service is not neededx");
                                    AppCore.getInstance().stopServiceWithReason(MyApplication.appContext, "StopServiceFromTimer", null);
                                }
                            }
                        }
                    }
                    // ── Scheduled registration refresh, run once its time has passed (within 90 seconds) ──
                    long registerAt = delayedRegisterAtMs;
                    // Example: a deadline 5 s in the past fires now. One 100 s in the past fails
                    // the 90 s test and is left as it is, and a future deadline waits.
                    if (registerAt != 0 && registerAt != 1 && registerAt < SystemClock.elapsedRealtime()
                            && delayedRegisterAtMs > SystemClock.elapsedRealtime() - 90000
                            && !AppConstants.isBusy() && !isInCall()) {
                        // The used marker is written before anything runs, so the refresh cannot
                        // fire twice. delayedRegisterDone also limits the refresh to once per
                        // service object.
                        delayedRegisterAtMs = 1;
                        if (!delayedRegisterDone) {
                            delayedRegisterDone = true;
                            AppCore.getInstance().onRegistrationRestored();
                            AppCore.getInstance().refreshRegistration();
                            TabAct tabAct = TabAct.instance;
                            // If TabAct exists, it shows the registered presence after the refresh
                            // is requested.
                            if (tabAct != null) tabAct.setSelectedPresence("", "registered_event");
                        }
                    }
                }
                // The handler is read into a local and checked, so a tick that runs after the
                // handler became null does not re-post.
                Handler timerHandler = handler;
                if (timerHandler != null) timerHandler.postDelayed(this, delayMs);
            } catch (Throwable t) {
                // A failure anywhere in the tick is logged and the loop re-posts after 2000 ms, so
                // a recurring error slows the loop but does not end it.
                AppCore.getInstance().logException(2, "phoneservice on timer run", t);
                delayMs = 2000;
                try {
                    Handler timerHandler = handler;
                    if (timerHandler != null) timerHandler.postDelayed(this, 2000);
                } catch (Throwable ignored) { }
            }
        }
    };
    public static volatile boolean loggingEnabled = false;
    public static boolean verboseLogging = false;
    public static String statusSnapshot = "";
    /**
     * Cleared at the start of each createNotificationChannel call.
     */
    public static volatile boolean channelReady = false;
    /**
     * Required by the timer's idle-time stop check; while it is false that check never stops the
     * service.
     */
    public static volatile boolean backgroundEnabled = false;
    public static volatile boolean cacheReady = false;
    public static volatile boolean idleMode = false;
    public static volatile boolean sipPaused = false;
    public static volatile boolean restartRequested = false;
    public static volatile boolean suppressRestart = false;
    public static volatile boolean ringerMuted = false;
    public static volatile boolean registrationBlocked = false;
    /**
     * While true, every timer tick returns early with a 200 ms delay and does no work.
     */
    public static volatile boolean inSettings = false;
    public static volatile boolean showDialer = false;
    public static volatile boolean pushEnabled = false;
    public static volatile boolean chatEnabled = false;
    public static volatile boolean contactsMode = false;
    public static volatile boolean callLogEnabled = false;
    public static volatile boolean fcmActive = false;
    public static volatile boolean presenceMode = false;
    public static volatile boolean networkDown = false;
    public static volatile boolean voipReady = false;
    public static volatile boolean toastShown = false;
    public static volatile boolean loggingOn = false;
    public static volatile boolean alarmRunning = false;
    public static volatile boolean sipStackStopped = false;
    public static volatile boolean incomingActive = false;
    /**
     * Set false by a Hold state and true by Speaking in processNotifications. The call timer adds
     * the on-hold text while it is false.
     */
    public static volatile boolean callActive = false;
    public static volatile boolean dozeMode = false;
    public static volatile boolean screenLocked = false;
    public static int sipRetryCount = 0;
    public static List<List<String>> pendingContacts = new ArrayList<>();
    public static ArrayList pendingItems = new ArrayList<>();
    public static List<List<String>> contactRows = new ArrayList<>();
    public static String lastCallUri = "";
    public static volatile boolean dialing = false;
    public static HashMap<String, Integer> countsByKey = new HashMap<>();
    public static HashMap<String, Integer> indexByKey = new HashMap<>();
    public static HashMap<String, String> valuesByKey = new HashMap<>();
    /**
     * Scratch list that the timer copies AppCore.eventQueue into; it is emptied after each batch.
     */
    public static ArrayList<String> pendingEvents = new ArrayList<>();
    public static long lastCallEndMs = 0;
    public static boolean wifiOnly = false;
    public static boolean wakeLockHeld = false;
    public static boolean hangupPending = false;
    public static boolean speakerOn = false;
    public static boolean muted = false;
    public static boolean holdAllowed = false;
    public static boolean videoEnabled = false;
    public static boolean reconnectPending = false;
    public static String proxyHost = "";
    public static String pendingUri = "";
    public static String lastDialedNumber = "";
    public static String lastServerAddress = "";
    public static long lastNetworkChange = 0;
    public static boolean firstStart = true;
    public static String unsavedNumber = "";
    public static String lastMessageText = "";
    public static boolean transferring = false;
    public static String transferTarget = "";
    public static boolean proxyEnabled = false;
    public static int volumeLevel = 0;
    public static int maxVolume = 100;
    public static volatile boolean restartNeeded = false;
    public static volatile boolean lastLoggedAlive = true;
    public static volatile boolean reRegisterNeeded = false;
    public static volatile int sipStatusLevel = 1;
    /**
     * One-shot that makes the timer's one-time setup keep the current worker instead of starting a
     * new one; the setup clears it.
     */
    public static boolean skipRestart = false;
    public static int reconnectCount = 0;
    public static boolean keepScreenOn = false;
    public static boolean callDisconnected = false;
    public static String lastLogTag = "";
    public static long lastStatusMs = -100;
    /**
     * elapsedRealtime at which the incoming-call branch started the call activity by intent and
     * asked for a fallback. The timer posts a notification if the mark is still set 1.2 to 12 s
     * later and pendingCallerName is not empty.
     */
    public static long callActivityPendingSince = 0;
    public static long notificationFallbackTime = 0;
    /**
     * Number shown by the fallback notification; it is emptied once that notification is posted.
     */
    public static String pendingCallerName = "";
    public static int lastCallRecordId    = -1;
    public static boolean ringtoneEnabled = true;
    public static boolean vibrateEnabled  = true;
    public static long lastUserActivity       = 0;
    public static long lastRecentsCheck       = 0;
    public static long lastBatteryCheck       = 0;
    public static boolean tlsEnabled = false;
    public static boolean headsetConnected = false;
    public static boolean bluetoothConnected = false;
    public static boolean recordingActive = false;
    public static boolean callLogVisible = false;
    public static boolean autoAnswer = false;
    public static boolean dndEnabled = false;
    public static String activeLineId = "1";
    public static String activeLineName = "";
    public static boolean lineChanged = false;
    public static boolean accountsLoaded = false;
    public static boolean settingsLoaded = false;
    public static int errorStreak             = 0;
    public static boolean pushRegistered = false;
    public static boolean pushTokenSent = false;
    public static String pushToken = "";
    public static String pushProvider = "";
    public static String lastIncomingNumber = "";
    public static String lastIncomingName = "";
    /**
     * callRegisterEx runs only when this is 1 or more or when two or more accounts exist, and it
     * sets this back to 0 after each run.
     */
    public static int registerExPending = -1;
    public static int lastCallDirection = -1;
    /**
     * Call id of the last Ringing or CallSetup line that was handled. A repeat with the same id is
     * dropped, except that a repeated Ringing refreshes the call screen status.
     */
    public static String lastCallId = "";
    public static long lastCallStartMs = -1L;
    public static HashMap<Integer, List<String>> callLinesById = new HashMap<>();
    /**
     * elapsedRealtime of a suppress request. The timer skips ticks for 150 ms after it and clears
     * it when it skips.
     */
    public static long suppressStartMs        = 0;
    public static long lastPresenceCheck      = 0;
    public static long lastContactsSync = 0;
    /**
     * These three counters are only written into the active and idle switch log lines.
     */
    public static int idleOopTotal            = 0;
    public static int idleOopMax              = 0;
    public static int interactiveOopCount     = 0;
    public static long lastScreenOffMs        = 0;
    public static int lastScreenState         = -1;
    public static long lastWakeupMs        = 0;
    public static Bitmap appIconBitmap = null;
    public static int idleTierLevel        = 1;
    public static int lastIdleTier      = -1;
    public static long lastTimerTick     = 0;
    public static long timerEpoch  = 1;
    public ScreenStateReceiver screenStateReceiver = null;
    public boolean receiverRegistered                   = false;
    public long lastScreenChangeMs                     = 0;
    public boolean destroyed           = false;
    public long lastRestartMs                 = 0;
    public boolean allowRestart                  = true;
    /**
     * Counts stack restarts done by onTimerCycle; both restart paths stop once it reaches 2000.
     */
    public int restartCount               = 0;
    public long lastKeepAliveMs       = 0;
    public long lastWatchdogMs           = 0;
    public boolean watchdogRunning  = false;
    /**
     * elapsedRealtime of the last timer-driven stack start. A request within 2000 ms of it is
     * skipped while a stack exists.
     */
    public long lastSipStackStartMs                 = 0;
    /**
     * Guards the timer's one-time setup for this service object.
     */
    public boolean initialSetupDone                   = false;
    public int lastImportance = -1;
    public long lastImportanceCheckMs = 0;
    /**
     * System services fetched on first use by isInteractive, isScreenOn, listenForDozeMode and
     * onStartCommand, then reused.
     */
    public DisplayManager displayManager = null;
    public ActivityManager activityManager = null;
    public PowerManager powerManager                 = null;
    public boolean powerSaveMode                   = false;
    public long lastPowerCheckMs           = 0;
    public String lastBatteryStatus               = "";
    public String lastPowerStatus                 = "";
    public String lastDozeStatus     = "";
    public boolean firstForeground              = true;
    public boolean foregroundStarted                    = false;
    public long foregroundStartMs             = 0;
    public int foregroundAttempts        = 0;
    public String foregroundReason           = "";
    public long lastAudioFocusMs                   = 0;
    public long sessionCounter                  = 1;
    public long lastRingMs               = 0;
    public long lastVibrateMs          = 0;
    public boolean ringing  = false;
    public int ringCount         = 0;
    public int vibrateCount       = 0;
    /**
     * Peers already asked about by presenceRequest. The list is created on first use and kept for
     * the life of this object, so the same peer gets no second dialog until a new service object
     * exists.
     */
    public ArrayList presenceRequestPeers               = null;
    public int notificationCount             = 0;
    public int chatNotificationCount             = 0;
    public int missedNotificationCount           = 0;

    public int retryLimit = 25;
    public int retryCount = 0;
    public boolean started = false;
    public String lastAction = "";
    public boolean wakeLockAcquired = false;
    public boolean wifiLockAcquired = false;
    public boolean foreground = false;
    public boolean notificationShown = false;
    public boolean callNotificationShown = false;
    public boolean missedCallShown = false;
    public long lastNotificationMs = 0;
    public String lastNotificationText = "";
    public int lastNotificationIcon = -5;
    public String lastNotificationTitle = "";
    public String lastCallStatus = "";
    public int lastCallStatusCode = -5;
    public int missedCallCount = 0;
    public String lastChatSender = "";
    public String lastChatText = "";
    public int lastChatIcon = -5;
    public int unreadChatCount = 0;
    public boolean canShowNotifications = true;
    public int notificationDelayMs = 600;
    public long lastForegroundMs = 0;
    public int statusIconId = 0;
    public int statusColor = 0;
    public int registrationFailures = 0;
    public int networkChanges = 0;
    public int screenOnCount = 0;
    public int screenOffCount = 0;
    public int userPresentCount = 0;
    public boolean userPresent = false;
    public int batteryLevel = 0;
    public String networkType = "";
    /**
     * Limits the deferred registration refresh in mainTimer to once per service object.
     */
    public boolean delayedRegisterDone = false;
    public int lastNetworkType = -1;
    public boolean networkAvailable = false;
    public int networkLossCount = 0;
    public String localAddress = "";
    public String lastLocalAddress = "";
    public int activeCallCount = 0;
    public int heldCallCount = 0;

    /**
     * Asks the running stack's agent whether it is online. A missing service, stack, session or
     * agent gives false. An exception inside the stack lookup is logged through the stack and
     * counted as online, and an exception anywhere else gives false.
     */
    public static boolean isOnline() {
        try {
            boolean online = false;
            PhoneService service = instance;
            if (service != null) {
                SipStack sipstack = service.sipStack;
                if (sipstack != null) {
                    try {
                        SipSession session = sipstack.engine;
                        if (session != null) {
                            AppConstants settings = session.agent;
                            if (settings != null) {
                                online = settings.isOnline(false);
                            }
                        }
                    } catch (Throwable t) {
                        sipstack.logMessage(2, "SIPStack IsOnline");
                        online = true;
                    }
                }
            }
            return online;
        } catch (Throwable t) {
            AppCore.getInstance().logException(4, "phoneservice IsOnline", t);
            return false;
        }
    }

    /**
     * Returns the media helper of the running service's stack. Without one it uses the shared
     * SipStack.instance, and first creates and stores a new SipStack if there is none, without
     * calling start on it, so the result does not depend on the service being alive.
     */
    public static LibraryVersion getSipConfig() {
        PhoneService service = instance;
        if (service != null) {
            final SipStack sipstack = service.sipStack;
            if (sipstack != null) {
                return sipstack.getMediaHelper();
            }
        }
        SipStack shared = SipStack.instance;
        if (shared == null) {
            shared = new SipStack();
            SipStack.instance = shared;
        }
        return shared.getMediaHelper();
    }

    /**
     * Translates text through the current settings object. An empty string is returned unchanged.
     * A non-empty ConfigValues.language that differs from the default language, ignoring case, is
     * applied before each lookup, and any failure returns the input.
     */
    public static String translate(final String s) {
        if (s.length() < 1) {
            return s;
        }
        try {
            final AppConstants settings = getSettings();
            final String language = ConfigValues.language;
            if (language != null && language.length() > 0 && !AppConstants.defaultLanguage.equalsIgnoreCase(language)) {
                settings.setLanguage(language);
            }
            return settings.translate(s);
        } catch (Throwable t) {
            AppCore.getInstance().logException(4, "phoneservice TranslateGUI", t);
            return s;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(int importance, final boolean isForeground) {
        // Importance values outside the known constants, and IMPORTANCE_MAX itself, become
        // IMPORTANCE_HIGH. Every caller in this class except showForegroundNotification passes
        // MAX, so those channels are created as HIGH, with lights and vibration. Example: LOW
        // stays LOW and gets no sound, and MAX becomes HIGH.
        if (importance != NotificationManager.IMPORTANCE_UNSPECIFIED && importance != NotificationManager.IMPORTANCE_NONE && importance != NotificationManager.IMPORTANCE_LOW && importance != NotificationManager.IMPORTANCE_DEFAULT && importance != NotificationManager.IMPORTANCE_MIN && importance != NotificationManager.IMPORTANCE_MAX && importance != NotificationManager.IMPORTANCE_HIGH || importance == NotificationManager.IMPORTANCE_MAX) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        try {
            // channelReady is cleared on each call; nothing in this method sets it back to true.
            PhoneService.channelReady = false;
            // Channels exist only from API 26, so older releases skip the creation entirely. The
            // channel id and name come from getNotChannelId and getNotChannelName with the same
            // isForeground flag.
            if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.O) {
                final String notChannelName = getNotChannelName(isForeground);
                AppCore.getInstance().log(5, "EVENT, CreateNotificationChannel named as: " + notChannelName);
                final NotificationChannel notificationChannel = new NotificationChannel(getNotChannelId(isForeground), notChannelName, importance);
                notificationChannel.setDescription(notChannelName);
                notificationChannel.setImportance(importance);
                if (importance == NotificationManager.IMPORTANCE_HIGH) {
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    // Pattern in milliseconds: start at once, vibrate 1000, pause 500, vibrate
                    // 1000.
                    notificationChannel.setVibrationPattern(new long[] { 0L, 1000L, 500L, 1000L });
                    notificationChannel.enableVibration(true);
                }
                if (importance == NotificationManager.IMPORTANCE_LOW) {
                    notificationChannel.setSound(null, null);
                }
                MyApplication.appContext.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            }
        }
        catch (Throwable t) {
            AppCore.getInstance().logException(2, "phoneservice CreateNotificationChannel", t);
        }
    }


	/**
	 * Cleared by showForegroundNotification when it builds the foreground notification.
	 */
	public static volatile boolean notificationChanged;
	/**
	 * Screen and state flags set by the activities. isScreenOn below API 20 and hasActiveScreen
	 * read them to decide whether the app counts as visible or active. presenceRequest,
	 * askLicenseKey and showToast use callActivityOpen and chatInboxOpen to pick a host screen.
	 */
	public static volatile boolean callActivityOpen;
	public static volatile boolean callRecording;
	public static volatile boolean dialpadVisible;
	public static volatile boolean screenOn;
	public static volatile boolean callHistoryOpen;
	public static volatile boolean accountsVisible;
	public static volatile boolean chatInboxOpen;
	public static volatile boolean fcmWakeupPending;
	public static volatile boolean callFinishedFlag;
	public static volatile boolean smsVerifyVisible;
	public static volatile boolean apiCallPending;
	public static volatile boolean contactsChanged;
	public static long lastWaitMillis;
	public static int lastStatusCode;
	/**
	 * initService sets it to 3 and stopSipStack sets it to 2.
	 */
	public static volatile int connectionState;
	public static boolean amOnline;
	public static boolean screenOnIndicator;
	public static String channelSuffix;	//appended to the notification channel ID
	public static long foregroundSinceMillis;	//time when the screen was last detected as on
	public static int interactiveReason;	//which check decided the last IsInteractive result
	public static long lastDnsChange;

	/**
	 * onStartCommand sets retryAttempts to one more than this.
	 */
	public 			 int					maxAttempts = 25;
	/**
	 * Number of missed-call entries counted by the last putCallNotifications run.
	 */
	public 			 int					missedCalls = 0;
	public 			 boolean				autoAnswerEnabled = false;
	/**
	 * Number of the current incoming call, copied from callNumber when a Ringing line marks the
	 * call incoming. sendNotification puts it into all three of its intents.
	 */
	public 			 String					calledNumber = "";
	public 			 boolean				hasPendingCall = false;
	public 			 boolean				repeatCallPending = false;
	public 			 boolean				isBound = false;
	public 			 long					repeatCallStart = 0;
	public 			 String					lastEventText = "";
	public 			 int					sipErrorCode = -5;
	public 			 String					callerTag = "";
	public 			 int					creditCount = 0;
	public 			 int					idleTimeoutSec = 600;
	public 			 int					failureCount = 0;
	public 			 int					answeredCount = 0;
	public 			 int					errorCount = 0;
	public 			 int					alarmCount = 0;
	public 			 int					bootCount = 0;
	public 			 int					loopCount = 0;
	public 			 boolean				actionPending = false;
	public 			 int					quality = -1;
	public 			 BroadcastReceiver		screenOnOffReceiver = null;	//screen on/off receiver
	public 			 boolean				deferForeground = false;	//start the foreground service after the call ends
	/**
	 * True when onStartCommand entered foreground mode because of runservice 2 or a
	 * non-interactive start. The screen-on receiver then leaves foreground mode alone.
	 */
	public 			 boolean				inBackground = false;
	/**
	 * elapsedRealtime of the last onStartCommand; onDestroy zeroes it.
	 */
	public 			 long					lastActivityMillis = 0;
	/**
	 * True while the service is in foreground mode by its own request. onStartCommand first resets
	 * it to false and sets it again only when it calls showForegroundNotification.
	 */
	public 			 boolean				foregroundActive = false;
	/**
	 * Last isInteractive result and the time it was computed. A call without skipCache within 2000
	 * ms gets the stored value.
	 */
	public 			 int					cachedInteractive = -1;
	public 			 long					cacheTimeMillis = 0;
	/**
	 * Last screen state reported by isScreenOn; it is used only to detect the off-to-on change
	 * that stamps foregroundSinceMillis again.
	 */
	public 			 boolean				lastScreenOn = false;
	public 			 boolean				autoRestart = true;
	/**
	 * Time, by AppConstants.currentTime, at which the call entered Speaking. The call timer in
	 * onTimerCycle counts elapsed seconds from it.
	 */
	public 			 long					callStartTime = 0;
	public 			 String					callHoldText = "";

	/**
	 * Returns the agent's network quality for the running stack. No service or no stack gives 0. A
	 * stack with no session or agent, or an exception while reading, gives 1, and so does an
	 * exception outside the stack.
	 */
	public static int getNetworkQuality() {
		try {
			int ret = 1;
			PhoneService service = instance;
			if(service!=null) {
				SipStack stack = service.sipStack;
				if(stack!=null) {
					try {
						SipSession session = stack.engine;
						if(session!=null) {
							AppConstants settings = session.agent;
							if(settings!=null) ret = settings.getNetworkQuality();
						}
					} catch(Throwable e) { stack.logMessage(2, "SIPStack IsOnline"); }
					return ret;
				}
			}
			return 0;
		} catch (Throwable e) {
			AppCore.getInstance().logException(4, "phoneservice GetNetworkQuality",e);
			return 1;
		}
	}

	/**
	 * Builds the notification channel id from the package name. Example: package p.q, foreground,
	 * channelSuffix 2 gives p.q.frg.2, and without a suffix a general channel is p.q.gen. A
	 * package name under 2 characters is replaced, and an exception returns softphone.frg or
	 * softphone.gen.
	 */
	public static String getNotChannelId(boolean isforeground) {
		String notChannelID = "softphone.frg";
		try {
			String notChannelIDBase = MyApplication.appContext.getPackageName(); //id for this channel base - must be unique on device
			if(notChannelIDBase==null || notChannelIDBase.length()<2) {
				AppCore.getInstance().log(2, "ERROR, phoneservice GetNotChannelId invalid package name 1");
				notChannelIDBase = "com.invalid";	//fallback - cannot be empty
			}
			String channelId;
			if(isforeground) channelId = notChannelIDBase + ".frg";
			else channelId = notChannelIDBase + ".gen";

			if(channelId!=null && channelId.length()>0 && PhoneService.channelSuffix!=null && PhoneService.channelSuffix.length()>0) channelId += "." + PhoneService.channelSuffix;

			if(channelId!=null && channelId.length()>=1) notChannelID = channelId;
			else {
				AppCore.getInstance().log(2, "ERROR, phoneservice GetNotChannelId could not find proper channel ID; isforeground: " + Boolean.toString(isforeground));
				if(!isforeground) notChannelID = "softphone.gen";
			}
			return notChannelID;
		} catch(Throwable e) {
			AppCore.getInstance().logException(2, "phoneservice GetNotChannelId", e);
			if(isforeground) return "softphone.frg";
			return "softphone.gen";
		}
	}

	/**
	 * Builds the channel's visible name as appName, a space and the foreground or general resource
	 * string, trimmed. Example: appName Phone and resource Calls give Phone Calls. A result under
	 * 2 characters becomes Softphone, and an exception gives SoftPhone.
	 */
	public static String getNotChannelName(boolean isforeground) {
		try {
			String notChannelNameBase = "";
			String appName = ConfigValues.appName;
			if(appName!=null && appName.length()>0) notChannelNameBase = ConfigValues.appName + " ";
			String notChannelName;
			if(isforeground) notChannelName = MyApplication.appContext.getResources().getString(R.string.not_channel_name_foreground);
			else notChannelName = MyApplication.appContext.getResources().getString(R.string.not_channel_name);
			if(notChannelName!=null && notChannelName.length()>0) notChannelNameBase += notChannelName;
			notChannelNameBase = notChannelNameBase.trim();
			if(notChannelNameBase.length()<2) notChannelNameBase = "Softphone";
			return notChannelNameBase;
		} catch(Throwable e) {
			AppCore.getInstance().logException(2, "phoneservice GetNotChannelName", e);
			return "SoftPhone";
		}
	}

	//1: interactive; 0: screen off or app not in foreground; -1: could not be determined
	@SuppressWarnings("deprecation")
	public final int isInteractive(boolean skipCache) {

		// Reuses the stored answer when it is under 2000 ms old. skipCache forces a fresh check,
		// which also replaces the stored value.
		if(!skipCache && cacheTimeMillis!=0) {	//use the cached value if it is recent
			if(SystemClock.elapsedRealtime() - cacheTimeMillis < 2000 && SystemClock.elapsedRealtime() - cacheTimeMillis >= 0 ) return cachedInteractive;
		}

		int result = -1;
		// The labeled block lets any check that decides the answer jump straight to storing the
		// result.
		check: {
			try {
				interactiveReason = 0;
				int screenState = -1;

				// From API 20 the displays are checked first. Any display in STATE_OFF ends the
				// check with 0, even if an earlier display was on.
				if(AppConstants.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH) { //check if any display is switched off
					try
					{
						if(displayManager == null) displayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
						if (displayManager != null)
						{
							Display[] displays = displayManager.getDisplays();
							int amountOfDisplays = displays.length;
							for (int index = 0; index < amountOfDisplays; ++index)
							{
								// screenState stays 1 only when every display is on, because an
								// off display leaves the loop at once; an empty display list
								// leaves it at -1.
								if (displays[index].getState() != Display.STATE_OFF)
								{
									interactiveReason = 1;
									screenState = 1;
								}
								else {
									interactiveReason = 2;
									result = 0;
									break check;
								}
							}
						}
					}
					catch (Throwable ex)
					{
						AppCore.getInstance().logException(3, "IsInteractiveInternCheckScreen", ex);
					}
				}

				int appState = -1;
				// Next the app's own process is looked up by package name. A process with anything
				// other than foreground importance ends the check with 0.
				String procName = MyApplication.appContext.getPackageName();
				if(procName!=null && procName.length()>0) {
					try
					{
						if(activityManager == null) activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
						// If getRunningAppProcesses returns null or the process is not listed,
						// appState stays -1 and the power manager decides below.
						List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
						if (processes != null)
						{
							for(ActivityManager.RunningAppProcessInfo process : processes) {
								if(process.processName.equals(procName)) {
									if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
										interactiveReason = 3;
										appState = 1;
									}
									else {
										interactiveReason = 4;
										result = 0;
										break check;
									}
									break;
								}
							}
						}
					}
					catch (Throwable ex)
					{
						AppCore.getInstance().logException(3, "IsInteractiveInternisAppOnForegroundA", ex);
					}
				}

				// Unless both checks reported on, PowerManager decides: isInteractive from API 20,
				// isScreenOn from API 7, and -1 (reason 14) when neither applies.
				if(screenState <= 0 || appState <= 0) {
					if(AppConstants.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH)
					{
						if(powerManager == null) powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
						if (powerManager != null)
						{
							if (powerManager.isInteractive())
							{
								interactiveReason = 6;
								result = 1;
								break check;
							}
							interactiveReason = 7;
							result = 0;
							break check;
						}
					}
					if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.ECLAIR_MR1)
					{
						if(powerManager == null) powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
						if (powerManager != null)
						{
							if (powerManager.isScreenOn())
							{
								interactiveReason = 8;
								result = 1;
								break check;
							}
							interactiveReason = 9;
							result = 0;
							break check;
						}
					}
					interactiveReason = 14;
					result = -1;
					break check;
				}
				// Reason 5: every display is on and the process is in the foreground.
				interactiveReason = 5;
				result = 1;
			} catch (Throwable e) {
				// An exception gives -1, which isScreenOn treats as on.
				interactiveReason = 10;
				AppCore.getInstance().logException(3, "IsInteractive",e);
				result = -1;
			}
		}
		// Every result is stored with its timestamp, -1 included.
		cachedInteractive = result;
		cacheTimeMillis = SystemClock.elapsedRealtime();
		return cachedInteractive;
	}

	@SuppressLint("NewApi")
	public final boolean isScreenOn() {
		try {
			if (AppConstants.getSdkVersion() < Build.VERSION_CODES.KITKAT_WATCH) {

				// Below API 20, with none of these app flags set, the screen counts as off without
				// asking the system.
				if(!appVisible && !callActivityOpen && !chatActivityVisible && !callLogVisible && !callRecording && !dialpadVisible && !tabActVisible && !screenOn && !tabActVisible && !accountsVisible && !chatInboxOpen && !callFinishedFlag && !callHistoryOpen && !callInProgress3 && !autoAnswer && !fcmWakeupPending && !AppConstants.uiActive && !smsVerifyVisible && !apiCallPending && !contactsChanged) {
					lastScreenOn = false;
					return false;
				}
				if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.ECLAIR_MR1) {
					if (powerManager == null) powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
					// With a flag set, the system screen state can still veto: a screen that is
					// off gives false.
					if (powerManager != null && !powerManager.isScreenOn()) {
						lastScreenOn = false;
						return false;
					}
				}
				// foregroundSinceMillis marks only the moment the result changes from off to on.
				if (!lastScreenOn) {
					foregroundSinceMillis = SystemClock.elapsedRealtime();
					lastScreenOn = true;	//update only when the state changes
				}
				return true;
			}
			// IsInteractive returning -1 falls through to the final return true. An undetermined
			// state counts as on and leaves lastScreenOn unchanged.
			int interactive = isInteractive(false);
			if(interactive==0) { lastScreenOn=false; return false; }
			if(interactive>0) {
				if (!lastScreenOn) {
					foregroundSinceMillis = SystemClock.elapsedRealtime();
					lastScreenOn = true;
				}
				return true;
			}
		} catch (Throwable e) { AppCore.getInstance().logException(2, "phoneservice IsScreenOn", e); }
		return true;
	}

	/**
	 * Installs a screen on/off receiver that moves the service into or out of foreground mode, on
	 * API 23 through 28 only. It may first broadcast the keep-alive intent when the background
	 * service, exitnotify and autorestart 1 are all set. A receiver left from an earlier call is
	 * unregistered before the new one replaces it.
	 */
	public final void listenForDozeMode() {
		try {
			if(AppConstants.getSdkVersion() < Build.VERSION_CODES.M) return;
			if(AppConstants.getSdkVersion() >= Build.VERSION_CODES.Q) return;
			AppCore.getInstance().log(2, "EVENT, ListenForDozeMode exec");

			if(AppCore.getInstance().isBackgroundServiceEnabled(false) && AppCore.getInstance().getBoolSetting("exitnotify", false, false) && AppCore.getInstance().getIntSetting("autorestart", 0, false)==1) {
				AppCore.getInstance().log(3, "EVENT, PhoneService ListenForDozeMode start KeepBackgroundServiceReceiver");
				sendBroadcast(new Intent("com.background.alwaysrun.KeepBackgroundServiceReceiver"));
			}

			if(powerManager == null) powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// The receiver is registered on the application context, so it is unregistered there
			// too, here and in onDestroy.
			if(screenOnOffReceiver!=null) MyApplication.appContext.unregisterReceiver(screenOnOffReceiver);
			screenOnOffReceiver = null;
			screenOnOffReceiver = new ScreenStateReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent==null) return;
				try
				{
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						// Screen off while not in foreground mode, with an active stack or a
						// registerMode above 1: outside a call the service restarts itself in
						// foreground mode. During a call deferForeground is set, and addToCallLog
						// performs the restart when the call is logged.
						if(!foregroundActive && instance!=null && (instance.isStackActive() || PhoneService.getSettings().registerMode>1) ) {
							if(!instance.isInCall())
							{
								AppCore.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_OFF broadcast: start foreground service");
								restartInForegroundMode("ListenForDozeMode SCREEN_OFF");
							}
							else {
								AppCore.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_OFF broadcast: start foreground service LATER from timer, after call ends");
								deferForeground = true;
							}
						}
						else AppCore.getInstance().log(2, "EVENT, ListenForDozeMode no action needed on SCREEN_OFF; isforeground: " + Boolean.toString(foregroundActive));
					}
					else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						// inBackground means onStartCommand entered foreground for runservice 2 or
						// a non-interactive start, so screen-on leaves that mode in place.
						if (inBackground) {
							AppCore.getInstance().log(2, "EVENT, ListenForDozeMode ignore SCREEN_ON beacuse keepInForeground is true");
						}
						else if(foregroundActive && AppCore.getInstance().getIntSetting("runservice", 0, false) != 2) {
							AppCore.getInstance().log(2, "EVENT, ListenForDozeMode received SCREEN_ON broadcast: stop foreground service, start service normally");
							removeFromForeground("ListenForDozeMode SCREEN_ON");
						}
						else AppCore.getInstance().log(2, "EVENT, ListenForDozeMode no action needed on SCREEN_ON; isforeground: " + Boolean.toString(foregroundActive) + "; runservice: " + Integer.toString(AppCore.getInstance().getIntSetting("runservice", -1, false)));
					}
					else AppCore.getInstance().log(2, "EVENT, Unknown ListenForDozeMode intent action received a " + intent.getAction());
				} catch (Throwable e) { AppCore.getInstance().logException(4, "phoneservice ListenForDozeMode screen on-off onReceive", e); }
			}
			};
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(Intent.ACTION_SCREEN_ON);
			ifilter.addAction(Intent.ACTION_SCREEN_OFF);
			// From API 33 the receiver is registered as not exported; the screen intents come from
			// the system.
			if(AppConstants.getSdkVersion() >= Build.VERSION_CODES.TIRAMISU) MyApplication.appContext.registerReceiver(screenOnOffReceiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
			else MyApplication.appContext.registerReceiver(screenOnOffReceiver, ifilter);
		} catch (Throwable e) { AppCore.getInstance().logException(4, "phoneservice ListenForDozeMode idle", e); }
	}

	/**
	 * Puts the service into foreground mode with a low-importance ongoing notification on the
	 * foreground channel. Tapping it opens TabAct, and from API 23 a turn-off action opens TabAct
	 * with notification_action unreg_and_exit. onStartCommand calls this when foregroundRequested
	 * or a forced foreground start is set, so a startForegroundService from
	 * restartInForegroundMode is followed by startForeground here.
	 */
	public final void showForegroundNotification() {
		try
		{
			// Clearing deferForeground first means a foreground restart deferred during a call is
			// not performed again later.
			deferForeground = false;
			AppCore.getInstance().log(2, "EVENT, CreateNotificationChannel exec from: MyStartForegroundService");
			createNotificationChannel(NotificationManager.IMPORTANCE_LOW, true);
			AppCore.getInstance().log(3, "EVENT, phoneservice MyStartForegroundService called");

			if(notificationIcon==null) notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			String notTitle = ConfigValues.appName;
			String statusText = getResources().getString(R.string.nottext_frg);
			Initializer.initialize();
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TabAct.class), AppConstants.getPendingIntentFlags());
			Intent turnOffActivityIntent = new Intent(this, TabAct.class);
			turnOffActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			turnOffActivityIntent.putExtra("notification_action", "unreg_and_exit");
			turnOffActivityIntent.putExtra("tab", "phone");
			turnOffActivityIntent.putExtra("app_started_by", "done");
			// The turn-off PendingIntent uses its own request code. With the same code as the
			// content intent, Android would treat both as one PendingIntent, because extras are
			// not compared.
			PendingIntent turnOffIntent = PendingIntent.getActivity(this, 65379, turnOffActivityIntent, AppConstants.getPendingIntentFlags());

			notificationChanged = false;
			Notifications.Builder builder = new Notifications.Builder(this, getNotChannelId(true));

			Notifications.TextStyle textStyle = new Notifications.TextStyle();
			textStyle.title = Notifications.Builder.limitText(notTitle);
			textStyle.bigText(statusText);
			builder.setStyle(textStyle);

			builder.channelId = getNotChannelId(true);
			builder.setSound(null);

			long when = System.currentTimeMillis();
			Notification base = builder.notification;
			base.when = when;
			base.icon = R.drawable.icon;

			if(AppConstants.getSdkVersion()>=Build.VERSION_CODES.JELLY_BEAN) builder.priority = Notification.PRIORITY_LOW;

			if(AppConstants.getSdkVersion() >= Build.VERSION_CODES.M) {
				builder.addAction(-1000, getResources().getString(R.string.btn_turn_off), turnOffIntent);
			}

			builder.contentIntent = contentIntent;

			Notification notification = builder.build();
			// From API 34 the foreground service types are passed explicitly; microphone, camera
			// and media playback are declared together.
			if(AppConstants.getSdkVersion()>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(992679, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
			else startForeground(992679, notification);

			// Records that the last service start was a foreground one; removeFromForeground and
			// restartInForegroundMode write the same setting.
			AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);
		} catch (Throwable e) { AppCore.getInstance().logException(2, "phoneservice MyStartForegroundService", e); }
	}

	/**
	 * Shows, or auto-accepts, a presence request from peer; onTimerCycle calls it with the fields
	 * queued from a NEWUSER line. The host screen is the visible TabAct, Chat, ChatInboxList or
	 * Call, checked in that order. With none visible the request is dropped, and since the peer is
	 * not recorded yet, a later request from it is still handled.
	 */
	public final void presenceRequest(String peer, String name, String email, String sipAddress) {
		try
		{
			if(name==null) name = "";
			if(peer==null) peer = "";
			peer = peer.trim();
			name = name.trim();
			if(peer.length()<1 && name.length()<1) { AppCore.getInstance().log(2, "WARNING, PresenceRequest NO peer and displayname");	return; }
			// Example: a blank peer with the name Ann gives the peer Ann.
			if(peer.length()<1) peer = name;	//fall back to the display name
			if(presenceRequestPeers==null) presenceRequestPeers=new ArrayList();
			// A peer already listed in presenceRequestPeers gets no second dialog or auto-accept.
			if(presenceRequestPeers.indexOf(peer)>-1) { AppCore.getInstance().log(2, "EVENT, PresenceRequest skip because already requested from: "+peer+"; name: "+name); return; }

			final String requestPeer=peer;
			final String requestName=name;

			Activity targetActivity = null;
			if(tabActVisible && TabAct.instance!=null) targetActivity = TabAct.instance;
			else if(chatActivityVisible && Chat.instance!=null) targetActivity = Chat.instance;
			else if(chatInboxOpen && ChatInboxList.instance!=null) targetActivity = ChatInboxList.instance;
			else if(callActivityOpen && Call.instance!=null) targetActivity = Call.instance;

			if(targetActivity==null) { AppCore.getInstance().log(2, "WARNING, PresenceRequest no activity found");	return; }
			presenceRequestPeers.add(requestPeer);

			AppCore.getInstance().log(5, "EVENT, PresenceRequest peer: "+requestPeer+" displayname: "+requestName);
			String title = targetActivity.getResources().getString(R.string.pres_req_title);
			String message = targetActivity.getResources().getString(R.string.pres_req_msg);
			// Example: peer 100 and name Ann give '100 - Ann ' followed by the message. A name
			// equal to the peer, ignoring case, is left out.
			message = (requestName.length()>0 && !requestName.equalsIgnoreCase(requestPeer)) ? requestPeer + " - " + requestName + " " + message : requestPeer + " " + message;

			// autoaccept_presreq 1 accepts without a dialog; Allow with the dialog's box checked
			// turns this setting on.
			if(AppCore.getInstance().getIntSetting("autoaccept_presreq", 0, false) == 1) {//presence request automatic accept mode
				AppCore.getInstance().log(4, "EVENT, auto accept presence request: NEWUSER event: "+requestPeer+"; name: "+requestName);
				acceptPresenceRequest(requestPeer, requestName, email, sipAddress);
			}
			else {//display dialog
				// The Block button only closes the dialog. The peer stays in presenceRequestPeers,
				// so it is not asked about again.
				class PresenceBlockListener implements DialogInterface.OnClickListener {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(targetActivity);
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.adialog_presence_req, targetActivity.findViewById(R.id.root_layout));
				TextView textview = layout.findViewById(R.id.pres_req_msg);
				final CheckBox dontAskAgain = layout.findViewById(R.id.pres_req_dontask);
				textview.setText(message);
				// The checkbox starts from presenceaskchecked, which is checked by default. Allow
				// with the box checked makes later requests auto-accept; Allow with it unchecked
				// stores false, so the box starts unchecked next time.
				boolean doaskAgain = AppCore.getInstance().getBoolSetting("presenceaskchecked", true, false);	//checked by default
				dontAskAgain.setChecked(doaskAgain);

				builder.setView(layout);
				builder.setNegativeButton(targetActivity.getResources().getString(R.string.btn_block), new PresenceBlockListener());
				builder.setPositiveButton(targetActivity.getResources().getString(R.string.btn_allow), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(dontAskAgain.isChecked()) { AppCore.getInstance().setSetting("autoaccept_presreq", "1"); AppCore.getInstance().setSetting("presenceaskchecked", "true"); }
							else { AppCore.getInstance().setSetting("presenceaskchecked", "false"); }
							AppCore.getInstance().log(4, "EVENT, user accepted presence request: NEWUSER event: "+requestPeer+"; name: "+requestName);
							acceptPresenceRequest(requestPeer, requestName, email, sipAddress);
							dialog.cancel();
						}
					});
				final AlertDialog dialog = builder.create();
				dialog.setTitle(title);
				dialog.show();
			}
		} catch (Throwable e) { AppCore.getInstance().logException(2, "phoneservice PresenceRequest", e); }
	}


	/**
	 * Call history rows with index 0 name, 1 number, 2 time, 3 type, 4 duration m:ss, 5 recording
	 * file and 6 own account name; addToCallLog inserts the newest row at index 0.
	 */
	public static List<List<String>> callLog=new ArrayList<>();
	public static boolean missedCallNotificationShown;
	public static boolean chatNotificationShown;
	/**
	 * Chat notification count: 1 for the single-sender form, raised by each further message while
	 * a chat notification is shown.
	 */
	public static int chatNotificationState = 1;
	/**
	 * elapsedRealtime of the last restart triggered by trimMemory.
	 */
	public static long lastTrimRestartMs;
	public long callFinishedTime = 0L;
	public String displayedStatus = "";
	public boolean callEnded = false;
	public long lastRestartTime2 = 0L;
	/**
	 * Failure counters for the call and chat notification methods; past 20, those methods return
	 * at once.
	 */
	public int callNotificationErrors = 0;
	public int chatErrorCount = 0;
		
	@SuppressLint("NewApi")
	public final void putCallNotifications(String callerName, String callerNumber) {
		int debugErrLev = 0;
		try {
			// callNotificationErrors rises only in the catch block, so after 21 caught failures this instance
			// posts no more call notifications.
			if (callNotificationErrors > 20) {
				return;
			}
			AppCore.getInstance().log(5, "EVENT, phoneservice PutCallNotifications init " +callerName+" / "+callerNumber);
			
			// When ConfigValues.displayNotification equals "0", any shown call notification is hidden and nothing new is
			// posted.
			if (ConfigValues.displayNotification.equals("0")){
				hideCallNotifications();
				return;
			}
			
			debugErrLev = 1;
			// createNotificationChannel turns MAX into HIGH for the general channel.
			createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);
			
			if (notificationIcon == null) {
				notificationIcon = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon);
			}
			
			debugErrLev = 2;
			String title, text;
			long whenTime=0;
			// missedCalls ends as the number of entries in the whole callLog whose type at index 3
			// is 2.
			missedCalls = 0;
			// new entries go in at index 0: walked from the end, the newest entry with state "2" gives the caller shown
			for (int i=callLog.size()-1; i >= 0; i--) {
				if (callLog.get(i).get(3).equals("2")) {
					callerName=callLog.get(i).get(0);
					callerNumber=callLog.get(i).get(1);
					whenTime=AppCore.parseLong(callLog.get(i).get(2), 0L);
					missedCalls++;
				}				
			}
			
			debugErrLev = 3;
			if (missedCalls > 0){
				AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications called");
				
				debugErrLev = 4;
				// The ongoing phone notification is removed while a missed-call notification is
				// shown.
				hidePhoneNotifications();
				missedCallNotificationShown=true;

				debugErrLev = 5;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotificationManager!=null){
					// The old missed-call notification is cancelled before the new one is posted
					// under the same id.
					mNotificationManager.cancel(78230426);
				}
				debugErrLev = 6;
				String tickerText = getString(R.string.notification_missed_call);
				long when=AppCore.currentTime();
				
				debugErrLev = 7;
				// Example: three missed entries give '3 ' plus the missed-calls text and the body
				// '...'. One entry from 100 named Ann gives the body 'Ann - 100'.
				if (missedCalls > 1) {
					debugErrLev = 8;
					title = missedCalls + " " + getString(R.string.notification_missed_calls_text);
					text = "...";
				}
				else {
					debugErrLev = 9;
					title = getString(R.string.notification_missed_call_text);
					text = callerNumber;
					if (callerName!=null && callerName.length()>0 && !callerName.equals(callerNumber)) {
						text=callerName + " - " + text;
					}
				}
				debugErrLev = 10;
				AppCore.getInstance().setSetting("hasmissedcallnot", "true");

				Intent notificationIntent = new Intent(this, TabAct.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				notificationIntent.putExtra("tab", "callhistory");
				debugErrLev = 20;
				
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, AppConstants.getPendingIntentFlags());
				debugErrLev = 21;
				
				Notification notification;
				// The platform builder is used only above API 26. API 26 itself takes the
				// CompatNotification branch further down, as do 16 to 25.
				if (AppConstants.getApiLevel() > Build.VERSION_CODES.O) { 
					
					AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 26" );
					// new style
					debugErrLev = 22;
					Notification.Builder builder = new Notification.Builder(PhoneService.this, getNotChannelId(false));
					builder.setContentTitle(title)
					       .setContentText(text)
					       .setAutoCancel(true)
					       .setChannelId(getNotChannelId(false))
					       .setWhen(System.currentTimeMillis())
					       .setSmallIcon(R.drawable.icon_not_missed_call)
					       .setSound(null)
					       .setLargeIcon(notificationIcon)
					       .setContentIntent(contentIntent)
					       .setPriority(Notification.PRIORITY_HIGH);
					 
					if (AppConstants.getApiLevel() >= Build.VERSION_CODES.S) {
						builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
					}

					notification = builder.build();
					debugErrLev = 23;
				}
				
				else if (AppConstants.getApiLevel() < Build.VERSION_CODES.JELLY_BEAN) {
					if (AppConstants.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB){
						AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 11" );
						// 4.0 style
						debugErrLev = 24;
					
						notification = new Notification.Builder(PhoneService.this)
							.setContentTitle(title)
							.setContentText(text)
							.setTicker(tickerText)
						    .setSmallIcon(R.drawable.icon_not_missed_call)
						    .setLargeIcon(notificationIcon)
						    .setContentIntent(contentIntent)
						    .getNotification();
						debugErrLev = 25;
					}
					else {
						// old style
						AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel old" );
						
						debugErrLev = 26;
						notification = new Notification(R.drawable.icon_not_missed_call, tickerText, when);
						RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.call_notification);
						contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_call);
						contentView.setTextViewText(R.id.text, title);
						contentView.setTextViewText(R.id.contact_info, text);
						contentView.setTextViewText(R.id.date, AppCore.formatDate(whenTime));
	
						notification.contentView = contentView;
						debugErrLev = 27;
						notification.contentIntent = contentIntent;
						debugErrLev = 28;
					}
				}
				else {
					AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 16" );
					
					debugErrLev = 22;
					CompatNotification.Builder builder = new CompatNotification.Builder(PhoneService.this, getNotChannelId(false));
					builder.setTitle(title);
					builder.setText(text);
					builder.setAutoCancel(true);
					builder.channel = getNotChannelId(false);
					builder.base.when = System.currentTimeMillis();
					builder.base.icon = R.drawable.icon_not_missed_call;
					builder.setSoundUri(null);
					builder.setLargeIcon(notificationIcon);
					builder.clickIntent = contentIntent;
					builder.priorityLevel = Notification.PRIORITY_HIGH;
					
					notification = builder.buildNotification();
					debugErrLev = 23;
				}

				// Auto-cancel and a red light, 300 ms on and 1500 ms off, are added to every
				// variant.
				notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = Color.RED;
				notification.ledOnMS = 300;
				notification.ledOffMS = 1500;
				
				debugErrLev = 29;
				mNotificationManager.notify(78230426, notification);
			}
		} catch (Throwable error) {
			// Each failure counts toward the 20-error cut-off tested at the top. debugErrLev tells
			// ErrorReporter the last step that was reached.
			callNotificationErrors++;
			ErrorReporter.report(debugErrLev, new StringBuilder("phoneservice PutCallNotifications ("), ")", AppCore.getInstance(), 3, error);
		}
	}

	@SuppressLint("NewApi")
	public final void putChatNotifications(String tofrom, String message) {
		int debugErrLev = 0;
		
		try{
			// Twenty-one caught failures stop chat notifications for this service object.
			if (chatErrorCount > 20) {
				return;
			}
			
			if (ConfigValues.displayNotification.equals("0")){
				return;
			}
			
			AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications called");
			debugErrLev = 1;
			createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);

			if (notificationIcon == null) {
				notificationIcon = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon); 
			} 

			debugErrLev = 2;
			String when=AppCore.formatDate(AppCore.currentTime());

			debugErrLev = 3;
			// fromname is the contact name for the sender as found by Call.getContactName.
			String fromname=Call.getContactName(tofrom, true);

			debugErrLev = 4;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (mNotificationManager!=null){
				mNotificationManager.cancel(23784985);
			}
			
			debugErrLev = 6;
			String contentText;
			String tickerText;
			
			String title, text;	
			
			if (fromname==null) fromname="";
			if (tofrom==null) tofrom="";
			
			String userChatID="";
			
			// Example: sender 100 with contact name Ann gives 'Ann, 100'; a sender whose contact
			// name equals the sender gives the sender alone.
			if (chatNotificationState<=1){//tovabbi uzeneteknel csak count notification
				userChatID=fromname;
				
				if (fromname.length() > 0)
					userChatID=fromname;
				
				if (tofrom.length() > 0 && !tofrom.equalsIgnoreCase(fromname)){
					if (userChatID.length() > 0)
						userChatID=userChatID + ", ";
					
					userChatID=userChatID+tofrom;
				}
			}

			String mode = "chat";
			
			if (mode.equalsIgnoreCase("chat")){
				debugErrLev = 7;
				tickerText = getString(R.string.notification_missed_chat);
				text = getString(R.string.notification_missed_chat_text);
			}
			else if (mode.trim().equalsIgnoreCase("sms")){
				debugErrLev = 8;
				tickerText = getString(R.string.notification_missed_sms);
				text = getString(R.string.notification_missed_sms_text);
			}
			else{
				debugErrLev = 6;
				tickerText="";
				text="";
			}

			//ha uj uzenet jott es mar volt count mode notification
			if (chatNotificationShown){
				debugErrLev = 9;
				chatNotificationState++;
				title=chatNotificationState+" "+getString(R.string.notification_missed_new_messages);
				contentText = "";
			}
			else {
				title = text+" "+userChatID;
				contentText = message;
			}
				
			debugErrLev = 10;
			long now=AppCore.currentTime();
			AppCore.getInstance().setSetting("hasmissedchatnot","true");
			
			debugErrLev = 11;
			Intent notificationIntent;
			
			// for multiple chat
			if (chatNotificationState<=1){
				debugErrLev = 20;
				notificationIntent = new Intent(this, Chat.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				notificationIntent.putExtra("action", "chat");
				notificationIntent.putExtra("tofrom", tofrom);
				notificationIntent.putExtra("tofromname", Call.getContactName(tofrom,true));
				notificationIntent.putExtra("message", "");
			}
			else{
				debugErrLev = 22;
				notificationIntent = new Intent(this, ChatInboxList.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			}
			debugErrLev = 23;
			// Request code 1 keeps this PendingIntent apart from the missed-call and phone ones.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, AppConstants.getPendingIntentFlags());
			
			Notification notification;
			if (AppConstants.getApiLevel() > Build.VERSION_CODES.O) {
				
				AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 26" );
				// new style
				debugErrLev = 24;
				Notification.Builder builder = new Notification.Builder(PhoneService.this, getNotChannelId(false));
				builder.setContentTitle(title)
				       .setContentText(contentText)
				       .setAutoCancel(true)
				       .setChannelId(getNotChannelId(false))
				       .setWhen(System.currentTimeMillis())
				       .setSmallIcon(R.drawable.icon_not_missed_chat)
				       .setLargeIcon(notificationIcon)
				       .setContentIntent(contentIntent)
				       .setPriority(Notification.PRIORITY_HIGH)
				       .setSound(null);
				if (AppConstants.getApiLevel() >= Build.VERSION_CODES.S) {
					builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
				}
				notification = builder.build();
				debugErrLev = 25;
			}
			else if (AppConstants.getApiLevel() < Build.VERSION_CODES.JELLY_BEAN) {
				if (AppConstants.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB){
					AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 11");
					// 4.0 style
					debugErrLev = 26;
		
					// Below API 16 the body text is userChatID, not the message passed in.
					notification = new Notification.Builder(PhoneService.this)
						.setContentTitle(title)
						.setContentText(userChatID)
						.setTicker(tickerText)
						.setSmallIcon(R.drawable.icon_not_missed_chat)
						.setLargeIcon(notificationIcon)
						.setContentIntent(contentIntent)
						.getNotification();
					debugErrLev = 27;
				}
				else{
					// old style
					AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel old");
					debugErrLev = 28;
					notification = new Notification(R.drawable.icon_not_missed_chat, tickerText, now);
					RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.chat_notification);
					contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_chat);
					contentView.setTextViewText(R.id.text, title);
					contentView.setTextViewText(R.id.contact_info, userChatID);
					contentView.setTextViewText(R.id.date, when);
					notification.contentView = contentView;
					debugErrLev = 29;
					notification.contentIntent = contentIntent;
					debugErrLev = 30;
				}
			}
			else {
				AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 16" );

				debugErrLev = 24;
				CompatNotification.Builder builder = new CompatNotification.Builder(PhoneService.this, getNotChannelId(false));
				builder.setTitle(title);
				builder.setText(contentText);
				builder.setAutoCancel(true);
				builder.channel = getNotChannelId(false);
				builder.base.when = System.currentTimeMillis();
				builder.base.icon = R.drawable.icon_not_missed_chat;
				builder.setLargeIcon(notificationIcon);
				builder.clickIntent = contentIntent;
				builder.priorityLevel = Notification.PRIORITY_HIGH;
				builder.setSoundUri(null);
				notification = builder.buildNotification();
				debugErrLev = 25;
			}
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = Color.RED;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1500;

			debugErrLev = 31;
			mNotificationManager.notify(23784985, notification);
			
			debugErrLev = 32;
			// The phone notification is hidden after posting, and chatNotificationShown makes the
			// next message use the count form.
			hidePhoneNotifications();
			chatNotificationShown=true;
		} catch (Throwable error) {
			chatErrorCount++;
			ErrorReporter.report(debugErrLev, new StringBuilder("phoneservice PutChatNotifications ("), ")", AppCore.getInstance(), 3, error);
		}
	}

    public static volatile boolean channelCreatePending;
    /**
     * App icon bitmap decoded once and reused as the large icon of notifications.
     */
    public static Bitmap notificationIcon = null;
    /**
     * Last wakeup state stored by saveCanWakeup, used to skip storing an unchanged value.
     */
    public static int canWakeupState;
    public static volatile boolean appVisible = false;
    public static volatile boolean videoCallActive = false;
    public static volatile boolean sipStackStarted = false;
    public static volatile boolean tabActVisible = false;
    public static volatile boolean callInProgress3 = false;
    public static volatile boolean active = false;
    public static int mediaSessionId = 0;
    public static int creditCheckInterval = 0;
    /**
     * True from a Ringing or Starting call line until the call finishes. It selects the Call
     * screen for the phone notification, and the timer and chat code hold back some actions while
     * it is set.
     */
    public static boolean incomingCallActive = false;
    public static boolean phoneNotificationShown = false;
    public static boolean backgroundMode = false;
    /**
     * The running service object, set by onCreate and onStartCommand and cleared by onDestroy only
     * when it still points to that object.
     */
    public static PhoneService instance = null;
    public static long lastCheckTime;
    public static long lastPushCheckTime;
    public static String lastStatusMessage;
    public static int notificationState;
    /**
     * Asks the next onStartCommand to enter foreground mode; restartInForegroundMode sets it and
     * onStartCommand clears it.
     */
    public static boolean foregroundRequested = false;
    public boolean autoStart = true;
    public long lastRestartTime = 0;
    public boolean callInProgressFlag = false;
    /**
     * Stored push-check result, -1 for none; checkFcmIsWorking queries again only when it is
     * negative or the check is forced.
     */
    public int fcmCheckResult = -1;
    public boolean restartPending = false;
    public String lastCaller = "";
    public int activeLines = 0;
    public int activeTickCount = 0;
    /**
     * autostoponpush setting read by startMainTimer; 0 disables both idle stop checks, and 1
     * shortens the idle exit to 200 s.
     */
    public int serviceMode = -1;
    /**
     * Failure counter for putPhoneNotifications; past 20, that method returns at once.
     */
    public int phoneNotificationErrors = 0;

    // Builds and posts the ongoing phone notification; debugErrLev tracks the step for error reports
    @SuppressLint("NewApi")
    public final void putPhoneNotifications(String statusText) {
        int debugErrLev = 0;
        try {
            // Each exception caught below increments phoneNotificationErrors. After 21 failures this method
            // does nothing for the rest of this instance's life, and nothing here resets the
            // count.
            if (phoneNotificationErrors > 20) return;

            // With no incoming call and ConfigValues.displayNotification equal to "0", "1" or "2", the ongoing notification
            // is removed rather than posted.
            if (!incomingCallActive && (ConfigValues.displayNotification.equals("0") || ConfigValues.displayNotification.equals("1") || ConfigValues.displayNotification.equals("2"))) {
                debugErrLev = 1;
                hidePhoneNotifications();
                return;
            }
            // Reached only during an incoming call or when displayNotification is a value other
            // than 0, 1 or 2.
            createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);
            AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications called");
            debugErrLev = 2;
            TabAct tabAct = TabAct.instance;
            if (tabAct != null) {
                // TabAct's encryption icon is refreshed together with the notification.
                tabAct.updateEncryptionIcon();
            }
            String tickerText;
            long whenTime;
            debugErrLev = 4;
            if (notificationIcon == null) { notificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon); }
            debugErrLev = 5;
            NotificationManager notMan = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The old phone notification is cancelled before it is posted again under the same id.
            if (notMan != null) { notMan.cancel(6812697); }
            debugErrLev = 6;
            tickerText = ConfigValues.appName;
            whenTime = AppCore.currentTime();
            debugErrLev = 7;
            String contentTitle = ConfigValues.appName + " " + this.getResources().getString(R.string.notification_phone1) + " " + statusText;
            // When brandId is 52, the title is replaced by appName with a fixed suffix.
            contentTitle = (AppConstants.brandId == 52) ? (ConfigValues.appName + " - No#") : contentTitle;
            Intent notificationIntent;
            debugErrLev = 8;
            // During an incoming call a tap opens the Call screen, otherwise TabAct. Request code
            // 2 keeps this PendingIntent apart from the other notifications here.
            if (incomingCallActive) {
                debugErrLev = 9;
                notificationIntent = new Intent(this, Call.class);
            } else {
                debugErrLev = 10;
                notificationIntent = new Intent(this, TabAct.class);
            }
            debugErrLev = 11;
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            notificationIntent.putExtra("tab", "phone");
            debugErrLev = 20;
            PendingIntent contentIntent = PendingIntent.getActivity(this, 2, notificationIntent, AppConstants.getPendingIntentFlags());
            debugErrLev = 21;
            Notification notification;
            String contentText = this.getResources().getString(R.string.notification_phone2);
            // The content text gets ' (Registered.)' when the settings object reports a
            // registration.
            if (getSettings().isRegistered()) {
                contentText = contentText + " (Registered.)";
            }
            if (AppConstants.getApiLevel() >= Build.VERSION_CODES.O) {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 26");
                debugErrLev = 22;
                Notification.Builder builder = new Notification.Builder(this, this.getNotChannelId(false))
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setChannelId(this.getNotChannelId(false))
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(notificationIcon)
                        .setContentIntent(contentIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSound(null);
                if (AppConstants.getApiLevel() >= Build.VERSION_CODES.S) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                notification = builder.build();
                debugErrLev = 23;
            } else {
                if (AppConstants.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
                    AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 16");
                    debugErrLev = 22;
                    CompatNotification.Builder builder = new CompatNotification.Builder(this, this.getNotChannelId(false));
                    builder.setTitle(contentTitle);
                    builder.setText(contentText);
                    builder.setAutoCancel(true);
                    builder.channel = this.getNotChannelId(false);
                    builder.base.when = System.currentTimeMillis();
                    builder.base.icon = R.drawable.icon;
                    builder.setLargeIcon(notificationIcon);
                    builder.clickIntent = contentIntent;
                    builder.priorityLevel = Notification.PRIORITY_HIGH;
                    builder.setSoundUri(null);
                    notification = builder.buildNotification();
                    debugErrLev = 23;
                } else {
                    if (AppConstants.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                        AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 11");
                        debugErrLev = 24;
                        Notification.Builder builder = new Notification.Builder(this)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setTicker(tickerText).setSmallIcon(R.drawable.icon).setLargeIcon(notificationIcon).setContentIntent(contentIntent);
                        notification = builder.getNotification();
                        debugErrLev = 25;
                    } else {
                        AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel old");
                        debugErrLev = 26;
                        notification = new Notification(R.drawable.icon, tickerText, whenTime);
                        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.phone_notification);
                        if (getSettings().isRegistered()) {
                            debugErrLev = 27;
                            contentView.setImageViewBitmap(R.id.image, AppCore.getIconMediumBitmapRegistered());
                        } else {
                            debugErrLev = 28;
                            try {
                                if (AppCore.iconMediumBitmapNotregistered == null) AppCore.iconMediumBitmapNotregistered = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MyApplication.appContext.getResources(), R.drawable.icon_notregistered), 32, 32, true);
                            } catch (Throwable t) {AppCore.getInstance().logException(2,"commongui IconMediumBitmapNotregistered",t);}
                            contentView.setImageViewBitmap(R.id.image, AppCore.iconMediumBitmapNotregistered);
                        }
                        debugErrLev = 29;
                        contentView.setTextViewText(R.id.text1, contentTitle);
                        debugErrLev = 19;
                        contentView.setTextViewText(R.id.text2, this.getResources().getString(R.string.notification_phone2));
                        notification.contentView = contentView;
                        debugErrLev = 30;
                        notification.contentIntent = contentIntent;
                        debugErrLev = 31;
                    }
                }
            }
            // FLAG_NO_CLEAR stops the user from swiping it away; hidePhoneNotifications cancels
            // it.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            debugErrLev = 32;
            notMan.notify(6812697, notification);
            debugErrLev = 39;
            phoneNotificationShown = true;
        } catch (Throwable t) {
            ++phoneNotificationErrors;
            ErrorReporter.report(debugErrLev, new StringBuilder("phoneservice PutPhoneNotifications ("), ")", AppCore.getInstance(), 3, t);
        }

    }

    /**
     * Takes the service out of foreground mode. from is used only in the log text.
     */
    public final void removeFromForeground(String from) {
        int debugErrLev = 0;
        try {
            // Both flags are cleared first, so onStartCommand and the screen receiver treat the
            // service as not in foreground.
            foregroundRequested = false;
            foregroundActive = false;
            AppCore.getInstance().log(3, "EVENT, Service RemoveFromForeground from " + from);
            debugErrLev = 2;
            // From API 24, stopForeground(true) leaves foreground mode in place and removes the
            // notification.
            if (AppConstants.getApiLevel() >= Build.VERSION_CODES.N) {
                stopForeground(true);
            } else {
                // On older releases foreground mode is left by restarting the service
                try {
                    // Before API 24 the service stops itself and starts again as a plain service,
                    // and records that the last start was not a foreground one.
                    this.stopSelf();
                } catch (Throwable ignored) {
                }
                debugErrLev = 12;
                Intent serviceIntent = new Intent(MyApplication.appContext, PhoneService.class);
                try {
                    startService(serviceIntent);
                    AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground",
                            false);

                } catch (Throwable t) {
                    debugErrLev = 17;
                    if (AppConstants.getApiLevel() >= Build.VERSION_CODES.O) {
                        debugErrLev = 20;
                        AppCore.getInstance().log(2, "EVENT, RemoveFromForeground failback to foreground service at: " + from);
                        foregroundRequested = true;
                        debugErrLev = 21;
                        foregroundActive = true;
                        startForegroundService(serviceIntent);
                        AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground",
                                true);
                    } else {
                        debugErrLev = 23;
                        AppCore.getInstance().logException(4, "phoneservice RemoveFromForeground Inner (" + Integer.toString(debugErrLev)+"): " + from, t);
                        return;
                    }
                }
            }

        } catch (Throwable t) {
            ErrorReporter.report(debugErrLev, new StringBuilder("phoneservice RemoveFromForeground ("), ")", AppCore.getInstance(), 4, t);
        }
    }

    /**
     * Moves the service into foreground mode by stopping it and starting it again.
     * foregroundRequested is set first, so the next onStartCommand calls
     * showForegroundNotification. From API 26 startForegroundService is used, before that
     * startService.
     */
    public final void restartInForegroundMode(String from) {
        try {
            try {
                this.stopSelf();
            } catch (Throwable ignored) {}
            foregroundRequested = true;
            Intent serviceIntent = new Intent(MyApplication.appContext, PhoneService.class);
            if (AppConstants.getApiLevel() >= Build.VERSION_CODES.O) {
                AppCore.getInstance().log(2, "EVENT, RestartInForegroundMode: startForegroundService exec from: " + from);
                startForegroundService(serviceIntent);
                AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);
            } else {
                AppCore.getInstance().log(2, "EVENT, RestartInForegroundMode: startService exec from: " + from);
                startService(serviceIntent);
                // Before API 26 the start is recorded as not foreground, although onStartCommand
                // still shows the foreground notification because foregroundRequested is set.
                AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", false);
            }
        } catch (Throwable t) {
            AppCore.getInstance().logException(4, "phoneservice RestartInForegroundMode", t);
        }
    }

    // Stops the running SIP stack, if any, and starts a new one
    public final void restartSipStack() {
        try {
            this.autoStart = true;
            lastRestartTime = SystemClock.elapsedRealtime();
            AppCore.getInstance().log(5, "EVENT, phoneservice SipStack ReStart");
            if (sipStack != null) {
                // loggedIn is cleared on the old settings object before the stack goes away.
                getSettings().loggedIn = false;
                String name = ConfigValues.sipUsername;
                // An empty ConfigValues.sipUsername falls back to ConfigValues.accountUser as the account name.
                String accountName = name.length() < 1 ? ConfigValues.accountUser : name;
                try {
                    SipSession session = sipStack.engine;
                    // The old registration is dropped only when the session's account differs from
                    // the configured server and account; for the same account the unregister is
                    // skipped.
                    if (session != null && !session.isSameAccount(ConfigValues.serverAddress, accountName)) {
                        sipStack.engine.unregister();
                    }
                } catch (Throwable ignored) {}
                AppCore.getInstance().log(5, "EVENT, stopping sipstack b");
                try {
                    sipStack.stop(true);
                } catch (Throwable ignored) {}
                // A false result from waitUntilReady is only logged; the old stack is discarded
                // either way.
                if (!sipStack.waitUntilReady()) {
                    AppCore.getInstance().log(5, "EVENT, phoneservice waitforsipstack ret false");
                }
                sipStack = null;
                sipStackStarted = false;
            }
            AppCore.getInstance().log(5, "EVENT, starting sipstack b");
            lastRestartTime2 = 0L;
            callInProgressFlag = false;
            (sipStack = new SipStack(getApplicationContext())).start();
            sipStackStarted = true;
            AppCore.getInstance().log(5, "EVENT, phoneservice SipStack ReStarted");
            SipStack stack = sipStack;
            if (stack != null) {
                SipSession session = stack.engine;
                if (session != null) {
                    // mediaSessionId is read from the new stack's session right after the start.
                    mediaSessionId = session.getMediaSessionId();
                }
            }
        } catch (Throwable t) {
            AppCore.getInstance().logException(3, "phoneservice RestartSipStack", t);
        }
    }

    // Persist whether a push may wake the app (FCM or background service on; not DND)
    public final void saveCanWakeup() {
        try {
            // 0 means FCM and the background service are both off, 1 means one of them is on, and
            // 2 means DND. DND is checked last, so it wins.
            int state = 0;
            if (AppCore.getInstance().isFcmEnabled(false) || AppCore.getInstance().isBackgroundServiceEnabled(false)) {
                state = 1;
            }
            String statusProp = AppCore.getInstance().getSetting("presencestatus", false).toLowerCase();
            if (statusProp.indexOf("dnd") >= 0) {
                state = 2;
            }
            // Only a change is stored. canWakeupState starts at 0, so a first result of 0 stores
            // nothing.
            if (canWakeupState == state) {
                return;
            }
            AppCore.getInstance().storeWakeupState(state);
            canWakeupState = state;
        } catch (Throwable t) {
            AppCore.getInstance().logException(4, "phoneservice SaveCanWakeup", t);
        }
    }

    /**
     * Asks the worker thread to send the log with the given message, starting a new worker first
     * when WorkerThread.running is false. A null message is sent as an empty one.
     */
    public final void sendLog(String p_message) {
        int debugErrLev = 0;
        String message;
        try {
            if (p_message == null) {
                message = "";
            } else {
                message = p_message;
            }

            AppCore.getInstance().log(2, "EVENT, PhoneService SendLog exec");

            if (!WorkerThread.running) {
                try {
                    if (logWorker != null) {
                        WorkerThread.stopRequested = true;
                        logWorker = null;
                    }
                } catch (Throwable ignored) {
                }
                logWorker = null;
                AppCore.getInstance().log(2, "WARNING, PhoneService SendLog start WorkerThread because it is NOT running");
                (logWorker = new WorkerThread(instance, false, 11)).start();
            }
            debugErrLev = 4;
            // The text is set first and the request flag last.
            WorkerThread.logText = message;
            debugErrLev = 5;
            WorkerThread.sendLogRequested = true;

        } catch (Throwable t) {
            ErrorReporter.report(debugErrLev, new StringBuilder("phoneservice SendLog ("), ")", AppCore.getInstance(), 3, t);
        }
    }

    // Compose and dispatch the high-priority incoming call notification
    public final void sendNotification(String title, String message) {
        try {
            AppCore.getInstance().log(5, "EVENT, PhoneService SendNotification: " + message);
            createNotificationChannel(NotificationManager.IMPORTANCE_MAX, false);
            final String channelId = this.getNotChannelId(false);
            Intent intent = new Intent(MyApplication.appContext, Call.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("app_started_by", "call");
            // calledNumber is set by processNotifications when a Ringing line is marked incoming.
            intent.putExtra("number", calledNumber);
            intent.putExtra("type", "incomming");

            final Notification notification;

            channelCreatePending = false;
            // Request codes 0, 99 and 999 keep the open, accept and reject PendingIntents apart;
            // their intents differ only in extras, which Android does not compare.
            final PendingIntent pending = PendingIntent.getActivity(MyApplication.appContext, 0, intent, AppConstants.getPendingIntentFlags());
            Intent acceptIntent = new Intent(MyApplication.appContext, Call.class);
            acceptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            acceptIntent.putExtra("notification_action", "accept_call");
            acceptIntent.putExtra("tab", "phone");
            acceptIntent.putExtra("app_started_by", "call");
            acceptIntent.putExtra("number", calledNumber);
            acceptIntent.putExtra("type", "incomming");
            final PendingIntent acceptPending = PendingIntent.getActivity(MyApplication.appContext, 99, acceptIntent, AppConstants.getPendingIntentFlags());
            Intent rejectIntent = new Intent(MyApplication.appContext, Call.class);
            rejectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rejectIntent.putExtra("notification_action", "reject_call");
            rejectIntent.putExtra("tab", "phone");
            rejectIntent.putExtra("app_started_by", "call");
            rejectIntent.putExtra("number", calledNumber);
            rejectIntent.putExtra("type", "incomming");
            final PendingIntent rejectPending = PendingIntent.getActivity(MyApplication.appContext, 999, rejectIntent, AppConstants.getPendingIntentFlags());
            // The platform builder is used above API 26; API 26 and below use CompatNotification
            // with the same fields.
            if (AppConstants.getApiLevel() > Build.VERSION_CODES.O) {
                Notification.Builder builder = new Notification.Builder(MyApplication.appContext, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(title)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setCategory("call")
                        .setOngoing(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(message)
                        .setChannelId(channelId)
                        .setAutoCancel(true)
                        .setSound(null)

                        .setFullScreenIntent(pending, true)
                        .setContentIntent(pending);
                // The accept and reject buttons are added only from API 23.
                if (AppConstants.getApiLevel() >= Build.VERSION_CODES.M) {
                    builder.addAction(-1000, getResources().getString(R.string.btn_accept), acceptPending);
                    builder.addAction(-1000, getResources().getString(R.string.menu_reject), rejectPending);
                }
                if (AppConstants.getApiLevel() >= Build.VERSION_CODES.S) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                notification = builder.build();
            } else {
                CompatNotification.Builder builder = new CompatNotification.Builder(MyApplication.appContext, channelId);
                builder.base.icon = R.drawable.icon;
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setTitle(title);
                builder.priorityLevel = Notification.PRIORITY_MAX;
                builder.categoryName = "call";
                builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                builder.base.when = System.currentTimeMillis();
                builder.setText(message);
                builder.channel = channelId;
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.setSoundUri(null);
                builder.fullScreen = pending;
                builder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
                builder.clickIntent = pending;
                if (AppConstants.getApiLevel() >= Build.VERSION_CODES.M) {
                    builder.addActionButton(-1000, getResources().getString(R.string.btn_accept), acceptPending);
                    builder.addActionButton(-1000, getResources().getString(R.string.menu_reject), rejectPending);
                }
                notification = builder.buildNotification();
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (AppConstants.getApiLevel() >= Build.VERSION_CODES.M) {
                try {
                    // This runs only when policy access is granted. It sets the user's own
                    // device-wide Do Not Disturb policy again, so their settings stay.
                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        notificationManager.setNotificationPolicy(notificationManager.getNotificationPolicy());
                    }
                } catch (final Throwable t) {
                    AppCore.getInstance().logException(5,"catch on ERROR, PhoneService SendNotification set notification Policy (" + Integer.toString(0) + ")",t);
                }
            }
            // Posted under the incoming-call id that hideIncomingCallNotifications cancels.
            notificationManager.notify(590795, notification);
            AppCore.getInstance().log(5, "EVENT, PhoneService SendNotification: notification posted");
        } catch (final Throwable t) {
            ErrorReporter.report(0, new StringBuilder("catch on ERROR, PhoneService SendNotification ("), ")", AppCore.getInstance(), 5, t);
        }
    }

    /**
     * Adds an X-Profile header carrying the profilepicture setting to the given line; a value
     * shorter than 2 characters adds nothing. Callers pass -1 or the incoming line number.
     */
    public final void setProfileHeaders(int line) {
        try {
            String profilePicture = AppCore.getInstance().getSetting("profilepicture", false);

            if (profilePicture.length() < 2) {
                return; // No profile picture to set
            }
            sipStack.setAccountOption(line, "X-Profile: " + profilePicture);
        } catch (Throwable t) {
            AppCore.getInstance().logException(4, "phoneservice SetProfileHeaders", t);
        }
    }

    /**
     * Starts the main timer afresh. timerStartMs and the one-shot log flags are reset, serviceMode
     * is read from autostoponpush, and any posted mainTimer is removed before it is posted again
     * with a 1 ms delay, so repeated start commands keep a single tick chain.
     */
    public final void startMainTimer() {
        try {
            timerStartMs = 0;
            if (this.handler == null) {
                // The Handler binds to the looper of the calling thread; onStartCommand, a
                // lifecycle callback, calls this on the main thread.
                this.handler = new Handler();
            }
            AppCore core = AppCore.getInstance();
            serviceMode = core.getIntSetting("autostoponpush", -1, false);
            firstRunLogPending = true;
            skipLogPending = true;
            firstStartLogPending = true;
            this.handler.removeCallbacks(this.mainTimer);
            this.handler.postDelayed(this.mainTimer, 1);
            AppCore.getInstance().log(3,"EVENT," + "phoneservice started main timer");
        } catch (Throwable t) {
            AppCore.getInstance().logException(3, "phoneservice StartMainTimer", t);
        }
    }

    /**
     * Account user used for the stack: ConfigValues.sipUsername, or ConfigValues.accountUser when
     * that is empty. It also serves as status text for the phone notification and as part of chat
     * history file names.
     */
    public static String accountUser = "";
    public static volatile boolean accountsChanged;
    /**
     * Recent-contacts rows with index 0 name, 1 number, 2 time, 3 type, 4 leading time digits and
     * 5 contact id.
     */
    public static List<List<String>> recents = new ArrayList<>();
    public static String currentCallId;
    /**
     * Set when callLog changed; onDestroy writes the file and clears it.
     */
    public static volatile boolean callLogDirty;
    /**
     * Ring time of the current incoming call; addToCallLog uses it for one entry, then clears it.
     */
    public static long incomingCallTime;
    public static boolean unsavedNumberOffered;
    /**
     * Comma-separated numbers with no contact, built by addToCallLog without duplicates, ignoring
     * case.
     */
    public static String unsavedNumbers = "";
    public static int chatUnread;
    public static boolean longCallEnded;
    public static boolean callLogActive;
    public static boolean natTraversal;
    public static boolean callLogUpdated;
    /**
     * Per-line call details keyed by line number, filled on Ringing, updated on connect and
     * disconnect, and removed when addToCallLog logs the call.
     */
    public static HashMap<Integer, List<String>> callInfoById;
    /**
     * Asks the timer to start the stack on its next unskipped tick; both the timer and
     * startSipStackAndRegister clear it.
     */
    public static volatile boolean sipStackStartRequested;
    /**
     * elapsedRealtime of recent activity; the timer skips a tick within 100 ms of it, and
     * getUserActivity compares it with its window.
     */
    public static long lastActivityTime;
    public static long secondaryEventTime;
    public static int activityReason;
    public static int activityOverrideReason;
    public static int callInterruptedFlag;
    /**
     * elapsedRealtime mark that forces a stack rebuild in startSipStackAndRegister while it is
     * less than 7 s old.
     */
    public static long lastOopTime;
    /**
     * Number of restarts caused by trimMemory; it multiplies the minimum gap before the next one.
     */
    public static long trimRestartCount;

    public boolean deviceIdle = false;
    public boolean enabled = true;

    /**
     * Background task that reloads the recents list through AppCore and checks for cancellation
     * before and after. addToCallLog starts one after each logged call, and onPostExecute does
     * nothing with the result.
     */
    public final class RecalculateRecentsTask extends AsyncTask<String, Void, String> {
        @Override
        public final String doInBackground(String... params) {
            try {
                Thread.currentThread().setName("AsyncTask RecalculateRecents");
                Initializer.initialize();
                if (isCancelled()) {
                    return null;
                }
                AppCore.getInstance().loadRecents(MyApplication.appContext, true, false);
                if (isCancelled()) {
                    return null;
                }
            } catch (Throwable th) {
                AppCore.getInstance().logException(2, "phone RecalculateRecents doInBackground", th);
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

    /**
     * Makes sure a stack is running and registered. It returns early during a call. Otherwise it
     * forces a rebuild when the stack is missing or inactive or lastOopTime is under 7 s old. A
     * rebuild runs initService, stops and waits on the old stack, starts a new one and calls
     * callRegisterEx, and verification runs and sipStackStartRequested is cleared on every path
     * past the call check.
     */
    public final void startSipStackAndRegister(boolean force, String reason) {
        try {
            AppCore.getInstance().log(5, "EVENT, phoneservice StartSipStackAndRegister because " + reason + " (" + AppConstants.boolToString(force) + " / " + AppConstants.boolToString(isStackActive()) + " / " + Long.toString(SystemClock.elapsedRealtime() - lastOopTime) + ")");
            // ConfigValues.accountUser is used only when ConfigValues.sipUsername is empty.
            accountUser = ConfigValues.sipUsername.length() < 1 ? ConfigValues.accountUser : ConfigValues.sipUsername;
            if (sipStack != null && isInCall()) {
                AppCore.getInstance().log(5, "EVENT, phoneservice SipStack started c, skip StartSipStackAndRegister because in call");
                return;
            }
            // Example: lastOopTime 3 s ago forces a rebuild even for an active stack; 10 s ago it
            // does not.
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
                this.fcmCheckResult = -1;
                // lastOopTime is cleared, so the next call is not forced by the same mark.
                lastOopTime = 0;
                if (this.sipStack != null) {
                    try {
                        SipSession engine = this.sipStack.engine;
                        // With unchanged credentials keepRegistration is called before the stop;
                        // with changed ones nothing else happens before the stop.
                        if (engine != null && !engine.hasCredentialsChanged(ConfigValues.serverAddress, accountUser)) {
                            AppCore.getInstance().log(5, "EVENT, credentials not changed " + ConfigValues.serverAddress + " / " + accountUser);
                            this.sipStack.engine.keepRegistration();
                        } else {
                            AppCore.getInstance().log(5, "EVENT, credentials changed " + ConfigValues.serverAddress + " / " + accountUser);
                        }
                    } catch (Throwable ignored) {
                    }
                    AppCore.getInstance().log(5, "EVENT, stopping sipstack a");
                    try {
                        this.sipStack.stop(true);
                    } catch (Throwable ignored) {
                    }
                    sipStackStarted = false;
                    try {
                        SipStack oldStack = this.sipStack;
                        try {
                            SipSession engine = oldStack.engine;
                            if (engine != null) {
                                // Waits up to 2000 ms for the old engine; a failure is logged
                                // through the old stack.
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
                AppCore.getInstance().log(5, "EVENT, starting sipstack a");
                this.sipStack = new SipStack(getApplicationContext());
                // Profile headers are set on the new stack before it starts.
                setProfileHeaders(-1);
                this.sipStack.start();
            } else {
                AppCore.getInstance().log(5, "EVENT, sipstack no need to (re)start");
            }
            // isfirstrun is cleared and verification runs on both the rebuild path and the
            // no-rebuild path.
            AppCore.getInstance().setBoolSetting("isfirstrun", false);
            if (AppCore.getInstance().verify(false)) {
                AppCore.getInstance().onVerified();
            } else {
                AppCore.getInstance().onVerifyFailed("ret " + Integer.toString(AppCore.verifyResult));
            }
            sipStackStarted = true;
            sipStackStartRequested = false;
            AppCore.getInstance().log(5, "EVENT, phoneservice SipStack started b, StartSipStackAndRegister exec");
            if (this.sipStack != null && this.sipStack.engine != null) {
                mediaSessionId = this.sipStack.engine.getSessionId();
            }
            // callRegisterEx runs only after a rebuild.
            if (force) {
                callRegisterEx();
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "phoneservice SipStack start", th);
        }
    }

    /**
     * Stops and drops the stack. It hides the incoming-call and phone notifications, asks the
     * engine to save its settings, stops the stack and sets connectionState to 2. With no stack it
     * does nothing.
     */
    public final void stopSipStack() {
        try {
            if (this.sipStack != null) {
                try {
                    hideIncomingCallNotifications();
                    hidePhoneNotifications();
                    AppCore.getInstance().log(4, "EVENT, phoneservice StopSipStack API_SaveSettings");
                    SipStack stack = this.sipStack;
                    try {
                        SipSession engine = stack.engine;
                        if (engine != null) {
                            engine.saveSettings(1);
                        }
                    } catch (Throwable th) {
                        stack.logMessage(2, "SIPStack SaveSettings");
                    }
                } catch (Throwable th) {
                    AppCore.getInstance().logException(2, "phoneservice StopSipStack a", th);
                }
                try {
                    AppCore.getInstance().log(5, "EVENT, stopping sipstack c");
                    this.sipStack.stop(true);
                } catch (Throwable th) {
                    AppCore.getInstance().logException(2, "phoneservice StopSipStack b", th);
                }
                this.sipStack = null;
                connectionState = 2;
                sipStackStarted = false;
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "phoneservice StopSipStack", th);
        }
    }

    /**
     * Accepts a presence request on the running stack, then may save the peer as a contact. Saving
     * needs savetocontacts above 0, a name different from the number, no existing contact for the
     * number, and a TabAct instance. A missing service, stack or engine is logged and ends the
     * call.
     */
    public final void acceptPresenceRequest(String number, String name, String email, String sipAddress) {
        try {
            if (instance == null) {
                AppCore.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance is NULL");
            } else if (instance.sipStack == null) {
                AppCore.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance.sipStack is NULL");
            } else if (instance.sipStack.engine == null) {
                AppCore.getInstance().log(2, "ERROR, AcceptPresenceRequest PhoneService.instance.sipStack.phone is NULL");
            } else {
                if (instance.sipStack.engine.presence != null) {
                    instance.sipStack.engine.acceptPresence(number);
                }
                if (AppCore.getInstance().getIntSetting("savetocontacts", 0, false) > 0 && !name.equals(number)) {
                    String contactRef = Call.getContactName(number, false);
                    if (contactRef == null || contactRef.length() < 1) {
                        AppCore.getInstance().log(4, "EVENT, Create new contact on NEWUSER event: " + number + "; name: " + name);
                        if (TabAct.instance == null) {
                            AppCore.getInstance().log(2, "ERROR,PresenceRequest save contact TabAct instance is NULL");
                        } else {
                            TabAct.instance.saveNewContactWithName(number, name, email, sipAddress);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(2, "phoneservice AcceptPresenceRequest", th);
        }
    }

    /**
     * Records a finished call. It updates recents and callLog, tracks unsaved numbers, posts a
     * missed-call notification for type 2 and starts a recents reload. type comes from the CDR
     * branch of processNotifications: 0 when no incoming call was pending, 2 for an incoming call
     * rounding to 0 s that was not handled from the notification, and 1 for other incoming calls.
     * callId is the CDR's second field and the key into callInfoById.
     */
    public final void addToCallLog(String number, String type, String recordingFile, long duration, int callId) {
        try {
            if (currentCallId == null) {
                currentCallId = "";
            }
            String callName = currentCallId;
            AppCore.getInstance().log(5, "EVENT, phoneservice AddToCallLog init " + number + " / " + type);
            // A foreground restart deferred by the screen-off receiver during the call is
            // performed now.
            if (this.deferForeground) {
                restartInForegroundMode("from Call Finished");
                this.deferForeground = false;
            }
            // With natTraversal set and voice recording off, the stack's line is reconfigured and
            // the flag cleared; with no stack the flag stays set.
            if (natTraversal && !ConfigValues.voiceRecording) {
                if (sipStack == null) {
                    AppCore.getInstance().log(2, "ERROR, phoneservice AddToCallLog disable temporary voicerec: sipstack is NULL");
                } else {
                    sipStack.configureLine(0, 0);
                    natTraversal = false;
                }
            }
            callLogActive = true;
            // Nothing is logged unless ConfigValues.callHistory is a single character other than "3". Only "0" and
            // "1" also write the call-history entry further down.
            if (ConfigValues.callHistory != null && ConfigValues.callHistory.length() == 1 && !ConfigValues.callHistory.equals("3")) {
                // When AppConstants.variant is 73, the call log is turned off in AppCore and
                // nothing is recorded.
                if (AppConstants.variant == 73) {
                    AppCore.getInstance().callLogDisabled = true;
                    return;
                }
                // The display name that the Ringing branch stored at index 9 for this line takes
                // priority over currentCallId.
                if (callInfoById != null && callId > 0 && callInfoById.get(callId) != null && callInfoById.get(callId).get(9) != null && callInfoById.get(callId).get(9).length() > 0) {
                    callName = callInfoById.get(callId).get(9);
                }
                try {
                    if (callInfoById != null) {
                        // The line's entry is removed whether or not a name was found, so a later
                        // call on the same line starts clean.
                        callInfoById.remove(callId);
                    }
                } catch (Throwable th) {
                    try {
                        AppCore.getInstance().logException(3, "phoneservice AddToCallLog inner EP", th);
                    } catch (Throwable th2) {
                        AppCore.getInstance().logException(3, "phoneservice AddToCallLog", th2);
                        return;
                    }
                }
                AppCore.getInstance().getIntSetting("successfulcalls", 0, false);
                AppCore.getInstance().log(5, "EVENT, phoneservice CDR added; AddToCallLog(); number: " + number + "; name: " + callName + "; type: " + type + "; recording filename: " + recordingFile + "; duration: " + duration);
                if (number != null && number.length() > 0) {
                    // incomingCallTime is used for one entry and then cleared. Without it, the current
                    // time is stored.
                    long wallClockTime = incomingCallTime;
                    if (wallClockTime <= 0) {
                        wallClockTime = AppCore.currentTime();
                    }
                    incomingCallTime = 0L;
                    // Calls longer than 10 s set longCallEnded, which triggers onCallCompleted
                    // at the end.
                    if (duration > 10) {
                        longCallEnded = true;
                    }
                    String durTime = "";
                    try {
                        // Example: 75 s gives 01:15, 5 s gives 00:05, 725 s gives 12:05, and 6000
                        // s gives 100:00.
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
                        AppCore.getInstance().logException(3, "phoneservice AddToCallLog calc duration", th);
                    }
                    if (recordingFile == null) {
                        recordingFile = "";
                    }
                    List<String> ownAccount = AppCore.getInstance().getActiveAccount();
                    String ownName = "";
                    // ownName is the active account's display name at index 6, or else its user
                    // name at index 0.
                    if (ownAccount != null && ownAccount.size() > 0 && ownAccount.get(0) != null && ownAccount.get(0).length() > 0) {
                        String ownDispName = ownAccount.get(6);
                        if (ownDispName == null) {
                            ownDispName = "";
                        }
                        String ownAccName = ownAccount.get(0);
                        if (ownAccName == null) {
                            ownAccName = "";
                        }
                        if (ownDispName.length() > 0) {
                            ownName = ownDispName;
                        } else if (ownAccName.length() > 0) {
                            ownName = ownAccName;
                        }
                        // Example: accounts 100@a and 200@b strip to 100 and 200, which are
                        // unique, so ownName 100@a becomes 100. Accounts 100@a and 100@b collide,
                        // and the full name is kept.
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
                        // unknown and adds the number to unsavedNumbers.
                        numberId = "-1";
                    }
                    // recents is updated only when it already has entries.
                    if (recents != null && recents.size() > 0) {
                        List<String> eventData = new ArrayList<>();
                        String recentName = (callName == null || callName.length() < 1) ? number : callName;
                        eventData.add(0, recentName);
                        eventData.add(1, number);
                        eventData.add(2, Long.toString(wallClockTime));
                        eventData.add(3, type);
                        // Keep only the leading digits of the current time
                        long currentTime = AppCore.currentTime();
                        // Example: a 13-digit time such as 1234567890123 keeps 1234, and a
                        // 12-digit one is divided by 10^8, also leaving 4 digits. Values of 9999
                        // or less leave the default 1000.
                        long leadingDigits = 1000;
                        if (currentTime > 999999999999L) {
                            leadingDigits = currentTime / 1000000000;
                        } else if (currentTime > 99999999999L) {
                            leadingDigits = currentTime / 100000000;
                        } else if (currentTime > 9999999999L) {
                            leadingDigits = currentTime / 10000000;
                        } else if (currentTime > 999999999) {
                            leadingDigits = currentTime / 1000000;
                        } else if (currentTime > 99999999) {
                            leadingDigits = currentTime / 100000;
                        } else if (currentTime > 9999999) {
                            leadingDigits = currentTime / 10000;
                        } else if (currentTime > 999999) {
                            leadingDigits = currentTime / 1000;
                        } else if (currentTime > 99999) {
                            leadingDigits = currentTime / 100;
                        } else if (currentTime > 9999) {
                            leadingDigits = currentTime / 10;
                        }
                        eventData.add(4, Long.toString(leadingDigits));
                        eventData.add(5, numberId);
                        // The first earlier entry with the same number, or the same name, ignoring
                        // case, is removed, and the new entry goes to the front.
                        for (int i = 0; i < recents.size(); i++) {
                            if (recents.get(i) != null && (recents.get(i).get(1).equalsIgnoreCase(number) || (recentName.length() > 0 && recents.get(i).get(0).equalsIgnoreCase(recentName)))) {
                                recents.remove(i);
                                break;
                            }
                        }
                        recents.add(0, eventData);
                        AppCore.getInstance().saveRecents();
                    }
                    if (ConfigValues.callHistory.equals("0") || ConfigValues.callHistory.equals("1")) {
                        List<String> cdData = new ArrayList<>();
                        String cName = (callName == null || callName.length() < 1) ? Call.getContactName(number, false) : callName;
                        cdData.add(0, (cName == null || cName.length() < 1) ? number : cName);
                        cdData.add(1, number);
                        cdData.add(2, Long.toString(wallClockTime));
                        cdData.add(3, type);
                        cdData.add(4, durTime);
                        cdData.add(5, recordingFile);
                        cdData.add(6, ownName);
                        // New calls go to index 0, and putCallNotifications relies on that order.
                        callLog.add(0, cdData);
                        // Example: at 1501 entries the list is cut back to its 500 newest, so
                        // trimming happens in batches.
                        if (callLog.size() > 1500) {
                            while (callLog.size() > 500) {
                                callLog.remove(callLog.size() - 1);
                            }
                        }
                        // callLogDirty makes onDestroy write callLog to its file.
                        callLogDirty = true;
                        AppCore.getInstance().setSetting("recalc_search_ct", "true");
                    }
                    boolean skipEvent = false;
                    if (numberId.trim().length() < 1 || numberId.equals("-1")) {
                        String[] list = null;
                        // unsavedNumbers is a comma-separated list. A number is appended only if no
                        // item matches it case-insensitively.
                        if (unsavedNumbers != null && unsavedNumbers.length() > 0) {
                            list = unsavedNumbers.split(",");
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
                            if (unsavedNumbers.length() <= 0) {
                                unsavedNumbers = number;
                            } else {
                                unsavedNumbers += "," + number;
                            }
                            // A number newly added to the unsaved list resets unsavedNumberOffered
                            // and becomes unsavedNumber.
                            unsavedNumberOffered = false;
                            unsavedNumber = number;
                        }
                    }
                    // Only type 2, a missed incoming call, posts the missed-call notification.
                    if (type.equals("2")) {
                        putCallNotifications(callName, number);
                    }
                    new RecalculateRecentsTask().execute("");
                    callLogUpdated = true;
                    if (longCallEnded) {
                        AppCore.getInstance().onCallCompleted(Call.getContactId(number));
                    }
                    AppCore.getInstance().log(5, "EVENT,phoneservice AddToCallLog finished");
                }
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "phoneservice AddToCallLog", th);
        }
    }

    /**
     * Called when TrimMemory callback received
     */
    public final void trimMemory(int level, String type) {
        try {
            // Only RUNNING_LOW, RUNNING_CRITICAL and COMPLETE can restart the stack, and only when
            // AppConstants.lastEventElapsed is 0 or more than 5 minutes old.
            if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_COMPLETE) {
                if (AppConstants.lastEventElapsed == 0L || SystemClock.elapsedRealtime() - AppConstants.lastEventElapsed > 5 * 60 * 1000) {
                    // Restarts back off linearly: each must follow the previous one by more than
                    // trimRestartCount times 5 minutes. Example: after the first restart the next
                    // needs more than 5 minutes, after the second more than 10.
                    if (lastTrimRestartMs == 0L || SystemClock.elapsedRealtime() - lastTrimRestartMs > trimRestartCount * 5 * 60 * 1000) {
                        // Restarts only with no active sessions, and only while the screen is off
                        // or getRecentUserActivity() is below 1.
                        if (!this.isInCall() && (!isScreenOn() || getRecentUserActivity() < 1)) {
                            // AppConstants.isRestartBlocked can veto the restart; the counter and
                            // the time change only when it goes ahead.
                            if (!AppConstants.isRestartBlocked()) {
                                lastTrimRestartMs = SystemClock.elapsedRealtime();
                                trimRestartCount += 1L;
                                AppCore.getInstance().log(2, "WARNING, Restarting SipStack because TRIM_MEMORY received from: " + type + " " + Integer.toString(level) + " " + Long.toString(trimRestartCount));
                                this.restartSipStack();
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            AppCore.getInstance().logException(4, "phoneservice TrimMemory", th);
        }
    }

    public final void callRegisterEx() {
        // Returns without registering unless registerExPending is at least 1 or two or more accounts
        // exist. registerExPending is reset to 0 after each run.
        if (registerExPending < 1 && AppCore.getAccountCount() < 2) {
            return;
        }
        try {
            String accountDataString = "";
            if (AppCore.accounts != null) {
                for (int i = 0; i < AppCore.accounts.size(); i++) {
                    List<String> account = AppCore.accounts.get(i);
                    // Accounts whose index 7 is "false" are left out.
                    if (account != null && account.size() >= 3 && !account.get(7).equals("false")) {
                        // Slots as Accounts and AddAccountOkListener write them (see Accounts).
                        String disp = account.get(11);
                        if (disp == null) {
                            disp = "";
                        }
                        String user = account.get(0);
                        String dom = account.get(5);
                        String expire = account.get(8);
                        String pwd = account.get(4);
                        String ha1 = account.get(10);
                        String accountName = account.get(6);
                        if (pwd == null) {
                            pwd = "";
                        }
                        if (ha1 == null) {
                            ha1 = "";
                        }
                        if (accountName == null) {
                            accountName = "";
                        }
                        // An empty expiry falls back to the registerinterval setting.
                        if (expire == null || expire.length() < 1) {
                            expire = AppCore.getInstance().getSetting("registerinterval", false);
                        }
                        // Accounts with no user (index 0) or no domain (index 5) are skipped.
                        if ((user != null && user.length() > 0) && dom != null && dom.length() > 0) {
                            if (accountDataString.length() > 0) {
                                accountDataString = accountDataString + ";";
                            }
                            // Example: display Ann, user 100, domain d, expiry 300, password pw,
                            // no ha1 and name Home give 'Ann,100,d,300,pw,,Home'. Accounts are
                            // joined with ';'.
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
            // registerExPending is zeroed even when no account qualified.
            registerExPending = 0;
        } catch (Throwable th) {
            AppCore.getInstance().logException(4, "phoneservice CallRegisterEx", th);
        }
    }

    @SuppressLint("NewApi")
    public final int getUserActivity(long windowMs) {
        int activityResult;
        // Reason codes: 1 and 2 recent events, 6 window expired, 7 inside window, 10 no event recorded
        if (lastUserActivityTime != 0L && SystemClock.elapsedRealtime() - lastUserActivityTime >= 0L
                && SystemClock.elapsedRealtime() - lastUserActivityTime < windowMs) {
            activityReason = 1;
            activityResult = 1;
        } else if (secondaryEventTime != 0L && SystemClock.elapsedRealtime() - secondaryEventTime >= 0L
                && SystemClock.elapsedRealtime() - secondaryEventTime < windowMs) {
            activityReason = 2;
            activityResult = 1;
        } else if (lastActivityTime != 0L) {
            if (SystemClock.elapsedRealtime() - lastActivityTime >= 0L) {
                if (SystemClock.elapsedRealtime() - lastActivityTime > windowMs) {
                    activityResult = -1;
                    activityReason = 6;
                } else {
                    activityReason = 7;
                    activityResult = 1;
                }
            } else {
                activityResult = 0;
            }
        } else {
            activityResult = 0;
        }
        // A positive result is cross-checked: if both the stored and the fresh isInteractive
        // answer 0, it becomes 0 (reason 11). The fresh call also replaces the stored value.
        if (activityResult > 0) {
            activityOverrideReason = 0;
            // Recent activity is overridden to 0 when neither interactive check reports 1 (reason
            // 11).
            if (isInteractive(false) == 0 && isInteractive(true) == 0) {
                activityOverrideReason = 11;
                return 0;
            }
        } else if (activityResult == 0) {
            activityReason = 10;
            return isInteractive(false);
        } else {
            activityOverrideReason = 0;
            // Expired activity is overridden to 0 when both interactive checks report 1 (reason
            // 12).
            if (isInteractive(false) == 1 && isInteractive(true) == 1) {
                activityOverrideReason = 12;
                return 0;
            }
        }
        return activityResult;
    }
    /**
     * When set, onDestroy kills the process 2.5 s later instead of considering a restart
     * broadcast.
     */
    public static volatile boolean killOnExit;
    /**
     * Set once onStartCommand accepts a start and cleared by onCreate, onDestroy and
     * resetStateFlags; alarm starts check it.
     */
    public static volatile boolean backgroundServiceAllowed;
    public static volatile boolean stateFlagAlpha;
    public static volatile boolean stateFlagBeta;
    public static volatile boolean stateFlagGamma;
    public static volatile boolean stateFlagDelta;
    public static volatile boolean stateFlagEpsilon;
    public static volatile boolean stateFlagZeta;
    public static volatile boolean stateFlagEta;
    public static volatile boolean stateFlagTheta;
    public static volatile boolean stateFlagIota;
    public static volatile boolean stateFlagKappa;
    public static volatile boolean stateFlagLambda;
    public static volatile boolean stateFlagMu;
    public static volatile boolean stateFlagNu;
    public static volatile boolean stateFlagXi;
    public static volatile boolean stateFlagOmicron;
    public static volatile boolean stateFlagPi;
    public static volatile boolean stateFlagRho;
    public static volatile boolean stateFlagSigma;
    public static volatile boolean stateFlagTau;
    public static volatile boolean stateFlagUpsilon;
    public static volatile boolean stateFlagPhi;
    public static volatile boolean stateFlagChi;
    public static volatile boolean stateFlagPsi;
    public static volatile boolean stateFlagOmega;
    public static boolean alarmSet;
    public static boolean alarmPending;
    public static boolean chatAvailable;
    public static long savedTimestamp;
    public static boolean savedFlag;
    public static String savedLabel;
    public static boolean callInProgress;
    public static volatile boolean contactsLoadPending;
    public static volatile boolean presenceLoadPending;
    public static volatile boolean retrieveCallsPending;
    public static boolean splashScreenUriSet;
    /**
     * Id of the thread that created or initialised the service; onDestroy sets it to -100.
     */
    public static long serviceThreadId;
    public static String savedValue;
    public static long chatIdleTime;
    public static boolean savedSwitch;
    public static int delayedActionTicks;
    public static boolean historyLoaded;
    public static boolean newUserPending;
    public static String lastCallerId;
    public static String lastPresenceTime;
    public static String authUser;
    public static String authPassword;
    public static int callState;
    public static volatile boolean startCommandReceived;
    /**
     * elapsedRealtime of the last user event; getUserActivity checks it first, and onCreate stamps
     * it.
     */
    public static long lastUserActivityTime;
    public boolean isPaused = false;
    public boolean conferenceActive2 = false;
    public boolean audioEnabled = false;
    public boolean callClosed = false;
    public boolean autoRecallPending = false;
    public int lastSipError = -5;
    public String lastHost = "";
    public int retryAttempts = 0;
    public int displayedStatusCode = -5;
    public int auxiliaryCount = 0;
    public int auxiliaryTotal = 0;
    public int incomingTicks = 0;
    public boolean notificationsEnabled = true;
    public boolean smsReceiveUriSet = false;
    public boolean stackPrepared = false;
    public boolean initStateFlag = false;
    public long lastAuthTime = 0L;
    public long lastSyncTime2 = 0L;
    public long checkTicks = 0L;
    public static long lastCallTime = 0L;
    public int callKeepAliveTicks = 0;
    public int callCheckTicks = 0;

    /**
     * Asks the stack once for its push-notification status and stores isfcmworking. Nothing
     * happens when FCM is disabled, or when a result is already stored and the check is not
     * forced; with no stack it logs and returns.
     */
    public final void checkFcmIsWorking(boolean forceCheck) {
        try {
            if (AppCore.getInstance().isFcmEnabled(false) && (fcmCheckResult < 0 || forceCheck)) {
                if (sipStack == null) {
                    AppCore.getInstance().log(2, "ERROR, CheckFcmIsWorking sipStack is NULL");
                    return;
                }
                // The result is cached in fcmCheckResult, so later unforced calls skip the query until
                // onDestroy resets it to -1. It is cached even when it reports failure.
                fcmCheckResult = sipStack.getPushNotificationsEx();
                // 23 is the value the log text calls not working, and isfcmworking is set to false
                // for it only when the stack is also active. Any other value stores true.
                if (fcmCheckResult == 23) {
                    AppCore.getInstance().log(2, "EVENT, API_GetPushNotificationsEx fcm returned " + Integer.toString(fcmCheckResult) + ", it is NOT working so enable background service (forced=" + Boolean.toString(forceCheck) + ")");
                    if (sipStack.isActive()) {
                        AppCore.getInstance().setSetting("isfcmworking", "false");
                        if (AppConstants.testVersion && forceCheck) {
                            AppCore.getInstance().log(2, "WARNING, API_GetPushNotificationsEx fcm returned " + Integer.toString(fcmCheckResult) + ", NOT working");
                        }
                    }
                } else {
                    AppCore.getInstance().setSetting("isfcmworking", "true");
                    AppCore.getInstance().log(2, "EVENT, API_GetPushNotificationsEx returned: " + Integer.toString(fcmCheckResult) + ", and it is working well (forced=" + Boolean.toString(forceCheck) + ")");
                }
            }
        } catch (Throwable t) {
            AppCore.getInstance().logException(2, "phoneservice CheckFcmIsWorking", t);
        }
    }

    @Override
    public final void onCreate() {
        try {
            super.onCreate();
            lastUserActivityTime = SystemClock.elapsedRealtime();

            AppCore.getInstance().log(5, "EVENT, phoneservice onCreate");
            backgroundServiceAllowed = false;
            instance = this;
            serviceThreadId = Thread.currentThread().getId();
        } catch (Throwable ex) {
            AppCore.getInstance().logException(2, "phoneservice onCreate", ex);
        }
    }

    @Override
    public final void onDestroy() {


        try {
            super.onDestroy();
            lastActivityMillis = 0;
            enabled = true;

            AppCore.getInstance().log(5, "EVENT, phoneservice onDestroy");
            if (sipStack != null) {
                try {
                    if (sipStack.engine != null)
                        sipStack.engine.mightStop();
                } catch (Throwable t) {
                    sipStack.logMessage(2, "SIPStack API_MightStop");
                }
            }

            // stopForeground(true) also removes the foreground notification.
            stopForeground(true);

            if (killOnExit)
            {
                AppCore.getInstance().log(2, "EVENT, App exit, WILL KILL main process");
                // The kill is delayed 2500 ms on a Handler of this thread, so the rest of the
                // teardown and the saves below run first.
                new Handler().postDelayed(new ProcessKillTask(), 2500);
            }
            else if (AppCore.getInstance().isBackgroundServiceEnabled(false)) {
                AppCore.getInstance().log(2, "EVENT, PhoneService, BackgroundService runservice, is enabled on exit");
                // A restart broadcast needs the background service enabled, exitnotify true and
                // autorestart 1.
                if (AppCore.getInstance().getBoolSetting("exitnotify", false, false) && AppCore.getInstance().getIntSetting("autorestart", 0, false) == 1) {
                    AppCore.getInstance().log(3, "EVENT, PhoneService onDestroy autorestart broadcast intent sent");
                    sendBroadcast(new Intent("com.background.alwaysrun.RestartPhoneService"));
                }
            } else
                AppCore.getInstance().log(2, "EVENT, PhoneService, BackgroundService runservice, is disabled on exit");

            if (screenOnOffReceiver != null) {
                MyApplication.appContext.unregisterReceiver(screenOnOffReceiver);
            }
            screenOnOffReceiver = null;

            try {
                if (logWorker != null) {
                    WorkerThread.stopRequested = true;
                    logWorker = null;
                }
            } catch (Throwable t) {
            }

            lastHost = "";
            displayName = "";
            sipErrorCode = -5;

            displayedStatus = "";
            callerTag = "";
            displayedStatusCode = -5;

            lastEventText = "";
            lastSipError = -5;

            serviceThreadId = -100;
            stackPrepared = false;
            fcmCheckResult = -1;

            // Posted ticks are removed, so no mainTimer run follows the teardown.
            if (handler != null) handler.removeCallbacks(mainTimer);

            timerStartMs = 0;

            AppCore.getInstance().log(5, "EVENT, phoneservice StopSipStack called ondestroy");
            stopSipStack();

            // Tells the worker side that the service is gone.
            WorkerThread.serviceAlive = false;  // phoneservice is dead

            AppCore.getInstance().log(5, "EVENT, phoneservice ondestroy");

            // Settings and the call log are written only when they are marked dirty.
            if (AppCore.settingsDirty) {
                AppCore.saveSettingsFile(AppCore.getInstance().getSettingsFileName());
                AppCore.settingsDirty = false;
                AppCore.getInstance().log(5, "EVENT, PhoneService onDestroy Settings saved to file");
            }

            if (callLogDirty) {
                AppCore.writeListToFile(callLog, AppCore.getInstance().getCallLogFile(), false, true);
                callLogDirty = false;
                AppCore.getInstance().log(5, "EVENT, PhoneService onDestroy Call Log saved to file");
            }

            hideChatNotifications();
            hidePhoneNotifications();

            AppCore core = AppCore.getInstance();

            try {
                ContentResolver cr = MyApplication.appContext.getContentResolver();
                if (cr == null)
                    core.log(2, "ERROR, UnregisterContactdbChangeListener, can't get content resolver");
                else
                    cr.unregisterContentObserver(core.contactObserver);
            } catch (Throwable e) {
                AppCore.getInstance().logException(2, "CommonGUI UnregisterContactdbChangeListener", e);
            }

            if (AppCore.getInstance().mediaPlayer != null) {
                AppCore.getInstance().mediaPlayer.stop();
            }

            AppCore.serviceRunning = false;
        } catch (Throwable e) {
            // Any failure above ends teardown at that point and is logged, but the instance and
            // flag updates below still run.
            AppCore.getInstance().logException(2, "phoneservice onDestroy", e);
        }

        // instance is cleared only if it still points to this object; a newer object that already
        // replaced it is left alone.
        if (instance == this)
            instance = null;
        else
            Log.e("TOMDEBUG", "PhoneService onDestroy multiple instances (WTF)");
        // backgroundServiceAllowed is cleared even when the teardown above failed.
        backgroundServiceAllowed = false;

    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {




        int step = 0;
        try {
            super.onStartCommand(intent, flags, startId);

            lastActivityMillis = SystemClock.elapsedRealtime();
            enabled = true;

            String firstLaunch = AppCore.getInstance().getSetting("firstlaunch_timestamp", false);
            // firstlaunch_timestamp is written once, when the stored value is shorter than 2
            // characters.
            if (firstLaunch.length() < 2) {
                AppCore.getInstance().setSetting("firstlaunch_timestamp", Long.toString(AppCore.currentTime()));
            }

            boolean startSipByAlarm = false;
            String startSipValue = "";
            int runService = -5;

            String runServiceArg = "";

            if (intent == null) {
                //Start service is killed by the OS, so restart SipStack
                AppCore.getInstance().log(2, "EVENT, onStartCommand: Service killed and started by OS, starting SipStack");
                startCommandReceived = true;
            } else {
                Bundle extra = intent.getExtras();
                if (extra != null)
                {
                    // start_sip equal to tempwakeup marks a start by the wakeup alarm.
                    startSipValue = extra.getString("start_sip");
                    if (startSipValue != null && startSipValue.equals("tempwakeup"))
                        startSipByAlarm = true;

                    runServiceArg = extra.getString("runservice");
                    // A numeric runservice extra overrides the stored setting; -5 stands for no
                    // extra.
                    if (runServiceArg != null && AppCore.isNumeric(runServiceArg))
                        runService = AppCore.parseInt(runServiceArg, -5);
                }
            }

            startCommandReceived = true;
            // foregroundActive starts false on each start command and becomes true again only when
            // this call enters foreground mode.
            foregroundActive = false;

            // Example: with no extra the value stays -5, below -3, so the runservice setting
            // (default -1) is used.
            if (runService < -3) {
                runService = AppCore.getInstance().getIntSetting("runservice", -1, false);
            }

            AppCore.getInstance().log(3, "EVENT, phoneservice onStartCommand flags: " + Integer.toString(flags) + "; startId: " + Integer.toString(startId) + "; from: " + startSipValue + "; runservice: " + Integer.toString(runService) + "; started: " + AppConstants.boolText(backgroundServiceAllowed) + "; hasoldinstance: " + AppConstants.boolText(instance != null));

            if (powerManager == null)
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            inBackground = false;
            boolean runAsFgService = false;
            // A foreground start asked for by restartInForegroundMode, or forced by AppConstants,
            // enters foreground at once. Otherwise runservice 2, or from API 26 a non-interactive
            // device without servicestart1, enters foreground and marks inBackground.
            if (!foregroundActive && (foregroundRequested || AppConstants.forceForeground)) {
                AppCore.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service: exec from: ListenForDozeMode");
                showForegroundNotification();
                foregroundActive = true;
                foregroundRequested = false;
                runAsFgService = true;
            }

            if (!runAsFgService && (runService == 2 || (AppConstants.getApiLevel() >= Build.VERSION_CODES.O && !AppCore.getInstance().getBoolSetting("servicestart1", false, false) && !powerManager.isInteractive()))) {
                AppCore.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service");
                showForegroundNotification();
                foregroundActive = true;
                foregroundRequested = false;
                runAsFgService = true;
                inBackground = true;
            }

            if (!runAsFgService)
                AppCore.getInstance().log(2, "EVENT, phoneservive onStartCommand run as background service");
            if (runService == 0)
                AppCore.getInstance().log(2, "EVENT, running as service when runservice is 0");

            //start listening for sleep event
            if (runService == 2)
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: always running in foreground by setting");
            else if (runService == 0)
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: no service is needed");
            else if (AppConstants.getApiLevel() < Build.VERSION_CODES.O)
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: API level less then Oreo");
            else if (AppConstants.getApiLevel() >= Build.VERSION_CODES.Q)
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: API level higer then Q");
            else if (runService < 0 && AppCore.getInstance().getBoolSetting("servicestart2", false, false))
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: runservice is auto and FCM is working");
            else {
                // The doze listener is installed only when runservice is neither 2 nor 0, the API
                // level is 26 to 28, and the auto mode (below 0) does not already have
                // servicestart2 set.
                AppCore.getInstance().log(5, "EVENT, init listen for doze/idle/screen on/off events");
                listenForDozeMode();
            }

            // scheduledwakeup of 0 or below skips all alarm-start handling below.
            if (AppCore.getInstance().getIntSetting("scheduledwakeup", 1, false) <= 0) {
                AppCore.getInstance().log(3, "WARNING, PhoneService scheduledwakeup is disabled");
            } else {
                if (AppCore.getInstance().isBackgroundServiceEnabled(false) || !AppCore.getInstance().isFcmEnabled(false))
                {
                    AppCore.getInstance().isBackgroundServiceEnabled(false);
                }

                // An alarm start ("start_sip" equal to "tempwakeup") that finds the service
                // running returns before Initializer.initialize and the timer, leaving the running state
                // untouched.
                if (startSipByAlarm)  // started by the wakeup alarm
                {
                    // An alarm start that finds the service already allowed and running returns
                    // before anything is reset.
                    if (backgroundServiceAllowed && getSettings().isRunning())
                    {
                        AppCore.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, because already running");
                        return START_STICKY;
                    }

                    // With both FCM and the background service disabled, an alarm start ends here;
                    // the service is stopped only if no earlier start had allowed it.
                    if (!AppCore.getInstance().isBackgroundServiceEnabled(false) && !AppCore.getInstance().isFcmEnabled(false))
                    {
                        if (!backgroundServiceAllowed) {
                            AppCore.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, both FCM and background Service are disabled");
                            AppCore.getInstance().stopServiceWithReason(MyApplication.appContext, "Service started by alarm", null);
                        }
                        return START_STICKY;
                    }


                    // With the screen off, an alarm start schedules a check 60 s later that stops
                    // the service again if the screen is still off then.
                    if (!isScreenOn()) {
                        // stop the service again once the maintenance is over
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isScreenOn()) {
                                        AppCore.getInstance().log(2, "EVENT, onStartCommand: stop service because maintenance finished");
                                        AppCore.getInstance().stopServiceWithReason(MyApplication.appContext, "Service started by alarm maintenance finished", null);
                                    }
                                } catch (Throwable t) {
                                    AppCore.getInstance().logException(2, "onStartCommand: stop service handler", t);
                                }
                            }
                        }, 60000);

                    }
                    AppCore.getInstance().log(2, "EVENT, onStartCommand: start service for ReRegister maintenance");
                }
            }
            step = 1;
            // From here the start is accepted: the flag and instance are set before Initializer
            // runs and the timer starts.
            backgroundServiceAllowed = true;
            instance = this;

            // retryAttempts is set one above maxAttempts.
            retryAttempts = maxAttempts + 1;
            step = 8;

            Initializer.initialize();

            backgroundServiceAllowed = true;
            startMainTimer();

        } catch (Throwable ex) {
            // step tells the error report how far the start got.
            ErrorReporter.report(step, new StringBuilder("phoneservice start - onStartCommand ("), ") ", AppCore.getInstance(), 3, ex);
        }

        return START_STICKY;
    }

    /**
     * Prepares AppCore and logging for a stack start and resets call and status fields. With the
     * log setting true the level is at least 5 and stored; otherwise the level becomes 1 and the
     * log file is deleted. The field resets after the try block run even when the preparation
     * failed.
     */
    public final void initService() {

        try {
            AppCore.getInstance().prepare();
            serviceThreadId = Thread.currentThread().getId();
            AppCore.getInstance().log(2, "EVENT, PhoneService Init exec");

            AppCore.getInstance();
            AppCore.setContext(MyApplication.appContext);


            int savedLogLevel = 5;

            if (AppCore.getInstance().getSetting("log", false).equals("true")) {
                String logLevelSetting = AppCore.getInstance().getSetting("loglevel", false);
                savedLogLevel = AppCore.parseInt(logLevelSetting, 5);
                // Example: a loglevel of 3 is raised to 5, 7 stays 7, and a non-number parses to
                // 5.
                if (savedLogLevel < 5) {
                    savedLogLevel = 5;
                }
                AppCore.getInstance().setSetting("loglevel", Integer.toString(savedLogLevel));

                AppCore.logLevel = savedLogLevel;
                AppCore.getInstance().setSetting("loglastusage", Long.toString(SystemClock.elapsedRealtime()));
            } else {
                AppCore.getInstance().setSetting("loglevel", "1");

                AppCore.logLevel = 1;
                savedLogLevel = AppCore.logLevel;

                if (AppCore.fileExists("mizudroidlog.dat"))
                    AppCore.deleteFile("mizudroidlog.dat");
            }

            AppCore.serviceRunning = true;

            // Custom URI features count as configured only when their resource string is longer
            // than 6 characters.
            if (AppConstants.customUrisEnabled && getResources().getString(R.string.sms_uri_recieve) != null && getResources().getString(R.string.sms_uri_recieve).length() > 6) {
                smsReceiveUriSet = true;
            }

            if (AppConstants.customUrisEnabled && getResources().getString(R.string.splash_screen_uri) != null && getResources().getString(R.string.splash_screen_uri).length() > 6) {
                splashScreenUriSet = true;
            }

            // Audio is on unless enableaudio is exactly "false".
            if (AppCore.getInstance().getSetting("enableaudio", false).equals("false")) {
                getSettings().audioEnabled = false;
            } else {
                getSettings().audioEnabled = true;
            }

        } catch (Throwable t) {
            AppCore.getInstance().logException(3, "phoneservice Init", t);
        }

        // From here on, call, status and tick state go back to start values: presenceLoadPending
        // becomes true and most of the others false, 0 or empty.
        connectionState = 3;

        callInProgress = false;
        this.hasPendingCall = true;
        this.isBound = true;
        this.conferenceActive2 = true;
        this.audioEnabled = true;
        this.callClosed = false;
        this.autoRecallPending = false;
        alarmSet = false;
        incomingCallActive = false;
        alarmPending = false;
        chatAvailable = false;
        contactsLoadPending = false;
        presenceLoadPending = true;
        retrieveCallsPending = false;
        creditCount = 1;
        this.lastHost = "";
        this.displayName = "";
        this.sipErrorCode = -5;
        this.displayedStatus = "";
        this.callerTag = "";
        this.displayedStatusCode = -5;
        this.lastEventText = "";
        this.lastSipError = -5;
        incomingTicks = 0;
        this.notificationsEnabled = true;
        this.autoAnswerEnabled = false;
        this.isPaused = false;
        this.stackPrepared = false;
        longCallEnded = false;
        this.initStateFlag = false;
        this.callNumber = "";
        this.activeLines = 0;
        this.idleTickCount = 0;
        this.lastAuthTime = 0;
        this.checkTicks = 0;
        this.lastSyncTime2 = 0;
        AppCore.getInstance().batteryWarningPending = true;
        AppCore.getInstance().powerSavingWarningPending = true;
        AppCore.getInstance().backgroundWarningPending = true;
        callKeepAliveTicks = 0;
        callCheckTicks = 0;
        callLogUpdated = false;
        delayedActionTicks = 0;
        historyLoaded = false;
        newUserPending = false;
        lastCallerId = "";
        callState = -1;
        lastPresenceTime = "";
        authUser = "";
        authPassword = "";
    }

    /**
     * Places an API call, first rebuilding the stack when there is no engine or the engine asks
     * for a reset. After a rebuild the call is retried 500 ms later through
     * InitiateApiCallRunnable; otherwise the profile header is set and placeLegacyCall runs at
     * once. An exception from the reset check counts as no reset.
     */
    public final void initiateApiCall(String apiUrl, int apiType) {
        try {
            SipStack stack = sipStack;
            boolean shouldRestart;
            try {
                SipSession engine = stack == null ? null : stack.engine;
                shouldRestart = engine == null ? true : engine.shouldResetBeforeCall();
            } catch (Throwable t) {
                stack.logMessage(2, "SIPStack ShouldResetBeforeCall");
                shouldRestart = false;
            }
            if (shouldRestart) {
                AppCore.getInstance().log(5, "EVENT, InitiateApiCall restart SipStack");

                if (sipStack != null) {
                    AppCore.getInstance().log(5, "EVENT, stopping sipstack f");
                    sipStack.stop(false);
                }

                sipStack = null;
                sipStackStarted = false;

                AppCore.getInstance().log(5, "EVENT, starting sipstack e");
                lastRestartTime2 = 0;
                stackPrepared = false;
                sipStack = new SipStack(getApplicationContext());
                sipStack.start();
                sipStackStarted = true;

                new Handler().postDelayed(new InitiateApiCallRunnable(this, apiUrl, apiType), 500);
            } else {
                setProfileHeaders(-1);
                sipStack.placeLegacyCall(-1, apiUrl, apiType);
            }
        } catch (Throwable t) {
            AppCore.getInstance().logException(4, "phoneservice InitiateApiCall", t);
        }
    }

    /**
     * Clears the static state flags, together with backgroundServiceAllowed and sipStackStarted.
     */
    public static void resetStateFlags() {
        backgroundServiceAllowed = false;
        stateFlagAlpha = false;
        stateFlagBeta = false;
        stateFlagGamma = false;
        stateFlagDelta = false;
        stateFlagEpsilon = false;
        stateFlagZeta = false;
        stateFlagEta = false;
        stateFlagTheta = false;
        stateFlagIota = false;
        stateFlagKappa = false;
        sipStackStarted = false;
        stateFlagLambda = false;
        stateFlagMu = false;
        stateFlagNu = false;
        stateFlagXi = false;
        stateFlagOmicron = false;
        stateFlagPi = false;
        stateFlagRho = false;
        stateFlagSigma = false;
        stateFlagTau = false;
        stateFlagUpsilon = false;
        stateFlagPhi = false;
        stateFlagChi = false;
        stateFlagPsi = false;
        stateFlagOmega = false;
    }

    /**
     * Settings object of the running stack's agent, or AppConstants.getDefault() when there is no
     * service or stack; callers use the result without a null check.
     */
    public static AppConstants getSettings() {
        PhoneService service = instance;
        if (service != null) {
            SipStack stack = service.sipStack;
            if (stack != null)
                return stack.getAgent();
        }
        return AppConstants.getDefault();
    }

    /**
     * Duration in seconds of the newest callLog entry, parsed from the m:ss text at index 4.
     * Example: 01:15 gives 75 and 100:00 gives 6000. Text shorter than 3 characters, or without a
     * colon after the first character, gives 0, and an exception gives -1.
     */
    public static long getLastCallDuration() {
        try {
            if (callLog == null || callLog.size() < 1)
                return 0;

            String d = callLog.get(0).get(4);
            if (d != null && d.length() >= 3 && d.indexOf(":") >= 1) {
                String mins = d.substring(0, d.indexOf(":"));
                String secs = d.substring(d.indexOf(":") + 1);

                long min = AppCore.parseLong(mins, 0);
                if (min > 0) min = 60 * min;

                return min + AppCore.parseLong(secs, 0);
            }

        } catch (Throwable t) {
            AppCore.getInstance().logException(3, "phoneservice GetLastCallDuration", t);
            return -1;
        }

        return 0;
    }

    public final boolean isStackActive() {
        if (sipStack == null)
            return false;

        return sipStack.isActive();
    }

    // Handles an incoming chat message; presence messages only update the presence state
    public final void onChatReceived(String senderUsername, String message) {
        try {


            // Example: '[PRESENCE,100,online,x]' gives number 100 and status online. The presence
            // goes to AppCore and the message is not stored.
            int pos = message.indexOf("[PRESENCE,");
            if (pos >= 0) {
                pos += 10;
                String str = message.substring(pos);
                pos = str.indexOf(",");
                if (pos > 0) {
                    String rnumber = str.substring(0, pos).trim();
                    str = str.substring(pos + 1).trim();
                    pos = str.indexOf(",");
                    if (pos > 0)
                        str = str.substring(0, pos).trim();
                    else
                        str = str.trim();

                    AppCore.getInstance().updatePresence(rnumber, str);
                }
                return;
            }

            // chatIdleTime is reset by every message that is not a presence update, even one
            // dropped below.
            chatIdleTime = 0;

            String sender = Call.extractNumber(senderUsername);
            if (sender != null && sender.length() > 0 && AppCore.getInstance().isBlocked(sender)) {
                AppCore.getInstance().log(4, "EVENT, chat message dropped because blocked contact: " + senderUsername);
                return;
            }

            // textMessaging 0 or 1 drops incoming messages.
            if (ConfigValues.textMessaging == 0 || ConfigValues.textMessaging == 1) {
                AppCore.getInstance().log(4, "ERROR, OnChatReceived message dropped because chat is disabled by user(textmessaging = " + Integer.toString(ConfigValues.textMessaging) + ")");
                return;
            }


            // Messages that Chat.needsDeferredDelivery flags are handed to the worker thread
            // through its static fields instead of being shown here.
            if (Chat.needsDeferredDelivery(message)) {
                WorkerThread.pendingChatSender = senderUsername;
                WorkerThread.pendingChatMessage = message;
                WorkerThread.hasPendingChat = true;
                return;
            }

            handleChatReceived(senderUsername, message);

        } catch (Throwable th) {
            AppCore.getInstance().logException(3, "phoneservice OnChatReceived", th);
        }
    }

    /**
     * One-shot that skips the timer's reset check for a single cycle.
     */
    public static boolean phoneTabPending;
    public static String callTarget = "";
    public static volatile boolean starting;
    public static volatile boolean stopping;
    /**
     * When set, an incoming call is ignored on the stack instead of being offered to the user.
     */
    public static volatile boolean callScreenVisible;
    public static volatile boolean contactDetailsVisible;
    public static volatile boolean settingsVisible;
    public static volatile boolean initialized;
    public static volatile boolean exiting;
    public static volatile boolean restarting;
    public static volatile boolean paused;
    public static volatile boolean resumed;
    public static volatile boolean networkLost;
    public static List<List<String>> recentEntries = new ArrayList<>();
    public static volatile boolean refreshPending;
    public static long highlightTime;
    /**
     * Set on Call Finished so that onTimerCycle closes the call screen after closecall_timeout.
     */
    public static boolean closeCallPending;
    public static boolean outgoingCall;
    public static boolean callConnecting;
    public static boolean callStarting;
    /**
     * Text appended to a registered status each time it is displayed.
     */
    public static String registeredSuffix = "";
    public static long lastActionTime;
    public static boolean loggedIn;
    public static String lastError;
    public static boolean creditRequestDisabled;
    public static int creditTicks;
    public static int creditInterval;
    public static volatile boolean recentLoaded;
    public static volatile boolean cleanupPending;
    public static volatile boolean flushLogsPending;
    public static volatile int activeCalls;
    public static int saveAfterCallTicks;
    public static boolean splashScreenPending;
    public static String lastStatus;
    public static long waitingMessageTime;
    /**
     * Wall time at which a call was expected to arrive; the timer reports an error if none arrived
     * 7 to 17 s later.
     */
    public static long waitingCallTime;
    public static long periodicTicks;
    public static boolean updateNotificationPending;
    public static boolean updateWidgetPending;
    public static boolean updatePending;
    public static boolean showCallPending;
    public static boolean tabRefreshDisabled;
    public static boolean contactsRefreshPending;
    public static int contactsRefreshTicks;
    public static boolean requestBlocked;
    /**
     * Set by a NEWUSER line with the pending fields below; onTimerCycle passes them to
     * presenceRequest.
     */
    public static boolean pendingRequest;
    public static String pendingNumber;
    public static String pendingName;
    public static String pendingEmail;
    public static String pendingSipAddress;
    /**
     * Mode value taken from LICKEY lines; 7 or 3 opens the licence dialog, after which it is 10
     * and fixed.
     */
    public static int pendingAction;
    /**
     * API URL to call if a push arrived but no incoming call followed; pushReceivedTime is its
     * wall-clock mark.
     */
    public static String pushApiUrl;
    public static long pushReceivedTime;
    /**
     * First-start state: below 0 undecided, 1 needs the first-start save, and 0 done.
     */
    public static int firstStartState;
    public static Bitmap contactPhoto;
    /**
     * Cycles after which the displayed status falls back to defaultStatus.
     */
    public int statusTimeout = 25;
    public boolean stopped = false;
    public String lastNumber = "";
    public boolean onHold = false;
    /**
     * When true, the timer does not close the call screen after a finished call.
     */
    public boolean keepCallScreen = false;
    public long closeCallTime = 0L;
    /**
     * Fallback status shown once the last status is older than statusTimeout; authentication
     * messages set it to 'Registered.'.
     */
    public String defaultStatus = "";
    public int defaultStatusCode = -5;
    /**
     * Status waiting for the next onTimerCycle to display, with its category and code;
     * processNotifications fills it and the timer empties it.
     */
    public String newStatus = "";
    public String newStatusCategory = "";
    public int newStatusCode = -5;
    /**
     * Cycles since the displayed status was last replaced.
     */
    public int statusAge = 0;
    public String displayedCategory = "";
    public int displayedCode = -5;
    public boolean countProCall = false;
    public int loginCount = 0;
    /**
     * True until the first registered status is displayed; that moment saves settings and starts
     * the push check.
     */
    public boolean firstRegister = true;
    /**
     * Cycles between timer-driven settings saves; fastSaveStart lowers it to 50 for 30 s.
     */
    public int saveInterval = 600;
    public long fastSaveStart = 0L;
    public int saveCheckTicks = 0;
    public int saveTicks = 0;
    public int refreshTicks = 0;
    public int recentLoadTicks = 0;
    public int cleanupTicks = 0;
    public int flushTicks = 0;
    public int splashTicks = 0;
    public boolean splashScreenAllowed = true;
    public boolean smsPolling = false;
    public int smsTicks = 0;
    public String lastMessage = "";
    public boolean stackReady = false;
    public volatile WorkerThread worker = null;
    public int selectedLine = -1;
    public boolean onRegisteredPending = false;
    public int onRegisteredTicks = 0;
    public String lastDisplayName = "";
    public int callCount = 0;
    public int missedCount = 0;
    public int showCallTicks = 0;
    public boolean timerRunning = false;
    public boolean activityHidden = false;
    public long serviceStartTime = 0L;
    public boolean serviceCheckPending = true;
    public int tabRefreshTicks = 0;
    public long idleSince = 0L;
    public long idleCheckTicks = 0L;
    public boolean handlerStarted = false;
    public long lastUserActionTime = 0L;
    public long lastRegisterTime = 0L;
    public String callSummary = "";
    public boolean awaitingSpeaking = true;
    public boolean callTimerRunning = false;
    public int callTimerTicks = 0;
    public String callTimerText = "";
    /**
     * Restart backoff factor, 1 to 30; the reset path waits more than backoff squared minutes
     * after a restart.
     */
    public long restartBackoff = 1L;
    public long lastServiceCheck = 0L;
    /**
     * Stack active state stored at the end of each cycle for the next cycle's comparison.
     */
    public boolean stackActive = false;
    public int syncTicks = 0;
    public int pollTicks = 0;
    public ArrayList entries = null;

    /**
     * Called on every cycle of the main timer.
     */
    public final void onTimerCycle() {
        try {
            // now is AppConstants.currentTime(); idleSince and closeCallTime are compared with the
            // same clock.
            long now = AppConstants.currentTime();
            // For brandId 73 only: with sync enabled, sync runs on the first cycle and then every
            // 601 cycles. Otherwise poll runs every 1201 cycles when enabled, and a refresh
            // request is served on the cycle it is found.
            if (AppConstants.brandId == 73) {
                if (AppCore.getInstance().syncEnabled) {
                    if (syncTicks == 0) {
                        AppCore.getInstance().sync();
                    }
                    if (++syncTicks > 600) {
                        syncTicks = 0;
                    }
                } else {
                    if (AppCore.getInstance().pollEnabled) {
                        if (pollTicks == 0) {
                            AppCore.getInstance().poll();
                        }
                        if (++pollTicks > 1200) {
                            pollTicks = 0;
                        }
                    }
                    if (AppCore.getInstance().refreshRequested) {
                        AppCore.getInstance().refreshRequested = false;
                        AppCore.getInstance().refreshState();
                    }
                }
            }
            // This check runs once every 101 cycles, and only when serviceMode is not 0.
            if (this.serviceMode != 0 && (idleCheckTicks += 1L) > 100L) {
                idleCheckTicks = 0L;
                int runService = AppCore.getInstance().getIntSetting("runservice", -1, false);
                int operationMode = AppCore.getInstance().getIntSetting("operation_mode", -1, false);
                if (!hasActiveScreen() && !isScreenOn() && getRecentUserActivity() == -1 && !isInCall() && !AppConstants.isBusy()
                        && operationMode != 2
                        && (this.serviceMode == 1 || runService == 0 || runService < 1 && operationMode == 1)
                        && AppCore.getInstance().isTimerEnabled("timer_checksrv")) {
                    // Example: at 100 ms per tick the check runs about every 10 s. The first idle
                    // check stores now, and with serviceMode 1 a check more than 200 s later exits
                    // the app.
                    long idleSince = this.idleSince;
                    // The first idle check only records the start time. The app exits on a later
                    // check, after 10 minutes of idle time, or 200 seconds when serviceMode is
                    // 1. A check that finds the app in use clears the start time.
                    if (idleSince == 0L) {
                        this.idleSince = now;
                    } else {
                        long idleTime = now - idleSince;
                        if (idleTime > 600000L || this.serviceMode == 1 && idleTime > 200000L) {
                            AppCore.getInstance().log(2,
                                    "EVENT, Exiting app and stopping background service, because FCM is working and no activity detected");
                            AppCore.getInstance().exitApp(this, "main_timer", null);
                        }
                    }
                } else {
                    this.idleSince = 0L;
                }
            }
            // TabAct is refreshed every sixth cycle unless tabRefreshDisabled is set; the refresh
            // is skipped during a call or busy state.
            if (!tabRefreshDisabled && ++tabRefreshTicks > 5) {
                tabRefreshTicks = 0;
                if (TabAct.instance != null && !isInCall() && !AppConstants.isBusy()) {
                    TabAct.instance.refresh();
                }
            }
            // When a screen flag appears again after all were clear, the stack is set active at
            // once instead of waiting for mainTimer's screen test.
            if (activityHidden) {
                if (hasActiveScreen()) {
                    activityHidden = false;
                    SipStack stack = sipStack;
                    if (stack != null) {
                        stack.setIdle(false);
                    }
                }
            } else if (!hasActiveScreen()) {
                activityHidden = true;
            }
            // A NEWUSER request queued by processNotifications waits until TabAct is visible, no
            // call screen is open and requestBlocked is false; the queued fields are then cleared.
            if (pendingRequest && !callActivityOpen && PhoneService.tabActVisible && !requestBlocked) {
                pendingRequest = false;
                presenceRequest(pendingNumber, pendingName, pendingEmail, pendingSipAddress);
                pendingNumber = "";
                pendingName = "";
                pendingEmail = "";
                pendingSipAddress = "";
            }
            int action = pendingAction;
            // pendingAction 7 or 3 opens the licence-key dialog once. It is set to 10 first, which
            // also stops LICKEY lines from changing it.
            if (action == 7 || action == 3) {
                pendingAction = 10;
                askLicenseKey();
            }
            // A contacts refresh runs 15 cycles after it was requested.
            if (contactsRefreshPending && ++contactsRefreshTicks > 14) {
                contactsRefreshTicks = 0;
                contactsRefreshPending = false;
                PhoneFragment phoneTab = PhoneFragment.instance;
                if (phoneTab != null) {
                    phoneTab.Repopulate();
                }
                if (PhoneService.contactDetailsVisible) {
                    ContactDetails details = ContactDetails.instance;
                    if (details != null) {
                        details.refresh();
                    }
                }
            }
            // Queued messages and their arguments are joined with "#[_]#"
            String pending = AppCore.pendingMessages;
            // Messages and arguments are split and both strings cleared under the lock, then
            // AppCore.handleMessage runs for each message. A message with no argument at its
            // position gets an empty one.
            if (pending != null && pending.length() > 0) {
                synchronized (AppCore.pendingMessages) {
                    String[] messages = AppCore.pendingMessages.split("#\\[_\\]#");
                    String[] arguments = AppCore.pendingMessageArgs.split("#\\[_\\]#");
                    AppCore.pendingMessages = "";
                    AppCore.pendingMessageArgs = "";
                    for (int index = 0; index < messages.length; index++) {
                        if (messages[index] != null) {
                            String argument = "";
                            if (arguments != null && arguments.length > index && arguments[index] != null) {
                                argument = arguments[index];
                            }
                            AppCore.handleMessage(messages[index], argument);
                        }
                    }
                }
            }
            // From API 16, 21 cycles after showCallPending is raised, an incoming call with no app
            // screen flagged opens the call screen.
            if (showCallPending && ++showCallTicks > 20) {
                showCallPending = false;
                showCallTicks = 0;
                if (AppConstants.getSdkVersion() > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && incomingCallActive && !hasActiveScreen()) {
                    openCallScreen(callTarget);
                }
            }
            // onPeriodicCheck runs every 601 cycles.
            if ((periodicTicks += 1L) > 600L) {
                periodicTicks = 0L;
                AppCore.getInstance().onPeriodicCheck();
            }
            // Starting 30 s after serviceStartTime, and then at most every 30 s while a call keeps
            // it pending, the foreground service is dropped once calls cannot arrive: call
            // receiving off, hasPermission(8) false, no user name or password, register off, or
            // never registered.
            if (serviceCheckPending && now - this.serviceStartTime > 30000L
                    && (lastServiceCheck == 0L || AppConstants.currentTime() - lastServiceCheck > 30000L)) {
                lastServiceCheck = AppConstants.currentTime();
                if (!isInCall()) {
                    serviceCheckPending = false;
                    if (foregroundActive && AppConstants.getSdkVersion() >= Build.VERSION_CODES.O && (AppCore.getInstance().getIntSetting("callreceiver", 1, false) == 0
                            || !AppCore.getInstance().hasPermission(8)
                            || AppCore.getInstance().getSetting("sipusername", false).length() < 1
                            || AppCore.getInstance().getSetting("password", false).length() < 1
                            || AppCore.getInstance().getIntSetting("register", 1, false) < 1
                            || AppCore.getInstance().getIntSetting("ever_registered", 1, false) < 1)) {
                        removeFromForeground("main timer, service not needed c: " + AppCore.getInstance().getSetting("callreceiver", false)
                                + " b: " + AppConstants.boolToString(AppCore.getInstance().hasPermission(8)) + " u: "
                                + AppCore.getInstance().getSetting("sipusername", false) + " p: "
                                + AppConstants.intToString(AppCore.getInstance().getSetting("password", false).length()) + " r: "
                                + AppCore.getInstance().getSetting("register", false) + " e: "
                                + AppCore.getInstance().getSetting("ever_registered", false));
                    }
                }
            }
            // A push with a pushApiUrl waits 6 s for an incoming INVITE. Between 6 and 16 s, with
            // no incoming call and no active call on the stack, the API call is placed, and after
            // 6 s the push mark is cleared either way. Example: a tick 8 s after the push places
            // the call, while a first tick at 20 s only clears the mark.
            if (pushReceivedTime > 0L) {
                String url = pushApiUrl;
                if (url != null && url.length() > 0) {
                    long elapsed = now - pushReceivedTime;
                    if (elapsed > 6000L) {
                        if (!incomingCallActive && elapsed < 16000L) {
                            SipStack stack = sipStack;
                            if (stack == null || !stack.engine.hasActiveCall()) {
                                AppCore.getInstance().log(2,
                                        "ERROR, API_Call to " + pushApiUrl
                                        + " because FCM push received, bot no incoming INVITE received after register");
                                initiateApiCall(pushApiUrl, 0);
                            }
                        }
                        pushReceivedTime = -1L;
                        pushApiUrl = "";
                    }
                }
            }
            // A waiting call that still has no active call 7 to 17 s later logs and toasts an
            // error; after 7 s the mark is cleared in every case.
            long waitingCall = PhoneService.waitingCallTime;
            if (waitingCall != 0L) {
                long elapsed = now - waitingCall;
                if (elapsed > 7000L) {
                    if (elapsed < 17000L) {
                        SipStack stack = sipStack;
                        if (stack == null || !stack.engine.hasActiveCall()) {
                            PhoneService.waitingCallTime = 0L;
                            AppCore.getInstance().log(1,
                                    "ERROR, "
                                    + getResources().getString(R.string.err_waiting_call));
                            showToast("ERROR, " + getResources().getString(R.string.err_waiting_call));
                        } else {
                            PhoneService.waitingCallTime = 0L;
                        }
                    } else {
                        PhoneService.waitingCallTime = 0L;
                    }
                }
            }
            // Same rule for a waiting message, except that an incoming call also suppresses the
            // error.
            long waitingMessage = PhoneService.waitingMessageTime;
            if (waitingMessage != 0L) {
                long elapsed = now - waitingMessage;
                if (elapsed > 7000L) {
                    if (elapsed < 17000L && !incomingCallActive) {
                        SipStack stack = sipStack;
                        if (stack == null || !stack.engine.hasActiveCall()) {
                            PhoneService.waitingMessageTime = 0L;
                            AppCore.getInstance().log(1,
                                    "ERROR, " + getResources().getString(R.string.err_waiting_msg));
                            showToast("ERROR, " + getResources().getString(R.string.err_waiting_msg));
                        } else {
                            PhoneService.waitingMessageTime = 0L;
                        }
                    } else {
                        PhoneService.waitingMessageTime = 0L;
                    }
                }
            }
            if (PhoneService.updateNotificationPending) {
                PhoneService.updateNotificationPending = false;
                // updateNotificationPending refreshes the phone notification with accountUser as
                // the status text.
                putPhoneNotifications(accountUser);
            }
            if (updateWidgetPending) {
                updateWidgetPending = false;
                updateWidget();
            }
            // Runs once, since the flag is set first. It waits until the screen is off or
            // getUserActivity(5000) returns -1, and there is no call and no busy state.
            if (!ConfigValues.sipUriCacheCalled && (!isScreenOn() || getUserActivity(5000L) == -1) && !isInCall() && !AppConstants.isBusy()) {
                ConfigValues.sipUriCacheCalled = true;
                AppCore.getInstance().setSetting("sipuri_cache_called", "true");
                AppCore.getInstance().cacheSipUris();
            }
            // A protocol URI is dialled through PhoneFragment once the engine is ready, then
            // cleared even if no fragment exists.
            if (AppCore.getInstance().protocolUri != null && AppCore.getInstance().protocolUri.length() > 0
                    && sipStack.engine.isReady()) {
                if (PhoneFragment.instance != null) {
                    AppCore.getInstance().log(4, "EVENT, ProtocolHandler handle 5");
                    PhoneFragment.instance.numberField.setText(AppCore.getInstance().protocolUri);
                    PhoneFragment.instance.onCallClick();
                }
                AppCore.getInstance().protocolUri = "";
            }
            // Outside foreground mode, from API 26 and outside a call, the service restarts in
            // foreground when checkForegroundPermission is set and the account settings allow
            // receiving calls, unless timer_foreground is enabled or runservice is 0.
            if (AppConstants.checkForegroundPermission && !foregroundActive && AppConstants.getSdkVersion() >= Build.VERSION_CODES.O && !isInCall()
                    && AppCore.getInstance().getIntSetting("runservice", -1, false) != 0
                    && !AppCore.getInstance().isTimerEnabled("timer_foreground")
                    && AppCore.getInstance().getIntSetting("callreceiver", 1, false) != 0
                    && AppCore.getInstance().getSetting("sipusername", false).length() >= 1
                    && AppCore.getInstance().getSetting("password", false).length() >= 1
                    && AppCore.getInstance().getIntSetting("register", 1, false) >= 1
                    && AppCore.getInstance().getIntSetting("ever_registered", 1, false) >= 1) {
                restartInForegroundMode("udppermission");
            }
            // stackActive holds the stack's active state from the end of the previous cycle, so
            // this branch sees a stack that was active and no longer is.
            if (stackActive) {
                SipStack stack = sipStack;
                // Restart conditions: no call, not busy, a network change or more than 5 register
                // failures, online, more than 10 minutes since the last restart, fewer than 2000
                // restarts, and no engine event for 2 minutes.
                if (stack != null && !stack.isActive() && !isInCall() && !AppConstants.isBusy()
                        && (AppConstants.networkChanged || sipStack.engine.getRegisterFailCount() > 5) && isOnline()
                        && (lastRestartTime == 0L || AppConstants.currentTime() - lastRestartTime > 600000L) && restartCount < 2000L
                        && (sipStack.engine.lastEventTime == 0L || AppConstants.currentTime() - sipStack.engine.lastEventTime > 120000L)) {
                    AppCore core;
                    StringBuilder builder;
                    if (AppConstants.networkChanged) {
                        core = AppCore.getInstance();
                        builder = new StringBuilder();
                        builder.append("EVENT, restarting the sipstack on user switch on because network was changed  (");
                        builder.append(AppConstants.intToString(sipStack.engine.getRegisterFailCount()));
                        builder.append(" ");
                        builder.append(AppConstants.intToString(sipStack.engine.reconnectCount));
                        builder.append(" ");
                        builder.append(AppConstants.longToString((AppConstants.currentTime() - sipStack.engine.startTime) / 1000L));
                        builder.append(")");
                    } else {
                        core = AppCore.getInstance();
                        builder = new StringBuilder();
                        builder.append("WARNING, restarting the sipstack on user switch on because register fail (");
                        builder.append(AppConstants.intToString(sipStack.engine.getRegisterFailCount()));
                        builder.append(" ");
                        builder.append(AppConstants.intToString(sipStack.engine.reconnectCount));
                        builder.append(" ");
                        builder.append(AppConstants.longToString((AppConstants.currentTime() - sipStack.engine.startTime) / 1000L));
                        builder.append(")");
                    }
                    core.log(3, builder.toString());
                    AppConstants.networkChanged = false;
                    restartCount += 1L;
                    // Each restart here raises restartBackoff by one, capped at 30; the other
                    // restart path below waits according to it.
                    if ((restartBackoff += 1L) > 30L) {
                        restartBackoff = 30L;
                    }
                    lastRestartTime = AppConstants.currentTime();
                    sipStack.engine.active = false;
                    String server = ConfigValues.sipUsername;
                    String address = server.length() < 1 ? ConfigValues.accountUser : server;
                    try {
                        SipSession session = sipStack.engine;
                        // The engine is closed only when the session no longer matches the
                        // configured server and account.
                        if (session != null && !session.matches(ConfigValues.serverAddress, address)) {
                            sipStack.engine.close();
                        }
                    } catch (Throwable ignored) {}
                    AppCore.getInstance().log(5, "EVENT, stopping sipstack d");
                    sipStack.stop(false);
                    // This path releases the old stack after stopping it, then starts a new one.
                    sipStack.release();
                    sipStackStarted = false;
                    AppCore.getInstance().log(5, "EVENT, starting sipstack c");
                    lastRegisterTime = 0L;
                    stackReady = false;
                    (sipStack = new SipStack(getApplicationContext())).start();
                    sipStackStarted = true;
                }
            }
            restart: {
                // phoneTabPending skips the reset check for one cycle and is consumed.
                if (phoneTabPending) {
                    phoneTabPending = false;
                } else {
                    SipStack stack = sipStack;
                    // A shouldReset value above 0 asks for a reset. The stack must also be online,
                    // or the engine's failureLevel above 1, with more than 60 s since the last
                    // restart and fewer than 2000 restarts.
                    if (stack != null && stack.isActive() && sipStack.shouldReset() > 0
                            && (isOnline() || sipStack.engine.failureLevel > 1)
                            && (lastRestartTime == 0L || AppConstants.currentTime() - lastRestartTime > 60000L)
                            && restartCount < 2000L) {
                        int reason = sipStack.shouldReset();
                        // The backoff drops back to 1 when the last restart is more than 24 h old,
                        // or more than 2 h old for a network-change reason.
                        if (restartBackoff > 1L && (reason == 2 && (lastRestartTime == 0L || AppConstants.currentTime() - lastRestartTime > 7200000L)
                                || (lastRestartTime == 0L || AppConstants.currentTime() - lastRestartTime > 86400000L))) {
                            restartBackoff = 1L;
                        }
                        // The wait between restarts grows with the square of the backoff
                        if (lastRestartTime != 0L) {
                            long sinceRestart = AppConstants.currentTime() - lastRestartTime;
                            long backoff = restartBackoff;
                            // Example: backoff 3 needs more than 60000 × 9 ms, which is 9 minutes,
                            // since the last restart; at the cap of 30 it needs more than 15
                            // hours.
                            if (sinceRestart <= 60000L * backoff * backoff) {
                                break restart;
                            }
                        }
                        String reasonText = reason == 0 ? "no"
                                : reason == 1 ? "not registered for a while" : reason == 2 ? "network changed" : AppConstants.intToString(reason);
                        AppCore.getInstance().log(3, "WARNING, restarting the sipstack because " + reasonText + " ("
                                + AppConstants.intToString(sipStack.engine.getRegisterFailCount()) + " "
                                + AppConstants.intToString(sipStack.engine.reconnectCount) + " "
                                + AppConstants.longToString((AppConstants.currentTime() - sipStack.engine.startTime) / 1000L) + ")");
                        restartCount += 1L;
                        long backoff = restartBackoff + 1L;
                        restartBackoff = backoff;
                        // A network-change reset caps the backoff at 5 once it passes 3, and other
                        // reasons cap it at 30. Example: for network changes, 2 becomes 3, 3 jumps
                        // to 5, and 5 stays 5.
                        if (reason == 2 && backoff > 3L) {
                            restartBackoff = 5L;
                        } else if (backoff > 30L) {
                            restartBackoff = 30L;
                        }
                        lastRestartTime = AppConstants.currentTime();
                        sipStack.engine.active = false;
                        String server = ConfigValues.sipUsername;
                        String address = server.length() < 1 ? ConfigValues.accountUser : server;
                        try {
                            SipSession session = sipStack.engine;
                            if (session != null && !session.matches(ConfigValues.serverAddress, address)) {
                                sipStack.engine.close();
                            }
                        } catch (Throwable ignored) {}
                        AppCore.getInstance().log(5, "EVENT, stopping sipstack e");
                        sipStack.stop(false);
                        sipStack = null;
                        sipStackStarted = false;
                        AppCore.getInstance().log(5, "EVENT, starting sipstack d");
                        lastRegisterTime = 0L;
                        stackReady = false;
                        (sipStack = new SipStack(getApplicationContext())).start();
                        sipStackStarted = true;
                    }
                }
            }
            SipStack currentStack = sipStack;
            if (currentStack != null) {
                // Saved for the next cycle's check of a stack that stopped being active.
                stackActive = currentStack.isActive();
            }
            // A queued engine command runs once; it is cleared before it runs.
            if (AppConstants.pendingCommand.length() > 0 && sipStack != null) {
                String command = AppConstants.pendingCommand;
                AppConstants.pendingCommand = "";
                sipStack.engine.runCommand(command);
            }
            // Pending log flushes run every fourth cycle.
            if (++flushTicks > 3) {
                flushTicks = 0;
                if (flushLogsPending) {
                    if (AppCore.logWriter != null) {
                        AppCore.flushLogs();
                    }
                    flushLogsPending = false;
                }
            }
            int ticks = ++saveTicks;
            refreshTicks++;
            // After 101 cycles, a first-start flag that is not yet "true" (firstStartState 1) is
            // set to "true" and one settings save is requested.
            if (ticks > 100) {
                if (firstStartState < 0) {
                    if (!ConfigValues.isFirstStart.equals("true")) {
                        firstStartState = 1;
                    } else {
                        firstStartState = 0;
                    }
                }
                if (firstStartState > 0) {
                    firstStartState = 0;
                    ConfigValues.isFirstStart = "true";
                    AppCore.getInstance().setSetting("isfirststart", "true");
                    PhoneService.saveAfterCallTicks = 0;
                    AppCore.getInstance().log(2, "EVENT, Save settings first time");
                    WorkerThread.saveSettings = true;
                    AppCore.settingsChanged = false;
                }
            }
            int afterCallTicks = PhoneService.saveAfterCallTicks;
            // Once saveAfterCallTicks is positive it counts up each cycle; past 20 a save is
            // requested and it goes back to 0. Example: set to 1, the save comes 20 cycles later.
            if (afterCallTicks > 0 && (PhoneService.saveAfterCallTicks = afterCallTicks + 1) > 20) {
                PhoneService.saveAfterCallTicks = 0;
                AppCore.getInstance().log(2, "EVENT, Save settings after call");
                WorkerThread.saveSettings = true;
                AppCore.settingsChanged = false;
            }
            // During the 30 s after fastSaveStart the save interval drops to 50 cycles; afterwards
            // it returns to 600.
            if (fastSaveStart > 0L) {
                if (AppConstants.currentTime() - fastSaveStart < 30000L) {
                    saveInterval = 50;
                } else {
                    fastSaveStart = 0L;
                    saveInterval = 600;
                }
            }
            // Every 11th cycle a settings save is requested when saveTicks exceeds the interval,
            // settings changed, there is no call or busy state, the user was not active within 4 s
            // or the screen is off, and the last user action is more than 3 s old.
            if (++saveCheckTicks > 10) {
                saveCheckTicks = 0;
                if (saveTicks > saveInterval && AppCore.settingsChanged && !isInCall() && !AppConstants.isBusy()
                        && (getUserActivity(4000L) != 1 || !isScreenOn()) && AppConstants.currentTime() - lastUserActionTime > 3000L) {
                    saveTicks = 0;
                    PhoneService.saveAfterCallTicks = 0;
                    AppCore.getInstance().log(2, "EVENT, Save settings from timer");
                    WorkerThread.saveSettings = true;
                    AppCore.settingsChanged = false;
                }
            }
            // Every fourth cycle a pending refresh is passed to the worker, outside calls and busy
            // states.
            if (refreshTicks > 3) {
                refreshTicks = 0;
                if (refreshPending && !isInCall() && !AppConstants.isBusy()) {
                    WorkerThread.refreshRequested = true;
                    refreshPending = false;
                }
            }
            // The history file is loaded once, at a 601-cycle check that finds the user idle; a
            // check that finds the user busy waits another 601 cycles.
            if (!recentLoaded && ++recentLoadTicks > 600) {
                recentLoadTicks = 0;
                if (!isInCall() && (getUserActivity(4000L) != 1 || !isScreenOn()) && !AppConstants.isBusy()) {
                    recentLoaded = true;
                    if (AppCore.fileExists(AppCore.getInstance().getHistoryFile())) {
                        recentEntries = AppCore.loadListFile(15, AppCore.getInstance().getHistoryFile());
                    }
                }
            }
            // Cleanup waits 601 cycles and then for a check that finds no call, no busy state and
            // getRecentUserActivity() not equal to 1.
            if (cleanupPending && ++cleanupTicks > 600) {
                cleanupTicks = 0;
                if (!isInCall() && getRecentUserActivity() != 1 && !AppConstants.isBusy()) {
                    cleanupPending = false;
                    AppCore.getInstance().cleanup("");
                }
            }
            // The call timer starts on the first cycle that sees callStateText Speaking;
            // awaitingSpeaking keeps it from restarting during the call.
            if (callStateText.equals("Speaking") && awaitingSpeaking) {
                callStartTime = AppConstants.currentTime();
                awaitingSpeaking = false;
                callTimerRunning = true;
            }
            // Every third cycle the call screen gets the elapsed time. Example: 125 s gives 2
            // minutes 5 seconds, with the on-hold text while callActive is false.
            if (callTimerRunning && ++callTimerTicks >= 3) {
                callTimerTicks = 0;
                callTimerText = !callActive ? " " + getResources().getString(R.string.in_hold) : "";
                int elapsedSeconds = (int) ((AppConstants.currentTime() - callStartTime) / 1000L);
                int minutes = elapsedSeconds / 60;
                int seconds = elapsedSeconds % 60;
                Call call = Call.instance;
                if (call != null) {
                    call.setCallTime(minutes, seconds, callTimerText);
                }
            }
            // A finished call stops the timer and arms it again for the next Speaking state.
            if (callStateText.equals("Call Finished") || callStateText.equals("Finished")) {
                callTimerRunning = false;
                awaitingSpeaking = true;
            }
            // Summary looks like "Call duration: h:m:s" or "Call duration: N sec"
            if (callSummary.indexOf(":") > 0 && callSummary.contains("Call duration")) {
                String summary = callSummary;
                // Example: 'Call duration: 42 sec' gives 42 seconds, and 'Call duration: 1:02:03'
                // gives 1 h 2 min 3 s, shown as 62 minutes 3 seconds.
                if (summary.substring(0, summary.indexOf(":")).trim().equals("Call duration")) {
                    callTimerRunning = false;
                    callTimerText = getResources().getString(R.string.call_duration) + " ";
                    String duration = summary.substring(summary.indexOf(":") + 1, callSummary.length()).trim();
                    int hours;
                    int minutes;
                    int seconds;
                    if (duration.indexOf(":") < 0) {
                        seconds = AppCore.parseInt(duration.substring(0, duration.indexOf(" ")).trim(), 0);
                        hours = 0;
                        minutes = 0;
                    } else {
                        String hourPart = duration.substring(0, duration.indexOf(":")).trim();
                        String rest = duration.substring(duration.indexOf(":") + 1, duration.length()).trim();
                        String minutePart = rest.substring(0, rest.indexOf(":")).trim();
                        String secondRest = rest.substring(rest.indexOf(":") + 1, rest.length()).trim();
                        String secondPart = secondRest.substring(0, secondRest.length()).trim();
                        hours = AppCore.parseInt(hourPart, 0);
                        minutes = AppCore.parseInt(minutePart, 0);
                        seconds = AppCore.parseInt(secondPart, 0);
                    }
                    int totalMinutes = hours * 60 + minutes;
                    Call call = Call.instance;
                    if (call != null) {
                        call.setCallTime(totalMinutes, seconds, callTimerText);
                    }
                    // A non-pro build counts calls longer than 30 s toward proversioncallcount,
                    // stopping at 25, once per countProCall.
                    if (countProCall && !AppConstants.isPro && (totalMinutes > 0 || seconds > 30)) {
                        int count = AppCore.parseInt(AppCore.getInstance().getSetting("proversioncallcount", false), 0);
                        int newCount = count < 25 ? count + 1 : count;
                        AppCore.getInstance().setSetting("proversioncallcount", Integer.toString(newCount));
                        countProCall = false;
                    }
                }
            }
            // For 10 s after highlightTime, the call screen's highlight view is coloured by
            // whether the stack is active.
            if (highlightTime != 0L && AppConstants.currentTime() - highlightTime < 10000L && Call.instance != null) {
                SipStack activeStack = sipStack;
                View view;
                int color;
                if (activeStack != null && activeStack.isActive()) {
                    view = Call.instance.highlightView;
                    color = getResources().getColor(R.color.btn_pressed);
                } else {
                    view = Call.instance.highlightView;
                    color = getResources().getColor(R.color.transparent);
                }
                view.setBackgroundColor(color);
            }
            int age = statusAge;
            // statusAge counts cycles since the last new status, capped at 10000.
            if (age < 10000) {
                statusAge = age + 1;
            }
            // A new status is shown and its age starts at 0; an authentication message also sets
            // the fallback status to 'Registered.' with code -1. After statusTimeout cycles (25 by
            // default) without a new status, the fallback is shown again.
            if (newStatus.length() > 0) {
                if (newStatus.toLowerCase().indexOf("authenticated successfully") >= 0
                        || newStatus.toLowerCase().indexOf("authenticated.") >= 0) {
                    this.defaultStatus = "Registered.";
                    defaultStatusCode = -1;
                }
                this.displayedStatus = newStatus;
                displayedCategory = this.newStatusCategory;
                this.displayedCode = this.newStatusCode;
                statusAge = 0;
                newStatus = "";
                this.newStatusCategory = "";
                this.newStatusCode = -5;
            } else if (statusAge > statusTimeout) {
                this.displayedStatus = this.defaultStatus;
                displayedCategory = "STATUS";
                this.displayedCode = defaultStatusCode;
            }
            // A credit request is sent while creditTicks is 0. creditTicks goes back to 0 only
            // once it passes creditInterval and loginCount is over 3.
            if (!creditRequestDisabled && creditTicks == 0) {
                String creditUri = ConfigValues.creditRequestUri;
                if (creditUri != null && creditUri.length() > 0) {
                    AppCore.getInstance().sendRequest(ConfigValues.creditRequestUri, "", "", "", "", "creditrequest");
                }
            }
            if (++creditTicks > creditInterval && loginCount > 3) {
                creditTicks = 0;
            }
            try {
                // Strip bracketed parts from the status text
                int openIndex = this.displayedStatus.indexOf("[");
                // Example: 'Registered. [ep1]' becomes 'Registered.'. '[x] Busy' keeps its bracket
                // at position 0, which is not cut, and the ']' search then leaves 'Busy'.
                if (openIndex > 0) {
                    this.displayedStatus = this.displayedStatus.substring(0, openIndex);
                }
                int closeIndex = (this.displayedStatus = this.displayedStatus.trim()).indexOf("]");
                if (closeIndex > 0) {
                    this.displayedStatus = this.displayedStatus.substring(closeIndex + 1);
                }
                this.displayedStatus = this.displayedStatus.trim();
            } catch (Throwable error) {
                AppCore.getInstance().logException(3, "PhoneService OnTimerCycle parse displayed status", error);
            }
            if (this.displayedStatus.equals("Registered.") || this.displayedStatus.equals("Registered")) {
                // First register only: settings are saved, checkFcmIsWorking(false) runs now, and a
                // delayed checkFcmIsWorking(true) is armed.
                if (this.firstRegister) {
                    AppCore.getInstance().setSetting("ever_started", "true");
                    this.firstRegister = false;
                    WorkerThread.saveSettings = true;
                    AppCore.settingsChanged = false;
                    onRegisteredPending = true;
                    checkFcmIsWorking(false);
                    saveCanWakeup();
                    AppCore.getInstance().log(5, "EVENT, on first register username: " + AppCore.getInstance().getSetting("sipusername", false));
                }
                // registeredSuffix is appended on every cycle that shows a registered status.
                this.displayedStatus = this.displayedStatus + registeredSuffix;
            }
            // About 551 cycles after the first registration, a forced FCM check runs if the stack
            // is idle. If not, the count goes back to 300, so it tries again 251 cycles later.
            if (onRegisteredPending && ++onRegisteredTicks > 550 && sipStackStarted) {
                SipStack activeStack = sipStack;
                if (activeStack != null) {
                    if (activeStack.isIdle()) {
                        onRegisteredPending = false;
                        onRegisteredTicks = 0;
                        checkFcmIsWorking(true);
                    } else {
                        onRegisteredTicks = 300;
                    }
                }
            }
            // Credit, Outband and Subscribe statuses are not shown on any screen.
            if (this.displayedStatus.indexOf("Credit:") != 0 && this.displayedStatus.indexOf("Credit:") != 1
                    && this.displayedStatus.indexOf("Outband") < 0 && this.displayedStatus.indexOf("Subscribe") < 0) {
                boolean repeatedAuth;
                if (this.displayedStatus.toLowerCase().indexOf("authenticated successfully") < 0
                        && this.displayedStatus.toLowerCase().indexOf("authenticated.") < 0) {
                    repeatedAuth = false;
                } else {
                    long lastAuthTime = this.lastAuthTime;
                    // An authentication status seen again within 1200 ms of the last one is not
                    // displayed again.
                    if (lastAuthTime > 0L && now - lastAuthTime < 1200L) {
                        repeatedAuth = true;
                    } else {
                        repeatedAuth = false;
                    }
                    this.lastAuthTime = now;
                }
                if (!repeatedAuth) {
                    if (this.displayedStatus.indexOf("Registered") >= 0 && this.displayedStatus.indexOf("Registered.") < 0) {
                        this.displayedStatus = this.displayedStatus.replace("Registered", "Registered.");
                    }
                    // The balance that the credit request answered (creditText) follows the registered status.
                    if (creditText != null && this.displayedStatus.replaceAll(" Credit:.*", "").equals("Registered.")) {
                        this.displayedStatus = "Registered. Credit:" + creditText;
                    }
                    // A status containing hide, ignoring case, is blanked.
                    if (this.displayedStatus.toLowerCase().indexOf("hide") >= 0) {
                        this.displayedStatus = " ";
                    }
                    if (callActivityOpen) {
                        Call call = Call.instance;
                        if (call != null) {
                            int code = this.displayedCode;
                            // The call screen shows only statuses whose code is 1 to 99 or below
                            // -3.
                            if (code > 0 && code < 100 || code < -3) {
                                call.showStatus(this.displayedStatus, displayedCategory, 4);
                            }
                        }
                    }
                    TabAct tabAct;
                    // TabAct gets the status whether or not it is flagged visible.
                    if (PhoneService.tabActVisible && (tabAct = TabAct.instance) != null) {
                        tabAct.displayStatus(this.displayedStatus, displayedCategory);
                    } else {
                        tabAct = TabAct.instance;
                        if (tabAct != null) {
                            tabAct.displayStatus(this.displayedStatus, displayedCategory);
                        }
                    }
                    if (PhoneService.chatActivityVisible) {
                        Chat chat = Chat.instance;
                        if (chat != null) {
                            chat.showStatus(this.displayedStatus, displayedCategory);
                        }
                    }
                }
            }
            if (closeCallPending) {
                // closecall_timeout is in seconds, default 4, and 0 or below closes at once. The
                // call screen is closed unless keepCallScreen is set or an incoming call is
                // active.
                int timeout = AppCore.getInstance().getIntSetting("closecall_timeout", 4, false);
                if (timeout > 0) {
                    timeout *= 1000;
                }
                if (AppConstants.currentTime() - closeCallTime > timeout || timeout <= 0) {
                    closeCallPending = false;
                    closeCallTime = 0L;
                    if (!keepCallScreen && !incomingCallActive && Call.instance != null) {
                        AppCore.getInstance().log(3, "EVENT, phoneservice CloseCall finishing call activity");
                        Call.instance.close();
                    }
                }
            }
            // With displayNotification "2", a started stack and no call starting or in progress,
            // the call screen is opened on each cycle until callActivityOpen is set.
            if (sipStackStarted && !outgoingCall && !callConnecting && !callStarting && !callActivityOpen && ConfigValues.displayNotification.equals("2")) {
                String target = callTarget;
                openCallScreen(target != null && target.length() > 0 ? callTarget : "");
            }
            if (smsPolling) {
                smsTicks++;
                // SMS are polled every 601 cycles with the screen on and every 6001 with it off,
                // outside calls.
                int interval = isScreenOn() ? 600 : 6000;
                if (smsTicks > interval && !isInCall()) {
                    smsTicks = 0;
                    AppCore.getInstance().sendRequest(getResources().getString(R.string.sms_uri_recieve), "", "", "",
                            "", "recieve_sms");
                }
            }
            // The splash screen is requested once, 51 cycles after it became pending, outside
            // calls and busy states.
            if (PhoneService.splashScreenPending && splashScreenAllowed && ++splashTicks > 50) {
                splashTicks = 0;
                if (!isInCall() && !AppConstants.isBusy()) {
                    splashScreenAllowed = false;
                    WorkerThread.splashScreenRequested = true;
                }
            }
        } catch (Throwable error) {
            AppCore.getInstance().logException(2, "phoneservice OnTimerCycle", error);
        }
    }
	public static volatile boolean appWakeLocked;
	public static volatile boolean appIsVisible;
	public static volatile boolean contactsActivityVisible;
	/**
	 * Tablet-like call screen mode; group updates, panel swaps and some call screen refreshes
	 * happen only when it is set.
	 */
	public static volatile boolean treatTabletLikeMobile;
	public static volatile boolean chatActivityVisible;
	public static volatile boolean recording;
	public static volatile boolean contactsUpdated;
	public static volatile boolean holdStatus;
	public static volatile boolean inCall;
	public static volatile boolean transferOptionAvailable;
	public static volatile boolean netInfoChanged;
	public static volatile boolean callActivityVisible;
	public static String redialTryNumber;
	public static long callStartMillis;
	public static boolean handledFromNotification;
	public static boolean callConnected;
	public static boolean speakingStarted;
	public static boolean callFinished;
	public static boolean notificationsSuppressed;
	public static boolean notificationsDisabled;
	/**
	 * Credit text from the last CREDIT line, with a leading space, shown after a registered
	 * status.
	 */
	public static String creditText;
	public static String callPeerText;
	public static String callDirection;
	public static boolean callRedialWillFail;
	public static boolean creditReceived;
	public static int callEndCode;
	public static int finishState;
	public static long lastLaunchTime;
	/**
	 * Set on Ringing, CallSetup, Starting call and Speaking; cleared when a call is blocked,
	 * refused or ended from the notification.
	 */
	public static boolean ringtoneActive;
	public static long answerWaitTime;
	public static boolean videoCall;
	/**
	 * Choices made on the incoming-call notification; the next incoming Ringing line applies them
	 * and clears all three.
	 */
	public static boolean acceptCallFromNotification;
	public static boolean rejectCallFromNotification;
	public static boolean ignoreCallFromNotification;
	public static boolean loopActive;
	public static boolean newUserNotification;
	public static String displayName;
	public static int incomingLine;
	/**
	 * API call target whose time is stamped in apiCallSince on each registered status.
	 */
	public static String apiCallTarget;
	public static long apiCallSince;
	public static int conferenceId;
	public static Bitmap notifIcon;
	public static long presenceCheckTime;
	public boolean ready = false;
	/**
	 * Number of the current call from the Ringing line; RecallWithVideoTask dials it back.
	 */
	public String callNumber = "";
	public boolean callLogRefreshNeeded = false;
	public boolean contactsRefreshNeeded = false;
	public boolean historyRefreshNeeded = false;
	public boolean statusRefreshNeeded = false;
	/**
	 * Marks an incoming call that was offered to the user, so that the next CDR is logged as
	 * incoming.
	 */
	public boolean incomingCallPending = false;
	public long callFinishTime = 0L;
	public String lastSipStatus = "";
	public int lastStatusLine = -5;
	public String lastEventType = "";
	public int lastEventLine = -5;
	public String lastErrorText = "";
	public int checkIntervalSec = 600;
	public int registerFailCount = 0;
	public int networkChangeCount = 0;
	public int tickCount = 0;
	public boolean canRestart = true;
	public int pollCount = 0;
	public volatile LogHandler logHandler = null;
	public boolean stackStarting = false;
	public int registerAttempts = 0;
	public String lastCdrId = "";
	public int pendingCommands = 0;
	/**
	 * Number of calls ringing; each new call id raises it and each disconnect lowers it, not below
	 * 0.
	 */
	public int ringingCallCount = 0;
	public long lastNetworkCheck = 0L;
	public int lastSipErrorCode = -1;
	/**
	 * Wall time 11 s after the first registered status; set only while it is 0.
	 */
	public long restartNotBefore = 0L;
	public boolean screenWasOn = false;
	/**
	 * Time and conversation id of the last CDR, used to drop a duplicate arriving within 3000 ms.
	 */
	public long lastCdrTime = 0L;
	public String notifyType = "";
	/**
	 * Call state field of the last STATUS line; onTimerCycle starts and stops the call timer from
	 * it.
	 */
	public String callStateText = "";
	/**
	 * Working copy of the current notification, cut down step by step as processNotifications
	 * reads fields.
	 */
	public String notificationText = "";
	public boolean stopRequested = false;
	public long lastStopTime = 0L;
	public String lastToastText = "";

	/**
	 * Parses one engine notification line and acts on it. Content such as SERVERCONTACTS, BLF,
	 * ANSWER, CHATCOMPOSING, CHATREPORT, NEWUSER and PRESENCE is matched anywhere in the text
	 * first. Then the line is split into notifyType, a skipped line field and callStateText, and
	 * CDR, STATUS and CHAT types get their own handling. Last, EVENT, ERROR, WARNING and STATUS
	 * texts become newStatus for onTimerCycle to display; fullLine keeps the cleaned line
	 * throughout.
	 */
	public final void processNotifications(String notification)
	{
		int stage = 0;
		try
		{
			if (notification == null || notification.length() < 1) return;
			String stripped = notification.trim();
			// The WPNOTIFICATION, prefix is 15 characters; the ,NEOL suffixes removed below are 8
			// and 5 characters.
			if(stripped.indexOf("WPNOTIFICATION,") == 0) stripped = stripped.substring(15);

			if(stripped.endsWith(",NEOL \r\n"))
			{
				stripped = stripped.substring(0,stripped.length()-8);
			}
			if(stripped.endsWith(",NEOL"))
			{
				stripped = stripped.substring(0,stripped.length()-5);
			}
			//remove last comma
			String fullLine = stripped;
			if(stripped.charAt(stripped.length()-1) == ',')
			{
				fullLine = stripped.substring(0,stripped.length()-1);
			}

			// The close-marker line ends processing with no effect.
			if(fullLine.equals("CLOSEDATA98222") || fullLine.equals("CLOSEDATA98222\r\n")) return;

			notificationText = fullLine.trim();
			boolean handled = false;
			try
			{
				if(notificationText.indexOf("Loading application") >= 0)
				{
					// 'Loading application' shows 'Connecting...' through a STATUS log line unless
					// registration is off or the settings are in offline mode.
					if(!AppCore.getInstance().getSetting("register", false).equals("0") && !getSettings().isOfflineMode())
					{
						AppCore.getInstance().log(1,"STATUS,-1,Connecting...");
					}
				}

				if(notificationText.indexOf("SERVERCONTACTS") >= 0)
				{
					// A SERVERCONTACTS line that contains error or warning is only logged and ends
					// processing.
					if((notificationText.toLowerCase().indexOf("error") >= 0) || (notificationText.toLowerCase().indexOf("warning") >= 0))
					{
						AppCore.getInstance().log(2,"EVENT, phoneservice servercontacts: "+notificationText);
						return;
					}
					else
					{
						AppCore.getInstance().processServerContacts(notificationText,"servercontacts");
						handled = true;
					}
				}

			}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications servercontacts",e); handled = false;}

			if(notificationText.indexOf("BLF,") >= 0)
			{
				try
				{
					if((notificationText.toLowerCase().indexOf("error") >= 0) || (notificationText.toLowerCase().indexOf("warning") >= 0))
					{
						AppCore.getInstance().log(2,"EVENT, phoneservice: "+notificationText);
						return;
					}
					else
					{
						AppCore.getInstance().processBlf(notificationText);
						handled = true;
					}
				}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications BLF",e);}
			}

			// ANSWER must start within the first 30 characters, and each marker is cut only when
			// it is not at position 0. Example: 'EVENT,ANSWER,x RESULT:ok,REQUEST:q,EOFANSWER'
			// leaves the result ok and the request q.
			if(notificationText.indexOf("ANSWER") >= 0 && notificationText.indexOf("ANSWER") < 30)
			{
				stage = 0;
				try
				{
					AppCore.getInstance().log(4,"EVENT, answer received: "+notificationText);
					handled = true;

					stage = 1;
					notifyType = "ANSWER";
					int fpos = notificationText.indexOf("ANSWER,");
					if(fpos > 0)
					{
						notificationText = notificationText.substring(fpos+7).trim();
					}

					stage = 2;
					fpos = notificationText.indexOf("RESULT:");
					if(fpos > 0)
					{
						notificationText = notificationText.substring(fpos+7).trim();
					}

					fpos = notificationText.indexOf("REQUEST:");
					if(fpos > 0)
					{
						stage = 3;
						String requestText = notificationText.substring(fpos+8).trim();
						stage = 4;
						notificationText = notificationText.substring(0,fpos).trim();

						stage = 5;
						if(notificationText.charAt(notificationText.length()-1) == ',')
						{
							stage = 6;
							notificationText = notificationText.substring(0,notificationText.length()-1);
						}
						stage = 7;
						fpos = requestText.indexOf(",EOFANSWER");
						if(fpos > 0)
						{
							stage = 8;
							requestText = requestText.substring(0,fpos).trim();
						}

						stage = 9;
						// pending answers are queued as "#[_]#" separated lists
						synchronized(AppCore.answerResults)
						{
							// Results and requests are appended in pairs, so the n-th result
							// belongs to the n-th request.
							if(AppCore.answerResults == null) {AppCore.answerResults = "";  }
							if(AppCore.answerRequests == null) {AppCore.answerRequests = "";   }
							if(AppCore.answerResults.length() > 0) {AppCore.answerResults = AppCore.answerResults+"#[_]#";  }
							if(AppCore.answerRequests.length() > 0) {AppCore.answerRequests = AppCore.answerRequests+"#[_]#";  }
							AppCore.answerResults += notificationText;
							AppCore.answerRequests += requestText;
						}
					}
				}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications req answer ("+Integer.toString(stage)+") ",e);}
			}

			if(notificationText.indexOf("CHATCOMPOSING") >= 0)
			{
				if((notificationText.toLowerCase().indexOf("error") >= 0) || (notificationText.toLowerCase().indexOf("warning") >= 0))
				{
					AppCore.getInstance().log(2,"EVENT, phoneservice CHATCOMPOSING: "+notificationText);
					return;
				}

				int composingState=0;
				String partyName = "";

				//CHATCOMPOSING,0,party,statcode
				String[] elements = notificationText.split(",");
				// Fewer than four fields is logged as an error and ends processing.
				if(elements == null || elements.length < 4)
				{
					AppCore.getInstance().log(2,"ERROR, phoneservice CHATCOMPOSING_2: "+notificationText);
					return;
				}
				if(elements[1] != null && AppCore.isNumeric(elements[1].trim())) composingState = AppCore.parseInt(elements[1].trim(), 0);
				if(elements[2] != null) partyName = elements[2].trim();
				// Field 3 overrides field 1 when it is numeric, and otherwise the state is 0, so
				// only a numeric field 3 of 1 shows the composing text.
				if(elements[3] != null && AppCore.isNumeric(elements[3].trim())) composingState = AppCore.parseInt(elements[3].trim(), composingState);
				else composingState = 0;

				if(composingState == 1 && chatActivityVisible && Chat.instance != null)
				{
					String composingText = partyName+" "+getResources().getString(R.string.composing)+"...";
					AppCore.getInstance().log(3,"EVENT, "+composingText);
					Chat.instance.showStatus(composingText, "EVENT");
				}
				handled = true;
			}

			if(notificationText.indexOf("CHATREPORT") >= 0)
			{
				// CHATREPORT fields: 2 the party, 3 the value to store, and 6 the prefix matched,
				// lower-cased, against each message's decoded index 2. The newest matching message
				// gets field 3 at index 4.
				String[] elements = notificationText.split(",");

				if(elements != null && elements.length > 6)
				{
					String internalParty = elements[2];
					String conversationID = elements[3];
					String statusCode = elements[6];

					// History file for this account and party; a _new file is read when the main
					// file is missing.
					String filename = "chata___"+accountUser+"___"+internalParty.trim()+".txt";

					// A party containing a slash or backslash is skipped, so it never forms part
					// of a path.
					if(internalParty.length() > 0 && internalParty.indexOf('/') < 0 && internalParty.indexOf('\\') < 0 && conversationID != null && conversationID.length() > 0 && statusCode != null && statusCode.length() > 0)
					{
						statusCode = statusCode.toLowerCase();
						boolean refreshChat = false;
						// When the chat with this party is open with messages loaded, those
						// messages are updated in memory. Otherwise the file is rewritten, and it
						// is reloaded into Chat.messages when that chat is the open one.
						if(chatActivityVisible && Chat.activePeer != null && Chat.activePeer.equalsIgnoreCase(internalParty) && Chat.messages != null && Chat.messages.size() > 0)
						{
							//the chat with this party is open: update the loaded messages
							for(int i = Chat.messages.size()-1; i >= 0; i--)
							{
								String deliveryStatusConversationID = Chat.messages.get(i).get(2);

								if(deliveryStatusConversationID != null && deliveryStatusConversationID.length() >= 1
										&& AppCore.getInstance().decodeValue(deliveryStatusConversationID).toLowerCase().indexOf(statusCode) == 0)
								{
									Chat.messages.get(i).set(4, conversationID);
									if(chatActivityVisible && Chat.instance != null && Chat.activePeer != null && Chat.activePeer.equalsIgnoreCase(internalParty))
									{
										refreshChat = true;
									}
									break;
								}
							}
						} else
						{
							List<List<String>> deliveryStatus;
							if(AppCore.fileExists(filename))
							{
								deliveryStatus = AppCore.loadListFile(13,filename);
							}else if(AppCore.fileExists(filename+"_new"))
							{
								deliveryStatus = AppCore.loadListFile(13,filename+"_new");
							}else
							{
								deliveryStatus = null;
							}

							if(deliveryStatus != null && deliveryStatus.size() > 0)
							{
								for(int i = deliveryStatus.size()-1; i >= 0; i--)
								{
									String deliveryStatusConversationID = deliveryStatus.get(i).get(2);

									if(deliveryStatusConversationID != null && deliveryStatusConversationID.length() >= 1
											&& AppCore.getInstance().decodeValue(deliveryStatusConversationID).toLowerCase().indexOf(statusCode) == 0)
									{
										deliveryStatus.get(i).set(4, conversationID);

										if(chatActivityVisible && Chat.instance != null && Chat.activePeer != null && Chat.activePeer.equalsIgnoreCase(internalParty))  //active chat conversation with this party
										{
											AppCore.writeListToFile(deliveryStatus, filename,true,false);
											Chat.messages = AppCore.loadListFile(14,filename);
											refreshChat = true;
										}
										else
										{
											AppCore.writeListToFile(deliveryStatus, filename,true,true);
										}

										break;
									}
								}
							}
						}

						if(refreshChat) Chat.instance.refreshMessages();
					}
				}
				// CHATREPORT lines count as handled even when their fields were unusable.
				handled = true;
			}

			// NEWUSER is only queued here; onTimerCycle shows the request once TabAct is visible.
			// Example: fields '100,Ann' after the first comma give login 100 and name Ann, with no
			// email or SIP address.
			if(notificationText.indexOf("NEWUSER") >= 0 && AppCore.getInstance().isRegisterEnabled())
			{
				stage = 60;
				try
				{
					if((notificationText.toLowerCase().indexOf("error") >= 0) || (notificationText.toLowerCase().indexOf("warning") >= 0))
					{
						AppCore.getInstance().log(2,"EVENT, phoneservice NEWUSER: "+notificationText);
						return;
					}
					else
					{
						stage = 61;
						String fieldsText = "";
						int idx = notificationText.indexOf(",") ;
						if(idx > 0)
						{
							stage = 62;
							fieldsText = notificationText.substring(idx+1, notificationText.length()).trim();
						}

						stage = 63;
						String[] elements = fieldsText.split(",");
						if(elements == null || elements.length < 2)
						{
							AppCore.getInstance().log(2,"ERROR, phoneservice NEWUSER_2: "+notificationText);
							return;
						}

						stage = 64;
						String newUserLogin = elements[0];
						String newUserPlainName = elements[1];
						String newUserEmail = "";
						if(elements.length > 2) newUserEmail = elements[2];
						String newUserSipAddress = "";
						if(elements.length > 3) newUserSipAddress = elements[3];
						pendingNumber = newUserLogin;
						pendingName = newUserPlainName;
						pendingEmail = newUserEmail;
						pendingSipAddress = newUserSipAddress;
						pendingRequest = true;
					}
				}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications presence NEWUSER ("+Integer.toString(stage)+") ",e);}
				handled = true;
			}

			// Example: 'PRESENCE,100,1,Online' gives number 100 and presence online; with only two
			// fields, field 1 is the presence.
			if(notificationText.indexOf("PRESENCE") >= 0 && AppCore.getInstance().isRegisterEnabled())
			{
				stage = 60;
				try
				{
					if((notificationText.toLowerCase().indexOf("error") >= 0) || (notificationText.toLowerCase().indexOf("warning") >= 0))
					{
						AppCore.getInstance().log(2,"EVENT, phoneservice presence: "+notificationText);
						return;
					}
					else
					{
						stage = 61;
						String fieldsText = "";
						int idx = notificationText.indexOf(",") ;
						if(idx > 0)
						{
							stage = 62;
							fieldsText = notificationText.substring(idx+1, notificationText.length()).trim();
						}

						stage = 63;
						String[] elements = fieldsText.split(",");
						if(elements == null || elements.length < 2)
						{
							AppCore.getInstance().log(2,"ERROR, phoneservice presence_2: "+notificationText);
							return;
						}

						stage = 64;
						String phoneNo = elements[0];
						String presence = "";
						if(elements.length > 2) presence = elements[2];
						if((presence == null || presence.length() < 1) && elements[1] != null && elements[1].length() > 0) presence = elements[1];
						presence = presence.toLowerCase();

						stage = 67;
						boolean success = AppCore.getInstance().updatePresence(phoneNo,presence);
						if(success)
						{
							stage = 68;
							callLogUpdated = true;
						}
					}
				}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications presence ("+Integer.toString(stage)+") ",e);}
				handled = true;
			}

			try
			{
				notifyType = "";
				callStateText = "";
				stage = 81;
				// A leading bracketed tag is removed before the type is read.
				if(notificationText.charAt(0) == '[')
				{
					int fpos = notificationText.indexOf("]");
					if(fpos > 0)
					{
						notificationText = notificationText.substring(fpos+1, notificationText.length()).trim();
					}
				}

				stage = 82;
				int fpos = notificationText.indexOf(",");
				// A line with no comma, or one that starts with a comma, is typed EVENT and keeps
				// its whole text.
				if(fpos <= 0)
				{
					stage = 85;
					notifyType = "EVENT";
				}
				else
				{
					stage = 84;
					notifyType = notificationText.substring(0,fpos).trim();
					notificationText = notificationText.substring(fpos+1, notificationText.length()).trim();
				}

				stage = 86;
				// Types outside this list are logged and dropped.
				if(!notifyType.equals("STATUS") && !notifyType.equals("CDR") && !notifyType.equals("CHAT") && !notifyType.equals("SUBSCRIBE") && !notifyType.equals("NOTIFY") && !notifyType.equals("EVENT") && !notifyType.equals("ERROR") && !notifyType.equals("WARNING") && !notifyType.equals("POPUP") && !notifyType.equals("CREDIT") && !notifyType.equals("REGISTER") && !notifyType.equals("RATING") && !notifyType.equals("MWI") && !notifyType.equals("START") && !notifyType.equals("STOP") && !notifyType.equals("ANSWER") && !notifyType.equals("PRESENCE") && !notifyType.equals("VREC") && !notifyType.equals("SERVERCONTACTS") && !notifyType.equals("NEWUSER") && !notifyType.equals("INFO") && !notifyType.equals("CHATREPORT") && !notifyType.equals("LINE") && !notifyType.equals("CHATCOMPOSING") && !notifyType.equals("GROUP") && !notifyType.equals("SERVERCONTACTS") && !notifyType.equals("LICKEY"))
				{
					AppCore.getInstance().log(5, "WARNING, unknown notification a: "+fullLine);
					return;
				}
				stage = 87;

				if(notifyType.equals("GROUP") && notificationText.toLowerCase().indexOf("error") < 0)
				{
					try
					{
						String[] elements = notificationText.split(",");
						// Only in tablet mode with a Call screen present, the group's peer list in
						// field 2 replaces the name and title, and the number and detail views are
						// hidden.
						if(elements != null && elements.length > 2 && elements[2] != null && elements[2].length() > 0 && treatTabletLikeMobile && Call.instance != null)
						{
							AppCore.getInstance().log(2,"EVENT, Group conference update peers to: "+elements[2]);

							if(Call.instance.nameView != null)
							{
								Call.instance.nameView.setText(elements[2]);
							}

							if(Call.instance.titleView != null)
							{
								Call.instance.titleView.setText(elements[2]);
							}

							if(Call.instance.numberView != null)
							{
								Call.instance.numberView.setText("");
								Call.instance.numberView.setVisibility(View.GONE);
							}

							if(Call.instance.detailView != null)
							{
								Call.instance.detailView.setText("");
								Call.instance.detailView.setVisibility(View.GONE);
							}

							if(Call.instance.contactImage != null)
							{
								if(!AppCore.getInstance().isDarkTheme(Call.instance))
								{
									Call.instance.contactImage.setImageResource(R.drawable.default_contact_conf_black);
								}
								else
								{
									Call.instance.contactImage.setImageResource(R.drawable.default_contact_conf_white);
								}
							}
						}
					}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications handle group conference",e);	}
					handled = true;
				}

				if(notifyType.equals("VREC"))
				{
					String[] elements = notificationText.split(",");
					if(elements != null && elements.length >= 4)
					{
						// Field 3 is the recording file name, stored on the newest callLog entry
						// at index 5.
						String callRecordName = elements[3];

						if(callRecordName == null) callRecordName = "";
						callRecordName = callRecordName.trim();

						AppCore.getInstance().log(2,"EVENT, ProcessNotifications received call recording filename: "+callRecordName);

						if(callLog != null && callLog.size() > 0 && callRecordName.length() > 0)
						{
							callLog.get(0).set(5,callRecordName);
							callLogDirty = true;
						}
					}
					else
					{
						AppCore.getInstance().log(2,"ERROR, ProcessNotifications invalid call recording notification: "+notificationText);
					}
					handled = true;
				}

				// Once pendingAction is 10, LICKEY lines no longer change it. A non-numeric value
				// keeps the current mode.
				if(notifyType.equals("LICKEY") && pendingAction != 10)
				{
					try
					{
						String[] elements = notificationText.split(",");
						if(elements != null && elements.length >= 1)
						{
							pendingAction = AppCore.parseInt(elements[0], pendingAction);
						}
						else
						{
							AppCore.getInstance().log(2,"ERROR, ProcessNotifications invalid lickey notification: "+notificationText);
						}
					}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications presence LICKEY (87) ",e);}
				}

				if(notifyType.equals("CREDIT"))
				{
					stage = 88;
					creditReceived = true;

					String creditValue = notificationText;
					// For buildVariant 59 a value like '12.5 EUR Currency=EUR' becomes '12.5 EUR':
					// the first word followed by whatever comes after Currency=.
					if(AppConstants.buildVariant == 59)
					{
						if(creditValue == null) creditValue = "";
						creditValue = creditValue.trim();
						int pos = creditValue.indexOf(" ");
						if(pos > 0)
						{
							String creditAmount = creditValue.substring(0, pos).trim();
							String currencyString = "";
							int cpos = creditValue.indexOf("Currency=");
							if(cpos > 0)
							{
								currencyString = creditValue.substring(cpos + 9);

								if(currencyString == null) currencyString = "";
								currencyString = currencyString.trim();
								if(currencyString.length() > 0) currencyString = " " + currencyString;
							}

							if(creditAmount != null && creditAmount.length() > 0) creditValue = creditAmount + currencyString;
						}
					}

					// The stored text gets a leading space; onTimerCycle appends it after
					// 'Registered. Credit:'.
					creditText = " "+creditValue;
					handled = true;
				}else if(notifyType.equals("RATING"))
				{
					Call.ratingText = " ("+notificationText.trim()+")";
					handled = true;
				}
				else if(notifyType.equals("REGISTER") || notifyType.equals("MWI"))
				{
					handled = true;
				}

				stage = 89;
				// The field after the type, the line number for STATUS, is dropped, and the next
				// field becomes callStateText. Example: 'STATUS,1,Ringing,100,a,2,Ann,cid' gives
				// callStateText Ringing and the rest '100,a,2,Ann,cid'.
				fpos = notificationText.indexOf(",");
				if(fpos > 0) notificationText = notificationText.substring(fpos+1, notificationText.length()).trim();

				stage = 90;
				fpos = notificationText.indexOf(",");
				if(fpos <= 0)
				{
					callStateText = notificationText;
				}
				else
				{
					stage = 91;
					callStateText = notificationText.substring(0,fpos).trim();
					notificationText = notificationText.substring(fpos+1, notificationText.length()).trim();
				}

				//strip details in parentheses, e.g. "Ringing (iPhone)"
				stage = 92;
				// Example: 'Ringing (phone)' becomes Ringing.
				fpos=callStateText.indexOf("(");
				if(fpos > 0)
				{
					stage = 93;
					callStateText = callStateText.substring(0,fpos).trim();
				}

				stage = 94;
				// Lines with no state text, or nothing after it, end here; the log line is skipped
				// when an earlier handler took the line.
				if(callStateText.length() < 1)
				{
					if(!handled) AppCore.getInstance().log(5, "EVENT, ignore notification b: "+fullLine+" / "+notificationText+" / "+notifyType+" / "+callStateText);
					return;
				}

				if(notificationText.length() < 1)
				{
					if(!handled) AppCore.getInstance().log(5, "EVENT, ignore notification c: "+fullLine+" / "+notificationText+" / "+notifyType+" / "+callStateText);
					return;
				}
				stage = 95;
			}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications more processing ("+Integer.toString(stage)+") ",e);}

			if(notifyType.equals("CDR"))
			{
				try
				{
					stage = 110;
					AppCore.getInstance().log(5, "EVENT, phoneservice CDR received: "+fullLine);

					if(fullLine.indexOf(",") > 0)
					{
						stage = 112;
						// CDR fields read from fullLine: 1 the call's line, passed to addToCallLog
						// as callId; 2 the number; 7 the duration in ms; 9 a text logged at level
						// 1; 10 the conversation id.
						String[] elements = fullLine.split(",");

						stage = 113;
						String conversationId = "";
						if(elements.length > 10) conversationId = elements[10];
						if(conversationId == null) conversationId = "";

						AppCore.getInstance().log(1, "EVENT, "+elements[9]);

						String callerNumber = elements[2].trim();
						if(callerNumber == null) callerNumber = "";
						// While the stack is active, a domain after @ is removed from the number.
						if(isStackActive() && callerNumber.indexOf("@") > 0) callerNumber = callerNumber.substring(0, callerNumber.indexOf("@"));

						stage = 114;
						// A CDR with the same conversation id as the previous one within 3000 ms
						// is dropped.
						if(lastCdrTime != 0 && (AppConstants.currentTimeMillis() - lastCdrTime) < 3000 && lastCdrId.length() > 0 && conversationId.length() > 0 && conversationId.equalsIgnoreCase(lastCdrId))
						{
							AppCore.getInstance().log(4,"EVENT, skip CDR, because it's same as the last one: "+conversationId);
							return;
						}

						lastCdrTime = AppConstants.currentTimeMillis();
						String durationMillisStr = elements[7];
						lastCdrId = conversationId;

						// Milliseconds round to the nearest second: 1499 gives 1 and 1500 gives 2.
						long callDurationSec = (AppCore.parseInt(elements[7], 0) + 500) / 1000;

						if(ringtoneActive && treatTabletLikeMobile && Call.instance != null)
						{
							SipStack stack = sipStack;
							if(stack != null)
							{
								String stackStatus = stack.getStatus();
								if(stackStatus != null && stackStatus.length() > 0) Call.instance.showStatus(stackStatus, "EVENT",2);
							}
						}

						int callStatus = AppCore.parseInt(elements[1], -1);
						// incomingCallPending is set when an incoming call was offered to the
						// user. A call rounding to 0 s that was not handled from the notification
						// is logged as missed (2), other incoming calls as 1, and outgoing calls
						// as 0.
						if(incomingCallPending)
						{
							stage = 115;
							incomingCallPending = false;
							if(!handledFromNotification && callDurationSec < 1)
							{
								stage = 116;
								addToCallLog(callerNumber, "2",getSettings().callerName, callDurationSec,callStatus);
							}
							else
							{
								stage = 117;
								addToCallLog(callerNumber, "1",getSettings().callerName, callDurationSec, callStatus);
							}
							handledFromNotification = false;
							stage = 118;
						}
						else
						{
							stage = 119;
							addToCallLog(callerNumber, "0",getSettings().callerName, callDurationSec,callStatus);
						}

						callNumber = "";
						getSettings().callerName = "";
						stage = 120;

						///Success/Failure
						if(callDurationSec > 45)
						{
							stage = 121;
							int successfulCalls = AppCore.getInstance().getIntSetting("successfulcalls", 0, false) + 1;
							AppCore.getInstance().setSetting("successfulcalls", Integer.toString(successfulCalls));

							AppCore.getInstance().setSetting("lastcallsucceded", "true");
						}
						else
						{
							AppCore.getInstance().setSetting("lastcallsucceded", "false");
						}
						stage = 122;
					}
				}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice CDR and save to call history ("+Integer.toString(stage)+") ",e);}
			}

			if(fullLine.indexOf("VIDEO_REMOTE") >= 0)
			{
				Call call = Call.instance;
				if(call != null)
				{
					stage = 150;
					try
					{
						call.onVideoRemote();
					}catch(Throwable e){AppCore.getInstance().logException(2,"ERROR, ProcessNotifications, vd1"+fullLine,e);}
				}
			}

			if(fullLine.indexOf("VIDEO_CLOSE") >= 0 ||
			fullLine.indexOf("VIDEO,STOP") >= 0)
			{
				Call call = Call.instance;
				if(call != null)
				{
					stage = 151;
					try
					{
						call.onVideoClose();
					}catch(Throwable e){AppCore.getInstance().logException(2,"ERROR, ProcessNotifications, vd2"+fullLine,e);}
				}
			}

			// The line number comes from field 1 of fullLine, because notificationText has already
			// lost that field.
			if(notifyType.equals("STATUS"))
			{
				int callConnectionLine;
				//try to get current line for CallConnect
				try
				{
					String[] elements = fullLine.split(",");
					if(elements != null && elements.length > 1 && AppCore.isNumeric(elements[1]))
					{
						callConnectionLine = AppCore.parseInt(elements[1],-1);
					}
					else
					{
						callConnectionLine = -1;
					}
				}catch(Throwable e){AppCore.getInstance().logException(2,"ERROR, ProcessNotifications, get current line CallConnect"+fullLine,e); callConnectionLine = -1;}

				try
				{
					// Call screen status updates here need a positive line number.
					if(Call.instance != null && callConnectionLine > 0) Call.instance.showStatus(callStateText, "EVENT",12);

					if(callStateText.equals("CallConnect"))
					{
						String[] params = notificationText.split(",");

						if(callConnectionLine < 1) AppCore.getInstance().log(2,"ERROR, ProcessNotifications, CallConnect: invalid line");
						else
						{
							// Index 3 of the line's callInfo entry holds the connect time; the
							// entry needs more than 5 fields.
							if(callInfoById != null && callInfoById.get(callConnectionLine) != null && callInfoById.get(callConnectionLine).size() > 5)
							{
								//store connect time
								callInfoById.get(callConnectionLine).set(3, Long.toString(AppCore.currentTime()));
							}

							if(Call.instance != null) Call.instance.updateLine(callConnectionLine, false);
						}
					}

					if(callStateText.equals("CallDisconnect"))
					{
						String[] params = notificationText.split(",");

						// Each disconnect lowers the ringing count, not below 0.
						if(ringingCallCount > 0)
						{
							ringingCallCount--;
						}

						// In tablet mode, a disconnect while the incoming panel is showing
						// switches back to the call and control panels.
						if(treatTabletLikeMobile && Call.instance != null && Call.instance.callPanel != null && Call.instance.incomingPanel != null && Call.instance.controlsPanel != null)
						{
							if(Call.instance.incomingPanel.getVisibility() == View.VISIBLE)
							{
								Call.instance.callPanel.setVisibility(View.VISIBLE);
								Call.instance.incomingPanel.setVisibility(View.GONE );
								Call.instance.controlsPanel.setVisibility(View.VISIBLE);
							}
						}

						if(callConnectionLine < 1) AppCore.getInstance().log(2,"ERROR, ProcessNotifications, CallDisconnect: invalid line");
						else
						{
							if(callInfoById != null && callInfoById.get(callConnectionLine) != null && callInfoById.get(callConnectionLine).size() > 5)
							{
								//store disconnect time
								callInfoById.get(callConnectionLine).set(4, Long.toString(AppCore.currentTime()));
							}

							if(Call.instance != null) Call.instance.updateLine(callConnectionLine, false);
						}

						// The control panel is hidden once the tablet call screen has no calls
						// left.
						if(treatTabletLikeMobile && Call.instance != null && Call.instance.getCallCount() < 1 && Call.instance.controlsPanel != null && Call.instance.controlsPanel.getVisibility() == View.VISIBLE)
						{
							Call.instance.controlsPanel.setVisibility(View.INVISIBLE);
						}
						hideCallNotifications();
					}

					if(callStateText.equals("Call Finished"))
					{
						stage = 152;
						// callFinished and closeCallPending let onTimerCycle close the call screen
						// after closecall_timeout.
						callFinished = true;
						callFinishTime = AppConstants.currentTimeMillis();

						AppCore.getInstance().log(2,"EVENT, Phoneservice on call finished, closeCallAtivity set to TRUE");

						stage = 153;
						if(Call.instance != null && Call.instance.closeButton != null)
						{
							Call.instance.closeButton.setImageResource(R.drawable.btn_close_txt);
							Call.instance.onCallFinished();
						}

						// closeState is raised to at least 1 and never lowered here.
						if(Call.closeState < 1) Call.closeState = 1;
						// the timer closes the call screen "closecall_timeout" seconds later
						closeCallPending = true;
						closeCallTime = AppConstants.currentTime();

						//release the proximity sensor; failures are ignored
						try
						{
							Call call = Call.instance;
							if(call != null)
							{
								SensorManager sensorManager = call.sensorManager;
								if(sensorManager != null) sensorManager.unregisterListener(call);
							}
							Call.instance.sensorManager = null;
						}catch(Throwable e){}

						stage = 154;
						incomingCallActive = false;
						callConnected = false;
						// The phone notification comes back after the call unless notifications
						// are disabled or suppressed.
						if(!notificationsDisabled && !notificationsSuppressed) putPhoneNotifications(accountUser);
						callPeerText = "";
						callEndCode = 11950;
						lastNotificationText = "";
						isPaused = false;
						stage = 155;
					}

					if(callStateText.equals("Finished"))
					{
						// A Finished line closes the call screen at once only when callClosed is
						// set and the call was not handled from the notification. Then the
						// per-call fields are reset and the refresh flags raised.
						if(callClosed && !handledFromNotification)
						{
							stage = 160;
							if(Call.instance != null) Call.instance.close();
						}

						incomingCallActive = false;
						callConnected = false;
						callClosed = false;
						callLogRefreshNeeded = true;
						contactsRefreshNeeded = true;
						historyRefreshNeeded = true;
						statusRefreshNeeded = true;
						callStartMillis = 0;
						callPeerText = "";
						lastNotificationText = "";
						isPaused = false;
						finishState = 1;
						stage = 161;
					}

					if(callStateText.equals("Ringing") || callStateText.equals("CallSetup"))
					{
						// The line without spaces is compared with lastNotificationText to skip a
						// repeated incoming notification; Speaking, Call Finished and Finished
						// clear lastNotificationText.
						String fullLineNoSpaces = fullLine.replace(" ", "") ;
						ringtoneActive = true;

						apiCallSince = -1;
						apiCallTarget = "";

						String[] elements = notificationText.split(",");
						// Ringing fields after the state: 0 number, 2 direction, 3 display name, 4
						// call id, and 11 the video recall flag.
						if(elements == null || elements.length < 5)
						{
							AppCore.getInstance().log(3,"EVENT, ProcessNotifications, skip ringing event, because not enough parameters: "+notificationText);
							return;
						}

						incomingLine = callConnectionLine;
						String callId = elements[4];

						// A repeated call id is dropped; a repeated Ringing only refreshes the
						// call screen status.
						if(lastCallId != null && lastCallId.length() > 0 && lastCallId.equals(callId))
						{
							AppCore.getInstance().log(2,"EVENT, "+callStateText+" already handled for: "+callId);

							if(callStateText.equals("Ringing"))
							{
								if(Call.instance != null) Call.instance.showStatus("Ringing", "STATUS", 3);
							}

							return;
						}
						lastCallId = callId;

						ringingCallCount++;

						incomingCallTime = AppCore.currentTime();

						if(elements[0] == null) elements[0] = "";

						stage = 163;
						callNumber = elements[0].trim();

						AppCore.getInstance().setLastNumber(callNumber);

						if(callConnectionLine > 0 && callNumber != null && callNumber.length() > 0)
						{
							String callerDisplayName = elements[3];
							if(callerDisplayName == null) callerDisplayName = "";
							callerDisplayName = callerDisplayName.trim();

							if(callerDisplayName.length() < 1 || callerDisplayName.equals(callNumber)) callerDisplayName = Call.getContactName(callNumber, true);

							if(callInfoById == null) callInfoById = new HashMap<Integer, List<String>>();

							List<String> callInfo = new ArrayList<String>();
							// callInfo layout: 0 number, 1 direction, 2 ring time, 3 connect time
							// and 4 disconnect time (both -1 until known), 5 empty, 6 call id, 7
							// and 8 true, and 9 display name, which addToCallLog uses later.
							callInfo.add(0,callNumber);callInfo.add(1,elements[2]);callInfo.add(2,Long.toString(AppCore.currentTime()));callInfo.add(3,"-1");callInfo.add(4,"-1");callInfo.add(5, "");callInfo.add(6, callId);callInfo.add(7, "true");callInfo.add(8, "true");callInfo.add(9, callerDisplayName);

							callInfoById.put(callConnectionLine, callInfo);

							if(Call.instance != null) Call.instance.updateLine(callConnectionLine, false);
						}

						incomingCallActive = true;
						callConnected = false;
						speakingStarted = false;

						if(AppConstants.buildVariant == 59)
						{
							boolean keepCallsDirectly = AppConstants.nativeCallEnabled;
							AppCore.getInstance().log(2,"EVENT, nativecall received is enabled: "+Boolean.toString(false));
						}

						String direction = elements[2];

						stage = 164;
						callDirection = "outgoing";

						// Direction 2 marks an incoming call; everything up to the activity launch
						// below runs only for incoming calls.
						if(direction != null && direction.equals("2") && !fullLineNoSpaces.equals(lastNotificationText))
						{
							callDirection = "incomming";
							calledNumber = callNumber;	// the incoming-call notification's intents carry it

							if(incomingCallActive && Call.instance != null && (Call.instance.incomingPanel != null) && (Call.instance.incomingPanel.getVisibility() == View.GONE))
							{
								if(Call.instance.callPanel != null && Call.instance.controlsPanel != null)
								{
									Call.instance.callPanel.setVisibility(View.GONE);
									Call.instance.incomingPanel.setVisibility(View.VISIBLE );
									Call.instance.controlsPanel.setVisibility(View.GONE);
								}
							}

							if(sipStack == null && (AppCore.getInstance().lastServiceRestart == 0 || AppConstants.currentTimeMillis() - AppCore.getInstance().lastServiceRestart >= 10800000L || AppConstants.currentTimeMillis() - AppCore.getInstance().lastServiceRestart < 0))
							{
								AppCore.getInstance().log(2, "ERROR,phoneservice process incoming call, SipStack is NULL, probably not started");
							}

							// When callScreenVisible is set, the call is ignored on the stack and
							// processing ends.
							if(callScreenVisible)
							{
								AppCore.getInstance().log(4, "call ignored because WebRTC webphone is running and handling calls: "+callNumber);
								if(sipStack != null) sipStack.ignoreCall(-1);
								return;
							}

							answerWaitTime = 0;

							// A choice made earlier on the incoming notification is applied now:
							// accept answers the call, while reject and ignore end it and close
							// TabAct and the call screen.
							if(acceptCallFromNotification)
							{
								AppCore.getInstance().log(4, "call accepted because user clicked on notification: "+callNumber);
								handledFromNotification = true;
								if(sipStack != null) sipStack.acceptCall(-1);
								if(Call.instance != null) Call.instance.answerCall();
							}
							else if(rejectCallFromNotification)
							{
								AppCore.getInstance().log(4, "call rejected because user clicked on notification: "+callNumber);
								handledFromNotification = true;
								if(sipStack != null) sipStack.rejectCall(-1);

								if(TabAct.instance != null)
								{
									TabAct.instance.finish();
								}

								if(Call.instance != null)
								{
									AppCore.getInstance().log(3,"EVENT, call finishing activity due to reject from notification");
									Call.instance.finish();
								}
							}
							else if(ignoreCallFromNotification)
							{
								AppCore.getInstance().log(4, "call ignored because user clicked on notification: "+callNumber);
								handledFromNotification = true;
								if(sipStack != null) sipStack.ignoreCall(-1);

								if(TabAct.instance != null)
								{
									TabAct.instance.finish();
								}

								if(Call.instance != null)
								{
									AppCore.getInstance().log(3,"EVENT, call finishing activity due to ignore from notification");
									Call.instance.finish();
								}
							}
							// A call rejected or ignored from the notification ends here, as a blocked caller's does.
							boolean endedFromNotification = rejectCallFromNotification || ignoreCallFromNotification;
							acceptCallFromNotification = false;
							rejectCallFromNotification = false;
							ignoreCallFromNotification = false;

							hideCallNotifications();
							if(endedFromNotification)
							{
								ringtoneActive = false;
								return;
							}

							stage = 168;
							String normalizedNumber = AppCore.normalizeNumber(callNumber);
							// A blocked caller is hung up with a reason, and processing ends.
							if(normalizedNumber != null && normalizedNumber.length() > 0 && AppCore.getInstance().isBlocked(normalizedNumber))
							{
								ringtoneActive = false;
								stage = 169;
								if(sipStack != null) sipStack.hangup(-1, "Blocked caller");
								AppCore.getInstance().log(4, "call dropped because blocked contact: "+callNumber );
								return;
							}

							//incoming calls disabled here
							stage = 170;
							// callreceiver 0 hangs up every incoming call.
							if(AppCore.getInstance().getIntSetting("callreceiver", 1, false) == 0)
							{
								ringtoneActive = false;
								stage = 171;
								if(sipStack != null) sipStack.hangup(-1, "Incoming calls disabled");
								AppCore.getInstance().log(4,"call dropped because incoming calls are disabled: "+callNumber);
								return;
							}

							stage = 172;
							AppCore.getInstance().log(4,"EVENT, phoneservice ProcessNotifications received incoming call, starting Call activity");
							int videoCallback = AppCore.getInstance().getIntSetting("callbackonincomingvideo", -1, false);
							// callbackonincomingvideo other than 0, with video enabled, allows a
							// recall. If field 11 is 1, an X-Autorecall header is set, the call is
							// hung up, and RecallWithVideoTask calls the number back 700 ms later.
							if(videoCallback != 0)
							{
								stage = 173;
								if(AppCore.getInstance().isVideoEnabled())
								{
									stage = 174;
									if(sipStack == null)
									{
										if(AppCore.getInstance().lastServiceRestart == 0 || AppConstants.currentTimeMillis() - AppCore.getInstance().lastServiceRestart >= 10800000L || AppConstants.currentTimeMillis() - AppCore.getInstance().lastServiceRestart < 0)
										{
											AppCore.getInstance().log(2,"WARNING,sipstack is null on incoming video call");
										}
									}
									else
									{
										sipStack.isVideoCall();
										AppCore.getInstance().log(2,"EVENT, Incoming call, isvideocall: "+Boolean.toString(false));

										String[] videoElements = notificationText.split(",");
										if(videoElements != null && videoElements.length > 11 && videoElements[11] != null && videoElements[11].equals("1"))
										{
											AppCore.getInstance().log(2,"EVENT, Incoming call, recall with video");

											stage = 175;
											sipStack.setAccountOption(-1, "X-Autorecall: yes");
											stage = 176;
											sipStack.hangup(-1, "recall with video");

											stage = 177;
											new Handler().postDelayed(new RecallWithVideoTask(), 700);

											if(TabAct.instance == null)
											{
												AppCore.getInstance().log(2,"ERROR, Incoming call, recall with video TabAct instance is NULL");
											}
											else
											{
												TabAct.instance.showRecallMessage(videoElements[0]);
											}
										}
									}
								}
							}

							stage = 178;
							// These flags mark an incoming call waiting for the user;
							// incomingCallPending later decides the CDR type.
							callClosed = true;
							incomingCallPending = true;
							incomingCallActive = true;
							callConnected = false;
							speakingStarted = false;

							stage = 179;
							setProfileHeaders(callConnectionLine);
							AppCore.getInstance().setSetting("redial", callNumber);
							AppCore.getInstance().setSetting("lastincalltime", Long.toString(AppConstants.currentTimeMillis()) );

							//don't create the call activity twice
							if(treatTabletLikeMobile && callInfoById != null && Call.instance != null && Call.instance.getCallCount() > 1)
							{
								AppCore.getInstance().log(5, "EVENT, call activity already started "+callNumber);
							}
							else
							{
								// Picks how the incoming call screen is raised. SDK below 29 gives
								// 1. A user action in the last 10000 ms gives 2. Screen on with a
								// user activity of 1 and exactly one active call gives 3. Screen off
								// with a user activity of -1 and no active calls gives 0. Anything else
								// gives -1.
								int launchMode;
								if(AppConstants.getSdkInt() < Build.VERSION_CODES.Q)
								{
									launchMode = 1;
								}
								else if(AppConstants.lastUserActionTime != 0 && (AppConstants.currentTimeMillis() - AppConstants.lastUserActionTime) < 10000 && (AppConstants.currentTimeMillis() - AppConstants.lastUserActionTime) >= 0)
								{
									launchMode = 2;
								}
								else if(isScreenOn() && getRecentUserActivity() == 1 && getActiveCallCount() == 1)
								{
									launchMode = 3;
								}
								else if(!isScreenOn())
								{
									int userActivity = getRecentUserActivity();
									launchMode = -1;
									if(userActivity == -1 && getActiveCallCount() == 0) launchMode = 0;
								}
								else
								{
									launchMode = -1;
								}

								// launchMode 0 posts the full-screen notification unless one was
								// launched in the last 10 s. In that case, as for every other
								// launchMode, the Call activity is started directly.
								if(launchMode == 0 && (lastLaunchTime == 0 || ((AppConstants.currentTimeMillis() - lastLaunchTime) > 10000) || ((AppConstants.currentTimeMillis() - lastLaunchTime) < 0)))
								{
									AppCore.getInstance().log(5, "EVENT, launch call activity notification "+callNumber+" "+AppConstants.boolToString(treatTabletLikeMobile)+" "+AppConstants.intToString(launchMode)+" "+AppConstants.boolToString(isScreenOn())+"/"+AppConstants.intToString(getRecentUserActivity())+"/"+AppConstants.intToString(getActiveCallCount()));
									lastLaunchTime = AppConstants.currentTimeMillis();

									sendNotification(getAppName(), "Incoming call from "+callNumber);
								}
								else
								{
									AppCore.getInstance().log(5, "EVENT, launch call activity intent "+callNumber+" "+AppConstants.boolToString(treatTabletLikeMobile)+" "+AppConstants.intToString(launchMode)+" "+AppConstants.boolToString(isScreenOn())+"/"+AppConstants.intToString(getRecentUserActivity())+"/"+AppConstants.intToString(getActiveCallCount()));

									Intent myintent = new Intent(getApplicationContext(), Call.class);
									myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									myintent.putExtra("number",callNumber);
									myintent.putExtra("type", "incomming");

									// With launchMode below 1 and no launch in the last 20 s,
									// mainTimer is asked to post a notification if the pending
									// mark is still set 1.2 s later, and lastLaunchTime is zeroed.
									if(launchMode < 1 && (lastLaunchTime == 0 || ((AppConstants.currentTimeMillis() - lastLaunchTime) > 20000) || ((AppConstants.currentTimeMillis() - lastLaunchTime) < 0)))
									{
										lastLaunchTime = 0;
										pendingCallerName = callNumber;
										callActivityPendingSince = SystemClock.elapsedRealtime();
										AppCore.getInstance().log(5, "EVENT, will watch for activity intent");
									}

									stage = 180;
									if(treatTabletLikeMobile)
									{
										myintent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
									}
									getApplication().startActivity(myintent);
								}
							}

							stage = 181;
							// Below API 16 the phone notification is refreshed 100 ms later.
							if(AppConstants.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN)
							{
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											if(AppConstants.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN) putPhoneNotifications(accountUser);
										}catch(Throwable e){}
									}
								}, 100);
							}
						}

						stage = 182;
						// Only the first line of a call is kept, so later repeats can be
						// recognised.
						if(lastNotificationText == null || lastNotificationText.length() < 1) lastNotificationText = fullLineNoSpaces;
					}

					if(callStateText.equals("Starting call"))
					{
						stage = 184;
						// An outgoing call start also sets incomingCallActive and, below API 16,
						// refreshes the phone notification.
						incomingCallActive = true;
						callConnected = false;
						speakingStarted = false;

						stage = 185;
						if(AppConstants.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN)
						{
							putPhoneNotifications(accountUser);
						}

						ringtoneActive = true;
					}

					stage = 186;
					if(callStateText.equals("Hold")) callActive = false;
					// Speaking marks the call connected and active; the first time per call,
					// isPaused is set and mediaSessionId is read from the engine.
					if(callStateText.equals("Speaking"))
					{
						ringtoneActive = true;
						callInProgress = true;
						if(callClosed)
						{
							callClosed = false;

							hideCallNotifications();
						}
						callConnected = true;
						speakingStarted = true;
						callActive = true;
						lastNotificationText = "";

						stage = 188;
						if(!isPaused && sipStack != null)
						{
							SipSession engine = sipStack.engine;
							if(engine != null)
							{
								isPaused = true;

								mediaSessionId = engine.getSessionId();
							}
						}

						// With at most one ringing call, the incoming panel gives way to the call
						// and control panels.
						if(ringingCallCount < 2 && Call.instance != null && Call.instance.incomingPanel != null && Call.instance.incomingPanel.getVisibility() == View.VISIBLE)
						{
							if(Call.instance.callPanel != null && Call.instance.controlsPanel != null)
							{
								Call.instance.callPanel.setVisibility(View.VISIBLE);
								Call.instance.incomingPanel.setVisibility(View.GONE );
								Call.instance.controlsPanel.setVisibility(View.VISIBLE);
							}
						}
					}

					// A registered state that is not unregistered logs the push state, stamps
					// apiCallSince for a pending API call, sets restartNotBefore 11 s ahead once,
					// and records ever_registered. It also asks for a network when not on Wi-Fi
					// and no default network is connected, raises activeLines to at least 4, and
					// reads mediaSessionId once.
					if(callStateText.toLowerCase().indexOf("registered") >= 0 && callStateText.toLowerCase().indexOf("unregistered") < 0)
					{
						if(AppCore.pushState < 0) AppCore.getInstance().log(2,"WARNING, FCM MyFirebase push notifications were NOT set");
						else if(AppCore.pushState == 0) AppCore.getInstance().log(2,"EVENT, FCM MyFirebase push notifications were DISABLED");
						else  AppCore.getInstance().log(2,"EVENT, FCM MyFirebase push notifications were ENABLED");

						if(apiCallTarget != null && apiCallTarget.length() > 0) apiCallSince = AppConstants.currentTimeMillis();

						if(restartNotBefore == 0 && AppCore.getInstance().isRegisterEnabled()) restartNotBefore = AppConstants.currentTimeMillis() + 11000;

						if(AppCore.getInstance().getIntSetting("ever_registered", 0, false) < 1)
						{
							AppCore.getInstance().setSetting("ever_registered", "1");
						}

						if(!AppConstants.isOnWifi() && !isNetworkPreferred())
						{
							AppCore.getInstance().requestNetwork();
						}

						if(activeLines < 4) activeLines = 4;

						if(!ready && sipStack != null)
						{
							SipSession engine = sipStack.engine;
							if(engine != null)
							{
								//at early registration
								stage = 198;
								ready = true;

								mediaSessionId = engine.getSessionId();
							}
						}
					}

					if(callStateText.toLowerCase().indexOf("unregistered") >= 0 && AppCore.getInstance().isRegisterEnabled())
					{
						if(TabAct.instance != null)
						{
							TabAct.instance.displayStatus("Offline", "unregistered_event");
						}
					}
				}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice status processing inner ("+Integer.toString(stage)+") ",e);}
			}
			else if(notifyType.equals("CHAT"))
			{
				stage = 199;
				try
				{
					// For CHAT lines callStateText is the sender and the rest is the message.
					onChatReceived(callStateText, notificationText);
				}catch(Throwable e){AppCore.getInstance().logException(2,"ERROR, ProcessNotifications, chatrec"+fullLine,e);}
			}

			try
			{
				// If the rest still holds a comma, the status text falls back to the call state.
				if(notificationText.indexOf(",") > 0) notificationText = callStateText;
				stage = 200;
				// An '[ep' suffix is cut from the state text.
				int fpos = callStateText.indexOf("[ep");
				if(fpos > 0)
				{
					stage = 201;
					callStateText = callStateText.substring(0,fpos).trim();
					notificationText = callStateText;
				}

				if(notifyType.equals("EVENT") || notifyType.equals("ERROR") || notifyType.equals("WARNING") || notifyType.equals("STATUS"))
				{
					stage = 202;
					String sdkStatusTextOfNotif = notificationText;
					fpos = notificationText.indexOf("(");
					if(fpos > 0)
					{
						stage = 203;
						sdkStatusTextOfNotif = notificationText.substring(0, fpos).trim();
					}

					stage = 204;
					// Text starting with a letter gets an upper-case first letter; text starting
					// with a digit does not become a status.
					if(!Character.isDigit(sdkStatusTextOfNotif.charAt(0)))
					{
						stage = 205;
						sdkStatusTextOfNotif = sdkStatusTextOfNotif.substring(0,1).toUpperCase() + sdkStatusTextOfNotif.substring(1);

						if(notifyType.equals("STATUS"))
						{
							stage = 206;
							// Deletable and chat statuses are not displayed; other statuses become
							// newStatus, with the line number from fullLine as the code.
							if(!sdkStatusTextOfNotif.equals("Deletable") && sdkStatusTextOfNotif.indexOf("Chat") < 0)
							{
								lastSipStatus = newStatus = sdkStatusTextOfNotif; newStatusCategory = notifyType;
								String[] elements = fullLine.split(",");
								if(elements != null && elements.length > 1 && AppCore.isNumeric(elements[1]) )
								{
									newStatusCode = lastStatusLine = AppCore.parseInt(elements[1], -5);
								}
							}
						}else
						{
							stage = 207;
							// Events, errors and warnings also become newStatus, with -5 as the
							// code when field 1 is not numeric.
							newStatus = lastEventText = sdkStatusTextOfNotif;
							newStatusCategory = lastEventType = notifyType;
							String[] elements = fullLine.split(",");
							if(elements != null && elements.length > 1 && AppCore.isNumeric(elements[1]) )
							{
								newStatusCode = lastEventLine = AppCore.parseInt(elements[1], -5);
							}else newStatusCode = lastEventLine = -5;
						}
					}
					stage = 208;
				}

				stage = 210;
				// A POPUP that no screen and no toast could show falls back to a TabAct popup.
				if(notifyType.equals("POPUP") && notificationText.length() > 0 && !showToast(notificationText))
				{
					if(TabAct.instance != null) TabAct.instance.showPopup(notificationText, "EVENT");
				}

				stage = 213;
				// FTP log upload results are shown as alerts in TabAct.
				if(notificationText.equals("FTP Upload Successful") && TabAct.instance != null)
				{
					stage = 214;
					TabAct.instance.showAlert(getResources().getString(R.string.menu_send_log),getResources().getString(R.string.send_logs_msg),false);
				}

				if((notificationText.equals("FTP login failed.") || notificationText.equals("FTP Log upload failed")) && TabAct.instance != null)
				{
					stage = 215;
					TabAct.instance.showAlert(getResources().getString(R.string.menu_send_log),getResources().getString(R.string.send_logs_msg_failed),true);
				}

			}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice status processing ("+Integer.toString(stage)+") ",e);}
		}catch(Throwable e){AppCore.getInstance().logException(2,"phoneservice ProcessNotifications",e);}
	}
    public static volatile boolean contactsScreenVisible;
    public static volatile boolean callHeld;
    public static volatile boolean signupVisible;
    public static long lastStartTime;
    public static String startReason;
    public static volatile int serviceState;
    public static boolean appStarted;
    public int maxRetries = 25;
    public String lastCallee = "";
    public int lastState = -5;
    public int checkCount = 0;
    public boolean canNotify = true;
    public boolean registered = false;
    public boolean inForeground = false;

    /**
     * Feeds each queued line to processNotifications in order, splitting lines that hold several
     * notifications. A null entry becomes an empty string, which processNotifications ignores.
     */
    public final void receiveNotifications(ArrayList<String> notifications) {
        try {
            for (int i = 0; i < notifications.size(); i++) {
                String line = notifications.get(i) == null ? "" : notifications.get(i).trim();
                // several notifications may arrive joined by the ",NEOL" separator
                if (line.length() != 0 && line.indexOf(",NEOL \r\n") >= 0) {
                    // Trimming strips the "\r\n" of a trailing separator, so any separator still
                    // found joins two notifications. With none, the whole trimmed line goes on
                    // unsplit.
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
     * Shows a message as a toast on the first flagged screen that accepts it (TabAct, Chat,
     * ChatInboxList, Call), or else as a centred system toast. Returns true when a toast was
     * shown; on false, processNotifications falls back to a popup.
     */
    public final boolean showToast(String message) {
        try {
            if (message == null || message.length() < 1) {
                return false;
            }
            if (tabActVisible && TabAct.instance != null && TabAct.instance.showToast(message)) {
                return true;
            }
            if (chatActivityVisible && Chat.instance != null && Chat.instance.showToast(message)) {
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
            Toast toast = Toast.makeText(MyApplication.appContext, message, Toast.LENGTH_LONG);
            if (toast == null) {
                return false;
            }
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return true;
        } catch (Throwable e) {
            AppCore.getInstance().logException(4, "PhoneService ShowToast", e);
            return false;
        }
    }

    /**
     * Asks for a licence key in a dialog on the first visible screen (TabAct, Chat, ChatInboxList,
     * Call); the dialog is not cancelable. OK with a non-empty key stores it as licensekey and
     * hands it to the engine through refreshLicense. With no screen visible nothing is shown.
     */
    public final void askLicenseKey() {
        try {
            Activity thisp = null;
            if (tabActVisible && TabAct.instance != null) {
                thisp = TabAct.instance;
            } else if (chatActivityVisible && Chat.instance != null) {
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
                builder.setCancelable(false);
                final EditText input = new EditText(thisp);
                LinearLayout layout = new LinearLayout(thisp);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width and natural height.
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
                        String licensekey = android.support.v4.media.FieldText.of(input);
                        if (licensekey != null && licensekey.length() > 0) {
                            AppCore.getInstance().setSetting("licensekey", licensekey);
                            refreshLicense();
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new LicenseCancelListener());
                AlertDialog alert = builder.create();
                alert.setTitle(title);
                alert.setIcon(R.drawable.dropdown);
                alert.show();
                alert.getWindow().setLayout(-1, -2);
                // The keyboard is forced open once the input gains focus.
                input.setOnFocusChangeListener(new LicenseFocusListener(alert));
            } else {
                AppCore.getInstance().log(2, "WARNING, AskLicenseKey no activity found");
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "phoneservice AskLicenseKey", e);
        }
    }

    /**
     * User activity over a 17000 ms window; the timer treats -1 as idle and 1 as active.
     */
    public final int getRecentUserActivity() {
        return getUserActivity(17000L);
    }

    // Applies the configured "prefix,replacement" filters (separated by ';') to the start of the value.
    public final String getParameter(String defaultRet) {
        try {
            String remainingFiltersString = getFilters();
            if (remainingFiltersString == null || remainingFiltersString.length() < 1) {
                return defaultRet;
            }
            String ret = defaultRet;
            // Filters apply in order, each to the output of the one before. Example: filters
            // 'ab,x' and 'xc,y' turn abc1 into xc1 and then y1. A value that matches no prefix is
            // returned unchanged.
            while (remainingFiltersString.length() > 0) {
                String eachFilterStr;
                int pos = remainingFiltersString.indexOf(";");
                if (pos > 0) {
                    eachFilterStr = remainingFiltersString.substring(0, pos);
                    remainingFiltersString = remainingFiltersString.substring(pos + 1);
                } else {
                    eachFilterStr = remainingFiltersString;
                    remainingFiltersString = "";
                }
                if (eachFilterStr != null && eachFilterStr.length() >= 1) {
                    if (eachFilterStr.indexOf(",") >= 0) {
                        // A filter with no comma, or with more than one comma, is ignored.
                        if (eachFilterStr.indexOf(",") == eachFilterStr.lastIndexOf(",")) {
                            String filterName = eachFilterStr.substring(0, eachFilterStr.indexOf(",")).trim();
                            String filterValue = eachFilterStr.substring(eachFilterStr.indexOf(",") + 1).trim();
                            if (filterName != null && filterValue != null && ret.indexOf(filterName) == 0) {
                                ret = filterValue + ret.substring(filterName.length());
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
     * Returns the app label from the package manager, or an empty string after a logged failure.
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
     * Joins entries 3 and 4 of the filters setting with ';'. Either being null gives an empty
     * string, and so does any failure.
     */
    public final String getFilters() {
        String ret = "";
        try {
            AppCore.getInstance();
            List filters = AppCore.settingsMap.get("filters");
            return filters.get(3) != null && filters.get(4) != null ? (String) filters.get(3) + ";" + (String) filters.get(4) : ret;
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice GetParameter", e);
            return "";
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        try {
            AppCore.getInstance().log(5, "EVENT, PhoneService bind");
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
     * Plays a short beep and strips a GROUP: prefix. The message then goes into the open chat when
     * it comes from the active peer or the typed recipient; otherwise the chat notification is
     * posted and the message stored. Example: 'GROUP:team: hi' becomes 'hi'.
     */
    public final void handleChatReceived(String sender, String msg) {
        try {
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            // A 150 ms beep on the notification stream.
            generator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            generator.release();
            try {
                int pos = msg.indexOf("GROUP:");
                if (pos >= 0) {
                    int lastpos = pos + 6;
                    String grPart = msg.substring(lastpos).trim();
                    int grpos = grPart.indexOf(":");
                    if (grpos > 0) {
                        msg = grPart.substring(grpos + 1).trim();
                    } else {
                        msg = grPart;
                    }
                }
            } catch (Throwable e) {
                AppCore.getInstance().logException(3, "phoneservice HandleChatReceived inner", e);
            }
            String recipient = "";
            if (chatActivityVisible) {
                Chat chat = Chat.instance;
                if (chat != null) {
                    String typedRecipient = "";
                    try {
                        if (chat.recipientInput != null) {
                            typedRecipient = chat.recipientInput.getText().toString().trim();
                        }
                    } catch (Throwable e) {
                        AppCore.getInstance().logException(3, "phoneservice OnChatReceived inner", e);
                    }
                    if (typedRecipient != null) {
                        recipient = typedRecipient;
                    }
                    if (Chat.activePeer.equals(sender) || recipient.equals(sender)) {
                        Chat.instance.addReceivedMessage(msg);
                    } else {
                        putChatNotifications(sender, msg);
                        Chat.storeMessage(sender, Call.getContactName(sender, true), msg);
                    }
                }
            } else {
                putChatNotifications(sender, msg);
                Chat.storeMessage(sender, Call.getContactName(sender, true), msg);
            }
            // AppCore hears about the message unless an incoming call is active.
            if (!incomingCallActive) {
                AppCore.getInstance().onChatMessageReceived();
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HandleChatReceived", e);
        }
    }

    /**
     * Removes the missed-call notification and its saved flag, and the incoming-call notification
     * as well.
     */
    public final void hideCallNotifications() {
        try {
            missedCallNotificationShown = false;
            AppCore.getInstance().setSetting("hasmissedcallnot", "false");
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(78230426);
            }
            hideIncomingCallNotifications();	// the call was answered, rejected or given up
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HideCallNotifications", e);
        }
    }

    /**
     * Removes the chat notification and resets the count, so the next message posts in the
     * single-sender form.
     */
    public final void hideChatNotifications() {
        try {
            AppCore.getInstance().log(4, "EVENT, HideChatNotifications exec");
            chatNotificationShown = false;
            AppCore.getInstance().setSetting("hasmissedchatnot", "false");
            chatNotificationState = 1;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(23784985);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HideChatNotifications", e);
        }
    }

    /**
     * Cancels the notification with the FCM id.
     */
    public final void hideFcmNotifications() {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(590794);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HideFCMNotifications", e);
        }
    }

    /**
     * Cancels the notification posted by sendNotification.
     */
    public final void hideIncomingCallNotifications() {
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(590795);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HideIncomingCallNotifications", e);
        }
    }

    /**
     * Cancels the ongoing phone notification and clears phoneNotificationShown.
     */
    public final void hidePhoneNotifications() {
        try {
            phoneNotificationShown = false;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(6812697);
            }
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "phoneservice HidePhoneNotifications", e);
        }
    }

    // True while any of the app's screens or states that keep the app active is flagged.
    public final boolean hasActiveScreen() {
        if (contactsScreenVisible || callActivityOpen || chatActivityVisible || appVisible || videoCallActive || callLogVisible || callRecording || dialpadVisible || tabActVisible || screenOn || chatInboxOpen || accountsVisible || contactsChanged || callFinishedFlag || callHeld || callHistoryOpen || callInProgress3 || AppConstants.screenVisible || autoAnswer || fcmWakeupPending || signupVisible || smsVerifyVisible || recordingActive) {
            return true;
        }
        return false;
    }

    /**
     * True when the stack reports at least one call; false with no stack.
     */
    public final boolean isInCall() {
        if (sipStack == null) {
            return false;
        }
        int count = sipStack.isInCall();
        return count > 0;
    }

    /**
     * Connected calls on the stack, or 0 without a stack.
     */
    public final int getActiveCallCount() {
        return sipStack == null ? 0 : sipStack.getCurrentConnectedCallCount();
    }

    public static String pickNumberMode = "";
    public static HashMap<String, String> presenceStates = new HashMap<>();
    public static boolean reconnecting;
    public static boolean startedByPush;
    public static boolean stunEnabled;
    public static boolean callFromNotification;

    /**
     * Starts the Call activity for number in a new task, which a start from a service needs.
     * During an incoming call it is marked incomming, the spelling used by the other call intents
     * here.
     */
    public final void openCallScreen(String number) {
        Intent intent = new Intent(this, Call.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("number", number);
        if (incomingCallActive) intent.putExtra("type", "incomming");
        startActivity(intent);
    }

    /**
     * Broadcasts the widget update action to this package only, with no widget ids attached.
     */
    public final void updateWidget() {
        sendBroadcast(new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(getPackageName()));
    }

    /**
     * True when a default network is connected already, so none has to be requested.
     */
    public final boolean isNetworkPreferred() {
        android.net.NetworkInfo info = ((android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Hands the saved licence key to the engine, which checks it and answers with a LICKEY line.
     */
    public final void refreshLicense() {
        SipStack stack = sipStack;
        if (stack != null) stack.getAgent().handleLicenseKeyInput(AppCore.getInstance().getSetting("licensekey", false));
    }

    // Wakes the stack from idle mode before ReConnectTask resets it and registers again.
    public final void prepareReconnect() {
        SipStack stack = sipStack;
        if (stack != null) stack.setIdle(false);
    }

    /**
     * Base type for the screen on/off receiver built in listenForDozeMode.
     */
    public abstract static class ScreenStateReceiver extends BroadcastReceiver {
    }

    /**
     * Kills the app's own process; onDestroy posts it 2500 ms ahead when killOnExit is set.
     */
    public static final class ProcessKillTask implements Runnable {
        @Override
        public final void run() {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Calls callNumber back with video through PhoneFragment, 700 ms after the incoming call was
     * hung up; without a PhoneFragment nothing happens.
     */
    public final class RecallWithVideoTask implements Runnable {
        @Override
        public final void run() {
            if (PhoneFragment.instance != null) PhoneFragment.instance.placeCall(callNumber, true);
        }
    }

    /**
     * Cancel button of the licence dialog; it only closes the dialog.
     */
    public static final class LicenseCancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Forces the soft keyboard visible when the licence input gains focus.
     */
    public static final class LicenseFocusListener implements View.OnFocusChangeListener {
        public final AlertDialog dialog;

        public LicenseFocusListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
