package com.velterel.mizucall;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.widget.h_2;

import app.tasks.AppConstants;
import app.tasks.SipSession;
import app.tasks.Initializer;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import app.ui.AppCore;
import app.ui.InitiateApiCallRunnable;
import app.ui.WorkerThread;

/**
 * Service holding the SIP stack. Most state is static, so it persists across service instances
 * within the process. instance points to the current service and is cleared in onDestroy.
 */
public class PhoneService extends Service {
    public static volatile boolean killOnExit;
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
    public static volatile boolean sipStackStarted;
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
    public static List<List<String>> cachedContactLists = new ArrayList<>();
    public static volatile boolean callLogDirty;
    public static boolean alarmSet;
    public static boolean incomingCallActive;
    public static boolean alarmPending;
    public static boolean chatAvailable;
    public static long savedTimestamp;
    public static boolean savedFlag;
    public static String savedLabel;
    public static boolean callInProgress;
    public static volatile boolean contactsLoadPending;
    public static volatile boolean presenceLoadPending;
    public static volatile boolean retrieveCallsPending;
    public static volatile int connectionState;
    public static boolean splashScreenUriSet;
    public static boolean callInProgress2;
    public static long lastPollTime;
    public static PhoneService instance;
    public static String savedValue;
    public static long chatIdleTime;
    public static boolean savedSwitch;
    public static boolean foregroundRequested;
    public static boolean callLogUpdated;
    public static int delayedActionTicks;
    public static boolean historyLoaded;
    public static boolean newUserPending;
    public static String lastCallerId;
    public static String lastPresenceTime;
    public static String authUser;
    public static String authPassword;
    public static int callState;
    public static volatile boolean startCommandReceived;
    public static long lastEventTimeB;
    public int maxAttempts = 25;
    public int attempts = 0;
    public boolean autoAnswerEnabled = false;
    public boolean isPaused = false;
    public boolean hasPendingCall = false;
    public boolean isBound = false;
    public boolean conferenceActive2 = false;
    public boolean audioEnabled = false;
    public boolean callClosed = false;
    public boolean autoRecallPending = false;
    public String lastEventText = "";
    public int lastSipError = -5;
    public String lastHost = "";
    public String displayName = "";
    public int sipErrorCode = -5;
    public int retryAttempts = 0;
    public String displayedStatus = "";
    public String callerTag = "";
    public int displayedStatusCode = -5;
    public int creditCount = 0;
    public boolean autoStart = true;
    public int failureCount = 0;
    public int errorCount = 0;
    public int alarmCount = 0;
    public int auxiliaryCount = 0;
    public int auxiliaryTotal = 0;
    public int incomingTicks = 0;
    public boolean notificationsEnabled = true;
    public boolean smsReceiveUriSet = false;
    public int loopCount = 0;
    public boolean stackPrepared = false;
    public SipStack sipStack = null;
    public volatile WorkerThread logWorker = null;
    public int audioMode = -1;
    public boolean initStateFlag = false;
    public int callNumber = 0;
    public int activeLines = 0;
    public int idleTickCount = 0;
    public int activeTickCount = 0;
    public ScreenStateReceiver presenceReceiver = null;
    public boolean deferForeground = false;
    public long lastAuthTime = 0L;
    public boolean inBackground = false;
    public long lastActivityMillis = 0L;
    public boolean enabled = true;
    public long lastSyncTime2 = 0L;
    public long checkTicks = 0L;
    public boolean foregroundActive = false;
    public Handler handler = null;
    public long firstTickTime = 0L;
    public long lastRestartTime2 = 0L;
    public PowerManager powerManager = null;
    public long lastCallTime = 0L;
    public long callStartTime = 0L;
    public int callKeepAliveTicks = 0;
    public int callCheckTicks = 0;

