/*
 * Focus listener for the transfer dialog's number field that switches the dialog's soft input mode
 * when the field gains focus while empty.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public final class CallTransferFocusListener implements View.OnFocusChangeListener {
   public final AlertDialog dialog;
   public final EditText text;

   public CallTransferFocusListener(EditText text, AlertDialog dialog) {
      this.text = text;
      this.dialog = dialog;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      // show the soft keyboard while the field is still empty
      if(hasFocus && (this.text.getText() == null || this.text.getText().toString().trim().length() <= 0)) {
         this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }

   }
}
