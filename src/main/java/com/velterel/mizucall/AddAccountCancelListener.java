/*
 * Logs a press of the add or edit dialog's Cancel button; the dialog dismisses itself.
 */
package com.velterel.mizucall;

import android.content.DialogInterface;

import app.ui.AppCore;

public final class AddAccountCancelListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        AppCore.getInstance().log(5, "EVENT, accounts AddAccount cancel onclick");
    }
}
