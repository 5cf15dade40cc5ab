/*
 * Handles a click in the transfer dialog by calling subscribe with an empty string on the running
 * phone service's SIP stack, then cancelling the dialog.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.view.View;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.ui.AppCore;

public final class CallTransferInterconnectListener implements View.OnClickListener {
   public final AlertDialog dialog;

   public CallTransferInterconnectListener(AlertDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      try {
         AppCore.getInstance().log(5, "EVENT, call Transfer interconnect onclick");
         PhoneService srv = PhoneService.instance;
         // A missing service or stack skips subscribe but still cancels the dialog. If subscribe
         // throws, the cancel is skipped and the error is logged at level 3.
         if(srv != null) {
            SipStack ss = srv.sipStack;
            if(ss != null) {
               ss.subscribe("");
            }
         }

         this.dialog.cancel();
      } catch (Throwable e) {
         AppCore.getInstance().logException(3, "set onclick for view 3222222222f", e);
      }
   }
}
