/*
 * Handles device administrator events from the system. Granting admin rights makes
 * DeviceAdminHelper enforce its lock, and a request to remove them returns a two-paragraph warning
 * that the system shows before disabling. The other events are only logged or ignored.
 */
package com.zenrorel.locking;

import accessibility.util.Logger;

import app.locking.DeviceAdminHelper;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrorel.android.R;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        Logger.debug("DEVICE_ADMIN_REC", "Device Administrator onDisableRequested()");
        return context.getString(R.string.device_admin_disabled_warning)
                + "\n\n" + context.getString(R.string.device_admin_disabled_warning_recommendation);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Logger.debug("DEVICE_ADMIN_REC", "Device Administrator onDisabled()");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.debug("DEVICE_ADMIN_REC", "Device Administrator onEnabled()");

        // Runs on each grant, so the lock applies as soon as admin rights become active.
        DeviceAdminHelper.getInstance(context).enforceLock();
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {

    }
}
