/*
 * Generic dialog button handler that only cancels the dialog, whichever button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(final DialogInterface dialog, final int i) {
    dialog.cancel();
  }
}
