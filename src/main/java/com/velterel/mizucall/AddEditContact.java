/*
 * Edits a contact row in AppCore.contacts, or adds a new one, through a small form. onCreate reads
 * the intent extras. When action is "edit" and the id names an existing row, the fields are filled
 * from that row. Otherwise the screen falls back to adding, prefilled from the "name" and
 * "numbertoadd" extras. save builds a new row from the fields and replaces the old row or appends
 * it. It then writes the whole list in a background task, reloads the open contact list, reruns
 * the contacts check and closes the screen.
 */
package com.velterel.mizucall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppCore;
import app.ui.ContactListActivity;
import app.ui.WriteListToFileTask;

/**
 * Adds a contact to AppCore.contacts (extra action "add", number in "numbertoadd") or edits the one
 * with extra "id" (action "edit"). Row: 0 id, 1 name, 2 email, 3 and on its numbers. The list is
 * written to the contacts file on save.
 */
public class AddEditContact extends Activity {

    /**
     * Starts from the action extra, but onCreate turns it off when no stored row has contactId, so
     * save can trust it.
     */
    public boolean editing = false;
    public String contactId = "";
    public EditText nameField, numberField, number2Field, emailField;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().setupTitle(this, "");
            setContentView(R.layout.add_edit_contact);
            AppCore.setupWindow(this);
            AppCore.getInstance().log(5, "EVENT, addeditcontact created");

            nameField = findViewById(R.id.aec_name);
            numberField = findViewById(R.id.aec_number);
            number2Field = findViewById(R.id.aec_number2);
            emailField = findViewById(R.id.aec_email);

            editing = "edit".equals(getIntent().getStringExtra("action"));
            if (getIntent().getStringExtra("id") != null) contactId = getIntent().getStringExtra("id");
            String numberToAdd = getIntent().getStringExtra("numbertoadd");
            // Looked up only when editing; an edit of an unknown id goes to the add branch below.
            List<String> row = editing ? ContactDetails.getContact(contactId) : null;
            if (row != null) {
                nameField.setText(row.get(1));
                emailField.setText(row.get(2));
                // Only the first two numbers get a field, and save rebuilds the row from these
                // fields alone, so numbers past column 4 are not kept after an edit.
                if (row.size() > 3) numberField.setText(row.get(3));
                if (row.size() > 4) number2Field.setText(row.get(4));
            } else {
                editing = false;
                // The name extra is used only when adding.
                if (getIntent().getStringExtra("name") != null) nameField.setText(getIntent().getStringExtra("name"));
                if (numberToAdd != null) numberField.setText(numberToAdd);
            }

            findViewById(R.id.aec_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "create addeditcontact", t); }
    }

    /** A contact needs a number; without a name it is named by its number. */
    public final void save() {
        try {
            String number = numberField.getText().toString().trim();
            String number2 = number2Field.getText().toString().trim();
            String name = nameField.getText().toString().trim();
            // The first number is the only required field; save stops with a toast before touching
            // the list.
            if (number.length() < 1) {
                Toast.makeText(this, R.string.ct_number_required, Toast.LENGTH_LONG).show();
                return;
            }
            List<String> row = new ArrayList<String>();
            // An edit keeps the row's id; a new row takes the current time in milliseconds as its
            // id.
            row.add(editing ? contactId : Long.toString(System.currentTimeMillis()));
            // A blank name is replaced by the number, so column 1 is never empty.
            row.add(name.length() > 0 ? name : number);
            row.add(emailField.getText().toString().trim());
            row.add(number);
            if (number2.length() > 0) row.add(number2);

            // The old row is looked up again at save time, and the new row goes in at that row's
            // position in the list.
            List<String> old = editing ? ContactDetails.getContact(contactId) : null;
            if (old != null) AppCore.contacts.set(AppCore.contacts.indexOf(old), row);
            else AppCore.contacts.add(row);
            // The full list is written, not just this row.
            new WriteListToFileTask(AppCore.contacts, AppCore.getInstance().getContactsFileName(), true).execute();

            AppCore.getInstance().log(5, "EVENT, addeditcontact saved " + row.get(0));
            Toast.makeText(this, R.string.contact_saved, Toast.LENGTH_LONG).show();
            // The list fragment exists only while it has not been destroyed; when no list is open
            // it reloads on its next resume.
            if (ContactListActivity.instance != null) ContactListActivity.instance.reloadContacts();
            ContactListActivity.checkContacts();   // the new number is watched once the check answers
            finish();
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "addeditcontact save", t); }
    }
}
