/*
 * Dialog button handler for a problem report. It saves the typed email when that field is visible
 * and the text looks like an address, then sends the report text through PhoneService's sendLog
 * when the service exists.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.velterel.mizucall.PhoneService;

public final class ProblemReportSendListener implements android.content.DialogInterface.OnClickListener
{ 
    public final Activity activity;
    public final EditText emailText;
    public final EditText problemText;
    
    public ProblemReportSendListener (EditText emailText, EditText problemText, Activity activity)
    {
    	this.emailText=emailText;
        this.problemText=problemText;
        this.activity=activity;
    }	

    public void onClick(DialogInterface dialog, int which)
    {
        String email = emailText.getText().toString();
        if (emailText.getVisibility()==View.VISIBLE && email!=null && email.length()>5 && email.contains("@") && email.contains("."))
        {
            AppCore.getInstance().setSetting("email",email);
        }

        // The prefix is always added, so an empty description still sends a non-empty text.
        String problemdesc = "Problem report: "+problemText.getText().toString().trim();
        if (problemdesc!=null)
        {
            if (PhoneService.instance!=null) 
            {
                PhoneService.instance.sendLog(problemdesc);
            }
		}
        else
        {
            if (PhoneService.instance!=null) PhoneService.instance.sendLog("");
        }
    }
}
