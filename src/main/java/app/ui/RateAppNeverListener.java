/*
 * Handles the never option of a rate-app prompt. It stores 999999 under wasrated, cancels the
 * dialog and logs the choice; a throwable is logged at level 3.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

public final class RateAppNeverListener implements android.view.View.OnClickListener 
{
    public final AlertDialog dialog;
    
    public RateAppNeverListener(AlertDialog d) 
    {
        dialog=d;
    }
    
    public void onClick(View v)
    {
        try
        {    
    		AppCore.getInstance().setSetting("wasrated","999999");
            dialog.cancel();
            AppCore.getInstance().log(5, "EVENT, CommonGUI RateApp no onclick");
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " essxe", e);
        } 
    }        	      

}
