package com.velterel.mizucall;

import android.content.DialogInterface;

import androidx.recyclerview.widget.b_2;

public final class CallConferenceCancelListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Logs with the conference event text.
      b_2.b(dialog, 5, "EVENT, call Conference cancel onclick");
   }
}
