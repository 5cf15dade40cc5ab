/*
 * Asks the user for the microphone permission on behalf of the given activity when run, and logs
 * any failure instead of letting it escape.
 */
package com.velterel.mizucall;

import android.app.Activity;

import permission.PermissionHelper;

import app.ui.AppCore;

public final class CallAudioPermissionTask implements Runnable {
   public final Activity activity;

   public CallAudioPermissionTask(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      try {
         // The request is tagged with code 814 and is made against the activity passed to the
         // constructor.
         PermissionHelper.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 814);
      } catch (Throwable e) {
         AppCore.getInstance().logException(2, "call CheckAudioPermission innner", e);
      }

   }
}
