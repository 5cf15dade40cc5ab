/*
 * Runnable that asks for read and write access to external storage for the FileTransfer screen. It
 * uses request code 10449, the same code as the media permission request, and failures are only
 * logged.
 */
package app.ui;

import com.velterel.mizucall.FileTransfer;

import permission.PermissionHelper;

public final class StoragePermissionRunnable implements Runnable {

    public final FileTransfer fileTransfer;

    public StoragePermissionRunnable(FileTransfer fileTransfer) {
        this.fileTransfer = fileTransfer;

    }

    @Override
    public final void run() {
        try {
            String[] permissions;

            permissions = new String[2];
            permissions[0] = "android.permission.READ_EXTERNAL_STORAGE";
            permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
            
            PermissionHelper.requestPermissions(fileTransfer,permissions,10449);
            
        } catch (Throwable t) { AppCore.getInstance().logException(2, "filetransfer request permission inner run: " + 10449, t); }
    }

}
