/*
 * The call screen: it shows one call's peer, status and time, and sends the user's actions to the
 * SIP stack. handleIntent sets the panels from the extras and places, accepts or rejects a call.
 * onClick maps each button id to a SipStack call on line -1, or opens a number dialog for
 * transfer, conference, forward or a new call. PhoneService pushes state in through showStatus,
 * updateLine, setCallTime and onCallFinished, and reads back the static flags this screen sets.
 * getCallCount counts the lines in PhoneService.callInfoById whose column 4 is "-1"; closing and
 * finishing wait until that count is zero. The static lookups resolve a SIP address to a contact
 * row by normalized number.
 */
package com.velterel.mizucall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.List;

import app.ui.AppCore;
import permission.PermissionHelper;

/**
 * The in-call screen. PhoneService drives it from the engine's events (panels, status, line info,
 * call time, finish); its buttons act on the call through PhoneService.instance.sipStack on line -1,
 * the engine's active line. Extras: number, type ("outgoing" places the call, "incomming" shows the
 * answer panel), notification_action (accept_call / reject_call).
 */
public class Call extends Activity implements View.OnClickListener, SensorEventListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity.
     */
    public static Call instance;
    /** Line that the conference dialog joins the typed number (or, with none, the other calls) to. */
    public static int conferenceLine = -1;
    /**
     * Set from the number extra and from the current line in updateLine; findContact resolves it
     * to a contact name.
     */
    public static String peerNumber = "";
    /** Error status of the call; a call that ended with one asks for no rating. */
    public static String disconnectReason = "";
    /** Rate of the call from the RATING notification, shown under the peer. */
    public static String ratingText = "";
    /** Set by the dialer when it reopens this screen for a call in progress. */
    public static boolean openedFromPhone;
    /** Raised to 1 by PhoneService when the call has finished. */
    public static int closeState;

    /**
     * highlightView is the same view as statusView.
     */
    public View callPanel, incomingPanel, controlsPanel, highlightView, keypad;
    public ImageView closeButton, contactImage;
    public TextView nameView, titleView, numberView, detailView, statusView, timeView;
    public SensorManager sensorManager;
    /**
     * The line shown on screen; it stays -1 until updateLine sees an open line, and conference
     * dialogs copy it into conferenceLine.
     */
    public int line = -1;
    /**
     * held flips only when the stack's hold succeeds. finished turns hangup into a plain close of
     * the screen.
     */
    public boolean held, speaker, recording, finished;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().setupTitle(this, "");
            setContentView(R.layout.call);
            AppCore.setupWindow(this);
            AppCore.getInstance().log(5, "EVENT, call created");
            instance = this;

            callPanel = findViewById(R.id.call_panel);
            incomingPanel = findViewById(R.id.call_incoming_panel);
            controlsPanel = findViewById(R.id.call_controls_panel);
            keypad = findViewById(R.id.call_keypad);
            closeButton = findViewById(R.id.call_hangup);
            contactImage = findViewById(R.id.call_contact_image);
            nameView = findViewById(R.id.call_name);
            titleView = findViewById(R.id.call_title);
            numberView = findViewById(R.id.call_number);
            detailView = findViewById(R.id.call_detail);
            statusView = findViewById(R.id.call_status);
            highlightView = statusView;
            timeView = findViewById(R.id.call_time);
            // One listener serves every control, including the status text, which asks for a line
            // info refresh.
            for (int id : new int[] { R.id.call_hangup, R.id.call_accept, R.id.call_reject, R.id.call_hold, R.id.call_speaker,
                    R.id.call_keypad_button, R.id.call_transfer, R.id.call_conference, R.id.call_forward, R.id.call_newcall, R.id.call_record, R.id.call_status })
                findViewById(id).setOnClickListener(this);
            // DTMF keys, sent as SIP INFO
            String keys = "123456789*0#";
            // The 12 keys are cut into rows of three: i = 0, 3, 6 and 9 give "123", "456", "789"
            // and "*0#". These buttons have no listed id, so onClick sends their text.
            for (int i = 0; i < keys.length(); i += 3) {
                LinearLayout row = new LinearLayout(this);
                for (int j = i; j < i + 3; j++) {
                    Button b = new Button(this);
                    b.setText(keys.substring(j, j + 1));
                    b.setOnClickListener(this);
                    row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                }
                ((LinearLayout) keypad).addView(row);
            }

            // The microphone permission is asked for at creation when it is missing.
            if (PermissionHelper.checkPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) new CallAudioPermissionTask(this).run();
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor proximity = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // The proximity listener is registered only when the device has that sensor, and
            // onDestroy unregisters it.
            if (proximity != null) sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
            handleIntent(getIntent());
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "create call", t); }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so getIntent returns the latest extras.
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        String number = intent.getStringExtra("number"), type = intent.getStringExtra("type");
        String action = intent.getStringExtra("notification_action");
        // Missing extras become "", so the equals and length checks below never see null.
        if (number == null) number = "";
        if (type == null) type = "";
        // Reopened from the dialer: show the calls in progress, or close if none is left.
        if (openedFromPhone && number.length() < 1) {
            openedFromPhone = false;
            // The screen closes only when no line is open and PhoneService has raised closeState;
            // otherwise every known line is redrawn.
            if (getCallCount() < 1 && closeState > 0) finish();
            else if (PhoneService.callInfoById != null) for (int l : PhoneService.callInfoById.keySet()) updateLine(l, false);
            return;
        }
        // A new number resets this call's state: the disconnect reason, closeState and finished.
        if (number.length() > 0) {
            peerNumber = number;
            disconnectReason = "";
            closeState = 0;
            finished = false;
            nameView.setText(getContactName(number, true));
            numberView.setText(number);
        }
        // Only the exact type "incomming" shows the answer panel; any other type shows the call
        // and control panels.
        boolean incoming = type.equals("incomming");
        callPanel.setVisibility(incoming ? View.GONE : View.VISIBLE);
        incomingPanel.setVisibility(incoming ? View.VISIBLE : View.GONE);
        controlsPanel.setVisibility(incoming ? View.GONE : View.VISIBLE);
        SipStack ss = stack();
        if (type.equals("outgoing") && number.length() > 0) {
            PhoneService.inCall = true;
            showStatus(getString(R.string.call_calling) + " " + number, "STATUS", 1);
            // A missing stack, or makeCall returning false, shows the failure as an ERROR status,
            // which showStatus also records as the disconnect reason.
            if (ss == null || !ss.makeCall(number, "", "")) showStatus(getString(R.string.call_failed), "ERROR", 2);
        }
        else if (incoming) PhoneService.inCall = true;
        // Notification buttons act on line -1; accepting also switches the panels, and rejecting
        // closes the screen at once.
        if ("accept_call".equals(action) && ss != null) {
            ss.acceptCall(-1);
            answerCall();
        }
        else if ("reject_call".equals(action) && ss != null) {
            ss.rejectCall(-1);
            finish();
        }
    }

    public static SipStack stack() {
        return PhoneService.instance == null ? null : PhoneService.instance.sipStack;
    }

    @Override
    public final void onClick(View v) {
        try {
            int id = v.getId();
            SipStack ss = stack();
            AppCore.getInstance().log(5, "EVENT, call onclick " + id);
            if (id == R.id.call_hangup) {
                // With no stack or a finished call the screen just closes; otherwise the hangup
                // goes to the stack, and the screen closes later through onCallFinished.
                if (finished || ss == null) close();
                else ss.hangup(-1, "");
            }
            else if (ss == null) showToast(getString(R.string.call_failed));
            else if (id == R.id.call_accept) {
                ss.acceptCall(-1);
                answerCall();
            }
            else if (id == R.id.call_reject) ss.rejectCall(-1);
            else if (id == R.id.call_hold) {
                // PhoneService.callHeld mirrors the local flag even when hold fails, and the
                // button text follows it.
                if (ss.hold(-1)) held = !held;
                PhoneService.callHeld = held;
                ((Button) v).setText(held ? R.string.call_resume : R.string.call_hold);
            }
            else if (id == R.id.call_speaker) {
                speaker = !speaker;
                ss.setSpeakerMode(speaker);
                v.setSelected(speaker);
            }
            else if (id == R.id.call_keypad_button) keypad.setVisibility(keypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            else if (id == R.id.call_transfer) showNumberDialog(R.string.call_transfer);
            else if (id == R.id.call_conference) showNumberDialog(R.string.call_conference);
            else if (id == R.id.call_forward) showNumberDialog(R.string.call_forward);
            else if (id == R.id.call_newcall) showNumberDialog(R.string.call_new);
            else if (id == R.id.call_record) {
                // Recording writes a file: storage (media on API 33+) permission first, result 139.
                if (!recording && PermissionHelper.checkPermission(this, Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    // On API 33 and up the media permission is requested, otherwise storage; a
                    // grant is handled in onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= 33) new CallRecordingMediaPermissionTask().run();
                    else new CallRecordingStoragePermissionTask().run();
                }
                else setRecording(!recording);
            }
            else if (id == R.id.call_status) new Handler().post(new CallRefreshInfoTask(line));
            else if (v instanceof Button) ss.sendInfo(-1, ((Button) v).getText().toString());
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "call onclick", t); }
    }

    public final void setRecording(boolean on) {
        SipStack ss = stack();
        if (ss == null) return;
        ss.configureLine(0, on ? 1 : 0);
        // The recording flag is mirrored into PhoneService, and the record button's selected state
        // follows it.
        recording = on;
        PhoneService.callRecording = on;
        findViewById(R.id.call_record).setSelected(on);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppCore.getInstance().log(4, "EVENT, call permission result " + requestCode);
        // Only the first result is checked, and only request 139 turns recording on.
        if (requestCode == 139 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRecording(true);
    }

    /** Transfer, conference, forward or a new call: a number field, OK, Interconnect (transfer/conference, with two calls) and Cancel. */
    public final void showNumberDialog(final int kind) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(kind).setView(input);
        builder.setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                String nr = input.getText().toString().trim();
                SipStack ss = stack();
                // An empty number or a missing stack makes OK just close the dialog.
                if (nr.length() < 1 || ss == null) return;
                AppCore.getInstance().log(5, "EVENT, call number dialog ok " + nr);
                // conference: the number is called on a new line; Interconnect then joins it to conferenceLine
                if (kind == R.string.call_conference) conferenceLine = line;
                if (kind == R.string.call_conference || kind == R.string.call_new) ss.makeCall(nr, "", "");
                // transfer while connected, forward while ringing: both hand the call to nr
                else ss.subscribe(nr);
            }
        });
        // Interconnect is offered only for transfer or conference, and only while at least two
        // lines are open.
        boolean interconnect = (kind == R.string.call_transfer || kind == R.string.call_conference) && getCallCount() > 1;
        if (kind == R.string.call_forward) builder.setNegativeButton(R.string.btn_cancel, new CallForwardCancelListener());
        else if (kind == R.string.call_conference) builder.setNegativeButton(R.string.btn_cancel, new CallConferenceCancelListener());
        // a transfer dialog without a second call to interconnect is only dismissed
        else if (kind == R.string.call_transfer) builder.setNegativeButton(R.string.btn_cancel, interconnect ? new CallTransferCancelListener() : new CallTransferDismissListener());
        else builder.setNegativeButton(R.string.btn_cancel, null);
        // The neutral button gets a null listener here and its real listener after show(). The
        // button only exists once the dialog is shown, and a listener set on the button itself
        // keeps the dialog from closing on tap.
        if (interconnect) builder.setNeutralButton(R.string.call_interconnect, null);
        AlertDialog dialog = builder.create();
        // Each kind gets its own focus listener, which is given the dialog.
        if (kind == R.string.call_forward) input.setOnFocusChangeListener(new CallForwardNumberFocusListener(input, dialog));
        else if (kind == R.string.call_conference) input.setOnFocusChangeListener(new CallConferenceFocusListener(input, dialog));
        else if (kind == R.string.call_transfer) input.setOnFocusChangeListener(new CallTransferFocusListener(input, dialog));
        else input.setOnFocusChangeListener(new CallNumberFocusListener(input, dialog));
        dialog.show();
        if (interconnect) {
            conferenceLine = line;
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(kind == R.string.call_conference ? new CallConferenceInterconnectListener(dialog) : new CallTransferInterconnectListener(dialog));
        }
    }

    /** Shows the engine's status line; an error status is kept as the disconnect reason. */
    public final void showStatus(String text, String category, int code) {
        // A null text changes nothing. An ERROR that arrives after the call finished does not
        // overwrite the disconnect reason.
        if (text == null) return;
        if ("ERROR".equals(category) && !finished) disconnectReason = text;
        statusView.setText(text);
    }

    public final void setCallTime(int minutes, int seconds, String text) {
        // Seconds are padded to two digits: 3 minutes and 7 seconds with null text shows "3:07".
        timeView.setText(minutes + ":" + (seconds < 10 ? "0" : "") + seconds + (text == null ? "" : text));
    }

    /** Shows the peer of a line from PhoneService.callInfoById and makes an open line the current one. */
    public final void updateLine(int l, boolean keepCurrent) {
        List<String> info = PhoneService.callInfoById == null ? null : PhoneService.callInfoById.get(l);
        // Rows with fewer than 10 columns are ignored. Column 0 holds the peer number, column 4 is
        // "-1" while the line is open, and column 9 holds a display name.
        if (info == null || info.size() < 10) return;
        // Unless keepCurrent is set, any open line becomes the current one, so a loop over every
        // line leaves the last open line in map order as current. Any other line is then skipped.
        if (!keepCurrent && "-1".equals(info.get(4))) line = l;
        if (l != line) return;
        peerNumber = info.get(0);
        // The name from column 9 wins; without it the contact name, or else the number, is shown.
        nameView.setText(info.get(9) != null && info.get(9).length() > 0 ? info.get(9) : getContactName(peerNumber, true));
        numberView.setText(peerNumber);
        numberView.setVisibility(View.VISIBLE);
        detailView.setText(ratingText);
        detailView.setVisibility(View.VISIBLE);
    }

    /** Lines that have not disconnected. */
    public final int getCallCount() {
        int n = 0;
        if (PhoneService.callInfoById != null)
            for (List<String> info : PhoneService.callInfoById.values()) if (info != null && info.size() > 4 && "-1".equals(info.get(4))) n++;
        return n;
    }

    public final void answerCall() {
        callPanel.setVisibility(View.VISIBLE);
        incomingPanel.setVisibility(View.GONE);
        controlsPanel.setVisibility(View.VISIBLE);
    }

    public final void onCallFinished() {
        if (getCallCount() > 0) {   // another line is still open: the screen stays for it
            closeButton.setImageResource(R.drawable.btn_hangup);
            for (int l : PhoneService.callInfoById.keySet()) updateLine(l, false);
            return;
        }
        // Reached only when no line is open: the in-call, held and recording state is cleared, and
        // the rating task runs after 500 ms.
        finished = true;
        held = false;
        PhoneService.inCall = false;
        PhoneService.callHeld = false;
        if (recording) setRecording(false);
        new Handler().postDelayed(new CallStartRatingTask(), 500);
    }

    public final void close() {
        if (getCallCount() > 0) return;   // the other line's call keeps the screen
        AppCore.getInstance().log(4, "EVENT, call close");
        finish();
    }

    public final void onVideoRemote() {
        showStatus(getString(R.string.video_call), "EVENT", 2);
    }

    public final void onVideoClose() {
        showStatus(getString(R.string.call_video_closed), "EVENT", 2);
    }

    public final boolean showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // near the ear: hide the screen's content so a cheek presses nothing
        boolean near = event.values[0] < event.sensor.getMaximumRange();
        // A reading below the sensor's maximum range counts as near, and the whole root view is
        // hidden until the reading rises again.
        findViewById(R.id.call_root).setVisibility(near ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onResume() {
        super.onResume();
        PhoneService.callActivityOpen = true;
        PhoneService.callActivityPendingSince = 0;   // shown: the timer's "not started" notification is not needed
    }

    @Override
    public final void onPause() {
        super.onPause();
        PhoneService.callActivityOpen = false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregistering here stops sensor events from reaching a destroyed activity.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (instance == this) instance = null;
        AppCore.getInstance().log(5, "EVENT, call destroyed");
    }

    /** The AppCore.contacts row (0 id, 1 name, 2 email, 3.. numbers) holding this number, or null. */
    public static List<String> findContact(String number) {
        // The address is reduced to its user part and normalized, then compared with each number
        // from column 3 onward after the same normalization. The first matching row in list order
        // wins.
        String n = AppCore.normalizeNumber(extractNumber(number));
        // A missing, empty or unnormalizable number, or a null contact list, gives null.
        if (n == null || n.length() < 1 || AppCore.contacts == null) return null;
        for (List<String> row : AppCore.contacts)
            for (int i = 3; row != null && i < row.size(); i++) if (n.equals(AppCore.normalizeNumber(row.get(i)))) return row;
        return null;
    }

    public static String getContactName(String number, boolean orNumber) {
        List<String> row = findContact(number);
        // A contact with an empty name counts as no match. With orNumber false the result is "",
        // never the number.
        if (row != null && row.get(1) != null && row.get(1).length() > 0) return row.get(1);
        return orNumber && number != null ? number : "";
    }

    public static String getContactId(String number) {
        List<String> row = findContact(number);
        // "" when no contact holds the number.
        return row == null ? "" : row.get(0);
    }

    /** The user part of a SIP address: "Bob" &lt;sip:123@host&gt; gives 123. */
    public static String extractNumber(String address) {
        if (address == null) return "";
        String s = address.trim();
        // The steps run in order, so "tel:+4412345" loses only its "tel:" prefix and becomes
        // "+4412345", and a bare "555" comes back unchanged.
        if (s.indexOf('<') >= 0) s = s.substring(s.indexOf('<') + 1);
        if (s.indexOf('>') >= 0) s = s.substring(0, s.indexOf('>'));
        if (s.startsWith("sip:") || s.startsWith("tel:")) s = s.substring(4);
        if (s.indexOf('@') >= 0) s = s.substring(0, s.indexOf('@'));
        return s.trim();
    }
}
