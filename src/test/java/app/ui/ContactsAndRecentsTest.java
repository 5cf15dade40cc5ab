/*
 * Drives the main tabbed screen under Robolectric the way a user would: adding, editing and
 * deleting contacts through the add/edit and details screens, and following call entries added
 * through PhoneService into the call-log tab, its details screen and the dialer's recents. start()
 * resets every static the screens and service read, so each test begins like a new process. It
 * then launches TabAct from a launcher intent and builds whatever service TabAct asked to start.
 * Lists are filled on background tasks, so each action is followed by idle() before a list is
 * read.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.appcompat.widget.ConfigValues;

import com.velterel.mizucall.AddEditContact;
import com.velterel.mizucall.CallLogDetails;
import com.velterel.mizucall.Chat;
import com.velterel.mizucall.ContactDetails;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The contacts and call-log tabs from the app's start (TabAct): contacts, call entries, recents pin/unpin. */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndRecentsTest {
    /**
     * Replaced in recentsAfterSettingsRoundTrip by the TabAct that Settings starts again.
     */
    private TabAct tabs;
    /**
     * Controller for the first TabAct, used to pause, stop and destroy it once Settings has
     * finished it.
     */
    private ActivityController<TabAct> tabsController;
    /**
     * Set only if TabAct's start requested PhoneService; the call-log tests rely on it to add
     * entries.
     */
    private PhoneService service;
    private ServiceController<PhoneService> serviceController;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before TabAct is built, so the screens run with audio, camera, contacts and
        // notification permissions already held.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.POST_NOTIFICATIONS");
        // a fresh process: nothing loaded, no service
        PhoneService.instance = null;
        // Statics outlive a single test in the same JVM, so each one is reset here. The three
        // call-log lists get new empty lists instead of being cleared.
        AppCore.serviceRunning = false;
        AppCore.instance = null;
        AppCore.settingsMap.clear();
        AppCore.contacts.clear();
        PhoneService.callLog = new ArrayList<>();
        PhoneService.recents = new ArrayList<>();
        PhoneService.recentEntries = new ArrayList<>();
        AppCore.setContext(app);
        for (String k : new String[] { "sipusername=alice", "password=secret", "serveraddress=127.0.0.1:9", "register=0", "savetocontacts=0" })
            AppCore.getInstance().setSetting(k.split("=")[0], k.split("=")[1]);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velterel.mizucall", TabAct.class.getName());
        // setup() takes the activity through create, start and resume, so the tabs exist when the
        // test body begins.
        tabs = (tabsController = Robolectric.buildActivity(TabAct.class, launcher).setup()).get();
        Intent started;
        // Every service intent the activity started is built and given one start command. If none
        // was started, service stays null.
        while ((started = shadowOf(app).getNextStartedService()) != null)
            service = (serviceController = Robolectric.buildService(PhoneService.class, started).create().startCommand(0, 1)).get();
        ConfigValues.callHistory = "1"; // call history on
        // Lets the list loads TabAct began finish before any test reads a list.
        idle();
    }

    @After
    public void stop() {
        // The controller is null when TabAct started no service, hence the check.
        if (serviceController != null) serviceController.destroy();
    }

    /**
     * Twenty rounds of draining the main looper with a 50 ms sleep, about a second in all, give
     * tasks running on other threads time to post their results back. A single drain could return
     * before such a task finished.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) { // the lists load in AsyncTasks
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private ListView tab(int index) throws InterruptedException {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        idle();
        // Index 1 is read as the contacts tab and any other index as the call-log tab. The list
        // comes from the static instance of that screen, which must exist once setCurrentTab and
        // idle() have run.
        return (index == 1 ? ContactListActivity.instance.listView : CallLogFragment.instance.listView);
    }

    private static String text(ListView list, int position) {
        // Uses the adapter item's toString, which the tests search for names, numbers and an
        // "icon=" part.
        return list.getAdapter().getItem(position).toString();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails with a NullPointerException if the source started no activity, and fails the
        // assert if it started a different class than expected.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(int which) {
        // which is one of the DialogInterface.BUTTON_* constants, pressed on the most recently
        // shown alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    @Test
    public void addEditAndDeleteContact() throws Exception {
        ListView list = tab(1);
        shadowOf(tabs).clickMenuItem(15); // add contact
        AddEditContact add = next(tabs, AddEditContact.class);
        fill(add, R.id.aec_name, "Bob Zed");
        // The first save has a name but no number: it shows the number-required toast and leaves
        // the screen open.
        add.findViewById(R.id.aec_save).performClick();
        assertEquals(add.getString(R.string.ct_number_required), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        fill(add, R.id.aec_number, "5551001");
        fill(add, R.id.aec_number2, "5551002");
        add.findViewById(R.id.aec_save).performClick();
        assertTrue(add.isFinishing());
        // The second contact is started from the contact list's own addContact, so both the menu
        // path and this path are exercised.
        ContactListActivity.instance.addContact();
        add = next(tabs, AddEditContact.class);
        fill(add, R.id.aec_name, "Al Young");
        fill(add, R.id.aec_number, "5552000");
        add.findViewById(R.id.aec_save).performClick();
        idle();
        // Al Young is added second but listed first, which the asserts below use to check sorting
        // by name.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(text(list, 0).contains("Al Young")); // sorted by name
        assertTrue(text(list, 1).contains("Bob Zed"));

        // chat with Bob on the second of its numbers
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Item 1 of the number-choice dialog is Bob's second number, 5551002, which the Chat
        // intent carries as its tofrom extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("5551002", chat.getStringExtra("tofrom"));

        // details of Bob, edit its name
        list.performItemClick(null, 1, 1);
        // Position 1 is Bob, and his details list holds his two numbers.
        ContactDetails details = next(tabs, ContactDetails.class);
        assertEquals(2, details.getListAdapter().getCount());
        details.findViewById(R.id.ct_edit).performClick();
        AddEditContact edit = next(details, AddEditContact.class);
        assertEquals("5551002", ((EditText) edit.findViewById(R.id.aec_number2)).getText().toString());
        fill(edit, R.id.aec_name, "Abe Zed");
        edit.findViewById(R.id.aec_save).performClick();
        idle();
        // Renamed to Abe Zed, the contact now sorts before Al Young and takes position 0. The
        // count stays at 2, so the edit replaced the contact rather than adding one.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(text(list, 0).contains("Abe Zed"));

        // delete it: cancel first, then OK
        details.findViewById(R.id.ct_delete).performClick();
        // Cancel leaves both contacts in AppCore.contacts.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, AppCore.contacts.size());
        details.findViewById(R.id.ct_delete).performClick();
        // OK deletes the contact shown, leaves only Al Young in the list and finishes the details
        // screen.
        click(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(list, 0).contains("Al Young"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void callEntryShowsInCallLogAndDetails() throws Exception {
        // The entry "5553000" with "2" and 0 as arguments is shown with the platform's missed-call
        // icon and described as Missed in its details.
        service.addToCallLog("5553000", "2", "", 0, -1);
        ListView list = tab(2);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(list, 0).contains("5553000"));
        assertTrue(text(list, 0).contains("icon=" + android.R.drawable.sym_call_missed));
        // The click passes the view from getChildAt(0), so the row must already be laid out by the
        // idle() in tab(2).
        list.performItemClick(list.getChildAt(0), 0, 0);
        CallLogDetails details = next(tabs, CallLogDetails.class);
        assertEquals(1, details.getListAdapter().getCount());
        assertTrue(details.getListAdapter().getItem(0).toString().contains("Missed"));
    }

    @Test
    public void deleteOneEntryRemovesOnlyThatEntry() throws Exception {
        service.addToCallLog("5554000", "0", "", 20, -1);
        service.addToCallLog("5554001", "1", "", 30, -1);
        ListView list = tab(2);
        assertEquals(2, list.getAdapter().getCount());
        // The entry added last is listed first, so position 0 is 5554001.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0); // newest: 5554001
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // delete
        idle();
        // Only the chosen entry leaves PhoneService.callLog: the older 5554000 stays at row index
        // 1, and the list shrinks to one row.
        assertEquals(1, PhoneService.callLog.size());
        assertEquals("5554000", PhoneService.callLog.get(0).get(1));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void pinAndUnpinKeepTheCallLog() throws Exception {
        service.addToCallLog("5555000", "0", "", 15, -1); // a call pins its number in the recents
        idle();
        // Recents rows hold the number at index 1, as call-log rows do.
        assertEquals("5555000", PhoneService.recents.get(0).get(1));
        PhoneFragment.instance.showRecentItemMenu(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // unpin
        idle();
        // Unpinning removes the number from every recents row but leaves its call-log entry in
        // place.
        for (List<String> row : PhoneService.recents) assertFalse(row.get(1).equals("5555000"));
        assertEquals(1, PhoneService.callLog.size());
        assertEquals("5555000", PhoneService.callLog.get(0).get(1));
    }

    /** After Settings was opened from the menu (TabAct closes and opens again), a call still reaches the dialer's recents; unpinned, it leaves them. */
    @Test
    public void recentsAfterSettingsRoundTrip() throws Exception {
        shadowOf(tabs).clickMenuItem(9); // Settings
        Settings settings = next(tabs, Settings.class);
        // A short looper run lets the start of Settings finish TabAct, as the next assert checks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(tabs.isFinishing());
        // The old TabAct goes through the full teardown, so the one built from the Settings intent
        // is the only live TabAct when the call arrives.
        tabsController.pause().stop().destroy();
        settings.findViewById(R.id.settings_ok).performClick();
        // The new TabAct comes from the intent Settings started on OK, not from the launcher
        // intent.
        tabs = next(settings, TabAct.class);
        idle();
        service.addToCallLog("5557000", "0", "", 15, -1);
        app.tasks.Kamailio.run(3000); // the service's timer refreshes the dialer
        // PhoneFragment.instance is read only after the new TabAct was built, so its recents list
        // is the one the refresh must update.
        ListView recents = PhoneFragment.instance.recentsList;
        assertEquals(1, recents.getAdapter().getCount());
        assertTrue(text(recents, 0).contains("5557000"));
        PhoneFragment.instance.showRecentItemMenu(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // unpin the last entry: it leaves the screen
        idle();
        // Removing the only entry must leave an empty adapter, not a stale row.
        assertEquals(0, recents.getAdapter().getCount());
    }

    @Test
    public void clearHistoryEmptiesTheCallLog() throws Exception {
        service.addToCallLog("5556000", "0", "", 15, -1);
        service.addToCallLog("5556001", "0", "", 15, -1);
        ListView list = tab(2);
        shadowOf(tabs).clickMenuItem(13); // clear history
        // The confirmation's OK empties both the stored callLog and the list shown.
        click(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals(0, PhoneService.callLog.size());
        assertEquals(0, list.getAdapter().getCount());
    }
}
