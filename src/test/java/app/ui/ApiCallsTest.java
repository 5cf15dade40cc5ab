package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.ConfigValues;

import app.tasks.AppConstants;
import app.tasks.Kamailio;

import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;
import com.velterel.mizucall.TabAct;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import webapi.WebApiServer;

/** Callback, phone-to-phone, recharge and the routing fallback, from TabAct's start against kamailio and the web-API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {
    static int apiPort;
    /**
     * Every PhoneService controller that run() created during the current test, so stopService can
     * destroy each one.
     */
    final List<ServiceController<PhoneService>> services = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        Kamailio.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        WebApiServer.stop();
        Kamailio.stop();
    }

    @After
    public void stopService() {
        for (ServiceController<PhoneService> s : services) s.destroy();
        // Static service state is cleared too, so the next test does not see this test's service
        // as still running.
        PhoneService.instance = null;
        AppCore.serviceRunning = false;
    }

    /** TabAct started with the settings pointing at the SIP server and the stand-in. */
    private TabAct start(int usevoip, String server, boolean p2p) throws Exception {
        if (apiPort == 0) { // started here, in the test's class loader, so the test sees what it keeps
            apiPort = WebApiServer.start(0);
            new URL("http://127.0.0.1:" + apiPort + "/signup?user=alice&pass=secret").openStream().close();
        }
        String api = "*http://127.0.0.1:" + apiPort, user = "?user=[USERNAME]&pass=[PASSWORD]";
        AppCore core = AppCore.getInstance();
        core.setSetting("sipusername", "alice");
        core.setSetting("password", "secret");
        core.setSetting("serveraddress_user", server);
        // usevoip is the routing mode under test: 1 in most tests, 2 in the fallback test.
        core.setSetting("usevoip", Integer.toString(usevoip));
        core.setSetting("callbackuri", api + "/callback" + user + "&a=[ANUM]&b=[BNUM]");
        // Left empty unless p2p is asked for, so only those tests offer phone to phone.
        core.setSetting("phone2phoneuri", p2p ? api + "/p2p" + user + "&a=[ANUM]&b=[BNUM]" : "");
        core.setSetting("creditrechargeuri", api + "/recharge" + user + "&amount=[DATA]");
        core.setSetting("creditrequesturi", api + "/credit" + user);
        ConfigValues.sipUsername = ""; // a fresh process: TabAct loads ConfigValues from the settings
        TabAct tab = Robolectric.buildActivity(TabAct.class, Kamailio.launcher()).setup().get();
        // Up to 100 run() rounds of 100 ms of looper time plus 100 ms of sleep, about 20 s of real
        // time, before giving up on going online.
        for (int i = 0; i < 100 && !PhoneService.isOnline(); i++) run();
        assertTrue(PhoneService.isOnline());
        return tab;
    }

    /** One tenth of a second of the app, creating each service it starts as Android would. */
    private void run() throws InterruptedException {
        Intent service;
        // Each started-service intent becomes a new controller, created and started with id 1; all
        // are kept so that stopService can destroy them.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            services.add(Robolectric.buildService(PhoneService.class, service).create().startCommand(0, 1));
        }
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // the app's timers run
        // Real time for the SIP and HTTP threads, which idling the looper does not advance.
        Thread.sleep(100);
    }

    private static AlertDialog dialogWith(int id) {
        // Picks the showing AlertDialog that holds the given view, since other dialogs may have
        // been shown during start; returns null when none does.
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(id) != null) return (AlertDialog) d;
        }
        return null;
    }

    private static String[] awaitRequest(String kind) throws InterruptedException {
        // Polls up to 50 times every 100 ms, about 5 s, synchronized on WebApiServer.class while
        // reading. Requests are not removed, so tests clear the list first, and rows are kind,
        // user, a, b as the assertions expect.
        for (int i = 0; i < 50; i++) {
            synchronized (WebApiServer.class) {
                for (String[] r : WebApiServer.requests) if (r[0].equals(kind)) return r;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void callbackRequestReachesTheStandInWithTheNumbers() throws Exception {
        WebApiServer.requests.clear();
        TabAct tab = start(1, "127.0.0.1:" + Kamailio.port, false);
        shadowOf(tab).clickMenuItem(3); // menu "callback"
        AlertDialog d = dialogWith(R.id.callback);
        ((EditText) d.findViewById(R.id.callback)).setText("5551111");
        ((EditText) d.findViewById(R.id.destination)).setText("5552222");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts the click
        assertArrayEquals(new String[] { "callback", "alice", "5551111", "5552222" }, awaitRequest("callback"));
        // The callback number the app sent is also stored under last_callback_nr.
        assertEquals("5551111", AppCore.getInstance().getSetting("last_callback_nr", false));
    }

    @Test
    public void phoneToPhoneRefusesAnEmptyNumber() throws Exception {
        WebApiServer.requests.clear();
        TabAct tab = start(1, "127.0.0.1:" + Kamailio.port, true);
        shadowOf(tab).clickMenuItem(2); // menu "phone to phone"
        AlertDialog d = dialogWith(R.id.phoneA);
        ((EditText) d.findViewById(R.id.phoneA)).setText("5551111");
        // Only the first number is filled in, so the app must refuse with err_msg_19 and send
        // nothing.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts the click
        assertTrue(ShadowToast.showedToast(tab.getString(R.string.err_msg_19)));
        // Half a second plus awaitRequest's 5 s of polling, so a p2p request sent late would still
        // be caught.
        Thread.sleep(500);
        assertEquals(null, awaitRequest("p2p"));
    }

    @Test
    public void rechargeChangesTheBalanceShown() throws Exception {
        TabAct tab = start(1, "127.0.0.1:" + Kamailio.port, false);
        double credit = WebApiServer.accounts.get("alice").credit; // under 2: shown as low credit, on a line of its own
        // Locale.ROOT keeps a decimal point whatever the default locale, since the status line is
        // compared as text; a credit of 1.5 gives Credit: 1.50.
        String low = String.format(java.util.Locale.ROOT, "Credit: %.2f", credit);
        for (int i = 0; i < 100 && !tab.statusView.getText().toString().contains(low); i++) run();
        String before = tab.statusView.getText().toString();
        assertTrue(before, before.startsWith("Registered.") && before.contains(low));
        shadowOf(tab).clickMenuItem(0); // menu "credit recharge"
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The recharge dialog's amount field is the first child of its custom view.
        EditText amount = (EditText) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(0);
        amount.setText("5");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts the click
        // After recharging 5 the line holds Registered. and the new credit together; a credit of
        // 1.50 would become Registered. Credit: 6.50.
        String shown = String.format(java.util.Locale.ROOT, "Registered. Credit: %.2f", credit + 5);
        for (int i = 0; i < 100 && !tab.statusView.getText().toString().equals(shown); i++) run();
        assertEquals(shown, tab.statusView.getText().toString());
    }

    @Test
    public void routingModeTwoFallsBackToCallbackWhenVoipIsPoor() throws Exception {
        WebApiServer.requests.clear();
        TabAct tab = start(2, "127.0.0.1:" + Kamailio.freePort(), false); // online but no SIP server answers: network quality 0
        // The number in the dial field becomes the callback request's destination, as the expected
        // 5553333 shows.
        PhoneFragment.instance.numberField.setText("5553333");
        PhoneFragment.instance.getView().findViewById(R.id.btncall).performClick();
        AlertDialog d = dialogWith(R.id.callback);
        // In the fallback dialog the destination row must be visible, unlike a plain callback
        // where the user may not need it.
        assertEquals(View.VISIBLE, d.findViewById(R.id.destination).getVisibility());
        ((EditText) d.findViewById(R.id.callback)).setText("5551111");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog posts the click
        assertArrayEquals(new String[] { "callback", "alice", "5551111", "5553333" }, awaitRequest("callback"));
    }

    @Test
    public void syncContactsAsksTheStandInWhichNumbersItKnows() throws Exception {
        TabAct tab = start(1, "127.0.0.1:" + Kamailio.port, false);
        AppCore.getInstance().setSetting("contactscheckuri", "http://127.0.0.1:" + apiPort + "/contacts?numbers=");
        for (int i = 10; i < 22; i++) { // twelve more known friends ahead of Alice: an answer of over 100 characters
            new URL("http://127.0.0.1:" + apiPort + "/signup?user=friend" + i + "&pass=secret").openStream().close();
            AppCore.contacts.add(new ArrayList<>(java.util.Arrays.asList("f" + i, "Friend " + i, "", "friend" + i)));
        }
        AppCore.contacts.add(new ArrayList<>(java.util.Arrays.asList("1", "Alice", "", "alice")));
        AppCore.contacts.add(new ArrayList<>(java.util.Arrays.asList("2", "Bob", "", "5559999")));
        AppCore.getInstance().cacheSipUris(); // the contacts file that the sync reads
        tab.tabHost.setCurrentTabByTag("contacts");
        run();
        shadowOf(tab).clickMenuItem(30); // menu "sync contacts"
        AppConstants agent = AppConstants.getInstance();
        // Waits up to 5 s, since the sync's answer arrives off the test thread. The surrounding
        // commas make each check match a whole entry, so ,alice, cannot match inside a longer
        // name.
        for (int i = 0; i < 50 && !agent.missingContacts.contains(",5559999,"); i++) Thread.sleep(100);
        assertTrue(agent.existingContacts, agent.existingContacts.contains(",alice,"));
        assertTrue(agent.missingContacts, agent.missingContacts.contains(",5559999,") && !agent.missingContacts.contains(",alice,"));
    }

    @Test
    public void creditServiceThatAnswersPutsItsItemsInTheMenu() throws Exception {
        TabAct tab = start(1, "127.0.0.1:" + Kamailio.port, true);
        // Waits until the status line shows Credit:, a sign that the credit service answered,
        // before the menu is prepared.
        for (int i = 0; i < 100 && !tab.statusView.getText().toString().contains("Credit:"); i++) run();
        RoboMenu menu = new RoboMenu(tab);
        tab.onPrepareOptionsMenu(menu); // the options menu as the user opens it
        assertTrue(menu.findItem(0) != null && menu.findItem(2) != null); // credit recharge, phone to phone
    }
}
