/*
 * Send button of the log viewer's email dialog. It saves a plausible email address, requires a
 * non-empty message, appends any crash log and puts the text in LogViewer.userMessage. Setting
 * LogWriterThread.emailRequested lets the writer thread close the log file and message LogViewer's
 * handler with calledfrom set to ACTION_SendEmail.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.velterel.mizucall.LogViewer;
import com.velterel.mizucall.R;

public final class SendLogClickListener implements android.view.View.OnClickListener {
      public final LogViewer viewer;
      public final android.widget.EditText emailField;
      public final android.widget.EditText messageField;
      public final android.app.AlertDialog dialog;

      public SendLogClickListener(final LogViewer v,final android.widget.EditText email,final android.widget.EditText message,final android.app.AlertDialog d) {
        viewer = v;
        emailField = email;
        messageField = message;
        dialog = d;
      }

      @Override
      public final void onClick(final View v) {
        try {
          String textMessage=emailField.getText().toString().trim();
          if (emailField.getVisibility() == View.VISIBLE && textMessage!=null && textMessage.length() > 0 && textMessage.length()>5 &&
              textMessage.contains("@") && textMessage.contains(".")) {
            AppCore.getInstance().setSetting("email",textMessage);
          }

          textMessage=messageField.getText().toString().trim();
          // An empty message shows a toast and returns before dismiss, so the dialog stays open
          // for another try.
          if (textMessage==null || textMessage.length()<1) {
            String text=viewer.getResources().getString(R.string.err_msg_26);
            android.widget.Toast toast=android.widget.Toast.makeText(LogViewer.instance, text, Toast.LENGTH_LONG);
            toast.setGravity(android.view.Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return;
          }

          String data="";
          if (AppCore.fileExists("wpcrashlog.dat")) {
            String crashLog=AppCore.readCrashLog();
            // Crash text of 2 characters or fewer is left out.
            if (crashLog != null && crashLog.length() > 2) {
              data+="\r\n\r\nwpcrashlog:\r\n" + crashLog + "\r\n\r\n";
            }
          }
          data=(textMessage==null?data:textMessage+data);
          com.velterel.mizucall.LogViewer.userMessage=data;
          // Set after userMessage so the text is already in place when the writer thread acts on
          // the flag.
          LogWriterThread.emailRequested=true;
          dialog.dismiss();
        } catch (Throwable e) { AppCore.getInstance().logException(3,"set onclick for view eeehkkkkkkkkk",e); }
    }
}
