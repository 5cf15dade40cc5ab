package com.velterel.mizucall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.h_2;

import app.tasks.AppConstants;
import app.tasks.SipSession;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.ArrayList;
import java.util.List;

import app.notify.Notifications;

import app.ui.AppCore;

/**
 * Service whose static flags record which screens and call states are active. Below API 20,
 * isScreenOn reads these flags to decide visibility.
 */
public class PhoneService extends Service {

	public static volatile boolean notificationChanged;
	public static volatile boolean appVisible;
	public static volatile boolean callActivityOpen;
	public static volatile boolean chatOpen;
	public static volatile boolean conferenceActive;
	public static volatile boolean callRecording;
	public static volatile boolean dialpadVisible;
	public static volatile boolean incomingCallWaiting;
	public static volatile boolean screenOn;
	public static volatile boolean callHistoryOpen;
	public static volatile boolean tabActOpen;
	public static volatile boolean recordingActive2;
	public static volatile boolean chatInboxOpen;
	public static volatile boolean callInProgress3;
	public static volatile boolean autoAnswer;
	public static volatile boolean fcmWakeupPending;
	public static volatile boolean backgroundMode;
	public static volatile boolean callFinishedFlag;
	public static volatile boolean alarmActive;
	public static volatile boolean apiCallPending;
	public static volatile boolean contactsChanged;
	public static long lastWaitMillis;
	public static String lastStatusText;
	public static int lastStatusCode;
	public static volatile int connectionState;
	public static boolean amOnline;
	public static PhoneService instance;
	public static String lastCaller2;
	public static boolean screenOnIndicator;
	public static String channelSuffix;	//appended to the notification channel ID
	public static long foregroundSinceMillis;	//time when the screen was last detected as on
	public static int interactiveReason;	//which check decided the last IsInteractive result
	public static Bitmap notificationIcon;
	public static long lastDnsChange;

	public 			 int					maxAttempts = 25;
	public 			 int					attempts = 0;
	public 			 boolean				autoAnswerEnabled = false;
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
	public 			 SipStack				sipStack = null;
	public 			 int					quality = -1;
	public 			 boolean				refreshPending = false;
	public 			 BroadcastReceiver		presenceReceiver = null;	//screen on/off receiver
	public 			 boolean				deferForeground = false;	//start the foreground service after the call ends
	public 			 boolean				inBackground = false;
	public 			 long					lastActivityMillis = 0;
	public 			 boolean				foregroundActive = false;
	public 			 int					cachedInteractive = -1;
	/**
	 * 0 means IsInteractive has never stored a result.
	 */
	public 			 long					cacheTimeMillis = 0;
	public 			 DisplayManager			displayManager = null;
	public 			 ActivityManager		activityManager = null;
	public 			 PowerManager			powerManager = null;
	/**
	 * Holds the last isScreenOn result, so foregroundSinceMillis is stamped only on a change from
	 * off to on.
	 */
	public 			 boolean				wakeLockActive = false;
	public 			 boolean				autoRestart = true;
	public 			 long					callStartTime = 0;
	public 			 String					callHoldText = "";
	public 			 ArrayList				pendingNotifications = null;

	public static int GetNetworkQuality() {
		try {
			int ret = 1;
			PhoneService service = instance;
			if(service!=null) {
				SipStack stack = service.sipStack;
				if(stack!=null) {
					try {
						SipSession session = stack.session;
						if(session!=null) {
							AppConstants settings = session.appConstants;
							// If reading the session settings throws, the default of 1 is still
							// returned.
							if(settings!=null) ret = settings.getNetworkQuality();
						}
					} catch(Throwable e3) { stack.logMessage(2, "SIPStack IsOnline"); }
					return ret;
				}
			}
			// 0 means no service or no stack. The other paths return the session value or 1.
			return 0;
		} catch (Throwable e) {
			AppCore.getInstance().traceException(4, "phoneservice GetNetworkQuality",e);
			return 1;
		}
	}

