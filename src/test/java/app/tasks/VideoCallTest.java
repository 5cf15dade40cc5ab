/*
 * Drives TabAct's video-call dialog under Robolectric and inspects the VideoCallFragment it opens.
 * The tests cover the web phone page address built from the stored webphoneurl and the typed
 * number, and the WebView's camera/microphone grant decided by origin. They also check that one
 * fragment exists at a time and back removes it, and that a hang-up event from the page closes the
 * fragment about 8 s later. A local PermissionRequest subclass records what the page's chrome
 * client answers.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.ui.AppCore;

import com.velterel.mizucall.R;
import com.velterel.mizucall.TabAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A video call from TabAct's video dialog: the web phone page address, the camera/microphone origin rule, hang-up. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private static final String PAGE = "http://127.0.0.1:8765/webphone"; // the web-API stand-in's page
    private TabAct tabs;

    @Before
    public void openTabs() {
        // AppCore keeps settings and accounts in static collections that outlive a test, so they
        // are emptied and the context set again before each TabAct is built.
        AppCore.settingsMap.clear();
        AppCore.accounts.clear();
        AppCore.setContext(RuntimeEnvironment.getApplication());
        AppCore.getInstance().setSetting("webphoneurl", PAGE);
        // The camera permission is granted to the application up front, so the fragment runs as if
        // the user had already allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        // current is static; it is reset so that a null from call() means this test's click opened
        // nothing.
        VideoCallFragment.current = null;
        tabs = Robolectric.buildActivity(TabAct.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Types the number into the video dialog (adialog_video) and presses its video call button. */
    private VideoCallFragment call(String number) {
        tabs.showVideoCallDialog("");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_videocall)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's fragment work is posted to the main looper; idling runs it before current is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return VideoCallFragment.current;
    }

    @Test
    public void loadsTheWebphonePageForTheNumber() {
        // An empty number must open no fragment.
        assertNull(call(""));

        VideoCallFragment video = call("5551234");
        // Expected address: PAGE plus destination, autostart and mediatype query parameters; both
        // the fragment's stored field and the WebView's last load must equal it.
        String url = PAGE + "?destination=5551234&autostart=true&mediatype=6";
        assertEquals(url, video.webphoneUrl);
        assertEquals(url, shadowOf(video.webView).getLastLoadedUrl());
    }

    @Test
    public void oneScreenThatBackClosesAndNoneLeftFromAFailedStart() {
        // A second call while one is open must leave a single fragment, and it is the second one
        // that back then removes.
        call("5551234");
        VideoCallFragment second = call("5551235");
        assertEquals(1, screens());
        // Both key-down and key-up are sent, as a real press does.
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isAdded());
        // Back was consumed by closing the fragment, so TabAct must not show its exit hint toast.
        assertNotEquals(tabs.getString(R.string.oe_hint), ShadowToast.getTextOfLatestToast());   // no exit hint
        // With no page address configured, a call must add no fragment at all.
        AppCore.getInstance().setSetting("webphoneurl", "");   // no page to load
        call("5551234");
        assertEquals(0, screens());
    }

    private int screens() {
        int n = 0;
        // Only VideoCallFragment instances count; TabAct's other fragments in the same manager are
        // ignored.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) if (f instanceof VideoCallFragment) n++;
        return n;
    }

    @Test
    public void cameraAndMicrophoneOnlyForThePagesOrigin() {
        VideoCallFragment video = call("5551234");
        // The second origin begins with the page's host text but is another host with another
        // scheme, so a plain prefix check on the address would grant it.
        Request own = new Request("http://127.0.0.1:8765/"), other = new Request("https://127.0.0.1.example.com/");
        shadowOf(video.webView).getWebChromeClient().onPermissionRequest(own);
        shadowOf(video.webView).getWebChromeClient().onPermissionRequest(other);
        // own is asked for both resources, so a full grant records granted, not partly.
        assertEquals("granted", own.answer);
        assertEquals("denied", other.answer);
    }

    @Test
    public void hangupEventClosesTheFragment8sLater() throws InterruptedException {
        VideoCallFragment video = call("5551234");
        VideoCallFragment.JsInterface page = (VideoCallFragment.JsInterface) shadowOf(video.webView).getJavascriptInterface("AndroidWebphoneJsInterface");
        // Run on its own thread and joined, so the event arrives off the main thread and any UI
        // work it causes has to be posted back to the main looper.
        Thread bridge = new Thread(() -> page.jstoandroidEvents("[HANGUP]_")); // the page calls in on the WebView's bridge thread
        bridge.start();
        bridge.join();
        // After 7.9 s of looper time the fragment is still there, and 0.2 s more removes it, so
        // the close fires between 7.9 and 8.1 s after the event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertSame(video, VideoCallFragment.current);
        assertTrue(video.isAdded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(video.isAdded());
    }

    /** A camera + microphone request as the WebView hands it to the page's chrome client. */
    static final class Request extends PermissionRequest {
        final Uri origin;
        /**
         * Stays empty until the chrome client calls grant or deny, so an unanswered request fails
         * both assertions.
         */
        String answer = "";

        Request(String origin) { this.origin = Uri.parse(origin); }

        @Override public Uri getOrigin() { return origin; }

        /**
         * Always both resources, so a grant that returns fewer shows up as partly.
         */
        @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE }; }

        @Override public void grant(String[] resources) { answer = resources.length == 2 ? "granted" : "partly"; }

        @Override public void deny() { answer = "denied"; }
    }
}
