/*
 * Confirms a contact deletion from the contact list. It deletes the number through AppCore and
 * shows a toast on success, or logs a failure or exception, and in every case reloads the list.
 */
package app.ui;

import android.content.DialogInterface;

import com.velterel.mizucall.R;

public final class DeleteContactListener implements DialogInterface.OnClickListener {
  public final ContactListActivity activity;
  public final String contactNumber;
  public DeleteContactListener(final ContactListActivity act, final String number) {
    activity=act;
    contactNumber=number;
  }
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    AppCore.getInstance().log(5,"EVENT, contactlist DeleteContactAlert ok onclick");
      try {
        // getHostActivity supplies the Context for the delete; a false result only logs an error
        // and shows no toast.
        if (AppCore.getInstance().deleteContact(activity.getHostActivity(),contactNumber)) { // success
          String message=activity.getAppResources().getString(R.string.contact_deleted);
          activity.showToast(message);
          AppCore.getInstance().log(3,"EVENT, contactdetails DeleteContact - contact("+contactNumber+") deleted successfully A");
        }
        else
          AppCore.getInstance().log(3,"ERROR, contactdetails DeleteContact - contact("+contactNumber+") could not be deleted A");
      } catch (Throwable t) { AppCore.getInstance().logException(2,"contactlist DeleteContact A", t); }
      // A fresh task is built each time because an AsyncTask instance can execute only once; the
      // static lastQuery reapplies the filter the list had before the dialog opened.
      activity.loadTask=activity.new LoadContactsTask();
      activity.loadTask.query = ContactListActivity.lastQuery;
      activity.loadTask.execute("");
  }
}
