/*
 * Lists the conversations of the inbox file, newest first, each line being the name (or the peer
 * when there is no name) followed by the last text, with "* " in front of unread ones. refresh
 * runs on every onResume, so returning from Chat shows the order and read state Chat has just
 * written. PhoneService.chatInboxOpen is true only while the screen is resumed. A tap on a row or
 * on the new-chat button ends in openChat, which starts Chat with chatAction; the button first
 * takes the saved message kind or asks the user through ContactDetails.startChat.
 */
package com.velterel.mizucall;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppCore;

/** The conversations of Chat.inboxFile(), newest first; unread ones are marked. A tap opens the chat. */
public class ChatInboxList extends ListActivity {

    /**
     * Cleared in onDestroy only while it still points at this screen.
     */
    public static ChatInboxList instance;
    /** Set by ChatChoiceListener before openChat. */
    public String chatAction = "voipchat";
    /**
     * Kept in the same order as the adapter lines, so the clicked position indexes it directly;
     * refresh replaces it.
     */
    public List<List<String>> rows = new ArrayList<List<String>>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().setupTitle(this, "");
            setContentView(R.layout.chat_inbox);
            AppCore.setupWindow(this);
            AppCore.getInstance().log(5, "EVENT, chatinbox created");
            instance = this;
            findViewById(R.id.chat_new).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the kind of message: the one stored with "don't ask", else the user picks it (ChatChoiceListener, origin inbox)
                    String saved = AppCore.getInstance().getSetting("textmessaging_dontask", false);
                    // The empty number opens the picker with no peer.
                    if (saved == null || saved.length() < 1) ContactDetails.startChat(ChatInboxList.this, "inbox", "");
                    else {
                        chatAction = saved;
                        // An empty peer opens Chat with no conversation until a recipient is
                        // typed.
                        openChat("", "", true);
                    }
                }
            });
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "create chatinbox", t); }
    }

    @Override
    public final void onResume() {
        super.onResume();
        PhoneService.chatInboxOpen = true;
        if (PhoneService.instance != null) PhoneService.instance.hideChatNotifications();
        // Rebuilt on every resume so changes written by Chat while this screen was hidden are
        // shown.
        refresh();
    }

    @Override
    public final void onPause() {
        super.onPause();
        PhoneService.chatInboxOpen = false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
        AppCore.getInstance().log(5, "EVENT, chatinbox destroyed");
    }

    /** Conversations whose history was cleared are left out. */
    public final void refresh() {
        rows = Chat.read(Chat.inboxFile());
        List<String> lines = new ArrayList<String>();
        // Walks backwards so removals do not skip rows; each check loads that peer's whole history
        // file, and rows are dropped only from this list, not from the inbox file.
        for (int i = rows.size() - 1; i >= 0; i--) if (Chat.read(Chat.historyFile(rows.get(i).get(0))).size() < 1) rows.remove(i);
        for (List<String> r : rows)
            lines.add(("1".equals(r.get(4)) ? "* " : "") + (r.get(1).length() > 0 ? r.get(1) : r.get(0)) + ": " + r.get(2));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    @Override
    public final void onListItemClick(ListView parent, View v, int position, long id) {
        AppCore.getInstance().log(5, "EVENT, chatinbox item onclick " + position);
        // Column 0 (peer) and column 1 (name) of the tapped row become the chat's peer and display
        // name.
        openChat(rows.get(position).get(0), rows.get(position).get(1), true);
    }

    public final void openChat(String number, String name, boolean fromInbox) {
        startActivity(Chat.intent(this, chatAction, number, name));
    }

    public final boolean showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
    }
}
