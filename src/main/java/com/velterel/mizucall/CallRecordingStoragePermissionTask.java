/*
 * When run, requests the read and write external-storage permissions from the current Call
 * activity, and reports any failure through ErrorCodeLog.
 */
package com.velterel.mizucall;


import androidx.appcompat.widget.ErrorCodeLog;

import permission.PermissionHelper;

import app.ui.AppCore;

public final class CallRecordingStoragePermissionTask implements Runnable {
   @Override
   public final void run() {
      try {
         PermissionHelper.requestPermissions(Call.instance, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 139);
      } catch (Throwable e) {
         // The failure report carries the same code 139 as the request, matching the media
         // variant.
         ErrorCodeLog.report(139, new StringBuilder("call: call recording request permission inner run: "), AppCore.getInstance(), 2, e);
      }

   }
}
