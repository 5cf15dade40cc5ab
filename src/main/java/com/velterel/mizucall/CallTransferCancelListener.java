package com.velterel.mizucall;

import android.content.DialogInterface;

import androidx.recyclerview.widget.b_2;

public final class CallTransferCancelListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Logs the same event text as CallTransferDismissListener, so log lines cannot tell them
      // apart.
      b_2.b(dialog, 5, "EVENT, call Transfer cancel onclick");
   }
}
