/*
 * Lists the app's contacts, optionally merged with the device's phone contacts, and turns a tap
 * into a details screen, a number pick or a chat. onResume records whether the contacts permission
 * is granted and calls reloadContacts. reloadContacts starts a LoadContactsTask with the static
 * lastQuery. In the background the task merges device contacts into the shared AppCore.contacts,
 * then filters and sorts. onPostExecute stores the result in shownRows and builds the adapter. The
 * click listeners index shownRows by list position, so shownRows and the adapter must always be
 * replaced together. checkContacts is static and is also run after AddEditContact saves.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.tasks.AppConstants;
import app.tasks.AsyncTaskWorker;

import com.velterel.mizucall.AddEditContact;
import com.velterel.mizucall.Chat;
import com.velterel.mizucall.ContactDetails;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts tab, a Fragment despite its name: the stored contacts AppCore.contacts (row: 0 id,
 * 1 name, 2 email, 3 and on its numbers) with the device's contacts when the contacts permission is
 * granted, those whose text holds lastQuery, sorted by name. A tap opens ContactDetails; while a
 * screen picks a number (mode in PhoneService.pickNumberMode) it lists the contact's numbers for
 * PickNumberListener instead, as a long tap does to chat with one of them.
 */
public class ContactListActivity extends Fragment
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this fragment, so
	 * destroying an older fragment leaves a newer one registered.
	 */
	public static ContactListActivity instance;
	/**
	 * onResume sets it to 0 when READ_CONTACTS is granted and to 1 otherwise, and LoadContactsTask
	 * reads the device contacts only while it is below 1.
	 */
	public static int contactsPermState; // above 0: contacts permission missing, menu offers it
	/**
	 * Static, so the filter outlives the fragment; filterContacts stores it trimmed, and an empty
	 * query matches every row.
	 */
	public static String lastQuery = "";
	public LoadContactsTask loadTask;
	public ListView listView;
	/**
	 * Rows in the order the adapter shows them; a tap's position is looked up here.
	 */
	public List<List<String>> shownRows = new ArrayList<List<String>>();
	/**
	 * Flipped by sortContacts and read by doInBackground when it sorts.
	 */
	public boolean sortByLastName = false;
	/**
	 * Indexed by the presence code 0 to 5 taken from the first character of a presence string.
	 */
	static final int[] PRESENCE_ICONS = { R.drawable.presence_offline, R.drawable.presence_white, R.drawable.presence_yellow,
			R.drawable.presence_orange, R.drawable.presence_red, R.drawable.presence_green };

	public final class LoadContactsTask extends AsyncTask<String, Void, List<List<String>>>
	{
		public String query = "";

		@Override
		protected List<List<String>> doInBackground(String... args)
		{
			List<List<String>> rows = new ArrayList<List<String>>();
			// A null query becomes "", and contains("") is true for every row, so nothing is
			// filtered out.
			String q = query == null ? "" : query.trim().toLowerCase();
			// Device contacts are added to the shared AppCore.contacts before filtering, so the
			// query applies to them as well.
			if (contactsPermState < 1) readDeviceContacts();
			// The loop walks a copy of the list. The filter tests the bracketed text of columns 1
			// onward. Row ["7","Ann","","555"] gives "[ann, , 555]", so the query "55" matches on
			// the number and "ann" matches on the name. Rows with fewer than two columns are
			// dropped.
			if (AppCore.contacts != null)
				for (List<String> row : new ArrayList<List<String>>(AppCore.contacts))
					if (row != null && row.size() > 1 && row.subList(1, row.size()).toString().toLowerCase().contains(q)) rows.add(row);
			// Only column 1, the name, is compared. Collections.sort is stable, so equal names
			// keep their stored order.
			final Comparator names = sortByLastName ? new NameSortComparator() : String.CASE_INSENSITIVE_ORDER;
			Collections.sort(rows, new Comparator<List<String>>()
			{
				public int compare(List<String> a, List<String> b) { return names.compare(a.get(1), b.get(1)); }
			});
			return rows;
		}

		@Override
		protected void onPostExecute(List<List<String>> rows)
		{
			// shownRows is replaced even when the view or activity is gone; in that case no
			// adapter is set.
			shownRows = rows;
			if (listView == null || getActivity() == null) return;
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			for (List<String> row : rows)
			{
				Map<String, String> m = new HashMap<String, String>();
				m.put("name", row.get(1));
				// Only the first number (column 3) is shown, and presence is looked up by that
				// number alone.
				m.put("number", row.size() > 3 ? row.get(3) : "");
				String p = row.size() > 3 ? PhoneService.presenceStates.get(row.get(3)) : null; // "5_#_online": code 0-5 as in the recents
				// A value starting with '5' gives index 5 and presence_green. A missing or empty
				// value, or a first character outside 0 to 5, gives -1 and the spacer drawable.
				int code = p == null || p.length() < 1 ? -1 : "012345".indexOf(p.charAt(0));
				m.put("presence", Integer.toString(code < 0 ? R.drawable.spacer : PRESENCE_ICONS[code]));
				data.add(m);
			}
			// The three keys map, in order, to the row layout's two text views and its presence
			// image.
			listView.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.contact_list_row, new String[] { "name", "number", "presence" },
					new int[] { android.R.id.text1, android.R.id.text2, R.id.presence_contact }));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		AppCore.getInstance().log(5, "EVENT, contactlist created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		listView = new ListView(getActivity());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Pick mode wins over opening the details screen, but only for rows that hold at
				// least one number; a row without one still opens details.
				List<String> row = shownRows.get(position);
				if (PhoneService.pickNumberMode != null && PhoneService.pickNumberMode.length() > 0 && row.size() > 3)
				{
					// The dialog items and the array handed to PickNumberListener are the same
					// array, so an item index picks the same number in both.
					CharSequence[] numbers = row.subList(3, row.size()).toArray(new CharSequence[0]);
					new AlertDialog.Builder(getActivity()).setTitle(row.get(1)).setItems(numbers, new PickNumberListener(ContactListActivity.this, numbers, row.get(1))).show();
					return;
				}
				Intent intent = new Intent(getActivity(), ContactDetails.class);
				// The details screen gets the stored id, the name and the first number, or "" when
				// the contact has no number.
				intent.putExtra("contact_id", row.get(0));
				intent.putExtra("is_contact", "true");
				intent.putExtra("name", row.get(1));
				intent.putExtra("number", row.size() > 3 ? row.get(3) : "");
				startActivity(intent);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				// a chat with the contact, on the number picked from its numbers
				List<String> row = shownRows.get(position);
				// A row without numbers gets no dialog, and false reports the long tap as
				// unhandled.
				if (row.size() < 4) return false;
				// The pick mode is global; the dismiss listener resets it to "" so later taps open
				// the details screen again.
				PhoneService.pickNumberMode = "chat";
				CharSequence[] numbers = row.subList(3, row.size()).toArray(new CharSequence[0]);
				new AlertDialog.Builder(getActivity()).setTitle(row.get(1)).setItems(numbers, new PickNumberListener(ContactListActivity.this, numbers, row.get(1)))
					.setOnDismissListener(d -> PhoneService.pickNumberMode = "").show();
				return true;
			}
		});
		return listView;
	}

	/** Adds the device's contacts (ContactsContract) that the list does not hold yet, with id "device:" + their id. */
	public static void readDeviceContacts()
	{
		// The phone table has one row per number, so a contact with two numbers comes back twice
		// with the same CONTACT_ID.
		Cursor c = AppCore.ctx().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (c == null) return;
		Map<String, List<String>> rows = new LinkedHashMap<String, List<String>>();
		while (c.moveToNext())
		{
			// The LinkedHashMap groups rows by the prefixed id in query order. Contact 12 with
			// numbers 555 and 666 becomes ["device:12", name, "", "555", "666"], with the number
			// standing in for a missing display name.
			String id = "device:" + c.getString(0);
			if (!rows.containsKey(id)) rows.put(id, new ArrayList<String>(Arrays.asList(id, c.getString(1) != null ? c.getString(1) : c.getString(2), "")));
			rows.get(id).add(c.getString(2));
		}
		c.close();
		// Only grouped rows whose id ContactDetails.getContact returns null for are appended.
		for (List<String> row : rows.values()) if (ContactDetails.getContact(row.get(0)) == null) AppCore.contacts.add(row);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		PhoneService.contactsScreenVisible = true;
		contactsPermState = getActivity().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ? 0 : 1;
		// Reloading on every resume shows contacts added or edited while another screen was in
		// front.
		reloadContacts();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		PhoneService.contactsScreenVisible = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (instance == this) instance = null;
	}

	public void reloadContacts()
	{
		// A new task is made each time because an AsyncTask can be executed only once.
		loadTask = new LoadContactsTask();
		loadTask.query = lastQuery;
		loadTask.execute("");
	}

	public void addContact()
	{
		launchActivity(new Intent(getActivity(), AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", ""));
	}

	/**
	 * Reads the stored contacts file again and starts the engine's contacts check on their numbers
	 * (its APIREQ task, on setting contactscheckuri with the numbers appended); the answer comes
	 * back as SERVERCONTACTS.
	 */
	public void syncContacts()
	{
		if (AppCore.fileExists(AppCore.getInstance().getContactsFileName()))
			AppCore.contacts = AppCore.loadListFile(9, AppCore.getInstance().getContactsFileName());
		reloadContacts();
		checkContacts();
	}

	/** The contacts check on the contacts' numbers; they are also the list the engine watches (presence) once it answers (event 27). */
	public static void checkContacts()
	{
		// An empty contactscheckuri turns the check off.
		String uri = AppCore.getInstance().getSetting("contactscheckuri", false);
		if (uri.length() < 1) return;
		StringBuilder numbers = new StringBuilder();
		// Every number from column 3 onward of every contact is joined with commas: contacts with
		// 555 and with 666 and 777 give "555,666,777".
		for (List<String> row : new ArrayList<List<String>>(AppCore.contacts))
			for (int i = 3; i < row.size(); i++) numbers.append(numbers.length() > 0 ? "," : "").append(row.get(i));
		AppConstants agent = AppConstants.getInstance();
		agent.subscribeList = agent.contactsToCheck = numbers.toString();
		// The whole list is URL-encoded and appended to the setting as it stands, so the setting
		// must end where the list belongs.
		new AsyncTaskWorker(agent, 5, uri + android.net.Uri.encode(agent.contactsToCheck)); // 5: MATASK_APIREQ
	}

	public void sortContacts()
	{
		sortByLastName = !sortByLastName;
		reloadContacts();
	}

	public void filterContacts()
	{
		final EditText field = new EditText(getActivity());
		field.setText(lastQuery);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_filter_contacts).setView(field)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The query is stored trimmed, so blank input clears the filter.
					lastQuery = field.getText().toString().trim();
					reloadContacts();
				}
			})
			.setNegativeButton(R.string.btn_cancel, null).show();
	}

	public void requestContactsPermission()
	{
		new ContactsPermissionRunnable().run();
	}

	public Activity getHostActivity() { return getActivity(); }

	public Resources getAppResources() { return getResources(); }

	public void showToast(String message) { Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show(); }

	public void launchActivity(Intent intent) { startActivity(intent); }

	/** A chat or SMS with dest; mode is the pick mode, a chat action or "chat", "chatsms", "sms". */
	public void openConversation(String mode, String name, String dest)
	{
		// Only apisms, nativesms and voipsms are passed through; any other mode, "chat" included,
		// opens "voipchat".
		launchActivity(Chat.intent(getActivity(), mode.equals("apisms") || mode.equals("nativesms") || mode.equals("voipsms") ? mode : "voipchat", dest, name));
	}
}
