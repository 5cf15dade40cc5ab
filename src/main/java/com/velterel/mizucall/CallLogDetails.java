/*
 * Shows every call-log row whose number matches the "number" extra, newest first, and offers
 * buttons to call that number, chat with it, or save it as a contact. onCreate reads the extras
 * and wires the three buttons. onResume rebuilds the list from PhoneService.callLog each time the
 * screen comes back, so calls logged in the meantime appear. The chat button goes through
 * ContactDetails.startChat, which either sets chatAction from the saved kind and calls openChat at
 * once, or lets the user pick the kind first; openChat then opens Chat with the name, or the
 * number when there is no name.
 */
package com.velterel.mizucall;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.AppCore;
import app.ui.PhoneFragment;
import app.ui.TimestampDescComparator;

/**
 * The calls with one number (extras "number", "name"), newest first, from the call log
 * PhoneService.callLog (row: 0 name, 1 number, 2 time, 3 type 0 out / 1 in / 2 missed,
 * 4 duration), with call, chat and save as contact.
 */
public class CallLogDetails extends ListActivity {

    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy only while it
     * still points at this screen, so an older screen being destroyed cannot drop a newer screen's
     * handle.
     */
    public static CallLogDetails instance;
    /** Set by ChatChoiceListener before openChat. */
    public String chatAction = "voipchat";
    /**
     * Empty rather than null when an extra is missing, so the length checks and equals calls below
     * never meet null.
     */
    public String name = "";
    public String number = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().setupTitle(this, "");
            setContentView(R.layout.call_log_details);
            AppCore.setupWindow(this);
            AppCore.getInstance().log(5, "EVENT, calllogdetails created");
            instance = this;

            if (getIntent().getStringExtra("number") != null) number = getIntent().getStringExtra("number");
            if (getIntent().getStringExtra("name") != null) name = getIntent().getStringExtra("name");
            ((TextView) findViewById(R.id.cld_name)).setText(name.length() > 0 ? name : number);
            ((TextView) findViewById(R.id.cld_number)).setText(number);

            View.OnClickListener buttons = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCore.getInstance().log(5, "EVENT, calllogdetails button onclick");
                    // The call is placed only when the phone tab exists; otherwise the tap does
                    // nothing beyond the log line.
                    if (v.getId() == R.id.cld_call) {
                        if (PhoneFragment.instance != null) PhoneFragment.instance.placeCall(number, false);
                    } else if (v.getId() == R.id.cld_chat) {
                        ContactDetails.startChat(CallLogDetails.this, "chdetails", number);
                    } else {
                        // Any other id opens AddEditContact in add mode, prefilled with this
                        // number; cld_save is the only other button wired to this listener.
                        Intent i = new Intent(CallLogDetails.this, AddEditContact.class);
                        i.putExtra("action", "add");
                        i.putExtra("numbertoadd", number);
                        startActivity(i);
                    }
                }
            };
            findViewById(R.id.cld_call).setOnClickListener(buttons);
            findViewById(R.id.cld_chat).setOnClickListener(buttons);
            findViewById(R.id.cld_save).setOnClickListener(buttons);
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "create calllogdetails", t); }
    }

    @Override
    public final void onResume() {
        try {
            super.onResume();
            List<List<String>> calls = new ArrayList<List<String>>();
            for (List<String> row : PhoneService.callLog) {
                // Rows with fewer than five columns are skipped because columns 2 to 4 are read
                // below; with an empty number, only rows whose number column is the empty string
                // match.
                if (row != null && row.size() > 4 && number.equals(row.get(1))) calls.add(row);
            }
            Collections.sort(calls, new TimestampDescComparator());
            String[] types = getResources().getStringArray(R.array.calllogdetails_types);
            List<String> lines = new ArrayList<String>();
            for (List<String> row : calls) {
                // An unparseable type falls back to 0, and an index outside the array falls back
                // to the first label: with a three-entry array, type "5" shows types[0].
                int type = AppCore.parseInt(row.get(3), 0);
                // Each line is the formatted time, two spaces, the type label, two spaces, then
                // the duration column exactly as stored.
                lines.add(AppCore.formatDate(AppCore.parseLong(row.get(2), 0)) + "  "
                        + types[type >= 0 && type < types.length ? type : 0] + "  " + row.get(4));
            }
            setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "calllogdetails resume", t); }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    public final void openChat(String nr) {
        // The display name handed to Chat is the name when it is non-empty, else the number
        // itself.
        startActivity(Chat.intent(this, chatAction, nr, name.length() > 0 ? name : nr));
    }
}
