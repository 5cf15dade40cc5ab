/*
 * Click handler that dismisses its dialog and then starts the LogViewer activity from the given
 * activity with an explicit intent; failures, including one from startActivity, are logged at
 * level 3.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.velterel.mizucall.LogViewer;

public final class OpenLogViewerListener implements android.view.View.OnClickListener 
{
    public final AlertDialog dialog;
    public final Activity activity;
    
    public OpenLogViewerListener(AlertDialog dialog, Activity activity) 
    {
          this.dialog = dialog;
          this.activity = activity;
    }

    public void onClick(View v) 
    {  
   		try
   		{    
            // Dismissed first, so the dialog is gone even if starting the viewer fails.
            dialog.dismiss();
            AppCore.getInstance().log(4, "EVENT, CommonGUI start LogWindow 2");
            Intent intent = new Intent(activity, LogViewer.class);
            activity.startActivity(intent);
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " jv5vfffff", e);
        } 
    }        	      

}
