/*
 * Fetches the current status text of one call from the SIP engine, logs it, and hands it to the
 * phone service's notification processing. Single-line status text first gets an event prefix. If
 * the service or the SIP stack is missing, the task logs an error and stops.
 */
package com.velterel.mizucall;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.tasks.SipSession;

import app.ui.AppCore;

public final class CallRefreshInfoTask implements Runnable {
   /**
    * Id of the call whose info is fetched, set once by the constructor.
    */
   public final int callId;

   @Override
   public final void run() {
      try {
         PhoneService inst = PhoneService.instance;
         if(inst == null) {
            AppCore.getInstance().log(2, "ERROR, call RefreshInfo inner PhoneService.instance is NULL");
            return;
         }

         SipStack ss = inst.sipStack;
         if(ss == null) {
            AppCore.getInstance().log(2, "ERROR, call RefreshInfo inner sipstack is NULL");
            return;
         }

         SipSession session = ss.engine;
         String info;
         if(session == null) {
            // With no engine this fixed text still goes on and is reported as a status line, since
            // it contains no ", ".
            info = "Not Initialized";
         } else {
            info = session.getCallInfo(this.callId, 0);
         }

         // Null or empty info means nothing is logged or processed.
         if(info != null && info.length() > 0) {
            // a single status line gets the event prefix with the call id
            if(info.indexOf(", ") < 0) {
               // Example: call id 7 with info "Ringing" becomes "EVENT,STATUS,7,Ringing". Text
               // that already contains ", " is passed on unchanged.
               info = "EVENT,STATUS," + Integer.toString(this.callId) + "," + info;
            }

            AppCore.getInstance().log(2, "EVENT,Call process multiline notification (d): " + info);
            PhoneService.instance.processNotifications(info);
         }
      } catch (Throwable e) {
         AppCore.getInstance().logException(2, "call RefreshInfoPostDelayed", e);
      }

   }

   public CallRefreshInfoTask(int callId) {
      this.callId = callId;
   }
}
