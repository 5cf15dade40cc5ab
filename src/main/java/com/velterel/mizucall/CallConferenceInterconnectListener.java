/*
 * Handles a click in the conference dialog by asking the running phone service's SIP stack to send
 * an empty message on Call.conferenceLine, then cancelling the dialog.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.view.View;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.ui.AppCore;

public final class CallConferenceInterconnectListener implements View.OnClickListener {
   public final AlertDialog dialog;

   public CallConferenceInterconnectListener(AlertDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      try {
         AppCore.getInstance().log(5, "EVENT, call Conference interconnect onclick");
         PhoneService srv = PhoneService.instance;
         // A missing service or stack skips the send but still cancels the dialog. If the send
         // throws, the cancel is skipped and the error is logged at level 3.
         if(srv != null) {
            SipStack ss = srv.sipStack;
            if(ss != null) {
               ss.sendMessage(Call.conferenceLine, "");
            }
         }

         this.dialog.cancel();
      } catch (Throwable e) {
         AppCore.getInstance().logException(3, "set onclick for view bbfddd5555555555", e);
      }
   }
}
