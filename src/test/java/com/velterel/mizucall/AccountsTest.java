package com.velterel.mizucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.tasks.Kamailio;
import app.ui.AppCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

/** Settings and the Accounts screen opened from it: the stored account list, what registers, the codec offered. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void freshProcess() throws Exception {
        java.lang.reflect.Field f = AppCore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        AppCore.accounts.clear();
        AppCore.settingsMap.clear();
    }

    static Settings settings() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /** Opens Accounts as Settings does. */
    static ActivityController<Accounts> accounts() {
        Settings s = settings();
        s.findViewById(R.id.settings_accounts).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(Accounts.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Accounts.class, next).setup();
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper(); // the OK listener is wired when the dialog shows
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(AlertDialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    /** Fills the add/edit dialog (null leaves a field as it is) and presses OK. */
    static void ok(String server, String user, String pass, String interval, String callerId) {
        AlertDialog d = dialog();
        int[] ids = { R.id.ac_server_filed, R.id.ac_username_filed, R.id.ac_password_filed, R.id.ac_regival_filed, R.id.ac_callerid_filed };
        String[] values = { server, user, pass, interval, callerId };
        for (int i = 0; i < ids.length; i++) if (values[i] != null) ((EditText) d.findViewById(ids[i])).setText(values[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static List<List<String>> stored() {
        return AppCore.loadListFile(0, "maccounts.dat");
    }

    static void addTwo(String server, String alicePass) {
        ActivityController<Accounts> c = accounts(); // no account yet: the add dialog is open
        ok(server, "alice", "", "300", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_msg_5), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppCore.getAccountCount());
        ok(null, null, alicePass, null, null);
        c.get().findViewById(R.id.add_account).performClick();
        ok(server, "bob", "pwb", "300", "bobcid");
        c.pause().stop().destroy();
    }

    @Test
    public void addEditActivateAndDeleteAccounts() {
        addTwo("127.0.0.1", "pwa");
        List<List<String>> list = stored();
        assertEquals(2, list.size());
        assertEquals("alice", list.get(0).get(0));
        assertEquals("false", list.get(0).get(1));
        assertEquals("bob", list.get(1).get(0));
        assertEquals("true", list.get(1).get(1));
        assertEquals("pwb", list.get(1).get(4));
        assertEquals("127.0.0.1", list.get(1).get(5));
        assertEquals("bobcid", list.get(1).get(11));

        // Edit: the long press opens bob's values, login and caller id each in its own field.
        ActivityController<Accounts> c = accounts();
        ListView lv = c.get().getListView();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        assertEquals("bob", text(dialog(), R.id.ac_username_filed));
        assertEquals("bobcid", text(dialog(), R.id.ac_callerid_filed));
        ok(null, null, "pwb2", null, null);
        c.pause().stop().destroy();
        assertEquals("pwb2", stored().get(1).get(4));

        // Activate alice by a tap; leaving the screen loads her settings.
        c = accounts();
        lv = c.get().getListView();
        shadowOf(lv).performItemClick(0);
        c.pause();
        assertEquals("true", stored().get(0).get(1));
        assertEquals("alice", AppCore.getInstance().getSetting("sipusername", false));
        c.resume();
        ShadowLooper.idleMainLooper();

        // Disabling the active account makes bob active, and his settings are loaded.
        lv.getChildAt(0).findViewById(R.id.checkbox_account).performClick();
        c.pause();
        assertEquals("false", stored().get(0).get(7));
        assertEquals("true", stored().get(1).get(1));
        assertEquals("bob", AppCore.getInstance().getSetting("sipusername", false));
        c.resume();
        ShadowLooper.idleMainLooper();

        // Delete alice: cancel keeps her, OK removes her.
        ((ViewGroup) lv.getChildAt(0)).getChildAt(3).performClick(); // the row's delete button
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, AppCore.getAccountCount());
        ((ViewGroup) lv.getChildAt(0)).getChildAt(3).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        c.pause();
        assertEquals(1, stored().size());
        assertEquals("bob", stored().get(0).get(0));
    }

    /** An edit opened on a row that was not active shows and keeps that account's own values, not the active one's. */
    @Test
    public void editKeepsTheAccountsOwnValues() {
        addTwo("127.0.0.1", "pwa"); // bob (caller id bobcid) is active
        ActivityController<Accounts> c = accounts();
        ListView lv = c.get().getListView();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0); // alice, who has no caller id
        assertEquals("alice", text(dialog(), R.id.ac_username_filed));
        assertEquals("alice", text(dialog(), R.id.ac_callerid_filed)); // her login, as her own settings give it
        ok(null, null, null, null, null);
        c.pause().stop().destroy();
        assertEquals("alice", stored().get(0).get(11));
        assertEquals("bobcid", stored().get(1).get(11));
    }

    @Test
    public void settingsSurviveRestart() throws Exception {
        Settings s = settings();
        ((EditText) s.findViewById(R.id.settings_server)).setText("127.0.0.1:5070");
        ((EditText) s.findViewById(R.id.settings_username)).setText("carol");
        ((EditText) s.findViewById(R.id.settings_password)).setText("pwc");
        s.findViewById(R.id.settings_ok).performClick();

        freshProcess();
        AppCore.getInstance().prepare(); // as TabAct does on start
        s = settings();
        assertEquals("127.0.0.1:5070", ((EditText) s.findViewById(R.id.settings_server)).getText().toString());
        assertEquals("carol", ((EditText) s.findViewById(R.id.settings_username)).getText().toString());
        assertEquals("pwc", ((EditText) s.findViewById(R.id.settings_password)).getText().toString());
    }

    /** The active account, as the screen stored it, registers through callRegisterEx (kamailio asks for the password). */
    @Test
    public void activeAccountRegistersThroughCallRegisterEx() throws Exception {
        int port = Kamailio.freePort();
        try {
            addTwo("127.0.0.1:" + port, "secret");
            ActivityController<Accounts> c = accounts();
            shadowOf(c.get().getListView()).performItemClick(0); // alice (password "secret") becomes active
            c.pause();
            Kamailio.start(port);
            AppCore.getInstance().setSetting("register", "0"); // only callRegisterEx registers
            PhoneService service = Robolectric.buildService(PhoneService.class).create().get();
            service.sipStack = new SipStack(RuntimeEnvironment.getApplication());
            assertTrue(service.sipStack.start());
            Thread.sleep(500);
            service.callRegisterEx();
            String state = "";
            for (int i = 0; i < 100 && !state.equals("Registered"); i++) {
                Thread.sleep(100);
                state = service.sipStack.engine.getRegistrationState("", "127.0.0.1:" + port, "alice", "", false, false);
            }
            assertEquals("Registered", state);
            service.sipStack.stop(true);
        } finally {
            Kamailio.stop();
        }
    }

    /** A codec ticked in Settings is the one the engine offers in the next call's SDP. */
    @Test
    public void codecPickReachesTheOffer() throws Exception {
        Settings s = settings();
        s.findViewById(R.id.codec_pcma).performClick();
        s.findViewById(R.id.settings_ok).performClick();
        try (DatagramSocket server = new DatagramSocket(0)) {
            server.setSoTimeout(5000);
            AppCore.getInstance().setSetting("sipusername", "alice");
            AppCore.getInstance().setSetting("serveraddress_user", "127.0.0.1:" + server.getLocalPort());
            SipStack stack = new SipStack(RuntimeEnvironment.getApplication());
            assertTrue(stack.start());
            stack.engine.call(-1, "bob", 0);
            byte[] buf = new byte[4000];
            String invite = "";
            while (!invite.startsWith("INVITE")) { // the REGISTER (unanswered) comes first
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                server.receive(p);
                invite = new String(buf, 0, p.getLength(), "UTF-8");
            }
            assertTrue(invite, invite.contains("m=audio") && invite.contains("RTP/AVP 8 ") && invite.contains("PCMA/8000"));
            stack.stop(true);
        }
    }
}
