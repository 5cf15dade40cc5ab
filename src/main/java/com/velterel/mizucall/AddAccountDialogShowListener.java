/*
 * Carries the add or edit dialog's field views and target entry from Accounts.showAccountDialog to
 * the OK handler. Once the dialog is shown it replaces the positive button's click handling with
 * an AddAccountOkListener holding this object, so the OK handler alone decides when the dialog
 * closes.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class AddAccountDialogShowListener implements DialogInterface.OnShowListener
{
    public final Accounts accounts;
    public final AlertDialog dialog;
    public final EditText friendlyNameField;
    public final EditText serverField;
    public final EditText usernameField;
    public final EditText passwordField;
    public final EditText regivalField;
    public final EditText callerIdField;
    public final EditText displayNameField;
    public final EditText proxyField;
    public final EditText realmField;
    public final boolean isEdit;
    /**
     * Index into AppCore.accounts of the entry being edited; read only when isEdit is true.
     */
    public final int position;
    public final CheckBox cloneCheckBox;
    public final LinearLayout advancedLayout;

    public AddAccountDialogShowListener(Accounts accounts, AlertDialog dialog, EditText friendlyNameField, EditText serverField, EditText usernameField, EditText passwordField, EditText regivalField, EditText callerIdField, EditText displayNameField, EditText proxyField, EditText realmField, boolean isEdit, int position, CheckBox cloneCheckBox, LinearLayout advancedLayout)
    {
        this.accounts = accounts;
        this.dialog = dialog;
        this.friendlyNameField = friendlyNameField;
        this.serverField = serverField;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.regivalField = regivalField;
        this.callerIdField = callerIdField;
        this.displayNameField = displayNameField;
        this.proxyField = proxyField;
        this.realmField = realmField;
        this.isEdit = isEdit;
        this.position = position;
        this.cloneCheckBox = cloneCheckBox;
        this.advancedLayout = advancedLayout;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface)
    {
        // getButton returns null until the dialog has been shown, so the button can only be wired
        // here.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A View listener set directly on the button replaces the dialog's own handling, which
        // would otherwise dismiss it on every press.
        b.setOnClickListener(new AddAccountOkListener(this));
    }
}
