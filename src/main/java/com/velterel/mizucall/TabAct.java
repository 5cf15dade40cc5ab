/*
 * Runs the main tabbed screen of the softphone: a FragmentTabHost with dialer, contacts and
 * call-log tabs, a status header and an options menu that changes with the tab. Launch and new
 * intents pass through handleSettings, handleProtocolUri, extra parsing and handleShortcut, which
 * may fill the dialer, place a call or switch accounts before the tabs show. onStart posts
 * requestPermissions, which may show a disclaimer first. The permission result and the disclaimer
 * closing both release alertLock and let checkAccount run. Static fields such as instance,
 * statusText, alertLock and permissionRationale, together with PhoneService's static flags, are
 * the state shared with the service and the fragments.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ErrorCodeLog;
import androidx.appcompat.widget.ConfigValues;
import androidx.fragment.app.FragmentTabHost;

import compat.ResourceColor;
import app.tasks.AppConstants;
import html.HtmlHelper;
import permission.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.ui.AppCore;
import app.ui.CallLogFragment;
import app.ui.ContactListActivity;
import app.ui.PhoneFragment;

/**
 * The live activity is published in the static field instance. onCreate, onStart, onResume and
 * onResumeFragments set it, and onDestroy clears it only while it still points here, so
 * PhoneService and the fragments can call back into the visible screen. Most lifecycle and menu
 * methods wrap their body in a catch-all that logs through AppCore, so an exception does not end
 * the activity.
 */
public class TabAct extends MyBaseFragmentActivity
{
	/**
	 * Set true when an intent carries control "otherapp" and a nonblank action. Nothing in this
	 * class resets it, so later intents still see the action stored from an earlier one.
	 */
	public static boolean startedByOtherApp;
	/**
	 * Filled from the intent extras action, username, password and number. Values are trimmed, and
	 * username and password are both blanked unless both are nonblank, so a register request
	 * stores either both or neither.
	 */
	public static String otherAppAction = "";
	public static String otherAppUsername = "";
	public static String otherAppPassword = "";
	public static String otherAppNumber = "";
	/**
	 * Last text and level shown by displayStatus, kept for other screens. statusText is not
	 * replaced by "Initialized" while registration is enabled.
	 */
	public static String statusText = "";
	public static String statusLevel = "";
	/**
	 * Value of the register setting, saved by menu item 22 just before that item sets the setting
	 * to "0".
	 */
	public static String savedRegister = "";
	public static String numberToFill = "";
	/**
	 * Above zero while a permission prompt or the disclaimer is pending, and checkAccount returns
	 * early while it is up. onCreate, onStart, onStop, onRestart, onDestroy, the code-14
	 * permission result and onDisclaimerClose all put it back to 0.
	 */
	public static int alertLock;
	/**
	 * checkAccount proceeds only when this is 1 and moves it to 2 at once, so each arming gives
	 * exactly one account check, even when several delayed calls are queued.
	 */
	public static int accountCheckState;
	public static TabAct instance;
	/**
	 * -1 means not yet read from the permissionrationale setting, and 0 is the default when that
	 * setting is missing. showPermissionDisclaimer stores 1 when it shows; its Decline, Later and
	 * Agree buttons store 2, 3 and 4.
	 */
	public static int permissionRationale = -1;

	/**
	 * Tab name from the launch intent's tab extra, read in onCreateDelayed. The value "chatinbox"
	 * there also opens the chat inbox.
	 */
	public String startTab = "";
	/**
	 * control extra of the last intent. Only "otherapp", trimmed and in any case, turns on the
	 * other-app action handling.
	 */
	public String control = "";
	public TextView statusView = null;
	public TextView userView = null;
	/**
	 * False when the register setting is "0". displayStatus then lets the text "Initialized"
	 * replace statusText.
	 */
	public boolean registerEnabled = true;
	/**
	 * updateEncryptionIcon shows at most one of the two encryption icons, chosen by
	 * PhoneService.mediaSessionId.
	 */
	public ImageView encryptIcon = null;//encryption icon
	public ImageView encryptIconProbably = null;//probably encryption icon
	/**
	 * Image chosen by setSelectedPresence from the status. The icon is hidden when the user
	 * disables presence.
	 */
	public ImageView presenceIcon = null;//presence icon
	/**
	 * Header and footer views. They are made visible only when ConfigValues carries nonempty
	 * header or footer text.
	 */
	public LinearLayout headerContainer = null;
	public LinearLayout statusContainer = null;
	public LinearLayout appLogo = null;
	public LinearLayout footerContainer = null;
	public TextView headerText = null;
	public TextView footerText = null;
	/**
	 * Menu captured in onPrepareOptionsMenu so the tab-change listener can rebuild it for the new
	 * tab. onDestroy clears it and sets it to null.
	 */
	public Menu optionsMenu = null;
	/**
	 * Tag of the tab on screen ("phone", "contacts", "callog" and so on). onPrepareOptionsMenu
	 * picks its items from this value, and an empty value is treated like the phone tab.
	 */
	public String currentTab = "";
	/**
	 * Color of the status container background when that background is a ColorDrawable, 0
	 * otherwise. -1 equals Color.WHITE as an ARGB int, and for that value displayStatus uses grey
	 * text instead of white.
	 */
	public int headerBackgroundColor = 0;
	/**
	 * Makes AppCore.prepare run once per activity life; onDestroy resets it.
	 */
	public boolean defaultsInitialized = false;
    /**
     * Shortcut extras read in onCreate and onNewIntent and acted on by handleShortcut.
     */
    public String shortcutAction = "";
    public String shortcutDestination = "";
    /**
     * Times in SystemClock.elapsedRealtime milliseconds, with 0 meaning never. The request, result
     * and disclaimer times throttle requestPermissions. The dialog time keeps one permission alert
     * from firing its request several times. The service time throttles startPhoneService.
     */
    public long lastDisclaimerTime = 0L;
    public long lastPermissionDialogTime = 0L;
    public long lastPermissionRequestTime = 0L;
    public long lastPermissionResultTime = 0L;
    public long lastServiceStartTime = 0L;

	/////////////////////////////////////////////////////////////////////
    public FragmentTabHost tabHost;
	/**
	 * Created lazily by openSettings to post exitTask.
	 */
	public Handler uiHandler = null;
	/**
	 * Posted 50 ms after openSettings starts the settings screen. It stops the SIP stack when the
	 * service exists, then finishes this activity unless it is already finishing.
	 */
	public Runnable exitTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				AppCore.getInstance().log(4, "EVENT, tabs mUpdateTimeTask called");
				if (PhoneService.instance!=null)
				{
					AppCore.getInstance().log(4, "EVENT, tabs StopSipStack called");
					PhoneService.instance.stopSipStack();
				}

