/*
 * When run, sends a rating request for the last peer number to the configured rating URI. It skips
 * the request when the call ended with a disconnect reason, or when the SIP engine reports that no
 * rating is needed.
 */
package com.velterel.mizucall;

import androidx.appcompat.widget.ConfigValues;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.tasks.SipSession;

import app.ui.AppCore;

public final class CallStartRatingTask implements Runnable {
   @Override
   public final void run() {
      try {
         String ratingUri = ConfigValues.ratingUri;
         // && binds tighter than ||, so this returns when there is no rating URI, no peer
         // number, or a non-empty disconnect reason.
         if(ratingUri == null || ratingUri.length() <= 0 || Call.peerNumber == null || Call.peerNumber.length() <= 0 || Call.disconnectReason != null && Call.disconnectReason.length() >= 1) {
            return;
         }

         PhoneService inst = PhoneService.instance;
         // With no service or SIP stack, nothing is sent and nothing is logged.
         if(inst != null) {
            SipStack ss = inst.sipStack;
            if(ss != null) {
               // The default is true, so a missing engine or a throwing needRatingRequest still
               // leads to the request being sent; the throw is only logged through the stack.
               boolean needRating = true;
               try {
                  SipSession session = ss.engine;
                  if(session != null) {
                     needRating = session.needRatingRequest();
                  }
               } catch (Throwable e) {
                  ss.logMessage(2, "SIPStack NeedRatingRequest");
               }

               if(needRating) {
                  // Example: peer number "100", a null or empty disconnect reason, and an engine
                  // answering true send the request, with "Call" as the last argument.
                  AppCore.getInstance().sendRequest(ConfigValues.ratingUri, "", Call.peerNumber, "", "", "Call");
               }
            }
         }
      } catch (Throwable e) {
         AppCore.getInstance().logException(3, "call StartCallActivity inner run ", e);
      }

   }
}
