/*
 * Logs a press of Cancel in the delete confirmation; nothing is deleted and the dialog dismisses
 * itself.
 */
package com.velterel.mizucall;

import android.content.DialogInterface;

import app.ui.AppCore;

public final class DeleteAccountCancelListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle cancel onclick");
    }
}