    /**
     * Queries the stack for push notification status and stores the outcome in the "isfcmworking"
     * setting. Does nothing when FCM is disabled. Errors are logged, not thrown.
     */
    public final void checkFcmIsWorking(boolean forceCheck) {
        try {
            if (AppCore.getInstance().isFcmEnabled(false) && (audioMode < 0 || forceCheck)) {
                if (sipStack == null) {
                    AppCore.getInstance().log(2, "ERROR, CheckFcmIsWorking sipStack is NULL");
                    return;
                }
                // The result is cached in audioMode, so later unforced calls skip the query until
                // onDestroy resets it to -1. It is cached even when it reports failure.
                audioMode = sipStack.getPushNotificationsEx();
                // 23 is the value treated as not working, as logged. "isfcmworking" is set to
                // false only while the stack is active; otherwise the stored value is left as it
                // was.
                if (audioMode == 23) {
                    AppCore.getInstance().log(2, "EVENT, API_GetPushNotificationsEx fcm returned " + Integer.toString(audioMode) + ", it is NOT working so enable background service (forced=" + Boolean.toString(forceCheck) + ")");
                    if (sipStack.isActive()) {
                        AppCore.getInstance().setSetting("isfcmworking", "false");
                        if (AppConstants.testVersion && forceCheck) {
                            AppCore.getInstance().log(2, "WARNING, API_GetPushNotificationsEx fcm returned " + Integer.toString(audioMode) + ", NOT working");
                        }
                    }
                } else {
                    AppCore.getInstance().setSetting("isfcmworking", "true");
                    AppCore.getInstance().log(2, "EVENT, API_GetPushNotificationsEx returned: " + Integer.toString(audioMode) + ", and it is working well (forced=" + Boolean.toString(forceCheck) + ")");
                }
            }
        } catch (Throwable t) {
            AppCore.getInstance().logError(2, "phoneservice CheckFcmIsWorking", t);
        }
    }

    @Override
    public final void onCreate() {
        try {
            super.onCreate();
            boolean isDebugBuild = AppConstants.debugBuild;
            // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes
            // do not move this mark.
            lastEventTimeB = SystemClock.elapsedRealtime();

            AppCore.getInstance().logEvent("EVENT, phoneservice onCreate", 5);
            backgroundServiceAllowed = true;
            instance = this;
            // Holds the id of the thread running onCreate, not a time. initService stores the same
            // id and onDestroy sets -100.
            lastPollTime = Thread.currentThread().getId();
        } catch (Throwable ex) {
            AppCore.getInstance().logError(2, "phoneservice onCreate", ex);
        }
    }

