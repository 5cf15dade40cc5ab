/*
 * Tests chat messages, the chat inbox and file transfer between the app (user 1001) and a second
 * SIP engine (bob, 1002), both registered on one kamailio server that is started once for the
 * class. Before each test, bob registers, the app's settings map and settings file are wiped, and
 * the app goes through its first start; after each test, every screen opened through open is
 * destroyed, then the app and bob stop. The app's side is checked through Chat's static message
 * list, its history and inbox files, notifications and toasts. Bob's side is checked through the
 * engine lines collected in bobLines. Asynchronous results are polled with await.
 */
package com.velterel.mizucall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.tasks.Kamailio;
import app.ui.AppCore;
import app.ui.PhoneFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Chat, inbox and file transfer from the app's start (user 1001) against kamailio, with bob (1002) as the second SIP user. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Bob's engine lines as his engine reports them. The list is synchronized so that tests can
     * poll it while the engine adds lines.
     */
    final List<String> bobLines = Collections.synchronizedList(new ArrayList<String>());
    SipStack bob;
    TabAct tab;
    /**
     * Every activity opened through open, kept so stopApp can pause, stop and destroy each one
     * after the test.
     */
    final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @BeforeClass
    public static void startServer() throws Exception {
        Kamailio.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Kamailio.stop();
    }

    /** bob registers with an engine of his own whose lines the test keeps; then the app starts for the first time as 1001. */
    @Before
    public void startApp() throws Exception {
        bob = Kamailio.user("1002", bobLines);
        // Bob must be registered before the app starts, so that messages sent from 1001 to 1002
        // can reach him.
        assertTrue(await(() -> bobLines.contains("STATUS,-1,Registered.")));
        // The settings map is cleared and the settings file deleted so that firstStart really runs
        // as a first start, whatever an earlier test saved.
        AppCore.settingsMap.clear();   // a first start: no settings from an earlier test
        AppCore.deleteFile(AppCore.getInstance().getSettingsFileName());
        tab = Kamailio.firstStart("1001").get();
        assertTrue(TabAct.statusText, TabAct.statusText.startsWith("Registered"));
    }

    @After
    public void stopApp() {
        // Screens close before the app stops, so none is left holding state into the next test.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        Kamailio.stopApp();
        bob.stop(true);
    }

    /** Runs the app until done (up to 20 s). */
    static boolean await(Callable<Boolean> done) throws Exception {
        // Each round advances the main looper by 100 ms of virtual time and sleeps 50 ms of real
        // time, so the SIP engines get a chance to run. There are 200 rounds, and the condition is
        // checked once more after the last one.
        for (int i = 0; i < 200; i++) {
            if (done.call()) return true;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return done.call();
    }

    /** The dialer's chat button with number typed: a chat with it; with none: the inbox. */
    Intent chatFromDialer(String number) {
        // Filling the dialer's number field decides what the chat button opens: a typed number
        // gives that chat, and an empty field gives the inbox.
        PhoneFragment.instance.numberField.setText(number);
        tab.findViewById(R.id.btnchat).performClick();
        return shadowOf(tab).getNextStartedActivity();
    }

    /** Opens a screen as Android would for the intent; it is closed after the test. */
    <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    Chat openChat(String number) {
        // Chat is opened with the intent the dialer itself started, rather than with a hand-built
        // one.
        return open(Chat.class, chatFromDialer(number));
    }

    static void send(Chat chat, String text) {
        ((TextView) chat.findViewById(R.id.chat_message)).setText(text);
        // The message is taken from the chat_message field, so send only drives the screen's own
        // path.
        chat.findViewById(R.id.chat_send).performClick();
    }

    @Test
    public void sendsAndReceivesThroughKamailio() throws Exception {
        Chat chat = openChat("1002");
        send(chat, "hello bob");
        assertTrue(await(() -> bobLines.contains("CHAT,-1,1001,hello bob")));
        // A blank message is sent here on purpose; the size check of 2 below proves it was not
        // stored.
        send(chat, "  ");   // an empty message is not sent
        // Column 4 of the first message becomes "delivered" only once the delivery report for
        // "hello bob" arrives.
        assertTrue(await(() -> "delivered".equals(Chat.messages.get(0).get(4))));   // the engine's CHATREPORT
        bob.engine.sendChat("1001", "hi alice");
        assertTrue(await(() -> Chat.messages.size() > 1));
        // Column 3 holds the message text. Index 1 is bob's reply, which comes after the app's own
        // message.
        assertEquals("hi alice", Chat.messages.get(1).get(3));
        assertEquals(2, Chat.messages.size());
        // The list adapter shows received messages with a "< " prefix.
        assertEquals("< hi alice", chat.listView.getAdapter().getItem(1));
    }

    /** A recents row's details: the chat button asks for the kind of message (ChatChoiceListener) and opens that chat. */
    @Test
    public void recentsRowOpensTheChosenKindOfChat() {
        CallLogDetails details = open(CallLogDetails.class, new Intent().putExtra("number", "1002").putExtra("name", "Bob"));
        details.findViewById(R.id.cld_chat).performClick();
        RadioGroup kinds = (RadioGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        // Choosing the third radio button is what starts the chat; the started intent must carry
        // the action "voipsms" together with the row's number and name.
        kinds.check(kinds.getChildAt(2).getId());
        Intent chat = shadowOf(details).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("voipsms", chat.getStringExtra("action"));
        assertEquals("1002", chat.getStringExtra("tofrom"));
        assertEquals("Bob", chat.getStringExtra("tofromname"));
    }

    @Test
    public void incomingWhileClosedLandsInInboxWithNotification() throws Exception {
        bob.engine.sendChat("1001", "are you there");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // 23784985 is the notification id used for new chat messages; its content intent is used
        // below to open the chat.
        assertTrue(await(() -> shadowOf(nm).getNotification(23784985) != null));
        Notification n = shadowOf(nm).getNotification(23784985);
        ChatInboxList inbox = open(ChatInboxList.class, chatFromDialer(""));
        // The empty dialer field opens the inbox, whose first row names the sender and the latest
        // text.
        assertEquals("* 1002: are you there", inbox.getListAdapter().getItem(0));
        // Tapping the notification opens the chat with 1002 as the active peer, and the history
        // holds the message.
        open(Chat.class, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("1002", Chat.activePeer);
        assertEquals("are you there", Chat.messages.get(0).get(3));
    }

    /** The second message while no chat is open is counted as two, on the app's first run (this test's name sorts it first in JUnit's order) and after the inbox was seen. */
    @Test
    public void countsTwoNewMessagesOnTheFirstRun() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The second round repeats after the inbox was seen. It checks that opening the inbox
        // cancels the notification and that the count starts again, so the title reads "2 new
        // messages" again and not a larger number.
        for (int round = 0; round < 2; round++) {
            bob.engine.sendChat("1001", "one");
            assertTrue(await(() -> shadowOf(nm).getNotification(23784985) != null));
            bob.engine.sendChat("1001", "two");
            assertTrue(await(() -> shadowOf(nm).getNotification(23784985).extras.getString(Notification.EXTRA_TITLE).endsWith("new messages")));
            assertEquals("2 new messages", shadowOf(nm).getNotification(23784985).extras.getString(Notification.EXTRA_TITLE));
            open(ChatInboxList.class, chatFromDialer(""));
            assertEquals(null, shadowOf(nm).getNotification(23784985));
        }
    }

    /** A message handed over off the main thread is deferred to the worker, which delivers it. */
    @Test
    public void chatArrivingOffTheMainThreadIsDelivered() throws Exception {
        // onChatReceived is called from a plain thread, and join ensures the call has returned.
        // The message must still reach the history, which await checks.
        Thread t = new Thread(() -> PhoneService.instance.onChatReceived("1002", "late one"));
        t.start();
        t.join();
        assertTrue(await(() -> Chat.read(Chat.historyFile("1002")).size() > 0));
        assertEquals("late one", Chat.read(Chat.historyFile("1002")).get(0).get(3));
    }

    @Test
    public void clearHistoryEmptiesItAndCancelKeepsIt() throws Exception {
        Chat chat = openChat("1002");
        send(chat, "to be cleared");
        chat.findViewById(R.id.chat_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(chat.isFinishing());
        assertEquals(1, Chat.read(Chat.historyFile("1002")).size());
        chat.findViewById(R.id.chat_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(chat.isFinishing());
        assertEquals(0, Chat.read(Chat.historyFile("1002")).size());
        ChatInboxList inbox = open(ChatInboxList.class, chatFromDialer(""));
        assertEquals(0, inbox.getListAdapter().getCount());
    }

    /** A conversation opened for Bob and typed to another number is stored and listed under that number. */
    @Test
    public void changedRecipientIsNotNamedAfterTheFirst() throws Exception {
        Chat chat = open(Chat.class, Chat.intent(tab, "voipchat", "1002", "Bob"));
        chat.recipientInput.setText("1099");
        send(chat, "hi other");
        // Only the first three inbox columns are compared: number, name and text. The name column
        // must be 1099 and not "Bob", who was named when the chat was opened.
        assertEquals(Chat.row("1099", "1099", "hi other"), Chat.read(Chat.inboxFile()).get(0).subList(0, 3));
    }

    /** Opening an older conversation leaves the inbox ordered by the newest message. */
    @Test
    public void openingAChatKeepsTheInboxOrder() throws Exception {
        // The message to 1099 is older than bob's, so reopening the 1099 chat must not move it
        // back to the top of the inbox.
        send(openChat("1099"), "older");
        bob.engine.sendChat("1001", "newer");
        assertTrue(await(() -> Chat.read(Chat.historyFile("1002")).size() > 0));
        openChat("1099");
        ChatInboxList inbox = open(ChatInboxList.class, chatFromDialer(""));
        assertEquals("* 1002: newer", inbox.getListAdapter().getItem(0));
    }

    @Test
    public void receivedFileIsSavedAndNamedInTheChat() throws Exception {
        File png = File.createTempFile("pic", ".png");
        byte[] data = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 0, (byte) 0xff };
        Files.write(png.toPath(), data);
        // Bob sends a small temporary file to 1001; the app records its arrival as a line in bob's
        // chat history.
        bob.engine.sendFile(1, png.getPath(), "", "1001", -1);
        assertTrue(await(() -> Chat.read(Chat.historyFile("1002")).size() > 0));
        String text = Chat.read(Chat.historyFile("1002")).get(0).get(3), saved = " saved to ";
        assertTrue(text, text.startsWith("File received: " + png.getName() + saved));
        // The path after " saved to " must hold exactly the bytes that bob sent.
        assertArrayEquals(data, Files.readAllBytes(new File(text.substring(text.indexOf(saved) + saved.length())).toPath()));
    }

    @Test
    public void fileTransferMenuOpensItsScreen() {
        Menu menu = new RoboMenu(tab);
        // onPrepareOptionsMenu fills the menu as Android would; item 31 must carry the file
        // transfer title before it is clicked.
        tab.onPrepareOptionsMenu(menu);   // as Android does when the menu opens
        assertEquals(tab.getString(R.string.menu_filetransfer), menu.findItem(31).getTitle().toString());
        shadowOf(tab).clickMenuItem(31);
        assertEquals(FileTransfer.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileTransferReportsSent() throws Exception {
        Chat chat = openChat("1002");
        chat.findViewById(R.id.chat_sendfile).performClick();
        FileTransfer ft = open(FileTransfer.class, shadowOf(chat).getNextStartedActivity());
        ft.findViewById(R.id.filetransfer_pick).performClick();
        // The picker is answered with a content URI whose stream the shadow resolver serves, as a
        // document provider would.
        Intent pick = shadowOf(ft).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://documents/note.txt");
        shadowOf(ft.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("file body".getBytes("UTF-8")));
        shadowOf(ft).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ft.findViewById(R.id.filetransfer_send).performClick();
        // Bob's engine reports the received file as a chat line from 1001, with the path under the
        // app's external Download folder. The sender's toast then confirms the transfer.
        assertTrue(await(() -> bobLines.contains("CHAT,-1,1001,File received: note.txt saved to "
                + new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"), "note.txt"))));
        String sent = ft.getString(R.string.filetransfer_sent);
        assertTrue(await(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
    }
}
