package com.velterel.mizucall;

import android.app.Service;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import androidx.appcompat.widget.h_2;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.ArrayList;
import java.util.List;

import app.tasks.AppConstants;
import app.tasks.SipSession;

import app.ui.AppCore;
import app.ui.PhoneFragment;
import app.ui.WorkerThread;

/**
 * Service whose static fields are shared with other classes. The timer cycle below reads many of
 * these flags and timestamps, and resets most of them once it has acted on them. The instance
 * fields are the service's own counters, most of them counted in timer cycles.
 */
public class PhoneService extends Service {
    public static boolean phoneTabPending;
    public static String callTarget = "";
    public static volatile boolean starting;
    public static volatile boolean stopping;
    public static volatile boolean callScreenVisible;
    public static volatile boolean chatVisible;
    public static volatile boolean contactDetailsVisible;
    public static volatile boolean settingsVisible;
    public static volatile boolean initialized;
    public static volatile boolean exiting;
    public static volatile boolean sipStackRunning;
    public static volatile boolean mainVisible;
    public static volatile boolean restarting;
    public static volatile boolean paused;
    public static volatile boolean resumed;
    public static volatile boolean networkLost;
    public static List<List<String>> recentEntries = new ArrayList<>();
    public static volatile boolean refreshPending;
    public static long highlightTime;
    public static boolean hasIncomingCall;
    public static boolean closeCallPending;
    public static boolean outgoingCall;
    public static boolean callConnecting;
    public static boolean callStarting;
    public static String registeredSuffix;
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
    public static boolean pendingRequest;
    public static String pendingNumber;
    public static String pendingName;
    public static String pendingParam;
    public static String pendingExtra;
    public static int pendingAction;
    public static String pushApiUrl;
    public static long pushReceivedTime;
    public static int firstStartState;
    public static Bitmap contactPhoto;
    /**
     * Number of cycles without a new status before the default status is shown again.
     */
    public int statusTimeout = 25;
    public boolean started = false;
    public boolean stopped = false;
    public String lastNumber = "";
    public boolean callActive = false;
    public boolean muted = false;
    public boolean speakerOn = false;
    public boolean onHold = false;
    public boolean keepCallScreen = false;
    public boolean recording = false;
    public long closeCallTime = 0L;
    public String defaultStatus = "";
    /**
     * -5 is the code a status field holds after it has been consumed or reset.
     */
    public int defaultStatusCode = -5;
    public String newStatus = "";
    public String newStatusCategory = "";
    public int newStatusCode = -5;
    public int statusAge = 0;
    public String displayedStatus = "";
    public String displayedCategory = "";
    public int displayedCode = -5;
    public boolean countProCall = false;
    public int loginCount = 0;
    public boolean firstRegister = true;
    /**
     * Save interval in cycles: 600 normally, and 50 while fastSaveStart is less than 30 seconds
     * old.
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
    public SipStack sipStack = null;
    public volatile WorkerThread worker = null;
    public int selectedLine = -1;
    public boolean onRegisteredPending = false;
    public int onRegisteredTicks = 0;
    public String lastDisplayName = "";
    public int callCount = 0;
    public int missedCount = 0;
    public int showCallTicks = 0;
    public MainTimer mainTimer = null;
    public boolean timerRunning = false;
    public long lastAuthTime = 0L;
    public boolean activityHidden = false;
    public long serviceStartTime = 0L;
    public boolean serviceCheckPending = true;
    public int tabRefreshTicks = 0;
    public long idleSince = 0L;
    public long idleCheckTicks = 0L;
    public boolean isForeground = false;
    public int backgroundMode = -1;
    public Handler handler = null;
    public boolean handlerStarted = false;
    public long lastUserActionTime = 0L;
    public long lastRegisterTime = 0L;
    public PowerManager powerManager = null;
    public boolean wakeLockHeld = false;
    public String callStatus = "";
    public String callSummary = "";
    public boolean awaitingSpeaking = true;
    public boolean callTimerRunning = false;
    public long callStartTime = 0L;
    public int callTimerTicks = 0;
    public String callTimerText = "";
    public long lastRestartTime = 0L;
    /**
     * Stays between 1 and 30. The restart wait below grows with the square of this value.
     */
    public long restartBackoff = 1L;
    public long restartCount = 0L;
    public long lastServiceCheck = 0L;
    public boolean stackActive = false;
    public int syncTicks = 0;
    public int pollTicks = 0;
    public ArrayList entries = null;

