/*
 * Checks under Robolectric that AppCore's static settings and account list survive a simulated
 * restart, and that the log level decides which records reach the log writer's queue. Each test
 * begins from restart(), which drops the singleton and clears the settings and accounts maps, so
 * the next getInstance and prepare must reload them from what was saved earlier. The @After method
 * puts the logging statics back, so a writer installed by one test is not still in place for the
 * next.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** AppCore's settings and accounts kept across a restart, and its log level filter. */
@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @Before
    public void freshProcess() {
        restart();
        AppCore.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void quietLog() {
        // Level 1 with file logging off is the state restored after every test. The log test
        // raises the level to 2 and installs its own writer, and both would otherwise stay in the
        // statics for later tests in the same JVM.
        AppCore.logLevel = 1;
        AppCore.fileLogEnabled = false;
        AppCore.logWriter = null;
    }

    /** What a new process starts with: no instance and nothing loaded. */
    private static AppCore restart() {
        // Clearing the instance and both maps forces prepare() to read from storage instead of
        // finding the values still in memory. Without this, a passing assert would say nothing
        // about persistence.
        AppCore.instance = null;
        AppCore.settingsMap.clear();
        AppCore.accounts.clear();
        AppCore core = AppCore.getInstance();
        core.prepare();
        return core;
    }

    @Test
    public void settingsAreReadBackAfterRestart() {
        AppCore core = AppCore.getInstance();
        AppCore.addAccount("bob", "softphonesettings_1700_bob", "softphonecalllog", "pw", "127.0.0.1", "Bob", "-1", "", "", "bob");
        core.setSetting("sipusername", "bob");
        // Surrounding spaces, a tab and a newline check that the saved format keeps them. The
        // reads below show that getSetting's false flag trims the value: " tab\there\nnext line "
        // comes back as "tab\there\nnext line".
        core.setSetting("note", " tab\there\nnext line ");
        // The file name comes from the account added above, softphonesettings_1700_bob, which is
        // the name the restarted instance reports again.
        AppCore.saveSettingsFile(core.getSettingsFileName());

        AppCore after = restart();
        assertNotSame(core, after);
        assertEquals("softphonesettings_1700_bob", after.getSettingsFileName());
        assertEquals("bob", after.getSetting("sipusername", false));
        assertEquals(" tab\there\nnext line ", after.getSetting("note", true));
        assertEquals("tab\there\nnext line", after.getSetting("note", false));
        // A key that was never set falls back to the default passed in, 7.
        assertEquals(7, after.getIntSetting("missing", 7, false));
    }

    @Test
    public void accountListRoundTrip() {
        AppCore.addAccount("ann", "softphonesettings_1_ann", "softphonecalllog", "pa", "127.0.0.1", "Ann", "300", "", "", "ann");
        AppCore.addAccount("bob", "softphonesettings_2_bob", "softphonecalllog", "pb", "10.0.0.2", "Bob", "-1", "proxy", "realm", "b1");
        // switch to bob as the account switcher does: flags in slot 1, then save
        AppCore.accounts.get(0).set(1, "false");
        // The list is written with ann's slot 1 now "false", so after the restart bob is the
        // active account and his settings file name is the one reported.
        AppCore.saveAccounts();

        restart();
        assertEquals(2, AppCore.getAccountCount());
        // The reloaded row has 15 entries: login at 0, the active flag at 1, password at 4, server
        // at 5, realm at 10 and caller id at 11.
        List<String> active = AppCore.getInstance().getActiveAccount();
        assertEquals("bob", active.get(0));
        assertEquals("pb", active.get(4));
        assertEquals("10.0.0.2", active.get(5));
        assertEquals("realm", active.get(10));
        assertEquals("b1", active.get(11));
        assertEquals(15, active.size());
        assertEquals("softphonesettings_2_bob", AppCore.getInstance().getSettingsFileName());
    }

    @Test
    public void logLevelFiltersWhatReachesTheLogFile() {
        AppCore core = AppCore.getInstance();
        // The writer is constructed but not started, so records stay in its queue where the
        // asserts can count and inspect them.
        LogWriterThread writer = new LogWriterThread(core);
        AppCore.logWriter = writer;
        AppCore.fileLogEnabled = true;
        AppCore.logLevel = 2;

        core.log(5, "EVENT, detail");
        core.log(2, "WARNING, kept");
        core.logException(3, "too low", new RuntimeException("x"));
        core.logException(1, "kept too", new RuntimeException("y"));

        // With level 2, the level-5 event and the level-3 exception are dropped. The level-2
        // warning and the level-1 exception remain, in the order they were logged.
        assertEquals(2, writer.queue.size());
        assertEquals(true, ((LogRecord) writer.queue.get(0)).text.endsWith("WARNING, kept"));
        assertEquals(1, ((LogRecord) writer.queue.get(1)).level);
    }
}