    @Override
    public final void onDestroy() {


        try {
            super.onDestroy();
            lastActivityMillis = 0;
            enabled = true;

            AppCore.getInstance().logEvent("EVENT, phoneservice onDestroy", 5);
            if (sipStack != null) {
                try {
                    // The engine is told the stack may stop before the foreground notification is
                    // removed and the stack is stopped below.
                    if (sipStack.engine != null)
                        sipStack.engine.mightStop();
                } catch (Throwable t) {
                    sipStack.logError(2, "SIPStack API_MightStop");
                }
            }

            stopForeground(true);

            if (killOnExit)
            {
                AppCore.getInstance().log(2, "EVENT, App exit, WILL KILL main process");
                // The kill task is posted to this thread's looper, so it cannot run before
                // onDestroy returns and the saves below complete. It then waits a further 2500 ms.
                new Handler().postDelayed(new ProcessKillTask(), 2500);
            }
            else if (AppCore.getInstance().isBackgroundServiceEnabled(false)) {
                AppCore.getInstance().log(2, "EVENT, PhoneService, BackgroundService runservice, is enabled on exit");
                // The restart broadcast is sent only when "exitnotify" is true and "autorestart"
                // is exactly 1.
                if (AppCore.getInstance().getBooleanSetting("exitnotify", false, false) && AppCore.getInstance().getIntSetting("autorestart", 0, false) == 1) {
                    AppCore.getInstance().log(3, "EVENT, PhoneService onDestroy autorestart broadcast intent sent");
                    sendBroadcast(new Intent("com.background.alwaysrun.RestartPhoneService"));
                }
            } else
                AppCore.getInstance().log(2, "EVENT, PhoneService, BackgroundService runservice, is disabled on exit");

            // Unregistering a receiver that is not registered throws, so the field is cleared
            // afterwards to avoid a second unregister.
            if (presenceReceiver != null) {
                MyApplication.context.unregisterReceiver(presenceReceiver);
            }
            presenceReceiver = null;

            try {
                if (logWorker != null) {
                    // Stopping is cooperative. The worker is asked to stop through the static
                    // flag, and the reference is dropped without waiting for it to finish.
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

            lastPollTime = -100;
            stackPrepared = false;
            audioMode = -1;

            // Pending main timer ticks are removed before the stack is stopped, so no queued tick
            // runs after teardown.
            handler.removeCallbacks(mainTimer);

            firstTickTime = 0;

            AppCore.getInstance().logEvent("EVENT, phoneservice StopSipStack called ondestroy", 5);
            stopSipStack();

            WorkerThread.serviceAlive = false;  // phoneservice is dead

            AppCore.getInstance().logEvent("EVENT, phoneservice ondestroy", 5);

            // Settings and call log are written only when marked dirty. Each flag is cleared after
            // its write so a later save does not repeat it.
            if (AppCore.settingsDirty) {
                AppCore.saveSettingsFile(AppCore.getInstance().getSettingsData());
                AppCore.settingsDirty = false;
                AppCore.getInstance().logEvent("EVENT, PhoneService onDestroy Settings saved to file", 5);
            }

            if (callLogDirty) {
                AppCore.saveCallLogFile(cachedContactLists, AppCore.getInstance().getCallLogData(), false, true);
                callLogDirty = false;
                AppCore.getInstance().logEvent("EVENT, PhoneService onDestroy Call Log saved to file", 5);
            }

            hideChatNotifications();
            hidePhoneNotifications();

            AppCore core = AppCore.getInstance();

            try {
                ContentResolver cr = MyApplication.context.getContentResolver();
                if (cr == null)
                    core.logEvent("ERROR, UnregisterContactdbChangeListener, can't get content resolver", 2);
                else
                    cr.unregisterContentObserver(core.contactObserver);
            } catch (Throwable e) {
                AppCore.getInstance().logError(2, "CommonGUI UnregisterContactdbChangeListener", e);
            }

            if (AppCore.getInstance().serviceComponent != null) {
                AppCore.getInstance().serviceComponent.stop();
            }

            AppCore.serviceRunning = false;
        } catch (Throwable e) {
            // Any failure above ends teardown at that point without logging, but the instance and
            // flag updates below still run.
            e.getMessage();
        }

        // Runs outside the try so the static reference is released even when teardown throws. It
        // is cleared only while it still points to this service, because a newer instance may
        // already have replaced it.
        if (instance == this)
            instance = null;
        else
            Log.e("TOMDEBUG", "PhoneService onDestroy multiple instances (WTF)");
        backgroundServiceAllowed = false;

    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {




        int step = 0;
        try {
            super.onStartCommand(intent, flags, startId);

            boolean isDebugBuild = AppConstants.debugBuild;
            lastActivityMillis = SystemClock.elapsedRealtime();
            enabled = true;

            String str = AppCore.getInstance().getSetting("firstlaunch_timestamp", false);
            if (str.length() < 2) {
                AppCore.getInstance().setSetting("firstlaunch_timestamp", Long.toString(AppCore.getTimestamp()));
            }

            boolean startSipByAlarm = false;
            String startSipValue = "";
            int runService = -5;

            String runServiceArg = "";

            // With START_STICKY the system restarts a killed service with a null intent, so this
            // branch marks a restart by the OS rather than a start by the app.
            if (intent == null) {
                //Start service is killed by the OS, so restart SipStack
                AppCore.getInstance().log(2, "EVENT, onStartCommand: Service killed and started by OS, starting SipStack");
                startCommandReceived = true;
            } else {
                Bundle extra = intent.getExtras();
                if (extra != null)
                {
                    startSipValue = extra.getString("start_sip");
                    if (startSipValue != null && startSipValue.equals("tempwakeup"))
                        startSipByAlarm = true;

                    runServiceArg = extra.getString("runservice");
                    if (runServiceArg != null && AppCore.isNumeric(runServiceArg))
                        runService = AppCore.toInt(runServiceArg, (int) -5);
                }
            }

            startCommandReceived = true;
            foregroundActive = false;

            // -5 marks "not supplied". A missing or non-numeric "runservice" extra leaves it below
            // -3, and the stored setting (default -1) is used instead. Extras of -3 and above take
            // precedence over the setting.
            if (runService < -3) {
                runService = AppCore.getInstance().getIntSetting("runservice", (int) -1, false);
            }

            AppCore.getInstance().logEvent("EVENT, phoneservice onStartCommand flags: " + Integer.toString(flags) + "; startId: " + Integer.toString(startId) + "; from: " + startSipValue + "; runservice: " + Integer.toString(runService) + "; started: " + AppConstants.boolText(backgroundServiceAllowed) + "; hasoldinstance: " + AppConstants.boolText(instance != null), 3);

            if (powerManager == null)
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            inBackground = false;
            boolean runAsFgService = false;
            // This check comes first. When foreground is requested or forced, runAsFgService is
            // already true and the next branch is skipped.
            if (!foregroundActive && (foregroundRequested || AppConstants.forceForeground)) {
                AppCore.getInstance().log(2, "EVENT, phoneservive onStartCommand run as foreground service: exec from: ListenForDozeMode");
                showForegroundNotification();
                foregroundActive = true;
                foregroundRequested = false;
                runAsFgService = true;
            }

            // On API 26 and later a start while the screen is off is made foreground unless the
            // servicestart1 flag is set, and runservice 2 always forces it. Only this path marks
            // the start as coming from background.
            if (!runAsFgService && (runService == 2 || (AppConstants.getApiLevel() >= 26 && !AppCore.getInstance().isFlagSet("servicestart1", false) && !powerManager.isInteractive()))) {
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
            else if (AppConstants.getApiLevel() < 26)
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: API level less then Oreo");
            else if (AppConstants.getApiLevel() >= 29)
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: API level higer then Q");
            else if (runService < 0 && AppCore.getInstance().isFlagSet("servicestart2", false))
                AppCore.getInstance().log(5, "EVENT, no need for doze event actions because: runservice is auto and FCM is working");
            else {
                // Reached only on API 26 to 28 with runservice neither 0 nor 2. It is also skipped
                // when runservice is auto and servicestart2 is set. The else-if order decides
                // which reason is logged.
                AppCore.getInstance().log(5, "EVENT, init listen for doze/idle/screen on/off events");
                listenForDozeMode();
            }

            // A scheduledwakeup of 0 or less skips all alarm handling, so an alarm start then goes
            // through full initialization.
            if (AppCore.getInstance().getIntSetting("scheduledwakeup", 1, false) <= 0) {
                AppCore.getInstance().log(3, "WARNING, PhoneService scheduledwakeup is disabled");
            } else {
                if (AppCore.getInstance().isBackgroundServiceEnabled(false) || !AppCore.getInstance().isFcmEnabled(false))
                {
                    AppCore.getInstance().isBackgroundServiceEnabled(false);
                }

                // An alarm start ("start_sip" equal to "tempwakeup") that finds the service
                // running returns before Initializer.init and the timer, leaving the running state
                // untouched.
                if (startSipByAlarm)  // started by the wakeup alarm
                {
                    if (backgroundServiceAllowed && getSettings().isRunning())
                    {
                        AppCore.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, because already running");
                        return START_STICKY;
                    }

                    // With both FCM and the background service disabled, the alarm start is
                    // ignored. The service is stopped only when it was not already allowed to run,
                    // and START_STICKY is returned either way.
                    if (!AppCore.getInstance().isBackgroundServiceEnabled(false) && !AppCore.getInstance().isFcmEnabled(false))
                    {
                        if (!backgroundServiceAllowed) {
                            AppCore.getInstance().log(2, "EVENT, onStartCommand: ignore Service start by alarm, both FCM and background Service are disabled");
                            AppCore.getInstance().stopServiceWithReason(MyApplication.context, "Service started by alarm", null);
                        }
                        return START_STICKY;
                    }


                    // With the screen off, the service is stopped 60000 ms (one minute) later, but
                    // only if the screen is still off then.
                    if (!isScreenOn()) {
                        // stop the service again once the maintenance is over
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isScreenOn()) {
                                        AppCore.getInstance().log(2, "EVENT, onStartCommand: stop service because maintenance finished");
                                        AppCore.getInstance().stopServiceWithReason(MyApplication.context, "Service started by alarm maintenance finished", null);
                                    }
                                } catch (Throwable t) {
                                    AppCore.getInstance().logError(2, "onStartCommand: stop service handler", t);
                                }
                            }
                        }, 60000);

                    }
                    AppCore.getInstance().log(2, "EVENT, onStartCommand: start service for ReRegister maintenance");
                }
            }
            // step records how far startup got and is passed to the error report in the catch: 0
            // before this point, then 1 and 8.
            step = 1;
            backgroundServiceAllowed = true;
            instance = this;

            // Starts the retry counter past the limit: 26 with the default maxAttempts of 25.
            retryAttempts = maxAttempts + 1;
            step = 8;

            // Runs before the main timer starts, so the first tick comes after initialization.
            Initializer.init();

            backgroundServiceAllowed = true;
            startMainTimer();

        } catch (Throwable ex) {
            ErrorReporter.report(step, android.support.v4.media.b_2.c("phoneservice start - onStartCommand ("), ") ", AppCore.getInstance(), 3, ex);
        }

