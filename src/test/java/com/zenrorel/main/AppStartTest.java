package com.zenrorel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.core.AppPrefs;
import app.core.AppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MyApplication's start and the app updates it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SavedStateStore store() {
        return SavedStateStore.getInstance(context);
    }

    @Test
    public void startOfAFreshInstall() {
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(534L, (long) store().lastVersionCode.getValue());
        assertFalse(store().notificationPermissionAsked.getValue());
        assertEquals(1, context.getSharedPreferences("analytics", 0).getLong("power_on_count", 0));
        // Unpaid: restoring purchases through the billing stand-in stores nothing.
        assertNull(AppPrefs.getPrefs(context).getString("device_purchase_token", null));

        // The screen-on receiver marks monitoring inactive while the accessibility service is off.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPrefs.getPrefs(context).getBoolean("monitoring_active", true));
    }

    @Test
    public void upgradeFromBelow487MarksTheNotificationStepAsked() {
        store().lastVersionCode.setValue(480L);
        AppUpdateManager.runAppUpdates();

        assertTrue(store().notificationPermissionAsked.getValue());
        assertEquals(534L, (long) store().lastVersionCode.getValue());
    }

    @Test
    public void anInstallWithoutAVersionButWithAFirstRunIsUpgradedFrom486() {
        context.getSharedPreferences("saved_state_not_backed_up", 0).edit().remove("last_version_code").commit();
        AppPrefs.getAppPrefs().edit().putLong("first_run_timestamp", 1000L).commit();
        AppUpdateManager.runAppUpdates();

        assertTrue(store().notificationPermissionAsked.getValue());
    }

    @Test
    public void upgradeFrom522TurnsScreenshotsOffOnlyForListedDevices() {
        AppPrefs.getAppPrefs().edit().putString("device_id", "dev-9a8b7c6d5e4f40312a1b2c3d4e5f6071")
                .putInt("last_server_api_version", 4).putBoolean("granted_screenshot_permission", true).commit();
        store().lastVersionCode.setValue(522L);
        AppUpdateManager.runAppUpdates();
        assertFalse(AppPrefs.getAppPrefs().getBoolean("granted_screenshot_permission", true));
        assertFalse(store().notificationPermissionAsked.getValue());
    }

    @Test
    public void upgradeFrom523KeepsScreenshotsForOtherDevices() {
        AppPrefs.getAppPrefs().edit().putString("device_id", "dev-not-listed")
                .putInt("last_server_api_version", 4).putBoolean("granted_screenshot_permission", true).commit();
        store().lastVersionCode.setValue(523L);
        AppUpdateManager.runAppUpdates();
        assertTrue(AppPrefs.getAppPrefs().getBoolean("granted_screenshot_permission", false));
    }
}