				if (!isFinishing()) finish();//android standard EXIT
			}
			catch (Throwable e)
			{
				AppCore.getInstance().logException(2, "tabs on UiTimer run", e);
			}
		}
	} ;

	/////////////////////////////////////////////////////////////////////
	public String videoCallNumber = "";
	/**
	 * Labels of the presence chooser. This is a field because the click listener reads the chosen
	 * label from it by position.
	 */
	public String[] presenceOptions = null;
	/**
	 * Last text and level passed to displayStatus. An identical repeat is dropped before any other
	 * work.
	 */
	public String shownStatus = "";
	public String shownStatusLevel = "";

	///////////////////////////////////////////////////////////////////////////////////////
	public final void handleProtocolUri(Uri data)
	{
		// Handles a launch or new-intent URI with scheme sip, callto, artcl12 or webphone. An
		// optional query carries account fields that switch to an existing account or create one.
		// The user part then goes to the dialer or is kept as a pending call. A null URI, a URI
		// shorter than 3 characters or any other scheme is ignored.
		try
		{
			if (data!=null && data.getScheme()!=null && data.toString().length()>=3)
			{
				if (data.getScheme().equals("sip") || data.getScheme().equals("callto") || data.getScheme().equals("artcl12") || data.getScheme().equals("webphone"))
				{
					String recUri = data.toString();
					AppCore.getInstance().log(5, "EVENT, tabs ProtocolHandler recUri: "+recUri);
					String uriText = recUri.replace("sip://", "").replace("callto://", "");
					if (AppConstants.brandId == 27) uriText = uriText.replace("artcl12://", "");

					if (uriText.indexOf("?")>=0 || uriText.indexOf("=")>=0)
					{
						int ix = uriText.indexOf("?");
						if (ix>0)
						{
							String newusername = "", newpassword = "", newserveraddress = "";

							// Pairs are split on "&". Each value is the text after the pair's
							// first "=", and a later pair for the same field overwrites an earlier
							// one.
							String [] params = uriText.substring(ix+1).trim().split("&");
	    					String currUsername = AppCore.getInstance().getSetting("sipusername", false);

							for (int k=0;k<params.length;k++)
							{
								if (params[k] != null && params[k].indexOf("username=") >= 0)
								{
									newusername = params[k].substring(params[k].indexOf("=") + 1);
								}
								else if (params[k] != null && params[k].indexOf("password=") >= 0)
								{
									newpassword = params[k].substring(params[k].indexOf("=") + 1);
								}
								else if (params[k] != null && params[k].indexOf("serveraddress=") >= 0)
								{
									newserveraddress = params[k].substring(params[k].indexOf("=") + 1);
								}
							}

							int indexOfAccToActivate = -1;


			    			// The account list is searched only when a user is already configured
			    			// and the link names another one. When no account matches, a nonempty
			    			// username from the link goes to the create branch below.
			    			if (currUsername.length()>0 && !currUsername.equals(newusername))
			    			{
				    			//check if there is an existing account with the same username
								for (int k = 0; k < AppCore.accounts.size(); k++)
								{
							 		//AppCore.accounts [] [0] is username in format username@domain
							 		String accountUsername = AppCore.accounts.get(k).get(0);
							 		if (accountUsername!=null && accountUsername.equals(newusername))
							 		{
							 			indexOfAccToActivate = k;
							 			break;
							 		}
								}
			    			}

							// A matching account becomes the only entry whose column 1 is "true".
							// Its settings then come from the file AppCore names, or from
							// initializeSettings when that file does not exist.
							if (indexOfAccToActivate>=0)
							{
								//as we have newusername already in list lets activate it
								for (int k = 0; k < AppCore.accounts.size(); k++)
								{
							 		if (k == indexOfAccToActivate)
							 		{
										AppCore.accounts.get(k).set(1, "true");
							 		}
							 		else
							 		{
										AppCore.accounts.get(k).set(1, "false");
							 		}
								}

					        	//use existing account settings
								if (AppCore.fileExists(AppCore.getInstance().getSettingsFileName()))
								{
									AppCore.loadSettingsFile(23, AppCore.getInstance().getSettingsFileName());
							    }
					    		else
					    		{
									Settings.initializeSettings(this,false);
					    		}

								// The call log is replaced only when its file exists; otherwise
								// PhoneService.callLog keeps its current list.
								if (AppCore.fileExists(AppCore.getInstance().getCallLogFile()))
								{
									PhoneService.callLog=AppCore.loadListFile(16, AppCore.getInstance().getCallLogFile());
							    }
							}
							else if (newusername.length()>0)
							{
				    			//create separate account settings for this username
								String settings_filename = "softphonesettings_" + Long.toString(SystemClock.elapsedRealtime()) + "_" + newusername;
								String callogFileName = "softphonecalllog";
								// The settings file name joins elapsedRealtime with the username,
								// so two links for the same user produce different files; the
								// call-log file name is shared. The link's password and server and
								// the user@server form are passed in, together with four values
								// copied from the current settings.
								AppCore.addAccount(newusername, settings_filename, callogFileName, newpassword, newserveraddress, newusername + "@" + newserveraddress, AppCore.getInstance().getSetting("registerinterval", false), AppCore.getInstance().getSetting("proxyaddress", false), AppCore.getInstance().getSetting("realm", false), AppCore.getInstance().getSetting("username", false));
						    	// These five values are read before the settings map is cleared
						    	// below, and then written back into the new account's settings,
						    	// because clearing the map would otherwise lose them.
						    	String autoLiafirstVal = AppCore.getInstance().getSetting("auliansw", false);
								String autoLiaSecondVal = AppCore.getInstance().getSetting("auliansw2", false);
								String callCountVal = AppCore.getInstance().getSetting("allcallcount", false);
								String tunneledCallVal = AppCore.getInstance().getSetting("currtunneledcall", false);
								String appNameVal = AppCore.getInstance().getAppName();
			                	// The shared map is replaced by a new empty one while holding the
			                	// old map's lock, which handleSettings also synchronizes on. The
			                	// new account therefore starts from what initializeSettings puts
			                	// in plus the five values restored next.
			                	ConcurrentHashMap<String, List<String>> map = AppCore.settingsMap;
			                	if(map!=null)
			                	{
			                		synchronized(map)
			                		{
			                			AppCore.settingsMap.clear();
			                			AppCore.settingsMap=null;
			                			AppCore.settingsMap = new ConcurrentHashMap<String, List<String>>();
			                		}
			                	}
			        	    	Settings.initializeSettings(this,false);
			        	    	AppCore.getInstance().setSetting("auliansw", autoLiafirstVal);
			        	    	AppCore.getInstance().setSetting("auliansw2", autoLiaSecondVal);
			        	    	AppCore.getInstance().setSetting("allcallcount", callCountVal);
			        	    	AppCore.getInstance().setSetting("currtunneledcall", tunneledCallVal);
			        	    	AppCore.getInstance().setSetting("app_name", appNameVal);
			        	    	AppCore.saveSettingsFile(settings_filename);//save this account as new

			    				AppCore.getInstance().log(5, "EVENT, TabAct ProtocolHandler Settings saved to file");
								// With more than one account, column 1 of the first entry is set
								// to "false" before the active account's settings file is loaded.
								if (AppCore.accounts!=null && AppCore.accounts.size()>1)
								{
									AppCore.accounts.get(0).set(1, "false");
								}
							    AppCore.loadSettingsFile(24, AppCore.getInstance().getSettingsFileName());
							}
							
							// This runs after the account switch or creation so the pairs land in
							// the settings just loaded, instead of being overwritten by
							// loadSettingsFile. A pair whose "=" sits at position 0 is skipped.
							for (int k=0;k<params.length;k++)
							{
								if (params[k] != null && params[k].length()>0)
								{
									ix = params[k].indexOf("=");
									// only the account the link carries is stored, no other setting
									if(ix>0 && ",username,password,serveraddress,".indexOf("," + params[k].substring(0, ix) + ",") >= 0) AppCore.getInstance().setSetting(params[k].substring(0, ix), params[k].substring(ix+1));
								}
							}
							
							// A sipusername shorter than 2 characters falls back to the username
							// setting. For example, an empty value becomes the username the link
							// just stored.
							if (AppCore.getInstance().getSetting("sipusername", false).length()<2)
							{ 
								AppCore.getInstance().setSetting("sipusername", AppCore.getInstance().getSetting("username", false));
							}
						}
					}
					else
					{
						if (uriText.indexOf("@")<0 && AppCore.getInstance().getSetting("sipusername", false).length()>0)
						{
							AppCore.getInstance().getSetting("password", false);
						}
					}
					
					// Set to 6 for every handled URI. handleSettings treats any positive
					// connectionState as a reason to reload ConfigValues and then sets it to -5.
					PhoneService.connectionState = 6;
			        
		            String lowerUri = data.toString().trim();
		            if (lowerUri.length() < 1) return;
		            lowerUri = lowerUri.toLowerCase();
		            
		            if (lowerUri.indexOf("@")>0) lowerUri=lowerUri.substring(0, lowerUri.indexOf("@"));//remove domain
		            
		            // sip: and webphone: targets only fill the dialer, after switching to tab 0;
		            // nothing is dialed here. A blank target does nothing.
		            if ((lowerUri.indexOf("sip:")==0) || (lowerUri.indexOf("webphone:")==0))
		            {
		                String number = lowerUri.replace("sip:", "").replace("webphone:", "").trim();
		                if (number.length()>0)
			        	{
		                	if (PhoneFragment.instance!=null && tabHost!=null)
		                	{
		                		tabHost.setCurrentTab(0);
		    					AppCore.getInstance().log(4, "EVENT, ProtocolHandler handle 1");
		                    	PhoneFragment.instance.numberField.setText(number);
		                    }
		                	else AppCore.getInstance().protocolUri = number;//started by the URI (no dialer yet): the service calls it once ready
			        	}
		            }
					else if ((lowerUri.indexOf("callto:")==0))
		            {
						// callto: targets are called at once when the account is registered and
						// the dialer exists. Otherwise the number waits in AppCore.protocolUri.
						String number = lowerUri.replace("callto:", "").trim();
		                if (number.length()>0)
			        	{
				            if (PhoneService.getSettings().isRegistered() && PhoneFragment.instance!=null)
			                { 
								tabHost.setCurrentTab(0);
			                	AppCore.getInstance().log(4, "EVENT, ProtocolHandler handle 2");
								PhoneFragment.instance.numberField.setText(number);
			                	PhoneFragment.instance.onCallClick();
			                }
			            	else
		            		{
		        				AppCore.getInstance().log(4, "EVENT, ProtocolHandler handle 3");
			                	AppCore.getInstance().protocolUri = number;//after login it will start call
		            		}
			        	}
		            }
				}
			}
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs ProtocolHandler", e);
		}
	}

	/**
	 * Stores and shows a presence status; a null or empty status reuses the stored presencestatus
	 * setting. Nothing happens when presence is unavailable. "online" is refused while not
	 * registered, so neither the setting nor the icon changes then.
	 */
	public final void setSelectedPresence(String status, String source)
	{
		try
		{
			AppCore.getInstance().log(3, "EVENT, tabs SetSelectedPresence called from: " + source);

			if(!AppCore.getInstance().isPresenceAvailable())
			{
				return;
			}

			if (status==null || status.length()<1) status = AppCore.getInstance().getSetting("presencestatus", false);
			if (status.equalsIgnoreCase("online") && !PhoneService.getSettings().isRegistered())
			{
                AppCore.getInstance().log(2, "EVENT, SetSelectedPresence called: online but softphone is not registered.");
                return;
			}

			AppCore.getInstance().setSetting("presencestatus", status);
            AppCore.getInstance().markPresenceChange("SetSelectedPresence_func");

			// Matching ignores case. An unknown status still gets stored and makes the icon
			// visible, but the image stays unchanged.
			String stat = status.toLowerCase();
            presenceIcon.setVisibility(View.VISIBLE);
            // Offline and invisible share one image; away uses the idle image and dnd uses the
            // away image.
            if (stat.equals("offline") || stat.equals("invisible"))
            {
                presenceIcon.setImageResource(R.drawable.presence_offline);
            }
            else if (stat.equals("away"))
            {
                presenceIcon.setImageResource(R.drawable.presence_idle);
            }
            else if (stat.equals("dnd"))
            {
                presenceIcon.setImageResource(R.drawable.presence_away);
            }
            else if (stat.equals("online"))
            {
                presenceIcon.setImageResource(R.drawable.presence_available);
            }
            else if (stat.equals("disable presence"))
            {
                // "Disable presence" is also stored as presencestatus above. It writes
                // enablepresence "0", hides the icon and removes both header click handlers, so
                // the chooser cannot be reopened from this screen.
                AppCore.getInstance().log(2, "EVENT, SetSelectedPresence user disabled presence");
                AppCore.getInstance().setSetting("enablepresence", "0");
                showToast(getResources().getString(R.string.pres_disabled));
                presenceIcon.setVisibility(View.GONE);
                statusContainer.setOnClickListener(null);
                appLogo.setOnClickListener(null);
            }
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs SetSelectedPresence", e);
		}
	}

	/**
	 * Starts Settings with a startedfrom extra, then finishes this activity 50 ms later through
	 * exitTask, which also stops the SIP stack. Any source starting with "appstart", such as
	 * "appstart_3", is passed on as plain "appstart".
	 */
	public final void openSettings(String from)
	{
		try
		{
			AppCore.getInstance().log(4, "EVENT, tabs Settings (start settings and finish tabs) startedFrom: " + from);

			if(from.indexOf("appstart")==0)
			{
				from="appstart";
			}

			Intent myIntent = new Intent(this, Settings.class);
			myIntent.putExtra("startedfrom", from);
			startActivity(myIntent);

			try//finish this activity shortly after the settings screen was started
			{
				// Removing the callback before posting keeps repeated calls from queueing more
				// than one exit.
				if (uiHandler == null) uiHandler = new Handler();
				uiHandler.removeCallbacks(exitTask);
				uiHandler.postDelayed(exitTask, 50L);
			}
			catch (Throwable e)
			{
				AppCore.getInstance().logException(2, "tabs StartUiTimer", e);
			}
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs Settings", e);
		}
	}

	/**
	 * Opens a chooser for a plain-text share. The body is the share message followed by the store
	 * page address built from the package name, and app_name is the subject. Nothing is shared
	 * when the package name is shorter than 2 characters.
	 */
	public final void shareApp()
	{
		try
		{
			String package_name = getPackageName();
			if (package_name==null || package_name.length()<2)
			{
				AppCore.getInstance().log(2, "ERROR, tabs ShareApp can't get packgae name");
				return;
			}
			String google_play_url = "https://play.google.com/store/apps/details?id=";
			String app_name = AppCore.getInstance().getSetting("app_name",false);

			String shareBody = getResources().getString(R.string.share_msg) + ": " +   google_play_url + package_name;

			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, app_name);
			sharingIntent.setType("text/plain");
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.menu_share) +" "+ app_name));
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs ShareApp", e);
		}
	}

	/**
	 * Starts PhoneService when AppCore says it is not running or no instance exists. Unless force
	 * is set, a call within 1200 ms of the previous attempt is skipped. Example: onCreate forces a
	 * start at t=4500, so onResumeFragments at t=5000 is skipped because 500 < 1200.
	 */
	public final void startPhoneService(String loc, boolean force)
	{
		try
		{
			if (!force && lastServiceStartTime!=0L)
			{
				// The skip also needs a nonnegative difference; a negative difference lets the
				// start go ahead.
				if (SystemClock.elapsedRealtime()-lastServiceStartTime<1200L && SystemClock.elapsedRealtime()-lastServiceStartTime>=0L)
				{
					AppCore.getInstance().log(5, "EVENT, skip StartPS");
					return;
				}
			}
            // The time is stamped before the running check, so a call that finds the service
            // already running still restarts the 1200 ms window.
            lastServiceStartTime=SystemClock.elapsedRealtime();

			if (!AppCore.serviceRunning || PhoneService.instance==null)
			{
				AppCore.getInstance().log(3,"EVENT, start service from StartPS on " + loc + " (" + AppConstants.boolText(AppCore.serviceRunning) + "/" + AppConstants.boolText(PhoneService.instance==null)+ ")");
				// The plain startService path is tried first. foregroundRequested and the
				// lastsrvstart_wasforeground setting record which path was used.
				PhoneService.foregroundRequested = false;
				Intent service = new Intent(this,PhoneService.class);
				try
				{
                    startService(service);
                    AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground",false);
				}
				catch(Throwable t1)
				{
					// From Android O, startService can throw while the app is not in the
					// foreground; only then is startForegroundService tried. On older versions the
					// failure is only logged.
					if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.O)
					{
						AppCore.getInstance().log(2,"EVENT, failback to foreground service at tabact");
						PhoneService.foregroundRequested = true;
                        try
                        {
                            startForegroundService(service);
                            AppCore.getInstance().setBoolSetting("lastsrvstart_wasforeground",true);
                        }
                        catch(Throwable t2)
                        {
                            AppCore.getInstance().logException(4,"phoneservice foreground cannot be started from tabact",t2);
                        }
					}
					else
					{
						AppCore.getInstance().logException(4,"phoneservice cannot be started from tabact",t1);
					}
				}
			}

            // Reached on every call that the throttle did not stop; it names the calling thread
            // MainGUI.
            Thread.currentThread().setName("MainGUI");
		}
		catch(Throwable e)
		{
            Log.e("MZTEST", "catch on ERROR, tabs create StartPS", e);
			AppCore.getInstance().logException(2, "tabs create StartPS", e);
		}
	}

	/**
	 * Shows a single-choice list of all accounts, labelled from column 6, with the registration
	 * state appended when the SIP stack exists. The last entry whose column 1 is "true" is
	 * preselected, else the first. Choosing another row makes it the active account, restarts the
	 * SIP stack with its settings and updates the header's user.
	 */
	public final void showAccountSwitcher()
	{
		try
		{
			AppCore.getInstance().log(5, "EVENT, tabs SwitchAccountsPopup exec");
			if (AppCore.accounts==null)
			{
				AppCore.getInstance().log(5, "ERROR, tabs SwitchAccountsPopup accountsL is NULL");
				return;
			}

			int index = 0, selected = 0;
            ArrayList<String> accountList = new ArrayList<String>();
			for (index = 0; index < AppCore.accounts.size(); index++)
			{
                List<String> acc = AppCore.accounts.get(index);
                String accountText = acc.get(6);

                if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
                {
                    String currAccountUser = acc.get(0);
                    String currAccountLogin = acc.get(11);//check for sipusername
                    // The login is column 11, or the account user when column 11 is null, or blank
                    // while the user is nonblank.
                    if (currAccountLogin==null || ((currAccountLogin.trim().length()<1)&&(currAccountUser!=null && currAccountUser.trim().length()>0))) currAccountLogin = currAccountUser;
                    String currAccountDomain = acc.get(9);
                    if (currAccountDomain==null) currAccountDomain="";
                    String currPassword = acc.get(5);
                    String regstate = "";
                    // getRegistrationState receives columns 5, 9 and 0 and the resolved login. A
                    // null result becomes empty and appends nothing to the label.
                    if (PhoneService.instance.sipStack.engine==null)
                    {
                        regstate="SIP stack not initialized";
                    }
                    else
                    {
                        regstate = PhoneService.instance.sipStack.engine.getRegistrationState(currPassword, currAccountDomain, currAccountUser, currAccountLogin, false, false);
                    }
                    if (regstate==null) regstate="";

                    AppCore.getInstance().log(2,"EVENT, SwitchAccountsPopup account: "+acc.get(6)+"; username: "+currAccountUser+"; sipusername: "+currAccountLogin+"; regstate: "+regstate);
                    if (regstate.length()>0) accountText+=" "+regstate;
                }

				accountList.add(accountText);
				if (acc.get(1).equals("true")) selected=index;
			}

			String [] accounts = accountList.toArray(new String[0]);// convert to array
			// Index preselected when the dialog opened. Clicking that same row changes nothing and
			// only closes the list.
			final int selectedAtOpen = selected;

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(getResources().getString(R.string.acc_switch_title));

			ad.setSingleChoiceItems(accounts,selected,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					AppCore.getInstance().log(5, "EVENT, tabs SwitchAccountsPopup selected: " + Integer.toString(which));

					if (PhoneService.instance==null)
					{
						AppCore.getInstance().log(5, "ERROR, tabs SwitchAccountsPopup PhoneService instance is NULL");
						dialog.dismiss();
						return;
					}

                    if (selectedAtOpen != which)//change account then restart sipstack
                    {
                        // Flags are rewritten only when the chosen account is not active yet; it
                        // also gets column 7 set to "true". The stack restart below happens in
                        // either case, because the row differs from the one preselected.
                        if (AppCore.accounts.get(which).get(1).equals("false"))//account is not active
                        {
                            for (int index = 0; index < AppCore.accounts.size(); index++)
                            {
                                if (index==which)
                                {
                                    AppCore.accounts.get(index).set(1, "true");
                                    AppCore.accounts.get(index).set(7, "true");//loginstatus
                                    AppCore.getInstance().log(2, "EVENT, tabs SwitchAccountsPopup, selected active account: " + AppCore.accounts.get(index).get(0));
                                }
                                else
                                {
                                    AppCore.accounts.get(index).set(1, "false");
                                    AppCore.getInstance().log(2, "EVENT, tabs SwitchAccountsPopup, set as inactive account: " + AppCore.accounts.get(index).get(0));
                                }
                            }
                        }

                        // The order matters: reset accounts and stop the stack, then load the
                        // chosen account's settings and ConfigValues, then start and register, so
                        // the stack comes up with the new values.
                        AppCore.resetAccounts();
                        PhoneService.instance.stopSipStack();

                        if (AppCore.fileExists(AppCore.getInstance().getSettingsFileName()))
                        {
                            AppCore.getInstance().log(2, "EVENT, SwitchAccountsPopup read settings file: " + AppCore.getInstance().getSettingsFileName());
                            AppCore.loadSettingsFile(22, AppCore.getInstance().getSettingsFileName());
                        }
                        else
                        {
                            // Without a settings file, initializeSettings runs and username
                            // becomes column 0 of the first active account, or empty when none is
                            // active.
                            Settings.initializeSettings(instance,false);
                            String active_account="";
                            if (AppCore.accounts!=null)
                            {
                                for (int k = 0; k < AppCore.accounts.size(); k++)
                                {
                                    if (AppCore.accounts.get(k).get(1).equals("true"))//set as effective username from active account
                                    {
                                        active_account = AppCore.accounts.get(k).get(0);
                                        break;
                                    }
                                }
                            }
                            AppCore.getInstance().setSetting("username", active_account);
                        }

                        ConfigValues.load("Account Switch");
                        PhoneService.instance.startSipStackAndRegister(true, "activityclick");

                        // The header shows the loaded sipusername, which is also kept in
                        // PhoneService.accountUser.
                        PhoneService.accountUser = AppCore.getInstance().getSetting("sipusername", false);
                        userView.setText(PhoneService.accountUser);
                    }
                    else
                    {
                        AppCore.getInstance().log(5, "EVENT, tabs SwitchAccountsPopup active acocunts not changed; nothing to do");
                    }

					dialog.dismiss();
				}
			});

            ad.setNegativeButton(getResources().getString(R.string.btn_cancel), new DismissOnClickListener());
			ad.create().show();
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs SwitchAccountsPopup", e);
		}
	}

	/**
	 * Requests the microphone and camera permissions, the contacts permissions when contacts are
	 * enabled, and the notification permission from Android 13, possibly after the disclaimer.
	 * afterDisclaimer comes from the disclaimer's Agree button and bypasses both the throttle and
	 * the disclaimer. When nothing may be asked, only the phone tab's lists are reloaded. When
	 * everything is granted, alertLock is released and checkAccount runs.
	 */
	public final void requestPermissions(boolean afterDisclaimer)
	{
		//in the entire class the term 'contacts' is used to refer to:
		//READ_CONTACTS, WRITE_CONTACTS

		try
		{
			// The state is static, so it is read from settings once per process; a negative stored
			// value counts as 0.
			if (permissionRationale<0)
			{
				permissionRationale=AppCore.getInstance().getIntSetting("permissionrationale", 0, false);
				if (permissionRationale<0) permissionRationale=0;
			}

			// Decides whether anything may be asked now. Yes after the disclaimer; never once
			// declined (state 2); yes on the first call; no within 8 s of the last request; yes
			// before any result; and after a result older than 31 minutes only in states 0, 1 or
			// 3. A result less than 31 minutes old leaves it false. Example: a request at t=95000
			// and a call at t=100000 differ by 5000 ms, below 8000, so nothing is asked.
			boolean showDisclaimer = false;

			if (afterDisclaimer)
			{
				showDisclaimer = true;
			}
			else if (permissionRationale==2)
			{
				showDisclaimer = false;
			}
			else if (lastPermissionRequestTime==0L)
			{
				showDisclaimer = true;
			}
			else if (SystemClock.elapsedRealtime()-lastPermissionRequestTime<8000L && SystemClock.elapsedRealtime()-lastPermissionRequestTime>=0L)
			{
				showDisclaimer = false;
			}
			else if (lastPermissionResultTime==0L)
			{
				showDisclaimer = true;
			}
			else if (SystemClock.elapsedRealtime()-lastPermissionResultTime>1860000L)
			{
				showDisclaimer = (permissionRationale<2 || permissionRationale==3);
			}

			// Even a skipped request refreshes the phone tab: a full populate when the call log is
			// active or recents are empty, otherwise just the recents list.
			if (!showDisclaimer)
			{
				//need to reload contacts in case permissions changed while we were out
				if(PhoneFragment.instance!=null)
				{
					AppCore.getInstance().log(5, "EVENT, no need for permission requests but load recents");

					if(PhoneService.callLogActive || (PhoneService.recents==null || PhoneService.recents.size()<1))
					{
						PhoneFragment.instance.executePopulateTask();
					}
					else
					{
						PhoneFragment.instance.HandlePopulateRecentsList();
					}
				}
				return;
			}

			// Stamped before any prompt, so a second call within 8 s, for example from another
			// onStart, falls into the skip branch.
			lastPermissionRequestTime = SystemClock.elapsedRealtime();

			// The lock stays up until the result, the disclaimer closing or a lifecycle reset
			// clears it, which holds checkAccount off in the meantime.
			if (alertLock<1)//lock and set to 1
			{
				alertLock = 1;
			}

            int recordAudioPermission = PermissionHelper.checkPermission(this, "android.permission.RECORD_AUDIO");
			int cameraPermission = PermissionHelper.checkPermission(this, "android.permission.CAMERA");
			// When contacts are disabled, both contacts permissions stay marked denied. They are
			// then not requested, and the all-granted branch below is not taken.
			int readContactsPermission = PackageManager.PERMISSION_DENIED;
			int writeContactsPermission = PackageManager.PERMISSION_DENIED;

			if (AppCore.getInstance().isContactsEnabled())
			{
				readContactsPermission = PermissionHelper.checkPermission(this, "android.permission.READ_CONTACTS");
				writeContactsPermission = PermissionHelper.checkPermission(this, "android.permission.WRITE_CONTACTS");
			}

			// Below Android 13 the notification permission counts as granted, since it is not a
			// runtime permission there.
			int notificationsPermission = PackageManager.PERMISSION_GRANTED;
			if(AppConstants.getSdkVersion()>=Build.VERSION_CODES.TIRAMISU) notificationsPermission = PermissionHelper.checkPermission(this, "android.permission.POST_NOTIFICATIONS");

            ArrayList<String> requestList = new ArrayList<String>();
			if (recordAudioPermission!=PackageManager.PERMISSION_GRANTED) requestList.add("android.permission.RECORD_AUDIO");
			if (cameraPermission!=PackageManager.PERMISSION_GRANTED) requestList.add("android.permission.CAMERA");
			if (AppCore.getInstance().isContactsEnabled())
			{
				if (readContactsPermission!=PackageManager.PERMISSION_GRANTED) requestList.add("android.permission.READ_CONTACTS");
				if (writeContactsPermission!=PackageManager.PERMISSION_GRANTED) requestList.add("android.permission.WRITE_CONTACTS");
			}
			if (AppConstants.getSdkVersion()>=Build.VERSION_CODES.TIRAMISU && notificationsPermission!=PackageManager.PERMISSION_GRANTED) requestList.add("android.permission.POST_NOTIFICATIONS");

			AppCore.getInstance().updateConsentState();
			AppCore.getInstance().log(4, "EVENT, tabs request permission exec: fromdisclaimer: "+Boolean.toString(afterDisclaimer)+", permissionrationale: "+Integer.toString(permissionRationale)+" cucs: "+Boolean.toString(false)+", dialerintegration: "+Integer.toString(AppCore.getInstance().getIntSetting("dialerintegration", 0, false)));

			// With both contacts permissions granted, the phone tab's lists are reloaded here; the
			// flow then goes on to request whatever else is missing.
			if (writeContactsPermission==PackageManager.PERMISSION_GRANTED && readContactsPermission==PackageManager.PERMISSION_GRANTED)
			{
				if (PhoneFragment.instance!=null)
				{
					//need to populate contacts which contains the list of calls and chats to display in phone tab
					AppCore.getInstance().log(5, "EVENT, tabs request permission already has permission for contacts");
					if (PhoneService.callLogActive || (PhoneService.recents==null || PhoneService.recents.size()<1))
					{
						PhoneFragment.instance.executePopulateTask();
					}
					else
					{
						PhoneFragment.instance.HandlePopulateRecentsList();
					}
				}
				else
				{
					AppCore.getInstance().log(2, "EVENT, tabs request permission Phone instance is NULL");
				}
			}
			else
			{
				// Declined earlier (state 2): no prompt at all. The lock is released and a pending
				// account check gets its turn.
				if (permissionRationale==2)
				{
					alertLock = 0;
					if (accountCheckState==1) checkAccount();
					return;
				}

				// Outside the disclaimer path, the disclaimer is shown again at most every 30
				// minutes (1800000 ms), only with contacts enabled and in states 0, 1 or 3. While
				// it is open, the request waits for its buttons.
				boolean needDisclaimer = false;
				if (!afterDisclaimer && (lastDisclaimerTime==0L || SystemClock.elapsedRealtime()-lastDisclaimerTime>=1800000L)
						&& AppCore.getInstance().isContactsEnabled())
				{
					needDisclaimer = (permissionRationale<2 || permissionRationale==3);
				}
				if (needDisclaimer && showPermissionDisclaimer()) return;//wait for user to press ok to continue
			}

			if (permissionRationale==2) return;//Do not allow permission request again unless user manually change permissions

			AppCore.permissionState = -1;

            // When no permission needs a rationale, the system dialog opens directly with request
            // code 14. Otherwise an explanation is prepared first.
            if (!requestList.isEmpty())
			{
                if (!PermissionHelper.shouldShowRationale(instance, "android.permission.RECORD_AUDIO")
                        && (!AppCore.getInstance().isContactsEnabled() || !PermissionHelper.shouldShowRationale(instance, "android.permission.READ_CONTACTS"))
                        && (!AppCore.getInstance().isContactsEnabled() || !PermissionHelper.shouldShowRationale(instance, "android.permission.WRITE_CONTACTS"))
                        && !PermissionHelper.shouldShowRationale(instance, "android.permission.CAMERA")
                        && (AppConstants.getSdkVersion()<Build.VERSION_CODES.TIRAMISU || !PermissionHelper.shouldShowRationale(instance, "android.permission.POST_NOTIFICATIONS")))
				{
					// Tab-separated list, used only in the log line.
					StringBuilder permList = new StringBuilder();
					for (String perm : requestList)
					{
						permList.append(perm);
						permList.append("\t");
					}
					AppCore.getInstance().log(4, "EVENT, tabs request permission the following: " + permList.toString());
					PermissionHelper.requestPermissions(this, requestList.toArray(new String[requestList.size()]), 14);
				}
				else
				{
					// One line for each missing permission; the final newline is cut off below.
					String message = ConfigValues.appName +" requires the following permissions:"+ "\n";
					if (recordAudioPermission!=PackageManager.PERMISSION_GRANTED) message += " - " + "microphone recording (audio calls)"+ "\n";
					if (cameraPermission!=PackageManager.PERMISSION_GRANTED) message += " - " + "camera (video calls)"+ "\n";
					if (readContactsPermission!=PackageManager.PERMISSION_GRANTED || writeContactsPermission!=PackageManager.PERMISSION_GRANTED) message += " - " + "contacts (address book display)"+ "\n";
					if (notificationsPermission!=PackageManager.PERMISSION_GRANTED) message += " - " + "notifications (incoming calls)"+ "\n";

					if(message.length()>0) message = message.substring(0, message.length()-1);

					// Coming from the disclaimer, the message is only logged and the system
					// request follows 30 ms later. Otherwise the message is first shown in an
					// alert.
					if (afterDisclaimer)
					{
						AppCore.getInstance().log(4, "EVENT, tabs request permissions after disclaimer: " + message);

						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								try
								{
									PermissionHelper.requestPermissions(TabAct.this, requestList.toArray(new String[requestList.size()]), 14);
								}
								catch (Throwable t)
								{
									AppCore.getInstance().logException(2, "tabs request permissions after disclaimer", t);
								}
							}
						},30L);
					}
					else
					{
						AppCore.getInstance().log(4, "EVENT, tabs request permissions: " + message);

						// OK, cancel and dismiss all lead to the same request.
						// lastPermissionDialogTime lets only the first of them within 3 s fire it,
						// because pressing OK also dismisses the dialog and triggers the dismiss
						// listener.
						AlertDialog.Builder ad = new AlertDialog.Builder(this);
						ad.setMessage(message);
						ad.setNegativeButton(instance.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								AppCore.getInstance().log(4, "EVENT, tabs request permissions5 click");

								if (lastPermissionDialogTime != 0L && SystemClock.elapsedRealtime() - lastPermissionDialogTime <= 3000L)
								{
									return;//no action after timed alert dialog
								}

								lastPermissionDialogTime = SystemClock.elapsedRealtime();

								PermissionHelper.requestPermissions(TabAct.this, requestList.toArray(new String[requestList.size()]), 14);
							}
						});
						ad.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								AppCore.getInstance().log(4, "EVENT, tabs request permissions5 cancel");

								if (lastPermissionDialogTime != 0L && SystemClock.elapsedRealtime() - lastPermissionDialogTime <= 3000L)
								{
									return;//no action after timed alert dialog
								}

								lastPermissionDialogTime = SystemClock.elapsedRealtime();

								PermissionHelper.requestPermissions(TabAct.this, requestList.toArray(new String[requestList.size()]), 14);
							}
						});
						// The builder's setOnDismissListener exists only from API 17, hence the
						// version check.
						if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
						{
							ad.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
                                public void onDismiss(DialogInterface dialog)
                                {
                                    AppCore.getInstance().log(4, "EVENT, tabs request permissions5 dismiss");

                                    if (lastPermissionDialogTime != 0L && SystemClock.elapsedRealtime() - lastPermissionDialogTime <= 3000L)
                                    {
                                        return;//no action after timed alert dialog
                                    }

                                    lastPermissionDialogTime = SystemClock.elapsedRealtime();

                                    PermissionHelper.requestPermissions(TabAct.this, requestList.toArray(new String[requestList.size()]), 14);
                                }
							});
						}

						AlertDialog alert = ad.create();
						alert.setTitle("Permission request");
						alert.setIcon(R.drawable.icon);
						alert.show();
					}
				}
			}
			else
			{
				// Nothing is missing: the result time is stamped as if a result had arrived, which
				// keeps the next 31 minutes quiet, and the lock is released.
				lastPermissionResultTime = SystemClock.elapsedRealtime();

				alertLock = 0;
				if (accountCheckState==1) checkAccount();
			}
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(3, "phone onstart contact call log permission request", e);
		}
	}

	/**
	 * Asks for a number for a video call and hands a nonempty entry to startVideoCall; an empty
	 * entry shows a toast and the dialog closes.
	 */
	public final void showVideoCallDialog(String num)
	{
		try
		{
			AppCore.getInstance().log(3, "EVENT, tabs VideoCall to: " + num);
			String title = getResources().getString(R.string.menu_videocall);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);

			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View dlg_videocall = inflater.inflate(R.layout.adialog_video, (ViewGroup) this.findViewById(R.id.root_layout));

			if (dlg_videocall==null)
			{
				AppCore.getInstance().log(2, "ERROR, tabs VideoCall adialog layout is NULL");
				return;
			}

			final EditText number = (EditText) dlg_videocall.findViewById(R.id.number_videocall);
			builder.setView(dlg_videocall);

			String redial = AppCore.getInstance().getSetting("redial", false);
			// The redial value is set first, so a nonblank num then replaces it. Redial needs more
			// than one character after trimming.
			if (redial.trim().length()>1) number.setText(redial.trim());
			if (num.trim().length()>0) number.setText(num);

			builder.setPositiveButton(getResources().getString(R.string.menu_videocall), new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int whichButton)
			    {
                    AppCore.getInstance().log(5, "EVENT, VideoCall ok onclick");

    				String enteredNumber = number.getText().toString();
                    if (enteredNumber != null && enteredNumber.length()>0)
                    {
                    	startVideoCall(enteredNumber);
                    	return;
                    }
                    Toast toast = Toast.makeText(TabAct.this, getResources().getString(R.string.err_msg_15), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
			    }
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new VideoCallCancelListener());

			AlertDialog alert = builder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.btn_transfer_txt);
			alert.show();

			// When the number field gains focus, the dialog's window is switched to keep the soft
			// keyboard visible.
			number.setOnFocusChangeListener(new SoftInputFocusListener(number, alert));
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs VideoCall", e);
		}
	}

	/**
	 * Starts the video call at once when camera permission is granted. Otherwise it requests the
	 * permission with code 1659 and keeps the number in videoCallNumber for
	 * onRequestPermissionsResult. When the system wants a rationale, a toast explains first and
	 * the request follows 3 s later.
	 */
	public final void startVideoCall(String num)
	{
		try
		{
			videoCallNumber = num;
			int cameraPermission = PermissionHelper.checkPermission(MyApplication.appContext,"android.permission.CAMERA");
			if (cameraPermission==PackageManager.PERMISSION_GRANTED)
			{
				AppCore.getInstance().startVideoCallIntent(this,num);
			}
			else
			{
				if(PermissionHelper.shouldShowRationale(this,"android.permission.CAMERA"))
				{
					Toast toast = Toast.makeText(this,ConfigValues.appName +" needs permission to make video calls",Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
					toast.show();

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run() {
							try
							{
								PermissionHelper.requestPermissions(TabAct.this,new String[]{"android.permission.CAMERA"},1659);// camera permission
							}
							catch(Throwable e)
							{
								ErrorCodeLog.report(1659, new StringBuilder("tabs VideoCallTabsCheckPermissison request permission inner run: "), AppCore.getInstance(), 2, e);
							}
						}
					},3000L);
				}
				else
				{
					PermissionHelper.requestPermissions(this,new String[]{"android.permission.CAMERA"},1659);// camera permission
				}
			}
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs VideoCallTabsCheckPermissison",e);
		}
	}

	/**
	 * Runs each time the fragments resume. It republishes instance, marks the screen visible,
	 * calls the throttled service start (skipped within 1200 ms of onCreate's forced start) and
	 * shows a loading status. It may then offer a rating, a shortcut or a contact save for the
	 * last unsaved number.
	 */
	@Override
	public final void onResumeFragments()
	{
		try
		{
            super.onResumeFragments();

            if (instance == null) AppCore.getInstance().log(2,"WARNING, TabAct instance was set in onResumeFragments, becasue it was still NULL after onCreate");
            instance = this;
            PhoneService.tabActVisible = true;
            PhoneService.lastUserActivityTime = SystemClock.elapsedRealtime();
            AppCore.getInstance().log(5, "EVENT, tabs onResume");
            startPhoneService("onResume", false);

            // The loading text is skipped when the service already has a nonblank notifyType.
            boolean displayEstablishConnection = true;
            if (PhoneService.instance!=null && PhoneService.instance.notifyType!=null && PhoneService.instance.notifyType.trim().length()>0) displayEstablishConnection = false;

            if (displayEstablishConnection)
            {
                displayStatus(getResources().getString(R.string.loading), "EVENT");
                AppCore.getInstance().log(2, "EVENT, display loading status");
            }

            // Two seconds later the status becomes "Registered." if the account is registered;
            // otherwise the loading text stays until another status arrives.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (PhoneService.getSettings().isRegistered()) displayStatus("Registered.", "STATUS");
                    }
                    catch (Throwable e)
					{
                        AppCore.getInstance().logException(2, "DisplayStatusRun", e);
                    }
                }
            }, 2000L);

            // The rating prompt needs credits off, no wasrated value, at least 15 calls today,
            // more than 3 successful calls and more than 14 days since lastratedate, written as
            // 1000*60*60*24*14 = 1209600000 ms. Example: with a lastratedate of 0, any current
            // time beyond that span passes.
            boolean no_ratingDialogDisplayed = true;

            if (!AppConstants.creditsEnabled)
            {
                int wasratedat = AppCore.getInstance().getIntSetting("wasrated", 0, false);

                if (wasratedat < 1 && AppCore.getInstance().getCallCountForDay(AppCore.getDayKey()) >= 15)
                {
                    int successful_callcount = AppCore.getInstance().getIntSetting("successfulcalls", 0, false);
                    long lastRateDate = AppCore.parseLong(AppCore.getInstance().getSetting("lastratedate", false), 0L);

                    if (successful_callcount > 3 && ((AppCore.currentTime() - lastRateDate) > (1000L * 60 * 60 * 24 * 14)))//14 days
                    {
                        no_ratingDialogDisplayed = false;
                        AppCore.getInstance().showRatingDialog(this);
                    }
                }
            }

            // The last unsaved number is handled only when no rating prompt showed this time and
            // it was not offered before. A shortcut prompt comes when its conditions hold; prompt
            // mode 1 does nothing; savetocontacts "1" offers a save after a long call; "2" saves
            // silently.
            if (no_ratingDialogDisplayed == true && !PhoneService.unsavedNumberOffered && PhoneService.unsavedNumber!=null && PhoneService.unsavedNumber.length() > 0)
            {
                boolean more2Call = (AppCore.getInstance().getIntSetting("successfulcalls",0, false)>2);
                if (more2Call && ConfigValues.showAddShortcut == true && !AppConstants.creditsEnabled && AppCore.getInstance().shouldShowShortcut() && instance!=null)// CREATE SHORTCUT OF THE PHONECALL
                {
                    AppCore.getInstance().showShortcutPrompt(instance);
                    // The shortcut prompt is switched off in both the setting and ConfigValues, so
                    // it appears once.
                    AppCore.getInstance().setSetting("showaddshortcut", "false");
                    ConfigValues.showAddShortcut = false;
                }
				else if (AppCore.getInstance().getPromptMode()==1)
				{
					//nothing
				}
                else if (AppCore.getInstance().getSetting("savetocontacts", false).equals("1"))
                {
                    if (PhoneService.longCallEnded)
                    {
                        offerSaveContact(PhoneService.unsavedNumber);
                        PhoneService.unsavedNumberOffered = true;
                        PhoneService.unsavedNumber = "";
                    }
                }
                else if (AppCore.getInstance().getSetting("savetocontacts", false).equals("2"))
                {
                    saveNewContactNoName(PhoneService.unsavedNumber);
                    PhoneService.unsavedNumberOffered = true;
                    PhoneService.unsavedNumber = "";
                }
            }

            // With more than one account, PhoneService.registerExPending is set to 1 on every
            // resume.
            if (AppCore.getAccountCount() > 1) PhoneService.registerExPending = 1;
            AppCore.getInstance().log(5, "EVENT, tabs resumed");
        }
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs resume", e);
		}

	}

	/**
	 * Shows one-time warnings about a missing account: when the access account is empty, or
	 * otherwise when both sipUsername and password are empty. Each warning appears only while its
	 * display-count setting is below 1, and the count is set to 1 before showing. It runs only
	 * when accountCheckState is 1, alertLock is free and credits are off, and then moves the state
	 * to 2.
	 */
	public final void checkAccount()
	{
		if (accountCheckState!=1) return;
		if (alertLock>0) return;
		if (AppConstants.creditsEnabled) return;

		try
		{
			accountCheckState = 2;

			boolean emptyaccessnumber;
			boolean emptyusernamepass;

			if (AppConstants.altAccountMode)
			{
				emptyaccessnumber = (ConfigValues.altAccount==null || ConfigValues.altAccount.length()<=0);
			}
			else
			{
				emptyaccessnumber = (ConfigValues.accountUser==null || ConfigValues.accountUser.length()<=0);
			}

			if (emptyaccessnumber)
			{
				int directcalls_popup_displaycount = AppCore.getInstance().getIntSetting("directcalls_popup_display_count", 0, false);

				if (directcalls_popup_displaycount<1)
				{
					AppCore.getInstance().setSetting("directcalls_popup_display_count", "1");
					AppCore.getInstance().showMessageDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.warning_msg_1), true);
				}
			}

			if (!emptyaccessnumber)
			{
				emptyusernamepass = ((ConfigValues.sipUsername==null || ConfigValues.sipUsername.length()<=0) && (ConfigValues.password==null || ConfigValues.password.length()<=0));

				if (emptyusernamepass)
				{
					int user_pwd_popup_displaycount = AppCore.getInstance().getIntSetting("userpwd_popup_display_count", 0, false);

					if (user_pwd_popup_displaycount<1)
					{
						AppCore.getInstance().setSetting("userpwd_popup_display_count", "1");
						AppCore.getInstance().showMessageDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.warning_msg_3), true);
					}
				}
			}
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(3, "TabAct CheckAccount", e);
		}
	}

	/**
	 * Builds and shows the disclaimer with a paragraph for each missing permission, and returns
	 * true. It returns false with no dialog when nothing is missing or building fails. Its buttons
	 * store the rationale state: Decline 2, Later 3, Agree 4. Agree calls requestPermissions(true)
	 * 30 ms later.
	 */
	public final boolean showPermissionDisclaimer()
	{
		try
		{
			if (alertLock<1)//lock and set
			{
				alertLock = 1;
			}

			boolean permissionMissing = false;

			AppCore.getInstance().log(4, "EVENT, tabs disclaimer show");

			// Showing raises the stored state from 0 to 1, and leaves 2, 3 and 4 as they are.
			if (permissionRationale<1)
			{
				permissionRationale = 1;
				AppCore.getInstance().setSetting("permissionrationale", Integer.toString(permissionRationale));
			}
			// This time feeds the 30-minute repeat limit in requestPermissions.
			lastDisclaimerTime = SystemClock.elapsedRealtime();

			String msg = getResources().getString(R.string.permission_rationale_header) + "\n" + "\n";

			if (AppCore.getInstance().isContactsEnabled() && (PermissionHelper.checkPermission(this,"android.permission.READ_CONTACTS")!=PackageManager.PERMISSION_GRANTED || PermissionHelper.checkPermission(this, "android.permission.WRITE_CONTACTS")!=PackageManager.PERMISSION_GRANTED))
			{
				msg += getResources().getString(R.string.permission_rationale_contacts) + "\n" + "\n";
				permissionMissing=true;
			}

			if (PermissionHelper.checkPermission(this, "android.permission.RECORD_AUDIO")!=PackageManager.PERMISSION_GRANTED)
			{
				msg += getResources().getString(R.string.permission_rationale_audio) + "\n" + "\n";
				permissionMissing=true;
			}

			if (PermissionHelper.checkPermission(this, "android.permission.CAMERA")!=PackageManager.PERMISSION_GRANTED)
			{
				msg += getResources().getString(R.string.permission_rationale_camera) + "\n" + "\n";
				permissionMissing=true;
			}

			if (AppConstants.getSdkVersion()>=Build.VERSION_CODES.TIRAMISU && PermissionHelper.checkPermission(this,"android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED)
			{
				msg += getResources().getString(R.string.permission_rationale_notifications) + "\n" + "\n";
				permissionMissing=true;
			}

			if (!permissionMissing) return false;//dont show empty alert if everything is granted

			String title = instance.getResources().getString(R.string.permission_rationale_title);

			AlertDialog.Builder rationaleDialog = new AlertDialog.Builder(instance);

			TextView dialog_textview = new TextView(instance);
			ScrollView scrollView = new ScrollView(instance);
			LinearLayout ll = new LinearLayout(instance);

			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			scrollView.setLayoutParams(lps);
			ll.setLayoutParams(lps);
			ll.setOrientation(LinearLayout.VERTICAL);
			dialog_textview.setLayoutParams(lps);
			scrollView.setPadding(10,0,10,0); // Setting padding for left and right for the dialog
			dialog_textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
			dialog_textview.setTextColor(Color.WHITE);
			dialog_textview.setText(AppCore.getInstance().formatRationale(msg));

			// The literal "Privacy Policy" in the footer becomes an HTML link to the
			// privacy_policy_uri string, or to a built-in address when credits are off and that
			// string is shorter than 3 characters. LinkMovementMethod makes the link clickable.
			String footer = getResources().getText(R.string.permission_rationale_footer).toString();
			if(footer.contains("Privacy Policy"))
			{
				String link = instance.getResources().getString(R.string.privacy_policy_uri);
				final String default_privacy_policy_url = "https://www.vendor.example/portals/0/files/android_privacy_policy.html";
				if(!AppConstants.creditsEnabled && (link==null || link.length()<3))
				{
					link = default_privacy_policy_url;
				}
				if (link.length()>0)
				{
					footer = footer.replace("Privacy Policy", "<a href=\""+link+"\">Privacy Policy</a>");
					dialog_textview.append(HtmlHelper.toSpanned(footer));
					dialog_textview.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
				{
					dialog_textview.append(footer);
				}
			}
			else
			{
				dialog_textview.append(footer);
			}
			ll.addView(dialog_textview);
			scrollView.addView(ll);
			rationaleDialog.setView(scrollView);
			// Not cancelable, so only the buttons close it. Each button's dialog.cancel still
			// fires the cancel and dismiss listeners, so onDisclaimerClose can run several times
			// for one close; checkAccount still runs once, since it moves the state to 2.
			rationaleDialog.setCancelable(false);

            AppCore.permissionState = -1;

            rationaleDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    onDisclaimerClose("cancel");
                }
            });

            if(AppConstants.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                rationaleDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        onDisclaimerClose("dismiss");
                    }
                });
            }

			rationaleDialog.setNegativeButton(instance.getResources().getString(R.string.btn_decline), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Decline stores 2, which stops later requestPermissions calls from prompting.
					permissionRationale = 2;
					AppCore.getInstance().setSetting("permissionrationale", Integer.toString(permissionRationale));
					dialog.cancel();

                    onDisclaimerClose("rejected");
				}
			});

			rationaleDialog.setNeutralButton(instance.getResources().getString(R.string.btn_later), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Later stores 3, which still allows the disclaimer again after 30 minutes and
					// a new request after a result older than 31 minutes.
					permissionRationale = 3;
					AppCore.getInstance().setSetting("permissionrationale", Integer.toString(permissionRationale));
					dialog.cancel();

                    onDisclaimerClose("delayed");
				}
			});

			rationaleDialog.setPositiveButton(instance.getResources().getString(R.string.btn_agree), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					try
					{
						AppCore.getInstance().log(4, "EVENT, tabs disclaimer close accepted");
						if (alertLock<1) alertLock = 1;//lock
						// Agree stores 4. requestPermissions(true) runs 30 ms later on this
						// thread, after the dialog is cancelled below.
						permissionRationale = 4;
						AppCore.getInstance().setSetting("permissionrationale", Integer.toString(permissionRationale));

						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								try
								{
									requestPermissions(true);
								}
								catch (Throwable e)
								{
									AppCore.getInstance().logException(2, "tabs Disclaimer PositiveButton internal", e);
								}
							}
						},30L);

						dialog.cancel();
					}
					catch (Throwable e)
					{
						AppCore.getInstance().logException(3, "tabs Disclaimer PositiveButton", e);
					}
				}
			});

			AlertDialog rationaleAlert = rationaleDialog.create();
			rationaleAlert.setTitle(title);
			rationaleAlert.setIcon(R.drawable.icon);
			rationaleAlert.show();

			return true;
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "DisplayDisclaimer", e);
		}

		return false;
	}

	/**
	 * Shows a status line in the header, colored by content and level; statusText and statusLevel
	 * keep the values for other screens. An identical text and level pair is dropped at once, and
	 * a text containing "loading" is not shown while the service exists but is not set to
	 * auto-start.
	 */
	public final void displayStatus(String text, String level)
	{
		try
		{
			if (statusView==null || text==null || level==null) return;

			//avoid duplicate notification display
			if (shownStatus!=null && shownStatus.equals(text) && shownStatusLevel!=null && shownStatusLevel.equals(level)) return;
			shownStatus = text;
			shownStatusLevel = level;

	    	if (PhoneService.instance!=null && !PhoneService.instance.autoStart
                    && text.toLowerCase().indexOf("loading")>=0) return;//dont display this on login screen

	    	// While registration is enabled, "Initialized" does not replace statusText, so the
	    	// previous status stays on screen.
	    	if (!text.equals("Initialized") || !registerEnabled)
	    	{
	    		statusText = text;//keep status text for other use in the app
	    	}

	        statusLevel = level;

	    	//get current credit
	    	boolean lowCredit=false;
	    	// The credit is the first space-delimited token after "credit:". For "Registered.
	    	// Credit: 1.50 left" it is 1.50, which is below 2, so lowCredit is true. A token that
	    	// does not parse keeps 100 and is not low.
	    	int creditIndex = text.toLowerCase().indexOf("credit:");
	    	if (creditIndex>=0)
	    	{
	    		String creditText = text.substring(creditIndex+7).trim();
	    		if (creditText.indexOf(" ")>0) creditText = creditText.substring(0, creditText.indexOf(" ")).trim();
	    		float credit = 100f;
	    		try
	    		{
		    		credit = Float.parseFloat(creditText.trim());
	    		}
	    		catch (Throwable ex)
	    		{
	    		}

	    		lowCredit = (credit<2);
	    	}

	    	//translate message
	    	String displayText = statusText;
	        // Texts carrying values get only their known label translated; any other text is
	        // translated whole.
	        if (displayText.toLowerCase().indexOf("call duration:")>=0)
	        {
	        	displayText = displayText.replace("Call duration: ", PhoneService.translate("Call duration: "));
	        }
	        else if (displayText.toLowerCase().indexOf("registered. credit:")>=0 || displayText.toLowerCase().indexOf("registered credit:")>=0)
		    {
	        	// Low credit: the part after the first ". " is wrapped in red HTML, and the method
	        	// returns before the level colors below. Html.fromHtml with a mode flag exists
	        	// only from Android N.
	        	if (lowCredit && (displayText.indexOf(". ")>0))//its lowcredit
	        	{
	        		String coloredText = displayText.substring(0, displayText.indexOf(". ")+2) + "<p style=\"color:#FF0000\">" + displayText.substring(displayText.indexOf(". ")+2) + "</p>";
	        		statusView.setTextColor(Color.parseColor(AppCore.getInstance().getPresenceColor(this)));
                    if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.N) statusView.setText(Html.fromHtml(coloredText, Html.FROM_HTML_MODE_COMPACT));
	        		else statusView.setText(Html.fromHtml(coloredText));

	        		return;
	        	}
			    statusView.setTextColor(Color.parseColor("#FF0000"));//our brand red
			    String translated = PhoneService.translate("Registered. Credit: ");
			    // The translation is used only when it is longer than 3 characters; otherwise the
			    // English label stays.
			    if (translated!=null && translated.length()>3)
			    {
			        displayText = displayText.replace("Registered. Credit: ", translated);
			    }
		    }
	        else
	        {
			    displayText = PhoneService.translate(displayText);
	        }
	        statusView.setText(displayText);

	        // Registration and call states take the presence color. Texts containing "success" are
	        // green except for brand 58. Other STATUS and EVENT texts are grey or white, and only
	        // brand 58 goes on to the presence color. WARNING is orange; ERROR and failed
	        // registration are red.
	        if (statusText.equals("Registered") ||
	        	statusText.equals("Registered.") ||
	        	statusText.equals("InProgress") ||
	        	statusText.equals("Ringing") ||
	        	statusText.equals("InCall") ||
	        	statusText.equals("Speaking") ||
	        	statusText.equals("MidCall") ||
	        	statusText.indexOf("Speaking")>=0 ||
	            statusText.equals("Chat") ||
	        	statusText.indexOf("Registered")>=0)
	        {
	            statusView.setTextColor(Color.parseColor(AppCore.getInstance().getPresenceColor(this)));
	        }
	        else if (AppConstants.brandId!=58 && statusText.toLowerCase().indexOf("success")>=0)
	        {
	        	//register message or "Call Successful" message
                statusView.setTextColor(Color.parseColor("#4EC200"));//notifygood green
            }
	        else if ((statusLevel.equals("STATUS") || statusLevel.equals("EVENT")) && statusText.indexOf("Register Failed")<0 && statusText.indexOf("Not registered")<0)
            {
                // Grey on a header whose color is -1 (white), white otherwise.
                if (headerBackgroundColor==-1) statusView.setTextColor(Color.parseColor("#888888"));  //gradient text
                else statusView.setTextColor(Color.parseColor("#FFFFFF"));//white
                if (AppConstants.brandId==58) statusView.setTextColor(Color.parseColor(AppCore.getInstance().getPresenceColor(this)));
                else return;
            }
	        else if (statusLevel.equals("WARNING"))
            {
                statusView.setTextColor(Color.parseColor("#D28F00"));//orange
            }
	        else if ((statusLevel.equals("ERROR")) || (statusText.indexOf("Register Failed")>=0) || (statusText.indexOf("Not registered")>=0))
	        {
                statusView.setTextColor(Color.parseColor("#FF0000"));//our branding red
	        }
	        else return;
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs DisplayStatus", e);
		}
	}

	/**
	 * Builds the screen in three guarded stages: read the launch intent, load settings and the
	 * layout, then bind views and tabs. Only a failure in the settings and layout stage, or a
	 * failure while logging the first stage's error, returns early. Other failures are logged and
	 * construction goes on.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			instance = this;
            // alertLock is static and may still hold a value from an earlier activity, so it is
            // cleared here.
            alertLock = 0;
            PhoneService.tabActVisible = true;
            PhoneService.lastUserActivityTime = SystemClock.elapsedRealtime();
            if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setIdle(false);

			AppCore.getInstance().log(2, "EVENT, Main app activity started appstart");
			AppCore.getInstance().log(3, "EVENT, tabs oncreate");

			AppCore.getInstance().initLogging();
            if (AppConstants.brandId==48)
            {
                AppCore.getInstance().setSetting("displaynotification", "2");
            }

			// The id of the thread running onCreate is stored in PhoneService.serviceThreadId;
			// onDestroy sets it to -100.
			PhoneService.serviceThreadId = Thread.currentThread().getId();

			// force=true bypasses the 1200 ms throttle, and the time it stamps makes the
			// onResumeFragments call that follows a no-op.
			startPhoneService("onCreate", true);

			Bundle extras = null;

			if (getIntent()!=null)
			{
				extras = getIntent().getExtras();
			}

			if (extras != null)
			{
				shortcutAction = extras.getString("shortcut_action");
				shortcutDestination = extras.getString("shortcut_destination");

				control = extras.getString("control");
				otherAppAction = extras.getString("action", "");
				otherAppUsername = extras.getString("username");
				otherAppPassword = extras.getString("password");
				otherAppNumber = extras.getString("number");

				// app_started_by is overwritten with "done" in the stored intent, so the same
				// intent does not repeat the toast. The toast also needs startedByPush to be
				// false, and startedByPush is then set true.
				String app_started_by = extras.getString("app_started_by");
				if (app_started_by!=null && app_started_by.length()>0)
				{
					getIntent().putExtra("app_started_by", "done");
                    AppCore.getInstance().log(2, "EVENT, Main app activity started after FCM "+app_started_by + " " + AppConstants.boolText(PhoneService.startedByPush));

					// "call" shows the incoming-call toast. "fcm_message" shows the
					// waiting-message toast and stamps lastPresenceTime. "fcm" and "fcm_call" show
					// the waiting-call toast, and any other value the listening toast; these last
					// two cases also stamp lastListenStart and answerWaitTime.
					if (!PhoneService.startedByPush && !app_started_by.equals("done"))
					{
						if (app_started_by.equals("call"))
						{
							showToast(getResources().getString(R.string.log_incomming_call) + "...");
							AppCore.getInstance().log(1, "EVENT," + getResources().getString(R.string.log_incomming_call) + "...");
						}
						else if (app_started_by.equals("fcm_message"))
						{
                            showToast(getResources().getString(R.string.waiting_msg) + "...");
                            AppCore.getInstance().log(1, "EVENT," + getResources().getString(R.string.waiting_msg) + "...");
                            PhoneService.lastPresenceTime = Long.toString(SystemClock.elapsedRealtime());
						}
						else
						{
                            if (!app_started_by.equals("fcm_call") && !app_started_by.equals("fcm"))
                            {
                                AppConstants.lastListenStart = SystemClock.elapsedRealtime();
                                showToast(getResources().getString(R.string.listening_call) + "...");
                                AppCore.getInstance().log(1, "EVENT," + getResources().getString(R.string.listening_call) + "...");
                            }
                            else
                            {
                                AppConstants.lastListenStart = SystemClock.elapsedRealtime();
                                showToast(getResources().getString(R.string.waiting_call) + "...");
                                AppCore.getInstance().log(1, "EVENT," + getResources().getString(R.string.waiting_call) + "...");
                            }
                            PhoneService.answerWaitTime = SystemClock.elapsedRealtime();
						}
					}
					PhoneService.startedByPush = true;
				}

				// notification_action is also marked "done". Except for unreg_and_exit, the
				// service hides its push notifications; in that case, or with no service, the
				// notification with the fixed id is cancelled directly.
				String notification_action = extras.getString("notification_action");
				if (notification_action!=null && notification_action.length()>0)
				{
					getIntent().putExtra("notification_action", "done");
					getIntent().putExtra("app_started_by", "done");

					if (PhoneService.instance!=null && !notification_action.equals("unreg_and_exit"))
					{
						PhoneService.instance.hideFcmNotifications();
					}
					else
					{
						NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						if (nMgr!=null) nMgr.cancel(590794);
					}

					// Accept, reject and ignore are only handed to PhoneService as static flags.
					if (notification_action.equals("accept_call"))
					{
						PhoneService.acceptCallFromNotification = true;
					}
					else if (notification_action.equals("reject_call"))
					{
						PhoneService.rejectCallFromNotification = true;
					}
                    else if (notification_action.equals("ignore_call"))
                    {
                        PhoneService.ignoreCallFromNotification = true;
                    }

					// unreg_and_exit turns push notifications off in the SIP stack when it exists,
					// stores exitnotify "false" and exits the app.
					if (notification_action.equals("unreg_and_exit"))
					{
						if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setPushNotifications(0, "");
						else AppCore.getInstance().log(2, "ERROR, tabs oncreate: Unregister and exit: Phoneservice instance or sipstack is NULL");
						AppCore.getInstance().setSetting("exitnotify", "false");
						AppCore.getInstance().exitApp(this,"helpmenu",this);
					}
				}

				// Other-app handling needs control "otherapp" and a nonblank action, which is
				// stored trimmed and lowercased. For example, " Call " becomes "call".
				if (control!=null && control.length()>0 && control.trim().equalsIgnoreCase("otherapp")) if (otherAppAction!=null && otherAppAction.trim().length()>0)
				{
					otherAppAction = otherAppAction.trim().toLowerCase();
                    startedByOtherApp = true;
				}
				if (otherAppUsername!=null && otherAppUsername.trim().length()>0 && otherAppPassword!=null && otherAppPassword.trim().length()>0)
				{
					otherAppUsername = otherAppUsername.trim();
					otherAppPassword = otherAppPassword.trim();
				}
				else
                {
                    otherAppUsername = "";
                    otherAppPassword = "";
                }
				if (otherAppNumber!=null && otherAppNumber.trim().length()>0)
				{
					otherAppNumber = otherAppNumber.trim();
				}
				else
                {
                    otherAppNumber = "";
                }
            }

            // The intent's data URI is handled even without extras, and it may switch accounts
            // before handleSettings runs below.
            if (getIntent()!=null) handleProtocolUri(getIntent().getData());
		}
		catch (Throwable e)
		{
			try
			{
                Log.e("MZTEST", "catch on ERROR, tabs create getBundle", e);
				AppCore.getInstance().logException(2, "tabs create getBundle", e);
			}
			catch (Throwable e2)
			{
	            Log.e("MZTEST", "catch on ERROR, TabAct create external", e2);
	            AppCore.getInstance().logException(2, "TabAct create external", e2);
	            return;
			}
		}

		try
		{
			// When no settings file exists and the user opened the app, handleSettings starts
			// Settings and finishes; the rest of onCreate still runs after it returns.
			handleSettings();

			// prepare runs once per activity; onDestroy resets the flag.
			if(!defaultsInitialized) AppCore.getInstance().prepare();
			defaultsInitialized = true;

            // A register request from another app stores its username and password as sipusername
            // and password before the layout loads.
            if (startedByOtherApp && otherAppAction.equals("register"))
			{
				AppCore.getInstance().setSetting("sipusername", otherAppUsername);
				AppCore.getInstance().setSetting("password", otherAppPassword);
			}

			AppCore.getInstance().registerActivity(this);

			try
			{
				// No setupTitle here: the theme's action bar stays, and its overflow button opens
				// the options menu on devices without a MENU key.
				setContentView(R.layout.tab_widget);
			}
			catch (Throwable e)
			{
                Log.e("MZTEST", "catch on ERROR, tabs create 101", e);
				AppCore.getInstance().logException(2, "tabs create 101", e);
			}
		}
		catch (Throwable e)
		{
            Log.e("MZTEST", "catch on ERROR, TabAct create external", e);
            AppCore.getInstance().logException(2, "TabAct create external", e);
            return;
		}

		try
		{
			statusContainer = (LinearLayout) findViewById(R.id.status_container);

			try
			{
				// ColorDrawable.getColor exists from API 11. Any other background leaves
				// headerBackgroundColor at 0.
				if(AppConstants.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
				{
					Drawable background = statusContainer.getBackground();
					if(background instanceof ColorDrawable)	headerBackgroundColor = ((ColorDrawable)background).getColor();
				}
			}
			catch (Throwable e)
			{
                Log.e("MZTEST", "catch on ERROR, tabs create set header background color", e);
				AppCore.getInstance().logException(2, "tabs create set header background color", e);
			}

			try
			{
                tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
                // setup must run before onCreateDelayed adds the tabs; realtabcontent is the
                // container the tab fragments are placed in.
                tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
			}
			catch (Throwable e)
			{
                Log.e("MZTEST", "catch on ERROR, tabhost setup", e);
				AppCore.getInstance().logException(2, "tabhost setup", e);
			}

			try
			{
				footerContainer = (LinearLayout) findViewById(R.id.footer_container);
			}
			catch (Throwable e)
			{
                Log.e("MZTEST", "catch on ERROR, tabs create 102", e);
				AppCore.getInstance().logException(2, "tabs create 102", e);
			}

			try
			{
				headerContainer = (LinearLayout) findViewById(R.id.headertext_container);
				appLogo = (LinearLayout) findViewById(R.id.app_logo);
				statusContainer = (LinearLayout) findViewById(R.id.status_container);
				headerText = (TextView) findViewById(R.id.headertext);
				footerText = (TextView) findViewById(R.id.footertext);

                String configuredHeader = ConfigValues.headerText;
				if (configuredHeader != null && configuredHeader.length() > 0)
				{
					headerContainer.setVisibility(View.VISIBLE);
					headerText.setText(ConfigValues.headerText.trim());
				}

                String configuredFooter = ConfigValues.footerText;
				if (configuredFooter != null && configuredFooter.length() > 0)
				{
					// A configured footer takes 20 dp. The tab host gets a 20 dp bottom margin and
					// the footer container a -20 dp top margin, so the footer sits in the space
					// the tab host gave up. Example: at density 2.0 that is 40 px.
					int footerHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tabHost.getLayoutParams();
					mlp.setMargins(0, 0, 0, footerHeight);
					tabHost.setLayoutParams(mlp);

					LinearLayout.LayoutParams layoutParamsFooter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParamsFooter.setMargins(0, 0 - footerHeight, 0, 0);

					footerContainer.setLayoutParams(layoutParamsFooter);
					footerText.setVisibility(View.VISIBLE);
					footerText.setText(ConfigValues.footerText.trim());
				}
                String messagepopup = ConfigValues.messagePopup;
                if (messagepopup != null && messagepopup.length() > 0)
				{
					// A configured popup message shows once: after the toast it is cleared in
					// ConfigValues and in the messagepopup setting.
					showToast(ConfigValues.messagePopup.trim());
					ConfigValues.messagePopup = "";
					AppCore.getInstance().setSetting("messagepopup", "");
				}

                // Tapping the status area or the logo opens the presence chooser, but only if
                // presence was available when the screen was created.
                if (AppCore.getInstance().isPresenceAvailable())
                {
                    statusContainer.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v) {
                            showPresenceSelector();
                        }
                    });
                    appLogo.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v) {
                            showPresenceSelector();
                        }
                    });
                }

                AppCore.setupWindow(this);
                AppCore.getInstance().applyTheme(this);

                // When the tabs_orientation_portrait string is "true", the screen is locked to
                // portrait.
                String portraitOnly = getResources().getString(R.string.tabs_orientation_portrait).trim();
                if(portraitOnly != null && portraitOnly.equals("true"))
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

				statusView = (TextView) findViewById(R.id.status);
				userView = (TextView) findViewById(R.id.user);
				encryptIcon = (ImageView) findViewById(R.id.encrypt_icon);
				encryptIconProbably = (ImageView) findViewById(R.id.encrypt_icon_probably);
				presenceIcon = (ImageView) findViewById(R.id.presenceimg);
			}
			catch (Throwable e)
			{
                Log.e("MZTEST", "catch on ERROR, tabs create 103", e);
				AppCore.getInstance().logException(2, "tabs create 103", e);
			}

			// The header user comes from ConfigValues.sipUsername until an account switch or
			// refresh changes it.
			PhoneService.accountUser = ConfigValues.sipUsername;

			AppCore.getInstance().log(2, "EVENT, " + this.getResources().getString(R.string.loading_application));
			// onCreateDelayed needs the views found above and the tab host set up, so it runs
			// last.
			AppCore.getInstance().startSetup(this);
			onCreateDelayed();

			AppCore.getInstance().log(5, "EVENT, tabs created");
		}
		catch (Throwable e)
		{
			try
			{
	            Log.e("MZTEST", "catch on ERROR, tabs create prepare screen", e);
				AppCore.getInstance().logException(2, "tabs create prepare screen", e);
			}
			catch (Throwable e2)
			{
	            Log.e("MZTEST", "catch on ERROR, TabAct create external", e2);
	            AppCore.getInstance().logException(2, "TabAct create external", e2);
			}
		}
	}

	/**
	 * Undoes the setup. It clears instance only if it is still this activity and marks the screen
	 * hidden. It then releases the SIP engine's resources and resets the thread id, the prepare
	 * flag, the pending unsaved number, the menu and the recents list.
	 */
	@Override
	public final void onDestroy()
	{
		try
		{
			super.onDestroy();
            alertLock = 0;

			// A newer activity may already have replaced instance, so it is cleared only if it is
			// this one.
			if (instance==this) instance = null;

			PhoneService.tabActVisible = false;
			if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null)
            {
                try
                {
                    if (PhoneService.instance.sipStack.engine!=null) PhoneService.instance.sipStack.engine.releaseResources();
                }
                catch(Throwable ex)
                {
                    PhoneService.instance.sipStack.logMessage(2, "SIPStack API_MightStop");
                }
            }

			PhoneService.serviceThreadId = -100L;
			defaultsInitialized = false;

			AppCore.getInstance().log(5, "EVENT, tabs destroyed");

			// Offered set to true with an empty number keeps the next activity's onResumeFragments
			// from offering the old number.
			PhoneService.unsavedNumberOffered = true;
			PhoneService.unsavedNumber = "";

			if (optionsMenu!=null) optionsMenu.clear();
			optionsMenu = null;

			if (PhoneService.recents!=null) PhoneService.recents.clear();
			PhoneService.recents = null;
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs onDestroy", e);
		}
	}

	/**
	 * Back first closes an open back-stack entry, then returns from any other tab to the dialer.
	 * On the dialer it exits only on a second press within 3 s and shows a hint otherwise. Other
	 * keys and repeated Back events go to the superclass.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				if (getSupportFragmentManager().getBackStackEntryCount() > 0)
				{
					// an open video call screen: Back closes it
					return super.onKeyDown(keyCode, event);
				}
				else if (tabHost.getCurrentTab()!=0)
				{
					tabHost.setCurrentTab(0);
					return false;
				}
				else
				{
					//exit only when back is pressed twice within the interval
                    final long lastBackPressTime = SystemClock.elapsedRealtime();
                    // AppCore.lastBackPressTime is static and updated on every dialer-level press.
                    // Example: presses at 10000 and 12500 ms are 2500 ms apart and exit; at 10000
                    // and 14000 the second press only shows the hint again.
                    final long previousBackPressTime = AppCore.lastBackPressTime;
                    AppCore.lastBackPressTime = lastBackPressTime;

					if (previousBackPressTime > 0L && lastBackPressTime - previousBackPressTime < 3000L)
					{
						AppCore.getInstance().log(2, "EVENT, tabs Exit App on back key");
						AppCore.getInstance().exitApp(this, "tabsback",this);
						finish();
						return true;
					}
					else
					{
						Toast toast = Toast.makeText(this, getResources().getString(R.string.oe_hint), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						return false;
					}
				}
			}

			return super.onKeyDown(keyCode, event);
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs onKeyDown", e);
            return false;
		}
	}

	/**
	 * Dispatches the ids built in onPrepareOptionsMenu. Items aimed at a fragment or the contacts
	 * screen do nothing while that one has no instance.
	 */
	@Override
	public final boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		try
		{
			int itemId = item.getItemId();
            String link;
            // Ids from 2000 up index AppCore.customMenuItems, whose columns 1 and 2 hold the
            // action ("dial" or "link", any case) and its target. Example: id 2003 reads entry 3.
            // Such ids then match no case below and also reach the superclass.
            if (itemId >= 2000)//custom menu items
            {
                int customIndex = itemId - 2000;
                String cmd = AppCore.customMenuItems.get(customIndex).get(1);
                String dest = AppCore.customMenuItems.get(customIndex).get(2);
                AppCore.getInstance().log(2,"EVENT, onMenuItemSelected custom menu action: "+cmd+"; data: "+dest);
                if(cmd.equalsIgnoreCase("dial"))
                {
                    PhoneFragment.instance.placeCall(dest,false);
                }
                else if(cmd.equalsIgnoreCase("link"))
                {
                    AppCore.getInstance().openUrl(this, dest, "");
                }
                else
                {
                    AppCore.getInstance().log(1,"ERROR, Invalid Menu action: "+cmd);
                }
            }

			switch (itemId)
			{
                case 0:
                    if (PhoneFragment.instance!=null) PhoneFragment.instance.showCreditRecharge();
                    return true;
                case 1:
                	if (PhoneFragment.instance!=null) PhoneFragment.instance.startChat("");
                    return true;
                case 2:
                    if (PhoneFragment.instance!=null) PhoneFragment.instance.showPhone2PhoneDialog("");
                    return true;
                case 3:
                	if (PhoneFragment.instance!=null) PhoneFragment.instance.startCallback("",this);
                    return true;
                case 4:
                    openMyProvider();
                    return true;
                case 5:
                    openMyAccount();
                    return true;
                case 6:
                    AppCore.getInstance().exitApp(this);
                    return true;
                case 7:
                    if (PhoneFragment.instance!=null) PhoneFragment.instance.executeReConnectTask();
                    return true;
                case 8:
                    if (PhoneFragment.instance!=null) PhoneFragment.instance.openCallAccessLink();
                    return true;
                case 9:
					openSettings("frommenu");
                    return true;
                case 12:
                    AppCore.getInstance().openProVersion(this);
                    return true;
                case 13:
                	if (CallLogFragment.instance!=null) CallLogFragment.instance.clearCallLog();
                    return true;
                case 14:
					if (ContactListActivity.instance!=null) ContactListActivity.instance.reloadContacts();
                    return true;
                case 15:
					if (ContactListActivity.instance!=null) ContactListActivity.instance.addContact();
                    return true;
                case 16:
                    AppCore.getInstance().openHelpPage(this);
                    return true;
                case 17:
                    return true;
                case 18:
                    AppCore.getInstance().showMessageDialog(this,getResources().getString(R.string.menu_lastcalldetails),PhoneService.getSettings().lastCallDetails,false);
                    return true;
                case 19:
                    if (PhoneFragment.instance!=null) PhoneFragment.instance.onCallClick();
                    return true;
                case 20:
                	// The video dialog is prefilled with the dialer's number only while the dialer
                	// is visible.
                	String num = "";
                	if(PhoneService.appVisible && PhoneFragment.instance!=null)
                	{
                		num = PhoneFragment.instance.numberField.getText().toString().trim();
                	}
                	if (num==null) num = "";
                	showVideoCallDialog(num);
                    return true;
                case 21:
                    if (PhoneFragment.instance!=null) PhoneFragment.instance.startVideoConference();
                    return true;
                case 22:
                    // Keeps the old register value in savedRegister, sets register to "0" and
                    // reconnects with registration off.
                    savedRegister = AppCore.getInstance().getSetting("register", false);//save register value
                    AppCore.getInstance().setSetting("register", "0");
                    if (PhoneFragment.instance!=null) PhoneFragment.instance.executeReConnectTask();
                    AppCore.getInstance().log(1,"EVENT, "+getResources().getString(R.string.loaded));
                    return true;
                case 24:
                    link = AppCore.getInstance().getSetting("extramenuurl", false);
                    handleExtraMenuUrl(link);
                    return true;
                case 26:
                    shareApp();
                    return true;
				case 30:
					if (ContactListActivity.instance!=null) ContactListActivity.instance.syncContacts();
                    return true;
                case 31:
                    startFileTransfer();
                    return true;
                case 32:
                	if (PhoneFragment.instance!=null)
					{
						PhoneFragment.instance.startChat("");
					}
                    return true;
                case 33:
                	if (PhoneFragment.instance!=null) PhoneFragment.instance.onVoicemailClick();
                    return true;
                case 34:
                	if (PhoneFragment.instance!=null) PhoneFragment.instance.showCallAccessDialog();
                    return true;
                case 35:
                    openSettings("open_settings_direct");
                    return true;
				case 36:
					if (CallLogFragment.instance!=null) CallLogFragment.instance.filterCallLog();
					return true;
				case 37:
					if (ContactListActivity.instance!=null) ContactListActivity.instance.sortContacts();
					return true;
				case 38:
					if (ContactListActivity.instance!=null) ContactListActivity.instance.filterContacts();
					return true;
                case 40:
                    AppCore.getInstance().openUrl(this, AppConstants.followUrl, "");
                    return true;
                case 41:
                case 42:
                case 43:
                    AppCore.getInstance().openUrl(this, "", "");
                    return true;
                case 44:
                    inviteSendAppUrl();
                    return true;
                case 45:
                	showAccountSwitcher();
                    return true;
                case 46:
                	if (ContactListActivity.instance!=null) ContactListActivity.instance.requestContactsPermission();
                	// The contacts-permission item removes itself after one use.
                	if (optionsMenu!=null) optionsMenu.removeItem(46);
                    return true;
                case 102:
                    showHelp();
                    return true;
                case 251:
                    link = AppCore.getInstance().getSetting("extramenuurl1", false);
                    handleExtraMenuUrl(link);
                    return true;
                case 252:
                    link = AppCore.getInstance().getSetting("extramenuurl2", false);
                    handleExtraMenuUrl(link);
                    return true;
                case 253:
                    link = AppCore.getInstance().getSetting("extramenuurl3", false);
                    handleExtraMenuUrl(link);
                    return true;
                case 254:
                    link = AppCore.getInstance().getSetting("extramenuurl4", false);
                    handleExtraMenuUrl(link);
                    return true;
                case 255:
                    link = AppCore.getInstance().getSetting("extramenuurl5", false);
                    handleExtraMenuUrl(link);
                    return true;
                default :
                    return super.onMenuItemSelected(featureId, item);
            }
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs PutNumber", e);
            return false;
		}
    }

    /**
     * Acts on a configured extra-menu link. http or https (any case) opens the URL; "chat:" opens
     * a chat with the rest; "call:" dials the rest; any other nonempty text is dialed as it is.
     * Example: "call: 1234 " dials "1234". An empty link does nothing.
     */
    private void handleExtraMenuUrl(String link)
    {
        if(link.toLowerCase().indexOf("http:")==0 || link.toLowerCase().indexOf("https:")==0)
        {
            AppCore.getInstance().openUrl(this, link, "");
        }
        else if(link.indexOf("chat:")==0)
        {
            String chatid = link.substring(link.indexOf("chat:")+5).trim();
            if(PhoneFragment.instance!=null) PhoneFragment.instance.startChat(chatid);
        }
        else if(link.indexOf("call:")==0)
        {
            link = link.substring(link.indexOf("call:")+5).trim();
            if(PhoneFragment.instance!=null) PhoneFragment.instance.placeCall(link,false);
        }
        else if(link.length()>0)
        {
            if(PhoneFragment.instance!=null) PhoneFragment.instance.placeCall(link,false);
        }
    }

	/**
	 * Handles an intent delivered to the running activity. It re-finds any views that are still
	 * null, forces the service check, applies a protocol URI and shortcut, and picks a tab. It
	 * also repeats onCreate's extra parsing, here placing the call for an other-app "call" action
	 * as well.
	 */
	@Override
	public final void onNewIntent(Intent intent)
	{
		try
		{
			super.onNewIntent(intent);
			AppCore.getInstance().log(5, "EVENT, tabs onNewIntent");
			Bundle extras = null;
			try
			{
				// handleSettings runs first, so any settings reload is done before
				// ConfigValues.sipUsername is shown below.
				handleSettings();
				if(statusContainer==null) statusContainer = (LinearLayout) findViewById(R.id.status_container);
				try
				{
					// The tab host is set up here only if onCreate never got that far.
					if(tabHost==null)
					{
						tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
						tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
					}
				}
				catch (Throwable e)
				{
                    Log.e("MZTEST", "catch on ERROR, onNewIntent tabhost setup", e);
					AppCore.getInstance().logException(2, "onNewIntent tabhost setup", e);
				}


				if(headerContainer==null) headerContainer = (LinearLayout) findViewById(R.id.headertext_container);
				if(appLogo==null) appLogo = (LinearLayout) findViewById(R.id.app_logo);
				if(statusContainer==null) statusContainer = (LinearLayout) findViewById(R.id.status_container);
				if(headerText==null) headerText = (TextView) findViewById(R.id.headertext);
				if(footerText==null) footerText = (TextView) findViewById(R.id.footertext);
				if(statusView==null) statusView = (TextView) findViewById(R.id.status);
				if(userView==null) userView = (TextView) findViewById(R.id.user);
				if(encryptIcon==null) encryptIcon = (ImageView) findViewById(R.id.encrypt_icon);
				if(encryptIconProbably==null) encryptIconProbably = (ImageView) findViewById(R.id.encrypt_icon_probably);
				if(presenceIcon==null) presenceIcon = (ImageView) findViewById(R.id.presenceimg);

			    startPhoneService("onNewIntent", true);
				PhoneService.accountUser = ConfigValues.sipUsername;

				userView.setText(PhoneService.accountUser);

	            if (intent != null)
	        	{
    				handleProtocolUri(intent.getData());
    				AppCore.getInstance().log(5, "EVENT, tabs onNewIntent Flags: " + Integer.toString(intent.getFlags()));
            		extras = intent.getExtras();
            		if(extras!=null)
            		{
    					try
    					{
                			shortcutAction = extras.getString("shortcut_action");
                			shortcutDestination = extras.getString("shortcut_destination");
    					}
    					catch (Throwable t)
    					{
                			AppCore.getInstance().logException(5, "tabs onNewIntent innerinner1", t);
    					}

            			// stunEnabled is cleared so handleShortcut acts on this intent;
            			// handleShortcut sets it again after it has acted.
            			PhoneService.stunEnabled = false;
            			handleShortcut();
            		}
				}
			}
			catch (Throwable e)
			{
				AppCore.getInstance().logException(2, "tabs onNewIntent inner", e);
			}

            AppCore.getInstance().log(5, "EVENT, tabs onNewIntent");

			String requestedTab = "";
			if(extras!=null)
			{
				try
				{
					requestedTab = extras.getString("tab");
				}
				catch (Throwable t)
				{
					AppCore.getInstance().logException(5, "tabs onNewIntent innerinner2", t);
				}
			}
            
            // A missed-call flag takes priority and opens the call-log tab. A missed-chat flag
            // opens the dialer tab plus the chat inbox. Only otherwise is the tab extra used.
            if (AppCore.getInstance().getBoolSetting("hasmissedcallnot", false, false) && tabHost!=null)
		    {
				PhoneService.callFromNotification = true;
			    tabHost.setCurrentTab(2);
            }
			else if (AppCore.getInstance().getBoolSetting("hasmissedchatnot", false, false) && tabHost!=null)
			{
				tabHost.setCurrentTab(0);
				PhoneService.callFromNotification = true;
				AppCore.getInstance().log(5, "EVENT, tabs onNewIntent start Chat inbox list because there are missed chats");
				Intent inboxIntent = new Intent(this, ChatInboxList.class);
				startActivity(inboxIntent);
			}
            else if (requestedTab!=null)
            {
                // Unknown tab names fall back to the dialer. A null tab extra leaves the current
                // tab as it is.
                if (!requestedTab.equals("phone") && !requestedTab.equals("contacts") && !requestedTab.equals("callhistory"))
	            {
                    tabHost.setCurrentTab(0);
	            }
	            else //prevent crash from notification
	            {
	            	if (requestedTab.equals("phone"))
	            	{
                        tabHost.setCurrentTab(0);
				    	currentTab = "phone";
	            	}
				    if (requestedTab.equals("contacts"))
				    {
                        tabHost.setCurrentTab(1);
				    	currentTab = "contacts";
				    }
				    if (requestedTab.equals("callhistory"))
				    {
                        tabHost.setCurrentTab(2);
				    	currentTab = "callog";
				    }
	            }
	        }

            //----------------------------------------------
            if(extras!=null)
            {
				String notification_action;
    			try
    			{
					control = extras.getString("control");
					otherAppAction = extras.getString("action", "");
					otherAppUsername = extras.getString("username");
					otherAppPassword = extras.getString("password");
					otherAppNumber = extras.getString("number");

					notification_action = extras.getString("notification_action");
				}
				catch (Throwable t)
				{
					AppCore.getInstance().logException(5, "tabs onNewIntent innerinner3", t);
					notification_action = "";
				}

				if (notification_action!=null && notification_action.length()>0)
				{
					intent.putExtra("notification_action", "done");
					intent.putExtra("app_started_by", "done");

					if (PhoneService.instance!=null && !notification_action.equals("unreg_and_exit"))
					{
						PhoneService.instance.hideFcmNotifications();
					}
					else
					{
						NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						if (nMgr!=null) nMgr.cancel(590794);
					}
					if (notification_action.equals("accept_call"))
					{
						PhoneService.acceptCallFromNotification = true;
					}
					else if (notification_action.equals("reject_call"))
					{
						PhoneService.rejectCallFromNotification = true;
					}
					else if (notification_action.equals("ignore_call"))
					{
						PhoneService.ignoreCallFromNotification = true;
					}
					if (notification_action.equals("unreg_and_exit"))
					{
						if (PhoneService.instance != null && PhoneService.instance.sipStack!=null)
						{
							PhoneService.instance.sipStack.setPushNotifications(0, "");
						}
						else AppCore.getInstance().log(2,"ERROR, tabs onNewIntent: Unregister and exit: Phoneservice instance or sipstack is NULL");
						AppCore.getInstance().setSetting("exitnotify", "false");
						AppCore.getInstance().exitApp(this, "helpmenu", this);
					}
				}

				if (control!=null && control.length()>0 && control.trim().equalsIgnoreCase("otherapp")) if (otherAppAction!=null && otherAppAction.trim().length()>0)
				{
					otherAppAction = otherAppAction.trim().toLowerCase();
                    startedByOtherApp = true;
				}
				if (otherAppUsername!=null && otherAppUsername.trim().length()>0 && otherAppPassword!=null && otherAppPassword.trim().length()>0)
				{
					otherAppUsername = otherAppUsername.trim();
					otherAppPassword = otherAppPassword.trim();
				}
				else
                {
                    otherAppUsername = "";
                    otherAppPassword = "";
                }
				if (otherAppNumber!=null && otherAppNumber.trim().length()>0)
				{
					otherAppNumber = otherAppNumber.trim();
				}
				else
                {
                    otherAppNumber = "";
                }

                // Unlike onCreate, which leaves the call to onCreateDelayed, a new intent places
                // the other-app call here, provided there is a number and the dialer exists.
                if (startedByOtherApp && otherAppAction!=null)
	        	{
                    if (otherAppAction.equals("call"))
	        		{
	                	if (otherAppNumber.length()>0) if (PhoneFragment.instance!=null) PhoneFragment.instance.placeCall(otherAppNumber, false);
	        		}
	        	}
            }
            //----------------------------------------------

            if (startedByOtherApp && otherAppAction.equals("register"))
			{
				// A register action from another app stores the parsed username and password, as
				// onCreate does.
				AppCore.getInstance().setSetting("sipusername", otherAppUsername);
				AppCore.getInstance().setSetting("password", otherAppPassword);
			}
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs onNewIntent", e);
		}
	}

    /**
     * Rebuilds the whole menu for currentTab. Exit, settings and help are added for every tab. The
     * contacts and call-log tabs add their own items. The phone tab, or an empty tab name, adds
     * sharing, accounts, extra links, callback, access, credit, custom, voicemail, video and
     * follow items as configured.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            // Clearing first keeps items from piling up, since this runs before each display and
            // again on every tab change.
            menu.clear();//update on change between tabs
            // Kept so the tab-change listener can rebuild the menu without waiting for the system.
            optionsMenu = menu;
            AppCore.getInstance().log(4, "EVENT TabAct onPrepareOptionsMenu exec: tab: "+currentTab+"; backroudService: "+Boolean.toString(AppCore.getInstance().isBackgroundServiceEnabled(false))+"; FCM: "+Boolean.toString(AppCore.getInstance().isFcmEnabled(false)));

            // The third argument is the order: 1115 keeps exit near the end, and from API 14
            // settings and help get 1110 and 1120.
            menu.add(0, 6, 1115, R.string.menu_exit).setIcon(null);

            if (currentTab!=null && currentTab.length()>0 && !currentTab.equals("phone"))
            {
                if (currentTab.equals("contacts"))
                {
                    if(AppConstants.brandId != 73)
                    {
                        menu.add(0, 15, 70, R.string.menu_add_contacts).setIcon(null);
                        menu.add(0, 37, 75, R.string.menu_sort_contacts).setIcon(null);
                        menu.add(0, 38, 80, R.string.menu_filter_contacts).setIcon(null);
                        if (AppConstants.syncLevel>=0 && AppConstants.featureLevel>0) menu.add(0, 30, 81, R.string.menu_sync_contacts).setIcon(null);
                    }
                    if(ContactListActivity.contactsPermState>0) menu.add(0, 46, 82, R.string.menu_contactspermission).setIcon(null);
                    menu.add(0, 44, 110, R.string.menu_invite).setIcon(null);

                    if (AppConstants.fileTransferOn)
                    {
                        AppCore.getInstance().refreshState();
                        MenuItem miFile = menu.add(0, 31, 111, R.string.menu_filetransfer);
                        miFile.setIcon(null);
                    }
                }
                else if (currentTab.equals("callog"))
                {
                    menu.add(0, 36, 98, R.string.call_log_filter).setIcon(null);
                    if(AppConstants.brandId != 73)
                    {
                        if (PhoneService.callLog != null && PhoneService.callLog.size() > 0) menu.add(0, 13, 100, R.string.call_log_clear).setIcon(null);
                    }
					if (PhoneService.getSettings().lastCallDetails!=null && PhoneService.getSettings().lastCallDetails.length()>0 && AppConstants.brandId!=50 && AppConstants.featureLevel>0) //call log
                    {
                        MenuItem miCallDetails = menu.add(0, 18, 100, R.string.menu_lastcalldetails);
                        miCallDetails.setIcon(null);
                    }
				}
            }
            else
            {
                // Sharing is offered only when getLastCallDuration returns more than 60 and
                // featureLevel is above 0.
                if (PhoneService.getLastCallDuration() > 60L)
                {
                    String shareTitle = getResources().getString(R.string.menu_share) + " " + AppCore.getInstance().getSetting("app_name", false);
                    if (AppConstants.featureLevel > 0) menu.add(0, 26, 100, shareTitle).setIcon(null);
                }

                if (AppCore.getAccountCount()>1) menu.add(0, 45, 5, R.string.accounts_title).setIcon(null);

                if (AppConstants.devTestOn) menu.add(0, 17, 100, "DevTest").setIcon(null);

                String extraText = AppCore.getInstance().getSetting("extramenutxt", true);
                String extraUrl = AppCore.getInstance().getSetting("extramenuurl", true);
                // Each extra item needs a nonempty label and a link longer than 5 characters. Ids
                // 24 and 251 to 255 map to extramenuurl and extramenuurl1 to extramenuurl5 in
                // onMenuItemSelected.
                if (extraText.length() > 0 && extraUrl.length() > 5) menu.add(0, 24, 90, extraText).setIcon(null);

                String extraText1 = AppCore.getInstance().getSetting("extramenutxt1", true);
                String extraUrl1 = AppCore.getInstance().getSetting("extramenuurl1", true);
                if (extraText1.length() > 0 && extraUrl1.length() > 5) menu.add(0, 251, 90, extraText1).setIcon(null);

                String extraText2 = AppCore.getInstance().getSetting("extramenutxt2", true);
                String extraUrl2 = AppCore.getInstance().getSetting("extramenuurl2", true);
                if (extraText2.length() > 0 && extraUrl2.length() > 5) menu.add(0, 252, 90, extraText2).setIcon(null);

                String extraText3 = AppCore.getInstance().getSetting("extramenutxt3", true);
                String extraUrl3 = AppCore.getInstance().getSetting("extramenuurl3", true);
                if (extraText3.length() > 0 && extraUrl3.length() > 5) menu.add(0, 253, 90, extraText3).setIcon(null);

                String extraText4 = AppCore.getInstance().getSetting("extramenutxt4", true);
                String extraUrl4 = AppCore.getInstance().getSetting("extramenuurl4", true);
                if (extraText4.length() > 0 && extraUrl4.length() > 5) menu.add(0, 254, 90, extraText4).setIcon(null);

                String extraText5 = AppCore.getInstance().getSetting("extramenutxt5", true);
                String extraUrl5 = AppCore.getInstance().getSetting("extramenuurl5", true);
                if (extraText5.length() > 0 && extraUrl5.length() > 5) menu.add(0, 255, 90, extraText5).setIcon(null);

                // Callback is offered when the callback address is longer than 4 characters or a
                // callback access number is set, and featureLevel is above 0.
                if ((ConfigValues.callbackUri != null && ConfigValues.callbackUri.length() > 4) || AppCore.getInstance().getSetting("callback_accessnumber",false).length()>0)
                    if (AppConstants.featureLevel > 0) menu.add(0, 3, 100, R.string.menu_callback).setIcon(null);
                if (ConfigValues.accessNumber != null && ConfigValues.accessNumber.length() > 0) menu.add(0, 34, 100, R.string.menu_callaccess).setIcon(null);//always display

                if (AppConstants.creditsEnabled)
                {
                    if (ConfigValues.myAccountUri.length() > 4)
                    {
                        MenuItem item;
                        if (AppConstants.brandId == 15)
                        {
                            if (AppConstants.featureLevel > 0)
                            {
								item = menu.add(0, 5, 100, R.string.menu_credit_recharge);
								item.setIcon(null);
                            }
                        }
                        else
                        {
                            if (AppConstants.featureLevel > 0)
							{
								item = menu.add(0, 5, 100, R.string.menu_account_link);
								item.setIcon(null);
							}
                        }
                    }

                    if (ConfigValues.creditRechargeUri != null && ConfigValues.creditRechargeUri.length() > 4) if (AppConstants.featureLevel > 0) menu.add(0, 0, 100, R.string.menu_credit_recharge).setIcon(null);
                    if (ConfigValues.phoneToPhoneUri != null && ConfigValues.phoneToPhoneUri.length() > 4) if (AppConstants.featureLevel > 0) menu.add(0, 2, 100, R.string.menu_p2p).setIcon(null);
                    if (ConfigValues.callAccessLink != null && ConfigValues.callAccessLink.length() > 0) menu.add(0, 8, 100, R.string.menu_callaccess).setIcon(null);//always display
                }//isCredits

                if (AppCore.getMenuCount("menu_sett") > 2) menu.add(0, 12, 100, R.string.menu_proversion).setIcon(null);
                if (AppConstants.brandId == 27) menu.add(0, 22, 999, R.string.menu_disconnect).setIcon(null);

                if (AppConstants.fileTransferOn)
                {
                    AppCore.getInstance().refreshState();
					menu.add(0, 31, 90, R.string.menu_filetransfer).setIcon(null);
                }
                // Custom items use ids from 2000 upward so onMenuItemSelected can index them.
                // Voicemail appears only when there are no custom items and voicemailCount is
                // positive.
                if (AppCore.customMenuItems != null && AppCore.customMenuItems.size() >= 1)
                {
                    for (int i = 0; i < AppCore.customMenuItems.size(); i++)
                    {
                        menu.add(0, i + 2000, 96, AppCore.customMenuItems.get(i).get(0)).setIcon(null);
                    }
                }
            	else if (PhoneService.getSettings().voicemailCount>0)
            	{
                    AppCore.getInstance().refreshState();
            		menu.add(0, 33, 95, R.string.menu_voicemail).setIcon(null);
            	}

                if (PhoneFragment.instance!=null && AppCore.getInstance().canVideoCall())
                {
                    menu.add(0, 20, 100, R.string.menu_videocall).setIcon(null);
                }

                String followurl = AppConstants.followUrl;
                if (followurl != null && followurl.length() > 3)
                {
                    MenuItem item = menu.add(0, 40, 101, R.string.menu_follow_title);
                    item.setIcon(null);
                }
            }

            // Before API 14, settings and help take orders 1 and 2, which puts them first.
            int helpOrder = 2;
            int settingsOrder = 1;
            if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                helpOrder = 1120;
                settingsOrder = 1110;
            }

            int settingsText = R.string.menu_settings;

            // Brand 59 gets an extra settings item 35, which opens settings with
            // "open_settings_direct", and its item 9 is relabelled with the login title.
            if (AppConstants.brandId == 59)
            {
                menu.add(0, 35, settingsOrder, R.string.menu_settings).setIcon(null);
                settingsText = R.string.settings_title_login;
            }

            menu.add(0, 9, settingsOrder, settingsText).setIcon(null);

            menu.add(0, 16, helpOrder, R.string.menu_help).setIcon(null);
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(3, "tabs onPrepareOptionsMenu", e);
        }
        // The superclass result decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the permission request codes. 14 is the combined request from requestPermissions and
     * 1659 the camera request from startVideoCall. A grant under 10, 17 or 13 runs
     * sendCallRequest, retryContacts or the phone-tab reload.
     */
    @Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		AppCore.getInstance().log(5, "EVENT, tabs permission result " + Integer.toString(requestCode));

		switch(requestCode)
		{
			case 14:
				try
				{
					lastPermissionResultTime = SystemClock.elapsedRealtime();

					AppCore.permissionState = -1;
					// Audio and both contacts permissions start as granted in the map, and the
					// returned entries overwrite them. A result that lists only CAMERA therefore
					// counts contacts as granted.
					HashMap<String, Integer> perms = new HashMap<String, Integer>();
					perms.put("android.permission.RECORD_AUDIO", PackageManager.PERMISSION_GRANTED);
					perms.put("android.permission.READ_CONTACTS", PackageManager.PERMISSION_GRANTED);
					perms.put("android.permission.WRITE_CONTACTS", PackageManager.PERMISSION_GRANTED);

                    // An empty result, which the platform returns when the request was
                    // interrupted, skips the evaluation but still releases alertLock below.
                    if (grantResults.length>0)
                    {
                        for (int i = 0; i < permissions.length; i++) perms.put(permissions[i], grantResults[i]);

                        boolean showcontactsDisclaimer = false;

                        // Check for READ_CONTACTS and WRITE_CONTACTS and resume phone activity
                        if ((perms.get("android.permission.READ_CONTACTS")) != PackageManager.PERMISSION_GRANTED || (perms.get("android.permission.WRITE_CONTACTS")) != PackageManager.PERMISSION_GRANTED)
                        {
                            showcontactsDisclaimer = true;
                            if (AppCore.getInstance().isContactsEnabled()) AppCore.getInstance().log(2, "WARNING, phone User denied permission for contacts");

                            // Contacts denied: when recents are already loaded and the call log is
                            // not active, they are shown and the contacts rationale is skipped;
                            // otherwise AppCore.showContactsRationale runs.
                            if (PhoneFragment.instance!=null && !PhoneService.callLogActive)
                            {
                                if (PhoneService.recents!=null && PhoneService.recents.size()>0)
                                {
                                    PhoneFragment.instance.HandlePopulateRecentsList();
                                    showcontactsDisclaimer = false;
                                }
                            }
                        }
                        else
                        {
                            // Contacts granted: contactsPermState -1 removes the
                            // contacts-permission menu item, which needs a value above 0, and the
                            // phone tab repopulates.
                            ContactListActivity.contactsPermState = -1;

                            if (PhoneFragment.instance!=null)
                            {
                                PhoneFragment.instance.executePopulateTask();
                            }
                            else
                            {
                            	AppCore.getInstance().log(2, "ERROR, tabs request permission onRequestPermissionsResult Phone instance is NULL");
                            	showcontactsDisclaimer = true;
                            }
                        }

						if (showcontactsDisclaimer) AppCore.getInstance().showContactsRationale(this);
                    }

					// Released after every code-14 result, so a pending checkAccount can run.
					alertLock = 0;
					if (accountCheckState == 1) checkAccount();
				}
				catch(Throwable e)
				{
					AppCore.getInstance().logException(2, "phone onRequestPermissionsResult multiple", e);
				}
				break;
			case 10:

				try
				{
					// sendCallRequest runs while pendingNumber and pendingCallback are still set;
					// both are cleared right after, whatever the result.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						AppCore.getInstance().log(5, "EVENT, permission PERM_CALL_PHONE granted");
						AppCore.getInstance().sendCallRequest();
					}
					else
					{
						AppCore.getInstance().pendingNumber = "";
						AppCore.getInstance().pendingCallback = null;
						AppCore.getInstance().log(2, "WARNING, ExecuteNativeCall User denied permission for native call");
					}
				}
				catch(Throwable e)
				{
					AppCore.getInstance().logException(2, "tabs onRequestPermissionsResult NativeCall", e);
				}

				AppCore.getInstance().pendingNumber = "";//clear this independent from permission result
				AppCore.getInstance().pendingCallback = null;

				break;
			case 1659:

				try
				{
					// With the camera granted, the number kept by startVideoCall is called;
					// videoCallNumber is cleared afterwards either way.
					if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
					{
						// ok permission allowed StartVideocall
						AppCore.getInstance().startVideoCallIntent(this,videoCallNumber);
					}
					else
					{
						videoCallNumber = "";
						AppCore.getInstance().log(2, "WARNING, tabs VideoCallWebrtc User denied permission for video call");
					}
				}
				catch(Throwable e)
				{
					AppCore.getInstance().logException(2, "tabs onRequestPermissionsResult for video call",e);
				}
				videoCallNumber = "";
				break;
			case 17:

				try
				{
					if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
					{
						AppCore.getInstance().log(5, "EVENT, tabs contacts permission allowed");
						ContactListActivity.contactsPermState = -1;
						AppCore.permissionState = -1;
						AppCore.getInstance().retryContacts();
                    }
                    else
                    {
                        AppCore.getInstance().log(2, "WARNING, tabs contacts permission denied");
                    }
				}
				catch (Throwable e)
				{
					AppCore.getInstance().logException(2, "tabs onRequestPermissionsResult Contacts", e);
				}
				break;
			case 13:

				try
				{
					// Code 13 resets both permission states before looking at the result.
					ContactListActivity.contactsPermState = -1;
					AppCore.permissionState = -1;

					if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    {
                        AppCore.getInstance().log(5, "EVENT, tabs User provided permission for contacts");

                        if (PhoneFragment.instance!=null)
                        {
                            PhoneFragment.instance.executePopulateTask();
                        }
                    }
                    else
                    {
                        AppCore.getInstance().log(5, "EVENT, tabs User denied permission for contacts");
                    }
				} 
				catch(Throwable e)
				{
					AppCore.getInstance().logException(4, "tabs onRequestPermissionsResult Contacts", e);
				}
				break;
		}
	}

	/**
	 * Republishes instance and marks the screen visible and the user active; the heavier resume
	 * work is done in onResumeFragments.
	 */
	@Override
	public final void onResume()
	{
		try
		{
			super.onResume();
			PhoneService.lastUserActivityTime = SystemClock.elapsedRealtime();
            if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setIdle(false);
            if (instance == null) AppCore.getInstance().log(2, "WARNING, TabAct instance was set in onResume, becasue it was still NULL after onCreate");
            instance = this;
            PhoneService.tabActVisible = true;
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs resume", e);
		}
	}

	/**
	 * Every touch or key press stamps PhoneService.lastActivityTime.
	 */
	@Override
	public final void onUserInteraction()
	{
		try
		{
			PhoneService.lastActivityTime = SystemClock.elapsedRealtime();
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(3, "tabs onUserInteraction", e);
		}
	}

	/**
	 * Makes sure settings are loaded. When the map has fewer than 5 entries, it reloads the
	 * settings file and sets connectionState to 4. With no file, a user start opens Settings and
	 * finishes, while a start by another app gets initializeSettings. ConfigValues is reloaded
	 * when sipUsername is empty and again when connectionState is positive.
	 */
	public final void handleSettings()
	{
		try
		{
			ConcurrentHashMap<String, List<String>> map = AppCore.settingsMap;
			if (map!=null)
			{
				// Locks the same map object that handleProtocolUri locks while replacing the map.
				synchronized (map)
				{
					if(AppCore.settingsMap==null || AppCore.settingsMap.size()<5)
					{
		    			if (AppCore.fileExists(AppCore.getInstance().getSettingsFileName()))
		    			{
				        	AppCore.loadSettingsFile(21, AppCore.getInstance().getSettingsFileName());
	    			    	PhoneService.connectionState = 4;//reload from file
		    			}
		    			else
		            	{
             				if (!startedByOtherApp)
	    					{
	        		        	//user clicked the icon
								openSettings("appstart_3");
           						AppCore.getInstance().log(2, "EVENT, tabs Settings appstart");
								if (!isFinishing()) finish();//android standard EXIT
           						return;
	    					}
             				else Settings.initializeSettings(this, false);
		    			}
					}
				}
			}
			if (ConfigValues.sipUsername==null || ConfigValues.sipUsername.length()<=0)
			{
				ConfigValues.load("Tabs obcreate");
			}
			// A positive connectionState, such as 4 from the reload above or 6 from
			// handleProtocolUri, triggers one more ConfigValues.load; -5 marks it done.
			if (PhoneService.connectionState>0)
			{
				ConfigValues.load("Tabs oncreate_2");
				PhoneService.connectionState = -5;
			}
		}
		catch (Throwable e)
		{
			Log.e("MZTEST", "catch on ERROR, tabs create handle settings", e);
			AppCore.getInstance().logException(2, "tabs create handle settings", e);
		}
	}

    /**
     * Finishes onCreate once the views and tab host exist. It shows the user, adds the three tabs,
     * picks the first tab, places an other-app call and installs the tab-change listener. It then
     * opens the chat inbox for a chatinbox start and runs the shortcut.
     */
    public final void onCreateDelayed()
	{
		try
		{
			AppCore.getInstance().log(5, "EVENT, tabs onCreateDelayed");

			userView.setText(PhoneService.accountUser);
			if(AppConstants.brandId==58)	userView.setTextColor(Color.parseColor("#FF121212"));

			// A register setting of "0" turns off registerEnabled, which displayStatus checks.
			if (AppCore.getInstance().getSetting("register", false).equals("0")) registerEnabled = false;

			if(getIntent() != null)
			{
				Bundle extras = getIntent().getExtras();
				if(extras != null)
				{
					startTab = extras.getString("tab");
				}
			}

			Resources res = getResources();
			int phoneTabId = R.drawable.tab_dialpad;
			int contactsTabId = R.drawable.tab_contacts;
			int callogTabId = R.drawable.tab_callog;

			// Theme 22 selects the grey icon set.
			if (AppCore.getInstance().getIntSetting("theme", AppConstants.defaultTheme, false)==22)
			{
				phoneTabId = R.drawable.tab_dialpad_grey;
				contactsTabId = R.drawable.tab_contacts_grey;
				callogTabId = R.drawable.tab_callog_grey;
			}

			// The order of these tabs defines the indices used with setCurrentTab everywhere: 0
			// phone, 1 contacts, 2 callog.
			tabHost.addTab(tabHost.newTabSpec("phone").setIndicator("", res.getDrawable(phoneTabId)), PhoneFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("", res.getDrawable(contactsTabId)), ContactListActivity.class, null);
			tabHost.addTab(tabHost.newTabSpec("callog").setIndicator("", res.getDrawable(callogTabId)), CallLogFragment.class, null);

			// Missed chats take priority over startTab. The start value "callhistory" selects the
			// callog tab.
			if (AppCore.getInstance().getBoolSetting("hasmissedchatnot", false, false) && tabHost!=null)
			{
				tabHost.setCurrentTab(0);
				PhoneService.callFromNotification = true;
				AppCore.getInstance().log(5, "EVENT, tabs OnCreateDelayed start Chat inbox list because there are missed chats");
				Intent intent = new Intent(this, ChatInboxList.class);
				startActivity(intent);
			}
			else if(startTab != null && (startTab.equals("phone") || startTab.equals("contacts") || startTab.equals("callhistory")))
			{
				if(startTab.equals("phone"))
				{
					tabHost.setCurrentTab(0);
					currentTab = "phone";
				}
				else if(startTab.equals("contacts"))
				{
					tabHost.setCurrentTab(1);
					currentTab = "contacts";
				}
				else if(startTab.equals("callhistory"))
				{
					tabHost.setCurrentTab(2);
					currentTab = "callog";
				}
				else if(startTab.equals("about"))
				{
					tabHost.setCurrentTab(3);
				}
				else
				{
					tabHost.setCurrentTab(0);
				}
			}
			else
			{
				//Always it shows the number pad
				tabHost.setCurrentTab(0);
			}

    		//--------------------------------
	        if (startedByOtherApp && otherAppAction.equals("call") && otherAppNumber.length()>0)
	        {
				// Nothing is placed if the dialer fragment has no instance at this point.
				if (PhoneFragment.instance!=null)
				{
					PhoneFragment.instance.placeCall(otherAppNumber,false);
				}
		    }
    		//--------------------------------

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				public void onTabChanged(String tabId)
				{
					try
					{
						// When the menu was never prepared, opening and closing it makes the
						// system run onPrepareOptionsMenu and capture it.
						if(optionsMenu==null)
						{
							TabAct.instance.openOptionsMenu();
							TabAct.instance.closeOptionsMenu();
						}
						if(optionsMenu == null)
						{
							AppCore.getInstance().log(3, "ERROR, tabs handle to menu is NULL");
							return;
						}
						if(tabId == null)
						{
							AppCore.getInstance().log(2, "ERROR, tabs handle to menu ID is NULL");
							return;
						}

						// Maps the tab tag to currentTab. Only the phone, contacts and callog tags
						// are added above.
						if(tabId.equals("phone"))
						{
							currentTab = "phone";
						}
						if(tabId.equals("contacts"))
						{
							currentTab = "contacts";
						}
						if(tabId.equals("callog"))
						{
							currentTab = "callog";
						}
						if(tabId.equals("speeddial"))
						{
							currentTab = "speeddial";
						}
						if(tabId.equals("about"))
						{
							currentTab = "about";
						}

                    // These checks only log fragments that are missing or not visible; they change
                    // nothing.
                    if (currentTab.equals("phone"))
                    {
                        if(PhoneFragment.instance == null) AppCore.getInstance().log(2, "EVENT, onTabChanged Phone instance is NULL");
                        if(!PhoneService.appVisible) AppCore.getInstance().log(2, "EVENT, onTabChanged Phone Activity is NOT running");
                    }
                    else if (currentTab.equals("contacts"))
                    {
                        if(ContactListActivity.instance == null) AppCore.getInstance().log(2, "EVENT, onTabChanged ContactsList instance is NULL");
                        if(!PhoneService.contactsScreenVisible) AppCore.getInstance().log(2, "EVENT, onTabChanged ContactsList Activity is NOT running");
                    }
                    else if (currentTab.equals("callog"))
                    {
                        if(CallLogFragment.instance == null) AppCore.getInstance().log(2, "EVENT, onTabChanged CallLogList instance is NULL");
                        if(!PhoneService.callLogVisible) AppCore.getInstance().log(2, "EVENT, onTabChanged CallLogList Activity is NOT running");
                    }
                    else if (currentTab.equals("speeddial"))
                    {
                        if(SpeedDial.instance == null) AppCore.getInstance().log(2, "EVENT, onTabChanged SpeedDial instance is NULL");
                        if(!PhoneService.active) AppCore.getInstance().log(2, "EVENT, onTabChanged SpeedDial Activity is NOT running");
                    }
                    else if (currentTab.equals("about"))
                    {
                        if(AboutTab.instance == null) AppCore.getInstance().log(2, "EVENT, onTabChanged AboutTab instance is NULL");
                        if(!PhoneService.reconnecting) AppCore.getInstance().log(2, "EVENT, onTabChanged AboutTab Activity is NOT running");
                    }

						// Rebuilds the menu for the new tab.
						optionsMenu.clear();
						onPrepareOptionsMenu(optionsMenu);
					}
					catch (Throwable e)
					{
						Log.e("MZTEST", "catch on ERROR, tabs onTabChanged", e);
						AppCore.getInstance().logException(2, "tabs onTabChanged", e);
					}
				}
			});

			AppCore.getInstance().log(5, "EVENT, tabs created delayed");

			if(startTab == null) AppCore.getInstance().log(2, "EVENT, tabs oncreatedelayed action is NULL");
			else if(startTab.equals("chatinbox"))
			{
				AppCore.getInstance().log(3, "EVENT, tabs open ChatInbox because incoming FCM chat received");
				Intent intent = new Intent(this, ChatInboxList.class);
				startActivity(intent);
			}

            // Cleared so handleShortcut can act on the launch extras.
            PhoneService.stunEnabled = false;
            handleShortcut();
		}
		catch (Throwable e)
		{
			Log.e("MZTEST", "catch on ERROR, tabs OnCreateDelayed", e);
			AppCore.getInstance().logException(3, "tabs OnCreateDelayed", e);
		}
	}

	/**
	 * Shows a single-choice list of presence states with the stored one preselected; when none is
	 * stored, "Online" is stored and used. Brand 73 gets only Online, Away and DND. A choice goes
	 * through setSelectedPresence and is marked as a user change.
	 */
	public final void showPresenceSelector()
	{
		try
		{
			String currentStatus = AppCore.getInstance().getSetting("presencestatus", false);
			int preSelected = -1;

			if (currentStatus.length()<1)
			{
				AppCore.getInstance().setSetting("presencestatus", "Online");
				currentStatus = "Online";
			}

			presenceOptions = new String[]{"Online","Away","DND","Invisible","Offline","Disable presence"};
            if (AppConstants.brandId == 73) presenceOptions = new String[]{"Online","Away","DND"};

			for (int i = 0; i < presenceOptions.length; i++)
			{
				// Matching ignores case, so a stored "online" preselects "Online". A stored status
				// that is not in the list preselects nothing (-1).
				if (presenceOptions[i].equalsIgnoreCase(currentStatus.toLowerCase()))
				{
					preSelected = i;
					break;
				}
			}

			//-----------------------
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(getResources().getString(R.string.presence_alert_title));
			ad.setSingleChoiceItems(presenceOptions, preSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setSelectedPresence(presenceOptions[whichButton], "PresenceSelector_popup");
					AppCore.getInstance().markPresenceChange("popup_by_user");
					dialog.dismiss();
				}
			});

			ad.setNegativeButton(getResources().getString(R.string.btn_cancel), new CloseOnClickListener());
			ad.create().show();
		}
		catch(Throwable e)
		{
			AppCore.getInstance().logException(2,"tabs PresenceSelector",e);
		}
	}

	/**
	 * Saves a number as a new contact through the legacy Contacts.People provider, with the number
	 * as name and as an Other phone. Empty input does nothing. The phone row is added only when
	 * the person insert returns a URI, and the toast shows either way.
	 */
	public final void saveNewContactNoName(String numberToAdd)
	{
		try
		{
			AppCore.getInstance().log(5, "EVENT, tabs SaveNewContactNoName");

			if(numberToAdd == null || numberToAdd.length()<1) return;

	   	 	ContentValues values = new ContentValues();
	   	 	values.put(Contacts.People.NAME, numberToAdd);
	   	 	values.put(Contacts.People.STARRED, 0);
	   	 	ContentResolver contentResolver = getContentResolver();

	   	 	if(contentResolver == null)
	   	 	{
	   	 		AppCore.getInstance().log(3, "ERROR, SaveNewContactNoName can't create ContentResolver");
	   	 		return;
	   	 	}

			Uri uri = contentResolver.insert(Contacts.People.CONTENT_URI, values);

			if(uri != null)
			{
				ContentValues mobileValues = new ContentValues();
				Uri mobileRef = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);
				mobileValues.put(Contacts.People.Phones.NUMBER, numberToAdd);
				mobileValues.put(Contacts.People.Phones.TYPE, Contacts.People.Phones.TYPE_OTHER);
				contentResolver.insert(mobileRef, mobileValues);
			}

			Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs SaveNewContactNoName", e);
		}
	}

	/**
	 * Creates a raw contact with no account, then inserts a display name, a starred mobile number,
	 * an optional SIP address as an IM row and an optional email as data rows. An empty number
	 * does nothing.
	 */
	public final void saveNewContactWithName(String number, String name, String email, String sipAddress)
	{
		try
		{
			AppCore.getInstance().log(5, "EVENT, tabs SaveNewContactWithName");
			if(number == null || number.length()<1) return;

			ContentResolver contentResolver = getContentResolver();
			if (contentResolver==null)
			{
				AppCore.getInstance().log(3, "ERROR, tabs SaveNewContactWithName cannot create ContentResolver");
				return;
			}
			ContentValues values = new ContentValues();

			values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String)null);
			values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String)null);

			// The data rows need the raw contact id parsed from this URI; a failed insert
			// returning null makes the parse throw into the catch.
			Uri rawContactUri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);

			long rawContactId = ContentUris.parseId(rawContactUri);

		    values.clear();

		    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		    contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

		    Uri addContactsUri = Uri.withAppendedPath(rawContactUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

			{
			    values.clear();
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
				values.put(ContactsContract.Data.STARRED, "1");
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				getContentResolver().insert(addContactsUri, values);
			}

			if (sipAddress!=null && sipAddress.trim().length()>0)
			{
				sipAddress = sipAddress.trim();

				sipAddress = sipAddress.toLowerCase();
				// The SIP address is trimmed, lowercased and prefixed with sip: unless it starts
				// with sip: or sips:. For example, "User@Host" becomes "sip:user@host".
				if (sipAddress.indexOf("sip:")!=0 && sipAddress.indexOf("sips:")!=0) sipAddress = "sip:"+sipAddress;

				//VOIP
		        values.clear();
		        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
				values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
				values.put(ContactsContract.CommonDataKinds.Im.DATA, sipAddress);
		        getContentResolver().insert(addContactsUri, values);
			}

			// An email is added only when it has more than 3 characters after trimming.
			if (email!=null && email.trim().length()>3)
			{
				 values.clear(); //Contact Email Information
                 values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);// Inserts an email entry
                 values.put(ContactsContract.CommonDataKinds.Email.DATA, email);// Puts the email address in the DATA 'column'.
                 getContentResolver().insert(addContactsUri, values);// Inserts the email information into the database.
		    }
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs SaveNewContactWithName", e);
		}
	}

	/**
	 * Returns whether the dialog call finished without throwing.
	 */
	public final boolean showAlert(String title, String alert, boolean cancelable)
	{
		try
		{
			AppCore.getInstance().showMessageDialog(this, title, alert, cancelable);
			return true;
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs ShowAlert", e);
			return false;
		}
	}

    /**
     * Long, vertically centered toast; returns false only when showing it threw.
     */
    public final boolean showToast(String msg)
    {
        try
        {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
            toast.show();
            return true;
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "tabs ShowToast", e);
            return false;
        }
	}

	// PhoneService: a POPUP notification that no screen showed as a toast
	public final void showPopup(String text, String from)
	{
		AppCore.getInstance().log(4, "EVENT, tabs ShowPopup from " + from);
		showAlert("", text, true);
	}

	// PhoneService: the incoming call is hung up to call back with video
	public final void showRecallMessage(String number)
	{
		showToast(getResources().getString(R.string.video_call) + ": " + number);
	}

	// PhoneService's timer: the header shows the user and the registration again
	public final void refresh()
	{
		if (userView != null) userView.setText(PhoneService.accountUser);
		// displayStatus drops an identical "Registered." at STATUS, so calling this on every tick
		// does not redraw the line.
		if (PhoneService.getSettings().isRegistered()) displayStatus("Registered.", "STATUS");
		if (PhoneService.callLogUpdated) // a peer's presence changed: its icon in the recents and the contacts
		{
			// The flag is cleared before reloading, so a change that arrives during the reload is
			// picked up on the next call.
			PhoneService.callLogUpdated = false;
			if (PhoneFragment.instance != null) PhoneFragment.instance.HandlePopulateRecentsList();
			if (ContactListActivity.instance != null) ContactListActivity.instance.reloadContacts();
		}
	}
	
    /**
     * Shows the raw help text in a scrolling dialog, with web and email addresses made into links.
     */
    public final void showHelp()
    {
		try
    	{            
            AppCore.getInstance().log(5, "EVENT, tabs StartARTCLHelp");
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setCancelable(true);

            TextView dialog_textview = new TextView(this);
            ScrollView scrollView = new ScrollView(this);

            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scrollView.setLayoutParams(lps);
            dialog_textview.setLayoutParams(lps);
            scrollView.setPadding(10,0,10,0); // Setting padding for left and right for the dialog
            dialog_textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            dialog_textview.setTextColor(Color.WHITE);
            dialog_textview.setText(AppCore.getInstance().loadRawText(R.raw.help_customized_artcl_utf8));

            Linkify.addLinks(dialog_textview, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

            scrollView.addView(dialog_textview);
            ad.setView(scrollView);

            ad.setNegativeButton(getResources().getString(R.string.btn_close), new HelpCloseListener());

            AlertDialog alert = ad.create();
            alert.setTitle("Help");
            alert.setIcon(R.drawable.icon);
            alert.show();
        }
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs StartARTCLHelp", e);
		}
    }

    /**
     * Opens AddEditContact in add mode with the number in the numbertoadd extra.
     */
    public final void startAddEditContact(String number)
    {
		try
    	{
    		AppCore.getInstance().log(4, "EVENT, tabs StartAddEditContactsNew");
    		
            AppCore.getInstance().log(5, "EVENT, tabs StartAddEditContactsNew");
            Intent i = new Intent(this, AddEditContact.class);
            i.putExtra("action", "add");
            i.putExtra("numbertoadd", number);

            startActivity(i);
        }
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs StartAddEditContacts", e);
		}
    }

	/**
	 * Forwards a call-log row click to CallLogFragment, but only while the call log is visible and
	 * has an instance.
	 */
	public void RecClickHandle(View v)
	{
		try
		{
			if (PhoneService.callLogVisible && CallLogFragment.instance!=null)
			{
				CallLogFragment.instance.handleItemClick(v);
			}
			else AppCore.getInstance().log(2, "ERROR, tabs RecClickHandle cannot forward onclick to CallLogList");
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs RecClickHandle", e);
		}
	}

	/**
	 * Forwards a recents menu click to the dialer with index -1.
	 */
	public void RecentMenuClickHandle(View v)
	{
		try
		{
			if (PhoneFragment.instance!=null)
			{
				PhoneFragment.instance.onRecentMenuClick(v, -1);
			}
			else AppCore.getInstance().log(2, "ERROR, tabs RecentMenuClickHandle Phone instance is NULL");
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs RecentMenuClickHandle", e);
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs onConfigurationChanged", e);
		}
	}

	@Override
	public final void onPause()
	{
		try
		{
			super.onPause();
            PhoneService.tabActVisible = false;

			AppCore.getInstance().log(5, "EVENT, tabs paused");
			// Blanking the status also resets shownStatus, so the first status after resuming is
			// drawn even if it equals the one shown before the pause.
			displayStatus("", "EVENT");
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs onPause", e);
		}
	}

	/**
	 * Marks the screen visible again and clears alertLock.
	 */
	@Override
	public final void onRestart()
	{
		try
		{
			super.onRestart();
            PhoneService.tabActVisible = true;
            alertLock = 0;

			AppCore.getInstance().log(5, "EVENT, tabs restarted");
            if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setIdle(false);
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs onRestart", e);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
        try
        {
            super.onSaveInstanceState(outState);
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(3, "tabs onSaveInstanceState", e);
        }
	}


	@Override
	public final void onStart()
	{
		super.onStart();
		instance = this;
		alertLock = 0;
		try
		{
			// requestPermissions runs 100 ms after start, and its throttle decides whether
			// anything is asked.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try
					{
						requestPermissions(false);//at this stage its safe to request permissions
					}
					catch (Throwable ex)
					{
						AppCore.getInstance().logException(2, "tabs onstart request permissions timer",ex);
					}
				}
			},100L);

			if(PhoneService.instance!=null && PhoneService.instance.sipStack!=null) PhoneService.instance.sipStack.setIdle(false);
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(3, "phone onstart", e);
		}
	}

	/**
	 * Marks the screen hidden and clears alertLock, so no lock survives while the screen is not
	 * visible.
	 */
	@Override
	public final void onStop()
	{
		super.onStop();
        PhoneService.tabActVisible = false;
        alertLock = 0;
		AppCore.getInstance().log(5, "EVENT, tabs stopped");
	}

	/**
	 * Passes the trim level on to the service, if one exists.
	 */
	@Override
	public final void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		if (PhoneService.instance!=null) PhoneService.instance.trimMemory(level,"tabs");
	}

	/**
	 * Shows neither icon when mediaSessionId is below 1, the probable icon at exactly 1 and the
	 * full icon above 1. Nothing happens when either view is missing.
	 */
	public final void updateEncryptionIcon()
	{
		try
		{
			if (encryptIcon!=null && encryptIconProbably!=null)
			{
				if (PhoneService.mediaSessionId<1)
				{
					encryptIcon.setVisibility(View.GONE);
					encryptIconProbably.setVisibility(View.GONE);
				}
				else if (PhoneService.mediaSessionId==1)
				{
					encryptIcon.setVisibility(View.GONE);
					encryptIconProbably.setVisibility(View.VISIBLE);
				}
				else if (PhoneService.mediaSessionId>1)
				{
					encryptIconProbably.setVisibility(View.GONE);
					encryptIcon.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(2, "tabs EncryptionIcon", e);
		}
	}

    /**
     * Opens FileTransfer. While the dialer is visible and holds a number, the trimmed number goes
     * in the destination extra; otherwise no extra is set.
     */
    public final void startFileTransfer()
    {
        try
        {
            String destination = "";
            if(PhoneService.appVisible && PhoneFragment.instance!=null && PhoneFragment.instance.numberField!=null)
            {
                destination = PhoneFragment.instance.numberField.getText().toString();
            }
            if(destination==null) destination = "";
            destination = destination.trim();

            Intent intent = new Intent(this, FileTransfer.class);
            if(destination.length()>0) intent.putExtra("destination",destination);
            startActivity(intent);
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "phone FileTransfer", e);
        }
    }

    /**
     * Acts on the shortcut extras: action "call" places a call to the destination, and any other
     * nonempty action opens a chat with it. Afterwards stunEnabled is true, which blocks another
     * run until onNewIntent or onCreateDelayed clears it. Without a dialer instance nothing
     * happens and the flag stays false.
     */
    public final void handleShortcut()
    {
        if(PhoneService.stunEnabled) return;

        try
        {
            if(shortcutAction!=null && shortcutAction.length()>0)//call from shortcut
            {
                if(shortcutDestination!=null && shortcutDestination.length()>0)
                {
                    AppCore.getInstance().log(2,"EVENT, tabact handle shortcut action: "+shortcutAction+"; destination: "+shortcutDestination);

                    if(PhoneFragment.instance!=null)
                    {
                        if(shortcutAction.equals("call"))
                        {
                            PhoneService.stunEnabled = true;
                            PhoneFragment.instance.placeCall(shortcutDestination,false);
                        }
                        else
                        {
                            PhoneService.stunEnabled = true;
                            PhoneFragment.instance.startChat(shortcutDestination);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "tabs HandleShortcut", e);
        }
    }

    /**
     * Opens an email chooser (message/rfc822) with the invite subject and a text ending in the
     * store address built from the package name. Without any email app, a toast reports the error.
     */
    public final void inviteSendAppUrl()
    {
        try
        {
            AppCore.getInstance().log(3, "EVENT, tabs InviteSendAppUrl");
            String package_name = getPackageName();
            if (package_name == null || package_name.length()<2)
			{
				AppCore.getInstance().log(2, "ERROR, tabs InviteSendAppUrl can't get package name");
				return;
			}

            String google_play_url = "https://play.google.com/store/apps/details?id=";

            String msg = ConfigValues.appName+ " "+ getResources().getString(R.string.text_invite1);
            msg = msg + "\r\n\r\n" +  getResources().getString(R.string.text_invite2) + "\r\n" + google_play_url + package_name;

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, ConfigValues.appName+" "+getResources().getString(R.string.invite_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
            try
            {
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.menu_invite)));
            }
            catch (ActivityNotFoundException ex)
            {
                showToast(getResources().getString(R.string.invite_err));
                AppCore.getInstance().log(2, "ERROR, tabs InviteSendAppUrl no email clients found");
            }
		}
		catch (Throwable e)
		{
			AppCore.getInstance().logException(3, "tabs InviteSendAppUrl", e);
		}
    }

    /**
     * Opens myAccountUri, titled "My Account" for brand 50 and untitled otherwise.
     */
    public final void openMyAccount()
    {
        try
        {
            String link = ConfigValues.myAccountUri;
            if(AppConstants.brandId == 50)
            {
            	AppCore.getInstance().openUrl(this, link, "My Account");
            	return;
            }
            AppCore.getInstance().openUrl(this, link, "");
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "tabs MyAccount", e);
        }
    }

    public final void openMyProvider()
    {
        try
        {
            AppCore.getInstance().openUrl(this, ConfigValues.myProviderUri, "");
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "tabs MyProvider", e);
        }
    }

    /**
     * Offers to save dstnum in a dialog with Save, Cancel and a don't-ask box; numbers longer than
     * 17 characters are skipped. historyLoaded stays true while the offer is open. Save, Cancel,
     * cancelling or the 20 s auto-close set it back to false, and a checked box sets
     * savetocontacts to "0".
     */
    public final void offerSaveContact(final String dstnum)
    {
        try
        {
            if (dstnum.length() > 17) return;

            AppCore.getInstance().log(5, "EVENT, tabs OfferSaveContact");
            PhoneService.historyLoaded = true;

            String title = getResources().getString(R.string.save_to_contacts_title);
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
                        
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View dlg_save_contact = inflater.inflate(R.layout.adialog_save_ct, (ViewGroup) this.findViewById(R.id.root_layout));

            if (dlg_save_contact==null)
			{
				AppCore.getInstance().log(2, "ERROR, tabs OfferSaveContact adialog layout is NULL");
				return;
			}

            TextView message = (TextView) dlg_save_contact.findViewById(R.id.dialog_message);
            TextView dialog_number = (TextView) dlg_save_contact.findViewById(R.id.dialog_number);
            message.setText(getResources().getString(R.string.save_to_contacts_msg));
            dialog_number.setText(dstnum);

            Button saveButton = (Button) dlg_save_contact.findViewById(R.id.btn_save_1);
            AppCore.getInstance().styleButton(this, saveButton, 0);
            Button cancelButton = (Button) dlg_save_contact.findViewById(R.id.btn_save_cancel);
            AppCore.getInstance().styleButton(this, cancelButton, 0);
            
            final CheckBox dontAsk = (CheckBox) dlg_save_contact.findViewById(R.id.dontask);
            ad.setView(dlg_save_contact);

            final AlertDialog alert = ad.create();
            alert.setTitle(title);
            alert.setIcon(R.drawable.dropdown);
            alert.show();

            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try
                    {
                        if (dontAsk.isChecked()) AppCore.getInstance().setSetting("savetocontacts", "0");

                        startAddEditContact(dstnum);
                        alert.cancel();
                        AppCore.getInstance().log(5, "EVENT, tabs OfferSaveContact save onclick");
                        PhoneService.historyLoaded = false;
                    } catch (Throwable e2) {
                        AppCore.getInstance().logException(3, "set onclick for view ggfdssuyt76543mnbv", e2);
                    }
                }});

            cancelButton.setOnClickListener(new OfferSaveContactCancelListener(dontAsk,alert));

			// The close task runs after 20 s whether or not the dialog is still open. It cancels
			// only a showing dialog, but always resets historyLoaded.
			new Handler().postDelayed(new OfferSaveContactCloseTask(dontAsk,alert),20000L);

            alert.setOnCancelListener(new DialogCancelListener());
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(2, "tabs OfferSaveContact", e);
        }
    }

    /**
     * Called for every way the disclaimer closes. It releases alertLock and, if an account check
     * is armed, runs checkAccount 1.5 s later.
     */
    public final void onDisclaimerClose(String loc)
	{
		AppCore.getInstance().log(4, "EVENT, tabs disclaimer close: "+loc);
		alertLock = 0;

		if (accountCheckState==1)
		{
			try
			{
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						try
						{
							checkAccount();
						}
						catch (Throwable e)
						{
							AppCore.getInstance().logException(2, "tabs ondisclaimercheckdisplay", e);
						}
					}
				},1500L);
			}
			catch (Throwable e)
			{
				AppCore.getInstance().logException(3, "phone OnDisclaimerClose", e);
			}
		}
	}

}

