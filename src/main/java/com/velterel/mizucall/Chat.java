/*
 * Keeps one chat conversation on screen and on disk, sends messages through the SIP engine, and
 * maintains the per-account inbox that ChatInboxList shows. handleIntent, run from onCreate and
 * onNewIntent, reads the extras; open then loads the peer's history into the static messages list,
 * clears that peer's unread flag in the inbox, and refreshMessages rebuilds the list view. send
 * hands the text to the engine, and once the engine returns a message id, addMessage appends the
 * row, rewrites the history file, moves the peer to the top of the inbox and redraws. The static
 * instance, activePeer and messages describe the open conversation; storeMessage and updateInbox
 * need no screen. PhoneService.chatActivityVisible is true only between onResume and onPause.
 */
package com.velterel.mizucall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.AppCore;
import app.ui.ClearHistoryCancelListener;
import app.ui.ClearHistoryListener;

/**
 * One conversation. Extras: action (voipchat, voipsms, apisms, chat: SIP MESSAGE through the engine;
 * nativesms: the phone's SMS app), tofrom (peer), tofromname, message (prefilled text). The history
 * of a peer is the file chata___account___peer.txt, one row per message: 0 time, 1 "in"/"out", 2
 * message id that the engine's CHATREPORT names, 3 text, 4 delivery status (set by CHATREPORT), 5
 * name. chatinbox___account.txt holds one row per conversation for ChatInboxList: 0 peer, 1 name, 2
 * last text, 3 time, 4 "1" while unread.
 */
public class Chat extends Activity {

    /**
     * Set in onCreate; onDestroy clears it, together with activePeer, only while it still points
     * at this screen.
     */
    public static Chat instance;
    /** Peer of the open conversation. */
    public static String activePeer = "";
    /** Rows of the open conversation. */
    public static List<List<String>> messages = new ArrayList<List<String>>();

    public EditText recipientInput, messageInput;
    public TextView statusView;
    public ListView listView;
    public String action = "voipchat", peerName = "";

    /**
     * The account user and the peer are used verbatim: account "u1" and peer "100" give
     * chata___u1___100.txt.
     */
    public static String historyFile(String peer) {
        return "chata___" + PhoneService.accountUser + "___" + peer + ".txt";
    }

    public static String inboxFile() {
        return "chatinbox___" + PhoneService.accountUser + ".txt";
    }

    /**
     * A missing file yields a new empty mutable list, so callers can add rows and write the list
     * back without a null check.
     */
    public static List<List<String>> read(String file) {
        return AppCore.fileExists(file) ? AppCore.loadListFile(14, file) : new ArrayList<List<String>>();
    }

    /** Opens the conversation with peer (the extras above, no prefilled text). */
    public static Intent intent(android.content.Context c, String action, String peer, String name) {
        return new Intent(c, Chat.class).putExtra("action", action).putExtra("tofrom", peer).putExtra("tofromname", name).putExtra("message", "");
    }

    public static List<String> row(String... values) {
        // Copied into an ArrayList so the row can be changed later, as open does with set(4, "0");
        // the list from Arrays.asList alone is fixed-size.
        return new ArrayList<String>(Arrays.asList(values));
    }

    /** Stores a message that arrived while its conversation was not open, and marks it unread. */
    public static void storeMessage(String peer, String name, String text) {
        List<List<String>> rows = read(historyFile(peer));
        // An incoming stored message gets an empty id and an empty status; the whole history is
        // rewritten with the new row at its end.
        rows.add(row(Long.toString(System.currentTimeMillis()), "in", "", text, "", name));
        AppCore.writeListToFile(rows, historyFile(peer), true, false);
        updateInbox(peer, name, text, true);
    }

    public static void updateInbox(String peer, String name, String text, boolean unread) {
        List<List<String>> rows = read(inboxFile());
        // Walks backwards so a removal does not shift rows still to be visited; every earlier row
        // for the peer goes, so the inbox holds at most one row per peer.
        for (int i = rows.size() - 1; i >= 0; i--) if (peer.equals(rows.get(i).get(0))) rows.remove(i);
        // Inserted at index 0 so the inbox stays ordered newest first.
        rows.add(0, row(peer, name, text, Long.toString(System.currentTimeMillis()), unread ? "1" : "0"));
        AppCore.writeListToFile(rows, inboxFile(), true, false);
    }

