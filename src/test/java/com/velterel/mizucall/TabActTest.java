package com.velterel.mizucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import app.tasks.Kamailio;
import app.ui.AppCore;
import app.ui.CallLogFragment;
import app.ui.PhoneFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** TabAct as Android starts it, with an account stored the way Settings stores it (AppCore's setters and settings file). */
@RunWith(RobolectricTestRunner.class)
public class TabActTest {
    @Before
    public void storedAccount() {
        AppCore.settingsMap.clear(); // a fresh install: no earlier warning counted
        TabAct.accountCheckState = 0;
        String[] settings = { "sipusername", "alice", "password", "secret", "serveraddress_user", "127.0.0.1", "displayname", "Alice", "log", "false" };
        for (int i = 0; i < settings.length; i += 2) AppCore.getInstance().setSetting(settings[i], settings[i + 1]);
        AppCore.saveSettingsFile(AppCore.getInstance().getSettingsFileName()); // as Settings saves them
        AppCore.settingsMap.clear(); // a fresh process: TabAct reads the stored file
        AppCore.getInstance().protocolUri = "";
    }

    private static TabAct start(Intent intent) {
        TabAct tabs = Robolectric.buildActivity(TabAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    private static void tap(View key) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void startShowsDialerAndHeader() {
        TabAct tabs = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof PhoneFragment);
        assertTrue(tabs.findViewById(R.id.phonenumber).isShown());
        assertTrue(tabs.findViewById(R.id.status_container).isShown());
        assertEquals("alice", ((TextView) tabs.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void tabSwitchShowsRecents() {
        TabAct tabs = start(new Intent(Intent.ACTION_MAIN));
        tabs.tabHost.setCurrentTabByTag("callog");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof CallLogFragment);
        assertTrue(CallLogFragment.instance.listView.isShown());
        assertEquals("callog", tabs.currentTab);
    }

    @Test
    public void dialpadEditsNumber() {
        TabAct tabs = start(new Intent(Intent.ACTION_MAIN));
        tap(tabs.findViewById(R.id.btn5));
        tap(tabs.findViewById(R.id.btn5));
        tap(tabs.findViewById(R.id.btn1));
        assertEquals("551", PhoneFragment.instance.numberField.getText().toString());
        tabs.findViewById(R.id.btnbackspace).performClick();
        assertEquals("55", PhoneFragment.instance.numberField.getText().toString());
    }

    @Test
    public void sipUriStartHandsNumberToCallPath() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:5551234@127.0.0.1")));
        assertEquals("5551234", AppCore.getInstance().protocolUri);
    }

    /** A link to call with a header keeps the account; a provisioning link stores its account, and its other parameters (here a web page's tracking tag) set nothing. */
    @Test
    public void provisioningLinkStoresOnlyTheAccount() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:1002@127.0.0.1?subject=Hello")));
        assertEquals("alice", AppCore.getInstance().getSetting("sipusername", false));
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:?username=bob&password=pw&serveraddress=127.0.0.1&utm_source=mail")));
        assertEquals("bob", AppCore.getInstance().getSetting("sipusername", false));
        assertEquals("", AppCore.getInstance().getSetting("utm_source", false));
    }

    /** After a start by another app, a later start whose extras name no action (a push start) still shows the dialer. */
    @Test
    public void startAfterOtherAppStartShowsDialer() {
        start(new Intent(Intent.ACTION_MAIN).putExtra("control", "otherapp").putExtra("action", "register")
                .putExtra("username", "alice").putExtra("password", "secret"));
        TabAct tabs = start(new Intent(Intent.ACTION_MAIN).putExtra("app_started_by", "fcm"));
        assertTrue(tabs.findViewById(R.id.phonenumber).isShown());
    }

    @Test
    public void exitChoiceStopsService() {
        TabAct tabs = start(new Intent(Intent.ACTION_MAIN));
        Kamailio.unregisterAndExit(tabs);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PhoneService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(tabs.isFinishing());
    }

    /** A complete account, as Settings stores it, gives no "missing account" warning (the check runs 2 s after the dialer). */
    @Test
    public void completeAccountGivesNoWarning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.POST_NOTIFICATIONS");
        TabAct tabs = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView msg = d.findViewById(android.R.id.message);
            assertFalse(msg != null && msg.getText().toString().equals(tabs.getString(R.string.warning_msg_1)));
        }
    }

    /** The options menu is on screen: the theme's action bar above the content, its overflow holding Settings and Exit. */
    @Test
    public void actionBarOverflowHoldsTheMenu() {
        TabAct tabs = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(tabs.getActionBar() != null && tabs.getActionBar().isShowing());
        Toolbar bar = toolbar(tabs.getWindow().getDecorView());
        assertTrue(bar.isShown());
        assertEquals(tabs.getString(R.string.menu_settings), bar.getMenu().findItem(9).getTitle().toString());
        assertEquals(tabs.getString(R.string.menu_exit), bar.getMenu().findItem(6).getTitle().toString());
        assertTrue(bar.showOverflowMenu());
        int[] barAt = new int[2], contentAt = new int[2];
        bar.getLocationInWindow(barAt);
        tabs.findViewById(R.id.status_container).getLocationInWindow(contentAt);
        assertTrue(contentAt[1] >= barAt[1] + bar.getHeight());
    }

    private static Toolbar toolbar(View v) {
        if (v instanceof Toolbar) return (Toolbar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    /** No key stored: the engine (whose licence check refuses every key) has the app ask for one; a typed key is refused, and the user is told. */
    @Test
    public void licenceKeyIsAskedForAndATypedKeyRefused() throws Exception {
        try {
            TabAct tabs = Kamailio.firstStart("alice").get();   // the stored account: TabAct at once (no server here: not registered)
            AlertDialog d = null;   // the prompt for a key
            for (android.app.Dialog x : ShadowAlertDialog.getShownDialogs())
                if (x instanceof AlertDialog && tabs.getString(R.string.lickeypopup_text).equals(String.valueOf(shadowOf((AlertDialog) x).getMessage()))) d = (AlertDialog) x;
            assertTrue(d != null);
            ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText("ABCD-1234");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 50 && !ShadowToast.showedToast("Key rejected"); i++) Kamailio.runApp(100);
            assertTrue(ShadowToast.showedToast("Key rejected"));
            assertEquals(10, Kamailio.service.get().sipStack.getAgent().licenseResult);   // refused: demo mode stays
        } finally {
            Kamailio.stopApp();
        }
    }
}
