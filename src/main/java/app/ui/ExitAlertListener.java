/*
 * Handles the confirm button of an exit dialog. It first decides from PhoneService's state whether
 * the SIP stack is active. Then, depending on the checked radio button, it exits with notification
 * kept, unregisters and exits, or just exits. Each branch cancels the dialog as its last step, so
 * a throwable logged at level 3 leaves the dialog open.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;

import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;

public final class ExitAlertListener implements android.view.View.OnClickListener 
{
    public final RadioGroup radioGroup;
    public final AlertDialog dialog;
    public final Activity activity;

    public final AppCore core;

    public ExitAlertListener(AppCore core, RadioGroup radioGroup, Activity activity, AlertDialog dialog) 
    {
        this.core = core;
        this.radioGroup = radioGroup;
        this.activity = activity;
        this.dialog = dialog;
    }        

    public void onClick(View v)
    {
        try
        {
            // keepRegistered is true only if a sipStack exists and reports active audio; in every
            // other case the app unregisters.
            boolean keepRegistered=true;
            // Returns -1 when no button is checked, which leads to the unregister branch if
            // keepRegistered is false, or to the plain exit otherwise.
            int selected = radioGroup.getCheckedRadioButtonId();
            if (PhoneService.instance == null)
            {
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: PhoneService instance is NULL");
                keepRegistered = false; 
            }
            else if (PhoneService.instance.sipStack != null)
            {
                keepRegistered = PhoneService.instance.sipStack.isActive();
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: is registered: " + Boolean.toString(keepRegistered));
            }
            else
            {
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: SipStack instance is NULL");
                keepRegistered = false; 
            }
            // Notify takes effect only while keepRegistered is true. If it is false, the unregister
            // branch runs even when notify was selected.
            if (selected == R.id.radio_notify && keepRegistered)
            {
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: Notify me on incoming calls");

                // exitnotify is saved before exitApp, so the stored choice is already in place
                // when the exit runs.
                core.setSetting("exitnotify","true");
                core.exitApp(activity, "onexitalert", activity);
                dialog.cancel();
	        }
	        else if (selected == R.id.radio_unregexit || !keepRegistered)
	        {
                AppCore.getInstance().log(5, "EVENT, commongui OnExitAlert exit onclick: Unregister and Exit");

                core.setSetting("exitnotify","false");
                LogWriterThread.exitRequested=true;
		        if (PhoneService.instance == null)
		        {
                    AppCore.getInstance().log(2, "ERROR, Unregister and exit: Phoneservice instance is NULL");
                }
		        else if (PhoneService.instance.sipStack != null)
		        {
                    // Called only when a stack exists; with no service or no stack only a log line
                    // is written, and the exit still proceeds.
                    PhoneService.instance.sipStack.setPushNotifications(0,"");
                }
		        else
		        {
                    AppCore.getInstance().log(2, "EVENT, Unregister and exit: sipStack instance is NULL");
                }
                // This branch passes helpmenu as its origin, while the other two pass onexitalert.
                AppCore.getInstance().exitApp(activity,"helpmenu",activity);
                dialog.cancel();
	    	}
            else
            {
                // Reached when keepRegistered is true and neither notify nor unregister is
                // checked, for example -1 with nothing selected: the app exits without writing
                // exitnotify.
                core.exitApp(activity, "onexitalert", activity);
                dialog.cancel();
            }
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " ysssk8", e);
        } 
    }        	      

}
