package com.velterel.mizucall;

import android.content.DialogInterface;

import androidx.recyclerview.widget.b_2;

public final class CallForwardCancelListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Logs with the forward-call event text.
      b_2.b(dialog, 5, "EVENT, call ForwardCall cancel onclick");
   }
}
