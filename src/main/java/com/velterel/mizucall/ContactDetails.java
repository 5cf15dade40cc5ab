/*
 * Shows the numbers of one contact, or a single bare number, and lets the user call or message a
 * number, edit the contact or save the number, and delete the contact. onCreate reads the extras
 * and wires the edit and delete buttons. refresh runs on every onResume, reloading the row by id
 * from AppCore.contacts so changes made in AddEditContact appear, and it closes the screen when
 * the row is gone. Tapping a number asks whether to call or message; messaging goes through the
 * static startChat, which CallLogDetails and ChatInboxList also use, and the chosen kind ends in
 * openChat. PhoneService.contactDetailsVisible is true only while the screen is resumed.
 */
package com.velterel.mizucall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppCore;
import app.ui.ChatChoiceListener;
import app.ui.ContactListActivity;
import app.ui.DeleteContactCancelListener;
import app.ui.DeleteContactListener;
import app.ui.PhoneFragment;

/**
 * Details of one contact of AppCore.contacts, or of a bare number (extra is_contact "false"). A
 * contact row is 0 id, 1 name, 2 email, 3 and on its numbers. A tap on a number calls it or opens a
 * chat with it.
 */
public class ContactDetails extends ListActivity {

    /**
     * Cleared in onDestroy only while it still points at this screen.
     */
    public static ContactDetails instance;
    /** Set by ChatChoiceListener before openChat. */
    public String chatAction = "voipchat";
    /**
     * Read only when isContact is true.
     */
    public String contactId = "";
    public String name = "";
    public String number = "";
    public boolean isContact = false;
    /**
     * Backs the list adapter, so a clicked position indexes it directly; refresh clears and
     * refills it rather than replacing it.
     */
    public final List<String> numbers = new ArrayList<String>();

