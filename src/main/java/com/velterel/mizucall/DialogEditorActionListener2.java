package com.velterel.mizucall;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class DialogEditorActionListener2 implements TextView.OnEditorActionListener {

    public final AlertDialog dialog;

    public DialogEditorActionListener2(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // True for the IME Done action or an Enter key-down. A null event is allowed because IME
        // actions may arrive without one.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Button button = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.performClick();
        }
        // The action is always consumed, even when nothing was clicked.
        return true;
    }
}
