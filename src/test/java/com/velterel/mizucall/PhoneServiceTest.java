/*
 * Robolectric tests for PhoneService, started the way its launching activity starts it, that read
 * its static fields (instance, recents, callLog, incomingCallActive) directly. The tests check the
 * foreground notification, how comma-separated engine event lines change the service state, and a
 * call-log write that AppCore's recents loader reads back from file. The last test starts the
 * Kamailio harness, makes a first start and counts the stack-switch lines logged under the
 * SoftPhone tag.
 */
package com.velterel.mizucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.ConfigValues;

import app.tasks.Kamailio;
import app.ui.AppCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PhoneService as TabAct starts it: foreground start, engine event lines, call log. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {
    /**
     * create() runs onCreate and startCommand(0, 1) delivers the intent to onStartCommand with no
     * flags and start id 1, so the returned service is already past its start handling.
     */
    private static PhoneService start(Intent intent) {
        return Robolectric.buildService(PhoneService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void startPostsForegroundNotification() {
        PhoneService service = start(new Intent().putExtra("runservice", "2"));
        // Starting the service publishes it as the static instance, which other tests and code
        // reach it through.
        assertSame(service, PhoneService.instance);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The foreground notification must be posted under exactly this id; a different id fails
        // here.
        assertEquals(992679, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void processNotificationsTurnsLinesIntoState() {
        PhoneService service = start(new Intent());
        // A STATUS line on line -1 carries the overall registration text in its third field, which
        // becomes newStatus.
        service.processNotifications("STATUS,-1,Registered.");
        assertEquals("Registered.", service.newStatus);

        service.processNotifications("STATUS,1,Ringing,5551234,5551234,2,Alice,call-1");
        assertTrue(PhoneService.incomingCallActive);
        assertEquals("5551234", service.callNumber);

        // A CHAT line with a sender and a text posts a notification under the id checked below.
        service.processNotifications("CHAT,1,5551234,hello there");
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(23784985));
    }

    @Test
    public void addToCallLogWritesEntryThatRecentsReadBack() {
        PhoneService service = start(new Intent());
        ConfigValues.callHistory = "1"; // call history on
        PhoneService.recents.add(Arrays.asList("Bob", "5550000", "1", "1", "1", "-1")); // recents loaded
        // The call is recorded as type "2" with a duration of 42 and lands at index 0 of callLog;
        // 42 seconds is written as "00:42" in column 4.
        service.addToCallLog("5559876", "2", "", 42, 0);
        List<String> row = PhoneService.callLog.get(0);
        assertEquals("5559876", row.get(1));
        assertEquals("2", row.get(3));
        assertEquals("00:42", row.get(4));

        // Emptying recents first means whatever the reload finds came from the saved file alone.
        PhoneService.recents = new ArrayList<>();
        AppCore.getInstance().loadRecents(service, true, true); // from the recents file addToCallLog saved
        assertEquals("5559876", PhoneService.recents.get(0).get(1));
        // Two rows: the new call plus the row that was already loaded, so saving kept the earlier
        // entry.
        assertEquals(2, PhoneService.recents.size());
    }

    /** From the first start (logging on, as Settings' log rows set it): the timer switches the stack active or idle only when the mode changes. */
    @Test
    public void timerSwitchesTheStackOnlyOnAChange() throws Exception {
        AppCore.getInstance().setSetting("log", "true");
        AppCore.getInstance().setSetting("loglevel", "5");
        Kamailio.start();
        try {
            Kamailio.firstStart("1001");
            Kamailio.runApp(4000);
            assertNotNull(Kamailio.service.get().sipStack);
            int switches = 0;
            // Each change of mode logs one line starting "EVENT, switching "; more than one such
            // line means the timer switched without a change.
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("SoftPhone")) if (l.msg.startsWith("EVENT, switching ")) switches++;
            assertTrue(switches + " switches", switches <= 1);
        } finally {
            Kamailio.stopApp();
            Kamailio.stop();
        }
    }
}
