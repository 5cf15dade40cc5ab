/*
 * Dialog button handler that cancels the dialog, whichever button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener 
{
    public void onClick(DialogInterface dialog, int which) 
    {
    	dialog.cancel();
    }

}
