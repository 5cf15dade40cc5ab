/*
 * Sign-up is opened from Settings with a URI template whose upper-case placeholders are filled
 * from the form, and runs against WebApiServer on the loopback address, which is started once for
 * the class. After pressing Create the tests poll the main looper until the answer is handled,
 * then check the account the server recorded, the toast, the settings saved for the new account
 * and whether the screen closed. One test goes on to SmsCodeVerify, trying a wrong code, then
 * taking the right one from an SMS Retriever broadcast. Each test begins with the per-test reset
 * that AccountsTest defines.
 */
package com.velterel.mizucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import app.ui.AppCore;
import webapi.WebApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Sign-up opened from Settings, against the web-API stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * Base URL of the server, used to build every template and check URI below.
     */
    static String api;

    @BeforeClass
    public static void startServer() throws Exception {
        // start(0) returns the port the server listens on, and that port goes into the base URL.
        api = "http://127.0.0.1:" + WebApiServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        WebApiServer.stop();
    }

    @Before
    public void freshProcess() throws Exception {
        // The same reset AccountsTest runs before its tests, so settings and accounts left by an
        // earlier test do not carry over.
        new AccountsTest().freshProcess();
    }

    /** Settings → "create account" → NewUserSignup, with the sign-up URI set to template. */
    static NewUserSignup open(String template) throws Exception {
        // The template is stored URL-encoded, the same way as the SMS check URI below.
        AppCore.getInstance().setSetting("new_user_reg_uri", URLEncoder.encode(api + template, "UTF-8"));
        // SmsCodeVerify fills USERNAME and CODE in this URI when a code is checked.
        AppCore.getInstance().setSetting("smsverify_uri", URLEncoder.encode(api + "/smsverify?user=USERNAME&code=CODE", "UTF-8"));
        Settings s = AccountsTest.settings();
        // The button starts NewUserSignup; the started intent is used to build it so any extras
        // Settings adds reach the screen.
        s.findViewById(R.id.settings_newuser).performClick();
        return Robolectric.buildActivity(NewUserSignup.class, shadowOf(s).getNextStartedActivity()).setup().get();
    }

    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Presses Create and waits until signupHandler has handled the answer. */
    static void create(NewUserSignup n) throws Exception {
        // The progress layout stays visible while the request runs; the loop idles the main looper
        // so the handler's posts run. It gives up after 100 rounds of 100 ms (10 s) without
        // failing, leaving the assertions that follow to fail.
        n.findViewById(R.id.create).performClick();
        for (int i = 0; i < 100 && n.findViewById(R.id.pbar_newuser_layout).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void signupSendsTheFormAndSavesTheNewAccount() throws Exception {
        // Each placeholder is filled from the form field typed below: USERNAME, PASSWORD, EMAIL,
        // NAME and the two forgot-password fields.
        NewUserSignup n = open("/signup?user=USERNAME&pass=PASSWORD&email=EMAIL&name=NAME"
                + "&question=FORGOTPASSWORDQUESTION&answer=FORGOTPASSWORDANSWER");
        type(n, R.id.username, "dave");
        type(n, R.id.password, "pw1234");
        type(n, R.id.email, "dave@example.org");
        type(n, R.id.full_name, "Dave Doe");
        type(n, R.id.forgotpasswordquestion, "First pet?");
        type(n, R.id.forgotpasswordanswer, "Rex");
        create(n);
        WebApiServer.Account a = WebApiServer.accounts.get("dave");
        assertEquals("pw1234", a.pass);
        assertEquals("dave@example.org", a.email);
        assertEquals("Dave Doe", a.name);
        assertEquals("First pet?", a.question);
        assertEquals("Rex", a.answer);
        assertEquals("Account dave created", ShadowToast.getTextOfLatestToast());
        // A successful sign-up saves the new account as the app's SIP account, with the user id
        // the server gave it.
        assertEquals("dave", AppCore.getInstance().getSetting("sipusername", false));
        assertEquals("pw1234", AppCore.getInstance().getSetting("password", false));
        assertEquals("Dave Doe", AppCore.getInstance().getSetting("displayname", false));
        assertEquals(Integer.toString(a.id), AppCore.getInstance().getSetting("userid", false));
        // On success the sign-up screen closes itself.
        assertTrue(n.isFinishing());
    }

    /** Names and an address with spaces reach the server as typed. */
    @Test
    public void namesAndAddressArriveAsTyped() throws Exception {
        // DISPLAYFIELDS picks which form fields are shown. FIRSTNAME%20LASTNAME joins the two
        // names with a space, so "Mary Ann" and "Smith" arrive as "Mary Ann Smith"; the address
        // goes in through the question parameter.
        NewUserSignup n = open("/signup?user=USERNAME&pass=PASSWORD&name=FIRSTNAME%20LASTNAME&question=ADDRESS"
                + "&DISPLAYFIELDS=username,password,firstname,lastname,address");
        type(n, R.id.username, "gina");
        type(n, R.id.password, "pw1234");
        type(n, R.id.first_name, "Mary Ann");
        type(n, R.id.last_name, "Smith");
        type(n, R.id.address, "12 Main St.");
        create(n);
        WebApiServer.Account a = WebApiServer.accounts.get("gina");
        assertEquals("Mary Ann Smith", a.name);
        assertEquals("12 Main St.", a.question);
    }

    /** A sign-up URI with POSTDATA sends the form as the body of a POST. */
    @Test
    public void postDataSignupOverHttp() throws Exception {
        // After POSTDATA= comes the body template, so user=USERNAME is sent as user=hank in the
        // POST body.
        NewUserSignup n = open("/signup?POSTDATA=user=USERNAME");
        type(n, R.id.username, "hank");
        create(n);
        assertTrue(WebApiServer.accounts.containsKey("hank"));
        assertEquals("Account hank created", ShadowToast.getTextOfLatestToast());
        assertTrue(n.isFinishing());
    }

    @Test
    public void takenNameShowsTheServersError() throws Exception {
        // Adding the name to the server's accounts first makes the request fail as taken.
        WebApiServer.Account taken = new WebApiServer.Account();
        taken.user = "erin";
        WebApiServer.accounts.put("erin", taken);
        NewUserSignup n = open("/signup?user=USERNAME&pass=PASSWORD");
        type(n, R.id.username, "erin");
        type(n, R.id.password, "pw1234");
        create(n);
        assertEquals("User name erin is taken", ShadowToast.getTextOfLatestToast());
        // When sign-up fails, the server's message is shown and the form stays open for another
        // try.
        assertFalse(n.isFinishing());
    }

    @Test
    public void smsCodeFromTheBroadcastCompletesTheSignup() throws Exception {
        // With a PHONE placeholder, the server's answer leads on to SmsCodeVerify rather than
        // finishing.
        NewUserSignup n = open("/signup?user=USERNAME&pass=PASSWORD&phone=PHONE");
        type(n, R.id.username, "fred");
        type(n, R.id.password, "pw1234");
        type(n, R.id.phone_number, "+3612345");
        create(n);
        Intent next = shadowOf(n).getNextStartedActivity();
        assertEquals(SmsCodeVerify.class.getName(), next.getComponent().getClassName());
        SmsCodeVerify v = Robolectric.buildActivity(SmsCodeVerify.class, next).setup().get();
        assertEquals(v.getString(R.string.sms_info), ((TextView) v.findViewById(R.id.sms_info)).getText().toString());

        // A wrong code: only the message of the server's answer is shown, the screen stays.
        v.codeField.setText(WebApiServer.lastSmsCode + "9");
        // Appending "9" makes the typed code differ from the one the server last sent.
        v.findViewById(R.id.sms_verify).performClick();
        // The loop polls up to 10 s for the server's answer, running main-looper posts between
        // tries.
        for (int i = 0; i < 100 && !"Wrong code".equals(ShadowToast.getTextOfLatestToast()); i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertFalse(v.isFinishing());

        // The SMS the stand-in sent, as the SMS Retriever hands it in.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: " + WebApiServer.lastSmsCode));
        // Idling delivers the broadcast; the receiver takes the code out of the message text and
        // puts it into codeField.
        ShadowLooper.idleMainLooper();
        assertEquals(WebApiServer.lastSmsCode, v.codeField.getText().toString());

        v.findViewById(R.id.sms_verify).performClick();
        // The loop waits until the screen closes after a correct code, or 10 s at most.
        for (int i = 0; i < 100 && !v.isFinishing(); i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        // The server marks the account verified, and the app saves it as its SIP account.
        assertTrue(WebApiServer.accounts.get("fred").verified);
        assertEquals("fred", AppCore.getInstance().getSetting("sipusername", false));
        assertTrue(v.isFinishing());
    }
}