/**
 * Button listener that cancels its dialog, which also fires the dialog's cancel listener.
 */
class DismissOnClickListener implements DialogInterface.OnClickListener
{
    DismissOnClickListener()
    {
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}

/**
 * Behaves like DismissOnClickListener; it serves as the presence chooser's Cancel.
 */
class CloseOnClickListener implements DialogInterface.OnClickListener
{
    CloseOnClickListener()
    {
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}

/**
 * Holds the number field and its dialog so the focus callback can change that dialog's window;
 * focus changes on other views are ignored.
 */
class SoftInputFocusListener implements View.OnFocusChangeListener
{
    private final EditText field;
    private final AlertDialog dialog;

    SoftInputFocusListener(EditText field, AlertDialog dialog)
    {
        this.field = field;
        this.dialog = dialog;
    }

    public void onFocusChange(View v, boolean hasFocus)
    {
        //show the keyboard when the number field gets the focus
        if (hasFocus && v == field && dialog.getWindow()!=null)
        {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}

/**
 * Cancel button of the save offer: stores savetocontacts "0" if don't-ask is checked, closes the
 * dialog and clears historyLoaded.
 */
class OfferSaveContactCancelListener implements View.OnClickListener
{
    private final CheckBox dontAsk;
    private final AlertDialog alert;

    OfferSaveContactCancelListener(CheckBox dontAsk, AlertDialog alert)
    {
        this.dontAsk = dontAsk;
        this.alert = alert;
    }

    public void onClick(View v)
    {
        try
        {
            if (dontAsk.isChecked()) AppCore.getInstance().setSetting("savetocontacts", "0");
            alert.cancel();
            PhoneService.historyLoaded = false;
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(3, "tabs OfferSaveContact cancel onclick", e);
        }
    }
}

/**
 * Posted by offerSaveContact with a 20 s delay; holds the don't-ask box and the dialog it may
 * close.
 */
class OfferSaveContactCloseTask implements Runnable
{
    private final CheckBox dontAsk;
    private final AlertDialog alert;

    OfferSaveContactCloseTask(CheckBox dontAsk, AlertDialog alert)
    {
        this.dontAsk = dontAsk;
        this.alert = alert;
    }

    public void run()
    {
        try
        {
            //close the offer automatically if the user did not answer
            if (alert.isShowing())
            {
                if (dontAsk.isChecked()) AppCore.getInstance().setSetting("savetocontacts", "0");
                alert.cancel();
            }
            PhoneService.historyLoaded = false;
        }
        catch (Throwable e)
        {
            AppCore.getInstance().logException(3, "tabs OfferSaveContact close task", e);
        }
    }
}

/**
 * Clears historyLoaded whenever the save offer is cancelled, including by its buttons and the
 * close task, since all of them call cancel.
 */
class DialogCancelListener implements DialogInterface.OnCancelListener
{
    DialogCancelListener()
    {
    }

    public void onCancel(DialogInterface dialog)
    {
        PhoneService.historyLoaded = false;
    }
}

/**
 * Cancel button of the video call dialog: logs and cancels.
 */
class VideoCallCancelListener implements DialogInterface.OnClickListener
{
    VideoCallCancelListener()
    {
    }

    public void onClick(DialogInterface dialog, int whichButton)
    {
    	AppCore.getInstance().log(5, "EVENT, VideoCall cancel onclick");
    	dialog.cancel();
    } 
} 

/**
 * Close button of the help dialog: logs and cancels.
 */
class HelpCloseListener implements DialogInterface.OnClickListener
{
 	HelpCloseListener()
 	{
 	}

    public void onClick(DialogInterface dialog, int whichButton)
    {
        AppCore.getInstance().log(5, "EVENT, tabs HelpCloseListener close onclick");
        dialog.cancel();
    } 
}
