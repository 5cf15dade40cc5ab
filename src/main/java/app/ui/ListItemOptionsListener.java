/*
 * Handles a choice from a call-log row's option menu by comparing the chosen label with three
 * string resources. Save opens AddEditContact in add mode with the row's number; edit opens it in
 * edit mode with the contact id and name looked up from the row's first two fields. Delete removes
 * the row from CallLogFragment.callLogRows and the first fully matching row from
 * PhoneService.callLog, then reloads the list and raises the change flags in PhoneService and
 * WorkerThread. Any other label is logged as an error.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.velterel.mizucall.AddEditContact;
import com.velterel.mizucall.Call;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;

import java.util.List;

public final class ListItemOptionsListener implements DialogInterface.OnClickListener
{
    public final CallLogFragment callLogFragment;
    public final CharSequence[] items;
    public final int position;
    public final String number;

    public ListItemOptionsListener(CallLogFragment callLogFragment, CharSequence[] items, String number, int position)
    {
        this.callLogFragment=callLogFragment;
        this.items=items;
        this.number=number;
        this.position=position;
    }

    @Override
    public void onClick(DialogInterface dialog, int item)
    {
        AppCore.getInstance().log(5,"EVENT, calloglist ListItemOptionsMenu onclick");
        // Both sides are trimmed, so labels differing only in outer whitespace still match.
        String sel = items[item].toString().trim();
        Intent intent;

        // Dispatch is by text, so items must be built from these same string resources.
        if (sel.equals(callLogFragment.getResources().getString(R.string.calllog_save_to_ct).trim()))
        {
            intent = new Intent(CallLogFragment.appContext, AddEditContact.class);
            intent.putExtra("action", "add");
            intent.putExtra("numbertoadd", number);
            callLogFragment.startActivity(intent);
        } else if (sel.equals(callLogFragment.getResources().getString(R.string.calllog_edit_ct).trim())) {
            intent = new Intent(CallLogFragment.appContext, AddEditContact.class);
            intent.putExtra("action", "edit");
            // Field 1 of a row gives the contact id and field 0 the name.
            intent.putExtra("id", Call.getContactId(CallLogFragment.callLogRows.get(position).get(1)));
            intent.putExtra("name", Call.getContactName(CallLogFragment.callLogRows.get(position).get(0), true));
            intent.putExtra("numbertoadd", "");
            callLogFragment.startActivity(intent);
        } else if (sel.equals(callLogFragment.getResources().getString(R.string.calllog_delete).trim())) {
            // position must still index the displayed rows; the row is removed before the cache
            // search.
            List<String> removedRow = CallLogFragment.callLogRows.remove(position);
            // Rows with fewer than 7 fields skip the cache search but still trigger the reload and
            // flags below.
            if (removedRow != null && removedRow.size() > 6) {
                String name = removedRow.get(0);
                // Null fields become empty strings, so a removed row with a null name matches a
                // cached row whose name is empty.
                if (name == null) {
                    name = "";
                }
                String rowNumber = removedRow.get(1);
                if (rowNumber == null) {
                    rowNumber = "";
                }
                String duration = removedRow.get(2);
                if (duration == null) {
                    duration = "";
                }
                String ringDuration = removedRow.get(3);
                if (ringDuration == null) {
                    ringDuration = "";
                }
                String callerId = removedRow.get(4);
                if (callerId == null) {
                    callerId = "";
                }
                String voiceMail = removedRow.get(5);
                if (voiceMail == null) {
                    voiceMail = "";
                }
                String timestamp = removedRow.get(6);
                if (timestamp == null) {
                    timestamp = "";
                }

                // Linear scan over the cached log; the cached row must match on all seven fields
                // in order.
                for (int j = 0; j < PhoneService.callLog.size(); j++) {
                    List<String> cachedRow = PhoneService.callLog.get(j);
                    if (cachedRow != null && (cachedRow.size() >= 7)) {
                        if (cachedRow.get(0).equals(name) &&
                                cachedRow.get(1).equals(rowNumber) &&
                                cachedRow.get(2).equals(duration) &&
                                cachedRow.get(3).equals(ringDuration) &&
                                cachedRow.get(4).equals(callerId) &&
                                cachedRow.get(5).equals(voiceMail) &&
                                cachedRow.get(6).equals(timestamp)) {
                            PhoneService.callLog.remove(j);
                            // Stops after the first match, so of two identical cached rows only
                            // one is removed.
                            break;
                        }
                    }
                }
            }
            // The list reloads and both flags are set even when no cached row matched.
            callLogFragment.reloadList();
            PhoneService.callLogDirty = true;
            WorkerThread.callLogChanged = true;
        } else {
            // Logged at level 3 and otherwise ignored; no intent starts and no row is removed.
            AppCore.getInstance().log(3, "ERROR, ListItemOptionsMenu - Undefined action for this value");
        }
    }
}
