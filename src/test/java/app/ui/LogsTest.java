/*
 * Exercises logging end to end under Robolectric: turning file logging on and off from the
 * Settings log row, reading the file back through the log viewer, sending it with a message, and
 * dismissing the rating prompt for good. Setup starts PhoneService and the log writer the way the
 * main screen does. Teardown asks the writer to stop and waits for it, because its shutdown
 * changes shared logging state. Since the writer works on its own thread, file contents and viewer
 * rows are polled in loops of up to 400 rounds of 50 ms rather than read once.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.velterel.mizucall.LogViewer;
import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;
import com.velterel.mizucall.Settings;
import com.velterel.mizucall.TabAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** Logging on and off from the settings' log row, the log viewer, sending the log, the rating prompt's "never". */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final AppCore core = AppCore.getInstance();

    @Before
    public void startAsTabActDoes() {
        AppCore.setContext(RuntimeEnvironment.getApplication());
        Robolectric.buildService(PhoneService.class).create().startCommand(0, 1); // TabAct starts the service ...
        core.initLogging(); // ... and the log writer (TabAct.onCreate)
    }

    @After
    public void stopWriter() throws InterruptedException {
        // The flag is set and join then waits up to five seconds for the writer thread to end.
        AppCore.logWriter.stopRequested = true;
        AppCore.logWriter.join(5000);   // its shutdown turns file logging off, which must not reach the next test's writer
        AppCore.logWriter = null;
        // Reset so a level raised in one test does not widen logging in the next.
        AppCore.logLevel = 1;
        WorkerThread.stopRequested = true;
    }

    /** The log file's text once the writer has closed it (a flush request, as PhoneService.sendLog's worker makes). */
    private static String logFile(String waitFor) throws Exception {
        String text = "";
        // Each round requests a flush and rereads the whole file as UTF-8, for about 20 s at most;
        // a missing file reads as empty. The last text read is returned even without waitFor, so
        // callers assert on the content themselves.
        for (int i = 0; i < 400 && !text.contains(waitFor); i++) {
            AppCore.flushLogs();
            Thread.sleep(50);
            text = AppCore.fileExists("mizudroidlog.dat") ? new String(Files.readAllBytes(AppCore.file("mizudroidlog.dat").toPath()), "UTF-8") : "";
        }
        return text;
    }

    private static Button logDialogButton(Settings settings, int label) {
        // Row 0 opens the log dialog. Its view holds groups, each starting with a button, and the
        // button whose text matches the string resource is returned, or null if none matches.
        settings.rows[0].performClick();
        ViewGroup parts = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < parts.getChildCount(); i++) {
            Button b = (Button) ((ViewGroup) parts.getChildAt(i)).getChildAt(0);
            if (b.getText().toString().equals(settings.getString(label))) return b;
        }
        return null;
    }

    @Test
    public void enablingWritesAtTheChosenLevelAndDisablingStops() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The level row is set before logging is enabled, so logging starts at level 6: the
        // level-6 record is written and the level-7 one is not.
        settings.rows[4].setText("6"); // the level row
        logDialogButton(settings, R.string.log_enable).performClick();
        assertEquals("true", core.getSetting("log", false));
        core.log(6, "EVENT, level six");
        core.log(7, "EVENT, level seven");
        // The level-1 mark, logged after the other two records, is what logFile waits for.
        core.log(1, "EVENT, mark one");
        String text = logFile("mark one");
        assertTrue(text.contains("level six"));
        assertFalse(text.contains("level seven"));

        Button disable = logDialogButton(settings, R.string.log_disable);
        // Once logging is on, the row holding the disable button is visible.
        assertEquals(View.VISIBLE, ((View) disable.getParent()).getVisibility());
        disable.performClick();
        core.log(1, "ERROR, after disable");
        // Gives the writer time, so any record written after disabling would already be in the
        // file when it is read.
        Thread.sleep(600);
        assertFalse(logFile("after disable").contains("after disable"));
        // Disabling also sets the level row back to 1.
        assertEquals("1", settings.rows[4].getText().toString());
    }

    @Test
    public void viewerShowsTheFileLines() throws Exception {
        // Level 5 lets both level-5 lines through.
        AppCore.logLevel = 5;
        core.log(5, "EVENT, first line for the viewer");
        core.log(5, "EVENT, second line for the viewer");
        // Waits until both lines are on disk, so the viewer opens on a file that already holds
        // them.
        logFile("second line for the viewer");
        LogViewer viewer = Robolectric.buildActivity(LogViewer.class).setup().get();
        String shown = "";
        // The viewer's adapter may be null or partly filled until its load finishes, so the rows
        // are joined again and rechecked each round.
        for (int i = 0; i < 400 && !shown.contains("second line for the viewer"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            ListAdapter list = viewer.logList.getAdapter();
            shown = "";
            for (int j = 0; list != null && j < list.getCount(); j++) shown += list.getItem(j) + "\n";
        }
        assertTrue(shown.contains("first line for the viewer"));
        assertTrue(shown.contains("second line for the viewer"));
    }

    @Test
    public void sendRefusesAnEmptyMessageAndHandsOnTheMailWithTheLog() throws Exception {
        AppCore.logLevel = 5;
        core.log(5, "EVENT, something to send");
        LogViewer viewer = Robolectric.buildActivity(LogViewer.class).setup().get();
        // Send shows a dialog whose view holds the address field as child 0 and the message field
        // as child 1.
        viewer.findViewById(R.id.log_send).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("me@example.org");
        // OK with an address but no message shows err_msg_26 and keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(viewer.getString(R.string.err_msg_26), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) fields.getChildAt(1)).setText("calls drop after a minute");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A message that is sent stores the address in the email setting.
        assertEquals("me@example.org", core.getSetting("email", false));
        Intent chooser = null;
        // The chooser is started after background work, so the looper is drained until an activity
        // appears.
        for (int i = 0; i < 400 && chooser == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(viewer).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps the send intent: its text starts with the message, and its stream URI
        // ends with the log file's name.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("calls drop after a minute"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(log.toString().endsWith("mizudroidlog.dat"));
    }

    private static AlertDialog ratingPrompt() {
        // The prompt is recognized as a showing alert dialog whose custom view has exactly three
        // children, its three buttons. Null means no such dialog is showing.
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            View v = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getView() : null;
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 3 && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void neverStopsTheRatingPrompt() {
        core.setSetting(AppCore.getDayKey(), "15"); // 15 calls today, 4 of them successful: TabAct prompts on resume
        core.setSetting("successfulcalls", "4");
        // Building TabAct through resume with these counts shows the prompt.
        Robolectric.buildActivity(TabAct.class).setup();
        AlertDialog prompt = ratingPrompt();
        ViewGroup buttons = (ViewGroup) shadowOf(prompt).getView();
        assertEquals(prompt.getContext().getString(R.string.rate_msg), shadowOf(prompt).getMessage().toString());
        assertEquals("Rate it|Later|No, thanks", ((Button) buttons.getChildAt(0)).getText() + "|" + ((Button) buttons.getChildAt(1)).getText() + "|" + ((Button) buttons.getChildAt(2)).getText());
        ((ViewGroup) shadowOf(prompt).getView()).getChildAt(2).performClick(); // "never"
        assertFalse(prompt.isShowing());
        // A second TabAct with the same counts shows no prompt once "never" was chosen.
        Robolectric.buildActivity(TabAct.class).setup();
        assertNull(ratingPrompt());
        for (String key : new String[] { AppCore.getDayKey(), "successfulcalls", "wasrated" }) core.setSetting(key, "0"); // for the other tests
    }
}
