package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velterel.mizucall.AddEditContact;
import com.velterel.mizucall.Chat;
import com.velterel.mizucall.ContactDetails;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts tab, a Fragment despite its name: the stored contacts AppCore.contacts (row: 0 id,
 * 1 name, 2 email, 3 and on its numbers) whose text holds lastQuery, sorted by name. A tap opens
 * ContactDetails; while a screen picks a number (mode in PhoneService.lastRingtoneUri) it lists the
 * contact's numbers for PickNumberListener instead.
 */
public class ContactListActivity extends Fragment
{
	public static ContactListActivity instance;
	public static int contactsPermState; // above 0: contacts permission missing, menu offers it
	public static String lastQuery = "";
	public LoadContactsTask loadTask;
	public ListView listView;
	public List<List<String>> shownRows = new ArrayList<List<String>>();
	public boolean sortByLastName = false;

	public final class LoadContactsTask extends AsyncTask<String, Void, List<List<String>>>
	{
		public String query = "";

		@Override
		protected List<List<String>> doInBackground(String... args)
		{
			List<List<String>> rows = new ArrayList<List<String>>();
			String q = query == null ? "" : query.trim().toLowerCase();
			if (AppCore.contacts != null)
				for (List<String> row : new ArrayList<List<String>>(AppCore.contacts))
					if (row != null && row.size() > 1 && row.subList(1, row.size()).toString().toLowerCase().contains(q)) rows.add(row);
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
			shownRows = rows;
			if (listView == null || getActivity() == null) return;
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			for (List<String> row : rows)
			{
				Map<String, String> m = new HashMap<String, String>();
				m.put("name", row.get(1));
				m.put("number", row.size() > 3 ? row.get(3) : "");
				data.add(m);
			}
			listView.setAdapter(new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_2,
					new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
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
				List<String> row = shownRows.get(position);
				if (PhoneService.lastRingtoneUri != null && PhoneService.lastRingtoneUri.length() > 0 && row.size() > 3)
				{
					CharSequence[] numbers = row.subList(3, row.size()).toArray(new CharSequence[0]);
					new AlertDialog.Builder(getActivity()).setTitle(row.get(1)).setItems(numbers, new PickNumberListener(ContactListActivity.this, numbers, row.get(1))).show();
					return;
				}
				Intent intent = new Intent(getActivity(), ContactDetails.class);
				intent.putExtra("contact_id", row.get(0));
				intent.putExtra("is_contact", "true");
				intent.putExtra("name", row.get(1));
				intent.putExtra("number", row.size() > 3 ? row.get(3) : "");
				startActivity(intent);
			}
		});
		return listView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		PhoneService.contactsScreenVisible = true;
		contactsPermState = getActivity().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ? 0 : 1;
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
		loadTask = new LoadContactsTask();
		loadTask.query = lastQuery;
		loadTask.execute("");
	}

	public void addContact()
	{
		launchActivity(new Intent(getActivity(), AddEditContact.class).putExtra("action", "add").putExtra("numbertoadd", ""));
	}

	/** Reads the stored contacts file again. */
	public void syncContacts()
	{
		if (AppCore.fileExists(AppCore.getInstance().getContactsFileName()))
			AppCore.contacts = AppCore.loadListFile(9, AppCore.getInstance().getContactsFileName());
		reloadContacts();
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
		Intent intent = new Intent(getActivity(), Chat.class);
		intent.putExtra("action", mode.equals("apisms") || mode.equals("nativesms") || mode.equals("voipsms") ? mode : "voipchat");
		intent.putExtra("tofrom", dest);
		intent.putExtra("tofromname", name);
		intent.putExtra("message", "");
		launchActivity(intent);
	}
}
