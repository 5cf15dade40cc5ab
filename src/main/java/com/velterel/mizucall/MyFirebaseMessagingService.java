/*
 * Handles Firebase Cloud Messaging events for the app. New tokens are stored, and each incoming
 * message is routed by its "ntype" data value. processMessage reads the type, sender, body and
 * title, and shows type "3" messages at once. It then checks the "canwakeup" preference and
 * whether PhoneService is running. A running service gets its SIP engine re-registered, its call
 * screen closed or its SIP stack restarted. A stopped one has its notification cancelled, a
 * notification posted, or wakeUp called. wakeUp either posts a notification through
 * showNotification or launches the Settings activity. All notifications share id 590794, so later
 * ones replace earlier ones and the cancel path removes them.
 */
package com.velterel.mizucall;

import app.tasks.Initializer;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.tasks.AppConstants;
import app.tasks.SipSession;

import app.ui.AppCore;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Decoded from R.drawable.icon on the first showNotification call and kept for the lifetime of
     * this service instance.
     */
    public Bitmap cachedIcon = null;

    //
    // ---------- public methods
    //
    @Override
    public final void onNewToken(String new_token) {
        try {
            // A null or empty token is neither stored in AppConstants nor saved, but it is still
            // logged below.
            if (new_token != null && new_token.length() > 0) {
                AppConstants.fcmToken = new_token;
                AppCore.getInstance().saveFcmToken(new_token);
            }

            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onNewToken new token: " + new_token);
        } catch (Throwable e) {
            // Any failure while saving is logged here and does not escape the callback.
            Log.e("Test", "FCM MyFirebaseMessagingService onNewToken", e);
        }
    }

    /**
     * Wraps processMessage so that any Throwable is logged instead of propagating out of the
     * messaging callback.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            processMessage(remoteMessage);
        } catch (Throwable t) {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceivedEx", t);
        }
    }

    /**
     * The step value records how far processing got, and each catch logs it to locate the failing
     * stage. The numbers mark positions, not an order.
     */
    public final void processMessage(RemoteMessage remoteMessage) {
        int step = 0;

        try {
            // If reading this setting throws, the failure is logged and the message is still
            // processed as if FCM were enabled.
            if (AppCore.getInstance().getBoolSetting("fcm_isdisabled_flag", false, false)) {

                Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived dismiss because FCM is disabled");

                return;
            }
        } catch (Throwable t2) {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceived dismiss", t2);
        }

        // These defaults are logged if either thread lookup throws.
        String thread_id = "-1", thread_name = "";

        try {
            thread_id = Long.toString(Thread.currentThread().getId());
        } catch (Throwable t) {
        }

        try {
            thread_name = Thread.currentThread().getName();
        } catch (Throwable t) {
        }

        try {
            step = 1;

            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived, Thread ID: " + thread_id + "; Thread Name: " + thread_name);

            step = 3;

            // Stores monotonic time since boot, so the value is unaffected by wall-clock changes.
            AppCore.lastMessageTime = SystemClock.elapsedRealtime();

            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived b");

            String message_type = "", from = "", msg = "", subj = "";

            Map<String, String> messageMap = null;

            // With an empty data map, messageMap stays null and message_type stays "". No type
            // comparison matches then, so a running service re-registers or restarts its SIP
            // stack, and a stopped one reaches wakeUp("4").
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                step = 31;

                messageMap = remoteMessage.getData();

                if (messageMap != null) {
                    step = 33;

                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived message: " + messageMap.toString());

                    // A missing "ntype" defaults to "0", which later code treats as an incoming
                    // call. A missing sender or body becomes "".
                    message_type = messageMap.get("ntype");
                    from = messageMap.get("nfrom");
                    msg = messageMap.get("nmsg");

                    if (message_type == null)
                        message_type = "0";
                    if (from == null)
                        from = "";
                    if (msg == null)
                        msg = "";

                    step = 44;

                    // data-only messages carry no notification payload
                    if (remoteMessage.getNotification() != null)
                        subj = remoteMessage.getNotification().getTitle();

                    // A null or empty notification title normalizes to "", so later length checks
                    // never see null.
                    if (subj == null || subj.length() < 1) {
                        subj = "";
                    }

                    step = 444;
                } else
                    step = 32;
            } else {
                step = 3;
            }

            try {
                // For type "3" with app name "X" and subject "News", the title is "X -News". An
                // empty subject leaves just "X".
                if (message_type.equals("3")) { // show the notification and continue as a normal message
                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived. Display the notification message");

                    String expand_subj;

                    expand_subj = getAppName();

                    if (subj.length() > 0)
                        expand_subj += " -" + subj;

                    showNotification(expand_subj, msg, message_type);

                    // An empty sender is shown to later steps as "System".
                    if (from.length() < 1)
                        from = "System";

                    // the subject is prepended to the message body

                    if (subj.length() > 0) {
                        // With subject "News" and body "hello", msg becomes "News: hello". A body
                        // "news today" already contains the subject, ignoring case, and stays
                        // unchanged.
                        if (!(msg.toLowerCase().contains(subj.toLowerCase())))
                            msg = subj + ": " + msg;
                    }
                }

                // If settings is null, getInt below throws after this log line. The catch at the
                // end of this block logs it, and processing continues past the DND checks.
                SharedPreferences settings = MyApplication.appContext.getSharedPreferences("com.velterel.mizucall.MY_DEF_PREFS", Context.MODE_PRIVATE);

                if (settings == null)
                    Log.e("Test", "ERROR, FCM MyFirebaseMessagingService onMessageReceived preferences is NULL");

                // The value is -1 when unset. 2 means DND and 0 means wakeup is disabled, and both
                // stop processing here. Any other value continues.
                int canwakeup = settings.getInt("canwakeup", -1);

                if (canwakeup == 2) // DND
                {
                    // Under DND, a call-type message is still added to the call log with its
                    // sender, but only while the background service instance exists.
                    if (PhoneService.backgroundServiceAllowed && PhoneService.instance != null && message_type.equals("0"))
                        PhoneService.instance.addToCallLog(from, "1", "", 0, -1);

                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip app wakeup, because presence status is DND: " + Integer.toString(canwakeup));

                    return;
                }

                if (canwakeup == 0) {
                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip app wakeup, because FCM and background service is disabled: " + Integer.toString(canwakeup));

                    return;
                }
            } catch (Throwable t1) {
                // A failure in the display or preference checks does not stop the message, and
                // flow continues to the service-state checks below.
                Log.e("Test", "catch on ERROR, MyFirebaseMessagingService onMessageReceived canwakeup inner (" + Integer.toString(step) + ")", t1);
            }

            // skip the app wakeup if the service is already running

            if (PhoneService.backgroundServiceAllowed && PhoneService.instance != null)
            {
                // This branch is taken only when the background service is allowed and its
                // instance exists.
                step = 4;

                Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived nothing to do, because app(service) is already running");

                // If an incoming call is already active, the message is ignored so that the
                // running call is not disturbed.
                if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.incomingCallActive) {
                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived skip SipStack restart, because we already received the call");

                    return;
                }

                // This becomes true when the engine is missing or reports that it needs a reset.
                // If shouldResetBeforeCall throws, it stays false and the failure is logged on the
                // SIP stack.
                boolean should_reset = false;

                if (PhoneService.instance == null) {
                    step = 7;

                    Log.e("Test", "ERROR, FCM MyFirebaseMessagingService onMessageReceived PhoneService.instance is NULL");
                } else {
                    SipStack sipStack = PhoneService.instance.sipStack;

                    if (sipStack != null) {
                        try {
                            SipSession engine = sipStack.engine;

                            if (engine == null)
                                should_reset = true;
                            else
                                should_reset = engine.shouldResetBeforeCall();
                        } catch (Throwable t2) {
                            sipStack.logMessage(2, "SIPStack ShouldResetBeforeCall");
                        }

                        // Only a call-type ("0") message that needs a reset skips this block and
                        // falls through to the restart. For example, should_reset true with type
                        // "1" still enters here and re-registers.
                        if (!(should_reset && message_type.equals("0"))) {
                            // Type "2" closes any open call screen. Type "3" was already displayed
                            // above, so both only return.
                            if ((message_type.equals("2")) || (message_type.equals("3"))) // call cancel or broadcast message - process and exit
                            {
                                if (message_type.equals("2")) {
                                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived cancel call action A");

                                    if (Call.instance != null)
                                        Call.instance.close();
                                }

                                return;
                            } else {
                                step = 18;

                                Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived API_Register exec GUI");

                                // Every other type, including "0" without a reset and the empty
                                // type, re-registers the existing engine instead of restarting the
                                // stack.
                                SipSession engine = PhoneService.instance.sipStack.engine;

                                if (engine == null)
                                    return;

                                engine.register();

                                return;
                            }
                        }
                    }

                    // Reached when the SIP stack is null, or when a call-type message arrives and
                    // the engine needs a reset.
                    step = 16;

                    PhoneService.instance.restartSipStack();
                }
            } else { // service is not running
                // A cancel ("2") with no running service closes the call screen and removes the
                // notification posted by showNotification under the same id.
                if (message_type.equals("2")) {
                    step = 501;

                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived cancel call action");

                    if (Call.instance != null) {
                        step = 502;

                        Call.instance.close();
                    }

                    step = 503;

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    step = 504;

                    notificationManager.cancel(590794);

                    return;
                } else
                    step = 30;

                // Messages with data split into notification-only types ("1", "3") and everything
                // else. Everything else, such as a call, goes to wakeUp with reason "2".
                if (messageMap != null && messageMap.size() > 0) {
                    if (message_type.equals("1") || message_type.equals("3")) // notification only
                    {
                        step = 45;

                        // type 3 was already displayed above

                        if (!message_type.equals("3"))
                            showNotification(getAppName(), msg, message_type);

                        return;
                    } else {
                        step = 47;

                        wakeUp("2", message_type, from, msg); // register + call

                        return;
                    }
                } else {
                    step = 51;

                    // A message with no data still wakes the app, with reason "4" and empty type,
                    // sender and body.
                    wakeUp("4", "", "", ""); // fcm push

                    return;
                }
            }
        } catch (Throwable t) {
            // Outer failures are logged with the last step reached, for example 47 if wakeUp threw
            // past its own handling.
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService onMessageReceived (" + Integer.toString(step) + ")", t);
        }
    }

    /**
     * Builds and posts one notification under id 590794 that opens TabAct. The type picks the
     * category, the sound, the start marker and whether Accept and Reject buttons appear. Every
     * failure is caught and logged.
     */
    public final void showNotification(String title, String message, String message_type) {
        int step = 0;

        try {
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService SendNotification: " + message);

            PhoneService.createNotificationChannel(5, false);

            String channelId = PhoneService.getNotChannelId(false);

            Notification notification;

            if (cachedIcon == null)
                cachedIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);

            String start_info = "";

            Initializer.initialize();

            // Type "0" is marked as an FCM call start and its time is recorded. Types "1" and "3"
            // are marked as messages. Any other type leaves start_info empty, so the content
            // intent gets no "app_started_by" extra.
            if (message_type.equals("0")) {
                AppConstants.lastFcmStartTime = SystemClock.elapsedRealtime();

                start_info = "fcm_call";
            } else if ((message_type.equals("1")) || (message_type.equals("3"))) {
                start_info = "fcm_message";
            }

            Intent notifyIntent = new Intent(this, TabAct.class);

            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (start_info.length() > 0)
                notifyIntent.putExtra("app_started_by", start_info);

            // The content, accept and reject PendingIntents use request codes 0, 99 and 999. Their
            // intents differ only in extras, so distinct codes keep Android from treating them as
            // the same PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, AppConstants.getPendingIntentFlags());

            PhoneService.channelCreatePending = false;

            Intent notifyAcceptIntent = new Intent(this, TabAct.class);

            notifyAcceptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notifyAcceptIntent.putExtra("notification_action", "accept_call");
            notifyAcceptIntent.putExtra("tab", "phone");
            notifyAcceptIntent.putExtra("app_started_by", start_info);

            PendingIntent acceptIntent = PendingIntent.getActivity(this, 99, notifyAcceptIntent, AppConstants.getPendingIntentFlags());

            Intent notifyRejectIntent = new Intent(this, TabAct.class);

            notifyRejectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notifyRejectIntent.putExtra("notification_action", "reject_call");
            notifyRejectIntent.putExtra("tab", "phone");
            notifyRejectIntent.putExtra("app_started_by", start_info);

            PendingIntent rejectedIntent = PendingIntent.getActivity(this, 999, notifyRejectIntent, AppConstants.getPendingIntentFlags());

            // Only SDK versions above O (26) use the platform builder. Version 26 and below use
            // NotificationCompat.
            if (AppConstants.getSdkVersion() > Build.VERSION_CODES.O) {
                Notification.Builder notifBuilder = new Notification.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle(title)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setOngoing(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(message)
                        .setChannelId(channelId)
                        .setAutoCancel(true)
                        .setFullScreenIntent(contentIntent, true)
                        .setContentIntent(contentIntent);

                // Message types get the message category, the default notification sound and
                // expanded big-text style, and errors in this styling are ignored. Call type gets
                // the call category and ringtone. Any other type is silent.
                if (message_type.equals("3") || message_type.equals("1")) {
                    try {
                        notifBuilder.setCategory(Notification.CATEGORY_MESSAGE);

                        notifBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        notifBuilder.setStyle(new Notification.BigTextStyle().bigText(message).setBigContentTitle(title).setSummaryText(message));
                    } catch (Throwable t5) {
                    }
                } else if (message_type.equals("0")) {
                    notifBuilder.setCategory(Notification.CATEGORY_CALL);

                    notifBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                } else
                    notifBuilder.setSound(null);

                // Only call notifications get Accept and Reject buttons, which open TabAct with
                // the matching "notification_action" extra.
                if (start_info.equals("fcm_call")) {
                    AppConstants.lastFcmStartTime = SystemClock.elapsedRealtime();

                    if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.M) {
                        notifBuilder.addAction(-1000, this.getResources().getString(R.string.btn_accept), acceptIntent);
                        notifBuilder.addAction(-1000, this.getResources().getString(R.string.menu_reject), rejectedIntent);
                    }
                }
                // On Android 12 and later, this asks for the notification to be shown immediately
                // rather than deferred.
                if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.S) {
                    notifBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);//foreground
                }
                notification = notifBuilder.build();
            } else {
                // This path always sets the call category, even for message types. The sound still
                // follows the type.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

                builder.setSmallIcon(R.drawable.icon);

                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setContentTitle(title);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setCategory(Notification.CATEGORY_CALL);
                builder.setOngoing(true);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentText(message);
                builder.setChannelId(channelId);
                builder.setAutoCancel(true);
                builder.setContentIntent(contentIntent);
                builder.setFullScreenIntent(contentIntent, true);

                if (message_type.equals("0")) {
                    Uri defaultRingSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    builder.setSound(defaultRingSound);
                } else if ((message_type.equals("1")) || (message_type.equals("3"))) {
                    Uri defaultNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder.setSound(defaultNotificationSound);
                } else
                    builder.setSound(null);

                if (start_info.equals("fcm_call")) {
                    AppConstants.lastFcmStartTime = SystemClock.elapsedRealtime();

                    if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.M) {
                        builder.addAction(-1000, this.getResources().getString(R.string.btn_accept), acceptIntent);
                        builder.addAction(-1000, this.getResources().getString(R.string.menu_reject), rejectedIntent);
                    }
                }
                notification = builder.build();
            }

            // Auto-cancel is forced on the built notification, so tapping it removes it even
            // though it is marked ongoing.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            try {
                // The user's current policy is read and written back only when policy access is
                // granted. Failures here are logged and do not stop the notification.
                if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.M && notificationmanager.isNotificationPolicyAccessGranted()) {
                    notificationmanager.setNotificationPolicy(notificationmanager.getNotificationPolicy());   // the user's own policy: their settings stay
                }
            } catch (Throwable t3) {
                Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService SendNotification set notification Policy (" + Integer.toString(step) + ")", t3);
            }

            if (AppConstants.getSdkVersion() < Build.VERSION_CODES.Q) {
                // Below Android 10, the notification also promotes this service to foreground
                // under the same id that is posted below.
                startForeground(590794, notification);
            }

            AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);

            // Reusing id 590794 replaces any earlier notification from this service and lets
            // processMessage cancel it by that id.
            notificationmanager.notify(590794, notification);

            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService SendNotification: notification posted");
        } catch (Throwable t) {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService SendNotification (" + Integer.toString(step) + ")", t);
        }
    }

    /**
     * Either posts a notification or starts the Settings activity for the incoming event. The
     * reason is used only in log lines.
     */
    public final void wakeUp(String reason, String message_type, String from, String message) {
        int step = 1;

        try {
            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp (" + reason + ")");

            step = 3;

            // Stays 0 if the package lookup fails, so that case counts as below 4500 in the check
            // that follows.
            int version_id = 0;

            try {
                PackageManager manager = MyApplication.appContext.getPackageManager();

                if (manager != null) {
                    PackageInfo info = manager.getPackageInfo(MyApplication.appContext.getPackageName(), 0);

                    if (info != null)
                        version_id = info.versionCode;
                }
            } catch (Throwable t2) {
                AppCore.getInstance().logException(2, " FCM MyFirebaseMessagingService onMessageReceived WakeUp inner version", t2);
            }

            // Only for version codes below 4500 with "special_fcm_notification_handling" above 0
            // is the screen state checked. With the screen on, a notification replaces the
            // activity launch.
            if (version_id < 4500 && AppCore.getInstance().getIntSetting("special_fcm_notification_handling", 0, false) > 0) {
                boolean locked = false;

                try {
                    PowerManager mPowerManager = (PowerManager) MyApplication.appContext.getSystemService(Context.POWER_SERVICE);

                    // A missing PowerManager or a screen that is off both count as locked, which
                    // leads on to the usual path.
                    if (mPowerManager == null || !mPowerManager.isScreenOn())
                        locked = true;
                } catch (Throwable t) {
                    Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService IsDeviceLocked", t);
                }

                if (locked == false) {
                    Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp : just send notification, because screenn is on");

                    // Types "1" and "3" never get a notification from wakeUp, because
                    // processMessage handles those itself.
                    if ((!message_type.equals("3")) && (!message_type.equals("1")))
                        showNotification(getAppName(), message, message_type);

                    return;
                }
            }

            // On Android 10 and later, only a notification is posted here and no activity is
            // launched.
            if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.Q) // Android 10+ cannot start the activity from here
            {
                Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp : send notification, because android 10 and cannot start activity");

                if ((!message_type.equals("3")) && (!message_type.equals("1")))
                    showNotification(getAppName(), message, message_type);

                return;
            }

            // The extras tell Settings to start and register, and they carry the peer from the
            // message. FLAG_ACTIVITY_NEW_TASK is required because a Service context has no task of
            // its own.
            Intent intent = new Intent(this, Settings.class);

            step = 4;

            intent.putExtra("tab", "phone");

            step = 5;

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("fcmaction", "startandregister");
            intent.putExtra("fcmpeer", from);
            intent.putExtra("startedfrom", "");
            intent.putExtra("app_started_by", "fcm");

            // The start time is recorded before startActivity, so it is set even if the launch
            // then fails.
            PhoneService.channelCreatePending = false;

            AppConstants.lastFcmStartTime = SystemClock.elapsedRealtime();

            step = 6;

            startActivity(intent);

            Log.v("Test", "EVENT, FCM MyFirebaseMessagingService onMessageReceived WakeUp (" + reason + ") AFTER startActivity");
        } catch (Throwable t) {
            // If the launch or any earlier step throws, a notification is posted instead, for
            // every type except "1" and "3".
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService WakeUp (" + Integer.toString(step) + ")", t);

            if ((!message_type.equals("3")) && (!message_type.equals("1")))
                showNotification(getAppName(), message, message_type);
        }
    }

    /**
     * Returns the application label from the package manager, or "" when the lookup fails or gives
     * no label.
     */
    public final String getAppName() {
        String appName = "";

        try {
            PackageManager pckManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInformation = pckManager.getApplicationInfo(this.getPackageName(), 0);

            // The label is a CharSequence cast to String, and a null ApplicationInfo gives "".
            String title = (String) ((applicationInformation != null) ? pckManager.getApplicationLabel(applicationInformation) : "");

            if (title != null)
                appName = title;
        } catch (Throwable t) {
            Log.e("Test", "catch on ERROR, FCM MyFirebaseMessagingService GetAppName", t);
        }

        return appName;
    }
}
