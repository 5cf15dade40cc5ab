/*
 * Shows the stored call log as a sorted list that can be filtered by type, and lets the user open
 * a row's details, act on a row from a long-press menu, or clear the whole log. reloadList copies
 * the matching rows into callLogRows in display order and builds the adapter from them, so a
 * position from a click or long-click indexes callLogRows directly. The list reloads on every
 * resume and after a filter or clear. onResume and onPause switch PhoneService.callLogVisible on
 * and off.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.velterel.mizucall.CallLogDetails;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recents tab: the stored call log PhoneService.callLog (row: 0 name, 1 number,
 * 2 time, 3 type 0 out / 1 in / 2 missed, 4 duration), newest first with their type icons. A tap opens CallLogDetails, a
 * long tap the row menu of ListItemOptionsListener. callLogRows holds the rows shown, by position.
 */
public class CallLogFragment extends Fragment
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this fragment, so a
	 * newer fragment's reference survives an older one's teardown.
	 */
	public static CallLogFragment instance;
	public static Context appContext;
	/**
	 * Replaced as a whole by reloadList, never edited in place; its order must match the adapter's
	 * rows.
	 */
	public static List<List<String>> callLogRows = new ArrayList<List<String>>();
	public ListView listView;
	/**
	 * The filter dialog shows this as choice filterType + 1, so -1 selects "all" at index 0.
	 */
	public int filterType = -1; // -1 all, else the type column a row must have

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		appContext = getActivity().getApplicationContext();
		AppCore.getInstance().log(5, "EVENT, calloglist created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		listView = new ListView(getActivity());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) { handleItemClick(v); }
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				CharSequence[] items = { getString(R.string.calllog_save_to_ct), getString(R.string.calllog_edit_ct), getString(R.string.calllog_delete) };
				// Reads the row at click time and hands its number column and position to the menu
				// listener.
				new AlertDialog.Builder(getActivity()).setItems(items, new ListItemOptionsListener(CallLogFragment.this, items, callLogRows.get(position).get(1), position)).show();
				return true;
			}
		});
		return listView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		PhoneService.callLogVisible = true; // the flag TabAct reads as "call log shown"
		reloadList();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		PhoneService.callLogVisible = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (instance == this) instance = null;
	}

	public void reloadList()
	{
		// Calls before onCreateView has built the list do nothing.
		if (listView == null) return;
		String[] types = getResources().getStringArray(R.array.calllogdetails_types);
		List<List<String>> rows = new ArrayList<List<String>>();
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (List<String> row : PhoneService.callLog)
		{
			// Rows with fewer than four columns are skipped. An unparsable type becomes -1, which
			// fails any type filter but still shows under "all".
			if (row == null || row.size() < 4) continue;
			int type = (int) AppCore.parseLong(row.get(3), -1);
			if (filterType >= 0 && type != filterType) continue;
			rows.add(row);
		}
		// Sorting happens before the display data is built, so callLogRows and the adapter share
		// one order.
		Collections.sort(rows, new TimestampDescComparator());
		for (List<String> row : rows)
		{
			int type = (int) AppCore.parseLong(row.get(3), -1);
			Map<String, Object> m = new HashMap<String, Object>();
			// Type 1 gets the incoming icon and 2 the missed icon; any other value, including 0
			// and -1, gets the outgoing icon.
			m.put("icon", type == 1 ? android.R.drawable.sym_call_incoming : type == 2 ? android.R.drawable.sym_call_missed : android.R.drawable.sym_call_outgoing);
			// The type label is added only when the type indexes the label array; type -1 shows
			// just the name, number and date.
			m.put("text", row.get(0) + "\n" + row.get(1) + "  " + (type >= 0 && type < types.length ? types[type] + "  " : "")
					+ AppCore.formatDate(AppCore.parseLong(row.get(2), -1)));
			data.add(m);
		}
		// Published only after the whole list is built, just before the matching adapter is set.
		callLogRows = rows;
		listView.setAdapter(new SimpleAdapter(getActivity(), data, android.R.layout.activity_list_item,
				new String[] { "icon", "text" }, new int[] { android.R.id.icon, android.R.id.text1 }));
	}

	/** Opens the details of the row that holds v (also TabAct.RecClickHandle's target). */
	public void handleItemClick(View v)
	{
		// getPositionForView returns -1 for a view outside the list; the bounds check also rejects
		// a position past the current rows.
		int position = listView.getPositionForView(v);
		if (position < 0 || position >= callLogRows.size()) return;
		Intent intent = new Intent(getActivity(), CallLogDetails.class);
		intent.putExtra("number", callLogRows.get(position).get(1));
		intent.putExtra("name", callLogRows.get(position).get(0));
		startActivity(intent);
	}

	public void clearCallLog()
	{
		new AlertDialog.Builder(getActivity()).setMessage(R.string.call_log_clear)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Empties the shared list in place, then marks it changed in PhoneService and
					// WorkerThread before redrawing.
					PhoneService.callLog.clear();
					PhoneService.callLogDirty = true;
					WorkerThread.callLogChanged = true;
					reloadList();
				}
			})
			.setNegativeButton(R.string.btn_cancel, null).show();
	}

	public void filterCallLog()
	{
		String[] types = getResources().getStringArray(R.array.calllogdetails_types);
		// "All" sits at index 0 and the type labels are shifted up by one, so picking index 3 sets
		// filterType to 2 (missed).
		CharSequence[] items = new CharSequence[types.length + 1];
		items[0] = getString(R.string.calllog_filter_all);
		System.arraycopy(types, 0, items, 1, types.length);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.call_log_filter)
			.setSingleChoiceItems(items, filterType + 1, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					filterType = which - 1;
					reloadList();
					dialog.dismiss();
				}
			}).show();
	}
}
