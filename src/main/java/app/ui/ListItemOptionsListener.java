package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.velterel.mizucall.AddEditContact;
import com.velterel.mizucall.Call;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;

import java.util.List;

/**
 * Runs the chosen call log menu action. The item is matched by its trimmed text against string
 * resources, so item order does not matter.
 */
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
        String sel = items[item].toString().trim();
        Intent intent;

        if (sel.equals(callLogFragment.getResources().getString(R.string.calllog_save_to_ct).trim()))
        {
            intent = new Intent(CallLogFragment.appContext, AddEditContact.class);
            intent.putExtra("action", "add");
            intent.putExtra("numbertoadd", number);
            callLogFragment.startActivity(intent);
        } else if (sel.equals(callLogFragment.getResources().getString(R.string.calllog_edit_ct).trim())) {
            intent = new Intent(CallLogFragment.appContext, AddEditContact.class);
            intent.putExtra("action", "edit");
            // The contact id comes from field 1 of the row at position, and the name from field 0.
            intent.putExtra("id", Call.getContactId(((List<String>) CallLogFragment.callLogRows.get(position)).get(1)));
            intent.putExtra("name", Call.getContactName(((List<String>) CallLogFragment.callLogRows.get(position)).get(0), true));
            intent.putExtra("numbertoadd", "");
            callLogFragment.startActivity(intent);
        } else if (sel.equals(callLogFragment.getResources().getString(R.string.calllog_delete).trim())) {
            // The row is removed from the shared list first, so position must still point at the
            // row the menu was opened for.
            List<String> log_row = (List<String>) CallLogFragment.callLogRows.remove(position);
            if (log_row != null && log_row.size() > 6) {
                // Null fields become empty strings before comparison with cache entries.
                String a_cits_name = log_row.get(0);
                if (a_cits_name == null) {
                    a_cits_name = "";
                }
                String a_cits_number = log_row.get(1);
                if (a_cits_number == null) {
                    a_cits_number = "";
                }
                String a_duration = log_row.get(2);
                if (a_duration == null) {
                    a_duration = "";
                }
                String a_ring_duration = log_row.get(3);
                if (a_ring_duration == null) {
                    a_ring_duration = "";
                }
                String a_icaller_id = log_row.get(4);
                if (a_icaller_id == null) {
                    a_icaller_id = "";
                }
                String a_voice_mail = log_row.get(5);
                if (a_voice_mail == null) {
                    a_voice_mail = "";
                }
                String a_timestamp = log_row.get(6);
                if (a_timestamp == null) {
                    a_timestamp = "";
                }

                // Scans the cache for an entry whose first seven fields equal the removed row. The
                // break means at most one entry is removed.
                for (int j = 0; j < PhoneService.callLog.size(); j++) {
                    List<String> rcv16 = PhoneService.callLog.get(j);
                    if (rcv16 != null && (rcv16.size() >= 7)) {
                        if (rcv16.get(0).equals(a_cits_name) &&
                                rcv16.get(1).equals(a_cits_number) &&
                                rcv16.get(2).equals(a_duration) &&
                                rcv16.get(3).equals(a_ring_duration) &&
                                rcv16.get(4).equals(a_icaller_id) &&
                                rcv16.get(5).equals(a_voice_mail) &&
                                rcv16.get(6).equals(a_timestamp)) {
                            PhoneService.callLog.remove(j);
                            break;
                        }
                    }
                }
            }
            // Reloads the list and sets the changed flags for PhoneService and WorkerThread.
            callLogFragment.reloadList();
            PhoneService.callLogDirty = true;
            WorkerThread.callLogChanged = true;
        } else {
            // Labels matching no known action are only logged.
            AppCore.getInstance().log(3, "ERROR, ListItemOptionsMenu - Undefined action for this value");
        }
    }
}
