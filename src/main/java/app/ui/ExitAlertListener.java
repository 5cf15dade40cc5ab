package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;

import app.tasks.AppConstants;

import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;

public final class ExitAlertListener implements android.view.View.OnClickListener 
{
    public final RadioGroup radioGroup;
    public final AlertDialog dialog;
    public final Activity activity;

    public final AppCore variable;

    public ExitAlertListener(AppCore _a, RadioGroup _b, Activity _e, AlertDialog _f) 
    {
        variable = _a;
        radioGroup = _b;
        activity = _e;
        dialog = _f;
    }        

    public void onClick(View v)
    {
        try
        {
            // keepregister1 is true only if a sipStack exists and reports active audio; in every
            // other case the app unregisters.
            boolean keepregister1=true;
            int selected = radioGroup.getCheckedRadioButtonId();
            if (PhoneService.instance == null)
            {
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: PhoneService instance is NULL");
                keepregister1 = false; 
            }
            else if (PhoneService.instance.sipStack != null)
            {
                keepregister1 = PhoneService.instance.sipStack.isActive();
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: is registered: " + Boolean.toString(keepregister1));
            }
            else
            {
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: SipStack instance is NULL");
                keepregister1 = false; 
            }
            // Notify takes effect only while keepregister1 is true. If it is false, the unregister
            // branch runs even when notify was selected.
            if (selected == R.id.radio_notify && keepregister1)
            {
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: Notify me on incoming calls");

                variable.setSetting("exitnotify","true");
                variable.exitApp(activity, "onexitalert", activity);
                dialog.cancel();
	        }
	        else if (selected == R.id.radio_unregexit || !keepregister1)
	        {
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: Unregister and Exit");

                variable.setSetting("exitnotify","false");
                // exitRequested is set before push notifications are turned off and the help menu
                // opens.
                LogWriterThread.exitRequested=true;
		        if (PhoneService.instance == null)
		        {
                    AppCore.getInstance().log(2, "ERROR, Unregister and exit: Phoneservice instance is NULL");
                }
		        else if (PhoneService.instance.sipStack != null)
		        {
                    // Push notifications are switched off with 0 and an empty string before
                    // leaving.
                    PhoneService.instance.sipStack.setPushNotifications(0,"");
                }
		        else
		        {
                    AppCore.getInstance().log(2, "EVENT, Unregister and exit: sipStack instance is NULL");
                }
                AppCore.getInstance().exitApp(activity,"helpmenu",activity);
                dialog.cancel();
	    	}
            else
            {
                // No recognised option was selected while registered: the exit alert screen opens
                // again and exitnotify is left unchanged.
                variable.exitApp(activity, "onexitalert", activity);
                dialog.cancel();
            }
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " ysssk8", e);
        } 
    }        	      

}
