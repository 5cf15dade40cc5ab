package app.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.SipStack;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;
import com.velterel.mizucall.Settings;
import com.velterel.mizucall.TabAct;

import app.ui.AppCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The tests' SIP server: Debian's kamailio with stubs/kamailio.cfg (password "secret") on 127.0.0.1, and what the tests do with it. */
public class Kamailio {
    public static int port;
    static Process process;

    public static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
    }

    public static int start() throws Exception {
        return start(freePort());
    }

    /** Starts kamailio on the port (its log in a temp dir) and gives it time to listen. */
    public static int start(int port) throws Exception {
        String dir = Files.createTempDirectory("kamailio").toString();
        process = new ProcessBuilder("kamailio", "-f", "stubs/kamailio.cfg", "-DD", "-E", "-l", "udp:127.0.0.1:" + port,
                "-A", "SIPPASS=secret", "-w", dir, "-Y", dir).redirectErrorStream(true).redirectOutput(new File(dir, "kamailio.log")).start();
        Thread.sleep(1500);
        return Kamailio.port = port;
    }

    public static void stop() throws InterruptedException {
        if (process != null) { process.destroy(); process.waitFor(); }
    }

    /** Stores user's account on this server (password "secret"), then the other settings given as name, value pairs. */
    public static void account(String user, String... more) {
        String[] settings = { "sipusername", user, "password", "secret", "serveraddress_user", "127.0.0.1:" + port };
        for (int i = 0; i < settings.length; i += 2) AppCore.getInstance().setSetting(settings[i], settings[i + 1]);
        for (int i = 0; i < more.length; i += 2) AppCore.getInstance().setSetting(more[i], more[i + 1]);
    }

    /** The intent the launcher opens TabAct with. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.velterel.mizucall", TabAct.class.getName());
    }

    /** The PhoneService the app started (runApp creates it from the app's intents, as Android does). */
    public static ServiceController<PhoneService> service;
    static int startId;

    /**
     * The app started from the launcher as a user does it: on a first start TabAct opens Settings, where user, password
     * "secret" and this server are typed and OK opens TabAct again. Runs the app until registered; returns the TabAct shown.
     */
    public static ActivityController<TabAct> firstStart(String user) throws Exception {
        ActivityController<TabAct> tabs = Robolectric.buildActivity(TabAct.class, launcher()).setup();
        runApp(300);
        for (Intent next; (next = shadowOf(tabs.get()).getNextStartedActivity()) != null; ) {
            if (!next.getComponent().getClassName().equals(Settings.class.getName())) continue;
            Settings settings = Robolectric.buildActivity(Settings.class, next).setup().get();
            ((TextView) settings.findViewById(R.id.settings_username)).setText(user);
            ((TextView) settings.findViewById(R.id.settings_password)).setText("secret");
            ((TextView) settings.findViewById(R.id.settings_server)).setText("127.0.0.1:" + port);
            settings.findViewById(R.id.settings_ok).performClick();
            tabs = Robolectric.buildActivity(TabAct.class, shadowOf(settings).getNextStartedActivity()).setup();
        }
        for (int i = 0; i < 100 && !TabAct.statusText.startsWith("Registered"); i++) runApp(100);
        return tabs;
    }

    /** Like run, and hands the services the app starts to its PhoneService (created once). */
    public static void runApp(int ms) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int t = 0; t < ms; t += 50) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(PhoneService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
            }
            run(50);
        }
    }

    /** Menu → Exit → "Unregister and exit" → OK, as the user picks it. */
    public static void unregisterAndExit(TabAct tabs) {
        shadowOf(tabs).clickMenuItem(6);
        RadioButton unregister = ShadowDialog.getLatestDialog().findViewById(R.id.radio_unregexit);
        unregister.setChecked(true);
        ((ViewGroup) unregister.getParent().getParent()).getChildAt(1).performClick();   // OK
    }

    /** Ends the app's service (after each test: the next one has a new application). */
    public static void stopApp() {
        if (service != null) service.destroy();
        service = null;
    }

    public static SipStack user(String user, List<String> events) {
        return user(user, "", events);
    }

    /** A second SIP user with the account user@this server and SIP display name, stored only while its engine starts, so the app's settings stay. */
    public static SipStack user(String user, String name, List<String> events) {
        String[] keys = { "sipusername", "password", "serveraddress_user", "displayname", "registerinterval" };
        String[] saved = new String[keys.length];
        for (int i = 0; i < keys.length; i++) saved[i] = AppCore.getInstance().getSetting(keys[i], true);
        account(user, "displayname", name, "registerinterval", "300");
        SipStack stack = user(events);
        stack.start();
        for (int i = 0; i < keys.length; i++) AppCore.getInstance().setSetting(keys[i], saved[i]);
        return stack;
    }

    /** A second SIP user: an engine of its own whose lines go to events instead of the app. */
    public static SipStack user(List<String> events) {
        Context ctx = RuntimeEnvironment.getApplication();
        SipStack stack = new SipStack(ctx);
        stack.engine = new SipSession(ctx, stack);
        stack.engine.agent = new AppConstants(ctx, stack) {
            @Override public void sendToListeners(String msg, int id) { events.add(msg); }
        };
        stack.engine.agent.attach(stack.engine);
        return stack;
    }

    /** A message-summary NOTIFY (voicemail waiting) with body from user's engine to number, through the server. */
    public static void voicemail(SipStack user, String number, String body) throws Exception {
        SipSession e = user.engine;
        javax.sip.message.Request r = e.newRequest(javax.sip.message.Request.NOTIFY, e.target(number), null);
        r.addHeader(e.hf.createEventHeader("message-summary"));
        r.addHeader(e.hf.createSubscriptionStateHeader("active"));
        r.setContent(body, e.hf.createContentTypeHeader("application", "simple-message-summary"));
        e.send(r, null);
    }

    /** Lets the main looper (the service's timer, the screens) and the SIP threads run for ms. */
    public static void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Takes the first of lines starting with prefix, waiting up to 10 s (while the app runs, if app). */
    public static String await(List<String> lines, String prefix, boolean app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (lines) {
                for (String s : lines) if (s.startsWith(prefix)) { lines.remove(s); return s; }
            }
            if (app) run(100); else Thread.sleep(100);
        }
        return "";
    }
}
