/*
 * Displays the app's log file as a list and offers to mail it. onCreate shows the file at once,
 * then sets LogWriterThread.viewLogRequested so that the writer closes the file and posts to
 * handler, which calls showLog again on the main thread. The send dialog's SendLogClickListener
 * leads in the same way to sendEmail. The static instance field links the static handler to the
 * visible screen and is cleared in onDestroy, so a message that arrives while no screen is open is
 * only logged.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import app.ui.AppCore;
import app.ui.LogWriterThread;
import app.ui.SendLogClickListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the lines of the log file and sends it by e-mail. Both go through LogWriterThread, which closes
 * the file first and then messages handler with "calledfrom" ACTION_ViewLog or ACTION_SendEmail.
 */
public class LogViewer extends MyBaseActivity {

    /**
     * Set in onCreate and read by handler; a newer LogViewer replaces it.
     */
    public static LogViewer instance;
    /** The user's text for the log mail; SendLogClickListener sets it before asking for the file. */
    public static String userMessage = "";
    /**
     * Name of the log file in the app's private files directory, which showLog opens with
     * openFileInput and sendEmail locates with getFileStreamPath.
     */
    public static final String logFileName = "mizudroidlog.dat";

    /**
     * Bound to the main looper, so showLog and sendEmail run on the UI thread whichever thread
     * sends the message.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String calledfrom = msg.getData().getString("calledfrom");
            AppCore.getInstance().log(5, "EVENT, logviewer " + calledfrom + " " + msg.getData().getString("logfileclosed_msg"));
            if (instance == null) return;
            // Any value other than ACTION_SendEmail, including a missing one, reloads the list.
            if ("ACTION_SendEmail".equals(calledfrom)) instance.sendEmail();
            else instance.showLog();
        }
    };

    public ListView logList;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
            AppCore.getInstance().registerActivity(this);
            setContentView(R.layout.log_viewer);
            logList = findViewById(R.id.log_list);
            findViewById(R.id.log_send).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSendDialog();
                }
            });
            // A first reading, which may lack lines the writer has not flushed yet.
            showLog();
            // Shown again once the writer has closed (flushed) the file.
            LogWriterThread.viewLogRequested = true;
            AppCore.getInstance().log(5, "EVENT, logviewer created");
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "logviewer create", e);
        }
    }

    public final void showLog() {
        List<String> lines = new ArrayList<>();
        // Decodes the file as UTF-8 line by line; if opening or reading fails, the lines gathered
        // so far are still shown.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(logFileName), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        } catch (Throwable e) {
            AppCore.getInstance().logException(3, "logviewer read log", e);
        }
        logList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        // Scrolls to the last line so the newest entries are in view.
        logList.setSelection(lines.size() - 1);
    }

    public final void showSendDialog() {
        EditText email = new EditText(this);
        email.setHint(R.string.email);
        // Prefilled with the stored email setting.
        email.setText(AppCore.getInstance().getSetting("email", false));
        EditText message = new EditText(this);
        message.setHint(R.string.log_message_hint);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(message);
        // Both buttons get null listeners here, so Cancel simply dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.menu_send_log).setView(layout)
                .setPositiveButton(R.string.btn_ok, null).setNegativeButton(R.string.btn_cancel, null).create();
        dialog.show();
        // Set after show, so a failed check keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SendLogClickListener(this, email, message, dialog));
    }

    /** Hands the log file and userMessage to a mail app. */
    public final void sendEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
            intent.putExtra(Intent.EXTRA_SUBJECT, AppCore.getInstance().getAppName() + " log");
            intent.putExtra(Intent.EXTRA_TEXT, userMessage);
            // FileProvider turns the private log file into a content URI under the authority
            // package name plus .logprovider, which has to match a provider declared for the app
            // or getUriForFile throws. The read grant flag lets the chosen mail app open that URI.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".logprovider", getFileStreamPath(logFileName)));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lets the user pick which app sends the mail.
            startActivity(Intent.createChooser(intent, getString(R.string.menu_send_log)));
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "logviewer send email", e);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the reference only if a newer LogViewer has not replaced this one in the
        // meantime.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
