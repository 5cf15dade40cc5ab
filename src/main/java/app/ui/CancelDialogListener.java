/*
 * Click listener that cancels the dialog it was built with; any throwable from cancel is logged at
 * level 3 and not thrown back into the view's click handling.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

public final class CancelDialogListener implements android.view.View.OnClickListener 
{
    public final AlertDialog dialog;
    
    public CancelDialogListener(AlertDialog dialog) 
    {
          this.dialog = dialog;                                            
    }

    public void onClick(View v) 
    {  
        try
        {    
            dialog.cancel();
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " aaaaaaa3f", e);
        } 
    }
}
