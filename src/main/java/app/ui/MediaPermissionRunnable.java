/*
 * Runnable that asks for the media read permissions and external storage write access on behalf of
 * the FileTransfer screen, logging any failure at level 2.
 */
package app.ui;

import com.velterel.mizucall.FileTransfer;

import permission.PermissionHelper;

public final class MediaPermissionRunnable implements Runnable {

    public final FileTransfer fileTransfer;

    public MediaPermissionRunnable(FileTransfer fileTransfer) {
        this.fileTransfer = fileTransfer;

    }

    @Override
    public final void run() {
        try {
            String[] permissions;

            // Request code 10449 is also used by StoragePermissionRunnable, so a result callback
            // cannot tell the two requests apart by their code.
            permissions = new String[4];
            permissions[0] = "android.permission.READ_MEDIA_IMAGES";
            permissions[1] = "android.permission.READ_MEDIA_VIDEO";
            permissions[2] = "android.permission.READ_MEDIA_AUDIO";
            permissions[3] = "android.permission.WRITE_EXTERNAL_STORAGE";
            
            PermissionHelper.requestPermissions(fileTransfer,permissions,10449);
            
        } catch (Throwable t) { AppCore.getInstance().logException(2, "filetransfer request permission inner run: " + 10449, t); }
    }

}
