/*
 * Editor-action listener that lets the keyboard submit an AlertDialog by clicking the dialog's
 * positive button.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class DialogEditorActionListener implements TextView.OnEditorActionListener {

    public final AlertDialog dialog;

    public DialogEditorActionListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Because && binds tighter than ||, Done fires on its own, while a key press needs a
        // non-null event that is Enter and ACTION_DOWN; a null event short-circuits before
        // getAction is called.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Button button = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.performClick();
        }
        // Returns true for every action, so the editor treats even unmatched ones, such as an
        // Enter key-up, as handled.
        return true;
    }

}
