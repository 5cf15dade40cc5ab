/*
 * Handles the remind-later option of a rate-app prompt. It saves AppCore.currentTime() as
 * lastratedate, then cancels the dialog and logs; unlike the never option, it leaves wasrated
 * untouched.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

public final class RemindLaterListener implements android.view.View.OnClickListener 
{
    public final AlertDialog dialog;
    
    public RemindLaterListener(AlertDialog dialog) 
    {
          this.dialog = dialog;
    }
    
    public void onClick(View v)
    {
        try
        {
    		AppCore.getInstance().setSetting("lastratedate",Long.toString(AppCore.currentTime()));
            dialog.cancel();
            AppCore.getInstance().log(5, "EVENT, CommonGUI RateApp remind onclick");
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " lkjhd5c", e);
        } 
    }            

}
