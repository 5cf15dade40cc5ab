/*
 * Collects the SMS code, sends it to the server on a background thread and then, on the main
 * thread, either shows the server's error or stores the login. The login fields come from the
 * starting intent's extras. PhoneService.smsVerifyVisible and instance are set while the screen is
 * alive and are both reset in onDestroy.
 */
package com.velterel.mizucall;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import app.ui.AppCore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Second step of a sign-up that the server confirms by SMS. NewUserSignup hands over the login
 * ("username", "password", "smsverify_userid", "smsverify_answer"); the code is typed, or filled in by
 * MySMSBroadcastReceiver, and sent to the setting "smsverify_uri" (URL-encoded, with USERID, USERNAME
 * and CODE replaced). An answer without "error" saves the login as NewUserSignup does without SMS.
 */
public class SmsCodeVerify extends MyBaseActivity {

    /**
     * Points at the open screen; onDestroy clears it only if it still points to this one.
     */
    public static SmsCodeVerify instance;
    public EditText codeField;
    /**
     * Default to empty strings so that the URL replacements and setCredentials never get null when
     * the intent has no extras or lacks a key.
     */
    public String username = "", password = "", userId = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
            AppCore.getInstance().registerActivity(this);
            setContentView(R.layout.sms_code_verify);
            codeField = findViewById(R.id.sms_code);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                username = extras.getString("username", "");
                password = extras.getString("password", "");
                userId = extras.getString("smsverify_userid", "");
                AppCore.getInstance().log(5, "EVENT, smscodeverify sign-up answer: " + extras.getString("smsverify_answer"));
            }
            findViewById(R.id.sms_verify).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    verify();
                }
            });
            findViewById(R.id.sms_cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            // PhoneService counts the app as in use while this is set.
            PhoneService.smsVerifyVisible = true;
            // Starts the SMS Retriever listening; a matching message is delivered by broadcast,
            // not to this screen.
            SmsRetriever.getClient(this).startSmsRetriever();
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "smscodeverify create", e);
        }
    }

    public final void verify() {
        final String code = codeField.getText().toString().trim();
        // An empty code is refused on the spot with the sms_info hint, and no request is made.
        if (code.length() < 1) {
            Toast.makeText(this, R.string.sms_info, Toast.LENGTH_LONG).show();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String answer = "";
                try {
                    // The stored URI is URL-decoded first, then its placeholders are replaced: for
                    // example, ...?u=USERID&c=CODE with userId 42 and code 1234 becomes
                    // ...?u=42&c=1234.
                    String uri = URLDecoder.decode(AppCore.getInstance().getSetting("smsverify_uri", false), "UTF-8").trim()
                            .replace("USERID", userId).replace("USERNAME", username).replace("CODE", code);
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    // Both timeouts are in milliseconds: 12 s to connect and 25 s to read.
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(25000);
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                        // Lines are joined without separators, so the answer becomes one string.
                        for (String line; (line = reader.readLine()) != null; ) answer += line;
                    }
                    connection.disconnect();
                } catch (Throwable e) {
                    // Any failure, including an HTTP error status that makes getInputStream throw,
                    // leaves answer holding whatever was read so far, which is often nothing.
                    AppCore.getInstance().logException(2, "smscodeverify request", e);
                }
                final String result = answer;
                // verified touches views and shows a Toast, so it has to run on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        verified(result);
                    }
                });
            }
        }.start();
    }

    public final void verified(String answer) {
        AppCore.getInstance().log(2, "EVENT, smscodeverify answer: " + answer);
        // An empty answer, such as one from a failed request, counts as a failure, as does any
        // answer that contains error in any letter case.
        if (answer.length() < 1 || answer.toLowerCase().contains("error")) {
            String message = AppCore.extractValue(answer, "message:");
            // The toast prefers the value extracted after message:, then the raw answer, then the
            // sms_info text.
            Toast.makeText(this, message.length() > 0 ? message : answer.length() > 0 ? answer : getString(R.string.sms_info), Toast.LENGTH_LONG).show();
            return;
        }
        AppCore.getInstance().setCredentials(username, password);
        // An open Settings screen is refreshed so its rows show the new login; otherwise leaving
        // it would save its old row values back over the new ones.
        if (Settings.instance != null) Settings.instance.showStoredSettings();
        finish();
    }

    @Override
    public void onDestroy() {
        // Reset here so that PhoneService stops counting the app as in use once this screen is
        // gone.
        PhoneService.smsVerifyVisible = false;
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
