/*
 * Drives the phone tab: a dialpad with a number field, keys and a list of recent numbers, and the
 * routing of each dial request to the VoIP call screen, the native dialer or a fallback such as an
 * access-number prefix, a phone-to-phone request or a callback. onCreate registers the static
 * instance and runs startup checks, onCreateView inflates rootView, and each onResume calls
 * startDialpadPage, which looks the views up again and re-attaches the listeners. The recents list
 * reads the static PhoneService.recents and PhoneService.recentEntries; populateRecents turns them
 * into recentsData rows, either directly or after PopulateRecentsTask reloads them in the
 * background. PhoneService.appVisible, toggled by the lifecycle methods, decides whether a
 * finished load is shown, and TabAct.numberToFill carries a number into the field.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.CharacterPickerDialog;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ConfigValues;
import androidx.fragment.app.Fragment;

import app.tasks.AppConstants;
import app.tasks.Initializer;
import app.tasks.SipSession;

import com.lanmelio.mizudroid.sipstack.SipStack;

import com.velterel.mizucall.Call;
import com.velterel.mizucall.Chat;
import com.velterel.mizucall.ChatInboxList;
import com.velterel.mizucall.ContactDetails;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;
import com.velterel.mizucall.TabAct;

import compat.ResourceColor;
import app.util.ErrorReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Views and state are public fields; AppCore.setupDialpad receives the fragment itself, and the
 * static instance and tabActivity fields let other classes reach it. Most methods wrap their body
 * in a try that catches Throwable and logs it through AppCore, so a failure ends only the current
 * action.
 */
public final class PhoneFragment extends Fragment {

	/**
	 * The fragment last created; onDestroy clears it only while it still points at that fragment,
	 * so destroying an older fragment does not unregister a newer one.
	 */
	public static PhoneFragment instance;

	/**
	 * Set from getActivity() in onCreateView; being static, it is how the static RecentsAdapter
	 * reaches an activity to style rows with.
	 */
	public static TabAct tabActivity;

	/**
	 * The dial field, looked up again in each startDialpadPage run; methods that read it before
	 * the first resume reach their catch block and only log.
	 */
	public AutoCompleteTextView numberField;
	public TextWatcher numberWatcher; // the one watcher startDialpadPage keeps on numberField

	/**
	 * Created anew by each startDialpadPage over recentsData, so it shares that list; onPause sets
	 * it on the list again after clearing the data.
	 */
	public RecentsAdapter recentsAdapter = null;

	/**
	 * Chat mode chosen by startChat and sent as the "action" extra by startChatActivity; it keeps
	 * its last value between calls.
	 */
	public String chatAction = "";

	/**
	 * Dialpad keys, found and given their touch and long-click listeners by startDialpadPage.
	 */
	public ImageButton key0 = null;
	public ImageButton key1 = null;
	public ImageButton key2 = null;
	public ImageButton key3 = null;
	public ImageButton key4 = null;
	public ImageButton key5 = null;
	public ImageButton key6 = null;
	public ImageButton key7 = null;
	public ImageButton key8 = null;
	public ImageButton key9 = null;
	public ImageButton keyStar = null;
	public ImageButton keyHash = null;

	/**
	 * Each flag belongs to the digit key of the same number: that key's long-click handler sets
	 * it, and the next ACTION_UP on that key clears it instead of entering the digit. Star and
	 * hash have no flag because they get no long-click handler.
	 */
	public boolean suppressTouch0 = false;
	public boolean suppressTouch1 = false;
	public boolean suppressTouch2 = false;
	public boolean suppressTouch3 = false;
	public boolean suppressTouch4 = false;
	public boolean suppressTouch5 = false;
	public boolean suppressTouch6 = false;
	public boolean suppressTouch7 = false;
	public boolean suppressTouch8 = false;
	public boolean suppressTouch9 = false;

	/**
	 * The call button and the four dialpad rows are reassigned on each resume; populateRecents
	 * stops early while any row or recentsRow is still null.
	 */
	public ImageButton callButton = null;
	public TableRow dialpadRow1 = null;
	public TableRow dialpadRow2 = null;
	public TableRow dialpadRow3 = null;
	public TableRow dialpadRow4 = null;
	/**
	 * Shown instead of the four dialpad rows: each switch in this fragment makes either all four
	 * dialpad rows visible and this row gone, or the reverse.
	 */
	public TableRow recentsRow = null;
	public ListView recentsList = null;
	/**
	 * Set to a single space after each call-button click.
	 */
	public TextView ratingView = null;
	public Spinner didSpinner = null;

	/**
	 * Assigned at the end of startDialpadPage, after the key listeners that use it are attached;
	 * those listeners only fire on later input.
	 */
	public Vibrator vibrator = null;

	/**
	 * Each execute method replaces these references; onSaveInstanceState cancels running ones, and
	 * onDestroy does so only when the activity is finishing.
	 */
	public ReConnectTask reConnectTask = null;
	public PopulateRecentsTask populateTask = null;

	public boolean pendingFlag = false;

	/**
	 * The inflated layout: set in onCreateView, cleared in onDestroyView, returned by getMainView.
	 */
	public View rootView = null;

	/**
	 * One map per recents row, keyed by name, number, presence, blfimg, blfhint and icon_menu to
	 * match the adapter's from array; it is cleared and refilled in place so the adapter built
	 * over it sees the new rows.
	 */
	public final ArrayList<HashMap<String, Object>> recentsData = new ArrayList<>();

	/**
	 * lastRecentClickTime uses elapsedRealtime, while lastRecentMenuTime and lastCallClickTime use
	 * AppCore.currentTime. Compare each field only with the clock that wrote it.
	 */
	public long lastRecentClickTime = 0;
	/**
	 * The value last tapped in the recents list while ConfigValues.recentsClick is above 0; the
	 * next tap on the same value within 6000 ms is compared against it.
	 */
	public String lastRecentNumber = "";
	public long lastRecentMenuTime = 0;
	public long lastCallClickTime = 0;
	/**
	 * Reset to false whenever the call-access dialog opens; the spinner listener sets it after its
	 * first event, so that event changes nothing.
	 */
	public boolean spinnerPrimed = false;
	/**
	 * Loaded from the "call_access" setting and replaced by spinner choices; the save-and-call
	 * button stores and dials it.
	 */
	public String callAccessNumber = "";

	/**
	 * Clearing the rows and setting the adapter again makes the list show empty while paused;
	 * startDialpadPage refills it on resume when the recents are shown. appVisible false makes a
	 * load that finishes meanwhile only call finishLoading.
	 */
	@Override
	public final void onPause() {
		try {
			// marks the lifecycle call as handled
			super.onPause();

			PhoneService.appVisible = false;

			AppCore.getInstance().log(5, "EVENT, phone paused");

			recentsData.clear();

			if (recentsList != null)
				recentsList.setAdapter(recentsAdapter);

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone onPause", t);
		}
	}

	@Override
	public final void onResume() {
		try {
			super.onResume();

			// Stamped with elapsedRealtime, the same clock onCreate uses for this field.
			PhoneService.lastUserActivityTime = SystemClock.elapsedRealtime();

			// Must come before the numberToFill and list steps because it assigns numberField and
			// recentsList.
			startDialpadPage();

			// The same setIdle(false) call also runs in onCreate and onStart, each time only when
			// the service and its stack exist.
			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {

				PhoneService.instance.sipStack.setIdle(false);

			}

			// A number handed over through TabAct.numberToFill is put into the field once and then
			// cleared; with no field yet it stays pending.
			if (TabAct.numberToFill != null && TabAct.numberToFill.length() > 0) {

				if (numberField != null) {
					numberField.setText(TabAct.numberToFill);
					TabAct.numberToFill = "";
				}

			}

			AppCore.getInstance().log(5, "EVENT, phone onResume");

			// While a call is in progress, the call screen is reopened with empty number and type
			// extras, after Call.openedFromPhone is set.
			if (PhoneService.inCall) {

				AppCore.getInstance().log(3, "EVENT, phone onResume checkIfInCall = true, StartCallActivity called");

				Call.openedFromPhone = true;

				Intent intentCall = new Intent(getActivity(), Call.class);
				intentCall.putExtra("number", "");
				intentCall.putExtra("type", "");
				intentCall.putExtra("isvideocall", "false");

				startActivity(intentCall);

			}

			// The adapter and the long-press menu are bound again here; HandlePopulateRecentsList
			// binds the same listener after each load.
			if (recentsList != null) {

				recentsList.setAdapter(recentsAdapter);
				recentsList.setTextFilterEnabled(false);

				recentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {

						PhoneFragment.this.showRecentItemMenu(index);
						return true;
					}
				});

			}