    /** The row of AppCore.contacts with this id, or null. */
    public static List<String> getContact(String id) {
        // A null id or a null contact list gives null; null or empty rows are skipped and the
        // first row with a matching id wins.
        if (id == null || AppCore.contacts == null) return null;
        for (List<String> row : AppCore.contacts) {
            if (row != null && row.size() > 0 && id.equals(row.get(0))) return row;
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().setupTitle(this, "");
            setContentView(R.layout.contact_details);
            AppCore.setupWindow(this);
            AppCore.getInstance().log(5, "EVENT, contactdetails created");
            instance = this;

            Intent intent = getIntent();
            // Only the exact string "true" marks a contact; a missing or any other value treats
            // the screen as a bare number.
            isContact = "true".equals(intent.getStringExtra("is_contact"));
            if (intent.getStringExtra("contact_id") != null) contactId = intent.getStringExtra("contact_id");
            if (intent.getStringExtra("name") != null) name = intent.getStringExtra("name");
            if (intent.getStringExtra("number") != null) number = intent.getStringExtra("number");

            // Edit for a contact, save as a new contact for a bare number.
            findViewById(R.id.ct_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ContactDetails.this, AddEditContact.class);
                    // Edit mode passes the contact id; add mode instead passes the bare number to
                    // prefill.
                    i.putExtra("action", isContact ? "edit" : "add");
                    i.putExtra("id", contactId);
                    i.putExtra("name", name);
                    i.putExtra("numbertoadd", isContact ? "" : number);
                    startActivity(i);
                }
            });
            // Delete is hidden for a bare number, which has no contact row to remove.
            findViewById(R.id.ct_delete).setVisibility(isContact ? View.VISIBLE : View.GONE);
            findViewById(R.id.ct_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "create contactdetails", t); }
    }

    @Override
    public final void onResume() {
        super.onResume();
        PhoneService.contactDetailsVisible = true;
        refresh();
    }

    @Override
    public final void onPause() {
        super.onPause();
        PhoneService.contactDetailsVisible = false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
        AppCore.getInstance().log(5, "EVENT, contactdetails destroyed");
    }

    /** Reloads name and numbers from AppCore.contacts; a deleted contact closes the screen. */
    public final void refresh() {
        try {
            // Cleared first so repeated resumes do not add the same numbers again.
            numbers.clear();
            if (isContact) {
                List<String> row = getContact(contactId);
                if (row == null) {
                    // The contact was removed, for example by the delete dialog or elsewhere, so
                    // there is nothing left to show.
                    finish();
                    return;
                }
                name = row.get(1);
                // Columns from index 3 onward are numbers; a row with exactly three columns gives
                // an empty list.
                numbers.addAll(row.subList(3, row.size()));
            }
            else numbers.add(number);
            ((TextView) findViewById(R.id.ct_name)).setText(name.length() > 0 ? name : number);
            setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers));
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "contactdetails refresh", t); }
    }

    @Override
    public final void onListItemClick(ListView parent, View v, int position, long id) {
        // Captured as final for use inside the dialog listener.
        final String nr = numbers.get(position);
        final CharSequence[] items = { getString(R.string.call), getString(R.string.send_message) };
        new AlertDialog.Builder(this).setTitle(nr).setItems(items, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int item) {
                AppCore.getInstance().log(5, "EVENT, contactdetails number onclick " + item);
                // Item 0 is the first entry of items (call); the other item opens a chat with this
                // number.
                if (item == 0) call(nr);
                else startChat(ContactDetails.this, "ctdetails", nr);
            }
        }).show();
    }

    public final void call(String nr) {
        // Without the phone tab no call is placed and only an error is logged.
        if (PhoneFragment.instance != null) PhoneFragment.instance.placeCall(nr, false);
        else AppCore.getInstance().log(3, "ERROR, contactdetails call: no phone tab");
    }

    /**
     * Chat or SMS: the kind stored with "don't ask" is used at once, otherwise the user picks it and
     * ChatChoiceListener hands it back to the screen named by origin.
     */
    public static void startChat(final Activity act, String origin, String nr) {
        // The setting is read on every call, so a choice saved with "don't ask" takes effect from
        // the next tap.
        String saved = AppCore.getInstance().getSetting("textmessaging_dontask", false);
        if (saved != null && saved.length() > 0) {
            // With a saved kind no dialog appears: the kind is stored on the calling screen, which
            // opens the chat at once.
            if (act instanceof CallLogDetails) {
                ((CallLogDetails) act).chatAction = saved;
                ((CallLogDetails) act).openChat(nr);
            } else {
                ((ContactDetails) act).chatAction = saved;
                ((ContactDetails) act).openChat(nr);
            }
            return;
        }
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        final RadioGroup group = new RadioGroup(act);
        // The four radio buttons are added in this fixed order; which kind each one selects is
        // decided by ChatChoiceListener.
        for (int res : new int[] { R.string.textmessaging__Voip_IM, R.string.textmessaging__SMS_API,
                R.string.textmessaging__Voip_SMS, R.string.textmessaging__Native_SMS }) {
            RadioButton rb = new RadioButton(act);
            rb.setText(res);
            group.addView(rb);
        }
        CheckBox dontAsk = new CheckBox(act);
        dontAsk.setText(R.string.ct_dont_ask);
        layout.addView(group);
        layout.addView(dontAsk);
        // Created before the change listener so that listener can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(act).setView(layout).create();
        // The listener receives the "don't ask" checkbox, the origin and the number, so it can
        // hand the choice back to the screen named by origin.
        final ChatChoiceListener listener = new ChatChoiceListener(AppCore.getInstance(), act, dontAsk, origin, nr, false);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                // A single tap on a kind both picks it and closes the dialog; the dialog has no
                // buttons of its own.
                listener.onCheckedChanged(g, checkedId);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public final void openChat(String nr) {
        // The display name is the contact name when non-empty, else the number.
        startActivity(Chat.intent(this, chatAction, nr, name.length() > 0 ? name : nr));
    }

    public final void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(R.string.ct_delete_msg)
                .setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Deletion goes by number: the contact's first number, or the bare number
                        // when the list is empty.
                        String nr = numbers.size() > 0 ? numbers.get(0) : number;
                        // The list tab deletes and reloads itself when it exists.
                        if (ContactListActivity.instance != null)
                            new DeleteContactListener(ContactListActivity.instance, nr).onClick(dialog, which);
                        else AppCore.getInstance().deleteContact(ContactDetails.this, nr);
                        // The screen closes after the delete request either way, without waiting
                        // for refresh to notice the missing row.
                        finish();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DeleteContactCancelListener())
                .show();
    }
}
