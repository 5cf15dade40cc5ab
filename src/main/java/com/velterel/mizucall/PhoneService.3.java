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
import android.support.v4.media.b_2;
import android.widget.RemoteViews;

import androidx.appcompat.widget.h_2;

import app.tasks.AppConstants;

import app.ui.AppCore;

import app.util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

import p.f_2;

public class PhoneService extends Service {

	public static volatile boolean active;
	public static volatile boolean incomingCallWaiting;
	public static List<List<String>> cachedContactLists=new ArrayList<>();
	public static boolean batterySaverOn;
	public static boolean chatNotificationShown;
	public static int creditCheckInterval;
	public static volatile int connectionState;
	public static boolean backgroundMode;
	public static String lastCaller2;
	public static Bitmap notificationIcon;
	public static int chatNotificationState;
	public static long lastCheckTime2;
	public int attempts = 0;
	public String calledNumber = "";
	public long callFinishedTime = 0L;
	public String displayedStatus = "";
	public boolean callEnded = false;
	public int loopCount = 0;
	public long lastRestartTime2 = 0L;
	public int badgeCount = 0;
	public int chatErrorCount = 0;
		
	@SuppressLint("NewApi")
	public final void putCallNotifications(String lastCaller, String ringerID) {
		// debugErrLev records the last step reached for the error report. Numbers 22 and 23 repeat
		// across branches, so they do not always identify one branch.
		int debugErrLev = 0;
		try {
			// badgeCount rises only in the catch block, so after 21 caught failures this instance
			// posts no more call notifications.
			if (badgeCount > 20) {
				return;
			}
			AppCore.getInstance().log(5, "EVENT, phoneservice PutCallNotifications init " +lastCaller+" / "+ringerID);
			
			// When h_2.K equals "0", any shown call notification is hidden and nothing new is
			// posted.
			if (h_2.K.equals("0")){
				hideCallNotifications();
				return;
			}
			
			debugErrLev = 1;
			createNotificationChannel2(5, false);
			
			if (notificationIcon == null) {
				notificationIcon = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon);
			}
			
			debugErrLev = 2;
			String title, text;
			long whenTime=0;
			// The parameters only reach the log line. Each matching entry overwrites them, and
			// with no match nothing is posted. Every entry needs at least four items, or the read
			// throws and counts as a failure.
			attempts = 0;
			// the last entry with state "2" gives the caller shown in the notification
			for (int i=0; i < cachedContactLists.size(); i++) {
				if (cachedContactLists.get(i).get(3).equals("2")) {
					lastCaller=cachedContactLists.get(i).get(0);
					ringerID=cachedContactLists.get(i).get(1);
					whenTime=AppCore.parseLong(cachedContactLists.get(i).get(2), 0L);
					attempts++;
				}				
			}
			
			debugErrLev = 3;
			if (attempts > 0){
				AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications called");
				
				debugErrLev = 4;
				hidePhoneNotifications();
				// Set before the notification is built, so it stays true even if a later step
				// throws.
				batterySaverOn=true;

				debugErrLev = 5;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotificationManager!=null){
					// Cancels the one fixed id that notify reposts below, so only one missed-call
					// notification exists at a time.
					mNotificationManager.cancel(78230426);
				}
				debugErrLev = 6;
				String tickerText = getString(R.string.notification_missed_call);
				long when_for_Build=AppCore.currentTime();
				
				debugErrLev = 7;
				// With several matches only the count is shown, e.g. 3 gives "3 " plus the
				// missed-calls text and "..." as body.
				if (attempts > 1) {
					debugErrLev = 8;
					title = attempts + " " + getString(R.string.notification_missed_calls_text);
					text = "...";
				}
				else {
					debugErrLev = 9;
					title = getString(R.string.notification_missed_call_text);
					text = ringerID;
					// Prefixes the caller only when it is non-empty and differs from the id,
					// giving "name - id".
					if (lastCaller!=null && lastCaller.length()>0 && !lastCaller.equals(ringerID)) {
						text=lastCaller + " - " + text;
					}
				}
				debugErrLev = 10;
				// Written before notify, so the flag stays "true" even if building or posting
				// fails.
				AppCore.getInstance().putSetting("hasmissedcallnot", "true");

				Intent notificationIntent = new Intent(this, TabAct.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				notificationIntent.putExtra("tab", "callhistory");
				debugErrLev = 20;
				
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, AppConstants.getPendingIntentFlags());
				debugErrLev = 21;
				
				Notification notification;
				// Only API 27 and up take this branch; API 26 itself falls through to the compat
				// builder below.
				if (AppConstants.getApiLevel() > 26) { 
					
					AppCore.getInstance().log(3, "EVENT, phoneservice PutCallNotifications build for apilevel gte 26" );
					// new style
					debugErrLev = 22;
					Notification.Builder builder2 = new Notification.Builder(PhoneService.this, getNotChannelId(false));
					builder2.setContentTitle(title)
					       .setContentText(text)
					       .setAutoCancel(true)
					       .setChannelId(getNotChannelId(false))
					       .setWhen(System.currentTimeMillis())
					       .setSmallIcon(R.drawable.icon_not_missed_call)
					       .setSound(null)
					       .setLargeIcon(notificationIcon)
					       .setContentIntent(contentIntent)
					       .setPriority(Notification.PRIORITY_HIGH);
					 
					// setForegroundServiceBehavior exists only from API 31, so older devices must
					// skip the call.
					if (AppConstants.getApiLevel() >= 31) {
						builder2.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
					}

					notification = builder2.build();
					debugErrLev = 23;
				}
				
				else if (AppConstants.getApiLevel() < 16) {
					if (AppConstants.getApiLevel() >= 11){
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
						notification = new Notification(R.drawable.icon_not_missed_call, tickerText, when_for_Build);
						RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.call_notification);
						contentView.setImageViewResource(R.id.image, R.drawable.icon_not_missed_call);
						contentView.setTextViewText(R.id.text, title);
						contentView.setTextViewText(R.id.contact_info, text);
						// whenTime comes from the last matching entry, or 0 if its text does not
						// parse.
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
					f_2.d_2 builder = new f_2.d_2(PhoneService.this, getNotChannelId(false));
					builder.f(title);
					builder.e(text);
					builder.d(true);
					builder.r = getNotChannelId(false);
					long currentTimeMillis = System.currentTimeMillis();
					Notification baseNotification = builder.t;
					baseNotification.when = currentTimeMillis;
					baseNotification.icon = R.drawable.icon_not_missed_call;
					builder.j(null);
					builder.i(notificationIcon);
					builder.f = contentIntent;
					builder.j = 1;
					
					notification = builder.b();
					debugErrLev = 23;
				}

				// Applied after every branch builds, so all API levels get auto-cancel and a red
				// LED lit 300 ms, off 1500 ms. From API 26 the channel's own settings govern
				// lights.
				notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = 0xFFFF0000;
				notification.ledOnMS = 300;
				notification.ledOffMS = 1500;
				
				debugErrLev = 29;
				mNotificationManager.notify(78230426, notification);
			}
		} catch (Throwable error) {
			badgeCount++;
			AppCore core = AppCore.getInstance();
			ErrorReporter.report(debugErrLev, b_2.c("phoneservice PutCallNotifications ("), ")", core, 3, error);
		}
	}

	@SuppressLint("NewApi")
	public final void putChatNotifications(String tofrom, String answer) {
		// As above, 6, 24 and 25 repeat across branches.
		int debugErrLev = 0;
		
		try{
			// chatErrorCount rises only in the catch block, so after 21 caught failures this
			// instance posts no more chat notifications.
			if (chatErrorCount > 20) {
				return;
			}
			
			if (h_2.K.equals("0")){
				return;
			}
			
			AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications called");
			debugErrLev = 1;
			createNotificationChannel2(5, false);

			if (notificationIcon == null) {
				notificationIcon = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon); 
			} 

			debugErrLev = 2;
			String when=AppCore.formatDate(AppCore.currentTime());

			debugErrLev = 3;
			String fromname=Call.getContactName(tofrom, true);

			debugErrLev = 4;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (mNotificationManager!=null){
				// Same fixed id as the notify below, so each chat notification replaces the
				// previous one.
				mNotificationManager.cancel(23784985);
			}
			
			debugErrLev = 6;
			String contentText;
			String tickerText;
			
			String title, text;	
			
			// Nulls become empty strings so the length and equality checks below cannot throw.
			if (fromname==null) fromname="";
			if (tofrom==null) tofrom="";
			
			String userChatID="";
			
			if (chatNotificationState<=1){//tovabbi uzeneteknel csak count notification
				userChatID=fromname;
				
				if (fromname.length() > 0)
					userChatID=fromname;
				
				// The id is appended unless it equals the name ignoring case: name "N" and id "5"
				// give "N, 5"; with no name just "5".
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
				contentText = answer;
			}
				
			debugErrLev = 10;
			long now=AppCore.currentTime();
			AppCore.getInstance().putSetting("hasmissedchatnot","true");
			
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
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, AppConstants.getPendingIntentFlags());
			
			Notification notification;
			if (AppConstants.getApiLevel() > 26) {
				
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
				if (AppConstants.getApiLevel() >= 31) {
					builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
				}
				notification = builder.build();
				debugErrLev = 25;
			}
			else if (AppConstants.getApiLevel() < 16) {
				if (AppConstants.getApiLevel() >= 11){
					AppCore.getInstance().log(3, "EVENT, phoneservice PutChatNotifications build for apilevel gte 11");
					// 4.0 style
					debugErrLev = 26;
		
					// Below API 16 the body text is userChatID, not the message passed in as
					// answer.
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
				f_2.d_2 builder = new f_2.d_2(PhoneService.this, getNotChannelId(false));
				builder.f(title);
				builder.e(contentText);
				builder.d(true);
				builder.r = getNotChannelId(false);
				long currentTimeMillis = System.currentTimeMillis();
				Notification baseNotification = builder.t;
				baseNotification.when = currentTimeMillis;
				baseNotification.icon = R.drawable.icon_not_missed_chat;
				builder.i(notificationIcon);
				builder.f = contentIntent;
				builder.j = 1;
				builder.j(null);
				notification = builder.b();
				debugErrLev = 25;
			}
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = 0xFFFF0000;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1500;

			debugErrLev = 31;
			mNotificationManager.notify(23784985, notification);
			
			debugErrLev = 32;
			hidePhoneNotifications();
			// Set only after notify returns, so a failed post leaves the next chat in
			// sender-and-message mode.
			chatNotificationShown=true;
		} catch (Throwable error) {
			chatErrorCount++;
			AppCore core = AppCore.getInstance();
			ErrorReporter.report(debugErrLev, b_2.c("phoneservice PutChatNotifications ("), ")", core, 3, error);
		}
	}

}
