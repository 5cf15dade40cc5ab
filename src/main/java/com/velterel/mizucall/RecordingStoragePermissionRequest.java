/*
 * Runnable that asks Settings.instance for external-storage read and write in one request under
 * code 16. RecordingMediaPermissionRequest uses the same code for its media set.
 */
package com.velterel.mizucall;

import android.Manifest;

import androidx.appcompat.widget.ErrorCodeLog;

import permission.PermissionHelper;
import app.ui.AppCore;

public final class RecordingStoragePermissionRequest implements Runnable {
    public RecordingStoragePermissionRequest() {
    }

    @Override
    public final void run() {
        try {
            PermissionHelper.requestPermissions(Settings.instance,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 16);
        } catch (Throwable inner_e) {
            // A failure is reported with code 16 and is not thrown out of run.
            ErrorCodeLog.report(16, new StringBuilder("settings call recording request permission inner run: "), AppCore.getInstance(), 2, inner_e);
        }
    }
}
