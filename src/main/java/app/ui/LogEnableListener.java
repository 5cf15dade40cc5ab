/*
 * Turns logging on from a dialog, as the counterpart of LogDisableListener. It dismisses the
 * dialog, swaps the enable row for the three log rows, and saves log as true with a level of at
 * least 5. It records an elapsed-realtime stamp and refreshes the settings list when allowed. When
 * opened from TabAct, it also asks PhoneFragment to run its reconnect task.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import app.tasks.AppConstants;

import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.Settings;

public final class LogEnableListener implements android.view.View.OnClickListener 
{
    public final AlertDialog dialog;
    public final LinearLayout enableLayout;
    public final LinearLayout firstLogLayout;
    public final LinearLayout secondLogLayout;
    public final LinearLayout thirdLogLayout;
    public final Activity activity;
    
    public LogEnableListener(AlertDialog dialog, LinearLayout enableLayout, LinearLayout firstLogLayout, LinearLayout secondLogLayout, LinearLayout thirdLogLayout, Activity activity) 
    {
          this.dialog = dialog;
          this.enableLayout = enableLayout;
          this.firstLogLayout = firstLogLayout;                                            
          this.secondLogLayout = secondLogLayout;
          this.thirdLogLayout = thirdLogLayout;
          this.activity = activity;                                              
    }

    public void onClick(View v) 
    {  
        // part tells in the error log which step failed
        int part = 1;
        try
        {    
            dialog.dismiss();
            part = 2;
            enableLayout.setVisibility(View.GONE);
            firstLogLayout.setVisibility(View.VISIBLE);
            secondLogLayout.setVisibility(View.VISIBLE);
            thirdLogLayout.setVisibility(View.VISIBLE);
            part = 3;
    	    // For variant 59 the first log row is hidden again right after being shown.
    	    if (AppConstants.buildVariant==59) { part = 4; firstLogLayout.setVisibility(View.GONE); }
    	    part = 5;
            
	        // A missing or unparsable loglevel falls back to 5; for example, a stored 3 becomes 5
	        // and a stored 7 stays 7.
	        int loglevel=AppCore.parseInt(AppCore.getInstance().getSetting("loglevel",false),5);
	        part = 6;
        	if (loglevel<5) 
        		loglevel=5; // logging is switched on with at least level 5
            part = 7;
    	    AppCore.getInstance().setSetting("log", "true");
            AppCore.getInstance().setSetting("loglevel", Integer.toString(loglevel));
            AppCore.logLevel=loglevel;
            // elapsedRealtime counts milliseconds since boot, so this stamp can only be compared
            // with others taken in the same boot.
            AppCore.getInstance().setSetting("loglastusage",Long.toString(SystemClock.elapsedRealtime()));
            part = 8;
            
            if (Settings.instance != null && PhoneService.backgroundServiceAllowed)
            {
                Settings.instance.refreshListAt(0);
            }
            part = 9;

            // Compares the simple class name, so only an activity whose class is named exactly
            // TabAct triggers the reconnect.
            String activityName = activity.getClass().getSimpleName();
            part = 10;
            if (activityName.equals("TabAct"))
            {
                if (PhoneFragment.instance != null)
                {
                    part = 11;
                    PhoneFragment.instance.executeReConnectTask();
                }
            }
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " log_enableLayout " + Integer.toString(part), e);
        } 
    }        	      

}
