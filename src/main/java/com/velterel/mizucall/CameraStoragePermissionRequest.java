/*
 * Runnable that asks Settings.instance for camera access and external-storage read and write in
 * one request, under code 190. CameraMediaPermissionRequest uses the same code for its media-image
 * set.
 */
package com.velterel.mizucall;

import android.Manifest;

import androidx.appcompat.widget.ErrorCodeLog;

import permission.PermissionHelper;
import app.ui.AppCore;

public final class CameraStoragePermissionRequest implements Runnable {
    public CameraStoragePermissionRequest() {
    }

    @Override
    public final void run() {
        try {
            PermissionHelper.requestPermissions(Settings.instance,
                    new String[] {
                            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 190);
        } catch (Throwable inner_e) {
            // Failures of any kind are caught and reported under 190 rather than thrown out of
            // run.
            ErrorCodeLog.report(190, new StringBuilder("request permission inner run: "), AppCore.getInstance(), 2, inner_e);
        }
    }}
