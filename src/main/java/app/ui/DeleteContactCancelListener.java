/*
 * Cancel button of the delete-contact dialog: logs the click at level 5 and cancels the dialog, so
 * nothing is deleted.
 */
package app.ui;

import android.content.DialogInterface;

public final class DeleteContactCancelListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(final DialogInterface dialog, final int i) {
    AppCore.getInstance().log(5,"EVENT, contactlist DeleteContactAlert cancel onclick");
    dialog.cancel();
  }
}
