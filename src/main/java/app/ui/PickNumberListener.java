/*
 * Click handler for a dialog that lists one contact's numbers: the chosen entry, items[item], is
 * routed by the static PhoneService.pickNumberMode string, read at click time. Conversation modes
 * open a conversation from the contact list. Call-related modes and two chat modes return the
 * number as an Intent result and finish the host, so the activity that started it receives the
 * number. filetransfer starts a new screen instead. A null mode is treated as empty and, like an
 * unknown mode, only logs a warning.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Handles a number chosen from a contact's number list. The action taken depends on the mode
 * string in PhoneService.pickNumberMode.
 */
public final class PickNumberListener implements DialogInterface.OnClickListener {
      /**
       * Gives access to the host activity, resources and the conversation and launch helpers used
       * below.
       */
      public final ContactListActivity activity;
      /**
       * Entries in the order the dialog shows them, so the index given to onClick selects the
       * number; its toString is the value passed on.
       */
      public final CharSequence[] items;
      /**
       * Passed on together with the number in the conversation modes and in both chat result
       * modes.
       */
      public final String contactName;

      public PickNumberListener(final ContactListActivity act, final CharSequence[] items, final String contactName) {
        activity=act;
        this.items=items;
        this.contactName=contactName;
      }

      @Override
      public final void onClick(final DialogInterface dialog, final int item) {
        // Null becomes empty so the length and equals checks below cannot throw; an empty mode
        // ends in the no-reason warning.
        if (com.velterel.mizucall.PhoneService.pickNumberMode==null)
          com.velterel.mizucall.PhoneService.pickNumberMode="";
        // The level-5 event includes the mode, so the log shows which path was taken.
        AppCore.getInstance().log(5,"EVENT, contactlist PickNumberFor onclick for "+com.velterel.mizucall.PhoneService.pickNumberMode);
        if (com.velterel.mizucall.PhoneService.pickNumberMode.length()>0) {
          // chatsms and six more conversation modes (chat, sms, apisms, nativesms, voipsms,
          // voipchat) take the same path: the mode string itself, the contact name and the chosen
          // number go to openConversation.
          if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("chatsms")) {
            final String destination=items[item].toString();
            activity.openConversation(com.velterel.mizucall.PhoneService.pickNumberMode,contactName,destination);
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("conference")) {
            // For conference, transfer, newcall and forwardcall, the number is returned to the
            // calling activity as a result extra, and the host is finished so the caller gets it.
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Call.class);
            // The key differs per mode: conference_number, transfer_number, newcall_number or
            // forward_number. The Intent names Call but only carries the result back, since
            // setResult does not start it.
            intent.putExtra("conference_number", items[item].toString());
            // The result must be set before finish; otherwise the caller receives the default
            // canceled result.
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("transfer")) {
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Call.class);
            intent.putExtra("transfer_number", items[item].toString());
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("newcall")) {
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Call.class);
            intent.putExtra("newcall_number", items[item].toString());
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("forwardcall")) {
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Call.class);
            intent.putExtra("forward_number", items[item].toString());
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("filetransfer")) {
            // Unlike the result modes, this starts a new screen with the number under destination
            // and leaves the host open.
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.FileTransfer.class);
            intent.putExtra("destination", items[item].toString());
            activity.launchActivity(intent);
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("chat")) {
            final String destination=items[item].toString();
            activity.openConversation(com.velterel.mizucall.PhoneService.pickNumberMode,contactName,destination);
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("sms")) {
            final String destination=items[item].toString();
            activity.openConversation(com.velterel.mizucall.PhoneService.pickNumberMode,contactName,destination);
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("apisms")) {
            final String destination=items[item].toString();
            activity.openConversation(com.velterel.mizucall.PhoneService.pickNumberMode,contactName,destination);
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("nativesms")) {
            final String destination=items[item].toString();
            activity.openConversation(com.velterel.mizucall.PhoneService.pickNumberMode,contactName,destination);
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("voipsms")) {
            final String destination=items[item].toString();
            activity.openConversation(com.velterel.mizucall.PhoneService.pickNumberMode,contactName,destination);
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("voipchat")) {
            final String destination=items[item].toString();
            activity.openConversation(com.velterel.mizucall.PhoneService.pickNumberMode,contactName,destination);
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("chatsms_sendcontact")) {
            // Returns the number and the contact name under ct_number and ct_name, then finishes
            // the host so the caller gets them.
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Chat.class);
            intent.putExtra("ct_number", items[item].toString());
            intent.putExtra("ct_name", contactName);
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("group_chatsms")) {
            // The same pattern as the contact-sending mode, with the keys groupchat_number and
            // groupchat_name.
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Chat.class);
            intent.putExtra("groupchat_number", items[item].toString());
            intent.putExtra("groupchat_name", contactName);
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("conference")) {
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Call.class);
            intent.putExtra("conference_number", items[item].toString());
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("transfer")) {
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Call.class);
            intent.putExtra("transfer_number", items[item].toString());
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("newcall")) {
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Call.class);
            intent.putExtra("newcall_number", items[item].toString());
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("forwardcall")) {
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.Call.class);
            intent.putExtra("forward_number", items[item].toString());
            activity.getHostActivity().setResult(Activity.RESULT_OK, intent);
            activity.getHostActivity().finish();
          }
          else if (com.velterel.mizucall.PhoneService.pickNumberMode.equals("filetransfer")) {
            final Intent intent = new Intent(activity.getHostActivity(), com.velterel.mizucall.FileTransfer.class);
            intent.putExtra("destination", items[item].toString());
            activity.launchActivity(intent);
          }
          else
            AppCore.getInstance().log(3,"WARNING, contactlist PickNumberFor onclick unknown reason: "+com.velterel.mizucall.PhoneService.pickNumberMode);
        }
        else 
          AppCore.getInstance().log(3,"WARNING, contactlist PickNumberFor onclick no reason");
      }
    }