        int logLevel = AppCore.logLevel;
        AppConstants.getApiLevel();
        return START_STICKY;
    }

    public final void initService() {

        try {
            AppCore.getInstance().prepare();
            lastPollTime = Thread.currentThread().getId();
            AppCore.getInstance().log(2, "EVENT, PhoneService Init exec");

            AppCore.getInstance();
            AppCore.setContext(MyApplication.context);


            int saved_log_level = 5;

            // Only the exact setting "true" enables file logging, and the level is then raised to
            // at least 5. A stored "3" becomes 5, "7" stays 7, and an unparsable value falls back
            // to 5. The result is written back.
            if (AppCore.getInstance().getSetting("log", false).equals("true")) {
                String tmp_loglevel = AppCore.getInstance().getSetting("loglevel", false);
                saved_log_level = AppCore.toInt(tmp_loglevel, 5);
                boolean isDebugBuild = AppConstants.debugBuild;
                if (saved_log_level < 5) {
                    saved_log_level = 5;
                }
                AppCore.getInstance().setSetting("loglevel", Integer.toString(saved_log_level));

                AppCore.logLevel = saved_log_level;
                AppCore.getInstance().setSetting("loglastusage", Long.toString(SystemClock.elapsedRealtime()));
            } else {
                // With logging off, the level is forced to 1 and any existing log file is deleted.
                AppCore.getInstance().setSetting("loglevel", "1");

                AppCore.logLevel = 1;
                saved_log_level = AppCore.logLevel;

                if (AppCore.fileExists("mizudroidlog.dat"))
                    AppCore.removeFile("mizudroidlog.dat", "PhoneService.Init");
            }

            AppCore.serviceRunning = true;

            // A resource string longer than 6 characters counts as a configured URI. It is only
            // checked when customUrisEnabled.
            if (AppConstants.customUrisEnabled && getResources().getString(R.string.sms_uri_recieve) != null && getResources().getString(R.string.sms_uri_recieve).length() > 6) {
                smsReceiveUriSet = true;
            }

            if (AppConstants.customUrisEnabled && getResources().getString(R.string.splash_screen_uri) != null && getResources().getString(R.string.splash_screen_uri).length() > 6) {
                splashScreenUriSet = true;
            }

            // Only the exact value "false" disables audio; an empty or any other value enables it.
            if (AppCore.getInstance().getSetting("enableaudio", false).equals("false")) {
                getSettings().audioEnabled = false;
            } else {
                getSettings().audioEnabled = true;
            }

        } catch (Throwable t) {
            AppCore.getInstance().logError(3, "phoneservice Init", t);
        }

        // These resets run after the try, so they take effect even when the setup above failed.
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
        callInProgress2 = false;
        this.initStateFlag = false;
        this.callNumber = 0;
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
     * Sends an API request through the SIP stack. When the engine is missing or asks for a reset,
     * the stack is recreated and InitiateApiCallRunnable retries the request 500 ms later instead
     * of sending it now.
     */
    public final void initiateApiCall(String apiUrl, int apiType) {
        try {
            SipStack stack = sipStack;
            boolean shouldRestart;
            try {
                SipSession engine = stack.engine;
                shouldRestart = engine == null ? true : engine.shouldResetBeforeCall();
            } catch (Throwable t) {
                stack.logError(2, "SIPStack ShouldResetBeforeCall");
                // If the reset check throws, the request is sent on the current stack without a
                // restart.
                shouldRestart = false;
            }
            if (shouldRestart) {
                AppCore.getInstance().logEvent("EVENT, InitiateApiCall restart SipStack", 5);

                if (sipStack != null) {
                    AppCore.getInstance().logEvent("EVENT, stopping sipstack f", 5);
                    // The old stack is stopped before the new one is created, so the two do not
                    // run side by side here.
                    sipStack.stop(false);
                }

                sipStack = null;
                sipStackStarted = false;

                AppCore.getInstance().logEvent("EVENT, starting sipstack e", 5);
                lastRestartTime2 = 0;
                stackPrepared = false;
                sipStack = new SipStack(getApplicationContext());
                sipStack.start();
                sipStackStarted = true;

                new Handler().postDelayed(new InitiateApiCallRunnable(this, apiUrl, apiType), 500);
            } else {
                // Profile headers are set before each direct call.
                setProfileHeaders(-1);
                sipStack.apiCall(-1, apiUrl, apiType);
            }
        } catch (Throwable t) {
            AppCore.getInstance().logError(4, "phoneservice InitiateApiCall", t);
        }
    }

    /**
     * Besides the lettered flags, this also clears backgroundServiceAllowed and sipStackStarted.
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

    public static AppConstants getSettings() {
        // The static is read once into a local so a concurrent onDestroy clearing it cannot split
        // the null check and the use. Without a running stack the defaults are returned.
        PhoneService service = instance;
        if (service != null) {
            SipStack stack = service.sipStack;
            if (stack != null)
                return stack.getAgent();
        }
        return AppConstants.getDefault();
    }

    /**
     * Reads entry 4 of the first cached list as "minutes:seconds", so "2:05" gives 120 + 5 = 125
     * seconds. Returns 0 when there is no list, the text is shorter than 3 or has no colon after
     * its first character. Returns -1 when reading throws, for example when the first list has
     * fewer than 5 entries.
     */
    public static long getLastCallDuration() {
        try {
            if (cachedContactLists == null || cachedContactLists.size() < 1)
                return 0;

            String d = cachedContactLists.get(0).get(4);
            if (d != null && d.length() >= 3 && d.indexOf(":") >= 1) {
                String mins = d.substring(0, d.indexOf(":"));
                String secs = d.substring(d.indexOf(":") + 1);

                long min = AppCore.toLong(mins, 0);
                if (min > 0) min = 60 * min;

                return min + AppCore.toLong(secs, 0);
            }

        } catch (Throwable t) {
            AppCore.getInstance().logError(3, "phoneservice GetLastCallDuration", t);
            return -1;
        }

        return 0;
    }

    public final boolean isStackActive() {
        // False while no stack exists.
        if (sipStack == null)
            return false;

        return sipStack.isActive();
    }

    // Handles an incoming chat message; presence messages only update the presence state
    public final void onChatReceived(String SenderUsername, String Message) {
        try {


            // Presence messages look like "[PRESENCE,<number>,<status>,...". 10 is the length of
            // "[PRESENCE,". Only the text up to the next comma is kept as the status.
            int pos = Message.indexOf("[PRESENCE,");
            if (pos >= 0) {
                pos += 10;
                String str = Message.substring(pos);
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
                // A presence message always returns here, even with an empty number. It bypasses
                // the blocked-contact and chat-disabled checks below.
                return;
            }

            // The idle time is reset before the blocked and disabled checks, so dropped messages
            // reset it too.
            chatIdleTime = 0;

            String sender = Call.extractNumber(SenderUsername);
            if (sender != null && sender.length() > 0 && AppCore.getInstance().isBlocked(sender)) {
                AppCore.getInstance().log(4, "EVENT, chat message dropped because blocked contact: " + SenderUsername);
                return;
            }

            if (h_2.b0 == 0 || h_2.b0 == 1) {
                AppCore.getInstance().log(4, "ERROR, OnChatReceived message dropped because chat is disabled by user(textmessaging = " + Integer.toString(h_2.b0) + ")");
                return;
            }


            // Only one deferred message is held, so a second one arriving first overwrites sender
            // and text. The flag is set after both fields, so it is raised only once they are
            // filled.
            if (Chat.needsDeferredDelivery(Message)) {
                WorkerThread.pendingChatSender = SenderUsername;
                WorkerThread.pendingChatMessage = Message;
                WorkerThread.hasPendingChat = true;
                return;
            }

            handleChatReceived(SenderUsername, Message);

        } catch (Throwable th) {
            AppCore.getInstance().logError(3, "phoneservice OnChatReceived", th);
        }
    }

}
