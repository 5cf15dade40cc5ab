/*
 * Click listener that cancels the AlertDialog it was given, so that dialog's cancel handling runs
 * and it closes.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.view.View;

public final class DialogCancelClickListener implements View.OnClickListener {

    public final AlertDialog dialog;

    public DialogCancelClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.cancel();
    }
}
