package com.velterel.mizucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.tasks.Kamailio.run;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ConfigValues;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmelio.mizudroid.sipstack.SipStack;

import app.tasks.CallInfo;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import webapi.WebApiServer;

/** Calls from the app's start against kamailio (stubs/kamailio.cfg); bob (1002), the other phone, is a second engine whose events stay in the test. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    ActivityController<TabAct> tabsController;
    TabAct tabs;
    SipStack bob, carol;
    final List<String> bobEvents = Collections.synchronizedList(new ArrayList<String>());
    final List<String> carolEvents = Collections.synchronizedList(new ArrayList<String>());

    static int api;

    @BeforeClass
    public static void startServer() throws Exception {
        Kamailio.start();
        api = WebApiServer.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        WebApiServer.stop();
        Kamailio.stop();
    }

    /** The app starts as launched (its first start through Settings) as 1001 and registers; then bob (1002, "Bob Stone") registers. */
    @Before
    public void startPhones() throws Exception {
        AppCore.getInstance().setSetting("ratinguri", "*http://127.0.0.1:" + api + "/rating?a=[ANUM]");   // the operator's call rating
        ConfigValues.sipUsername = "";   // a fresh process: TabAct loads ConfigValues from the settings
        tabsController = Kamailio.firstStart("1001");
        tabs = tabsController.get();
        assertTrue(TabAct.statusText, TabAct.statusText.startsWith("Registered."));
        bob = Kamailio.user("1002", "Bob Stone", bobEvents);
        assertEquals("STATUS,-1,Registered.", bobAwait("STATUS,-1,Reg"));
    }

    /** Bob leaves first, so a call still open ends on the app's side as it would. */
    @After
    public void stopPhones() throws Exception {
        if (carol != null) carol.stop(true);
        bob.stop(true);
        run(1000);
        Kamailio.stopApp();
    }

    /** Carol (1003), a third phone, registers. */
    void carolRegisters() throws Exception {
        carol = Kamailio.user("1003", carolEvents);
        assertEquals("STATUS,-1,Registered.", Kamailio.await(carolEvents, "STATUS,-1,Reg", false));
    }

    /** Opens the Call screen's number dialog with the button, types number and presses OK. */
    static void enterNumber(Call call, int button, String number) {
        call.findViewById(button).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(number);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Bob's first engine line starting with prefix, waiting up to 10 s while the app runs. */
    String bobAwait(String prefix) throws InterruptedException {
        return Kamailio.await(bobEvents, prefix, tabs != null);
    }

    /** The Call screen the dialer opened for a typed number. */
    Call dial(String number) {
        PhoneFragment.instance.numberField.setText(number);
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Call.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Call.class, next).setup().get();
    }

    /** Asserts that a view's text comes to match regex within 5 s. */
    static void shows(Call call, int id, String regex) throws InterruptedException {
        for (int i = 0; i < 50 && !text(call, id).matches(regex); i++) run(100);
        assertTrue(text(call, id), text(call, id).matches(regex));
    }

    static String text(Call call, int id) {
        return ((TextView) call.findViewById(id)).getText().toString();
    }

    /** Dials 1002, bob answers; the Call screen shows ringing, then connected with its timer running. */
    Call connected() throws Exception {
        Call call = dial("1002");
        assertTrue(bobAwait("STATUS,1,Ringing,1001,").length() > 0);
        shows(call, R.id.call_status, "Ringing");
        assertEquals(Call.getContactName("1002", true), text(call, R.id.call_name));   // no display name: the contact's name, or the number
        assertTrue(bob.acceptCall(-1));
        shows(call, R.id.call_time, "0:0[1-9]");   // connected: the timer runs
        return call;
    }

    @Test
    public void outgoingCallConnectsAndHangsUp() throws Exception {
        Call call = connected();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
        call.findViewById(R.id.call_record).performClick();
        run(10000);   // over 10 s: a call worth offering to save the number
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(bobAwait("CDR,1,1001,").length() > 0);   // the BYE reached bob
        for (int i = 0; i < 60 && !call.isFinishing(); i++) run(100);   // closes "closecall_timeout" (4 s) after the call
        assertTrue(call.isFinishing());
        assertEquals("1002", PhoneService.callLog.get(0).get(1));   // call log
        assertEquals("0", PhoneService.callLog.get(0).get(3));      // outgoing
        assertEquals("1002", PhoneService.recents.get(0).get(1));  // recents
        assertTrue(new File(PhoneService.callLog.get(0).get(5)).length() > 44);   // the recording, a WAV file
        // back on the dialer, 1002 (no contact) is offered for saving (adialog_save_ct); Save opens the contact editor
        tabsController.pause().resume();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1002", ((TextView) d.findViewById(R.id.dialog_number)).getText().toString());
        d.findViewById(R.id.btn_save_1).performClick();
        AddEditContact add = Robolectric.buildActivity(AddEditContact.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.aec_name)).setText("Bob");
        add.findViewById(R.id.aec_save).performClick();
        assertEquals("Bob", Call.getContactName("1002", false));
    }

    /** With contacts saved without asking ("savetocontacts" 2), the dialer saves the number when the call is over and stays open. */
    @Test
    public void autoSavedNumberKeepsTheDialerOpen() throws Exception {
        AppCore.getInstance().setSetting("savetocontacts", "2");
        Call call = connected();
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(bobAwait("CDR,1,1001,").length() > 0);
        for (int i = 0; i < 60 && !call.isFinishing(); i++) run(100);
        tabsController.pause().resume();
        assertEquals(tabs.getString(R.string.contact_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
    }

    /** Bob calls; the Call screen that the service starts (after lateMs) shows the caller with the answer panel. */
    Call incoming(int lateMs) throws Exception {
        assertTrue(bob.placeLegacyCall(-1, "1001", 0));
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) { run(100); next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }
        assertEquals(Call.class.getName(), next.getComponent().getClassName());
        assertEquals("incomming", next.getStringExtra("type"));
        run(lateMs);
        Call call = Robolectric.buildActivity(Call.class, next).setup().get();
        assertEquals("1002", text(call, R.id.call_number));   // the caller
        assertTrue(call.findViewById(R.id.call_accept).isShown());
        return call;
    }

    /** The incoming-call notification, or null when none is shown. */
    static Notification incomingNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (t != null && t.toString().startsWith("Incoming call")) return n;
        }
        return null;
    }

    /** The incoming-call notification's text, or "" when none is shown. */
    static String notification() {
        Notification n = incomingNotification();
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void incomingCallIsAccepted() throws Exception {
        Call call = incoming(0);
        run(1500);
        assertEquals("", notification());   // the screen showed: no notification instead
        call.findViewById(R.id.call_accept).performClick();
        assertEquals("STATUS,1,CallConnect,1001,,1", bobAwait("STATUS,1,CallConnect,"));
        shows(call, R.id.call_time, "0:0[1-9]");
        assertTrue(call.findViewById(R.id.call_hangup).isShown());
        bob.hangup(-1, "");
        for (int i = 0; i < 60 && !call.isFinishing(); i++) run(100);
        assertEquals("1", PhoneService.callLog.get(0).get(3));   // answered incoming call
        assertEquals("Bob Stone", PhoneService.callLog.get(0).get(0));   // the caller's SIP display name
        assertEquals("", PhoneService.callLog.get(0).get(5));   // nothing recorded
        // the phone notification, posted again after the call while registered
        Notification phone = shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6812697);
        assertEquals("MizuCall account 1001", phone.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Phone service running (Registered.)", phone.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void rejectedCallEndsAsMissed() throws Exception {
        NotificationManager nm = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);   // the user lets the app manage Do Not Disturb
        NotificationManager.Policy dnd = new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, NotificationManager.Policy.PRIORITY_SENDERS_STARRED, 0);
        nm.setNotificationPolicy(dnd);   // and has set their own policy
        Call call = incoming(1500);   // a screen that is slow to show: the notification tells of the caller meanwhile
        assertEquals("Incoming call from 1002", notification());
        assertEquals(dnd, nm.getNotificationPolicy());   // still theirs
        assertEquals("1002", shadowOf(incomingNotification().contentIntent).getSavedIntent().getStringExtra("number"));   // its tap opens the caller's screen
        call.findViewById(R.id.call_reject).performClick();
        assertTrue(bobAwait("CDR,1,1001,").contains(",603 Decline,"));
        run(1000);
        assertEquals("", notification());   // gone with the call
        assertTrue(call.isFinishing());
        assertEquals("1002", PhoneService.callLog.get(0).get(1));
        assertEquals("2", PhoneService.callLog.get(0).get(3));   // missed
    }

    /** The app is closed and a call push comes; its Reject opens TabAct, the app registers and the call gets 603; nothing is left ringing. */
    @Test
    public void callPushRejectedFromItsNotificationEndsThere() throws Exception {
        tabsController.pause().stop().destroy();
        Kamailio.stopApp();
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("ntype", "0").addData("nfrom", "1002").build());
        Notification push = shadowOf((NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(590794);
        tabsController = Robolectric.buildActivity(TabAct.class, shadowOf(push.actions[1].actionIntent).getSavedIntent()).setup();   // Reject
        tabs = tabsController.get();
        for (int i = 0; i < 100 && (PhoneService.instance == null || !PhoneService.instance.sipStack.engine.agent.registered); i++) Kamailio.runApp(100);
        assertTrue(bob.placeLegacyCall(-1, "1001", 0));
        assertTrue(bobAwait("CDR,1,1001,").contains(",603 Decline,"));
        run(3000);
        assertEquals("", notification());
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) assertFalse(next.getComponent().getClassName().equals(Call.class.getName()));
    }

    /** A SIP user name typed in the dialer is called as typed: the INVITE reaches the user "bob". */
    @Test
    public void dialledNameReachesThatUser() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        SipStack named = Kamailio.user("bob", events);
        assertEquals("STATUS,-1,Registered.", Kamailio.await(events, "STATUS,-1,Reg", true));
        Call call = dial("bob");
        assertEquals("bob", text(call, R.id.call_number));
        assertTrue(Kamailio.await(events, "STATUS,1,Ringing,1001,", true).length() > 0);
        named.stop(true);
    }

    @Test
    public void failedCallShowsTheFailure() throws Exception {
        Call call = dial("1009");   // no such user on the server: 404
        shows(call, R.id.call_status, "Not Found");
    }

    @Test
    public void callRatingShowsTheRateOfTheNumber() throws Exception {
        Call call = connected();
        android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        call.findViewById(R.id.call_hangup).performClick();
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) run(100);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Calls to 1002 cost 0.02 per minute", shadowOf(d).getMessage().toString());   // the operator's answer for 1002, as text
        assertEquals(tabs.getString(R.string.app_name), shadowOf(d).getTitle().toString());
    }

    @Test
    public void transferSendsReferToTheNumber() throws Exception {
        Call call = connected();
        enterNumber(call, R.id.call_transfer, "1003");
        // bob takes the REFER: leaves the call and calls the number it names
        assertTrue(bobAwait("STATUS,1,Starting call,sip:1003@127.0.0.1").length() > 0);
    }

    @Test
    public void holdResumeDtmfAndCallInfo() throws Exception {
        Call call = connected();
        Button hold = call.findViewById(R.id.call_hold);
        hold.performClick();
        assertEquals("STATUS,1,Hold,1001,,2", bobAwait("STATUS,1,Hold,"));   // the re-INVITE with a=sendonly
        shows(call, R.id.call_time, ".* " + call.getString(R.string.in_hold));
        assertEquals(call.getString(R.string.call_resume), hold.getText().toString());
        hold.performClick();
        assertEquals("STATUS,1,Speaking,1001,,2", bobAwait("STATUS,1,Speaking,"));
        shows(call, R.id.call_time, "0:[0-9]+");
        call.findViewById(R.id.call_keypad_button).performClick();
        ((ViewGroup) ((ViewGroup) call.keypad).getChildAt(1)).getChildAt(1).performClick();   // key 5
        assertEquals("INFO,1,5", bobAwait("INFO,1,"));   // DTMF as SIP INFO
        shows(call, R.id.call_status, "Speaking");
        call.findViewById(R.id.call_status).performClick();   // refresh the call info
        shows(call, R.id.call_status, "Line 1: 1002 PCMU [0-9]+ s");
    }

    /** Codecs ticked in Settings (GSM, then PCMA) are offered in that order; bob codes G.711 only, answers PCMA, and the call goes on with it. */
    @Test
    public void offersTheTickedCodecsInOrderAndGoesOnWithTheAnswered() throws Exception {
        shadowOf(tabs).clickMenuItem(35);   // Settings
        Settings s = Robolectric.buildActivity(Settings.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        Kamailio.runApp(500);   // the tabs close (and stop the stack) while Settings is shown
        s.findViewById(R.id.codec_gsm).performClick();
        s.findViewById(R.id.codec_pcma).performClick();
        s.findViewById(R.id.settings_ok).performClick();
        tabsController = Robolectric.buildActivity(TabAct.class, shadowOf(s).getNextStartedActivity()).setup();   // the tabs again
        tabs = tabsController.get();
        for (int i = 0; i < 100 && !TabAct.statusText.startsWith("Registered"); i++) Kamailio.runApp(100);   // registered again
        while (shadowOf(tabs).getNextStartedActivity() != null) { }   // what the tabs start on their own (permission request)
        try {
            Call call = connected();
            String offer = bob.engine.lines.getLine(-1, false).sdp.text;
            assertTrue(offer, offer.contains("RTP/AVP 3 8 101\r\na=rtpmap:3 GSM/8000\r\na=rtpmap:8 PCMA/8000\r\n"));
            call.findViewById(R.id.call_status).performClick();   // the call info
            shows(call, R.id.call_status, "Line 1: 1002 PCMA [0-9]+ s");
        } finally {
            AppCore.getInstance().setSetting("codecs", "");   // "Automatic" again for the other tests
        }
    }

    /** "Unregister and exit": push off re-registers, the stop un-registers; after exit the server holds no binding of 1001. */
    @Test
    public void unregisterAndExitLeavesNoBinding() throws Exception {
        Kamailio.unregisterAndExit(tabs);
        assertEquals(PhoneService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Kamailio.stopApp();   // Android destroys the stopped service
        assertTrue(bob.placeLegacyCall(-1, "1001", 0));
        String cdr = bobAwait("CDR,1,1001,");
        assertTrue(cdr, cdr.contains(",404 Not Found,"));
    }

    /** The options menu as the user opens it. */
    RoboMenu menu() {
        RoboMenu m = new RoboMenu(tabs);
        tabs.onPrepareOptionsMenu(m);
        return m;
    }

    /** Bob stands in for a voicemail server: its message-summary NOTIFYs set the count, and the menu offers Voicemail while messages wait. */
    @Test
    public void voicemailNotifySetsTheCountAndTheMenuItem() throws Exception {
        Kamailio.voicemail(bob, "1001", "Messages-Waiting: yes\r\nVoice-Message: 2/5 (0/0)\r\n");
        for (int i = 0; i < 50 && PhoneService.getSettings().voicemailCount != 2; i++) run(100);
        assertEquals(2, PhoneService.getSettings().voicemailCount);
        assertTrue(menu().findItem(33) != null);
        Kamailio.voicemail(bob, "1001", "Messages-Waiting: no\r\nVoice-Message: 0/7 (0/0)\r\n");
        for (int i = 0; i < 50 && PhoneService.getSettings().voicemailCount != 0; i++) run(100);
        assertEquals(0, PhoneService.getSettings().voicemailCount);
        assertTrue(menu().findItem(33) == null);
    }

    @Test
    public void screenStaysForTheOtherLine() throws Exception {
        Call call = connected();
        enterNumber(call, R.id.call_newcall, "1002");   // a second call, to bob again
        assertTrue(bobAwait("STATUS,2,Ringing,1001,").length() > 0);
        assertTrue(bob.acceptCall(2));
        run(1000);
        bob.hangup(2, "");
        run(6000);   // longer than "closecall_timeout"
        assertFalse(call.isFinishing());   // line 1 is still connected
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(bobAwait("CDR,1,1001,").length() > 0);
        for (int i = 0; i < 60 && !call.isFinishing(); i++) run(100);
        assertTrue(call.isFinishing());
    }

    @Test
    public void forwardRedirectsTheRingingCall() throws Exception {
        carolRegisters();
        Call call = incoming(0);
        assertTrue(call.findViewById(R.id.call_forward).isShown());   // offered while the call rings
        enterNumber(call, R.id.call_forward, "1003");
        assertTrue(Kamailio.await(carolEvents, "STATUS,1,Ringing,1002,", true).length() > 0);   // bob's call, redirected, rings at carol
    }

    @Test
    public void interconnectJoinsTheTwoCallsAudio() throws Exception {
        carolRegisters();
        Call call = connected();
        enterNumber(call, R.id.call_conference, "1003");
        assertTrue(Kamailio.await(carolEvents, "STATUS,1,Ringing,1001,", true).length() > 0);
        assertTrue(carol.acceptCall(-1));
        for (int i = 0; i < 50 && call.getCallCount() < 2; i++) run(100);
        call.findViewById(R.id.call_conference).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();   // Interconnect
        run(500);
        assertTrue(hears(bob, carol));
        assertTrue(hears(carol, bob));
    }

    /** Whether a loud sound that from sends on its call reaches to (in to's call recording) through the app. */
    static boolean hears(SipStack from, SipStack to) throws Exception {
        to.configureLine(0, 1);   // records what to receives
        CallInfo out = from.engine.lines.getLine(-1, false).media;
        byte[] rtp = new byte[172];
        rtp[0] = (byte) 0x80;   // PCMU; the payload's 0x00 bytes are its loudest samples
        for (int i = 0; i < 25; i++) { out.rtp.send(new DatagramPacket(rtp, rtp.length, out.remote)); run(20); }
        run(500);
        for (byte b : to.engine.lines.getLine(-1, false).media.recIn.toByteArray()) if (b != 0) return true;
        return false;
    }
}
