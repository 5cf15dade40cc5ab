/*
 * Lets the user pick a file and a destination, then hands both to SendFileRunnable. onCreate fills
 * the destination from the intent, asks for read permission when it is missing, and wires the pick
 * and send buttons. The picker's result arrives in onActivityResult, which copies the content into
 * the cache directory and puts the copy's path into the file field. send then reads both fields,
 * so it sends whatever path the field holds, whether picked or typed.
 */
package com.velterel.mizucall;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.ui.AppCore;
import app.ui.MediaPermissionRunnable;
import app.ui.SendFileRunnable;
import app.ui.ShowToastRunnable;
import app.ui.StoragePermissionRunnable;
import permission.PermissionHelper;

/** Sends a file to a peer through the engine. Extra: destination. A picked document is copied to the cache first. */
public class FileTransfer extends Activity {

    public EditText destinationInput, fileInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().setupTitle(this, "");
            setContentView(R.layout.filetransfer);
            AppCore.setupWindow(this);
            AppCore.getInstance().log(5, "EVENT, filetransfer created");
            destinationInput = findViewById(R.id.destination);
            fileInput = findViewById(R.id.filetransfer_file);
            String destination = getIntent().getStringExtra("destination");
            // Without the extra, the destination field keeps the text the layout gave it.
            if (destination != null) destinationInput.setText(destination);
            // reading the file to send needs media (API 33+) or storage permission
            if (Build.VERSION.SDK_INT >= 33) {
                // The request runnable runs only when the check reports the permission as not
                // granted; the screen carries on either way.
                if (PermissionHelper.checkPermission(this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) new MediaPermissionRunnable(this).run();
            }
            else if (PermissionHelper.checkPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) new StoragePermissionRunnable(this).run();
            findViewById(R.id.filetransfer_pick).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_GET_CONTENT with CATEGORY_OPENABLE returns a content URI that
                    // openInputStream can read, and request code 1 is the value onActivityResult
                    // checks for.
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 1);
                }
            });
            findViewById(R.id.filetransfer_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "create filetransfer", t); }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI leave the file field
        // unchanged.
        if (requestCode != 1 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            Uri uri = data.getData();
            String name = uri.getLastPathSegment() == null ? "file" : new File(uri.getLastPathSegment()).getName();
            File copy = new File(getCacheDir(), name);
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            byte[] buf = new byte[8192];
            // Copies in chunks of up to 8192 bytes until read signals the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            out.close();
            // The field gets the copy's file path rather than the URI, because send checks the
            // path with File.isFile.
            fileInput.setText(copy.getAbsolutePath());
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "filetransfer pick", t); }
    }

    /** Sends off the UI thread, then shows the "file sent" toast on it. */
    public final void send() {
        final String file = fileInput.getText().toString().trim(), destination = destinationInput.getText().toString().trim();
        // An empty field, or a path that is not an existing regular file, ends the send silently
        // with no message.
        if (file.length() < 1 || destination.length() < 1 || !new File(file).isFile()) return;
        AppCore.getInstance().log(5, "EVENT, filetransfer send " + file + " to " + destination);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // SendFileRunnable runs synchronously on this worker thread, so the toast is
                // posted only after it returns.
                new SendFileRunnable(file, destination).run();
                runOnUiThread(new ShowToastRunnable(FileTransfer.this));
            }
        }).start();
    }
}
