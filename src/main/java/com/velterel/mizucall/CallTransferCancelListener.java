/*
 * Handles a click on the transfer dialog's cancel button by passing that dialog and an event
 * message at log level 5 to CancelLog.logAndCancel.
 */
package com.velterel.mizucall;

import android.content.DialogInterface;

import androidx.recyclerview.widget.CancelLog;

public final class CallTransferCancelListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      CancelLog.logAndCancel(dialog, 5, "EVENT, call Transfer cancel onclick");
   }
}
