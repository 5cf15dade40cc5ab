/*
 * Runnable that shows a long, vertically centred file-sent toast on the FileTransfer screen.
 */
package app.ui;

import android.view.Gravity;
import android.widget.Toast;

import com.velterel.mizucall.FileTransfer;
import com.velterel.mizucall.R;

public final class ShowToastRunnable implements Runnable {
            public final FileTransfer fileTransfer;
            public ShowToastRunnable(FileTransfer fileTransfer) {
                this.fileTransfer=fileTransfer;
            }
            @Override
            public final void run() {
                // The resource lookup sits outside the try, so a failure there is not logged here;
                // Toast.makeText needs a thread with a Looper, such as the UI thread.
                String textmsg=fileTransfer.getResources().getString(R.string.filetransfer_sent);
                try {
                    Toast toast=Toast.makeText(fileTransfer,textmsg,Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
                    toast.show();
                } catch (Throwable t) {
                    AppCore.getInstance().logException(2,"filetransfer ShowToast",t);
                }
            }
        };
