/*
 * Turns logging off from a dialog. It dismisses the dialog, shows the enable row and hides the
 * three log rows, and saves log as false and loglevel as 1. The static AppCore.logLevel is set to
 * match. The settings list is refreshed at position 0 only when a Settings screen exists and the
 * background service is allowed.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.Settings;

public final class LogDisableListener implements android.view.View.OnClickListener 
{
    public final AlertDialog dialog;
    public final LinearLayout enableLayout;
    public final LinearLayout firstLogLayout;
    public final LinearLayout secondLogLayout;
    public final LinearLayout thirdLogLayout;
    
    public LogDisableListener(AlertDialog dialog, LinearLayout enableLayout, LinearLayout firstLogLayout, LinearLayout secondLogLayout, LinearLayout thirdLogLayout) 
    {
          this.dialog = dialog;
          this.enableLayout = enableLayout;
          this.firstLogLayout = firstLogLayout;                                            
          this.secondLogLayout = secondLogLayout;
          this.thirdLogLayout = thirdLogLayout;                                               
    }

    public void onClick(View v) 
    {  
        try
        {    
            dialog.dismiss();

            enableLayout.setVisibility(View.VISIBLE);
            firstLogLayout.setVisibility(View.GONE);
            secondLogLayout.setVisibility(View.GONE);
            thirdLogLayout.setVisibility(View.GONE);

            AppCore.getInstance().setSetting("log", "false");
            AppCore.getInstance().setSetting("loglevel", "1");
            // Both the stored setting and the static field are written, keeping the saved and
            // in-memory levels equal.
            AppCore.logLevel=1;

            if (Settings.instance != null && PhoneService.backgroundServiceAllowed)
            {
                Settings.instance.refreshListAt(0);
            }
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " t523tcrwfqw", e);
        } 
    }        	      

}
