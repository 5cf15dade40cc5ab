package com.velterel.mizucall;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.b_2;
import android.widget.RemoteViews;

import androidx.appcompat.widget.h_2;

import app.tasks.AppConstants;
import app.tasks.SipSession;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.util.ErrorReporter;

import p.f_2;
import app.ui.AppCore;
import app.ui.WorkerThread;

/**
 * Static fields keep their values while the process lives, across stop and restart of the service.
 * Instance fields start fresh with each new service object.
 */
public class PhoneService extends Service {
    public static volatile boolean channelCreatePending;
    public static String lastCaller2;
    public static String channelSuffix;
    public static Bitmap notificationIcon = null;
    public static int canWakeupState;
    public static volatile boolean appVisible = false;
    public static volatile boolean videoCallActive = false;
    public static volatile boolean contactsChanged;
    public static volatile boolean sipStackStarted = false;
    public static volatile boolean incomingCallWaiting = false;
    public static volatile boolean callInProgress3 = false;
    public static volatile boolean active = false;
    public static int mediaSessionId = 0;
    public static int creditCheckInterval = 0;
    public static boolean incomingCallActive = false;
    public static boolean cancelPending = false;
    public static boolean backgroundMode = false;
    public static PhoneService instance = null;
    public static long lastCheckTime;
    public static long lastPushCheckTime;
    public static String lastStatusMessage;
    public static int notificationState;
    public int maxAttempts = 25;
    public static boolean foregroundRequested = false;
    public int attempts = 0;
    public String calledNumber = "";
    public boolean isBound = false;
    public long callFinishedTime = 0;
    public String displayName = "";
    public int sipErrorCode = -5;
    public String displayedStatus = "";
    public String callerTag = "";
    public String lastStatusText = "";
    public boolean autoStart = true;
    public long lastRestartTime = 0;
    public String lastNotificationText = "";
    public boolean callInProgressFlag = false;
    public SipStack sipStack = null;
    public volatile WorkerThread logWorker = null;
    public int audioMode = -1;
    public boolean restartPending = false;
    public int callNumber = 0;
    public String lastCaller = "";
    public int activeLines = 0;
    public long lastActivityMillis = 0;
    public int activeTickCount = 0;
    public boolean foregroundActive = false;
    public int serviceMode = -1;
    public Handler handler = null;
    public long firstTickTime = 0;
    public long lastRestartTime2 = 0;
    public boolean firstTimerRun = true;
    public boolean logSuppressed = true;
    public boolean callTimerEnabled = true;
    public PowerManager powerManager = null;
    public int errorCount2 = 0;

