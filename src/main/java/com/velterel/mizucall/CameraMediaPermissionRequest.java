/*
 * Runnable that asks Settings.instance for camera access, media-image reading and external-storage
 * writing in one request with code 190.
 */
package com.velterel.mizucall;

import android.Manifest;

import androidx.appcompat.widget.ErrorCodeLog;

import permission.PermissionHelper;
import app.ui.AppCore;

public final class CameraMediaPermissionRequest implements Runnable {
    public CameraMediaPermissionRequest() {
    }

    @Override
    public final void run() {
        try {
            PermissionHelper.requestPermissions(Settings.instance,
                    new String[] {
                            Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 190);
        } catch (Throwable inner_e) {
            // Any Throwable is caught and reported under the same code 190, so the caller of run
            // never sees it.
            ErrorCodeLog.report(190, new StringBuilder("request permission inner run: "), AppCore.getInstance(), 2, inner_e);
        }
    }}
