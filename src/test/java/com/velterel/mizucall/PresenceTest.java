package com.velterel.mizucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.tasks.Kamailio.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TabHost;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.tasks.AppConstants;
import app.tasks.Kamailio;
import app.ui.AppCore;
import app.ui.ContactListActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import webapi.WebApiServer;

/** Presence and the push token from the app's start against kamailio (stubs/kamailio.cfg); bob is a second engine whose events stay in the test. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    TabAct tabs;
    SipStack bob;
    final List<String> bobEvents = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startServer() throws Exception {
        Kamailio.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Kamailio.stop();
    }

    static void account(String user, String displayName) {
        Kamailio.account(user, "registerinterval", "300", "displayname", displayName);
    }

    @Before
    public void reset() {
        AppCore.contacts.clear();
        PhoneService.presenceStates.clear();
        AppCore.pushState = -1;
        AppConstants.fcmToken = "";
        AppCore.getInstance().setSetting("fcmtoken", "");
        AppCore.getInstance().setSetting("presencestatus", "");
        AppCore.getInstance().setSetting("autoaccept_presreq", "0");   // an Allow with "don't ask again" sets it
    }

    @After
    public void stop() {
        Kamailio.stopApp();
        if (bob != null) bob.stop(true);
    }

    void startBob() throws Exception {
        account("bob", "Bob");
        bob = Kamailio.user(bobEvents);
        assertTrue(bob.start());
        assertEquals("STATUS,-1,Registered.", bobAwait("STATUS,-1,Reg"));
    }

    /** The app's first start as alice, through Settings; it registers. */
    void startApp() throws Exception {
        AppCore.eventQueue.clear();
        AppCore.settingsMap.clear();   // none yet (bob's account was read when his engine started), none from an earlier test
        AppCore.deleteFile(AppCore.getInstance().getSettingsFileName());
        tabs = Kamailio.firstStart("alice").get();
        assertTrue(TabAct.statusText, TabAct.statusText.startsWith("Registered."));
    }

    String bobAwait(String prefix) throws InterruptedException {
        return Kamailio.await(bobEvents, prefix, tabs != null);
    }

    /** Bob's presence as the app keeps it, once it starts with code (waits up to 10 s). */
    static String presenceOfBob(String code) throws InterruptedException {
        String p = null;
        for (int i = 0; i < 100 && (p == null || !p.startsWith(code)); i++) { run(100); p = PhoneService.presenceStates.get("bob"); }
        return p;
    }

    static Object contactIcon() throws InterruptedException {
        run(1000);   // PhoneService's timer refreshes the lists (TabAct.refresh)
        ListView list = ContactListActivity.instance.listView;
        return ((Map<?, ?>) list.getAdapter().getItem(0)).get("presence");
    }

    @Test
    public void peersPresenceShowsOnItsContactAndOwnStatusReachesThePeer() throws Exception {
        startBob();
        AppCore.contacts.add(new ArrayList<String>(Arrays.asList("c1", "Bob", "", "bob")));
        PhoneService.recentEntries = new ArrayList<List<String>>(Collections.singletonList(Arrays.asList("Bob", "bob")));
        startApp();   // subscribes to its contacts and recents once registered
        assertTrue(bobAwait("NEWUSER,alice,").length() > 0);   // a request to bob, who does not know alice
        bob.engine.acceptPresence("alice");   // bob allows, and watches alice, who knows him: no request on her side
        assertEquals("5_#_online", presenceOfBob("5"));
        assertTrue(bobAwait("PRESENCE,alice,").length() > 0);
        run(1000);
        Object recent = null;
        for (Map<String, Object> row : app.ui.PhoneFragment.instance.recentsData) if ("Bob".equals(row.get("name"))) recent = row.get("presence");
        assertEquals(R.drawable.presence_green, recent);
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        assertEquals(Integer.toString(R.drawable.presence_green), contactIcon());

        AppCore.getInstance().setSetting("presencestatus", "Away");   // bob's status (the engines share the settings here)
        bob.engine.sendPresence();
        assertEquals("2_#_away", presenceOfBob("2"));
        assertEquals(Integer.toString(R.drawable.presence_yellow), contactIcon());

        tabs.showPresenceSelector();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // DND
        assertEquals("PRESENCE,alice,4_#_DND", bobAwait("PRESENCE,alice,"));
        assertEquals(R.drawable.presence_away, shadowOf(tabs.presenceIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void presenceRequestFromNewPeerAcceptedAddsTheContact() throws Exception {
        startBob();
        startApp();
        AppCore.getInstance().setSetting("savetocontacts", "1");
        assertTrue(bob.engine.subscribeList("alice"));
        requestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
        assertTrue(bobAwait("PRESENCE,alice,").startsWith("PRESENCE,alice,5"));   // allowed: bob sees her status
        boolean named = false;
        ShadowContentResolver resolver = shadowOf(tabs.getContentResolver());
        for (ShadowContentResolver.InsertStatement s : resolver.getInsertStatements())
            named |= "Bob".equals(s.getContentValues().getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertTrue(named);
        assertEquals("5_#_online", presenceOfBob("5"));   // accepting also watches the peer
    }

    /** The app's dialog for bob's presence request (waits up to 10 s). */
    static AlertDialog requestDialog() throws InterruptedException {
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && (dialog == null || dialog.findViewById(R.id.pres_req_msg) == null); i++) { run(100); dialog = ShadowAlertDialog.getLatestAlertDialog(); }
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void blockedPresenceRequestSeesNoStatus() throws Exception {
        startBob();
        startApp();
        assertTrue(bob.engine.subscribeList("alice"));
        requestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tabs.showPresenceSelector();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // DND
        assertEquals("", bobAwait("PRESENCE,alice,"));
    }

    /** A contact added in AddEditContact is watched once the contacts check answers, without a new REGISTER. */
    @Test
    public void addedContactIsWatchedAtOnce() throws Exception {
        int api = WebApiServer.start(0);
        try {
            startBob();
            startApp();
            AppCore.getInstance().setSetting("contactscheckuri", "http://127.0.0.1:" + api + "/contacts?numbers=");
            ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
            run(200);
            shadowOf(tabs).clickMenuItem(15);   // add contact
            AddEditContact add = Robolectric.buildActivity(AddEditContact.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
            add.nameField.setText("Bob");
            add.numberField.setText("bob");
            add.findViewById(R.id.aec_save).performClick();
            assertTrue(bobAwait("NEWUSER,alice,").length() > 0);
            bob.engine.acceptPresence("alice");
            assertEquals("5_#_online", presenceOfBob("5"));
        } finally {
            AppCore.getInstance().setSetting("contactscheckuri", "");
            WebApiServer.stop();
        }
    }

    /** The push token goes with the REGISTER; "Unregister and exit" turns push off for that engine only, so a new start in the same process registers with it again. */
    @Test
    public void pushTokenGoesWithTheRegisterAgainAfterUnregisterAndExit() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-123");
        startApp();
        assertTrue(contact(), contact().contains("pn-provider=fcm") && contact().contains("pn-prid=tok-123"));
        assertEquals(1, AppCore.pushState);
        Object first = PhoneService.instance.sipStack.engine;
        Kamailio.unregisterAndExit(tabs);
        Kamailio.stopApp();   // Android destroys the stopped service
        tabs = Robolectric.buildActivity(TabAct.class, Kamailio.launcher()).setup().get();
        String again = "";
        for (int i = 0; i < 100 && !again.contains("alice"); i++) {
            Kamailio.runApp(100);
            again = PhoneService.instance != null && PhoneService.instance.sipStack.engine != first ? contact() : "";
        }
        assertTrue(again, again.contains("pn-provider=fcm") && again.contains("pn-prid=tok-123"));
    }

    /** The Contact of the REGISTER's answer that the app's engine got last, or "". */
    static String contact() {
        Object m = PhoneService.instance == null || PhoneService.instance.sipStack == null ? null : PhoneService.instance.sipStack.engine.lastMessage;
        Object c = m instanceof javax.sip.message.Response ? ((javax.sip.message.Response) m).getHeader("Contact") : null;
        return c == null ? "" : c.toString();
    }
}
