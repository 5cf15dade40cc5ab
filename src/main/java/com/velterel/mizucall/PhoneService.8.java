package com.velterel.mizucall;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import app.tasks.AppConstants;
import app.tasks.SipSession;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.ui.AppCore;
import app.ui.LogHandler;

/**
 * Background service that parses stack notifications. The static fields hold process-wide call and
 * UI state that the activities read and set.
 */
public class PhoneService extends Service
{
	public static volatile boolean appWakeLocked;
	public static String accountUser = "";
	public static volatile boolean appIsVisible;
	public static volatile boolean contactsActivityVisible;
	public static volatile boolean treatTabletLikeMobile;
	public static volatile boolean chatActivityVisible;
	public static volatile boolean recording;
	public static volatile boolean contactsUpdated;
	public static volatile boolean holdStatus;
	public static volatile boolean conferenceActive;
	public static volatile boolean inCall;
	public static volatile boolean transferOptionAvailable;
	public static volatile boolean callScreenVisible;
	public static volatile boolean netInfoChanged;
	public static volatile boolean callActivityVisible;
	public static int mediaSessionId;
	public static List<List<String>> cachedContactLists = new ArrayList<>();
	public static String redialTryNumber;
	public static volatile boolean callLogDirty;
	public static long callStartMillis;
	public static boolean handledFromNotification;
	public static boolean incomingCallActive;
	public static boolean callConnected;
	public static boolean speakingStarted;
	public static boolean callFinished;
	public static boolean notificationsSuppressed;
	public static boolean notificationsDisabled;
	public static String creditText;
	public static String callPeerText;
	public static String callDirection;
	public static long lastWakeTime;
	public static boolean callRedialWillFail;
	public static String lastDialedNumber;
	public static boolean creditReceived;
	public static int callEndCode;
	public static int creditCheckInterval;
	public static volatile int connectionState;
	public static int finishState;
	public static boolean natTraversal;
	public static long lastIncomingTime;
	public static long lastLaunchTime;
	public static String lastCaller2;
	public static boolean ringtoneActive;
	public static long answerWaitTime;
	public static boolean videoCall;
	public static boolean keepAwake;
	public static boolean batteryOptimized;
	public static boolean notificationIgnored;
	public static boolean loopActive;
	public static boolean channelCreatePending;
	public static boolean callLogUpdated;
	public static boolean newUserNotification;
	public static String lastCallerId;
	public static String displayName;
	public static String authUser;
	public static String authPassword;
	public static int serviceMode;
	public static int incomingLine;
	public static String apiCallTarget;
	public static long apiCallSince;
	public static HashMap<Integer, List<String>> callInfoById;
	public static int conferenceId;
	public static Bitmap notifIcon;
	public static long presenceCheckTime;
	public int loopCount = 0;
	public boolean ready = false;
	public boolean isPaused = false;
	public String callNumber = "";
	public boolean callLogRefreshNeeded = false;
	public boolean contactsRefreshNeeded = false;
	public boolean historyRefreshNeeded = false;
	public boolean statusRefreshNeeded = false;
	public boolean callClosed = false;
	public boolean incomingCallPending = false;
	public long callFinishTime = 0L;
	public String lastSipStatus = "";
	/**
	 * -5 means no line yet. The parsing below uses the same value as its default.
	 */
	public int lastStatusLine = -5;
	public String lastEventText = "";
	public String lastEventType = "";
	public int lastEventLine = -5;
	public String lastErrorText = "";
	public boolean callInProgress = false;
	public int activeLines = 0;
	public boolean firstStart = true;
	public int checkIntervalSec = 600;
	public long lastCheckTime = 0L;
	public int retryCount = 0;
	public int restartCount = 0;
	public int registerFailCount = 0;
	public int networkChangeCount = 0;
	public int tickCount = 0;
	public int errorCount = 0;
	public boolean canRestart = true;
	public boolean restartPending = false;
	public int pollCount = 0;
	public String lastNotificationText = "";
	public SipStack stackInstance = null;
	public volatile LogHandler logHandler = null;
	public boolean stackStarting = false;
	public int registerAttempts = 0;
	public String lastCdrId = "";
	public String lastCallId = "";
	public int pendingCommands = 0;
	public int ringingCallCount = 0;
	public long lastPollTime = 0L;
	public boolean wakeLockHeld = false;
	public long lastRestartTime = 0L;
	public long lastNetworkCheck = 0L;
	public int lastSipErrorCode = -1;
	public Handler handler = null;
	public boolean foregroundStarted = false;
	public long restartNotBefore = 0L;
	public PowerManager powerManager = null;
	public boolean screenWasOn = false;
	public long lastCdrTime = 0L;
	public String notifyType = "";
	public String callStateText = "";
	public String notificationText = "";
	public boolean stopRequested = false;
	public long lastStopTime = 0L;
	public String lastToastText = "";

