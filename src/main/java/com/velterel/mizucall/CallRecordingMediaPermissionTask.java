/*
 * When run, requests the read-media-audio and write-external-storage permissions from the current
 * Call activity, and reports any failure through ErrorCodeLog.
 */
package com.velterel.mizucall;


import androidx.appcompat.widget.ErrorCodeLog;

import permission.PermissionHelper;

import app.ui.AppCore;

public final class CallRecordingMediaPermissionTask implements Runnable {
   @Override
   public final void run() {
      try {
         PermissionHelper.requestPermissions(Call.instance, new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"}, 139);
      } catch (Throwable e) {
         // The same code 139 used for the request is passed along with the failure report.
         ErrorCodeLog.report(139, new StringBuilder("call: call recording request permission inner run: "), AppCore.getInstance(), 2, e);
      }

   }
}
