package com.zenrorel.main;

import accessibility.util.DebugIntent;
import accessibility.util.Logger;
import accessibility.util.SdkUtils;

import accessibility.AccessibilityHelper;

import setup.SetupStatus;

import app.core.AppPrefs;
import app.core.ServerUrls;

import permissions.PermissionStatus;

import vpn.VpnUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;

import com.zenrorel.screenshots.taker.ScreenshotManager;
import com.zenrorel.service.BackgroundService;
import com.zenrorel.service.DeviceWorker;

/**
 * Setup checklist screen. It keeps the server's locked status in sync, then sends a set-up user
 * with missing permissions back to the main activity.
 */
public class PermissionActivity extends BroadcastActivity {

    /**
     * Resetting the timestamp to 0 makes wasRequestedRecently() false until a step is tapped
     * again. Starting from the application context requires FLAG_ACTIVITY_NEW_TASK.
     */
    public static void launch(Context context) {
        lastPermissionRequestTime = 0;
        Intent intent = new DebugIntent(context.getApplicationContext(), PermissionActivity.class);
        intent = intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * The flag is static, and onDestroy resets it to false.
     */
    public static void relaunchSkippingChecks(Context context) {
        skipNavigationChecks = true;
        launch(context);
    }

    private static long lastPermissionRequestTime = 0;

    /**
     * True within one hour (60 * 60 * 1000 = 3,600,000 ms) of the last markPermissionRequested
     * call.
     */
    public static boolean wasRequestedRecently() {
        return System.currentTimeMillis() - lastPermissionRequestTime < 60 * 60 * 1000;
    }

    /**
     * Set in onCreate and cleared one second after onDestroy.
     */
    private static boolean activityAlive = false;
    private static Handler inactiveHandler = null;

    public static boolean isActivityAlive() {
        return activityAlive;
    }

    private static boolean showingOkToUninstallDialog = false;

    public static boolean isShowingOkToUninstallDialog() {
        return showingOkToUninstallDialog;
    }

    /**
     * When true, refreshServerStatus stays on this screen even if permissions are missing.
     */
    private static boolean skipNavigationChecks = false;

    /**
     * Static; set only by markUsageAccessRequested and never cleared here.
     */
    private static boolean usageAccessRequested = false;

    private Button monitorAppsButton;
    private Button usageAccessButton;
    private Button accessibilityButton;
    private Button vpnButton;
    private Button notificationButton;
    private Button retryButton;

    private View monitorAppsRow;
    private View usageAccessRow;
    private View accessibilityRow;
    private View vpnRow;
    private View notificationRow;
    private View serverUpdatingWrapper;
    private ProgressBar progressSpinner;
    private TextView serverUpdatingText;

    /**
     * If the stored locked status differs from the current one, this shows the spinner and pushes
     * a device update. Success runs this check again through ServerCheckRunnable, and failure
     * shows the retry button. Only once they match is the uninstall dialog or navigation
     * considered.
     */
    final void refreshServerStatus() {
        Logger.debug("EAPermission", "updateServerIfNeeded()");

        String lockedStatus = SetupStatus.getLockedStatus(this);

        boolean isServerUpToDate = AppPrefs.getPrefs(PermissionActivity.this).
                getString("server_locked_status", "").
                equals(lockedStatus);

        if (!isServerUpToDate) {
            serverUpdatingWrapper.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
            progressSpinner.setVisibility(View.VISIBLE);
            serverUpdatingText.setText(R.string.updating_server_please_wait);

            // The VPN is restarted only if it is enabled and start_on_boot has not been turned
            // off; start_on_boot defaults to true.
            if (SetupStatus.isVpnEnabled(getApplicationContext())
                    && AppPrefs.getPrefs(PermissionActivity.this).getBoolean("start_on_boot", true)) {
                // reactivate the VPN if necessary
                VpnUtils.start(getApplicationContext());
            }

            // The server needs to be updated
            DeviceWorker.getInstance(this).updateDeviceNow(() -> onServerUpdateSuccess(), () -> postServerUpdateFailure());

        } else if (showingOkToUninstallDialog) {
            // The dialog is shown once. Clearing the flag afterwards lets the next pass take the
            // navigation branch.
            Logger.debug("EAPermission", "updateServerIfNeeded() showingOkToUninstallDialog");

            serverUpdatingWrapper.setVisibility(View.GONE);
            Prompts.showUninstallPrompt(this);
            showingOkToUninstallDialog = false;
        } else {
            Logger.debug("EAPermission", "updateServerIfNeeded() not showingOkToUninstallDialog");

            serverUpdatingWrapper.setVisibility(View.GONE);

            boolean currentUserSetUp = SetupStatus.isCurrentUserSetUp(this);

            if (currentUserSetUp && !skipNavigationChecks
                    && !PermissionStatus.getInstance().allPossiblePermissionsGranted(this)) {
                // Not all permissions are granted, so go to the main activity
                Logger.debug("EAPermission", "updateServerIfNeeded() not allPossiblePermissionsGranted...");

                ZenroRelActivity.launch(PermissionActivity.this);

                // The spinner stays visible and the retry button hidden while the activity
                // finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressSpinner.setVisibility(View.VISIBLE);
                        serverUpdatingWrapper.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.GONE);
                    }
                });

