/*
 * Cancel button handler for the exit dialog: it logs the event at level 5 and cancels the dialog,
 * making no exit call and writing no setting; throwables are logged at level 3.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

public final class ExitCancelListener implements android.view.View.OnClickListener 
{
    public final AlertDialog dialog;
    
    public ExitCancelListener(AlertDialog dialog) 
    {
        this.dialog = dialog;
    }        

    public void onClick(View v)
    {   
        try
        {    
            AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert cancel onclick");
            dialog.cancel();
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " mmmmnmfa", e);
        } 
    }      

}