	public static String getNotChannelId(boolean isforeground) {
		String notChannelID = "softphone.frg";
		try {
			String notChannelIDBase = MyApplication.context.getPackageName(); //id for this channel base - must be unique on device
			if(notChannelIDBase==null || notChannelIDBase.length()<2) {
				AppCore.getInstance().trace(2, "ERROR, phoneservice GetNotChannelId invalid package name 1");
				// A non-empty base keeps the channel ID non-empty, as Android requires.
				notChannelIDBase = "com.invalid";	//fallback - cannot be empty
			}
			String channelId;
			if(isforeground) channelId = notChannelIDBase + ".frg";
			else channelId = notChannelIDBase + ".gen";

			// Example: package "com.example.app", foreground, suffix "2" gives
			// "com.example.app.frg.2". Without a suffix it gives "com.example.app.frg".
			if(channelId!=null && channelId.length()>0 && PhoneService.channelSuffix!=null && PhoneService.channelSuffix.length()>0) channelId += "." + PhoneService.channelSuffix;

			if(channelId!=null && channelId.length()>=1) notChannelID = channelId;
			else {
				AppCore.getInstance().trace(2, "ERROR, phoneservice GetNotChannelId could not find proper channel ID; isforeground: " + Boolean.toString(isforeground));
				if(!isforeground) notChannelID = "softphone.gen";
			}
			return notChannelID;
		} catch(Throwable e) {
			AppCore.getInstance().traceException(2, "phoneservice GetNotChannelId", e);
			if(isforeground) return "softphone.frg";
			return "softphone.gen";
		}
	}

	public static String getNotChannelName(boolean isforeground) {
		try {
			String notChannelNameBase = "";
			String appName = h_2.v;
			if(appName!=null && appName.length()>0) notChannelNameBase = h_2.v + " ";
			String notChannelName;
			if(isforeground) notChannelName = MyApplication.context.getResources().getString(R.string.not_channel_name_foreground);
			else notChannelName = MyApplication.context.getResources().getString(R.string.not_channel_name);
			if(notChannelName!=null && notChannelName.length()>0) notChannelNameBase += notChannelName;
			notChannelNameBase = notChannelNameBase.trim();
			// Names shorter than 2 characters after trimming fall back to a fixed name.
			if(notChannelNameBase.length()<2) notChannelNameBase = "Softphone";
			return notChannelNameBase;
		} catch(Throwable e) {
			AppCore.getInstance().traceException(2, "phoneservice GetNotChannelName", e);
			return "SoftPhone";
		}
	}