    /** Screens may only be touched from the UI thread: a message arriving on another is handed to the worker. */
    public static boolean needsDeferredDelivery(String message) {
        // True whenever the caller is on any thread other than the main one.
        return Looper.myLooper() != Looper.getMainLooper();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().setupTitle(this, "");
            setContentView(R.layout.chat);
            AppCore.setupWindow(this);
            AppCore.getInstance().log(5, "EVENT, chat created");
            instance = this;
            // The views must be found before handleIntent, which fills recipientInput and
            // messageInput.
            recipientInput = findViewById(R.id.chat_to);
            messageInput = findViewById(R.id.chat_message);
            statusView = findViewById(R.id.chat_status);
            listView = findViewById(R.id.chat_list);
            findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
            findViewById(R.id.chat_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm listener receives the history file of activePeer at the time of
                    // the tap.
                    new AlertDialog.Builder(Chat.this).setTitle(R.string.chat_clear).setMessage(R.string.chat_clear_msg)
                            .setPositiveButton(R.string.btn_ok, new ClearHistoryListener(Chat.this, historyFile(activePeer)))
                            .setNegativeButton(R.string.btn_cancel, new ClearHistoryCancelListener()).show();
                }
            });
            findViewById(R.id.chat_sendfile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The destination is the recipient field as typed, trimmed, which may differ
                    // from activePeer until a message is sent.
                    startActivity(new Intent(Chat.this, FileTransfer.class).putExtra("destination", recipientInput.getText().toString().trim()));
                }
            });
            handleIntent(getIntent());
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "create chat", t); }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return this newer intent rather than the one that
        // created the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        // A missing action extra keeps the previous action, while peerName below is reset to
        // empty.
        if (intent.getStringExtra("action") != null) action = intent.getStringExtra("action");
        String peer = intent.getStringExtra("tofrom"), name = intent.getStringExtra("tofromname"), text = intent.getStringExtra("message");
        peerName = name == null ? "" : name;
        recipientInput.setText(peer == null ? "" : peer);
        if (text != null) messageInput.setText(text);
        // An empty or missing peer leaves activePeer empty and shows an empty list.
        open(peer == null ? "" : peer.trim());
    }

    /** Loads the conversation of a peer and marks it read. */
    public final void open(String peer) {
        activePeer = peer;
        // The static list is replaced, so rows of the previously open peer are no longer held.
        messages = peer.length() > 0 ? read(historyFile(peer)) : new ArrayList<List<String>>();
        if (peer.length() > 0) {   // marked read in place: the inbox stays ordered by its newest message
            List<List<String>> rows = read(inboxFile());
            // Inbox rows written by updateInbox always have five columns, so index 4 exists for
            // them.
            for (List<String> r : rows) if (peer.equals(r.get(0))) r.set(4, "0");
            AppCore.writeListToFile(rows, inboxFile(), true, false);
        }
        refreshMessages();
    }

    public final void refreshMessages() {
        List<String> lines = new ArrayList<String>();
        for (List<String> m : messages)
            lines.add(("in".equals(m.get(1)) ? "< " : "> ") + m.get(3) + (m.get(4).length() > 0 ? "  [" + m.get(4) + "]" : ""));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
        // Scrolls to the newest line, which is the last.
        listView.setSelection(lines.size() - 1);
    }

    public final void addMessage(String direction, String id, String text) {
        // The intent's name is used when set, otherwise the contact name looked up for activePeer.
        String name = peerName.length() > 0 ? peerName : Call.getContactName(activePeer, true);
        messages.add(row(Long.toString(System.currentTimeMillis()), direction, id, text, "", name));
        // The whole messages list is written to the history file of activePeer, so activePeer must
        // already name the conversation.
        AppCore.writeListToFile(messages, historyFile(activePeer), true, false);
        // Passed as read, since the message is on screen.
        updateInbox(activePeer, name, text, false);
        refreshMessages();
    }

    public final void addReceivedMessage(String text) {
        // An incoming message carries an empty id.
        addMessage("in", "", text);
    }

    public final void send() {
        try {
            String text = messageInput.getText().toString().trim(), peer = recipientInput.getText().toString().trim();
            // an empty message or a missing recipient sends nothing
            if (text.length() < 1 || peer.length() < 1) return;
            // Switching first makes the new row land in the typed recipient's history and inbox
            // row, not in the previous peer's.
            if (!peer.equals(activePeer)) {   // another recipient: the intent's name is not his
                peerName = "";
                open(peer);
            }
            AppCore.getInstance().log(5, "EVENT, chat send " + action + " to " + peer);
            // Hands the recipient to the phone's SMS app and returns; nothing is added to the
            // history or the inbox here.
            if (action.equals("nativesms")) {
                AppCore.getInstance().openSms(this, "chat", peer, false);
                return;
            }
            SipStack ss = Call.stack();
            // A missing stack, a missing engine and a null return from sendChat all count as
            // failure; the text stays in the field so it can be sent again.
            String id = ss == null || ss.engine == null ? null : ss.engine.sendChat(peer, text);
            if (id == null) {
                showToast(getString(R.string.chat_send_failed));
                return;
            }
            // The field is cleared only after the engine has accepted the message and returned an
            // id.
            messageInput.setText("");
            addMessage("out", id, text);
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "chat send", t); }
    }

    public final void showStatus(String text, String category) {
        statusView.setText(text);
    }

    public final boolean showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        PhoneService.chatActivityVisible = true;
        // Notifications are hidden each time the conversation becomes visible, provided the
        // service is running.
        if (PhoneService.instance != null) PhoneService.instance.hideChatNotifications();
    }

    @Override
    public final void onPause() {
        super.onPause();
        PhoneService.chatActivityVisible = false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
            activePeer = "";
        }
        AppCore.getInstance().log(5, "EVENT, chat destroyed");
    }
}