			AppCore.getInstance().log(5, "EVENT, phone resumed");

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone onResume", t);
		}
	}

	/**
	 * Appends one key's text to the number field. The "keypadfeedback" setting, default 3, picks
	 * the side effects: 1 gives vibration and haptic feedback only, 2 only sends the key through
	 * the SIP stack's sendInfo, 3 does both, and any other value neither. With the default 3 and
	 * key "5", the device vibrates 30 ms, "5" is appended and "5" is sent.
	 */
	public final void putNumber(String s) {
		try {
			AppCore.getInstance().log(5, "EVENT, phone PutNumber dialpad onclick");

			int numberPressedKeypadFeedback = AppCore.getInstance().getIntSetting("keypadfeedback", 3, false);
			if (numberPressedKeypadFeedback == 1 || numberPressedKeypadFeedback == 3) {

				vibrator.vibrate(30);
				// KEYBOARD_TAP exists from Android 8.1 (O_MR1); older versions use LONG_PRESS.
				if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.O_MR1)
					getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				else
					getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			}

			String nr = numberField.getText().toString().trim();

			// A field holding only whitespace is emptied first, so the key lands in an empty
			// field.
			if (nr == null || nr.length() <= 0)
				numberField.setText("");

			numberField.append(s);

			if (numberPressedKeypadFeedback == 2 || numberPressedKeypadFeedback == 3) {

				if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {

					// Sent only when PhoneService and its stack exist; otherwise the key is just
					// typed.
					PhoneService.instance.sipStack.sendInfo(-1, s);

				}

			}

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone PutNumber", ex);
		}
	}

	/**
	 * Calls the typed number, or fills in the stored "redial" number when the field is empty, or
	 * logs the err_msg_1 text at level 1 when both are empty.
	 */
	public final void onCallClick() {
		try {
			final long startTime = SystemClock.elapsedRealtime();

			// PhoneService.lastCallTime takes the elapsedRealtime stamp on each click, including
			// clicks that place no call.
			PhoneService.lastCallTime = startTime;

			AppCore.getInstance().log(5, "EVENT, phone CallOnClick");

			String nr = numberField.getText().toString().trim();
			String lastNr = AppCore.getInstance().getSetting("redial", false);

			if ((nr != null) && (nr.length() > 0)) {

				long now = AppCore.currentTime();
				// Repeat guard on AppCore.currentTime: the stamp is only updated by an accepted
				// click, so with a click accepted at time 0, one at 600 returns early and one at
				// 1200 goes through.
				if ((now - lastCallClickTime) < 1000)
					return;
				lastCallClickTime = AppCore.currentTime();

				AppCore.getInstance().log(5, "EVENT, phone CallOnClick clicked");
				placeCall(nr, false);

			} else if (lastNr.length() > 0) {

				// The stored number is only put into the field, so a second click is needed to
				// call it; clearing and then appending leaves the cursor after the text.
				numberField.setText("");
				numberField.append(lastNr);

			} else {

				AppCore.getInstance().log(1, getResources().getString(R.string.err_msg_1));

			}

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone CallOnClick", ex);
		}
	}

	public final void onChatClick() {
		try {

			// An empty field still starts the chat flow, with an empty string as the number.
			String nr = numberField.getText().toString().trim();

			if ((nr != null) && (nr.length() > 0)) {
				startChat(nr);
			} else {
				startChat("");
			}

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone ChatOnClick", ex);
		}
	}

	/**
	 * Looks for a voicemail number first in the "voicemail" setting, then in
	 * AppConstants.voicemailNumber after PhoneService.getSettings(), and calls it through
	 * placeCall. If the constant is null or empty, the dialog for entering a number opens instead;
	 * that dialog only stores the number, so calling needs another request.
	 */
	public final void onVoicemailClick() {
		try {

			String voicemailNumber = AppCore.getInstance().getSetting("voicemail", false);

			if (voicemailNumber.length() <= 0) {

				PhoneService.getSettings();

				if (AppConstants.voicemailNumber == null) {

					showVoicemailDialog();
					return;

				} else {

					PhoneService.getSettings();

					if (AppConstants.voicemailNumber.length() <= 0) {
						showVoicemailDialog();
						return;
					}

					PhoneService.getSettings();

					voicemailNumber = AppConstants.voicemailNumber;

				}

			}

			placeCall(voicemailNumber, false);

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone VoicemailOnClick", ex);
		}
	}

	public final void onAccessNumberClick() {
		try {

			// An empty ConfigValues.accessNumber does nothing. With VoIP disabled, it is dialled natively.
			if (ConfigValues.accessNumber == null || ConfigValues.accessNumber.length() < 1)
				return;

			// isVoipEnabled is read from the settings object getSettings returns; with VoIP on,
			// the access number goes through placeCall's useVoip routing.
			if (!PhoneService.getSettings().isVoipEnabled())
				AppCore.getInstance().dialNative(ConfigValues.accessNumber, getActivity());

			else {

				placeCall(ConfigValues.accessNumber, false);

			}

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone AccessNumber", ex);
		}
	}

	// menu 8: the call-access link ConfigValues.callAccessLink opens in the browser
	public final void openCallAccessLink() {
		try {
			if (ConfigValues.callAccessLink != null && ConfigValues.callAccessLink.length() > 0)
				AppCore.getInstance().openUrl(getActivity(), ConfigValues.callAccessLink, "");
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone CallAccessLink", ex);
		}
	}

	// menu 21: a video call to the number in the field
	public final void startVideoConference() {
		try {
			// The trimmed field text goes to placeCall with videoCall true; an empty field is
			// passed as it is.
			placeCall(numberField.getText().toString().trim(), true);
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone VideoConference", ex);
		}
	}

	/**
	 * Opens the details screen of a recents entry. position is the entry index, or a negative
	 * value to derive it from the row that holds menuView.
	 */
	public final void onRecentMenuClick(View menuView, int position) {
		try {

			// ignore repeated clicks within a second
			if ((AppCore.currentTime() - lastRecentMenuTime) < 1000)
				return;
			lastRecentMenuTime = AppCore.currentTime();
			AppCore.getInstance().log(5, "EVENT, phone RecentMenuClickHandle onclick");

			if (position < 0) {

				// menuView's parent is taken as the list row; ListView returns INVALID_POSITION
				// (-1) for a view that is not a shown row, which the range check below rejects.
				position = recentsList.getPositionForView((View) menuView.getParent());

			}

			// Entries of PhoneService.recents are string lists with the name at index 0 and the
			// number at index 1.
			if (position >= 0 && position < PhoneService.recents.size()) {

				String dialNumber = numberField.getText().toString();

				String name = PhoneService.recents.get(position).get(0);
				String number = PhoneService.recents.get(position).get(1);
				// A contact id of at least one character opens the screen as a saved contact with
				// id, name and number; otherwise it opens with only the number and is_contact
				// "false".
				String contactId = Call.getContactId(number);

				if (contactId != null && contactId.length() >= 1) {

					AppCore.getInstance().log(5, "EVENT, Phone RecentMenuClickHandle(contact) ctID: " + contactId + "; name: " + name + "; nr: " + number);

					Intent intentContactDetails = new Intent(getActivity(), ContactDetails.class);
					intentContactDetails.putExtra("contact_id", contactId);
					intentContactDetails.putExtra("is_contact", "true");
					intentContactDetails.putExtra("name", name);
					intentContactDetails.putExtra("number", number);

					startActivity(intentContactDetails);

				} else {

					AppCore.getInstance().log(5, "EVENT, Phone RecentMenuClickHandle name: " + name + "; nr: " + number);

					Intent intentContactDetails = new Intent(getActivity(), ContactDetails.class);
					intentContactDetails.putExtra("is_contact", "false");
					intentContactDetails.putExtra("number", number);

					startActivity(intentContactDetails);

				}

			}

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone RecentMenuClickHandle", ex);
		}
	}

	/**
	 * Starts a callback for number by one of four routes: opening ConfigValues.callbackUri as a
	 * URL, a dialog that collects the callback and destination numbers, native dialing of
	 * ConfigValues.callbackAccessNumber, or the VoIP call screen.
	 */
	public final void startCallback(String number, Activity act) {
		try {

			AppCore.getInstance().log(5, "EVENT, phone Callback onclick");

			// A non-empty ConfigValues.callbackUri that does not start with "*" is opened as a URL, and no dialog is
			// shown.
			if (ConfigValues.callbackUri != null && ConfigValues.callbackUri.length() > 0 && ConfigValues.callbackUri.trim().indexOf("*") != 0) {

				AppCore.getInstance().openUrl(getActivity(), ConfigValues.callbackUri, "");

				return;

			} else if (PhoneService.isOnline() && (ConfigValues.callbackUri != null && ConfigValues.callbackUri.length() >= 4)) {

				// Reached only with the device online and a ConfigValues.callbackUri that starts
				// with "*" after trimming and is at least 4 characters long; "*123" qualifies,
				// "*12" does not.
				String msg = act.getResources().getString(R.string.menu_callback);

				AlertDialog.Builder builder = new AlertDialog.Builder(act);

				builder.setCancelable(true);

				LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layout = inflater.inflate(R.layout.adialog_callback, (ViewGroup) act.findViewById(R.id.root_layout));

				EditText callback = (EditText) layout.findViewById(R.id.callback);
				EditText destination = (EditText) layout.findViewById(R.id.destination);
				TextView destinationLabel = (TextView) layout.findViewById(R.id.destination_label);

				// indexOf("[BNUM]") > 0 means the marker appears after the first character; only
				// then are the destination label and field shown and prefilled, the destination
				// with the trimmed number and the callback field with the "last_callback_nr"
				// setting.
				if (ConfigValues.callbackUri.indexOf("[BNUM]") > 0) {

					destinationLabel.setVisibility(View.VISIBLE);
					destination.setVisibility(View.VISIBLE);
					destination.requestFocus();

					if (number != null && number.trim().length() > 0)
						destination.setText(number.trim());

					String lastCallbackNr = AppCore.getInstance().getSetting("last_callback_nr", false);
					if (lastCallbackNr.length() > 0)
						callback.setText(lastCallbackNr);

				}

				builder.setView(layout);

				// CallbackOkListener receives both fields and the activity; without the marker the
				// destination field stays hidden but is still passed.
				builder.setPositiveButton(act.getResources().getString(R.string.btn_ok), new CallbackOkListener(callback, act, destination));

				builder.setNegativeButton(act.getResources().getString(R.string.btn_skip), new CallbackCancelListener());

				AlertDialog dialog = builder.create();

				dialog.setTitle(msg);

				dialog.setIcon(R.drawable.dropdown);

				dialog.show();

			} else if (ConfigValues.callbackAccessNumber != null && ConfigValues.callbackAccessNumber.length() > 1) {

				// With no usable callback setting and ConfigValues.callbackAccessNumber longer than one character, it is
				// dialled natively. Otherwise the call falls through to the VoIP call screen.
				AppCore.getInstance().dialNative(ConfigValues.callbackAccessNumber, getActivity());

			} else {
				startCallActivity(number, false);
			}
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone Callback", ex);
		}
	}

	/**
	 * Rebuilds recentsData from PhoneService.recents and chooses whether the dialpad or the
	 * recents row is shown. lStep records how far the work got and goes into each ErrorReporter
	 * report. It stops early when "quick_access_list" is 0, for brandId 49, or while the rows are
	 * not looked up yet.
	 */
	public final void populateRecents() {
		int lStep = 0;
		int size;

		try {

			if (AppCore.getInstance().getIntSetting("quick_access_list", 1, false) == 0)
				return;

			if (AppConstants.brandId == 49)
				return;

			AppCore.getInstance().prepare();

			// Extra entries are merged into recents by number, ignoring case. Entries
			// with a null name or number are skipped.
			// add the extra entries whose number is not yet in the recents list
			if (PhoneService.recentEntries != null && PhoneService.recentEntries.size() > 0) {

				// Each extra entry is compared with each recents number, so the merge takes
				// recentEntries times recents comparisons.
				for (int i = 0; i < PhoneService.recentEntries.size(); i++) {

					List<String> entry = PhoneService.recentEntries.get(i);

					if (entry != null && entry.get(0) != null && entry.get(1) != null) {

						boolean found = false;

						for (int j = 0; j < PhoneService.recents.size(); j++) {

							if (PhoneService.recents.get(j) != null && PhoneService.recents.get(j).get(1) != null
									&& PhoneService.recents.get(j).get(1).equalsIgnoreCase(entry.get(1))) {
								found = true;
								break;
							}

						}

						// Inserted at the front, so extras found later end up above earlier ones:
						// new extras A then B give B, A, then the former recents.
						if (!found)
							PhoneService.recents.add(0, entry);

					}

				}

			}

			lStep = 1;

			// size is read once, after the merge, and bounds the row loop below.
			if (PhoneService.recents != null && PhoneService.recents.size() > 0)
				size = PhoneService.recents.size();
			else
				size = 0;

			AppCore.getInstance().log(3, "EVENT, phone PopulateRecentsList started: " + Integer.toString(size));

			lStep = 3;

			if (recentsRow == null || dialpadRow1 == null || dialpadRow2 == null || dialpadRow3 == null || dialpadRow4 == null) {
				AppCore.getInstance().log(2, "EVENT, phone PopulateRecentsList, stop because UI elements not are not yet initialized");
				return;
			}

		} catch (Throwable ex) {
			ErrorReporter.report(lStep, new StringBuilder("phone PopulateRecentsList ("), ")", AppCore.getInstance(), 2, ex);
			return;
		}

		boolean showDialpad = false;

		try {

			// A "dialpad_last_state" of 1 restores the dialpad only when there are no recents;
			// with entries the recents row is shown whatever that setting says.
			if (size < 1 && AppCore.getInstance().getIntSetting("dialpad_last_state", 0, false) == 1) {

				lStep = 5;
				showDialpad = true;

			} else {

				// Reading with default -1 detects an absent setting, which is then written as "0".
				if (AppCore.getInstance().getIntSetting("dialpad_last_state", -1, false) < 0)
					AppCore.getInstance().setSetting("dialpad_last_state", "0");

				lStep = 8;

			}

		} catch (Throwable ex) {
			lStep = 4;
			ErrorReporter.report(lStep, new StringBuilder("phone PopulateRecentsList ("), ")", AppCore.getInstance(), 2, ex);
			return;
		}

		if (showDialpad) {

			try {

				recentsRow.setVisibility(View.GONE);
				dialpadRow1.setVisibility(View.VISIBLE);
				dialpadRow2.setVisibility(View.VISIBLE);
				dialpadRow3.setVisibility(View.VISIBLE);
				dialpadRow4.setVisibility(View.VISIBLE);

			} catch (Throwable ex) {
				ErrorReporter.report(lStep, new StringBuilder("phone PopulateRecentsList ("), ")", AppCore.getInstance(), 2, ex);
			}

			return;
		}

		try {

			dialpadRow1.setVisibility(View.GONE);
			dialpadRow2.setVisibility(View.GONE);
			dialpadRow3.setVisibility(View.GONE);
			dialpadRow4.setVisibility(View.GONE);
			recentsRow.setVisibility(View.VISIBLE);

			// The row data is rebuilt in full from recents. Each entry holds the name
			// at index 0 and the number at index 1. With no entries the list stays empty.
			recentsData.clear();

			// With no entries the recents row is shown but empty.
			if (size < 1)
				return;

			lStep = 10;

			boolean blfEnabled = AppCore.getInstance().isBlfEnabled();
			int theme = AppCore.getInstance().getIntSetting("theme", AppConstants.defaultTheme, false);

			for (int i = 0; i < size; i++) {

				lStep = 11;

				HashMap<String, Object> map = new HashMap<>();

				String number = PhoneService.recents.get(i).get(1);

				lStep = 12;

				// Presence states are keyed by number; everything from "_#_" on is dropped before
				// matching, so "3_#_x" gives "3" and the orange icon.
				String presence = PhoneService.presenceStates.get(number);

				if (presence != null && presence.indexOf("_#_") >= 0)
					presence = presence.substring(0, presence.indexOf("_#_"));

				Integer presenceIcon;

				// Only "0" to "5" map to a presence icon; any other value or a state not found
				// gets the spacer image.
				if (presence != null && presence.length() >= 1) {

					if (presence.equals("0"))
						presenceIcon = R.drawable.presence_offline;
					else if (presence.equals("1"))
						presenceIcon = R.drawable.presence_white;
					else if (presence.equals("2"))
						presenceIcon = R.drawable.presence_yellow;
					else if (presence.equals("3"))
						presenceIcon = R.drawable.presence_orange;
					else if (presence.equals("4"))
						presenceIcon = R.drawable.presence_red;
					else if (presence.equals("5"))
						presenceIcon = R.drawable.presence_green;
					else
						presenceIcon = R.drawable.spacer;

				} else {
					presenceIcon = R.drawable.spacer;
				}

				map.put("presence", presenceIcon);

				String name = PhoneService.recents.get(i).get(0);
				map.put("name", name);

				String blfHint = "";

				// When the name is the number itself, the number column is left blank so it does
				// not appear twice; the item click handler then falls back to the name.
				if (name.equals(number))
					map.put("number", "");
				else
					map.put("number", number);

				if (blfEnabled) {

					// With blf enabled, the first element of the stored state for this number
					// yields a hint and an icon name; getIdentifier resolves that name to a
					// drawable id and returns 0 when no such drawable exists.
					if (AppCore.getInstance().blfStates != null && AppCore.getInstance().blfStates.containsKey(number)) {

						String state = AppCore.getInstance().blfStates.get(number).get(0);
						blfHint = AppCore.getInstance().getBlfHint(state);
						String blfIcon = AppCore.getInstance().getBlfIcon(state);

						AppCore.getInstance().log(4, "EVENT, phone recentslist populate BLF for: " + number + "; state: " + state);

						int identifier;

						if (blfIcon.length() > 0)
							identifier = getResources().getIdentifier(blfIcon, "drawable", getActivity().getPackageName());
						else
							identifier = -1;

						// Only a resolved id is stored; otherwise the row map gets no blfimg or
						// blfhint entry at all, unlike the spacer used for numbers without a
						// state.
						if (identifier > 0) {
							map.put("blfimg", identifier);
							map.put("blfhint", blfHint);
						}

					} else {
						map.put("blfimg", R.drawable.spacer);
						map.put("blfhint", blfHint);
					}

				} else {
					map.put("blfimg", R.drawable.spacer);
					map.put("blfhint", blfHint);
				}

				// Theme 22 gets the grey menu icon, as it gets grey buttons in startDialpadPage.
				map.put("icon_menu", theme == 22 ? R.drawable.menu_grey : R.drawable.menu);

				recentsData.add(map);

			}

			lStep = 14;

			AppCore.getInstance().log(3, "EVENT, phone PopulateRecentsList finished");

		} catch (Throwable ex) {
			ErrorReporter.report(lStep, new StringBuilder("phone PopulateRecentsList ("), ")", AppCore.getInstance(), 2, ex);
		}
	}

	/**
	 * On long press of a digit key, opens a picker over that key's letters. The dialog gets a
	 * throwaway view and no editable text, so it inserts nothing itself; the overridden onClick
	 * reads the pressed button's label and routes it through putNumber, so keypad feedback and
	 * sendInfo apply as for a digit.
	 */
	public final void showCharacterPicker(String letters) {
		try {

			AppCore.getInstance().log(5, "EVENT, phone CharacterPicker dialpad " + letters + " onlongclick");
			new CharacterPickerDialog(getActivity(), new View(getActivity()), null, letters, false) {

				@Override
				public void onClick(View view) {

					try {

						AppCore.getInstance().log(5, "EVENT, phone StartDialpadPage voicemail onclick");
						String symbol = ((Button) view).getText().toString();
						// Labels of one or two characters are entered; the picker is dismissed
						// after any press.
						if ((symbol != null) && (symbol.length() > 0) && (symbol.length() <= 2))
							putNumber(symbol);
						dismiss();

					} catch (Throwable ex) {
						AppCore.getInstance().logException(3, "set onclick for view gggczzzzz", ex);
					}

				}

			}.show();
		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone CharacterPicker", ex);
		}
	}

	/**
	 * Runs on each resume: looks up all views again, styles them, attaches listeners, decides
	 * between dialpad and recents, and obtains the vibrator. The set-listener calls replace
	 * earlier listeners and the text watcher is removed before it is added, so repeated resumes
	 * leave one handler per event.
	 */
	public final void startDialpadPage() {
		try {

			AppCore.setupWindow(getActivity());

			PhoneService.appVisible = true;

			// The from keys and the view ids pair up by position: name to R.id.name, number to
			// R.id.number, presence to presence_recent, blfimg and blfhint to the blf image and
			// hint views, icon_menu to recent_menu.
			recentsAdapter = new RecentsAdapter(getActivity(), recentsData, new String[]{"name", "number", "presence", "blfimg", "blfhint", "icon_menu"},
					new int[]{R.id.name, R.id.number, R.id.presence_recent, R.id.recent_img_ct_blf, R.id.recent_hint_blf, R.id.recent_menu});

			TableLayout phoneTable = (TableLayout) getMainView().findViewById(R.id.phone_background_1);
			AppCore.getInstance().applyBackground(getActivity(), phoneTable, 0);

			LinearLayout phoneRoot = (LinearLayout) getMainView().findViewById(R.id.phone_background_2);
			AppCore.getInstance().applyBackground(getActivity(), phoneRoot, 0);

			numberField = (AutoCompleteTextView) getMainView().findViewById(R.id.phonenumber);

			ratingView = (TextView) getMainView().findViewById(R.id.rating_view);

			// Customized builds use brand-specific hints: fixed text for brandId 27 and 60, else
			// the customized string resource; the brand checks further down can set the hint
			// again.
			if (AppConstants.customized) {

				if (AppConstants.brandId == 27) {

					numberField.setHint("ABC");

				} else if (AppConstants.brandId == 60) {

					numberField.setHint("Enter # or Contact Name");

				} else {

					numberField.setHint(getResources().getString(R.string.label_phone_nr_customized));

				}

			} else {

				numberField.setHint(getResources().getString(R.string.label_phone_nr));
			}

			numberField.setCursorVisible(true);
			numberField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			numberField.setFocusable(true);
			numberField.requestFocus();

			AppCore.getInstance().prepareNumberField(getActivity(), numberField, "DialpadStart");

			// prepareNumberField runs once now and once 100 ms later, through a Handler bound to
			// the current thread's looper.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						AppCore.getInstance().prepareNumberField(getActivity(), numberField, "DialpadStart from timer");
					} catch (Throwable e) {
						AppCore.getInstance().logException(2, "phone StartDialpadPage inner run", e);
					}
				}
			}, 100);

			numberField.removeTextChangedListener(numberWatcher); // each resume adds it anew
			numberField.addTextChangedListener(numberWatcher = new TextWatcher() {

				public void afterTextChanged(Editable s) {

				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				// Empty text keeps the field left-aligned; any text centres it and, when the
				// trimmed text holds a line break after its first character, cuts it to the first
				// line, so pasting "555\nabc" leaves "555". The setText call re-enters this
				// watcher with single-line text, which has no line break and ends the cycle.
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if (s == null || s.toString() == null || s.toString().trim().length() <= 0) {

						numberField.setCursorVisible(true);
						numberField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

					} else {

						numberField.setFocusable(true);
						numberField.requestFocus();

						numberField.setCursorVisible(true);
						numberField.setGravity(Gravity.CENTER);

						String nr = s.toString();

						if (nr != null) {

							nr = nr.trim();

							int idx = nr.indexOf("\n");

							if (idx > 0) {

								nr = nr.substring(0, idx);

								if (nr != null && nr.length() > 0)
									numberField.setText(nr);

							}

						}

					}

				}

			});

			// The keyboard's Done action calls onCallClick for non-empty text; returning false
			// lets the default Done handling run as well.
			numberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					if (actionId == EditorInfo.IME_ACTION_DONE) {

						String nr = numberField.getText().toString().trim();

						if ((nr != null) && (nr.length() > 0)) {

							onCallClick();

						}

					}

					return false;

				}

			});

			key0 = (ImageButton) getMainView().findViewById(R.id.btn0);
			AppCore.getInstance().styleButton(getActivity(), key0, 0);
			key1 = (ImageButton) getMainView().findViewById(R.id.btn1);
			AppCore.getInstance().styleButton(getActivity(), key1, 0);
			key2 = (ImageButton) getMainView().findViewById(R.id.btn2);
			AppCore.getInstance().styleButton(getActivity(), key2, 0);
			key3 = (ImageButton) getMainView().findViewById(R.id.btn3);
			AppCore.getInstance().styleButton(getActivity(), key3, 0);
			key4 = (ImageButton) getMainView().findViewById(R.id.btn4);
			AppCore.getInstance().styleButton(getActivity(), key4, 0);
			key5 = (ImageButton) getMainView().findViewById(R.id.btn5);
			AppCore.getInstance().styleButton(getActivity(), key5, 0);
			key6 = (ImageButton) getMainView().findViewById(R.id.btn6);
			AppCore.getInstance().styleButton(getActivity(), key6, 0);
			key7 = (ImageButton) getMainView().findViewById(R.id.btn7);
			AppCore.getInstance().styleButton(getActivity(), key7, 0);
			key8 = (ImageButton) getMainView().findViewById(R.id.btn8);
			AppCore.getInstance().styleButton(getActivity(), key8, 0);
			key9 = (ImageButton) getMainView().findViewById(R.id.btn9);
			AppCore.getInstance().styleButton(getActivity(), key9, 0);
			keyStar = (ImageButton) getMainView().findViewById(R.id.btnast);
			AppCore.getInstance().styleButton(getActivity(), keyStar, 0);
			keyHash = (ImageButton) getMainView().findViewById(R.id.btndiez);
			AppCore.getInstance().styleButton(getActivity(), keyHash, 0);

			// The keys are fetched before this call, so AppCore.setupDialpad receives the fragment
			// with them assigned.
			AppCore.getInstance().setupDialpad(this);

			final ImageButton showhide = (ImageButton) getMainView().findViewById(R.id.btn_showhide_numpad);
			AppCore.getInstance().styleButton(getActivity(), showhide, 0);

			callButton = (ImageButton) getMainView().findViewById(R.id.btncall);
			AppCore.getInstance().styleButton(getActivity(), callButton, 1);

			final ImageButton chatButton = (ImageButton) getMainView().findViewById(R.id.btnchat);
			AppCore.getInstance().styleButton(getActivity(), chatButton, 0);

			AppCore.getInstance().prepare();

			final ImageButton backspaceButton = (ImageButton) getMainView().findViewById(R.id.btnbackspace);
			AppCore.getInstance().styleButton(getActivity(), backspaceButton, 0);

			// Theme 22 swaps in grey and green button images, sets the field's text color from a
			// color resource and gives the hint a light grey.
			if (AppCore.getInstance().getIntSetting("theme", AppConstants.defaultTheme, false) == 22) {

				backspaceButton.setImageResource(R.drawable.btn_backspace_txt_grey);
				showhide.setImageResource(R.drawable.btn_numpad_txt_grey);
				callButton.setImageResource(R.drawable.btn_call_txt_green);
				chatButton.setImageResource(R.drawable.icon_message_grey);

				// The resource color is turned into "#" plus its hex digits and parsed back;
				// opaque white 0xFFFFFFFF becomes "#ffffffff".
				numberField.setTextColor(Color.parseColor("#" + Integer.toHexString(ResourceColor.getColor(getActivity(), R.color.text_color_white_22))));
				numberField.setHintTextColor(Color.parseColor("#cccccc"));

			}

			// rows
			dialpadRow1 = (TableRow) getMainView().findViewById(R.id.row_dialpad_1);
			dialpadRow2 = (TableRow) getMainView().findViewById(R.id.row_dialpad_2);
			dialpadRow3 = (TableRow) getMainView().findViewById(R.id.row_dialpad_3);
			dialpadRow4 = (TableRow) getMainView().findViewById(R.id.row_dialpad_4);
			recentsRow = (TableRow) getMainView().findViewById(R.id.row_recents);
			recentsList = (ListView) getMainView().findViewById(R.id.listrecents);

			// Start state when recents exist: the dialpad stays as laid out if the last state was
			// 1 or "quick_access_list" is not 1; otherwise recents are shown and filled. Either
			// way an absent "dialpad_last_state" is written as "0". With no recents nothing here
			// changes.
			if (dialpadRow1 != null && dialpadRow2 != null && dialpadRow3 != null && dialpadRow4 != null) {
				if (PhoneService.recents != null && PhoneService.recents.size() > 0) {
					if ((AppCore.getInstance().getIntSetting("dialpad_last_state", 0, false) == 1) || (!(AppCore.getInstance().getIntSetting("quick_access_list", 1, false) == 1))) {
						if (AppCore.getInstance().getIntSetting("dialpad_last_state", -1, false) < 0) {
							AppCore.getInstance().setSetting("dialpad_last_state", "0");
						}
					} else {
						dialpadRow1.setVisibility(View.GONE);
						dialpadRow2.setVisibility(View.GONE);
						dialpadRow3.setVisibility(View.GONE);
						dialpadRow4.setVisibility(View.GONE);
						recentsRow.setVisibility(View.VISIBLE);

						if (AppCore.getInstance().getIntSetting("dialpad_last_state", -1, false) < 0) {
							AppCore.getInstance().setSetting("dialpad_last_state", "0");
						}

						// Without callLogActive the recents in memory are rendered at once;
						// otherwise PopulateRecentsTask reloads them first.
						if (!PhoneService.callLogActive && PhoneService.recents != null && PhoneService.recents.size() > 0)
							HandlePopulateRecentsList();
						else
							executePopulateTask();
					}
				}
			}

			// did
			didSpinner = (Spinner) getMainView().findViewById(R.id.did_list);
			// brandId 49 hides the show/hide and chat buttons and gives the call button a solid
			// green background; populateRecents also returns early for this brand.
			if (AppConstants.brandId == 49) {

				showhide.setVisibility(View.GONE);
				chatButton.setVisibility(View.GONE);
				callButton.setBackgroundColor(Color.parseColor("#2A981B"));

			}

			// brandId 50 turns the chat button into a recharge button: a new icon here, and its
			// click handler opens showCreditRecharge.
			if (AppConstants.brandId == 50) {

				chatButton.setImageResource(R.drawable.icon_recharge_dollar);
				numberField.setHint("Phone number");

			}

			if (AppConstants.brandId == 59) {

				numberField.setHint("Phone Number");

			}

			if(AppConstants.brandId == 72) {

				chatButton.setVisibility(View.GONE);

			}
				

			callButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					try {

						AppCore.getInstance().log(5, "EVENT, phone StartDialpadPage call onclick");
						onCallClick();

						// Runs after onCallClick returns, whether or not a call was placed.
						ratingView.setText(" ");

					} catch (Throwable ex) {
						AppCore.getInstance().logException(3, "set onclick for view hyhfdsstyj", ex);
					}

				}

			});

			// Toggles between the dialpad and recents and stores the new state in
			// "dialpad_last_state", "1" for the dialpad and "0" for recents, which populateRecents
			// and the next startDialpadPage read.
			showhide.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					try {

						boolean dialpadShown = false;

						if (dialpadRow1.getVisibility() == View.VISIBLE) {
							dialpadRow1.setVisibility(View.GONE);
							dialpadRow2.setVisibility(View.GONE);
							dialpadRow3.setVisibility(View.GONE);
							dialpadRow4.setVisibility(View.GONE);
							recentsRow.setVisibility(View.VISIBLE);

							if (!PhoneService.callLogActive && PhoneService.recents != null && PhoneService.recents.size() > 0)
								HandlePopulateRecentsList();
							else
								executePopulateTask();

							dialpadShown = false;
						} else {
							recentsRow.setVisibility(View.GONE);
							dialpadRow1.setVisibility(View.VISIBLE);
							dialpadRow2.setVisibility(View.VISIBLE);
							dialpadRow3.setVisibility(View.VISIBLE);
							dialpadRow4.setVisibility(View.VISIBLE);

							dialpadShown = true;
						}

						if (dialpadShown)
							AppCore.getInstance().setSetting("dialpad_last_state", "1");
						else
							AppCore.getInstance().setSetting("dialpad_last_state", "0");

					} catch (Throwable ex) {
						AppCore.getInstance().logException(3, "set onclick for view mhgffdsvbvy77", ex);
					}
				}
			});

			if (recentsList != null) {
				// A tap calls the value shown in the row: the number view when it has non-blank
				// text, else the name view, which holds the number when name and number were
				// equal.
				recentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
						try {
							AppCore.getInstance().log(5, "EVENT, phone RecentOnListItemClick");

							TextView nameView = (TextView) v.findViewById(R.id.name);
							TextView numberView = (TextView) v.findViewById(R.id.number);

							String name;
							if (nameView != null)
								name = nameView.getText().toString();
							else
								name = "";

							String number;
							if (numberView != null)
								number = numberView.getText().toString();
							else
								number = "";

							if ((number != null) && (number.trim().length() > 0))
								name = number;
							else if ((name == null) || (name.trim().length() <= 0))
								name = "";

							if (name.length() > 0) {

								// When ConfigValues.recentsClick is above 0, a tap first stores the number as
								// numberToFill. placeCall then puts it into the field instead of
								// calling, whenever the call goes through startCallActivity. A
								// second tap on the same entry within 6 s clears the spare, so
								// that tap places the call.
								if (ConfigValues.recentsClick > 0) {
									// a second click on the same entry within 6 seconds clears the spare number
									if (((SystemClock.elapsedRealtime() - lastRecentClickTime) < 6000) && lastRecentNumber.equals(name)) {
										lastRecentNumber = "";
										TabAct.numberToFill = "";
									} else {
										TabAct.numberToFill = name;
										lastRecentNumber = name;
									}
								}

								placeCall(name, false);

							} else {
								AppCore.getInstance().log(2, "ERROR,phone RecentOnListItemClick number NOT FOUND");
							}

							// Stamped on each tap, whether or not a number was found, for the 6000
							// ms repeat test.
							lastRecentClickTime = SystemClock.elapsedRealtime();

						} catch (Throwable ex) {
							AppCore.getInstance().logException(2, "phone RecentOnListItemClick", ex);
						}
					}
				});
			}

			chatButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					try {

						// For brandId 50 this button opens credit recharge instead of chat.
						if (AppConstants.brandId == 50) {

							showCreditRecharge();

						} else {
							AppCore.getInstance().log(5, "EVENT, phone StartDialpadPage chat onclick");
							onChatClick();
						}

					} catch (Throwable ex) {
						AppCore.getInstance().logException(3, "set onclick for view hghjysrrr", ex);
					}

				}

			});

			// Deletes the last character of the trimmed text; clearing and then appending leaves
			// the cursor at the end. For example "12 3 " is trimmed to "12 3" and becomes "12 ".
			backspaceButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					AppCore.getInstance().log(5, "EVENT, phone StartDialpadPage backspace onclick");

					try {

						int numberPressedKeypadFeedback = AppCore.getInstance().getIntSetting("keypadfeedback", 3, false);
						if (numberPressedKeypadFeedback == 1 || numberPressedKeypadFeedback == 3) {

							if (vibrator != null) {

								vibrator.vibrate(30);
								if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.O_MR1)
									getView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
								else
									getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

							}

						}

						String nr = numberField.getText().toString().trim();

						if ((nr != null) && (nr.length() > 0)) {

							String backspaced = nr.substring(0, nr.length() - 1);
							numberField.setText("");
							numberField.append(backspaced);

						}

					} catch (Throwable error) {
						AppCore.getInstance().logException(2, "btn_backspaceferwstrt", error);
					}

				}

			});

			// A long press clears the field; returning true keeps the short-click handler from
			// also running.
			backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {

					int numberPressedKeypadFeedback = AppCore.getInstance().getIntSetting("keypadfeedback", 3, false);
					if (numberPressedKeypadFeedback == 1 || numberPressedKeypadFeedback == 3) {

						vibrator.vibrate(30);
						getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

					}

					numberField.setText("");
					return true;
				}
			});

			// a key press that already triggered a long click is not entered again on release
			key0.setOnTouchListener(new View.OnTouchListener() {
				// Touch handlers enter the digit on ACTION_UP and return false so the button still
				// processes the touch; that is what lets its long-click handler fire during the
				// hold and set the flag before the release arrives.
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch0) {
							suppressTouch0 = false;
						} else {
							putNumber("0");
						}
					}

					return false;
				}
			});

			key1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch1) {
							suppressTouch1 = false;
						} else {
							putNumber("1");
						}
					}

					return false;
				}
			});

			key2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch2) {
							suppressTouch2 = false;
						} else {
							putNumber("2");
						}
					}

					return false;
				}
			});

			key3.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch3) {
							suppressTouch3 = false;
						} else {
							putNumber("3");
						}
					}

					return false;
				}
			});

			key4.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch4) {
							suppressTouch4 = false;
						} else {
							putNumber("4");
						}
					}

					return false;
				}
			});

			key5.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch5) {
							suppressTouch5 = false;
						} else {
							putNumber("5");
						}
					}

					return false;
				}
			});

			key6.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch6) {
							suppressTouch6 = false;
						} else {
							putNumber("6");
						}
					}

					return false;
				}
			});

			key7.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch7) {
							suppressTouch7 = false;
						} else {
							putNumber("7");
						}
					}

					return false;
				}
			});

			key8.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch8) {
							suppressTouch8 = false;
						} else {
							putNumber("8");
						}
					}

					return false;
				}
			});

			key9.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {
						if (suppressTouch9) {
							suppressTouch9 = false;
						} else {
							putNumber("9");
						}
					}

					return false;
				}
			});

			// Star and hash have no long-click handler, so each release enters the key.
			keyStar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {

						putNumber("*");

					}

					return false;
				}
			});

			keyHash.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {

					if (m.getAction() == MotionEvent.ACTION_UP) {

						putNumber("#");

					}

					return false;
				}
			});

			// A long press on 0 enters "+" through putNumber, with the same feedback as a key
			// press.
			key0.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch0 = true;
					putNumber("+");
					return true;
				}
			});

			// A long press on 1 starts the voicemail flow instead of entering a character.
			key1.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch1 = true;
					onVoicemailClick();
					return true;
				}
			});

			// Long presses on 2 to 9 open the character picker with that key's letters in lower
			// and upper case.
			key2.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch2 = true;
					showCharacterPicker("abcABC");
					return true;
				}
			});

			key3.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch3 = true;
					showCharacterPicker("defDEF");
					return true;
				}
			});

			key4.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch4 = true;
					showCharacterPicker("ghiGHI");
					return true;
				}
			});

			key5.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch5 = true;
					showCharacterPicker("jklJKL");
					return true;
				}
			});

			key6.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch6 = true;
					showCharacterPicker("mnoMNO");
					return true;
				}
			});

			key7.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch7 = true;
					showCharacterPicker("pqrsPQRS");
					return true;
				}
			});

			key8.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch8 = true;
					showCharacterPicker("tuvTUV");
					return true;
				}
			});

			key9.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					suppressTouch9 = true;
					showCharacterPicker("wxyzWXYZ");
					return true;
				}
			});

			// Android 12 (S) and later obtain the default vibrator through VibratorManager;
			// earlier versions use the vibrator service.
			if (AppConstants.getSdkVersion() >= Build.VERSION_CODES.S) {

				VibratorManager vibratorManager = (VibratorManager) getActivity().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);

				vibrator = vibratorManager.getDefaultVibrator();

			} else
				vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

			AppCore.getInstance().log(5, "EVENT, phone created");

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone start phone activity", ex);
		}
	}

	/**
	 * Returns rootView even when it is null, after logging; callers that chain findViewById on the
	 * result then fail inside their own try blocks.
	 */
	public final View getMainView() {
		try {

			if (rootView == null)
				AppCore.getInstance().log(2, "ERROR, phone getFview main view is NULL");

		} catch (Throwable t) {
			AppCore.getInstance().logException(3, "phone getFview", t);
		}

		return rootView;
	}

	// creates the fragment view
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			rootView = inflater.inflate(R.layout.phone, container, false);

			AppCore.getInstance().log(3, "EVENT, phone onCreateView");

			tabActivity = (TabAct) getActivity();

			// Starts PhoneService through TabAct.instance when no service instance exists yet.
			if (PhoneService.instance == null) {

				TabAct.instance.startPhoneService("phone onCreateView", false);

			}
			return rootView;
		} catch (Throwable t) {
			AppCore.getInstance().logException(3, "phone onCreateView", t);
			// On failure null is returned, so the fragment has no view.
			return null;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			PhoneService.lastUserActivityTime = SystemClock.elapsedRealtime();

			// Registered before the early return below, so instance is set even when the activity
			// finishes here.
			instance = this;

			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {

				PhoneService.instance.sipStack.setIdle(false);
			}

			AppCore.getInstance().log(5, "EVENT, phone onCreate");

			// A customized build with either ConfigValues.sipUsername or ConfigValues.password empty opens settings and finishes the
			// activity. The remaining setup is skipped.
			if (AppConstants.customized && (ConfigValues.sipUsername == null || ConfigValues.sipUsername.length() <= 0 || ConfigValues.password == null || ConfigValues.password.length() <= 0)) {

				// Settings open with the argument "appstart_2" only when TabAct.instance exists;
				// the activity finishes in either case.
				if (TabAct.instance != null)
					TabAct.instance.openSettings("appstart_2");

				getActivity().finish();

				return;
			}

			// The account check is delayed 2 s. It runs only when nothing is waiting on permission
			// requests and accountCheckState is below 2. Otherwise a state of 0 is raised to 1.
			if (!AppConstants.customized && (TabAct.alertLock < 1) && (TabAct.accountCheckState < 2)) {

				try {

					Handler handler = new Handler();
					// AccountCheckTask runs on this thread's looper 2000 ms later and receives
					// this fragment.
					handler.postDelayed(new AccountCheckTask(this), 2000);

				} catch (Throwable t) {

					AppCore.getInstance().logException(3, "phone CheckAccount", t);

				}

			} else if (!AppConstants.customized && (TabAct.accountCheckState < 1)) {

				TabAct.accountCheckState = 1;

			}

			// A stored "validprovisioning" of "true" sets provisioningLevel 2 and provisioningMode
			// 4, leaving a mode of 5 as it is.
			if (AppCore.getInstance().getSetting("validprovisioning", false).equals("true")) {

				if (AppConstants.provisioningMode != 5)
					AppConstants.provisioningMode = 4;

				AppConstants.provisioningLevel = 2;

			}

			// The request flag is set only while the stack has not started; nothing here clears
			// it.
			if (!PhoneService.sipStackStarted)
				PhoneService.sipStackStartRequested = true;

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone create", t);
		}

	}

	@Override
	public final void onStart() {
		try {
			super.onStart();

			AppCore.getInstance().log(5, "EVENT, phone onStart");

			// onStart and onStop bracket appVisible, as startDialpadPage on resume and onPause do.
			PhoneService.appVisible = true;

			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {

				PhoneService.instance.sipStack.setIdle(false);

			}

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone onStart", t);
		}

	}

	@Override
	public final void onStop() {
		try {
			super.onStop();

			PhoneService.appVisible = false;

			AppCore.getInstance().log(5, "EVENT, phone stopped");

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone onStop", t);
		}

	}

	@Override
	public final void onDestroyView() {
		try {
			super.onDestroyView();
			// With rootView null, later getMainView calls log an error.
			rootView = null;

		} catch (Throwable t) {
			AppCore.getInstance().logException(3, "phone onDestroyView", t);
		}

	}

	@Override
	public final void onDestroy() {
		// super.onDestroy runs outside the try, so a failure there is not logged here.
		super.onDestroy();
		try {

			if (instance == this) {
				instance = null;
			}

			PhoneService.appVisible = false;

			AppState.phoneDestroyed = true;

			// A running task is cancelled only when the activity is finishing; cancel(false) does
			// not interrupt doInBackground, and PopulateRecentsTask checks isCancelled between its
			// steps. The references are dropped either way.
			if (populateTask != null && getActivity().isFinishing() && populateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				populateTask.cancel(false);
			}

			populateTask = null;

			if (reConnectTask != null && getActivity().isFinishing() && reConnectTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				reConnectTask.cancel(false);
			}

			reConnectTask = null;

			AppCore.getInstance().log(5, "EVENT, phone destroyed");

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone onDestroy", t);
		}

	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {

		try {
			super.onConfigurationChanged(newConfig);

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone onConfigurationChanged", t);
		}
	}

	/**
	 * Dials the saved "call_access" number at once when there is one; otherwise shows a spinner of
	 * access entries from a resource array and, on confirmation, stores and dials the chosen
	 * number.
	 */
	public final void showCallAccessDialog() {
		try {

			callAccessNumber = AppCore.getInstance().getSetting("call_access", false);

			if (callAccessNumber.length() > 0) {

				AppCore.getInstance().dialNative(callAccessNumber, getActivity());

				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString(R.string.callaccess_msg));

			// The array's name comes from the call_access_list string, trimmed.
			String arrayName = getResources().getString(R.string.call_access_list).trim();
			String lStep = "1";
			int resID = 0;

			try {

				// The array resource is found through an R.array field named by the string
				// resource. If lookup fails, resID is 0.
				Field idField = R.array.class.getField(arrayName);
				lStep = "2";
				resID = idField.getInt(null);

			} catch (Throwable t) {
				AppCore.getInstance().logException(3, "phone getResArrayId (" + lStep + ")", t);
				resID = 0;
			}

			// With resID 0, getStringArray throws Resources.NotFoundException, which the outer
			// catch logs, so no dialog appears.
			String[] accessEntries = getResources().getStringArray(resID);

			if (accessEntries == null || accessEntries.length <= 0)
				return;

			final String[] accessNumbers = new String[accessEntries.length];

			// the part before the first comma is the number to dial
			for (int i = 0; i < accessEntries.length; i++) {

				if (accessEntries[i] != null && accessEntries[i].length() > 0) {

					// For example "12345,Main line" gives "12345". Null or empty entries leave
					// their slot null.
					int comma = accessEntries[i].indexOf(",");

					if (comma >= 0)
						accessNumbers[i] = accessEntries[i].substring(0, comma);
					else {

						// An entry without a comma that equals arrays_not_selected at index 0 or 1
						// maps to ""; any other maps to the whole entry.
						if (i <= 1 && accessEntries[i].equals(getResources().getString(R.string.arrays_not_selected))) {
							accessNumbers[i] = "";
						} else {
							accessNumbers[i] = accessEntries[i];
						}

					}

				}

			}

			LinearLayout layout = new LinearLayout(getActivity());

			final Spinner accessSpinner = new Spinner(getActivity());

			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(lp);
			accessSpinner.setLayoutParams(lp);
			layout.setPadding(10, 0, 10, 0);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			accessSpinner.setAdapter(adapter);

			// The saved number is matched against accessNumbers to preselect its row; otherwise
			// row 0 is selected.
			if (callAccessNumber != null && callAccessNumber.length() > 0) {

				for (int i = 0; i < accessEntries.length; i++) {

					if (callAccessNumber.equals(accessNumbers[i])) {

						accessSpinner.setSelection(i);
						break;

					}

				}

			} else {

				accessSpinner.setSelection(0);
			}

			// The adapter is filled in the entries' order, so spinner positions match
			// accessNumbers.
			for (int i = 0; i < accessEntries.length; i++) {

				adapter.add(accessEntries[i]);

			}

			layout.addView(accessSpinner);

			builder.setView(layout);

			// Only a choice made after the spinner's first event sets callAccessNumber, so
			// confirming without choosing shows the err_msg_22 toast. A chosen number is saved to
			// "call_access", and later openings of this dialog dial it directly.
			builder.setPositiveButton(getResources().getString(R.string.btn_save_and_call), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					AppCore.getInstance().log(5, "EVENT, phone CallAccessNumber saveandcall onclick");

					if (callAccessNumber != null && callAccessNumber.length() > 0) {

						AppCore.getInstance().setSetting("call_access", callAccessNumber);
						AppCore.getInstance().dialNative(callAccessNumber, getActivity());

					} else {

						showToast(getResources().getString(R.string.err_msg_22));

					}

				}

			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CallAccessNumberCancelListener());

			AlertDialog alert = builder.create();

			alert.setTitle(getResources().getString(R.string.callaccess_title));

			alert.setIcon(R.drawable.dropdown);

			alert.show();

			spinnerPrimed = false;

			// the first selection event comes from the initial setup and is skipped
			accessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					AppCore.getInstance().log(5, "EVENT, phone CallAccessNumber spinner onitemselected");

					// position indexes accessNumbers, which has one slot per entry, so a chosen
					// placeholder row gives "" and a null slot gives null; the save button rejects
					// both.
					if (spinnerPrimed)
						callAccessNumber = accessNumbers[position];

					spinnerPrimed = true;

				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone CallAccessNumber", t);
		}

	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		try {

			// Running tasks are cancelled whenever the state is saved, even when the activity is
			// not finishing.
			if (populateTask != null && populateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				populateTask.cancel(false);
			}

			if (reConnectTask != null && reConnectTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				reConnectTask.cancel(false);
			}

		} catch (Throwable t) {
			AppCore.getInstance().logException(3, "phone onSaveInstanceState", t);
		}
	}

	public final void executeReConnectTask() {
		try {

			reConnectTask = null;
			reConnectTask = new ReConnectTask();
			reConnectTask.execute();

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone ReConnect", t);
		}

	}

	/**
	 * Static, so it holds no reference to the fragment. onPreExecute captures
	 * PhoneService.instance on the main thread; doInBackground runs Initializer.initialize,
	 * prepareReconnect, resets the SIP stack and asks its engine to re-register, skipping each
	 * step whose object is null; onPostExecute posts a ReconnectTask 200 ms later.
	 */
	public static final class ReConnectTask extends AsyncTask<Void, Void, Void> {

		public PhoneService phoneService = null;

		@Override
		public final void onPreExecute() {
			try {

				AppCore.getInstance().log(5, "EVENT, phone ReConnectTask onPreExecute");

				phoneService = PhoneService.instance;

			} catch (Throwable t) {
				AppCore.getInstance().logException(2, "phone ReConnectTask onPreExecute", t);
			}

		}

		@Override
		public final Void doInBackground(Void... params) {

			try {

				Thread.currentThread().setName("AsyncTask ReConnectTask");

				Initializer.initialize();

				if (phoneService != null)
					phoneService.prepareReconnect();

				if (phoneService != null) {

					SipStack sipStack = phoneService.sipStack;

					if (sipStack != null) {

						sipStack.reset();

						SipSession engine = sipStack.engine;

						if (engine != null)
							engine.reRegister();

					}

				}

			} catch (Throwable t) {
				AppCore.getInstance().logException(2, "phone ReConnectTask doInBackground", t);
			}

			// The result is always null; onPostExecute does not read it.
			return null;

		}

		@Override
		public final void onPostExecute(Void result) {
			try {

				Handler handler = new Handler();
				handler.postDelayed(new ReconnectTask(), 200);

			} catch (Throwable t) {

				AppCore.getInstance().logException(2, "phone ReConnectTask onPostExecute", t);

			}

		}

	}

	/**
	 * Starts a background reload with forceRefresh left false.
	 */
	public final void executePopulateTask() {
		try {

			populateTask = null;
			populateTask = new PopulateRecentsTask();
			populateTask.execute("");

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone ExecPopulateTask", t);
		}

	}

	/**
	 * Same as executePopulateTask but with forceRefresh true, which reaches AppCore.loadRecents as
	 * its third argument; unpinFromRecents calls it after changing the recents.
	 */
	public final void Repopulate() {
		try {

			populateTask = null;
			populateTask = new PopulateRecentsTask();
			populateTask.forceRefresh = true;
			populateTask.execute("");

		} catch (Throwable t) {
			AppCore.getInstance().logException(2, "phone Repopulate", t);
		}

	}

	/**
	 * Inner class, so it calls getActivity and HandlePopulateRecentsList on the fragment that
	 * created it. doInBackground loads recents through AppCore.loadRecents; the main-thread
	 * callbacks then either render the list or only call finishLoading.
	 */
	public final class PopulateRecentsTask extends AsyncTask<String, Void, String> {

		public boolean forceRefresh = false;

		@Override
		public final void onPreExecute() {
		}

		@Override
		public final String doInBackground(String... params) {
			try {

				Thread.currentThread().setName("AsyncTask PopulateRecentsTask");

				Initializer.initialize();

				// The task returns null when cancelled before or after loading. onCancelled then
				// only calls finishLoading.
				if (isCancelled())
					return null;

				AppCore.getInstance().loadRecents(getActivity(), false, forceRefresh);

				if (isCancelled())
					return null;

			} catch (Throwable t) {
				AppCore.getInstance().logException(2, "phone PopulateTask doInBackground", t);
			}

			// "ok" is also returned after a caught exception, so the list is rendered from
			// whatever recents exist.
			return "ok";

		}

		@Override
		public final void onPostExecute(String result) {
			try {

				// A non-null result while the app is visible renders the list; in any other case
				// only finishLoading runs.
				if (PhoneService.appVisible && result != null) {
					HandlePopulateRecentsList();
				} else {
					AppCore.getInstance().log(3, "EVENT, phone PopulateTask onPostExecute, activity has stopped");
					AppCore.getInstance().finishLoading(getActivity());
				}

			} catch (Throwable t) {
				AppCore.getInstance().logException(2, "phone PopulateTask onPostExecute", t);
			}

		}

		/**
		 * Runs instead of onPostExecute once the task is cancelled.
		 */
		@Override
		public final void onCancelled(String result) {
			AppCore.getInstance().finishLoading(getActivity());
		}

	}

	/**
	 * Binds each row through SimpleAdapter with the phone_recent_row layout, then styles the row
	 * and sets the contact picture from the PhoneService.recents entry at the same position.
	 */
	public static final class RecentsAdapter extends SimpleAdapter {

		public RecentsAdapter(Context context, List<? extends Map<String, ?>> data, String[] from, int[] to) {
			super(context, data, R.layout.phone_recent_row, from, to);
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			View rowView = null;
			try {

				rowView = super.getView(position, view, parent);

				if (rowView != null) {

					LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.phone_recent_row_layout);

					AppCore.getInstance().styleLayout(tabActivity, rowLayout, 3);

				}

			} catch (Throwable ex) {
				AppCore.getInstance().logException(2, "phone SpecialAdapter getView", ex);
				return rowView;
			}

			// If binding produced no view but a recycled one was passed in, that one is used;
			// otherwise the bound view replaces it.
			if (rowView != null || view == null)
				view = rowView;

			try {

				if (view == null) {
					AppCore.getInstance().log(2, "ERROR, phone SpecialAdapter getView, view is NULL");

					return null;
				}

				ImageView contactImg = (ImageView) view.findViewById(R.id.recent_ct_img);
				contactImg.setImageDrawable(null); // cleared first: a recycled row would keep its former entry's picture

				// getDrawable is null right after the clearing line, so this block runs on each
				// call.
				if (contactImg.getDrawable() == null) {

					boolean hasImage = false;

					if (PhoneService.recents != null && position >= 0 && position < PhoneService.recents.size()) {

						// Index 5 of a recents entry holds the contact id; an empty value or "-1"
						// means none, and the default picture is used.
						String contactIdText = PhoneService.recents.get(position).get(5);

						if (contactIdText != null && contactIdText.length() > 0 && !contactIdText.equals("-1")) {

							// An unparsable id becomes 0 and is passed to getContactPhoto as it
							// is.
							long contactId = AppCore.parseLong(contactIdText, 0L);

							Bitmap photo = AppCore.getInstance().getContactPhoto(contactId);

							if (photo != null) {

								hasImage = true;
								contactImg.setImageBitmap(photo);

							}

						}

					}

					// The placeholder depends on whether TabAct.instance uses a dark theme.
					if (!hasImage) {

						if (AppCore.getInstance().isDarkTheme(TabAct.instance))
							contactImg.setImageResource(R.drawable.default_contact_img_black);
						else
							contactImg.setImageResource(R.drawable.default_contact_img_white);

					}

				}

			} catch (Throwable ex) {

				AppCore.getInstance().logException(2, "phone SpecialAdapter getView", ex);

			}

			return view;

		}

	}

	/**
	 * Renders the loaded recents on the main thread: refills recentsData, notifies and re-sets the
	 * adapter and binds the long-press menu. finishLoading is called on each path that does not
	 * throw, including the early return when the app is not visible.
	 */
	public final void HandlePopulateRecentsList() {
		try {

			if (!PhoneService.appVisible) {
				AppCore.getInstance().log(3, "EVENT, phone HandlePopulateRecentsList, activity has stopped");
				AppCore.getInstance().finishLoading(getActivity());
				return;
			}

			// populateRecents can return without filling rows (setting off, brandId 49, rows not
			// found); the adapter is still notified.
			populateRecents();

			if (recentsList != null) {

				recentsAdapter.notifyDataSetChanged();

				recentsList.setAdapter(recentsAdapter);
				recentsList.setTextFilterEnabled(false);

				recentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {

						PhoneFragment.this.showRecentItemMenu(index);
						return true;
					}
				});

				AppCore.getInstance().log(5, "EVENT, phone recent list populated");
			}

			AppCore.getInstance().finishLoading(getActivity());

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone PopulateTask onPostExecute", ex);
		}

	}

	/**
	 * Shows the long-press menu for a recents entry with call, message, unpin, an optional video
	 * call and details.
	 */
	public final void showRecentItemMenu(int index) {
		try {

			AppCore.getInstance().log(5, "EVENT, phone ListItemOptionsMenu click");

			// The index is checked against recents because the list row and the entry
			// can differ in count.
			if (index < 0 || index >= PhoneService.recents.size())
				return;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			final String name = PhoneService.recents.get(index).get(0);
			final String number = PhoneService.recents.get(index).get(1);

			builder.setTitle(name);

			boolean videoEnabled = AppCore.getInstance().isVideoEnabled();

			CharSequence[] options;

			// With video enabled the menu has five entries and details moves to index 4; otherwise
			// it has four.
			if (videoEnabled)
				options = new CharSequence[5];
			else
				options = new CharSequence[4];

			options[0] = getResources().getString(R.string.call).trim();
			options[1] = getResources().getString(R.string.send_message).trim();
			options[2] = getResources().getString(R.string.recent_unpin).trim();

			if (videoEnabled) {
				options[3] = getResources().getString(R.string.video_call).trim();
				options[4] = getResources().getString(R.string.recent_details).trim();
			} else {
				options[3] = getResources().getString(R.string.recent_details).trim();
			}

			// The click handler compares the chosen label with each resource string, not its
			// position, so it works for both menu sizes; the first matching label wins.
			builder.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					String action = options[item].toString().trim();
					AppCore.getInstance().log(5, "EVENT, phone ListItemOptionsMenu onclick: " + action);

					if (action.equals(getResources().getString(R.string.call).trim())) {

						placeCall(number, false);

					} else if (action.equals(getResources().getString(R.string.send_message).trim())) {

						startChat(number);
					} else if (action.equals(getResources().getString(R.string.recent_unpin).trim())) {

						unpinFromRecents(index);

					} else if (action.equals(getResources().getString(R.string.video_call).trim())) {

						placeCall(number, true);

					} else if (action.equals(getResources().getString(R.string.recent_details).trim())) {
						// Passes no view and the known index; onRecentMenuClick's repeat guard
						// still applies.
						onRecentMenuClick(null, index);

					} else {

						AppCore.getInstance().log(3, "ERROR, phone ListItemOptionsMenu - Undefined action for this value");
						return;

					}

				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone ListItemOptionsMenu", ex);
		}

	}

	/**
	 * Removes each entry whose number equals this entry's number, ignoring case, from both recents
	 * lists, unpins a pinned contact for it, and reloads the list when callLogActive is set.
	 */
	private void unpinFromRecents(int index) {
		try {

			if (PhoneService.recents == null || index < 0 || index >= PhoneService.recents.size()) {

				AppCore.getInstance().log(2, "ERROR, UnpinFromRecents invalid index: " + Integer.toString(index));
				return;

			}

			String name = PhoneService.recents.get(index).get(0);
			String number = PhoneService.recents.get(index).get(1);

			if (number == null || number.length() < 1) {

				AppCore.getInstance().log(2, "ERROR, UnpinFromRecents phone number is NULL");
				showToast(getResources().getString(R.string.error_recent_unpin));

				return;

			}

			// Only an id that parses to 0 or more and is pinned gets unpinned; an unparsable id
			// gives -1 and is skipped.
			String contactId = Call.getContactId(number);

			if (AppCore.parseLong(contactId, -1L) >= 0 && AppCore.getInstance().isPinned(contactId)) {

				PhoneService.callLogActive = true;

				AppCore.getInstance().setPinned(contactId, false);

			}

			// The number leaves the recents and the extra entries merged into them (both kept in
			// the recents file); the call log keeps its rows.
			for (List<List<String>> cachedList : Arrays.asList(PhoneService.recents, PhoneService.recentEntries))
			if (cachedList != null && cachedList.size() > 0) {

				// Runs from the end, so removing an item does not shift items not yet visited.
				for (int i = (cachedList.size() - 1); i >= 0; i--) {

					String cachedNumber = cachedList.get(i).get(1);

					if (cachedNumber == null || cachedNumber.length() < 1)
						continue;

					if (cachedNumber.equalsIgnoreCase(number)) {

						cachedList.remove(i);
						// saveRecents runs after each removal, so each match writes the recents
						// again.
						AppCore.getInstance().saveRecents();
						PhoneService.callLogActive = true;

					}

				}

			}

			// callLogActive is set here when something changed, or may already have been set;
			// while it stays true, startDialpadPage and the show/hide toggle reload through
			// PopulateRecentsTask instead of rendering directly.
			if (PhoneService.callLogActive)
				Repopulate();

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone UnpinFromRecents", ex);
		}

	}

	/**
	 * Asks for a voicemail number and stores it in the "voicemail" setting that onVoicemailClick
	 * reads. The field is prefilled with "*97" when the last SIP message's Server or User-Agent
	 * header contains one of the listed PBX names.
	 */
	public final void showVoicemailDialog() {
		try {

			String dialogTitle = getResources().getString(R.string.sett_display_name_voicemail);

			String prompt = getResources().getString(R.string.voicemail_msg);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(prompt);
			builder.setCancelable(true);

			final EditText input = new EditText(getActivity());

			LinearLayout layout = new LinearLayout(getActivity());

			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			String server = "";
			String userAgent = "";

			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {

				SipSession engine = PhoneService.instance.sipStack.engine;

				// Both headers are read through getHeader(-1, ...) only when the engine has a last
				// message; otherwise they stay empty and no prefill happens.
				if (engine != null && engine.lastMessage != null)
					server = engine.getHeader(-1, "Server");

				if (engine != null && engine.lastMessage != null)
					userAgent = engine.getHeader(-1, "User-Agent");

			}

			// known PBX servers use *97 for the voicemail
			if ((userAgent != null && (userAgent.indexOf("Asterisk") >= 0 || userAgent.indexOf("FPBX") >= 0 || userAgent.indexOf("FreePBX") >= 0 || userAgent.indexOf("FreeSWITCH") >= 0))
					|| (server != null && (server.indexOf("Asterisk") >= 0 || server.indexOf("FPBX") >= 0 || server.indexOf("FreePBX") >= 0 || server.indexOf("FreeSWITCH") >= 0)))

			{

				input.setText("*97");

			}

			layout.setLayoutParams(lp);
			input.setLayoutParams(lp);
			layout.setPadding(10, 0, 10, 0);
			layout.addView(input);

			builder.setView(layout);

			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					AppCore.getInstance().log(5, "EVENT, phone SetVoceMailNumber ok onclick");

					String number = input.getText().toString();

					// Empty input shows the err_msg_21 toast and stores nothing; no call is placed
					// either way.
					if (number != null && number.length() > 0)
						AppCore.getInstance().setSetting("voicemail", number);
					else
						showToast(getResources().getString(R.string.err_msg_21));

				}
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new VoiceMailCancelListener());

			AlertDialog alert = builder.create();
			alert.setTitle(dialogTitle);
			alert.setIcon(R.drawable.dropdown);
			alert.show();

			// The window is widened to full width after show.
			alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			input.setOnFocusChangeListener(new com.velterel.mizucall.CallNumberFocusListener(input, alert));

		} catch (Throwable error) {

			AppCore.getInstance().logException(2, "phone SetVoceMailNumber", error);

		}

	}

	/**
	 * fromNumber, when given, prefills the second number field.
	 */
	public final void showPhone2PhoneDialog(String fromNumber) {
		try {

			// A ConfigValues.phoneToPhoneUri not starting with "*" is opened as a URL instead of showing the dialog.
			if (ConfigValues.phoneToPhoneUri.trim().indexOf("*") != 0) {

				AppCore.getInstance().openUrl(getActivity(), ConfigValues.phoneToPhoneUri, "");

				return;
			}

			String title = getResources().getString(R.string.phone2phone_title);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.adialog_p2p, (ViewGroup) getMainView().findViewById(R.id.root_layout));

			final EditText p2pPhoneA = (EditText) layout.findViewById(R.id.phoneA);
			final EditText p2pPhoneB = (EditText) layout.findViewById(R.id.phoneB);

			if (fromNumber != null && fromNumber.length() > 0)
				p2pPhoneB.setText(fromNumber);

			builder.setView(layout);

			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppCore.getInstance().log(5, "EVENT, phone Phone2Phone ok onclick");

					String phoneA = p2pPhoneA.getText().toString();
					String phoneB = p2pPhoneB.getText().toString();

					// Both numbers need at least two characters; the first field is checked first,
					// so with both too short only err_msg_18 appears.
					if (phoneA != null && phoneA.length() >= 2) {

						if (phoneB != null && phoneB.length() >= 2) {

							// The URI goes first and the two numbers go as the third and fourth
							// sendRequest arguments.
							AppCore.getInstance().sendRequest(ConfigValues.phoneToPhoneUri, "", phoneA, phoneB, "", "Phone");

						} else {
							showToast(getResources().getString(R.string.err_msg_19));
						}

					} else {
						showToast(getResources().getString(R.string.err_msg_18));
					}

				}
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new Phone2PhoneCancelListener());

			AlertDialog alert = builder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.dropdown);
			alert.show();

		} catch (Throwable error) {

			AppCore.getInstance().logException(2, "phone Phone2Phone", error);

		}

	}

	public final void showRatingWhyType() {
		try {

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone ShowRatingWhyleType", ex);
		}
	}

	/**
	 * Opens the call screen for the normalized number, hands video calls to TabAct, or, when
	 * TabAct.numberToFill is pending, only puts that text into the field.
	 */
	public final void startCallActivity(String number, boolean videoCall) {
		try {

			AppCore.getInstance().log(5, "EVENT, phone StartCallActivity number: " + number);

			String newNumber = AppCore.normalizeNumber(number);

			// Video calls skip the numberToFill check and are handed to TabAct with the normalized
			// number.
			if (videoCall) {

				TabAct.instance.startVideoCall(newNumber);

			} else {

				// A pending numberToFill takes priority over calling. The text is put into the
				// number field, the spare is cleared, and no call screen starts. The next call
				// attempt with an empty spare then opens the call screen.
				if ((TabAct.numberToFill != null) && (TabAct.numberToFill.trim().length() > 0)) {

					if (numberField != null)
						numberField.setText(TabAct.numberToFill);

					TabAct.numberToFill = "";

					// The autocomplete dropdown is dismissed now and again 100 ms later on the
					// field's handler, so a dropdown opened in response to the new text is closed
					// too.
					numberField.dismissDropDown();

					numberField.postDelayed(new Runnable() {

						public void run() {

							try {
								numberField.dismissDropDown();
							} catch (Throwable ex) {
								AppCore.getInstance().logException(2, "DismissDropDownRun", ex);
							}

						}

					}, 100);

				} else {

					// The field is emptied before the call screen opens; isvideocall is "false" on
					// this path because video calls took the branch above.
					if (numberField != null)
						numberField.setText("");

					Intent intentCall = new Intent(getActivity(), Call.class);
					intentCall.putExtra("number", newNumber);
					intentCall.putExtra("type", "outgoing");
					intentCall.putExtra("isvideocall", videoCall ? "true" : "false");

					startActivity(intentCall);

				}

			}

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone StartCallActivity", ex);
		}

	}

	/**
	 * Routes a call by ConfigValues.useVoip. Zero or less goes to the native dialer. Values 1 to 4 use VoIP when
	 * their own test passes: 1 asks isVoipPreferred, 2 needs network quality above 1, 3 above 0,
	 * and 4 at least 0. When that test fails, an offline device dials natively; otherwise the
	 * fallbacks are tried in order: ConfigValues.accessNumber prefix, then the phone-to-phone dialog, then callback.
	 * Any value above 5 goes straight to the call screen.
	 */
	public final void placeCall(String number, boolean videoCall) {
		try {

			AppCore.getInstance().log(5, "EVENT, phone HandleUsevoip number: " + number + "; isvideocall: " + Boolean.toString(videoCall) + "; usevoip: " + Integer.toString(ConfigValues.useVoip));

			// Each branch ends in one action, native dialing, the call screen or a fallback;
			// nothing is retried if that action fails.
			if (ConfigValues.useVoip <= 0) {

				AppCore.getInstance().dialNative(number, getActivity());
				return;

			}

			// Mode 1 leaves the choice to AppCore.isVoipPreferred; only when that is false do the
			// online check and the fallbacks apply.
			if (ConfigValues.useVoip == 1) {

				boolean voipPreferred = AppCore.isVoipPreferred(getActivity());

				if (voipPreferred)
					startCallActivity(number, videoCall);
				else if (!PhoneService.isOnline())
					AppCore.getInstance().dialNative(number, getActivity());
				else if (ConfigValues.accessNumber != null && ConfigValues.accessNumber.length() > 0) {

					// The access number and the dialled number are joined with a "[#]" marker
					// before native dialing. For example, access number "123" and number "555" give
					// "123[#]555".
					number = ConfigValues.accessNumber + "[#]" + number;
					AppCore.getInstance().dialNative(number, getActivity());

				} else if (ConfigValues.phoneToPhoneUri != null && ConfigValues.phoneToPhoneUri.length() > 0) {

					showPhone2PhoneDialog(number);

				} else {

					startCallback(number, getActivity());

				}

			} else if (ConfigValues.useVoip == 2) {

				// Network quality 1 passes modes 3 and 4 but not this mode; quality 0 passes only
				// mode 4. A failed test with the device online moves on to the access-number
				// prefix, then phone-to-phone, then callback.
				if (PhoneService.isOnline() && PhoneService.getNetworkQuality() > 1)
					startCallActivity(number, videoCall);
				else if (!PhoneService.isOnline())
					AppCore.getInstance().dialNative(number, getActivity());
				else if (ConfigValues.accessNumber != null && ConfigValues.accessNumber.length() > 0) {

					number = ConfigValues.accessNumber + "[#]" + number;
					AppCore.getInstance().dialNative(number, getActivity());

				} else if (ConfigValues.phoneToPhoneUri != null && ConfigValues.phoneToPhoneUri.length() > 0) {

					showPhone2PhoneDialog(number);

				} else {

					startCallback(number, getActivity());

				}

			} else if (ConfigValues.useVoip == 3) {

				if (PhoneService.isOnline() && PhoneService.getNetworkQuality() > 0)
					startCallActivity(number, videoCall);
				else if (!PhoneService.isOnline())
					AppCore.getInstance().dialNative(number, getActivity());
				else if (ConfigValues.accessNumber != null && ConfigValues.accessNumber.length() > 0) {

					number = ConfigValues.accessNumber + "[#]" + number;
					AppCore.getInstance().dialNative(number, getActivity());

				} else if (ConfigValues.phoneToPhoneUri != null && ConfigValues.phoneToPhoneUri.length() > 0) {

					showPhone2PhoneDialog(number);

				} else {

					startCallback(number, getActivity());

				}

			} else if (ConfigValues.useVoip == 4) {

				if (PhoneService.isOnline() && PhoneService.getNetworkQuality() >= 0)
					startCallActivity(number, videoCall);
				else if (!PhoneService.isOnline())
					AppCore.getInstance().dialNative(number, getActivity());
				else if (ConfigValues.accessNumber != null && ConfigValues.accessNumber.length() > 0) {

					number = ConfigValues.accessNumber + "[#]" + number;
					AppCore.getInstance().dialNative(number, getActivity());

				} else if (ConfigValues.phoneToPhoneUri != null && ConfigValues.phoneToPhoneUri.length() > 0) {

					showPhone2PhoneDialog(number);

				} else {

					startCallback(number, getActivity());

				}

			} else if (ConfigValues.useVoip == 5) {

				// Mode 5 checks only whether the device is online, not network quality. Its
				// fallback order also differs: the prefix, then phone-to-phone, then callback, but
				// callback only when ConfigValues.callbackAccessNumber is set. The native dialer comes last.
				if (PhoneService.isOnline())
					startCallActivity(number, videoCall);
				else if (ConfigValues.accessNumber != null && ConfigValues.accessNumber.length() > 0) {

					number = ConfigValues.accessNumber + "[#]" + number;
					AppCore.getInstance().dialNative(number, getActivity());

				} else if (ConfigValues.phoneToPhoneUri != null && ConfigValues.phoneToPhoneUri.length() > 0) {

					showPhone2PhoneDialog(number);

				} else if (ConfigValues.callbackAccessNumber != null && ConfigValues.callbackAccessNumber.length() > 0) {

					startCallback(number, getActivity());

				} else {

					AppCore.getInstance().dialNative(number, getActivity());

				}

			} else
				startCallActivity(number, videoCall);

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone HandleUsevoip", ex);
		}

	}

	/**
	 * Picks chatAction and opens the chat screen for the normalized number, or hands numbers of
	 * only digits and spaces to the SMS app when the shortcut setting is active.
	 */
	public final void startChat(String number) {
		try {

			String newNumber = AppCore.normalizeNumber(number);

			// When ConfigValues.textMessaging is 0 or more, it alone picks the chat action: 3 is apisms, 4 nativesms,
			// 5 voipsms, and anything else voipchat. The SMS-app shortcut below is not tried in
			// that case.
			if (ConfigValues.textMessaging >= 0) {

				if (ConfigValues.textMessaging == 3)
					chatAction = "apisms";
				else if (ConfigValues.textMessaging == 4)
					chatAction = "nativesms";
				else if (ConfigValues.textMessaging == 5)
					chatAction = "voipsms";
				else
					chatAction = "voipchat";

			} else if (ConfigValues.smsAppShortcut != null && ConfigValues.smsAppShortcut.length() >= 3) {

				String numberAfterPlus = "";

				// Everything up to and including the first "+" is dropped before matching: "+12
				// 345 678" gives "12 345 678", which fits 6 to 20 digits and spaces and opens the
				// SMS app; "+1234" leaves four digits and falls back to voipchat.
				if (newNumber.indexOf("+") >= 0)
					numberAfterPlus = newNumber.substring(newNumber.indexOf("+") + 1, newNumber.length());
				else
					numberAfterPlus = newNumber;

				if (numberAfterPlus.matches("^[0-9 ]{6,20}$")) {

					AppCore.getInstance().openSms(getActivity(), "phone", newNumber, false);
					return;

				}

				chatAction = "voipchat";

			} else {

				chatAction = "voipchat";

			}

			// The message is empty here; with an empty number startChatActivity opens the inbox
			// list.
			startChatActivity(newNumber, "");

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone StartChat", ex);
		}

	}

	/**
	 * brandId 51 opens a fixed chat web page instead. A non-empty number opens the chat screen
	 * with the number as both address and display name; an empty or null one opens the inbox list.
	 */
	public final void startChatActivity(String number, String message) {
		try {

			if (AppConstants.brandId == 51) {

				AppCore.getInstance().openUrl(getActivity(), "http://www.chatportal.example/#sp-bottom", "Chat");
				return;

			}

			AppCore.getInstance().log(4, "EVENT, phone StartChatActivity");

			if ((number != null) && (number.length() > 0)) {

				Intent intentChat = new Intent(getActivity(), Chat.class);
				intentChat.putExtra("action", chatAction);
				intentChat.putExtra("tofrom", number);
				intentChat.putExtra("tofromname", number);
				intentChat.putExtra("message", message);

				startActivity(intentChat);

			} else {
				Intent intentChat = new Intent(getActivity(), ChatInboxList.class);
				startActivity(intentChat);
			}

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone StartChatActivity", ex);
		}

	}

	public final void showCreditRecharge() {
		try {

			// For brandId 27, ConfigValues.creditRechargeUri is opened as a URL whatever its first character.
			if (AppConstants.brandId == 27) {

				AppCore.getInstance().openUrl(getActivity(), ConfigValues.creditRechargeUri, "");
				return;

			}

			// A ConfigValues.creditRechargeUri starting with "*" shows the recharge prompt. Any other value is opened as a
			// URL.
			if (ConfigValues.creditRechargeUri.trim().indexOf("*") != 0) {

				AppCore.getInstance().openUrl(getActivity(), ConfigValues.creditRechargeUri, "");
				return;
			}

			String title = getResources().getString(R.string.credit_recharge_title);

			String prompt = getResources().getString(R.string.credit_recharge_msg);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(prompt);
			builder.setCancelable(true);

			final EditText input = new EditText(getActivity());

			LinearLayout layout = new LinearLayout(getActivity());

			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(lp);
			input.setLayoutParams(lp);
			layout.setPadding(10, 0, 10, 0);
			layout.addView(input);

			builder.setView(layout);

			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					AppCore.getInstance().log(5, "EVENT, phone CreditRecharge ok onclick");

					String dst = input.getText().toString();

					// Non-empty input goes to sendRequest as the second argument after the
					// recharge URI; empty input shows err_msg_17.
					if (dst != null && dst.length() > 0)
						AppCore.getInstance().sendRequest(ConfigValues.creditRechargeUri, dst, "", "", "", "Phone");
					else
						showToast(getResources().getString(R.string.err_msg_17));

				}
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new CreditRechargeCancelListener());

			AlertDialog alert = builder.create();
			alert.setTitle(title);
			alert.setIcon(R.drawable.dropdown);
			alert.show();

			// The window is widened to full width after show, as in the voicemail dialog.
			alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		} catch (Throwable error) {
			AppCore.getInstance().logException(2, "phone CreditRecharge", error);
		}
	}

	/**
	 * Shows a long toast centred vertically in the activity.
	 */
	public final void showToast(String message) {
		try {

			Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();

		} catch (Throwable ex) {
			AppCore.getInstance().logException(2, "phone ShowToast", ex);
		}

	}
}
