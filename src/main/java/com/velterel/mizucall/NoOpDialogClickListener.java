package com.velterel.mizucall;

import android.content.DialogInterface;

/**
 * Deliberately empty. A click runs no code beyond the dialog's own handling.
 */
public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public NoOpDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
