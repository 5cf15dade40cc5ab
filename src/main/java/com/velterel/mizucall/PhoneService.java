package com.velterel.mizucall;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.appcompat.widget.h_2;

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

public class PhoneService extends Service {
    public SipStack sipStack = null;
    /**
     * It is volatile because the timer replaces this thread while other threads may read it.
     */
    public volatile WorkerThread workerThread = null;
    public int idleTickCount = 0;
    public Handler handler = null;
    public long timerStartMs = 0;
    public long timerBaseMs = 0;
    /**
     * 0 means no refresh is scheduled, and 1 means a scheduled refresh has already been taken. Any
     * other value is an elapsedRealtime deadline.
     */
    public long delayedRegisterAtMs = 0;
    public boolean firstRunLogPending = true;
    public boolean skipLogPending = true;
    public boolean firstStartLogPending = true;
    public long lastStackNullLogMs = 0;
    /**
     * This task reschedules itself on the handler. The delay is 100 ms normally, 200 ms after a
     * skipped tick, 600 ms when idle and 2000 ms after an error.
     */
    public Runnable timerTask = new Runnable() {
        public int delayMs = 100;

        @Override
        public void run() {
            try {
                if (firstRunLogPending) {
                    firstRunLogPending = false;
                    AppCore.getInstance().logEvent("EVENT, phoneservice timer first run", 5);
                }
                // The first run fixes the start time that the 3 s setup delay is measured from.
                if (timerStartMs == 0) {
                    timerStartMs = SystemClock.elapsedRealtime();
                    timerBaseMs = timerStartMs;
                }
                // Defer everything while the settings screen is open.
                if (inSettings) {
                    if (skipLogPending) {
                        skipLogPending = false;
                        AppCore.getInstance().logEvent("EVENT, phoneservice timer ret run because in settings", 5);
                    }
                    // A suppress request made while settings are open is dropped, not deferred.
                    suppressStartMs = 0;
                    delayMs = 200;
                    handler.postDelayed(this, delayMs);
                    return;
                }

                // Skip this tick shortly after user activity or a suppress request, unless a stack start is pending.
                boolean userActive = false;
                // The quiet windows only apply when no stack start is pending. A pending start is
                // never delayed by user activity.
                if (!serviceAlive) {
                    if (userActivityMs != 0) {
                        long dt = SystemClock.elapsedRealtime() - userActivityMs;
                        if (dt < 100 && dt >= 0) userActive = true;
                    }
                    if (!userActive) {
                        if (suppressStartMs != 0) {
                            long ds = SystemClock.elapsedRealtime() - suppressStartMs;
                            if (ds < 150 && ds >= 0) userActive = true;
                        }
                    }
                }
                if (userActive) {
                    if (skipLogPending) {
                        skipLogPending = false;
                        String reason;
                        // The clock is read again here, so the reason can come out as "unknown" if
                        // the window ran out since the check above.
                        if (suppressStartMs != 0 && SystemClock.elapsedRealtime() - suppressStartMs < 150 && SystemClock.elapsedRealtime() - suppressStartMs >= 0)
                            reason = "supress";
                        else if (userActivityMs != 0 && SystemClock.elapsedRealtime() - userActivityMs < 100 && SystemClock.elapsedRealtime() - userActivityMs >= 0)
                            reason = "useractivity";
                        else
                            reason = "unknown";
                        AppCore.getInstance().logEvent("EVENT, phoneservice timer ret run because " + reason, 5);
                    }
                    // A suppress request only costs one tick, because it is cleared after the
                    // first skip.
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
                    if (pendingEvents.size() > 0) {
                        receiveNotifications(pendingEvents);
                        pendingEvents.clear();
                    }
                }
                // ── Start the SIP stack when requested ─────────────────────────
                if (serviceAlive) {
                    // Start the stack, unless it was started moments ago and still exists
                    if (lastSipStackStartMs == 0 || (SystemClock.elapsedRealtime() - lastSipStackStartMs >= 2000) || SystemClock.elapsedRealtime() - lastSipStackStartMs < 0 || sipStack == null) {
                        AppCore.getInstance().logEvent("EVENT, starting sipstack", 5);
                        startSipStackAndRegister(false, "phoneservicestart");
                        skipLogPending = false; firstStartLogPending = false;
                        lastSipStackStartMs = SystemClock.elapsedRealtime();
                    } else {
                        AppCore.getInstance().logEvent("EVENT, skip starting sipstack because recently started", 5);
                    }
                    // The start request is used up here even when the start was skipped, so a
                    // skipped request is not retried on the next tick.
                    serviceAlive = false;
                } else if (sipStack == null) {
                    // Stack is missing without a start request: log it at most every 10 seconds
                    if (AppCore.getInstance().exitTime != 0
                            && (SystemClock.elapsedRealtime() - AppCore.getInstance().exitTime < 10800000)
                            && SystemClock.elapsedRealtime() - AppCore.getInstance().exitTime >= 0) {
                        // Within three hours of that time nothing is logged
                    } else if (lastStackNullLogMs == 0
                            || SystemClock.elapsedRealtime() - lastStackNullLogMs > 10000) {
                        lastStackNullLogMs = SystemClock.elapsedRealtime();
                        AppCore.getInstance().logEvent("EVENT, needsipstackstart is false while sipStack is null", 5);
                    }
                } else if (firstStartLogPending) {
                    firstStartLogPending = false;
                    AppCore.getInstance().logEvent("EVENT, sipstack is not null on first start", 5);
                }
                // ── Fallback: if the call activity hasn't appeared after 1.2s, show a notification ──
                if (callActivityPendingSince != 0
                        && (SystemClock.elapsedRealtime() - callActivityPendingSince > 1200)
                        && (SystemClock.elapsedRealtime() - callActivityPendingSince < 12000)
                        && pendingCallerName.length() > 0) {
                    callActivityPendingSince = 0;
                    notificationFallbackTime = SystemClock.elapsedRealtime();
                    AppCore.getInstance().log(5, "EVENT, call activity was not started. displaying notification instead");
                    sendNotification(getAppName(), "Incoming call from " + pendingCallerName);
                    pendingCallerName = "";
                }
                // ── Run the main timer cycle ──
                onTimerCycle();
                delayMs = 100;
                // ── Once, 3 seconds after the timer started: restart the WorkerThread & register the contacts listener ──
                if (!initialSetupDone && (SystemClock.elapsedRealtime() - timerStartMs > 3000)) {
                    initialSetupDone = true;
                    // A skip request prevents only one WorkerThread restart and is then cleared.
                    if (!skipInitialSetup) {
                        try {
                            if (workerThread != null) {
                                // The stop flag is static on WorkerThread, so it is raised before
                                // the old reference is dropped and the new thread is created.
                                WorkerThread.stopRequested = true;
                                workerThread = null;
                            }
                        } catch (Throwable t2) { }
                        workerThread = null;
                        workerThread = new WorkerThread(currentService, false, 10);
                        workerThread.start();
                    } else {
                        skipInitialSetup = false;
                    }
                    AppCore.getInstance().onServiceStarted();
                    // The contacts observer is only registered once READ_CONTACTS is granted. If
                    // it is not granted at this point, it is not attempted again in this timer.
                    if (PermissionHelper.checkPermission(MyApplication.appContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                        AppCore.getInstance().registerContactsObserver();
                    else
                        AppCore.getInstance().log(4, "EVENT, phoneservice MainTimerTask: skip Contact DB change listener registration, because permission not yet granted");
                }
                // ── SIP switch active/idle logic based on screen state ──────────
                if (sipStack != null) {
                    // A timeout of -1 counts as no user activity, so the screen being on alone
                    // does not keep the stack active.
                    if ((isScreenOn() && getTimeoutMs() != -1) || hasActiveSessions()) {
                        // Screen is visible or a call is in progress → switch to active
                        if (sipStack.setIdle(false)) {
                            // Switching to active starts a fresh 100 ms user-activity window, so
                            // the next tick is skipped. Because it is set before the log line,
                            // "act" in that log is about 0.
                            userActivityMs = SystemClock.elapsedRealtime();
                            AppCore.getInstance().log(5, "EVENT, switching active because screen: " + (isScreenOn() ? "true" : "false") + " usr: " + Integer.toString(getTimeoutMs()) + " act " + Long.toString(SystemClock.elapsedRealtime() - userActivityMs) + " incall: " + (hasActiveSessions() ? "true" : "false") + " interactiveoop: " + Integer.toString(interactiveOopCount) + " idleoop: " + Integer.toString(idleOopTotal) + " / " + Integer.toString(idleOopMax));
                        }
                    } else if ((!isScreenOn() || getTimeoutMs() == -1) && !hasActiveSessions() && !AppConstants.isBusy()) {
                        // Screen is off and no call → switch to idle
                        if (sipStack.setIdle(true))
                            AppCore.getInstance().log(5, "EVENT, switching idle because screen: " + (isScreenOn() ? "true" : "false") + " usr: " + Integer.toString(getTimeoutMs()) + " act " + Long.toString(SystemClock.elapsedRealtime() - userActivityMs) + " incall: " + (hasActiveSessions() ? "true" : "false") + " interactiveoop: " + Integer.toString(interactiveOopCount) + " idleoop: " + Integer.toString(idleOopTotal) + " / " + AppConstants.intToString(idleOopMax));
                        // Idle ticks run every 600 ms, so 500 idle ticks take at least about 300
                        // s.
                        delayMs = 600;
                        // ── Every 500 idle ticks: stop the service if FCM makes the background service unneeded ──
                        if (++idleTickCount > 500) {
                            idleTickCount = 0;
                            // The check only runs when FCM state is known (not 0), background mode
                            // is on, and no screen is showing or on.
                            if (fcmState != 0 && backgroundEnabled && !hasActiveScreen() && !isScreenOn() && getTimeoutMs() == -1) {
                                int runService = AppCore.getInstance().getIntSetting("runservice", -1, false);
                                int operationMode = AppCore.getInstance().getIntSetting("operation_mode", -1, false);
                                // Stopping needs the "stopsrv_timer" setting, an operation mode
                                // other than 2, and either FCM state 1 or a run-service setting
                                // that allows it. The stop is skipped if the service is still
                                // required.
                                if (AppCore.getInstance().getBoolSetting("stopsrv_timer", false) && operationMode != 2
                                        && (fcmState == 1 || runService == 0
                                                || (runService < 1 && operationMode == 1))
                                        && !AppCore.getInstance().isServiceRequired(false)) {
                                    AppCore.getInstance().log(2, "EVENT, Stop Service, because FCM is working and background service is not neededx");
                                    AppCore.getInstance().stopPhoneService(MyApplication.getAppContext(), "StopServiceFromTimer", null);
                                }
                            }
                        }
                    }
                    // ── Scheduled registration refresh, run once its time has passed (within 90 seconds) ──
                    long registerAt = delayedRegisterAtMs;
                    // 0 means nothing is scheduled, and 1 means the schedule was already used. The
                    // refresh runs only when it is due and at most 90 s late. For example, a
                    // refresh due at 50000 runs at 50100, but one first checked at 141000 never
                    // runs.
                    if (registerAt != 0 && registerAt != 1 && registerAt < SystemClock.elapsedRealtime()
                            && delayedRegisterAtMs > SystemClock.elapsedRealtime() - 90000
                            && !AppConstants.isBusy() && !hasActiveSessions()) {
                        delayedRegisterAtMs = 1;
                        // The refresh runs at most once per service instance, even if a new time
                        // is scheduled later.
                        if (!delayedRegisterDone) {
                            delayedRegisterDone = true;
                            AppCore.getInstance().onRegistrationRestored();
                            AppCore.getInstance().refreshRegistration();
                            TabAct tabAct = TabAct.instance;
                            if (tabAct != null) tabAct.setSelectedPresence("", "registered_event");
                        }
                    }
                }
                // A local copy is used so that the handler being cleared at the same time cannot
                // throw here. If it is null, the timer stops for good.
                Handler timerHandler = handler;
                if (timerHandler != null) timerHandler.postDelayed(this, delayMs);
            } catch (Throwable t2) {
                AppCore.getInstance().logError(2, "phoneservice on timer run", t2);
                // After any error the timer keeps going, but retries after 2 s instead of its
                // usual delay.
                delayMs = 2000;
                try {
                    Handler timerHandler = handler;
                    if (timerHandler != null) timerHandler.postDelayed(this, 2000);
                } catch (Throwable t3) { }
            }
        }
    };
    public static volatile boolean loggingEnabled = false;
    public static boolean verboseLogging = false;
    public static String statusSnapshot = "";
    public static volatile boolean channelReady = false;
    public static volatile boolean backgroundEnabled = false;
    public static volatile boolean cacheReady = false;
    public static volatile boolean idleMode = false;
    public static volatile boolean sipPaused = false;
    public static volatile boolean restartRequested = false;
    public static volatile boolean suppressRestart = false;
    public static volatile boolean ringerMuted = false;
    public static volatile boolean registrationBlocked = false;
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
    public static String lastStatusText = "";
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
    public static boolean skipInitialSetup = false;
    public static int reconnectCount = 0;
    public static boolean keepScreenOn = false;
    public static boolean callDisconnected = false;
    public static String lastLogTag = "";
    public static long lastStatusMs = -100;
    public static PhoneService currentService = null;
    public static long callActivityPendingSince = 0;
    public static long notificationFallbackTime = 0;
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
    public static boolean conferenceActive = false;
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
    public static int lastCallState = -1;
    public static int lastCallDirection = -1;
    public static String lastCallId = "";
    public static long lastCallStartMs = -1L;
    public static HashMap<Integer, List<String>> callLinesById = new HashMap<>();
    public static volatile boolean serviceAlive = false;
    public static long suppressStartMs        = 0;
    public static long userActivityMs = 0;
    public static long lastPresenceCheck      = 0;
    public static long lastContactsSync = 0;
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
    public boolean restarting                 = false;
    public long lastRestartMs                 = 0;
    public boolean allowRestart                  = true;
    public int restartCount               = 0;
    public long lastKeepAliveMs       = 0;
    public long lastWatchdogMs           = 0;
    public boolean watchdogRunning  = false;
    public int fcmState           = -1;
    public long lastSipStackStartMs                 = 0;
    public boolean initialSetupDone                   = false;
    public int lastImportance = -1;
    public long lastImportanceCheckMs = 0;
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
    public ArrayList pendingNotifications               = null;
    public int notificationCount             = 0;
    public int chatNotificationCount             = 0;
    public int missedNotificationCount           = 0;

    public int retryLimit = 25;
    public int retryCount = 0;
    public boolean started = false;
    public boolean stopping = false;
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
    public boolean chatNotificationShown = false;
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
    public boolean screenOn = true;
    public boolean userPresent = false;
    public int batteryLevel = 0;
    public String networkType = "";
    public boolean delayedRegisterDone = false;
    public int lastNetworkType = -1;
    public boolean networkAvailable = false;
    public int networkLossCount = 0;
    public String localAddress = "";
    public String lastLocalAddress = "";
    public int activeCallCount = 0;
    public int heldCallCount = 0;

    /**
     * Returns false when there is no service, stack or engine. If the engine's state cannot be
     * read, it is assumed to be online.
     */
    public static boolean isOnline() {
        try {
            boolean online = false;
            PhoneService service = currentService;
            if (service != null) {
                SipStack sipstack = service.sipStack;
                if (sipstack != null) {
                    try {
                        SipSession session = sipstack.engine;
                        if (session != null) {
                            AppConstants settings = session.settings;
                            if (settings != null) {
                                online = settings.isOnline(false);
                            }
                        }
                    } catch (Throwable t2) {
                        // An error while reading is treated as online, so callers do not drop an
                        // existing connection.
                        sipstack.logMessage(2, "SIPStack IsOnline");
                        online = true;
                    }
                }
            }
            return online;
        } catch (Throwable t) {
            AppCore.getInstance().logError(4, "phoneservice IsOnline", t);
            return false;
        }
    }

    /**
     * Prefers the running service's stack. Otherwise it uses the shared SipStack instance,
     * creating it on first use with no locking.
     */
    public static LibraryVersion getSipConfig() {
        PhoneService service = currentService;
        if (service != null) {
            final SipStack sipstack = service.sipStack;
            if (sipstack != null) {
                return sipstack.getMediaHelper();
            }
        }
        SipStack instance = SipStack.instance;
        if (instance == null) {
            instance = new SipStack();
            SipStack.instance = instance;
        }
        return instance.getMediaHelper();
    }

    /**
     * s must not be null, because the length check is outside the try. An empty string is returned
     * as is, without touching the settings.
     */
    public static String translate(final String s) {
        if (s.length() < 1) {
            return s;
        }
        try {
            final AppConstants settings = getSettings();
            final String ac = h_2.Y;
            // The interface language is applied on each call whenever it is set and differs from
            // the default.
            if (ac != null && ac.length() > 0 && !AppConstants.defaultLanguage.equalsIgnoreCase(ac)) {
                settings.setLanguage(ac);
            }
            return settings.translate(s);
        } catch (Throwable t) {
            AppCore.getInstance().logError(4, "phoneservice TranslateGUI", t);
            return s;
        }
    }

    @TargetApi(26)
    public static void createNotificationChannel(int importance, final boolean b) {
        // Any importance outside -1000 and 0 to 4 becomes 4, and so does 5. For example, 7 or 5
        // gives 4, while 2 is kept.
        if (importance != -1000 && importance != 0 && importance != 2 && importance != 3 && importance != 1 && importance != 5 && importance != 4 || importance == 5) {
            importance = 4;
        }
        try {
            // The ready flag is cleared here and never set back in this method, including on
            // success.
            PhoneService.channelReady = false;
            // NotificationChannel exists only from API 26, so older devices do nothing.
            if (AppConstants.getSdkVersion() >= 26) {
                final String notChannelName = getNotChannelName(b);
                final String string = notChannelName.toString();
                AppCore.getInstance().log(5, "EVENT, CreateNotificationChannel named as: " + string);
                final NotificationChannel notificationChannel = new NotificationChannel(getNotChannelId(b), notChannelName, importance);
                notificationChannel.setDescription(string);
                notificationChannel.setImportance(importance);
                // Importance 4 gets lights and vibration. The pattern waits 0 ms, vibrates 1000
                // ms, pauses 500 ms, then vibrates 1000 ms.
                if (importance == 4) {
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setVibrationPattern(new long[] { 0L, 1000L, 500L, 1000L });
                    notificationChannel.enableVibration(true);
                }
                if (importance == 2) {
                    // Low importance (2) channels are made silent.
                    notificationChannel.setSound(null, null);
                }
                MyApplication.appContext.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            }
        }
        catch (Throwable t) {
            AppCore.getInstance().logError(2, "phoneservice CreateNotificationChannel", t);
        }
    }

}
