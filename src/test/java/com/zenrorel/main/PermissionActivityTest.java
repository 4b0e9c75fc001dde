package com.zenrorel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import accessibility.util.PrefStore;
import accessibility.util.SdkUtils;

import app.core.AppPrefs;

import com.zenrorel.android.R;
import com.zenrorel.service.BackgroundService;
import com.zenrorel.service.DeviceWorker;
import com.zenrorel.vpn.VpnDnsService;

import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import setup.SetupStatus;
import support.ServerRule;
import support.Wait;

/**
 * The setup checklist screen against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Each row as done, ready or not_ready (from its look), "+" when its button is enabled. */
    private static String rows(PermissionActivity a) {
        int[][] ids = {{R.id.row_monitor_apps, R.id.btn_monitor_apps}, {R.id.row_usage_access, R.id.btn_usage_access},
                {R.id.row_accessibility, R.id.btn_accessibility}, {R.id.row_vpn, R.id.btn_vpn},
                {R.id.row_notification, R.id.btn_notification}};
        StringBuilder s = new StringBuilder();
        for (int[] id : ids) {
            View row = a.findViewById(id[0]);
            Button button = a.findViewById(id[1]);
            s.append(row.getVisibility() != View.VISIBLE ? "gone"
                    : button.getText().toString().equals("Done") ? "done" : row.getAlpha() == 1f ? "ready" : "not_ready");
            s.append(button.isEnabled() ? "+ " : " ");
        }
        return s.toString().trim();
    }

    private static int visibility(PermissionActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String text(PermissionActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void refresh() {
        BroadcastActivity.sendLocalBroadcast(RuntimeEnvironment.getApplication(), "update_ui");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void accessibility(boolean on) {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.zenrorel.android/com.zenrorel.accessibility.MyAccessibilityServiceAdvanced");
    }

    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    /** The filter's running and established flags, which VpnDnsService sets when its tunnel thread starts. */
    private static void vpnRunning(boolean running) throws ReflectiveOperationException {
        java.lang.reflect.Field field = VpnDnsService.class.getDeclaredField("running");
        field.setAccessible(true);
        field.set(null, running);
        SdkUtils.setVpnEstablished(running);
    }

    private void grantMonitorApps() {
        AppPrefs.getAppPrefs().edit().putBoolean("granted_installed_apps_permission", true).commit();
    }

    @Test
    public void syncsTheChangedLockedStatusThenSendsASetUpUserToTheMainScreen() throws Exception {
        DeviceWorkerAccess.createDevice(context);
        // An earlier update holds the worker until released, so the spinner can be seen.
        CountDownLatch release = new CountDownLatch(1);
        Runnable hold = () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        DeviceWorker.getInstance(context).updateDeviceNow(hold, hold);
        Wait.until(() -> AppPrefs.getAppPrefs().contains("server_locked_status"));
        accessibility(true);

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals("ready+ not_ready not_ready+ not_ready not_ready", rows(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.server_updating_wrapper));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progress_bar_spinner));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.retry_ownership_button));
        assertEquals(context.getString(R.string.updating_server_please_wait), text(activity, R.id.server_updating_textview));

        release.countDown();
        Wait.until(activity::isFinishing);
        assertEquals("accessibility=on&vpn=off&lock=off", AppPrefs.getAppPrefs().getString("server_locked_status", null));
        assertTrue(BackgroundService.isRunning());
        assertEquals(ZenroRelActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Relaunched to skip the checks, the screen stays although steps are still missing.
        PermissionActivity.relaunchSkippingChecks(context);
        assertFalse(Robolectric.buildActivity(PermissionActivity.class, nextStarted()).setup().get().isFinishing());
    }

    @Test
    public void eachRowFollowsItsCheckAndAnUndoneStepLocksTheLaterOnes() throws Exception {
        accessibility(true);
        vpnRunning(true);
        SavedStateStore.getInstance(context).notificationPermissionAsked.saveValue(true);
        usageAccess(AppOpsManager.MODE_IGNORED);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals("ready+ not_ready not_ready+ not_ready not_ready", rows(activity));

        grantMonitorApps();
        refresh();
        assertEquals("done ready+ not_ready+ not_ready not_ready", rows(activity));

        usageAccess(AppOpsManager.MODE_ALLOWED);
        refresh();
        assertEquals("done done done+ done done", rows(activity));

        vpnRunning(false);
        refresh();
        assertEquals("done done done+ ready+ not_ready", rows(activity));

        accessibility(false);
        vpnRunning(true);
        refresh();
        assertEquals("done done ready+ not_ready not_ready", rows(activity));

        accessibility(true);
        vpnRunning(false);
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_CONFIG_VPN, true);
        refresh();
        assertEquals("done done done+ gone done", rows(activity));
    }

    @Test
    public void aSetUpUserWithEveryStepDoneStaysOnTheRowsAndTheVpnIsRestarted() throws Exception {
        DeviceWorkerAccess.createDevice(context);
        grantMonitorApps();
        accessibility(true);
        ShadowVpnService.setPrepareResult(null);
        SavedStateStore.getInstance(context).notificationPermissionAsked.saveValue(true);

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals("activate_vpn", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // The worker runs updates in turn: once a later one is done, the screen's update has called back.
        CountDownLatch after = new CountDownLatch(1);
        DeviceWorker.getInstance(context).updateDeviceNow(after::countDown, after::countDown);
        Wait.until(() -> after.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetupStatus.getLockedStatus(context), AppPrefs.getAppPrefs().getString("server_locked_status", null));
        assertEquals(View.GONE, visibility(activity, R.id.server_updating_wrapper));
        assertFalse(activity.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void anUnreachableServerShowsTheRetryButtonWhichRelaunches() throws Exception {
        DeviceWorkerAccess.createDevice(context);
        serverRule.server.stop();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        Wait.until(() -> visibility(activity, R.id.retry_ownership_button) == View.VISIBLE);
        assertEquals(context.getString(R.string.we_re_unable_to_reach_our_servers), text(activity, R.id.server_updating_textview));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.progress_bar_spinner));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.retry_ownership_button).performClick();
        Intent relaunch = nextStarted();
        assertEquals(PermissionActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());
    }

    @Test
    public void theNotificationRequestAndEachOfItsResults() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        PrefStore.BoolPref asked = SavedStateStore.getInstance(context).notificationPermissionAsked;
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        activity.findViewById(R.id.btn_notification).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(8, permissions, new int[0]);
        assertFalse(asked.getValue());
        activity.onRequestPermissionsResult(8, permissions, new int[] {-1});
        assertTrue(asked.getValue());
        asked.saveValue(false);
        activity.onRequestPermissionsResult(8, permissions, new int[] {0});
        assertTrue(asked.getValue());

        // A denial with a rationale asks again; its labels look swapped.
        asked.saveValue(false);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        activity.onRequestPermissionsResult(8, permissions, new int[] {-1});
        AlertDialog rationale = dialog();
        assertEquals(context.getString(R.string.notification_permission_required_title), shadowOf(rationale).getTitle().toString());
        assertFalse(asked.getValue());
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(8, permissions, new int[] {-1});
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(asked.getValue());
    }

    @Test
    public void theButtonsOpenTheirDialogsAndScreens() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        activity.findViewById(R.id.btn_permission_help).performClick();
        assertEquals(context.getString(R.string.so_sorry), shadowOf(dialog()).getTitle().toString());

        activity.findViewById(R.id.btn_monitor_apps).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppPrefs.getAppPrefs().getBoolean("granted_installed_apps_permission", false));
        assertEquals(ZenroRelActivity.class.getName(), nextStarted().getComponent().getClassName());

        activity.findViewById(R.id.btn_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // With the service on, the uninstall prompt: unpaid, only the partner can allow it.
        accessibility(true);
        activity.findViewById(R.id.btn_accessibility).performClick();
        assertEquals(context.getString(R.string.lock_admin_required_message), shadowOf(dialog()).getMessage().toString());
        assertNull(nextStarted());

        activity.findViewById(R.id.btn_vpn).performClick();
        AlertDialog confirm = dialog();
        assertEquals(context.getString(R.string.are_you_sure_dialog_title), shadowOf(confirm).getTitle().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextStarted().getAction());
    }
}
