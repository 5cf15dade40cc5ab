/*
 * Handles a choice in a radio group that picks how a message is sent. The checked button's label
 * is matched against localized strings to get an action code, which is saved as the default if the
 * checkbox is ticked. The code is then handed to whichever screen the origin string names. That
 * screen's static instance gets the code in its chatAction field and is asked to open the chat for
 * the destination. Each screen call has its own catch, so a failure there is logged and the
 * listener returns normally.
 */
package app.ui;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velterel.mizucall.CallLogDetails;
import com.velterel.mizucall.ChatInboxList;
import com.velterel.mizucall.ContactDetails;
import com.velterel.mizucall.R;

public final class ChatChoiceListener implements RadioGroup.OnCheckedChangeListener 
{
    public final AppCore core;
    public final Activity activity;  
    public final CheckBox dontAskBox;
    /**
     * Names the target screen; only ctdetails, phone, chdetails and inbox are recognized, and any
     * other value ends in the error log.
     */
    public final String origin;  
    public final String destination;
    /**
     * Always empty from this constructor; only the phone and inbox targets receive it.
     */
    public final String displayName;
    /**
     * Passed on only to the inbox target's openChat.
     */
    public final boolean inboxFlag;
    
    public ChatChoiceListener(AppCore core, Activity activity, CheckBox dontAskBox, String origin, String destination, boolean inboxFlag) 
    {
        this.core = core;
        this.activity = activity;
        this.dontAskBox=dontAskBox;
        this.origin=origin;
        this.destination=destination;
        displayName="";
        this.inboxFlag=inboxFlag;
    }
    
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) 
    {
        // Used when the label matches none of the four strings, so an unrecognized label still
        // yields voipchat.
        String action="voipchat";
        int childCount = radioGroup.getChildCount();
        // Walks every child to find the one whose id equals checkedId; the cast below assumes
        // every child of the group is a RadioButton.
        for (int i = 0;i < childCount;i++)
        {
	        RadioButton button = (RadioButton)radioGroup.getChildAt(i);
	        if (button.getId()==checkedId)
	        {	
				String label = button.getText().toString();
                // Matching is by displayed text, so it follows the current locale's strings; for
                // example, a button showing the textmessaging__SMS_API text yields apisms.
                if (label.equals(activity.getResources().getString(R.string.textmessaging__Voip_IM)))
                    action = "voipchat";
                else if (label.equals(activity.getResources().getString(R.string.textmessaging__SMS_API)))
                    action = "apisms";
                else if (label.equals(activity.getResources().getString(R.string.textmessaging__Voip_SMS)))
                    action = "voipsms";
                else if (label.equals(activity.getResources().getString(R.string.textmessaging__Native_SMS)))
                    action = "nativesms";

                // The default is written before dispatch, so it is kept even if opening the chat
                // then fails.
                if (dontAskBox.isChecked()) core.setSetting("textmessaging_dontask",action);
                AppCore.getInstance().log(5, "EVENT, commongui ChooseChatOrSms "+origin+" onclick, action: "+action);  
                // If the named screen's instance is null, none of the branches match and the error
                // log below runs, the same as for an unknown origin.
                if (origin.equals("ctdetails") && ContactDetails.instance!=null)
                {
                    try
                    {
                        // chatAction is assigned before openChat, so the screen already holds the
                        // chosen code when the chat opens.
                        ContactDetails.instance.chatAction=action;
                        ContactDetails.instance.openChat(destination);
                    }
                    catch(Throwable e)
                    {
                        AppCore.getInstance().logException(2, "contactdetails StartChat", e);
                    }
                }
                else if (origin.equals("phone") && PhoneFragment.instance!=null)
                {
                    try
                    {
                        PhoneFragment.instance.chatAction=action;
                        PhoneFragment.instance.startChatActivity(destination,displayName);
                    }
                    catch(Throwable e)
                    {
                        AppCore.getInstance().logException(2, "phone StartChat", e);
                    }
                }
                else if (origin.equals("chdetails") && CallLogDetails.instance!=null)
                {
                    try
                    {
                        CallLogDetails.instance.chatAction=action;
                        CallLogDetails.instance.openChat(destination);
                    }
                    catch(Throwable e)
                    {
                        AppCore.getInstance().logException(2, "callogdetails StartChat", e);
                    }
                }
                else if (origin.equals("inbox") && ChatInboxList.instance!=null)
                {
                    try
                    {
                        ChatInboxList.instance.chatAction=action;
                        ChatInboxList.instance.openChat(destination,displayName,inboxFlag);
                    }
                    catch(Throwable e)
                    {
                        AppCore.getInstance().logException(2, "smsinboxlist StartChat", e);
                    }
                }
                else core.log(2, "ERROR, ChooseChatOrSms cannot find where to return result: "+origin);  
	            
	        }
        }
    }

}