                finish();
            } else {
                Logger.debug("EAPermission", "not navigating to EA activity");
            }
        }
    }

    /**
     * Updates which widgets are visible and clickable and sets the correct
     * text depending on this user's configuration.
     */
    @Override
    protected void refreshUi() {
        // Hide the server update views and the retry button
        serverUpdatingWrapper.setVisibility(View.GONE);
        retryButton.setVisibility(View.INVISIBLE);
        progressSpinner.setVisibility(View.GONE);

        ScreenshotManager.getInstance(this).refreshState();

        // Check and see if things are enabled, and if so mark them as done.
        // A step is only ready once all steps before it are done.
        String installedAppsState;
        // The checks run from the last step back to the first. Each earlier step that isn't done
        // overwrites the later states to not_ready, so this order must stay. For example, missing
        // usage access locks accessibility, VPN and notification even if they are granted.
        String accessibilityState;
        String usageAccessState;
        String notificationState;
        String vpnState;

        if (SdkUtils.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU)) {
            notificationState = SavedStateStore.getInstance(this).notificationPermissionAsked.getValue() ? "done" : "ready";
        } else {
            // Hidden rows still get not_ready, which keeps their buttons disabled.
            notificationRow.setVisibility(View.GONE);
            notificationState = "not_ready";
        }


        if (VpnUtils.isVpnSupported()) {
            vpnState = VpnUtils.isFilteringEnabled(this) ? "done" : "ready";
            // The notification step stays locked until the VPN is active.
            if (!vpnState.equals("done")) {
                notificationState = "not_ready";
            }
        } else {
            vpnRow.setVisibility(View.GONE);
            vpnState = "not_ready";
        }

        // Check if EA's accessibility service is enabled
        if (AccessibilityHelper.getInstance(this).isServiceEnabled(this)) {
            accessibilityState = "done";
        } else {
            accessibilityState = "ready";
            vpnState = "not_ready";
            notificationState = "not_ready";
        }

        if (PermissionStatus.getInstance().isUsageAccessEnabled()) {
            usageAccessState = "done";
        } else {
            if (usageAccessRequested && hasUsageAccessPermission()) {
                Prompts.showSettingsPromptOnce(this);
            }
            usageAccessState = "ready";
            notificationState = "not_ready";
            vpnState = "not_ready";
            accessibilityState = "not_ready";
        }

        // This first step reads a stored flag, not a system check.
        if (AppPrefs.getPrefs(this).getBoolean("granted_installed_apps_permission", false)) {
            installedAppsState = "done";
        } else {
            installedAppsState = "ready";
            notificationState = "not_ready";
            vpnState = "not_ready";
            accessibilityState = "not_ready";
            usageAccessState = "not_ready";
        }

        applyRowState(installedAppsState, monitorAppsRow, monitorAppsButton);

        applyRowState(usageAccessState, usageAccessRow, usageAccessButton);

        applyRowState(accessibilityState, accessibilityRow, accessibilityButton);

        applyRowState(vpnState, vpnRow, vpnButton);

        applyRowState(notificationState, notificationRow, notificationButton);

        // Overrides the disabled state set by applyRowState for done and not_ready. When the
        // service is already enabled, onAccessibilityClicked shows the uninstall prompt.
        accessibilityButton.setEnabled(true);
    }

    /**
     * Applies done / ready / not-ready visual state to a setup row:
     *   - done:      green check icon, "Done" label, no background, full alpha
     *   - ready:     blue button with "Enable" label, full alpha
     *   - not_ready: blue button with "Enable" label, reduced alpha (locked)
     */
    private void applyRowState(String state, View row, Button button) {
        // Any state other than done, ready or not_ready throws, so a misspelled state string
        // crashes refreshUi.
        if (state.equals("done")) {
            button.setText(R.string.done);
            button.setEnabled(false);
            button.setTextColor(getResources().getColor(R.color.permission_done_green_color));
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green_circle_button_48, 0, 0, 0);
            button.setBackground(null);
            row.setAlpha(1f);
        } else {
            button.setText(R.string.enable);
            button.setTextColor(getResources().getColor(R.color.white));
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            button.setBackground(AppCompatResources.getDrawable(this, R.drawable.blue_button));
            if (state.equals("ready")) {
                row.setAlpha(1f);
                button.setEnabled(true);
            } else if (state.equals("not_ready")) {
                row.setAlpha(0.25f);
                button.setEnabled(false);
            } else {
                throw new RuntimeException("Unknown isDone value: " + state);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        monitorAppsRow = findViewById(R.id.row_monitor_apps);
        monitorAppsButton = findViewById(R.id.btn_monitor_apps);
        usageAccessButton = findViewById(R.id.btn_usage_access);

        accessibilityButton = findViewById(R.id.btn_accessibility);

        usageAccessRow = findViewById(R.id.row_usage_access);
        accessibilityRow = findViewById(R.id.row_accessibility);
        vpnRow = findViewById(R.id.row_vpn);
        vpnButton = findViewById(R.id.btn_vpn);
        notificationRow = findViewById(R.id.row_notification);
        notificationButton = findViewById(R.id.btn_notification);
        serverUpdatingWrapper = findViewById(R.id.server_updating_wrapper);
        retryButton = findViewById(R.id.retry_ownership_button);
        progressSpinner = findViewById(R.id.progress_bar_spinner);
        serverUpdatingText = findViewById(R.id.server_updating_textview);

        // Listeners are bound only after every button field has been assigned.
        bindClickListeners();
        setupDefaultScreenshotPermission();

        // A delayed clear from an instance destroyed just before does not apply to this one.
        if (inactiveHandler != null) {
            inactiveHandler.removeCallbacksAndMessages(null);
        }
        // Other components read this through isActivityAlive().
        activityAlive = true;
    }

    private void bindClickListeners() {
        findViewById(R.id.btn_permission_help).setOnClickListener(this::onHelpClicked);
        monitorAppsButton.setOnClickListener(this::onSettingsClicked);
        usageAccessButton.setOnClickListener(this::onUsageAccessClicked);
        usageAccessButton.setOnLongClickListener(this::onUsageAccessLongClicked);
        accessibilityButton.setOnClickListener(this::onAccessibilityClicked);
        vpnButton.setOnClickListener(this::onVpnClicked);
        notificationButton.setOnClickListener(this::onNotificationClicked);
        retryButton.setOnClickListener(this::onRetryClicked);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // reset, to be safe
        skipNavigationChecks = false;

        // Mark the activity as inactive after a short delay
        inactiveHandler = new Handler(Looper.getMainLooper());
        // isActivityAlive() stays true for 1000 ms after destroy. markInactive is static, so it
        // touches no views.
        inactiveHandler.postDelayed(() -> markInactive(), 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 8 matches requestNotificationPermission. A grant, or a denial with no rationale to
            // show, marks the step as asked, and refreshUi then shows it as done. A denial with a
            // rationale shows a dialog to ask again or decline. An empty grantResults leaves the
            // state unchanged.
            case 8: {
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        SavedStateStore.getInstance(this).notificationPermissionAsked.saveValue(true);
                    } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);
                        if (shouldShowRationale) {
                            // Explain why the permission is needed and let the user ask again or decline
                            Prompts.showConfigurableDialog(this,
                                    getString(R.string.notification_permission_required_title),
                                    getString(R.string.notification_permission_required_text),
                                    () -> requestNotificationPermission(),
                                    getString(R.string.not_now),
                                    () -> onNotificationPermissionDeclined(),
                                    getString(R.string.why));
                        } else {
                            SavedStateStore.getInstance(this).notificationPermissionAsked.saveValue(true);
                        }
                    }
                }
                break;
            }
            default:
                // allow super to handle the other permission requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // super.onResume runs refreshUi, which hides the server-update views. This call must come
        // after it so its visibility changes are kept.
        refreshServerStatus();
    }

    @Override
    protected void onLocalBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        // "update_server" must stay in BroadcastActivity.ACTIONS, or it is never delivered;
        // "update_ui" goes to the base class.
        if (action.equals("update_server")) {
            refreshServerStatus();
        } else {
            // allow super to handle the normal actions
            super.onLocalBroadcastReceived(intent);
        }
    }

    private void onNotificationPermissionDeclined() {
        SavedStateStore.getInstance(this).notificationPermissionAsked.saveValue(true);
    }

    /**
     * The request code 8 must match the case in onRequestPermissionsResult.
     */
    private void requestNotificationPermission() {
        PermissionActivity.markPermissionRequested();
        String[] permissions = new String[] {Manifest.permission.POST_NOTIFICATIONS};
        ActivityCompat.requestPermissions(this, permissions, 8);
    }

    /**
     * Relaunching also resets the request timestamp. onResume then runs the server check again.
     */
    private void onRetryClicked(View v) {
        launch(this);
    }

    private void onHelpClicked(View v) {
        String title = getString(R.string.so_sorry);
        String message = getString(R.string.we_are_very_sorry_10);
        Prompts.showMessageWithTitle(this, title, message);
    }

    /**
     * Writes only when the key is absent, so a stored value is never overwritten. On Android 10
     * (Q) nothing is written.
     */
    private void setupDefaultScreenshotPermission() {
        // Except on Android 10, the screenshot permission defaults to granted
        // unless a value has already been stored.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
            SharedPreferences prefs = AppPrefs.getPrefs(this);
            SharedPreferences.Editor editor = prefs.edit();
            if (!prefs.contains("granted_screenshot_permission")) {
                editor.putBoolean("granted_screenshot_permission", true);
                editor.apply();
            } else {
                Logger.debug("EAPermission", "Skipping setup of default because this is a current user");
            }
        }
    }

    private void onSettingsClicked(View v) {
        Prompts.showSettingsPromptOnUiThread(this);
    }

    private static void markInactive() {
        activityAlive = false;
    }

    /**
     * True only on a sideload build running API 33 (TIRAMISU) or later, and only where
     * PermissionStatus reports the permission.
     */
    public static boolean hasUsageAccessPermission() {
        return ServerUrls.isSideloadBuild() && SdkUtils.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU)
                && PermissionStatus.getInstance().hasUsageAccessPermission();
    }

    /**
     * The settings prompt appears only after usage access was requested and
     * hasUsageAccessPermission() holds; otherwise the accessibility prompt appears.
     */
    private void onUsageAccessClicked(View v) {
        if (usageAccessRequested && hasUsageAccessPermission()) {
            Prompts.showSettingsPromptOnce(this);
        } else {
            Prompts.showAccessibilityRequiredPrompt(this);
        }
    }

    /**
     * Returning false leaves the long press unconsumed.
     */
    private boolean onUsageAccessLongClicked(View v) {
        return false;
    }

    /**
     * Reached with the service already enabled because refreshUi keeps this button enabled.
     */
    private void onAccessibilityClicked(View v) {
        markPermissionRequested();

        if (!AccessibilityHelper.getInstance(this).isServiceEnabled(this)) {
            AccessibilityHelper.getInstance(this).openSettings(this);
        } else {
            Prompts.showUninstallPrompt(this);
        }
    }

    public static void markPermissionRequested() {
        lastPermissionRequestTime = System.currentTimeMillis();
    }

    public static void markUsageAccessRequested() {
        usageAccessRequested = true;
    }

    /**
     * The user accepted the permissions of the welcome prompt, which lists the installed apps.
     */
    public static void acceptPermissions(ZenroRelActivity activity) {
        AppPrefs.getPrefs(activity).edit().putBoolean("granted_installed_apps_permission", true).apply();
    }

    public static void markScreenshotsOffered() {
        AppPrefs.getAppPrefs().edit().putBoolean("screenshots_offered", true).apply();
    }

    /**
     * Once screenshots were offered, the accessibility service that takes them is needed at once.
     */
    public static boolean shouldGrantImmediately() {
        return AppPrefs.getAppPrefs().getBoolean("screenshots_offered", false);
    }

    /**
     * Checks the screenshot state again before the user is sent to grant it.
     */
    public static void resetCaptureCheck() {
        ScreenshotManager.getInstance(AppPrefs.getAppContext()).refreshState();
    }

    private void onVpnClicked(View v) {
        markPermissionRequested();
        Prompts.showConfirmDisablePrompt(this);
    }

    private void onNotificationClicked(View v) {
        requestNotificationPermission();
    }

    public static void setShowingOkToUninstallDialog(boolean showing) {
        showingOkToUninstallDialog = showing;
    }

    /**
     * The recheck touches views, so it is posted to the UI thread. It exits the update loop once
     * the stored status matches; otherwise another update starts.
     */
    private void onServerUpdateSuccess() {
        Logger.debug("EAPermission", "updateServerIfNeeded() updateDeviceNow success()");

        sendLocalBroadcast(this, "update_ui");
        if (BackgroundService.isRunning()) {
            BackgroundService.refresh();
        } else {
            BackgroundService.start(this, false);
        }

        runOnUiThread(new ServerCheckRunnable(this));
    }

    /**
     * The failure views are changed on the UI thread. The retry button relaunches the activity.
     */
    private void postServerUpdateFailure() {
        runOnUiThread(() -> showServerUpdateFailure());
    }

    private void showServerUpdateFailure() {
        Logger.debug("EAPermission", "updateServerIfNeeded() updateDeviceNow failure()");

        serverUpdatingWrapper.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.INVISIBLE);
        serverUpdatingText.setText(R.string.we_re_unable_to_reach_our_servers);
    }

}
