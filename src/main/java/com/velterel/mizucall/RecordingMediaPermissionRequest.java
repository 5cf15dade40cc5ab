/*
 * Runnable that asks Settings.instance for image, video and audio media reading plus
 * external-storage writing in one request under code 16. RecordingStoragePermissionRequest also
 * uses that code.
 */
package com.velterel.mizucall;

import android.Manifest;

import androidx.appcompat.widget.ErrorCodeLog;

import permission.PermissionHelper;
import app.ui.AppCore;

public final class RecordingMediaPermissionRequest implements Runnable {
    public RecordingMediaPermissionRequest() {
    }

    @Override
    public final void run() {
        try {
            PermissionHelper.requestPermissions(Settings.instance,
                    new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 16);
        } catch (Throwable inner_e) {
            // Any Throwable is caught and reported under the same code 16, so run always returns
            // normally.
            ErrorCodeLog.report(16, new StringBuilder("settings call recording request permission inner run: "), AppCore.getInstance(), 2, inner_e);
        }
    }
}