    // Builds and posts the ongoing phone notification; _e tracks the step for error reports
    @SuppressLint("NewApi")
    public final void putPhoneNotifications(String statusText) {
        int _e = 0;
        try {
            // Each exception caught below increments errorCount2. After 21 failures this method
            // does nothing for the rest of this instance's life, and nothing here resets the
            // count.
            if (errorCount2 > 20) return;

            // With no incoming call and h_2.K equal to "0", "1" or "2", the ongoing notification
            // is removed rather than posted.
            if (!incomingCallActive && (h_2.K.equals("0") || h_2.K.equals("1") || h_2.K.equals("2"))) {
                _e = 1;
                hidePhoneNotifications();
                return;
            }
            createNotificationChannel2(5, false);
            AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications called");
            _e = 2;
            TabAct tabActInstance2 = TabAct.instance;
            if (tabActInstance2 != null) {
                tabActInstance2.updateEncryptionIcon();
            }
            String tickerText;
            long whenTime;
            _e = 4;
            if (notificationIcon == null) { notificationIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon); }
            _e = 5;
            NotificationManager notMan = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The previous notification with the same id is cancelled before the new one is posted
            // at the notify call below.
            if (notMan != null) { notMan.cancel(6812697); }
            _e = 6;
            tickerText = h_2.v;
            whenTime = AppCore.currentTime();
            _e = 7;
            String contentTitle = h_2.v + " " + this.getResources().getString(R.string.notification_phone1) + " " + statusText;
            // For brandId 52 the title drops the status text.
            contentTitle = (AppConstants.brandId == 52) ? (h_2.v + " - No#") : contentTitle;
            Intent notificationIntent;
            _e = 8;
            if (incomingCallActive) {
                _e = 9;
                notificationIntent = new Intent(this, Call.class);
            } else {
                _e = 10;
                notificationIntent = new Intent(this, TabAct.class);
            }
            _e = 11;
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            notificationIntent.putExtra("tab", "phone");
            _e = 20;
            // Request code 2 keeps this intent apart from the ones built in sendNotification,
            // which also target Call when an incoming call is active.
            PendingIntent PendingNotificationIntent = PendingIntent.getActivity(this, 2, notificationIntent, AppConstants.getPendingIntentFlags());
            _e = 21;
            Notification notification;
            String contentText = this.getResources().getString(R.string.notification_phone2);
            if (getSettings().isRegistered()) {
                contentText = contentText + " (Registered.)";
            }
            // There are four builders by API level. From 26 the builder is channel-based, 16 to 25
            // use the compat builder, 11 to 15 use the legacy builder, and below 11 a RemoteViews
            // layout is used.
            if (AppConstants.getApiLevel() >= 26) {
                AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 26");
                _e = 22;
                Notification.Builder builder = new Notification.Builder(this, this.getNotChannelId(false))
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setChannelId(this.getNotChannelId(false))
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(notificationIcon)
                        .setContentIntent(PendingNotificationIntent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSound(null);
                // On API 31 and later, a foreground service notification is otherwise shown only
                // after a short system delay. IMMEDIATE shows it at once.
                if (AppConstants.getApiLevel() >= 31) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                notification = builder.build();
                _e = 23;
            } else {
                if (AppConstants.getApiLevel() >= 16) {
                    AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 16");
                    _e = 22;
                    f_2.d_2 builder = new f_2.d_2(this, this.getNotChannelId(false));
                    builder.f(contentTitle);
                    builder.e(contentText);
                    builder.d(true);
                    builder.r = this.getNotChannelId(false);
                    long currentTimeMillis = System.currentTimeMillis();
                    Notification compatNotification = builder.t;
                    compatNotification.when = currentTimeMillis;
                    compatNotification.icon = R.drawable.icon;
                    builder.i(notificationIcon);
                    builder.f = PendingNotificationIntent;
                    builder.j = 1;
                    builder.j(null);
                    notification = builder.b();
                    _e = 23;
                } else {
                    if (AppConstants.getApiLevel() >= 11) {
                        AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel gte 11");
                        _e = 24;
                        Notification.Builder builder = new Notification.Builder(this)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setTicker(tickerText).setSmallIcon(R.drawable.icon).setLargeIcon(notificationIcon).setContentIntent(PendingNotificationIntent);
                        notification = builder.getNotification();
                        _e = 25;
                    } else {
                        AppCore.getInstance().log(3, "EVENT, phoneservice PutPhoneNotifications build for apilevel old");
                        _e = 26;
                        notification = new Notification(R.drawable.icon, tickerText, whenTime);
                        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.phone_notification);
                        if (getSettings().isRegistered()) {
                            _e = 27;
                            contentView.setImageViewBitmap(R.id.image, AppCore.getIconMediumBitmapRegistered());
                        } else {
                            _e = 28;
                            try {
                                // The not-registered icon is decoded once, scaled to 32x32 and
                                // cached. If decoding fails, the error is logged and the image
                                // view gets whatever the cache holds.
                                if (AppCore.iconMediumBitmapNotregistered == null) AppCore.iconMediumBitmapNotregistered = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(MyApplication.appContext.getResources(), R.drawable.icon_notregistered), 32, 32, true);
                            } catch (Throwable ignored) {AppCore.getInstance().logError(2,"commongui IconMediumBitmapNotregistered",ignored);}
                            contentView.setImageViewBitmap(R.id.image, AppCore.iconMediumBitmapNotregistered);
                        }
                        _e = 29;
                        contentView.setTextViewText(R.id.text1, contentTitle);
                        // Step codes only mark where an exception was thrown for the report. They
                        // do not need to increase.
                        _e = 19;
                        contentView.setTextViewText(R.id.text2, this.getResources().getString(R.string.notification_phone2));
                        notification.contentView = contentView;
                        _e = 30;
                        notification.contentIntent = PendingNotificationIntent;
                        _e = 31;
                    }
                }
            }
            // Added on every API branch, so clear-all does not remove the phone notification even
            // though the builders set auto-cancel.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            _e = 32;
            notMan.notify(6812697, notification);
            _e = 39;
            // Set only after the notification has been posted.
            cancelPending = true;
        } catch (Throwable _t) {
            ++errorCount2;
            AppCore core = AppCore.getInstance();
            ErrorReporter.report(_e, b_2.c("phoneservice PutPhoneNotifications ("), ")", core, 3, _t);
        }

    }

    /**
     * Takes the service out of foreground mode. _from is used only in the log text.
     */
    public final void removeFromForeground(String _from) {
        int _e = 0;
        try {
            // The flags are cleared first, so they read as not foreground even if a later step
            // fails.
            foregroundRequested = false;
            foregroundActive = false;
            AppCore.getInstance().log(3, "EVENT, Service RemoveFromForeground from " + _from);
            _e = 2;
            // From API 24, stopForeground(true) leaves foreground mode and removes its
            // notification.
            if (AppConstants.getApiLevel() >= 24) {
                stopForeground(true);
            } else {
                // On older releases foreground mode is left by restarting the service
                try {
                    // Below API 24, foreground mode is left by stopping and restarting as a plain
                    // service.
                    this.stopSelf();
                } catch (Throwable ignored) {
                }
                _e = 12;
                Intent serviceIntent = new Intent(MyApplication.appContext, PhoneService.class);
                try {
                    startService(serviceIntent);
                    AppCore.getInstance().saveBooleanSetting("lastsrvstart_wasforeground",
                            false);

                } catch (Throwable ignored) {
                    _e = 17;
                    if (AppConstants.getApiLevel() >= 26) {
                        _e = 20;
                        AppCore.getInstance().log(2, "EVENT, RemoveFromForeground failback to foreground service at: " + _from);
                        // In this fallback the flags are set back to true because the service is
                        // started in foreground mode again.
                        foregroundRequested = true;
                        _e = 21;
                        foregroundActive = true;
                        startForegroundService(serviceIntent);
                        AppCore.getInstance().saveBooleanSetting("lastsrvstart_wasforeground",
                                true);
                    } else {
                        _e = 23;
                        AppCore.getInstance().logError(4, "phoneservice RemoveFromForeground Inner (" + Integer.toString(_e)+"): " + _from, ignored);
                        return;
                    }
                }
            }

        } catch (Throwable ignored) {
            AppCore core = AppCore.getInstance();
            ErrorReporter.report(_e, b_2.c("phoneservice RemoveFromForeground ("), ")", core, 4, ignored);
        }
    }

    /**
     * Stops this service and starts it again, as a foreground service from API 26 on, and records
     * which way it was started.
     */
    public final void restartInForegroundMode(String _from) {
        try {
            try {
                this.stopSelf();
            } catch (Throwable ignored) {}
            // Set before the start request is made.
            foregroundRequested = true;
            Intent serviceIntent = new Intent(MyApplication.appContext, PhoneService.class);
            // From API 26, startForegroundService is used, which obliges the started service to
            // call startForeground shortly afterwards. Older releases use startService.
            if (AppConstants.getApiLevel() >= 26) {
                AppCore.getInstance().log(2, "EVENT, RestartInForegroundMode: startForegroundService exec from: " + _from);
                startForegroundService(serviceIntent);
                AppCore.getInstance().saveBooleanSetting("lastsrvstart_wasforeground", true);
            } else {
                AppCore.getInstance().log(2, "EVENT, RestartInForegroundMode: startService exec from: " + _from);
                startService(serviceIntent);
                AppCore.getInstance().saveBooleanSetting("lastsrvstart_wasforeground", false);
            }
        } catch (Throwable ignored) {
            String _s = "phoneservice RestartInForegroundMode";
            AppCore.getInstance().logError(4, _s,ignored);
        }
    }

    // Stops the running SIP stack, if any, and starts a new one
    public final void restartSipStack() {
        try {
            this.autoStart = true;
            boolean isVideoEnabled = AppConstants.videoEnabled;
            lastRestartTime = SystemClock.elapsedRealtime();
            AppCore.getInstance().logWithLevel("EVENT, phoneservice SipStack ReStart", 5);
            if (sipStack != null) {
                getSettings().loggedIn = false;
                String name = h_2.r;
                // An empty h_2.r falls back to h_2.u as the account name.
                String accountName = name.length() < 1 ? h_2.u : name;
                try {
                    SipSession session = sipStack.session;
                    // Unregisters only when isSameAccount reports false for the current settings.
                    // A failure here is ignored so the restart still goes ahead.
                    if (session != null && !session.isSameAccount(h_2.t, accountName)) {
                        sipStack.session.unregister();
                    }
                } catch (Throwable ignored) {}
                AppCore.getInstance().logWithLevel("EVENT, stopping sipstack b", 5);
                try {
                    sipStack.stop(true);
                } catch (Throwable ignored) {}
                // A false return is only logged. The old stack is dropped below either way.
                if (!sipStack.waitForStop()) {
                    AppCore.getInstance().logWithLevel("EVENT, phoneservice waitforsipstack ret false", 5);
                }
                // Cleared before the new stack is built. If the constructor throws, sipStack stays
                // null and sipStackStarted stays false.
                sipStack = null;
                sipStackStarted = false;
            }
            AppCore.getInstance().logWithLevel("EVENT, starting sipstack b", 5);
            lastRestartTime2 = 0L;
            callInProgressFlag = false;
            (sipStack = new SipStack(getApplicationContext())).start();
            sipStackStarted = true;
            AppCore.getInstance().logWithLevel("EVENT, phoneservice SipStack ReStarted", 5);
            SipStack stack = sipStack;
            if (stack != null) {
                SipSession session = stack.session;
                if (session != null) {
                    // The media session id is copied only when a session exists. Otherwise the
                    // previous value remains.
                    mediaSessionId = session.getMediaSessionId();
                }
            }
        } catch (Throwable _t) {
            AppCore.getInstance().logError(3, "phoneservice RestartSipStack", _t);
        }
    }

    // Persist whether we can wake the device (call in progress or DND)
    public final void saveCanWakeup() {
        try {
            // 0 means no call, 1 means a call is active or pending, and 2 means DND. DND is
            // checked last, so it wins over a live call.
            int state = 0;
            if (AppCore.getInstance().isCallActive(false) || AppCore.getInstance().isCallPending(false)) {
                state = 1;
            }
            String statusProp = AppCore.getInstance().getSetting("presencestatus", false).toLowerCase();
            // This is a case-insensitive substring match, so any presence status containing "dnd"
            // counts, such as "DND-away".
            if (statusProp.indexOf("dnd") >= 0) {
                state = 2;
            }
            // The state is written only when it changes. canWakeupState starts at 0, so a first
            // call that computes 0 stores nothing.
            if (canWakeupState == state) {
                return;
            }
            AppCore.getInstance().storeWakeupState(state);
            canWakeupState = state;
        } catch (Throwable ignored) {
            String _s = "phoneservice SaveCanWakeup";
            AppCore.getInstance().logError(4,_s,ignored);
        }
    }

    /**
     * Hands a log text to the worker thread, starting a worker first if none is running.
     */
    public final void sendLog(String p_message) {
        int _e = 0;
        String message;
        try {
            // A null message is sent as an empty string.
            if (p_message == null) {
                message = "";
            } else {
                message = p_message;
            }

            AppCore.getInstance().log(2, "EVENT, PhoneService SendLog exec");

            // If no worker is running, any old reference is told to stop and dropped, and a fresh
            // worker is started for this log.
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
                new WorkerThread(instance, false, 11).start();
            }
            _e = 4;
            // The text is written before the request flag so a worker that sees sendLogRequested
            // picks up this message.
            WorkerThread.logText = message;
            _e = 5;
            WorkerThread.sendLogRequested = true;

        } catch (Throwable _t) {
            AppCore core = AppCore.getInstance();
            ErrorReporter.report(_e, b_2.c("phoneservice SendLog ("), ")", core, 3, _t);
        }
    }

    // Compose and dispatch the high-priority incoming call notification
    public final void sendNotification(String title, String msg2) {
        try {
            AppCore.getInstance().logWithLevel("EVENT, PhoneService SendNotification: " + msg2, 5);
            createNotificationChannel2(5, false);
            final String channelId = this.getNotChannelId(false);
            Intent intent = new Intent(MyApplication.appContext, Call.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("app_started_by", "call");
            intent.putExtra("number", calledNumber);
            intent.putExtra("type", "incomming");

            final Notification notification;

            // Cleared before the intents are built, even if posting fails later.
            channelCreatePending = false;
            // The three PendingIntents below all target Call and differ only in extras, which the
            // system ignores when matching PendingIntents. The request codes 0, 99 and 999 keep
            // the accept and reject actions from collapsing into one intent.
            final PendingIntent pending = PendingIntent.getActivity(MyApplication.appContext, 0, intent, AppConstants.getPendingIntentFlags());
            Intent intent1 = new Intent(MyApplication.appContext, Call.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent1.putExtra("notification_action", "accept_call");
            intent1.putExtra("tab", "phone");
            intent1.putExtra("app_started_by", "call");
            intent1.putExtra("number", calledNumber);
            intent1.putExtra("type", "incomming");
            final PendingIntent pending1 = PendingIntent.getActivity(MyApplication.appContext, 99, intent1, AppConstants.getPendingIntentFlags());
            Intent intent2 = new Intent(MyApplication.appContext, Call.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.putExtra("notification_action", "reject_call");
            intent2.putExtra("tab", "phone");
            intent2.putExtra("app_started_by", "call");
            intent2.putExtra("number", calledNumber);
            intent2.putExtra("type", "incomming");
            final PendingIntent pending2 = PendingIntent.getActivity(MyApplication.appContext, 999, intent2, AppConstants.getPendingIntentFlags());
            // The check is strictly greater than 26, so API 26 itself takes the compat builder
            // branch.
            if (AppConstants.getApiLevel() > 26) {
                Notification.Builder builder = new Notification.Builder(MyApplication.appContext, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setDefaults(-1)
                        .setContentTitle(title)
                        .setPriority(2)
                        .setCategory("call")
                        .setOngoing(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(msg2)
                        .setChannelId(channelId)
                        .setAutoCancel(true)
                        .setSound(null)

                        .setFullScreenIntent(pending, true)
                        .setContentIntent(pending);
                if (AppConstants.getApiLevel() >= 23) {
                    builder.addAction(-1000, getResources().getString(R.string.btn_accept), pending1);
                    builder.addAction(-1000, getResources().getString(R.string.menu_reject), pending2);
                }
                if (AppConstants.getApiLevel() >= 31) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                notification = builder.build();
            } else {
                f_2.d_2 builder = new f_2.d_2(MyApplication.appContext, channelId);
                builder.t.icon = R.drawable.icon;
                builder.g(-1);
                builder.f(title);
                builder.j = 2;
                builder.n = "call";
                builder.h(2, true);
                long currentTimeMillis = System.currentTimeMillis();
                builder.t.when = currentTimeMillis;
                builder.e(msg2);
                builder.r = channelId;
                builder.h(16, true);
                builder.j(null);
                builder.g = pending;
                builder.h(128, true);
                builder.f = pending;
                if (AppConstants.getApiLevel() >= 23) {
                    builder.a(-1000, getResources().getString(R.string.btn_accept), pending1);
                    builder.a(-1000, getResources().getString(R.string.menu_reject), pending2);
                }
                notification = builder.b();
            }
            // Auto-cancel is added after building, on both branches, so tapping removes the
            // notification.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (AppConstants.getApiLevel() >= 23) {
                try {
                    // This runs only when policy access is granted. It replaces the device-wide Do
                    // Not Disturb policy with one that allows no priority categories, callers or
                    // message senders.
                    if (notificationManager.isNotificationPolicyAccessGranted()) {
                        notificationManager.setNotificationPolicy(new NotificationManager.Policy(0,0,0) );
                    }
                } catch (final Throwable ignored) {
                    AppCore.getInstance().logError(5,"catch on ERROR, PhoneService SendNotification set notification Policy (" + Integer.toString(0) + ")",ignored);
                }
            }
            AppConstants.getApiLevel();
            // This id differs from the ongoing phone notification's id, so the incoming-call
            // notification is shown alongside it rather than replacing it.
            notificationManager.notify(590795, notification);
            AppCore.getInstance().logWithLevel("EVENT, PhoneService SendNotification: notification posted", 5);
        } catch (final Throwable ignored) {
            AppCore core = AppCore.getInstance();
            ErrorReporter.report(0, b_2.c("catch on ERROR, PhoneService SendNotification ("), ")", core, 5, ignored);
        }
    }

    /**
     * Adds an X-Profile header carrying the stored profile picture setting to the account options
     * for the given line.
     */
    public final void setProfileHeaders(int line) {
        try {
            boolean isVideoEnabled = AppConstants.videoEnabled;
            String profilePicture = AppCore.getInstance().getSetting("profilepicture", false);

            // Values shorter than two characters, including an empty setting, add no header.
            if (profilePicture.length() < 2) {
                return; // No profile picture to set
            }
            // If sipStack is null, the exception is caught and logged.
            sipStack.setAccountOption(line, "X-Profile: " + profilePicture);
        } catch (Throwable ignored) {
            String _s = "phoneservice SetProfileHeaders";
            AppCore.getInstance().logError(4,_s,ignored);
        }
    }

    /**
     * Resets the timer state and schedules mainTimer to run.
     */
    public final void startMainTimer() {
        try {
            firstTickTime = 0;
            // The no-argument Handler binds to the looper of the thread that first calls this
            // method.
            if (this.handler == null) {
                this.handler = new Handler();
            }
            AppCore core = AppCore.getInstance();
            boolean isVideoEnabled = AppConstants.videoEnabled;
            // serviceMode defaults to -1 when autostoponpush is unset.
            serviceMode = core.getIntSetting("autostoponpush", -1, false);
            firstTimerRun = true;
            logSuppressed = true;
            callTimerEnabled = true;
            // Removing first means repeated calls never leave two copies of mainTimer queued.
            this.handler.removeCallbacks(this.mainTimer);
            // The 1 ms delay makes the first tick run almost immediately.
            this.handler.postDelayed(this.mainTimer, 1);
            AppCore.getInstance().log(3,"EVENT," + "phoneservice started main timer");
        } catch (Throwable _t) {
            String _s = "phoneservice StartMainTimer";
            AppCore.getInstance().logError(3,_s,_t);
        }
    }

}
