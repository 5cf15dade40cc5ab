/*
 * Click handler that asks PhoneFragment to run its reconnect task, skipped when no fragment
 * instance exists, and then cancels the dialog; if the task call throws, the dialog stays open and
 * the error is logged.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

public final class ResetAndCancelListener implements android.view.View.OnClickListener 
{
    public final AlertDialog dialog;
    
    public ResetAndCancelListener(AlertDialog dialog) 
    {
          this.dialog = dialog;
    }

    public void onClick(View v) 
    {
        try
        {    
            if (PhoneFragment.instance!=null) PhoneFragment.instance.executeReConnectTask();
            dialog.cancel();
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " sscccccc", e);
        } 
    }            

}
