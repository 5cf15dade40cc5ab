/*
 * Runnable that asks the Settings.instance screen for the Bluetooth connect permission under
 * request code 17. Any Throwable from that request is reported to ErrorCodeLog under the same
 * code, so run never throws.
 */
package com.velterel.mizucall;

import android.Manifest;

import androidx.appcompat.widget.ErrorCodeLog;

import permission.PermissionHelper;
import app.ui.AppCore;

public final class BluetoothPermissionRequest implements Runnable {
    public BluetoothPermissionRequest() {
    }

    @Override
    public final void run() {
        try {
            PermissionHelper.requestPermissions(Settings.instance, new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT}, 17);
        } catch (Throwable inner_e) {
            ErrorCodeLog.report(17, new StringBuilder("call bluetooth request permission inner run: "), AppCore.getInstance(), 2, inner_e);
        }
    }
}