    /**
     * Called on every cycle of the main timer.
     */
    public final void onTimerCycle() {
        // Any throwable ends the whole cycle and is logged. The steps after the failing one are
        // skipped until the next cycle.
        try {
            long now = AppConstants.currentTime();
            if (AppConstants.brandId == 73) {
                if (AppCore.getInstance().syncEnabled) {
                    // The first call happens on cycle 0. The counter then wraps after 601, so a
                    // sync runs once every 601 cycles.
                    if (syncTicks == 0) {
                        AppCore.getInstance().sync();
                    }
                    if (++syncTicks > 600) {
                        syncTicks = 0;
                    }
                } else {
                    if (AppCore.getInstance().pollEnabled) {
                        // Works the same way as sync, with a period of 1201 cycles.
                        if (pollTicks == 0) {
                            AppCore.getInstance().poll();
                        }
                        if (++pollTicks > 1200) {
                            pollTicks = 0;
                        }
                    }
                    if (AppCore.getInstance().refreshRequested) {
                        AppCore.getInstance().refreshRequested = false;
                        AppCore.getInstance().refresh();
                    }
                }
            }
            // This check runs once every 101 cycles, and only when backgroundMode is not 0.
            if (this.backgroundMode != 0 && (idleCheckTicks += 1L) > 100L) {
                idleCheckTicks = 0L;
                int runService = AppCore.getInstance().getInt("runservice", -1);
                int operationMode = AppCore.getInstance().getInt("operation_mode", -1);
                if (!isActivityVisible() && !isScreenOn() && getActivityState() == -1 && !isInCall() && !AppConstants.isBusy()
                        && operationMode != 2
                        && (this.backgroundMode == 1 || runService == 0 || runService < 1 && operationMode == 1)
                        && AppCore.getInstance().isTimerEnabled("timer_checksrv")) {
                    long idleSince = this.idleSince;
                    // The first idle check only records the start time. The app exits on a later
                    // check, after 10 minutes of idle time, or 200 seconds when backgroundMode is
                    // 1.
                    if (idleSince == 0L) {
                        this.idleSince = now;
                    } else {
                        long idleTime = now - idleSince;
                        if (idleTime > 600000L || this.backgroundMode == 1 && idleTime > 200000L) {
                            AppCore.getInstance().log(2,
                                    "EVENT, Exiting app and stopping background service, because FCM is working and no activity detected");
                            AppCore.getInstance().exitApp(this, "main_timer", null);
                        }
                    }
                }
            }
            // Refreshes the tab view every 6 cycles, but never during a call or while busy.
            if (!tabRefreshDisabled && ++tabRefreshTicks > 5) {
                tabRefreshTicks = 0;
                if (TabAct.instance != null && !isInCall() && !AppConstants.isBusy()) {
                    TabAct.instance.refresh();
                }
            }
            // The stack is told only when the activity goes from hidden to visible, not on every
            // visible cycle.
            if (activityHidden) {
                if (isActivityVisible()) {
                    activityHidden = false;
                    SipStack stack = sipStack;
                    if (stack != null) {
                        stack.onActivityShown();
                    }
                }
            } else if (!isActivityVisible()) {
                activityHidden = true;
            }
            if (pendingRequest && !callScreenVisible && PhoneService.mainVisible && !requestBlocked) {
                // The flag is cleared before the handler runs, so a request the handler queues
                // again is kept for a later cycle.
                pendingRequest = false;
                handlePendingRequest(pendingNumber, pendingName, pendingParam, pendingExtra);
                pendingNumber = "";
                pendingName = "";
                pendingParam = "";
                pendingExtra = "";
            }
            int action = pendingAction;
            if (action == 7 || action == 3) {
                // The action is set to 10 before processing so it is not handled again on the next
                // cycle.
                pendingAction = 10;
                processPendingAction();
            }
            // A refresh takes effect 15 cycles after it is requested, so several requests in a row
            // lead to a single refresh.
            if (contactsRefreshPending && ++contactsRefreshTicks > 14) {
                contactsRefreshTicks = 0;
                contactsRefreshPending = false;
                PhoneFragment phoneTab = PhoneFragment.instance;
                if (phoneTab != null) {
                    phoneTab.refresh();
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
            if (pending != null && pending.length() > 0) {
                String lock;
                lock = AppCore.pendingMessages;
                synchronized (lock) {
                    String[] messages = AppCore.pendingMessages.split("#[_]#");
                    String[] arguments = AppCore.pendingMessageArgs.split("#[_]#");
                    // Both queues are emptied before dispatch, so messages queued by a handler
                    // wait for the next cycle. An argument is matched by index, and becomes "" if
                    // it is missing.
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
            // The call screen opens 21 cycles after the request, and only if the incoming call is
            // still present and no activity is visible.
            if (showCallPending && ++showCallTicks > 20) {
                showCallPending = false;
                showCallTicks = 0;
                if (AppCore.getApiLevel() > 15 && hasIncomingCall && !isActivityVisible()) {
                    openCallScreen(callTarget);
                }
            }
            // Runs once every 601 cycles.
            if ((periodicTicks += 1L) > 600L) {
                periodicTicks = 0L;
                AppCore.getInstance().onPeriodicCheck();
            }
            // Runs no earlier than 30 seconds after the service starts, and at most once every 30
            // seconds. The pending flag is cleared only outside a call, so the check is retried
            // until it has run once outside a call.
            if (serviceCheckPending && now - this.serviceStartTime > 30000L
                    && (lastServiceCheck == 0L || AppConstants.currentTime() - lastServiceCheck > 30000L)) {
                lastServiceCheck = AppConstants.currentTime();
                if (!isInCall()) {
                    serviceCheckPending = false;
                    // The foreground service is stopped on API 26+ when any setting it depends on
                    // is off or empty. Only the password length goes into the log.
                    if (isForeground && AppCore.getApiLevel() >= 26 && (AppCore.getInstance().getInt("callreceiver", 1) == 0
                            || !AppCore.getInstance().hasPermission(8)
                            || AppCore.getInstance().getString("sipusername").length() < 1
                            || AppCore.getInstance().getString("password").length() < 1
                            || AppCore.getInstance().getInt("register", 1) < 1
                            || AppCore.getInstance().getInt("ever_registered", 1) < 1)) {
                        stopBackgroundService("main timer, service not needed c: " + AppCore.getInstance().getString("callreceiver")
                                + " b: " + AppConstants.boolToString(AppCore.getInstance().hasPermission(8)) + " u: "
                                + AppCore.getInstance().getString("sipusername") + " p: "
                                + AppConstants.intToString(AppCore.getInstance().getString("password").length()) + " r: "
                                + AppCore.getInstance().getString("register") + " e: "
                                + AppCore.getInstance().getString("ever_registered"));
                    }
                }
            }
            if (pushReceivedTime > 0L) {
                String url = pushApiUrl;
                if (url != null && url.length() > 0) {
                    // The push gets a 6 second grace period. If no incoming call and no active
                    // call appear by then, the API is called, but only within 16 seconds of the
                    // push. The push state is cleared once 6 seconds have passed, whatever the
                    // outcome.
                    long elapsed = now - pushReceivedTime;
                    if (elapsed > 6000L) {
                        if (!hasIncomingCall && elapsed < 16000L) {
                            SipStack stack = sipStack;
                            if (stack == null || !stack.getEngine().hasActiveCall()) {
                                AppCore.getInstance().log(2,
                                        "ERROR, API_Call to " + pushApiUrl
                                        + " because FCM push received, bot no incoming INVITE received after register");
                                apiCall(pushApiUrl, 0);
                            }
                        }
                        pushReceivedTime = -1L;
                        pushApiUrl = "";
                    }
                }
            }
            long waitingCall = PhoneService.waitingCallTime;
            if (waitingCall != 0L) {
                long elapsed = now - waitingCall;
                // An error is shown only between 7 and 17 seconds after the wait began, and only
                // when there is no active call. Past 7 seconds the time is cleared on every path,
                // so the error shows at most once.
                if (elapsed > 7000L) {
                    if (elapsed < 17000L) {
                        SipStack stack = sipStack;
                        if (stack == null || !stack.getEngine().hasActiveCall()) {
                            PhoneService.waitingCallTime = 0L;
                            AppCore.getInstance().log(1,
                                    "ERROR, "
                                    + getResources().getString(com.velterel.mizucall.R.string.err_waiting_call));
                            showError("ERROR, " + getResources().getString(com.velterel.mizucall.R.string.err_waiting_call));
                        } else {
                            PhoneService.waitingCallTime = 0L;
                        }
                    } else {
                        PhoneService.waitingCallTime = 0L;
                    }
                }
            }
            long waitingMessage = PhoneService.waitingMessageTime;
            if (waitingMessage != 0L) {
                long elapsed = now - waitingMessage;
                if (elapsed > 7000L) {
                    // Works like the waiting call check above, but an incoming call also
                    // suppresses the error.
                    if (elapsed < 17000L && !hasIncomingCall) {
                        SipStack stack = sipStack;
                        if (stack == null || !stack.getEngine().hasActiveCall()) {
                            PhoneService.waitingMessageTime = 0L;
                            AppCore.getInstance().log(1,
                                    "ERROR, " + getResources().getString(com.velterel.mizucall.R.string.err_waiting_msg));
                            showError("ERROR, " + getResources().getString(com.velterel.mizucall.R.string.err_waiting_msg));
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
                updateNotification();
            }
            if (updateWidgetPending) {
                updateWidgetPending = false;
                updateWidget();
            }
            // Runs once, since the flag is set first. It waits until the screen is off or
            // checkUserActivity(5000) returns -1, and there is no call and no busy state.
            if (!h_2.V && (!isScreenOn() || checkUserActivity(5000L) == -1) && !isInCall() && !AppConstants.isBusy()) {
                h_2.V = true;
                AppCore.getInstance().setString("sipuri_cache_called", "true");
                AppCore.getInstance().cacheSipUris();
            }
            if (AppCore.getInstance().protocolUri != null && AppCore.getInstance().protocolUri.length() > 0
                    && getEngine().isReady()) {
                if (PhoneFragment.instance != null) {
                    AppCore.getInstance().log(4, "EVENT, ProtocolHandler handle 5");
                    PhoneFragment.instance.numberInput.setText(AppCore.getInstance().protocolUri);
                    PhoneFragment.instance.call();
                }
                AppCore.getInstance().protocolUri = "";
            }
            // These setting checks are the reverse of the stop conditions above. They apply only
            // when the service is not in the foreground.
            if (AppConstants.checkForegroundPermission && !isForeground && AppCore.getApiLevel() >= 26 && !isInCall()
                    && AppCore.getInstance().getInt("runservice", -1) != 0
                    && !AppCore.getInstance().isTimerEnabled("timer_foreground")
                    && AppCore.getInstance().getInt("callreceiver", 1) != 0
                    && AppCore.getInstance().getString("sipusername").length() >= 1
                    && AppCore.getInstance().getString("password").length() >= 1
                    && AppCore.getInstance().getInt("register", 1) >= 1
                    && AppCore.getInstance().getInt("ever_registered", 1) >= 1) {
                requestPermission("udppermission");
            }
            // stackActive still holds the value from the previous cycle, since it is updated after
            // this block. So this branch runs when the stack was active last cycle and is inactive
            // now.
            if (stackActive) {
                SipStack stack = sipStack;
                // There must be at least 10 minutes since the last restart, fewer than 2000
                // restarts in total, and no engine event for 2 minutes.
                if (stack != null && !stack.isActive() && !isInCall() && !AppConstants.isBusy()
                        && (AppConstants.networkChanged || getEngine().getRegisterFailCount() > 5) && isNetworkAvailable()
                        && (lastRestartTime == 0L || AppConstants.currentTime() - lastRestartTime > 600000L) && restartCount < 2000L
                        && (getEngine().lastEventTime == 0L || AppConstants.currentTime() - getEngine().lastEventTime > 120000L)) {
                    AppCore core;
                    StringBuilder builder;
                    if (AppConstants.networkChanged) {
                        core = AppCore.getInstance();
                        builder = new StringBuilder();
                        builder.append("EVENT, restarting the sipstack on user switch on because network was changed  (");
                        // The three logged numbers are the register fail count, the reconnect
                        // count, and the seconds since the engine started.
                        builder.append(AppConstants.intToString(getEngine().getRegisterFailCount()));
                        builder.append(" ");
                        builder.append(AppConstants.intToString(getEngine().reconnectCount));
                        builder.append(" ");
                        builder.append(AppConstants.longToString((AppConstants.currentTime() - getEngine().startTime) / 1000L));
                        builder.append(")");
                    } else {
                        core = AppCore.getInstance();
                        builder = new StringBuilder();
                        builder.append("WARNING, restarting the sipstack on user switch on because register fail (");
                        builder.append(AppConstants.intToString(getEngine().getRegisterFailCount()));
                        builder.append(" ");
                        builder.append(AppConstants.intToString(getEngine().reconnectCount));
                        builder.append(" ");
                        builder.append(AppConstants.longToString((AppConstants.currentTime() - getEngine().startTime) / 1000L));
                        builder.append(")");
                    }
                    core.writeLog(builder.toString(), 3);
                    AppConstants.networkChanged = false;
                    restartCount += 1L;
                    // A restart here raises the backoff by 1, up to 30, which lengthens the wait
                    // for the restart path below.
                    if ((restartBackoff += 1L) > 30L) {
                        restartBackoff = 30L;
                    }
                    lastRestartTime = AppConstants.currentTime();
                    getEngine().active = false;
                    String server = h_2.r;
                    // The server falls back to the other value when it is empty. A session that
                    // still matches is kept open across the restart.
                    String address = server.length() < 1 ? h_2.u : server;
                    try {
                        SipSession session = sipStack.session;
                        if (session != null && !session.matches(h_2.t, address)) {
                            sipStack.session.close();
                        }
                    } catch (Throwable ignored) {}
                    AppCore.getInstance().writeLog("EVENT, stopping sipstack d", 5);
                    sipStack.stop(false);
                    sipStack.release();
                    sipStackRunning = false;
                    AppCore.getInstance().writeLog("EVENT, starting sipstack c", 5);
                    lastRegisterTime = 0L;
                    stackReady = false;
                    (sipStack = new SipStack(getApplicationContext())).start();
                    sipStackRunning = true;
                }
            }
            restart: {
                // A pending phone tab skips the restart check for one cycle only.
                if (phoneTabPending) {
                    phoneTabPending = false;
                } else {
                    SipStack stack = sipStack;
                    // A restart needs a reason from the active stack, a network or a failure level
                    // above 1, at least 60 seconds since the last restart, and fewer than 2000
                    // restarts.
                    if (stack != null && stack.isActive() && sipStack.getRestartReason() > 0
                            && (isNetworkAvailable() || getEngine().failureLevel > 1)
                            && (lastRestartTime == 0L || AppConstants.currentTime() - lastRestartTime > 60000L)
                            && restartCount < 2000L) {
                        int reason = sipStack.getRestartReason();
                        // The backoff goes back to 1 after 2 hours without a restart for a network
                        // change, or after 24 hours for any reason.
                        if (restartBackoff > 1L && (reason == 2 && (lastRestartTime == 0L || AppConstants.currentTime() - lastRestartTime > 7200000L)
                                || (lastRestartTime == 0L || AppConstants.currentTime() - lastRestartTime > 86400000L))) {
                            restartBackoff = 1L;
                        }
                        // The wait between restarts grows with the square of the backoff
                        if (lastRestartTime != 0L) {
                            long sinceRestart = AppConstants.currentTime() - lastRestartTime;
                            long backoff = restartBackoff;
                            // With backoff 2 the wait is 60000*2*2 = 240000 ms (4 minutes). With
                            // the cap of 30 it is 54000000 ms (15 hours).
                            if (sinceRestart <= 60000L * backoff * backoff) {
                                break restart;
                            }
                        }
                        String reasonText = reason == 0 ? "no"
                                : reason == 1 ? "not registered for a while" : reason == 2 ? "network changed" : AppConstants.intToString(reason);
                        AppCore.getInstance().writeLog("WARNING, restarting the sipstack because " + reasonText + " ("
                                + AppConstants.intToString(getEngine().getRegisterFailCount()) + " "
                                + AppConstants.intToString(getEngine().reconnectCount) + " "
                                + AppConstants.longToString((AppConstants.currentTime() - getEngine().startTime) / 1000L) + ")", 3);
                        restartCount += 1L;
                        long backoff = restartBackoff + 1L;
                        restartBackoff = backoff;
                        // For network changes the step past 3 is pinned at 5, so the sequence is
                        // 2, 3, 5, 5... and the wait stays at 25 minutes at most.
                        if (reason == 2 && backoff > 3L) {
                            restartBackoff = 5L;
                        } else if (backoff > 30L) {
                            restartBackoff = 30L;
                        }
                        lastRestartTime = AppConstants.currentTime();
                        getEngine().active = false;
                        String server = h_2.r;
                        String address = server.length() < 1 ? h_2.u : server;
                        try {
                            SipSession session = sipStack.session;
                            if (session != null && !session.matches(h_2.t, address)) {
                                sipStack.session.close();
                            }
                        } catch (Throwable ignored) {}
                        AppCore.getInstance().writeLog("EVENT, stopping sipstack e", 5);
                        sipStack.stop(false);
                        // Unlike the restart path above, the old stack is dropped without
                        // release().
                        sipStack = null;
                        sipStackRunning = false;
                        AppCore.getInstance().writeLog("EVENT, starting sipstack d", 5);
                        lastRegisterTime = 0L;
                        stackReady = false;
                        (sipStack = new SipStack(getApplicationContext())).start();
                        sipStackRunning = true;
                    }
                }
            }
            SipStack currentStack = sipStack;
            if (currentStack != null) {
                stackActive = currentStack.isActive();
            }
            // A queued command runs only once a stack exists. It is cleared before it runs, so it
            // runs at most once.
            if (AppConstants.pendingCommand.length() > 0 && sipStack != null) {
                String command = AppConstants.pendingCommand;
                AppConstants.pendingCommand = "";
                getEngine().runCommand(command);
            }
            // Logs are flushed at most every 4 cycles, and only when a flush was requested.
            if (++flushTicks > 3) {
                flushTicks = 0;
                if (flushLogsPending) {
                    if (AppCore.logWriter != null) {
                        AppCore.flushLogs();
                    }
                    flushLogsPending = false;
                }
            }
            // saveTicks is reset only when a timed save happens. It measures cycles since the last
            // timed save.
            int ticks = ++saveTicks;
            refreshTicks++;
            if (ticks > 100) {
                // The first start state is decided once, after 100 cycles. A positive state
                // triggers a single first-time save.
                if (firstStartState < 0) {
                    if (!h_2.S.equals("true")) {
                        firstStartState = 1;
                    } else {
                        firstStartState = 0;
                    }
                }
                if (firstStartState > 0) {
                    firstStartState = 0;
                    h_2.S = "true";
                    AppCore.getInstance().setString("isfirststart", "true");
                    PhoneService.saveAfterCallTicks = 0;
                    AppCore.getInstance().log(2, "EVENT, Save settings first time");
                    WorkerThread.saveSettings = true;
                    AppCore.settingsChanged = false;
                }
            }
            int afterCallTicks = PhoneService.saveAfterCallTicks;
            // A positive value arms the after-call save. The save happens after the counter passes
            // 20.
            if (afterCallTicks > 0 && (PhoneService.saveAfterCallTicks = afterCallTicks + 1) > 20) {
                PhoneService.saveAfterCallTicks = 0;
                AppCore.getInstance().log(2, "EVENT, Save settings after call");
                WorkerThread.saveSettings = true;
                AppCore.settingsChanged = false;
            }
            if (fastSaveStart > 0L) {
                if (AppConstants.currentTime() - fastSaveStart < 30000L) {
                    saveInterval = 50;
                } else {
                    fastSaveStart = 0L;
                    saveInterval = 600;
                }
            }
            // The timed save is checked every 11 cycles. It needs changed settings, no call and no
            // busy state, no recent user activity, and more than 3 seconds since the last user
            // action.
            if (++saveCheckTicks > 10) {
                saveCheckTicks = 0;
                if (saveTicks > saveInterval && AppCore.settingsChanged && !isInCall() && !AppConstants.isBusy()
                        && (checkUserActivity(4000L) != 1 || !isScreenOn()) && AppConstants.currentTime() - lastUserActionTime > 3000L) {
                    saveTicks = 0;
                    PhoneService.saveAfterCallTicks = 0;
                    AppCore.getInstance().log(2, "EVENT, Save settings from timer");
                    WorkerThread.saveSettings = true;
                    AppCore.settingsChanged = false;
                }
            }
            // Refresh requests are passed on at most every 4 cycles, and are deferred while in a
            // call or busy.
            if (refreshTicks > 3) {
                refreshTicks = 0;
                if (refreshPending && !isInCall() && !AppConstants.isBusy()) {
                    WorkerThread.refreshRequested = true;
                    refreshPending = false;
                }
            }
            // The history is read once, after 601 cycles. The loaded flag is set even when the
            // file is missing, so the read is never retried.
            if (!recentLoaded && ++recentLoadTicks > 600) {
                recentLoadTicks = 0;
                if (!isInCall() && (checkUserActivity(4000L) != 1 || !isScreenOn()) && !AppConstants.isBusy()) {
                    recentLoaded = true;
                    if (AppCore.fileExists(AppCore.getInstance().getHistoryFile())) {
                        recentEntries = AppCore.readLastLines(15, AppCore.getInstance().getHistoryFile());
                    }
                }
            }
            // Cleanup waits 601 cycles and then stays deferred until there is no call, no busy
            // state, and an activity state other than 1.
            if (cleanupPending && ++cleanupTicks > 600) {
                cleanupTicks = 0;
                if (!isInCall() && getActivityState() != 1 && !AppConstants.isBusy()) {
                    cleanupPending = false;
                    AppCore.getInstance().cleanup("");
                }
            }
            // The call start time is taken once, when "Speaking" is first seen. A finished status
            // re-arms it.
            if (callStatus.equals("Speaking") && awaitingSpeaking) {
                callStartTime = AppConstants.currentTime();
                awaitingSpeaking = false;
                callTimerRunning = true;
            }
            // The call time shown is updated every 3 cycles. For example, 125 elapsed seconds are
            // shown as 2 minutes 5 seconds.
            if (callTimerRunning && ++callTimerTicks >= 3) {
                callTimerTicks = 0;
                callTimerText = !callActive ? " " + getResources().getString(com.velterel.mizucall.R.string.in_hold) : "";
                int elapsedSeconds = (int) ((AppConstants.currentTime() - callStartTime) / 1000L);
                int minutes = elapsedSeconds / 60;
                int seconds = elapsedSeconds % 60;
                Call call = Call.instance;
                if (call != null) {
                    call.setCallTime(minutes, seconds, callTimerText);
                }
            }
            if (callStatus.equals("Call Finished") || callStatus.equals("Finished")) {
                callTimerRunning = false;
                awaitingSpeaking = true;
            }
            // Summary looks like "Call duration: h:m:s" or "Call duration: N sec"
            if (callSummary.indexOf(":") > 0 && callSummary.contains("Call duration")) {
                String summary = callSummary;
                if (summary.substring(0, summary.indexOf(":")).trim().equals("Call duration")) {
                    callTimerRunning = false;
                    callTimerText = getResources().getString(com.velterel.mizucall.R.string.call_duration) + " ";
                    String fullSummary = callSummary;
                    String duration = fullSummary.substring(fullSummary.indexOf(":") + 1, callSummary.length()).trim();
                    int hours;
                    int minutes;
                    int seconds;
                    if (duration.indexOf(":") < 0) {
                        // "45 sec" gives 0 hours, 0 minutes and 45 seconds.
                        seconds = AppCore.parseInt(duration.substring(0, duration.indexOf(" ")).trim(), 0);
                        hours = 0;
                        minutes = 0;
                    } else {
                        // "1:02:03" gives hours 1, minutes 2 and seconds 3, shown as 62 minutes 3
                        // seconds.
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
                    // A call counts only if it lasts at least a minute or more than 30 seconds.
                    // The stored count stops at 25.
                    if (countProCall && !AppConstants.isPro && (totalMinutes > 0 || seconds > 30)) {
                        int count = AppCore.parseInt(AppCore.getInstance().getString("proversioncallcount"), 0);
                        int newCount = count < 25 ? count + 1 : count;
                        AppCore.getInstance().setString("proversioncallcount", Integer.toString(newCount));
                        countProCall = false;
                    }
                }
            }
            // The highlight is updated only during the 10 seconds after highlightTime.
            if (highlightTime != 0L && AppConstants.currentTime() - highlightTime < 10000L && Call.instance != null) {
                SipStack activeStack = sipStack;
                View view;
                int color;
                if (activeStack != null && activeStack.isButtonActive()) {
                    view = Call.instance.highlightView;
                    color = getResources().getColor(com.velterel.mizucall.R.color.btn_pressed);
                } else {
                    view = Call.instance.highlightView;
                    color = getResources().getColor(com.velterel.mizucall.R.color.transparent);
                }
                view.setBackgroundColor(color);
            }
            int age = statusAge;
            // The age stops growing at 10000 so the counter cannot grow without bound.
            if (age < 10000) {
                statusAge = age + 1;
            }
            if (newStatus.length() > 0) {
                // An authentication status makes "Registered." with code -1 the default status
                // that is shown after the timeout.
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
            // A credit request is sent whenever the counter is 0. The counter wraps only once
            // loginCount is above 3, so before that only the first request is sent.
            if (!creditRequestDisabled && creditTicks == 0) {
                String creditUri = h_2.C;
                if (creditUri != null && creditUri.length() > 0) {
                    AppCore.getInstance().apiRequest(h_2.C, "", "", "", "", "creditrequest");
                }
            }
            if (++creditTicks > creditInterval && loginCount > 3) {
                creditTicks = 0;
            }
            try {
                // Strip bracketed parts from the status text
                int openIndex = this.displayedStatus.indexOf("[");
                // "Registering [udp]" becomes "Registering". A '[' at index 0 is kept, and then
                // text up to the ']' is removed, so "[x] Ready" becomes "Ready".
                if (openIndex > 0) {
                    this.displayedStatus = this.displayedStatus.substring(0, openIndex);
                }
                int closeIndex = (this.displayedStatus = this.displayedStatus.trim()).indexOf("]");
                if (closeIndex > 0) {
                    this.displayedStatus = this.displayedStatus.substring(closeIndex + 1);
                }
                this.displayedStatus = this.displayedStatus.trim();
            } catch (Throwable error) {
                AppCore.getInstance().logError(3, "PhoneService OnTimerCycle parse displayed status", error);
            }
            if (this.displayedStatus.equals("Registered.") || this.displayedStatus.equals("Registered")) {
                // First register only: settings are saved, onRegistered(false) runs now, and a
                // delayed onRegistered(true) is armed.
                if (this.firstRegister) {
                    AppCore.getInstance().setString("ever_started", "true");
                    this.firstRegister = false;
                    WorkerThread.saveSettings = true;
                    AppCore.settingsChanged = false;
                    onRegisteredPending = true;
                    onRegistered(false);
                    onFirstRegister();
                    AppCore.getInstance().log(5, "EVENT, on first register username: " + AppCore.getInstance().getString("sipusername"));
                }
                this.displayedStatus = this.displayedStatus + registeredSuffix;
            }
            // The delayed call runs after 551 cycles once the stack is idle. A busy stack sets the
            // counter back to 300, so the next try comes about 251 cycles later.
            if (onRegisteredPending && ++onRegisteredTicks > 550 && sipStackRunning) {
                SipStack activeStack = sipStack;
                if (activeStack != null) {
                    if (activeStack.isIdle()) {
                        onRegisteredPending = false;
                        onRegisteredTicks = 0;
                        onRegistered(true);
                    } else {
                        onRegisteredTicks = 300;
                    }
                }
            }
            // Statuses starting with "Credit:" at index 0 or 1, and Outband or Subscribe statuses,
            // are never shown.
            if (this.displayedStatus.indexOf("Credit:") != 0 && this.displayedStatus.indexOf("Credit:") != 1
                    && this.displayedStatus.indexOf("Outband") < 0 && this.displayedStatus.indexOf("Subscribe") < 0) {
                boolean repeatedAuth;
                if (this.displayedStatus.toLowerCase().indexOf("authenticated successfully") < 0
                        && this.displayedStatus.toLowerCase().indexOf("authenticated.") < 0) {
                    repeatedAuth = false;
                } else {
                    long lastAuthTime = this.lastAuthTime;
                    // An authentication status within 1200 ms of the previous one is not shown
                    // again.
                    if (lastAuthTime > 0L && now - lastAuthTime < 1200L) {
                        repeatedAuth = true;
                    } else {
                        repeatedAuth = false;
                    }
                    this.lastAuthTime = now;
                }
                if (!repeatedAuth) {
                    // "Registered" is changed to "Registered." unless the dot is already there.
                    if (this.displayedStatus.indexOf("Registered") >= 0 && this.displayedStatus.indexOf("Registered.") < 0) {
                        this.displayedStatus = this.displayedStatus.replace("Registered", "Registered.");
                    }
                    if (this.displayedStatus.toLowerCase().indexOf("hide") >= 0) {
                        this.displayedStatus = " ";
                    }
                    if (callScreenVisible) {
                        Call call = Call.instance;
                        if (call != null) {
                            int code = this.displayedCode;
                            // The call screen shows only codes 1 to 99 and codes below -3.
                            if (code > 0 && code < 100 || code < -3) {
                                call.setStatus(this.displayedStatus, displayedCategory, 4);
                            }
                        }
                    }
                    TabAct tabAct;
                    String status;
                    if (PhoneService.mainVisible && (tabAct = TabAct.instance) != null) {
                        status = this.displayedStatus;
                        tabAct.setStatus(status, displayedCategory);
                    } else {
                        tabAct = TabAct.instance;
                        if (tabAct != null) {
                            status = this.displayedStatus;
                            tabAct.setStatus(status, displayedCategory);
                        }
                    }
                    if (PhoneService.chatVisible) {
                        Chat chat = Chat.instance;
                        if (chat != null) {
                            chat.setStatus(this.displayedStatus, displayedCategory);
                        }
                    }
                }
            }
            if (closeCallPending) {
                // The timeout setting is in seconds, 4 by default. A value of 0 or less closes the
                // screen on the first cycle.
                int timeout = AppCore.getInstance().getInt("closecall_timeout", 4);
                if (timeout > 0) {
                    timeout *= 1000;
                }
                if (AppConstants.currentTime() - closeCallTime > timeout || timeout <= 0) {
                    closeCallPending = false;
                    closeCallTime = 0L;
                    if (!keepCallScreen && !hasIncomingCall && Call.instance != null) {
                        AppCore.getInstance().log(3, "EVENT, phoneservice CloseCall finishing call activity");
                        Call.instance.close();
                    }
                }
            }
            if (sipStackRunning && !outgoingCall && !callConnecting && !callStarting && !callScreenVisible && h_2.K.equals("2")) {
                String target = callTarget;
                openCallScreen(target != null && target.length() > 0 ? callTarget : "");
            }
            if (smsPolling) {
                smsTicks++;
                // SMS are polled every 601 cycles with the screen on and every 6001 cycles with it
                // off. Polling is skipped during a call.
                int interval = isScreenOn() ? 600 : 6000;
                if (smsTicks > interval && !isInCall()) {
                    smsTicks = 0;
                    AppCore.getInstance().apiRequest(getResources().getString(com.velterel.mizucall.R.string.sms_uri_recieve), "", "", "",
                            "", "recieve_sms");
                }
            }
            // The splash screen is requested only once, after 51 cycles, and only outside a call
            // and busy state.
            if (PhoneService.splashScreenPending && splashScreenAllowed && ++splashTicks > 50) {
                splashTicks = 0;
                if (!isInCall() && !AppConstants.isBusy()) {
                    splashScreenAllowed = false;
                    WorkerThread.splashScreenRequested = true;
                }
            }
        } catch (Throwable error) {
            AppCore.getInstance().logError(2, "phoneservice OnTimerCycle", error);
        }
    }
}
