/*
 * Runs the SIP engine against a kamailio server started once per class on a free port, with one or
 * two SipStack engines whose status, chat, presence and call-record lines land in the shared
 * AppCore.eventQueue. Each test stores an account, which clears the queue, then starts engines and
 * waits on line prefixes. await removes each line it returns, so a repeated prefix waits for a
 * newer line. Two tests go through TabAct and a PhoneService built by hand, and they watch
 * TabAct's static statusText instead.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import com.lanmelio.mizudroid.sipstack.SipStack;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.TabAct;

import app.ui.AppCore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The engine against kamailio (stubs/kamailio.cfg, password "secret"): register, calls, chat and presence, as the app sees them. */
@RunWith(RobolectricTestRunner.class)
public class SipEngineTest {
    /**
     * One server serves every test of the class; Kamailio.start picks a free UDP port and sleeps
     * 1.5 s so it is listening before the first test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Kamailio.start();
    }

    /**
     * Kills the kamailio process and waits for it to end.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        Kamailio.stop();
    }

    static SipStack start(String password) {
        return start("alice", password);
    }

    /**
     * Kamailio.account writes password secret first and then the given pairs, so account("alice",
     * "wrong") leaves the password wrong. The queue is cleared so later waits only see lines
     * produced after this point.
     */
    static void account(String user, String password) {
        Kamailio.account(user, "password", password);
        AppCore.eventQueue.clear();
    }

    /**
     * Builds a fresh engine on the application context with the account just stored, and fails the
     * test at once if start reports false.
     */
    static SipStack start(String user, String password) {
        account(user, password);
        SipStack stack = new SipStack(RuntimeEnvironment.getApplication());
        assertTrue(stack.start());
        return stack;
    }

    /** The first engine line starting with prefix, waiting up to 10 s. */
    static String await(String prefix) throws InterruptedException {
        // With false the main looper is not run: it polls with plain 100 ms sleeps, 100 times, and
        // on timeout returns an empty string, which then fails the assertEquals.
        return Kamailio.await(AppCore.eventQueue, prefix, false);
    }

    @Test
    public void registersAndUnregistersOnStop() throws Exception {
        SipStack stack = start("secret");
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Reg"));
        assertTrue(stack.isActive());
        assertEquals("POPUP,Switched to demo mode on user abort", await("POPUP"));   // the licence check refuses
        // After stop(true) the engine must report Unregistered within the 10 s wait.
        stack.stop(true);
        assertEquals("STATUS,-1,Unregistered.", await("STATUS,-1,Unreg"));
    }

    /** The app as launched: TabAct starts PhoneService (created here as Android would), which registers; exit un-registers. */
    @Test
    public void appStartRegistersAndTabActShowsIt() throws Exception {
        // Stored before account, which keeps them, since it only sets user, password and server
        // and clears the queue.
        AppCore.getInstance().setSetting("displayname", "Alice");
        AppCore.getInstance().setSetting("registerinterval", "300");
        account("alice", "secret");
        Robolectric.buildActivity(TabAct.class, Kamailio.launcher()).setup();
        // Robolectric records started services without creating them, so the intent TabAct sent is
        // taken and PhoneService is built and started from it by hand.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<PhoneService> service = Robolectric.buildService(PhoneService.class, started).create().startCommand(0, 1);
        // Up to 80 rounds of 100 ms of looper time plus 50 ms of real sleep: the looper runs the
        // main-thread work, and the sleep gives the SIP threads real time.
        for (int i = 0; i < 80 && !TabAct.statusText.startsWith("Registered"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(TabAct.statusText, TabAct.statusText.startsWith("Registered."));
        // Cleared so the Unregistered line awaited next comes from destroying the service, not
        // from anything queued during start.
        AppCore.eventQueue.clear();
        service.destroy();
        assertEquals("STATUS,-1,Unregistered.", await("STATUS,-1,Unreg"));
    }

    @Test
    public void callsAnswersAndHangsUp() throws Exception {
        SipStack alice = start("secret");
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Reg"));
        SipStack bob = start("bob", "secret");
        // The earlier await removed alice's Registered line, so this match is bob's.
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Reg"));
        AppCore.getInstance().setSetting("codecs", "2,1");   // PCMA, PCMU as Settings stores them
        assertTrue(alice.placeLegacyCall(-1, "bob", 0));
        assertTrue(await("STATUS,1,Ringing,alice,").contains(",2,"));
        assertEquals(8, bob.engine.lines.getLine(-1, false).sdp.payloadType);   // the offer carries the codec the settings pick
        assertTrue(bob.acceptCall(-1));
        assertEquals("STATUS,1,CallConnect,bob,,1", await("STATUS,1,CallConnect,bob"));
        assertTrue(alice.hold(-1));
        assertTrue(await("STATUS,1,Hold,alice,").endsWith(",2"));
        assertTrue(alice.hangup(-1, ""));
        assertTrue(await("CDR,1,alice,").length() > 0);
        // Checked after the CDR line, so alice's hangup has had time to reach bob's engine.
        assertEquals(0, bob.isInCall());
        alice.stop(true);
        bob.stop(true);
    }

    @Test
    public void chatsAndSeesPresence() throws Exception {
        SipStack alice = start("secret");
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Reg"));
        SipStack bob = start("bob", "secret");
        assertEquals("STATUS,-1,Registered.", await("STATUS,-1,Reg"));
        // sendChat returns the message id that the delivery report line must end with.
        String id = alice.engine.sendChat("bob", "hello");
        assertEquals("CHAT,-1,alice,hello", await("CHAT,"));
        assertEquals("CHATREPORT,-1,bob,delivered,0,200," + id, await("CHATREPORT,"));
        assertTrue(alice.engine.subscribeList("bob"));
        assertTrue(await("NEWUSER,alice,").length() > 0);   // alice waits for bob's answer
        // The presence line with bob's status is awaited only after bob accepts alice.
        bob.engine.acceptPresence("alice");
        assertEquals("PRESENCE,bob,5_#_Online", await("PRESENCE,bob,"));
        alice.stop(true);
        bob.stop(true);
    }

    /** A wrong password: TabAct's header shows the failure in the failed state's red. */
    @Test
    public void wrongPasswordShowsTheFailureInRed() throws Exception {
        // The stored password differs from the server's secret, so registration must fail with the
        // server's 401.
        account("alice", "wrong");
        TabAct tabs = Robolectric.buildActivity(TabAct.class, Kamailio.launcher()).setup().get();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<PhoneService> service = Robolectric.buildService(PhoneService.class, started).create().startCommand(0, 1);
        // The loop compares in lower case while the assertion below pins the exact text, so a
        // change of case fails with a clear message rather than a timeout.
        for (int i = 0; i < 100 && !TabAct.statusText.toLowerCase().startsWith("register failed"); i++) Kamailio.run(100);
        assertEquals("Register Failed: 401 Unauthorized", TabAct.statusText);
        assertEquals(Color.RED, tabs.statusView.getCurrentTextColor());
        service.destroy();
    }
}