	//1: interactive; 0: screen off or app not in foreground; -1: could not be determined
	@SuppressWarnings("deprecation")
	public final int IsInteractive(boolean skipCache) {

		if(!skipCache && cacheTimeMillis!=0) {	//use the cached value if it is recent
			boolean debug = AppConstants.debug;
			// The cache lasts 2000 ms. The lower bound rejects a stored time later than now, so a
			// bad timestamp cannot pin an old answer.
			if(SystemClock.elapsedRealtime() - cacheTimeMillis < 2000 && SystemClock.elapsedRealtime() - cacheTimeMillis >= 0 ) return cachedInteractive;
		}

		int result = -1;
		check: {
			try {
				interactiveReason = 0;
				int screenState = -1;

				// Any display in STATE_OFF ends the check with 0 at once, even if an earlier
				// display was on. A display that is on only records screenState 1 and leaves the
				// final answer to the process check below.
				if(AppConstants.getSdkVersion() >= 20) { //check if any display is switched off
					try
					{
						if(displayManager == null) displayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
						if (displayManager != null)
						{
							Display[] displays = displayManager.getDisplays();
							int amountOfDisplays = displays.length;
							for (int index = 0; index < amountOfDisplays; ++index)
							{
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
						AppCore.getInstance().traceException(3, "IsInteractiveInternCheckScreen", ex);
					}
				}

				int appState = -1;
				String procName = MyApplication.context.getPackageName();
				if(procName!=null && procName.length()>0) {
					try
					{
						if(activityManager == null) activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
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
						AppCore.getInstance().traceException(3, "IsInteractiveInternisAppOnForegroundA", ex);
					}
				}

				// Returns 1 here only when both the display and the process checks confirmed "on".
				// If either check was skipped, failed or found nothing, PowerManager decides. On
				// API 20+ isInteractive is used; below that, the older isScreenOn. Without a
				// PowerManager the result is -1.
				if(screenState <= 0 || appState <= 0) {
					if(AppConstants.getSdkVersion() >= 20)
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
					if (AppConstants.getSdkVersion() >= 7)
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
				interactiveReason = 5;
				result = 1;
			} catch (Throwable e) {
				interactiveReason = 10;
				AppCore.getInstance().traceException(3, "IsInteractive",e);
				result = -1;
			}
		}
		// Every outcome is cached, including -1, and a skipCache call refreshes the cache too.
		cachedInteractive = result;
		boolean debug = AppConstants.debug;
		cacheTimeMillis = SystemClock.elapsedRealtime();
		return cachedInteractive;
	}

	@SuppressLint("NewApi")
	public final boolean isScreenOn() {
		try {
			int level = AppCore.traceLevel;
			if (AppConstants.getSdkVersion() < 20) {

				// Below API 20 the state is guessed from the UI and call flags. If none is set,
				// the app counts as not visible, whatever the screen state.
				if(!appVisible && !callActivityOpen && !chatOpen && !conferenceActive && !callRecording && !dialpadVisible && !incomingCallWaiting && !screenOn && !tabActOpen && !recordingActive2 && !chatInboxOpen && !callFinishedFlag && !callHistoryOpen && !callInProgress3 && !autoAnswer && !fcmWakeupPending && !AppConstants.uiActive && !alarmActive && !apiCallPending && !contactsChanged) {
					wakeLockActive = false;
					return false;
				}
				if (AppConstants.getSdkVersion() >= 7) {
					if (powerManager == null) powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
					if (powerManager != null && !powerManager.isScreenOn()) {
						wakeLockActive = false;
						return false;
					}
				}
				if (!wakeLockActive) {
					foregroundSinceMillis = SystemClock.elapsedRealtime();
					wakeLockActive = true;	//update only when the state changes
				}
				return true;
			}
			// IsInteractive returning -1 falls through to the final return true. An undetermined
			// state counts as on and leaves wakeLockActive unchanged.
			int interactive = IsInteractive(false);
			if(interactive==0) { wakeLockActive=false; return false; }
			if(interactive>0) {
				if (!wakeLockActive) {
					foregroundSinceMillis = SystemClock.elapsedRealtime();
					wakeLockActive = true;
				}
				return true;
			}
		} catch (Throwable e) { AppCore.getInstance().traceException(2, "phoneservice IsScreenOn", e); }
		// Errors also count as screen on, so callers keep working rather than treating the app as
		// hidden.
		return true;
	}

	public final void listenForDozeMode() {
		try {
			// Runs only on API 23 to 28.
			if(AppConstants.getSdkVersion() < 23) return;
			if(AppConstants.getSdkVersion() >= 29) return;
			AppCore.getInstance().trace(2, "EVENT, ListenForDozeMode exec");

			if(AppCore.getInstance().isEnabled(false) && AppCore.getInstance().getBoolSetting("exitnotify", false, false) && AppCore.getInstance().getIntSetting("autorestart", 0, false)==1) {
				AppCore.getInstance().trace(3, "EVENT, PhoneService ListenForDozeMode start KeepBackgroundServiceReceiver");
				sendBroadcast(new Intent("com.background.alwaysrun.KeepBackgroundServiceReceiver"));
			}

			if(powerManager == null) powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// The old receiver is unregistered before being replaced, so repeated calls never
			// leave two screen receivers registered.
			if(presenceReceiver!=null) MyApplication.context.unregisterReceiver(presenceReceiver);
			presenceReceiver = null;
			presenceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent==null) return;
				try
				{
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						// A foreground start on screen off needs the service not to be in
						// foreground already, plus an active stack or registerMode above 1. During
						// active sessions it is only flagged through deferForeground, so the call
						// is not disturbed.
						if(!foregroundActive && instance!=null && (instance.isStackActive() || PhoneService.getSettings().registerMode>1) ) {
							if(!instance.hasActiveSessions())
							{
								AppCore.getInstance().trace(2, "EVENT, ListenForDozeMode received SCREEN_OFF broadcast: start foreground service");
								restartInForegroundMode("ListenForDozeMode SCREEN_OFF");
							}
							else {
								AppCore.getInstance().trace(2, "EVENT, ListenForDozeMode received SCREEN_OFF broadcast: start foreground service LATER from timer, after call ends");
								deferForeground = true;
							}
						}
						else AppCore.getInstance().trace(2, "EVENT, ListenForDozeMode no action needed on SCREEN_OFF; isforeground: " + Boolean.toString(foregroundActive));
					}
					else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						if (inBackground) {
							AppCore.getInstance().trace(2, "EVENT, ListenForDozeMode ignore SCREEN_ON beacuse keepInForeground is true");
						}
						else if(foregroundActive && AppCore.getInstance().getIntSetting("runservice", 0, false) != 2) {
							AppCore.getInstance().trace(2, "EVENT, ListenForDozeMode received SCREEN_ON broadcast: stop foreground service, start service normally");
							removeFromForeground("ListenForDozeMode SCREEN_ON");
						}
						else AppCore.getInstance().trace(2, "EVENT, ListenForDozeMode no action needed on SCREEN_ON; isforeground: " + Boolean.toString(foregroundActive) + "; runservice: " + Integer.toString(AppCore.getInstance().getIntSetting("runservice", -1, false)));
					}
					else AppCore.getInstance().trace(2, "EVENT, Unknown ListenForDozeMode intent action received a " + intent.getAction());
				} catch (Throwable e) { AppCore.getInstance().traceException(4, "phoneservice ListenForDozeMode screen on-off onReceive", e); }
			}
			};
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(Intent.ACTION_SCREEN_ON);
			ifilter.addAction(Intent.ACTION_SCREEN_OFF);
			// The receiver export flag argument exists only from API 33.
			if(AppConstants.getSdkVersion() >= 33) MyApplication.context.registerReceiver(presenceReceiver, new IntentFilter(ifilter), Context.RECEIVER_NOT_EXPORTED);
			else MyApplication.context.registerReceiver(presenceReceiver, new IntentFilter(ifilter));
		} catch (Throwable e) { AppCore.getInstance().traceException(4, "phoneservice ListenForDozeMode idle", e); }
	}

	public final void showForegroundNotification() {
		try
		{
			// Cleared first, so a start deferred until a call ended is not repeated after this
			// one.
			deferForeground = false;
			AppCore.getInstance().trace(2, "EVENT, CreateNotificationChannel exec from: MyStartForegroundService");
			createNotificationChannel(2, true);
			AppCore.getInstance().trace(3, "EVENT, phoneservice MyStartForegroundService called");

			// Decoded once and kept in a static for later notifications.
			if(notificationIcon==null) notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			String notTitle = h_2.v;
			String statusText = getResources().getString(R.string.nottext_frg);
			AppCore.init();
			PendingIntent contentIntentTapA = PendingIntent.getActivity(this, 0, new Intent(this, TabAct.class), AppConstants.getPendingIntentFlags());
			Intent shortActivityIntent = new Intent(this, TabAct.class);
			shortActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shortActivityIntent.putExtra("notification_action", "unreg_and_exit");
			shortActivityIntent.putExtra("tab", "phone");
			shortActivityIntent.putExtra("app_started_by", "done");
			// The request code differs from the tap intent's 0. Both target TabAct, so an equal
			// code could make Android treat them as the same PendingIntent and update one with the
			// other's extras.
			PendingIntent contentIntentTapB = PendingIntent.getActivity(this, 65379, shortActivityIntent, AppConstants.getPendingIntentFlags());

			notificationChanged = false;
			Notifications.Builder mBuilder2 = new Notifications.Builder(this, getNotChannelId(true));

			Notifications.TextStyle inboxstyle2 = new Notifications.TextStyle();
			inboxstyle2.title = Notifications.Builder.limitText(notTitle);
			inboxstyle2.bigText(statusText);
			mBuilder2.setStyle(inboxstyle2);

			mBuilder2.channelId = getNotChannelId(true);
			mBuilder2.setSound(null);

			long when = System.currentTimeMillis();
			Notification base = mBuilder2.notification;
			base.when = when;
			base.icon = R.drawable.icon;

			// -1 is PRIORITY_LOW.
			if(AppConstants.getSdkVersion()>=16) mBuilder2.priority = -1;

			if(AppConstants.getSdkVersion() >= 23) {
				mBuilder2.addAction(-1000, getResources().getString(R.string.btn_turn_off), contentIntentTapB);
			}

			mBuilder2.contentIntent = contentIntentTapA;

			Notification notification = mBuilder2.build();
			// 194 = 128 (microphone) + 64 (camera) + 2 (media playback).
			if(AppConstants.getSdkVersion()>=34) startForeground(992679, notification, 194);	//microphone | camera | media playback service types
			else startForeground(992679, notification);

			// Reached only if startForeground did not throw, so the flag records a successful
			// foreground start.
			AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground", true);
		} catch (Throwable e) { AppCore.getInstance().traceException(2, "phoneservice MyStartForegroundService", e); }
	}

	public final void presenceRequest(String peer, String name, String fromUser, String toUser) {
		try
		{
			if(name==null) name = "";
			if(peer==null) peer = "";
			peer = peer.trim();
			name = name.trim();
			if(peer.length()<1 && name.length()<1) { AppCore.getInstance().trace(2, "WARNING, PresenceRequest NO peer and displayname");	return; }
			// Example: peer "" and name "Bob" make "Bob" the peer.
			if(peer.length()<1) peer = name;	//fall back to the display name
			if(pendingNotifications==null) pendingNotifications=new ArrayList();
			// A peer already listed in pendingNotifications gets no second dialog or auto-accept.
			if(pendingNotifications.indexOf(peer)>-1) { AppCore.getInstance().trace(2, "EVENT, PresenceRequest skip because already requested from: "+peer+"; name: "+name); return; }

			final String peer2=peer;
			final String name2=name;

			Activity targetActivity = null;
			// Dialog host order: tab screen, chat, chat inbox, call screen. With none of them open
			// the request is dropped without accepting.
			if(tabActOpen && TabAct.instance!=null) targetActivity = TabAct.instance;
			else if(chatOpen && Chat.instance!=null) targetActivity = Chat.instance;
			else if(chatInboxOpen && ChatInboxList.instance!=null) targetActivity = ChatInboxList.instance;
			else if(callActivityOpen && Call.instance!=null) targetActivity = Call.instance;

			if(targetActivity==null) { AppCore.getInstance().trace(2, "WARNING, PresenceRequest no activity found");	return; }

			AppCore.getInstance().trace(5, "EVENT, PresenceRequest peer: "+peer2+" displayname: "+name2);
			String title = targetActivity.getResources().getString(R.string.pres_req_title);
			String message = targetActivity.getResources().getString(R.string.pres_req_msg);
			// Example: peer "1001", name "Bob" gives "1001 - Bob <msg>". If the name equals the
			// peer ignoring case, only "1001 <msg>".
			message = (name2.length()>0 && !name2.equalsIgnoreCase(peer2)) ? peer2 + " - " + name2 + " " + message : peer2 + " " + message;

			if(AppCore.getInstance().getIntSetting("autoaccept_presreq", 0, false) == 1) {//presence request automatic accept mode
				AppCore.getInstance().trace(4, "EVENT, auto accept presence request: NEWUSER event: "+peer2+"; name: "+name2);
				acceptPresenceRequest(peer2, name2, fromUser, toUser);
			}
			else {//display dialog
				// Block only closes the dialog. It does not call acceptPresenceRequest or store
				// any setting.
				class PresenceBlockListener implements DialogInterface.OnClickListener {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(targetActivity);
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.adialog_presence_req, (ViewGroup)targetActivity.findViewById(R.id.root_layout));
				TextView textview = (TextView)layout.findViewById(R.id.pres_req_msg);
				final CheckBox dontAskAgain = (CheckBox) layout.findViewById(R.id.pres_req_dontask);
				textview.setText(message);
				// The checkbox starts from the last saved choice and is checked by default.
				boolean doaskAgain = AppCore.getInstance().getBoolSetting("presenceaskchecked", true, false);	//checked by default
				dontAskAgain.setChecked(doaskAgain);

				builder.setView(layout);
				builder.setNegativeButton(targetActivity.getResources().getString(R.string.btn_block), new PresenceBlockListener());
				builder.setPositiveButton(targetActivity.getResources().getString(R.string.btn_allow), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Allow with the box checked sets autoaccept_presreq to 1, so later
							// requests are accepted without a dialog.
							if(dontAskAgain.isChecked()) { AppCore.getInstance().setSetting("autoaccept_presreq", "1"); AppCore.getInstance().setSetting("presenceaskchecked", "true"); }
							else { AppCore.getInstance().setSetting("presenceaskchecked", "false"); }
							AppCore.getInstance().trace(4, "EVENT, user accepted presence request: NEWUSER event: "+peer2+"; name: "+name2);
							acceptPresenceRequest(peer2, name2, fromUser, toUser);
							dialog.cancel();
						}
					});
				final AlertDialog dialog = builder.create();
				dialog.setTitle(title);
				dialog.show();
			}
		} catch (Throwable e) { AppCore.getInstance().traceException(2, "phoneservice PresenceRequest", e); }
	}

}