	/**
	 * Parses one notification line from the SIP stack and updates the shared call, chat and status
	 * state. The checks are not exclusive, because most of them match a substring anywhere in the
	 * text, so one line can run several blocks. A matching block that sees "error" or "warning"
	 * returns at once and skips everything after it. Every throwable is caught and logged, and
	 * stage records the last step reached so the log shows where parsing stopped.
	 */
	public final void processNotifications(String notification)
	{
		int stage = 0;
		try
		{
			if (notification == null || notification.length() < 1) return;
			String s0 = notification.trim();
			// 15 is the length of "WPNOTIFICATION,". The prefix is removed only when it is at the
			// very start.
			if(s0.indexOf("WPNOTIFICATION,") == 0) s0 = s0.substring(15);

			// 8 is the length of ",NEOL \r\n" and 5 the length of ",NEOL". The longer form is
			// checked first.
			if(s0.endsWith(",NEOL \r\n"))
			{
				s0 = s0.substring(0,s0.length()-8);
			}
			if(s0.endsWith(",NEOL"))
			{
				s0 = s0.substring(0,s0.length()-5);
			}
			//remove last comma
			String tmpStr = s0;
			if(s0.charAt(s0.length()-1) == ',')
			{
				tmpStr = s0.substring(0,s0.length()-1);
			}

			// A close marker ends processing with no state change.
			if(tmpStr.equals("CLOSEDATA98222") || tmpStr.equals("CLOSEDATA98222\r\n")) return;

			notificationText = tmpStr.trim();
			// handled only suppresses the "ignore notification" log lines further down. It never
			// stops the later blocks from running.
			boolean handled = false;
			try
			{
				if(notificationText.indexOf("Loading application") >= 0)
				{
					if(!AppCore.getInstance().getConfigValue("register").equals("0") && !getSettings().isOfflineMode())
					{
						AppCore.getInstance().log(1,"STATUS,-1,Connecting...");
					}
				}

				if(notificationText.indexOf("SERVERCONTACTS") >= 0)
				{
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

			}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications servercontacts",e); handled = false;}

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
				}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications BLF",e);}
			}

			// ANSWER counts only if it appears within the first 30 characters, so the word deeper
			// inside a message body does not trigger this block.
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

					// A result is queued only together with its request, so entry n of
					// answerResults and entry n of answerRequests always belong to the same
					// answer.
					fpos = notificationText.indexOf("REQUEST:");
					if(fpos > 0)
					{
						stage = 3;
						String jr = notificationText.substring(fpos+8).trim();
						stage = 4;
						notificationText = notificationText.substring(0,fpos).trim();

						stage = 5;
						if(notificationText.charAt(notificationText.length()-1) == ',')
						{
							stage = 6;
							notificationText = notificationText.substring(0,notificationText.length()-1);
						}
						stage = 7;
						// Removes the ",EOFANSWER" terminator from the request text.
						fpos = jr.indexOf(",EOFANSWER");
						if(fpos > 0)
						{
							stage = 8;
							jr = jr.substring(0,fpos).trim();
						}

						stage = 9;
						// pending answers are queued as "#[_]#" separated lists
						synchronized(AppCore.answerResults)
						{
							if(AppCore.answerResults == null) {AppCore.answerResults = "";  }
							if(AppCore.answerRequests == null) {AppCore.answerRequests = "";   }
							if(AppCore.answerResults.length() > 0) {AppCore.answerResults = AppCore.answerResults+"#[_]#";  }
							if(AppCore.answerRequests.length() > 0) {AppCore.answerRequests = AppCore.answerRequests+"#[_]#";  }
							AppCore.answerResults += notificationText;
							AppCore.answerRequests += jr;
						}
					}
				}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications req answer ("+Integer.toString(stage)+") ",e);}
			}

			if(notificationText.indexOf("CHATCOMPOSING") >= 0)
			{
				if((notificationText.toLowerCase().indexOf("error") >= 0) || (notificationText.toLowerCase().indexOf("warning") >= 0))
				{
					AppCore.getInstance().log(2,"EVENT, phoneservice CHATCOMPOSING: "+notificationText);
					return;
				}

				int cstat=0;
				String partyName = "";

				//CHATCOMPOSING,0,party,statcode
				String[] elements = notificationText.split(",");
				if(elements == null || elements.length < 4)
				{
					AppCore.getInstance().log(2,"ERROR, phoneservice CHATCOMPOSING_2: "+notificationText);
					return;
				}
				if(elements[1] != null && AppCore.isNumeric(elements[1].trim())) cstat = AppCore.parseInt(elements[1].trim(), 0);
				if(elements[2] != null) partyName = elements[2].trim();
				if(elements[3] != null && AppCore.isNumeric(elements[3].trim())) cstat = AppCore.parseInt(elements[3].trim(), cstat);
				else cstat = 0;

				if(cstat == 1 && chatActivityVisible && Chat.instance != null)
				{
					String composingText = partyName+" "+getResources().getString(R.string.composing)+"...";
					AppCore.getInstance().log(3,"EVENT, "+composingText);
					Chat.instance.showStatus(composingText, "EVENT");
				}
				handled = true;
			}

			if(notificationText.indexOf("CHATREPORT") >= 0)
			{
				String[] elements = notificationText.split(",");

				// Needs at least 7 fields: 2 party, 3 conversation id, 6 status code.
				if(elements != null && elements.length > 6)
				{
					String internalParty = elements[2];
					String conversationID = elements[3];
					String statusCode2 = elements[6];

					String filename = "chata___"+accountUser+"___"+internalParty.trim()+".txt";

					// The party name becomes part of a history file name, so names holding '/' or
					// '\' are rejected.
					if(internalParty.length() > 0 && internalParty.indexOf('/') < 0 && internalParty.indexOf('\\') < 0 && conversationID != null && conversationID.length() > 0 && statusCode2 != null && statusCode2.length() > 0)
					{
						statusCode2 = statusCode2.toLowerCase();
						boolean refreshChat = false;
						if(chatActivityVisible && Chat.activePeer != null && Chat.activePeer.equalsIgnoreCase(internalParty) && Chat.messages != null && Chat.messages.size() > 0)
						{
							//the chat with this party is open: update the loaded messages
							for(int i = Chat.messages.size()-1; i >= 0; i--)
							{
								String deliveryStatusConversationID = Chat.messages.get(i).get(2);

								if(deliveryStatusConversationID != null && deliveryStatusConversationID.length() >= 1
										&& AppCore.getInstance().decodeValue(deliveryStatusConversationID).toLowerCase().indexOf(statusCode2) == 0)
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
							// When the chat is not open, the history file is used, falling back to
							// the "_new" file. With neither present, nothing is updated.
							if(AppCore.fileExists(filename))
							{
								deliveryStatus = AppCore.readHistoryFile(13,filename);
							}else if(AppCore.fileExists(filename+"_new"))
							{
								deliveryStatus = AppCore.readHistoryFile(13,filename+"_new");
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
											&& AppCore.getInstance().decodeValue(deliveryStatusConversationID).toLowerCase().indexOf(statusCode2) == 0)
									{
										deliveryStatus.get(i).set(4, conversationID);

										if(chatActivityVisible && Chat.instance != null && Chat.activePeer != null && Chat.activePeer.equalsIgnoreCase(internalParty))  //active chat conversation with this party
										{
											AppCore.updateHistoryFile(deliveryStatus, filename,true,false);
											Chat.messages = AppCore.readHistoryFile(14,filename);
											refreshChat = true;
										}
										else
										{
											AppCore.updateHistoryFile(deliveryStatus, filename,true,true);
										}

										break;
									}
								}
							}
						}

						// refreshChat is set only where Chat.instance was checked non-null.
						if(refreshChat) Chat.instance.refreshMessages();
					}
				}
				handled = true;
			}

			// Handled only while registration is enabled. The text after the first comma must hold
			// a login and a name. Two more fields are optional and default to empty.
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
						String string1 = "";
						int idx = notificationText.indexOf(",") ;
						if(idx > 0)
						{
							stage = 62;
							string1 = notificationText.substring(idx+1, notificationText.length()).trim();
						}

						stage = 63;
						String[] elements = string1.split(",");
						if(elements == null || elements.length < 2)
						{
							AppCore.getInstance().log(2,"ERROR, phoneservice NEWUSER_2: "+notificationText);
							return;
						}

						stage = 64;
						String newUserLogin = elements[0];
						String newUserPlainName = elements[1];
						String newUserPlainNumber = "";
						if(elements.length > 2) newUserPlainNumber = elements[2];
						String newUserPlainNumber2 = "";
						if(elements.length > 3) newUserPlainNumber2 = elements[3];
						lastCallerId = newUserLogin;
						displayName = newUserPlainName;
						authUser = newUserPlainNumber;
						authPassword = newUserPlainNumber2;
						newUserNotification = true;
					}
				}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications presence NEWUSER ("+Integer.toString(stage)+") ",e);}
				handled = true;
			}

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
						String string1 = "";
						int idx = notificationText.indexOf(",") ;
						if(idx > 0)
						{
							stage = 62;
							string1 = notificationText.substring(idx+1, notificationText.length()).trim();
						}

						stage = 63;
						String[] elements = string1.split(",");
						if(elements == null || elements.length < 2)
						{
							AppCore.getInstance().log(2,"ERROR, phoneservice presence_2: "+notificationText);
							return;
						}

						stage = 64;
						String phoneNo = elements[0];
						String presence = "";
						// Field 2 wins over field 1. "PRESENCE,1001,x,Away" gives "away", and
						// "PRESENCE,1001,online" gives "online".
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
				}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications presence ("+Integer.toString(stage)+") ",e);}
				handled = true;
			}

			try
			{
				// notifyType and callStateText are reset on every call so that values from the
				// previous notification never leak into this one.
				notifyType = "";
				callStateText = "";
				stage = 81;
				// A leading "[...]" tag is removed before the type is read.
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
				// A line without a comma, or one that starts with a comma, becomes an EVENT with
				// the whole text kept.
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
				// Whitelist of known types. An unknown type is logged and dropped here, so every
				// later block (CDR, STATUS, CHAT, popups) ignores it; a new notification type must
				// be added to this list.
				if(!notifyType.equals("STATUS") && !notifyType.equals("CDR") && !notifyType.equals("CHAT") && !notifyType.equals("SUBSCRIBE") && !notifyType.equals("NOTIFY") && !notifyType.equals("EVENT") && !notifyType.equals("ERROR") && !notifyType.equals("WARNING") && !notifyType.equals("POPUP") && !notifyType.equals("CREDIT") && !notifyType.equals("REGISTER") && !notifyType.equals("RATING") && !notifyType.equals("MWI") && !notifyType.equals("START") && !notifyType.equals("STOP") && !notifyType.equals("ANSWER") && !notifyType.equals("PRESENCE") && !notifyType.equals("VREC") && !notifyType.equals("SERVERCONTACTS") && !notifyType.equals("NEWUSER") && !notifyType.equals("INFO") && !notifyType.equals("CHATREPORT") && !notifyType.equals("LINE") && !notifyType.equals("CHATCOMPOSING") && !notifyType.equals("GROUP") && !notifyType.equals("SERVERCONTACTS") && !notifyType.equals("LICKEY"))
				{
					AppCore.getInstance().log(5, "WARNING, unknown notification a: "+tmpStr);
					return;
				}
				stage = 87;

				if(notifyType.equals("GROUP") && notificationText.toLowerCase().indexOf("error") < 0)
				{
					try
					{
						String[] elements = notificationText.split(",");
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
								if(AppCore.getInstance().isLightTheme(Call.instance))
								{
									Call.instance.contactImage.setImageResource(R.drawable.default_contact_conf_black);
								}
								else
								{
									Call.instance.contactImage.setImageResource(R.drawable.default_contact_conf_white);
								}
							}
						}
					}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications handle group conference",e);	}
					handled = true;
				}

				if(notifyType.equals("VREC"))
				{
					String[] elements = notificationText.split(",");
					if(elements != null && elements.length >= 4)
					{
						String callRecordName = elements[3];

						if(callRecordName == null) callRecordName = "";
						callRecordName = callRecordName.trim();

						AppCore.getInstance().log(2,"EVENT, ProcessNotifications received call recording filename: "+callRecordName);

						if(cachedContactLists != null && cachedContactLists.size() > 0 && callRecordName.length() > 0)
						{
							cachedContactLists.get(0).set(5,callRecordName);
							callLogDirty = true;
						}
					}
					else
					{
						AppCore.getInstance().log(2,"ERROR, ProcessNotifications invalid call recording notification: "+notificationText);
					}
					handled = true;
				}

				// Once serviceMode is 10, LICKEY lines no longer change it. A non-numeric value
				// keeps the current mode.
				if(notifyType.equals("LICKEY") && serviceMode != 10)
				{
					try
					{
						String[] elements = notificationText.split(",");
						if(elements != null && elements.length >= 1)
						{
							serviceMode = AppCore.parseInt(elements[0], serviceMode);
						}
						else
						{
							AppCore.getInstance().log(2,"ERROR, ProcessNotifications invalid lickey notification: "+notificationText);
						}
					}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications presence LICKEY (87) ",e);}
				}

				if(notifyType.equals("CREDIT"))
				{
					stage = 88;
					creditReceived = true;

					String creditValue = notificationText;
					// For this build variant, a text such as "12.50 x Currency=EUR" is reduced to
					// "12.50 EUR", and creditText becomes " 12.50 EUR".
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

				// Drops one more field and takes the next as the state. For
				// "STATUS,1,Ringing,5551234,..." the type step leaves "1,Ringing,5551234,...",
				// this step drops the line number "1", and callStateText becomes "Ringing" with
				// the rest left in notificationText.
				stage = 89;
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
				// A "(" at index 0 is kept. Only trailing details are cut.
				fpos=callStateText.indexOf("(");
				if(fpos > 0)
				{
					stage = 93;
					callStateText = callStateText.substring(0,fpos).trim();
				}

				stage = 94;
				// An empty state or empty remaining text ends processing here, so CDR, STATUS and
				// CHAT handling are skipped for such lines.
				if(callStateText.length() < 1)
				{
					if(!handled) AppCore.getInstance().log(5, "EVENT, ignore notification b: "+tmpStr+" / "+notificationText+" / "+notifyType+" / "+callStateText);
					return;
				}

				if(notificationText.length() < 1)
				{
					if(!handled) AppCore.getInstance().log(5, "EVENT, ignore notification c: "+tmpStr+" / "+notificationText+" / "+notifyType+" / "+callStateText);
					return;
				}
				stage = 95;
			}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications more processing ("+Integer.toString(stage)+") ",e);}

			// CDR fields are read from the full line: 1 status, 2 peer, 7 duration in ms, 9 a
			// message that is logged, and 10 the conversation id, which is optional.
			if(notifyType.equals("CDR"))
			{
				try
				{
					stage = 110;
					AppCore.getInstance().logMessage("EVENT, phoneservice CDR received: "+tmpStr, 5);

					if(tmpStr.indexOf(",") > 0)
					{
						stage = 112;
						String[] elements = tmpStr.split(",");

						stage = 113;
						String conversationId = "";
						if(elements.length > 10) conversationId = elements[10];
						if(conversationId == null) conversationId = "";

						AppCore.getInstance().logMessage("EVENT, "+elements[9], 1);

						String callerNumber = elements[2].trim();
						if(callerNumber == null) callerNumber = "";
						// While the stack is active, "user@domain" is cut to "user".
						if(isStackActive() && callerNumber.indexOf("@") > 0) callerNumber = callerNumber.substring(0, callerNumber.indexOf("@"));

						stage = 114;
						// The same conversation id arriving again within 3000 ms of the previous
						// CDR is skipped, so one call is not logged twice.
						if(lastCdrTime != 0 && (AppConstants.currentTimeMillis() - lastCdrTime) < 3000 && lastCdrId.length() > 0 && conversationId.length() > 0 && conversationId.equalsIgnoreCase(lastCdrId))
						{
							AppCore.getInstance().log(4,"EVENT, skip CDR, because it's same as the last one: "+conversationId);
							return;
						}

						lastCdrTime = AppConstants.currentTimeMillis();
						String durationMillisStr = elements[7];
						lastCdrId = conversationId;

						// Rounds milliseconds to the nearest second: 1499 gives 1, 1500 gives 2.
						long callDurationSec = (AppCore.parseInt(elements[7], 0) + 500) / 1000;

						if(ringtoneActive && treatTabletLikeMobile && Call.instance != null)
						{
							SipStack stack = stackInstance;
							if(stack != null)
							{
								String n2 = stack.getLastEvent();
								if(n2 != null && n2.length() > 0) Call.instance.showStatus(n2, "EVENT",2);
							}
						}

						int callStatus = AppCore.parseInt(elements[1], -1);
						// incomingCallPending is set by the incoming ringing path. Incoming CDRs
						// under 1 s that were not handled from a notification are logged with type
						// "2", other incoming ones with "1", and all others with "0". The flag and
						// handledFromNotification are consumed here.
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
							int successfulCalls = AppCore.getInstance().getIntSetting("successfulcalls", 0) + 1;
							AppCore.getInstance().saveSetting("successfulcalls", Integer.toString(successfulCalls));

							AppCore.getInstance().saveSetting("lastcallsucceded", "true");
						}
						else
						{
							AppCore.getInstance().saveSetting("lastcallsucceded", "false");
						}
						stage = 122;
					}
				}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice CDR and save to call history ("+Integer.toString(stage)+") ",e);}
			}

			if(tmpStr.indexOf("VIDEO_REMOTE") >= 0)
			{
				Call call = Call.instance;
				if(call != null)
				{
					stage = 150;
					try
					{
						call.onVideoRemote();
					}catch(Throwable e){AppCore.getInstance().logError(2,"ERROR, ProcessNotifications, vd1"+tmpStr,e);}
				}
			}

			if(tmpStr.indexOf("VIDEO_CLOSE") >= 0 ||
			tmpStr.indexOf("VIDEO,STOP") >= 0)
			{
				Call call = Call.instance;
				if(call != null)
				{
					stage = 151;
					try
					{
						call.onVideoClose();
					}catch(Throwable e){AppCore.getInstance().logError(2,"ERROR, ProcessNotifications, vd2"+tmpStr,e);}
				}
			}

			// The line number comes from field 1 of tmpStr, because notificationText has already
			// lost that field.
			if(notifyType.equals("STATUS"))
			{
				int callConnectionLine;
				//try to get current line for CallConnect
				try
				{
					String[] elements = tmpStr.split(",");
					if(elements != null && elements.length > 1 && AppCore.isNumeric(elements[1]))
					{
						callConnectionLine = AppCore.parseInt(elements[1],-1);
					}
					else
					{
						callConnectionLine = -1;
					}
				}catch(Throwable e){AppCore.getInstance().logError(2,"ERROR, ProcessNotifications, get current line CallConnect"+tmpStr,e); callConnectionLine = -1;}

				try
				{
					// Line numbers below 1 are treated as invalid: no status is shown and no line
					// is updated.
					if(Call.instance != null && callConnectionLine > 0) Call.instance.showStatus(callStateText, "EVENT",12);

					if(callStateText.equals("CallConnect"))
					{
						String[] params = notificationText.split(",");

						if(callConnectionLine < 1) AppCore.getInstance().log(2,"ERROR, ProcessNotifications, CallConnect: invalid line");
						else
						{
							if(callInfoById != null && callInfoById.get(callConnectionLine) != null && callInfoById.get(callConnectionLine).size() > 5)
							{
								//store connect time
								callInfoById.get(callConnectionLine).set(3, Long.toString(AppCore.now()));
							}

							if(Call.instance != null) Call.instance.updateLine(callConnectionLine, false);
						}
					}

					if(callStateText.equals("CallDisconnect"))
					{
						String[] params = notificationText.split(",");

						// Decrements ringingCallCount without letting it go below zero.
						if(ringingCallCount > 0)
						{
							ringingCallCount--;
						}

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
								callInfoById.get(callConnectionLine).set(4, Long.toString(AppCore.now()));
							}

							if(Call.instance != null) Call.instance.updateLine(callConnectionLine, false);
						}

						if(treatTabletLikeMobile && Call.instance != null && Call.instance.getCallCount() < 1 && Call.instance.controlsPanel != null && Call.instance.controlsPanel.getVisibility() == View.VISIBLE)
						{
							Call.instance.controlsPanel.setVisibility(View.INVISIBLE);
						}
						hideCallNotifications();
					}

					if(callStateText.equals("Call Finished"))
					{
						stage = 152;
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
						if(!notificationsDisabled && !notificationsSuppressed) putPhoneNotifications(accountUser);
						callPeerText = "";
						callEndCode = 11950;
						lastNotificationText = "";
						isPaused = false;
						stage = 155;
					}

					if(callStateText.equals("Finished"))
					{
						if(callClosed && !handledFromNotification)
						{
							stage = 160;
							if(Call.instance != null) Call.instance.closeCall();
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
						String tmpStr2 = tmpStr.replace(" ", "") ;
						ringtoneActive = true;

						apiCallSince = -1;
						apiCallTarget = "";

						String[] elements = notificationText.split(",");
						if(elements == null || elements.length < 3)
						{
							AppCore.getInstance().log(3,"EVENT, ProcessNotifications, skip ringing event, because not enough parameters: "+notificationText);
							return;
						}

						incomingLine = callConnectionLine;
						String callId = elements[4];

						// A call id seen in the previous ringing event counts as a duplicate. Only
						// the "Ringing" status is shown again, and the counters, call info and
						// activity launch are left alone.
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

						lastWakeTime = AppCore.now();

						if(elements[0] == null) elements[0] = "";

						stage = 163;
						callNumber = elements[0].trim();

						AppCore.getInstance().setLastNumber(callNumber);

						if(callConnectionLine > 0 && callNumber != null && callNumber.length() > 0)
						{
							String p9 = elements[3];
							if(p9 == null) p9 = "";
							p9 = p9.trim();

							if(p9.length() < 1 || p9.equals(callNumber)) p9 = Call.getDisplayName(callNumber, true);

							if(callInfoById == null) callInfoById = new HashMap<Integer, List<String>>();

							List<String> callInfo = new ArrayList<String>();
							// Per-line call record: 0 number, 1 direction, 2 start time, 3 connect
							// time, 4 disconnect time (both "-1" until set), 5 empty, 6 call id, 7
							// and 8 "true", 9 display name. Its 10 entries satisfy the size > 5
							// checks made before indexes 3 and 4 are written.
							callInfo.add(0,callNumber);callInfo.add(1,elements[2]);callInfo.add(2,Long.toString(AppCore.now()));callInfo.add(3,"-1");callInfo.add(4,"-1");callInfo.add(5, "");callInfo.add(6, callId);callInfo.add(7, "true");callInfo.add(8, "true");callInfo.add(9, p9);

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

						// Only direction "2" runs the incoming path. The space-stripped line must
						// also differ from lastNotificationText, which is filled from the first
						// ringing line and cleared on Speaking or Finished, so a repeated
						// identical ringing line does not start the incoming handling twice.
						if(direction != null && direction.equals("2") && !tmpStr2.equals(lastNotificationText))
						{
							callDirection = "incomming";

							if(incomingCallActive && Call.instance != null && (Call.instance.incomingPanel != null) && (Call.instance.incomingPanel.getVisibility() == View.GONE))
							{
								if(Call.instance.callPanel != null && Call.instance.controlsPanel != null)
								{
									Call.instance.callPanel.setVisibility(View.GONE);
									Call.instance.incomingPanel.setVisibility(View.VISIBLE );
									Call.instance.controlsPanel.setVisibility(View.GONE);
								}
							}

							// 10800000 ms is 3 hours. A null stack is reported only when no
							// service restart is recorded, the last one was at least 3 hours ago,
							// or the clock went backwards.
							if(stackInstance == null && (AppCore.getInstance().lastServiceRestart == 0 || AppConstants.currentTimeMillis() - AppCore.getInstance().lastServiceRestart >= 10800000L || AppConstants.currentTimeMillis() - AppCore.getInstance().lastServiceRestart < 0))
							{
								AppCore.getInstance().log(2, "ERROR,phoneservice process incoming call, SipStack is NULL, probably not started");
							}

							if(callScreenVisible)
							{
								AppCore.getInstance().log(4, "call ignored because WebRTC webphone is running and handling calls: "+callNumber);
								stackInstance.ignoreCall(-1);
								return;
							}

							answerWaitTime = 0;

							// These three flags come from notification actions and are consumed
							// once. Whatever branch runs, they are all cleared below before the
							// next incoming call.
							if(keepAwake)
							{
								AppCore.getInstance().log(4, "call accepted because user clicked on notification: "+callNumber);
								handledFromNotification = true;
								stackInstance.acceptCall(-1);
								if(Call.instance != null) Call.instance.answerCall();
							}
							else if(batteryOptimized)
							{
								AppCore.getInstance().log(4, "call rejected because user clicked on notification: "+callNumber);
								handledFromNotification = true;
								stackInstance.rejectCall(-1);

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
							else if(notificationIgnored)
							{
								AppCore.getInstance().log(4, "call ignored because user clicked on notification: "+callNumber);
								handledFromNotification = true;
								stackInstance.ignoreCall(-1);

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
							keepAwake = false;
							batteryOptimized = false;
							notificationIgnored = false;

							hideCallNotifications();

							stage = 168;
							String n2 = Call.normalizeNumber(callNumber);
							// Blocked callers are hung up before the call screen is launched or
							// the call is stored as pending, so they leave no incoming state
							// behind.
							if(n2 != null && n2.length() > 0 && AppCore.getInstance().isBlocked(n2))
							{
								ringtoneActive = false;
								stage = 169;
								stackInstance.hangup(-1, "Blocked caller");
								AppCore.getInstance().log(4, "call dropped because blocked contact: "+callNumber );
								return;
							}

							//incoming calls disabled here
							stage = 170;
							// A "callreceiver" setting of 0 drops every incoming call. The default
							// of 1 accepts them.
							if(AppCore.getInstance().getIntSetting("callreceiver", 1) == 0)
							{
								ringtoneActive = false;
								stage = 171;
								stackInstance.hangup(-1, "Incoming calls disabled");
								AppCore.getInstance().log(4,"call dropped because incoming calls are disabled: "+callNumber);
								return;
							}

							stage = 172;
							AppCore.getInstance().log(4,"EVENT, phoneservice ProcessNotifications received incoming call, starting Call activity");
							int videoCallback = AppCore.getInstance().getIntSetting("callbackonincomingvideo", -1);
							// Any value other than 0, including the default -1, enables the video
							// recall check.
							if(videoCallback != 0)
							{
								stage = 173;
								if(AppCore.getInstance().isVideoEnabled())
								{
									stage = 174;
									if(stackInstance == null)
									{
										if(AppCore.getInstance().lastServiceRestart == 0 || AppConstants.currentTimeMillis() - AppCore.getInstance().lastServiceRestart >= 10800000L || AppConstants.currentTimeMillis() - AppCore.getInstance().lastServiceRestart < 0)
										{
											AppCore.getInstance().log(2,"WARNING,sipstack is null on incoming video call");
										}
									}
									else
									{
										stackInstance.isVideoCall();
										AppCore.getInstance().log(2,"EVENT, Incoming call, isvideocall: "+Boolean.toString(false));

										String[] videoElements = notificationText.split(",");
										// Field 11 equal to "1" asks for a video recall. The call
										// is hung up with the auto-recall header added first, and
										// the recall runs 700 ms later on a new Handler.
										if(videoElements != null && videoElements.length > 11 && videoElements[11] != null && videoElements[11].equals("1"))
										{
											AppCore.getInstance().log(2,"EVENT, Incoming call, recall with video");

											stage = 175;
											stackInstance.addHeader(-1, "X-Autorecall: yes");
											stage = 176;
											stackInstance.hangup(-1, "recall with video");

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

							// Marks the incoming call as pending. The CDR block relies on
							// incomingCallPending to store the call as incoming rather than
							// outgoing.
							stage = 178;
							callClosed = true;
							incomingCallPending = true;
							incomingCallActive = true;
							callConnected = false;
							speakingStarted = false;

							stage = 179;
							setProfileHeaders(callConnectionLine);
							AppCore.getInstance().saveSetting("redial", callNumber);
							AppCore.getInstance().saveSetting("lastincalltime", Long.toString(AppConstants.currentTimeMillis()) );

							//don't create the call activity twice
							if(treatTabletLikeMobile && callInfoById != null && Call.instance != null && Call.instance.getCallCount() > 1)
							{
								AppCore.getInstance().log(5, "EVENT, call activity already started "+callNumber);
							}
							else
							{
								// Picks how the incoming call screen is raised. SDK below 29 gives
								// 1. A user action in the last 10000 ms gives 2. Screen on with a
								// timeout of 1 and exactly one active call gives 3. Screen off
								// with a timeout of -1 and no active calls gives 0. Anything else
								// gives -1.
								int launchMode;
								if(AppConstants.getSdkInt() < 29)
								{
									launchMode = 1;
								}
								else if(AppConstants.lastUserActionTime != 0 && (AppConstants.currentTimeMillis() - AppConstants.lastUserActionTime) < 10000 && (AppConstants.currentTimeMillis() - AppConstants.lastUserActionTime) >= 0)
								{
									launchMode = 2;
								}
								else if(isScreenOn() && getTimeoutMs() == 1 && getActiveCallCount() == 1)
								{
									launchMode = 3;
								}
								else if(!isScreenOn())
								{
									int timeout = getTimeoutMs();
									launchMode = -1;
									if(timeout == -1 && getActiveCallCount() == 0) launchMode = 0;
								}
								else
								{
									launchMode = -1;
								}

								// Only mode 0 shows a notification instead of starting the
								// activity, and only if the last such launch was over 10 s ago or
								// the clock went backwards. Every other case falls through to the
								// direct intent.
								if(launchMode == 0 && (lastLaunchTime == 0 || ((AppConstants.currentTimeMillis() - lastLaunchTime) > 10000) || ((AppConstants.currentTimeMillis() - lastLaunchTime) < 0)))
								{
									AppCore.getInstance().log(5, "EVENT, launch call activity notification "+callNumber+" "+AppConstants.boolToString(treatTabletLikeMobile)+" "+AppConstants.intToString(launchMode)+" "+AppConstants.boolToString(isScreenOn())+"/"+AppConstants.intToString(getTimeoutMs())+"/"+AppConstants.intToString(getActiveCallCount()));
									lastLaunchTime = AppConstants.currentTimeMillis();

									showCallNotification(getNotificationTitle(), "Incoming call from "+callNumber);
								}
								else
								{
									AppCore.getInstance().log(5, "EVENT, launch call activity intent "+callNumber+" "+AppConstants.boolToString(treatTabletLikeMobile)+" "+AppConstants.intToString(launchMode)+" "+AppConstants.boolToString(isScreenOn())+"/"+AppConstants.intToString(getTimeoutMs())+"/"+AppConstants.intToString(getActiveCallCount()));

									Intent myintent = new Intent(getApplicationContext(), Call.class);
									myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									myintent.putExtra("number",callNumber);
									myintent.putExtra("type", "incomming");

									// For modes 0 and -1, when no launch happened in the last 20
									// s, the caller and time are recorded so that the start of the
									// activity can be watched, and lastLaunchTime is reset to 0.
									if(launchMode < 1 && (lastLaunchTime == 0 || ((AppConstants.currentTimeMillis() - lastLaunchTime) > 20000) || ((AppConstants.currentTimeMillis() - lastLaunchTime) < 0)))
									{
										lastLaunchTime = 0;
										lastCaller2 = callNumber;
										lastIncomingTime = AppConstants.currentTimeMillis();
										AppCore.getInstance().log(5, "EVENT, will watch for activity intent");
									}

									stage = 180;
									if(treatTabletLikeMobile)
									{
										myintent.addFlags(0x00400000);
									}
									getApplication().startActivity(myintent);
								}
							}

							stage = 181;
							// On SDK below 16, the phone notifications are refreshed 100 ms after
							// the incoming call is handled.
							if(AppCore.getSdkVersion() < 16)
							{
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											if(AppConstants.getSdkInt() < 16) putPhoneNotifications(accountUser);
										}catch(Throwable e){}
									}
								}, 100);
							}
						}

						stage = 182;
						// Remembers the first ringing line, with spaces removed, for the repeat
						// check above.
						if(lastNotificationText == null || lastNotificationText.length() < 1) lastNotificationText = tmpStr2;
					}

					if(callStateText.equals("Starting call"))
					{
						stage = 184;
						incomingCallActive = true;
						callConnected = false;
						speakingStarted = false;

						stage = 185;
						if(AppCore.getSdkVersion() < 16)
						{
							putPhoneNotifications(accountUser);
						}

						ringtoneActive = true;
					}

					stage = 186;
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
						lastNotificationText = "";

						stage = 188;
						// isPaused doubles as a once-per-call guard. The media session id is read
						// on the first Speaking event only, and the flag is reset on "Call
						// Finished" and "Finished".
						if(!isPaused && stackInstance != null)
						{
							SipSession engine = stackInstance.engine;
							if(engine != null)
							{
								isPaused = true;

								mediaSessionId = engine.getSessionId();
							}
						}

						// Panels switch back to the in-call view only when fewer than two calls
						// are ringing, so a second ringing call keeps the incoming panel.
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

					// "unregistered" contains "registered", so it is excluded explicitly.
					if(callStateText.toLowerCase().indexOf("registered") >= 0 && callStateText.toLowerCase().indexOf("unregistered") < 0)
					{
						if(AppCore.pushState < 0) AppCore.getInstance().log(2,"WARNING, FCM MyFirebase push notifications were NOT set");
						else if(AppCore.pushState == 0) AppCore.getInstance().log(2,"EVENT, FCM MyFirebase push notifications were DISABLED");
						else  AppCore.getInstance().log(2,"EVENT, FCM MyFirebase push notifications were ENABLED");

						if(apiCallTarget != null && apiCallTarget.length() > 0) apiCallSince = AppConstants.currentTimeMillis();

						// Set once, 11000 ms after the first registration seen while registration
						// is enabled. It is never reset here.
						if(restartNotBefore == 0 && AppCore.getInstance().isRegisterEnabled()) restartNotBefore = AppConstants.currentTimeMillis() + 11000;

						if(AppCore.getInstance().getIntSetting("ever_registered", 0) < 1)
						{
							AppCore.getInstance().saveSetting("ever_registered", "1");
						}

						if(!AppConstants.isOnWifi() && !isNetworkPreferred())
						{
							AppCore.getInstance().requestNetwork();
						}

						if(activeLines < 4) activeLines = 4;

						// ready is set only once. The session id is taken at the first
						// registration that finds an engine.
						if(!ready && stackInstance != null)
						{
							SipSession engine = stackInstance.engine;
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
							TabAct.instance.setStatus("Offline", "unregistered_event");
						}
					}
				}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice status processing inner ("+Integer.toString(stage)+") ",e);}
			}
			else if(notifyType.equals("CHAT"))
			{
				stage = 199;
				try
				{
					onChatMessage(callStateText, notificationText);
				}catch(Throwable e){AppCore.getInstance().logError(2,"ERROR, ProcessNotifications, chatrec"+tmpStr,e);}
			}

			try
			{
				// If more fields remain, only the state text is kept for the status display below,
				// and an "[ep" suffix is cut.
				if(notificationText.indexOf(",") > 0) notificationText = callStateText;
				stage = 200;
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
					// Texts that start with a digit are not stored. Others get their first letter
					// capitalized.
					if(!Character.isDigit(sdkStatusTextOfNotif.charAt(0)))
					{
						stage = 205;
						sdkStatusTextOfNotif = sdkStatusTextOfNotif.substring(0,1).toUpperCase() + sdkStatusTextOfNotif.substring(1);

						if(notifyType.equals("STATUS"))
						{
							stage = 206;
							// "Deletable" and chat-related statuses do not replace lastSipStatus.
							if(!sdkStatusTextOfNotif.equals("Deletable") && sdkStatusTextOfNotif.indexOf("Chat") < 0)
							{
								lastSipStatus = sdkStatusTextOfNotif;
								String[] elements = tmpStr.split(",");
								if(elements != null && elements.length > 1 && AppCore.isNumeric(elements[1]) )
								{
									// -5 is the same "no line" value that lastStatusLine and
									// lastEventLine start with.
									lastStatusLine = AppCore.parseInt(elements[1], -5);
								}
							}
						}else
						{
							stage = 207;
							lastEventText = sdkStatusTextOfNotif;
							lastEventType = notifyType;
							String[] elements = tmpStr.split(",");
							if(elements != null && elements.length > 1 && AppCore.isNumeric(elements[1]) )
							{
								lastEventLine = AppCore.parseInt(elements[1], -5);
							}else lastEventLine = -5;
						}
					}
					stage = 208;
				}

				stage = 210;
				// The popup is shown only when showToast reports that it did not display the text.
				if(notifyType.equals("POPUP") && notificationText.length() > 0 && !showToast(notificationText))
				{
					if(TabAct.instance != null) TabAct.instance.showPopup(notificationText, "EVENT");
				}

				stage = 213;
				// These exact texts come from the log upload and select the success or failure
				// message.
				if(notificationText.equals("FTP Upload Successful") && TabAct.instance != null)
				{
					stage = 214;
					TabAct.instance.showMessage(getResources().getString(R.string.menu_send_log),getResources().getString(R.string.send_logs_msg),false);
				}

				if((notificationText.equals("FTP login failed.") || notificationText.equals("FTP Log upload failed")) && TabAct.instance != null)
				{
					stage = 215;
					TabAct.instance.showMessage(getResources().getString(R.string.menu_send_log),getResources().getString(R.string.send_logs_msg_failed),true);
				}

			}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice status processing ("+Integer.toString(stage)+") ",e);}
		}catch(Throwable e){AppCore.getInstance().logError(2,"phoneservice ProcessNotifications",e);}
	}
}
