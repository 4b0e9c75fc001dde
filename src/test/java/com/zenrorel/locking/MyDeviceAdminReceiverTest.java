package com.zenrorel.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zenrorel.android.R;

import locking.LockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device administrator's callbacks, delivered by the host as broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceAdminReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName admin = LockManager.adminComponent(context);

    private void deliver(String action) {
        context.sendBroadcast(new Intent(action).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablingTheAdministratorEnforcesTheLock() {
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        shadowOf(policy).setActiveAdmin(admin);
        assertFalse(LockManager.getInstance(context).isActive());

        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertTrue(LockManager.getInstance(context).isActive());

        policy.removeActiveAdmin(admin);
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertFalse(LockManager.getInstance(context).isActive());
    }

    @Test
    public void aDisableRequestReturnsBothWarnings() {
        Bundle[] result = new Bundle[1];
        context.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)
                .setComponent(admin), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        result[0] = getResultExtras(false);
                    }
                }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.device_admin_disabled_warning) + "\n\n"
                + context.getString(R.string.device_admin_disabled_warning_recommendation),
                result[0].getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING).toString());
    }
}
