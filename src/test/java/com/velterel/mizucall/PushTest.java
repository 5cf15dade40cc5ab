/*
 * FCM data messages are fed into MyFirebaseMessagingService while no PhoneService runs, and the
 * notification it posts under a single fixed id is then inspected: its category, text, actions and
 * content intent. Before each test the shared static settings, accounts, service instance and the
 * two notification-answer flags are reset, so every test starts from a stopped app. push builds a
 * RemoteMessage from key/value pairs and hands it to onMessageReceived; shown and action read back
 * what was posted. Some tests go on to open TabAct from an action's intent to check the flag it
 * sets.
 */
package com.velterel.mizucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.ui.AppCore;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** FCM data pushes as the host hands them in while the app is stopped: ntype 0 call, 1 message, 2 cancel, 3 broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A new messaging service is created for each test.
     */
    private MyFirebaseMessagingService fcm;
    private NotificationManager nm;

    /**
     * Static state outlives a test, so it is cleared here; otherwise a running service or a flag
     * left set would change how the next push is handled.
     */
    @Before
    public void appStopped() {
        AppCore.settingsMap.clear();
        AppCore.accounts.clear();
        AppCore.setContext(RuntimeEnvironment.getApplication());
        PhoneService.instance = null;
        // Both flags start false so the TabAct tests see only what their own action sets.
        PhoneService.acceptCallFromNotification = PhoneService.rejectCallFromNotification = false;
        fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        nm = (NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments alternate key then value, so push("ntype", "0", "nfrom", "x") adds two data
     * entries; an odd count throws on data[i + 1].
     */
    private void push(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("1234@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        fcm.onMessageReceived(b.build());
    }

    /**
     * Returns null when nothing was posted under this id or the post was cancelled, which the
     * assertNull checks rely on.
     */
    private Notification shown() {
        return shadowOf(nm).getNotification(590794);
    }

    /**
     * Returns the intent saved in the i-th action's PendingIntent; it throws when no notification
     * is shown.
     */
    private Intent action(int i) {
        return shadowOf(shown().actions[i].actionIntent).getSavedIntent();
    }

    @Test
    public void callPushShowsIncomingCallNotificationAndCancelRemovesIt() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true); // the user lets the app manage Do Not Disturb
        // The policy admits calls only from starred senders, so it is easy to tell apart from any
        // policy the service might set.
        NotificationManager.Policy dnd = new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, NotificationManager.Policy.PRIORITY_SENDERS_STARRED, 0);
        nm.setNotificationPolicy(dnd); // and has set their own policy
        push("nfrom", "5551234", "nmsg", "Call from 5551234"); // no ntype: a call
        assertEquals(dnd, nm.getNotificationPolicy()); // still theirs
        Notification n = shown();
        assertNotNull(n);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Call from 5551234", n.extras.getString(Notification.EXTRA_TEXT));
        // A call notification offers exactly two actions, accept then reject, told apart by their
        // notification_action extra.
        assertEquals(2, n.actions.length);
        assertEquals("accept_call", action(0).getStringExtra("notification_action"));
        assertEquals(TabAct.class.getName(), action(0).getComponent().getClassName());
        assertEquals("reject_call", action(1).getStringExtra("notification_action"));

        // ntype 2 from the same sender cancels the call notification.
        push("ntype", "2", "nfrom", "5551234");
        assertNull(shown());
    }

    @Test
    public void acceptOpensTabActWhichAnswersTheRetriedCall() {
        push("ntype", "0", "nfrom", "5551234");
        // Creating TabAct from the accept action's intent is enough to set the flag and remove the
        // notification.
        Robolectric.buildActivity(TabAct.class, action(0)).create();
        assertTrue(PhoneService.acceptCallFromNotification); // the next incoming call is accepted
        assertNull(shown());
    }

    @Test
    public void rejectOpensTabActWhichRejectsTheRetriedCall() {
        push("ntype", "0", "nfrom", "5551234");
        Robolectric.buildActivity(TabAct.class, action(1)).create();
        assertTrue(PhoneService.rejectCallFromNotification); // the next incoming call is rejected
        assertNull(shown());
    }

    @Test
    public void messageAndBroadcastPushesShowTheirNotification() {
        push("ntype", "1", "nfrom", "bob", "nmsg", "see you at 5");
        Notification n = shown();
        assertEquals(Notification.CATEGORY_MESSAGE, n.category);
        assertEquals("see you at 5", n.extras.getString(Notification.EXTRA_TEXT));
        // A message push has no actions; a null array counts as zero.
        assertEquals(0, n.actions == null ? 0 : n.actions.length);
        // The content intent tells TabAct it was opened from a message push.
        assertEquals("fcm_message", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("app_started_by"));

        push("ntype", "3", "nmsg", "service window tonight");
        n = shown();
        assertEquals("service window tonight", n.extras.getString(Notification.EXTRA_TEXT));
        // A broadcast push carries no sender, and its title is the app's name.
        assertEquals(fcm.getAppName(), n.extras.getString(Notification.EXTRA_TITLE));
    }

    /** The notifications reuse their request codes: the newest push's extras must reach the screen. */
    @Test
    public void laterPushReplacesTheExtrasOfTheEarlierOne() {
        push("ntype", "1", "nfrom", "bob", "nmsg", "see you at 5");
        push("ntype", "0", "nfrom", "5551234");
        // Both pushes reuse one request code, so if the earlier PendingIntent kept its extras this
        // would read fcm_message.
        assertEquals("fcm_call", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("app_started_by"));
    }

    @Test
    public void disabledPushIsIgnored() {
        // With this flag set, a call push posts nothing.
        AppCore.getInstance().setBoolSetting("fcm_isdisabled_flag", true);
        push("ntype", "0", "nfrom", "5551234");
        assertNull(shown());
    }

    @Test
    public void doNotDisturbStopsCallPushes() {
        // A real PhoneService is created so the presence change goes through the service.
        ServiceController<PhoneService> service = Robolectric.buildService(PhoneService.class).create();
        AppCore.getInstance().setSetting("presencestatus", "DND");
        AppCore.getInstance().markPresenceChange("test"); // stores canwakeup 2 for the push service
        // Destroying the service and clearing the instance returns to a stopped app, leaving only
        // the stored DND value to decide the push.
        service.destroy();
        PhoneService.instance = null;

        push("ntype", "0", "nfrom", "5551234");
        assertNull(shown());
    }
}
