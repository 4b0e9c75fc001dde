package com.zenrorel.main;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.AppPrefs;
import app.core.ServerUrls;

import com.github.pedrovgs.lynx.LynxActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrorel.android.R;
import com.zenrorel.apps.monitoredapps.AppListActivity;
import com.zenrorel.locking.MyDeviceAdminReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import support.ServerRule;
import support.Wait;

/**
 * Prompts' public dialogs, called from the main screen and answered as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ZenroRelActivity main;

    @Before
    public void startMain() {
        main = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        Wait.until(() -> shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl() != null);
        lastStarted();
        lastService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The latest activity started (Robolectric hands them out newest first), forgetting the rest. */
    private Intent lastStarted() {
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return last;
    }

    private void assertStarted(Class<?> activity) {
        assertEquals(activity.getName(), lastStarted().getComponent().getClassName());
    }

    private void assertSettingsOpened() {
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, lastStarted().getAction());
    }

    private String lastService() {
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            last = i;
        }
        return last == null ? null : last.getAction();
    }

    private SharedPreferences prefs() {
        return AppPrefs.getPrefs(app);
    }

    /** Types the motto, checks the duration and presses the timed-input dialog's OK. */
    private static void submit(AlertDialog dialog, int durationId, String motto) {
        ((EditText) dialog.findViewById(R.id.mottoEditText)).setText(motto);
        ((RadioGroup) dialog.findViewById(R.id.radioButtonGroup)).check(durationId);
        dialog.findViewById(R.id.okButton).performClick();
        idle();
    }

    private static void assertAbout(long expected, long actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 5000);
    }

    @Test
    public void pausePromptPausesTheFilterUntilTheChosenTime() {
        Prompts.showPauseTimePrompt(main);
        AlertDialog dialog = shown();
        TextInputLayout input = dialog.findViewById(R.id.messageInputLayout);
        assertEquals("REASON", input.getHint().toString());
        assertEquals(app.getString(R.string.how_long_to_disable_instructions),
                ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        Button ok = dialog.findViewById(R.id.okButton);
        EditText motto = dialog.findViewById(R.id.mottoEditText);
        assertEquals(View.GONE, ok.getVisibility());
        motto.setText("ab");
        assertEquals(View.GONE, ok.getVisibility());
        motto.setText("abc");
        assertEquals(View.VISIBLE, ok.getVisibility());

        submit(dialog, R.id.for10MinutesButton, "I need it");
        assertAbout(System.currentTimeMillis() + 10 * 60 * 1000, prefs().getLong("vpn_paused_until", 0));
        assertEquals("deactivate_vpn", lastService());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timedInputsHandTheirEndTimeOnAndCancelReturnsToMain() {
        Prompts.showBlockForTimePrompt(main);
        submit(shown(), R.id.for1MinuteButton, "focus");
        assertAbout(System.currentTimeMillis() + 60 * 1000, prefs().getLong("vpn_paused_until", 0));

        Prompts.showScreenshotDurationPrompt(main);
        submit(shown(), R.id.forNowButton, "work");
        assertEquals(0, prefs().getLong("screenshots_paused_until", -1));
        assertEquals(app.getString(R.string.for_now), prefs().getString("screenshots_pause_reason", null));
        assertEquals("work", prefs().getString("screenshots_pause_motto", null));

        Prompts.showAppNamePrompt(main, "com.example.unknown");
        AlertDialog dialog = shown();
        assertEquals(app.getString(R.string.how_long_screenshot_app_instructions),
                ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        submit(dialog, R.id.for2HoursButton, "maps");
        assertAbout(System.currentTimeMillis() + 2 * 60 * 60 * 1000, prefs().getLong("screenshots_paused_until", 0));

        // Cancel, and back, return to the main screen and change nothing.
        Prompts.showPauseTimePrompt(main);
        dialog = shown();
        dialog.findViewById(R.id.cancelButton).performClick();
        assertFalse(dialog.isShowing());
        assertStarted(ZenroRelActivity.class);
        Prompts.showScreenshotDurationPrompt(main);
        shown().cancel();
        idle();
        assertStarted(ZenroRelActivity.class);
    }

    @Test
    public void uninstallWarningAndItsTwoAnswers() {
        Prompts.showUninstallWarningPrompt(main);
        AlertDialog warning = shown();
        assertFalse(shadowOf(warning).isCancelable());
        assertEquals(app.getString(R.string.uninstall_warning_msg1) + "\n\n" + app.getString(R.string.accessibility_permission_warning),
                message(warning));

        // The accessibility service connecting closes it.
        Prompts.onAccessibilityConnected();
        assertFalse(warning.isShowing());

        // Deny leads to the uninstall confirmation; backing out of it shows the warning again.
        Prompts.showUninstallWarningPrompt(main);
        press(shown(), BUTTON_NEGATIVE);
        AlertDialog confirm = shown();
        assertEquals(app.getString(R.string.kind_message_asking_before_uninstall), message(confirm));
        press(confirm, BUTTON_NEUTRAL);
        warning = shown();
        assertEquals(app.getString(R.string.uninstall_warning_title), shadowOf(warning).getTitle().toString());

        // Acknowledge accepts the permissions and opens the accessibility settings.
        press(warning, BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("granted_installed_apps_permission", false));
        assertTrue(PermissionActivity.shouldGrantImmediately());
        assertSettingsOpened();
        assertFalse(warning.isShowing());
    }

    @Test
    public void uninstallPromptNeedsAnActiveSubscription() {
        // Inactive: the admin message, and the attempt in the event log.
        Prompts.showInstallNoticeDialog(main);
        AlertDialog notice = shown();
        assertEquals(app.getString(R.string.install_notice_content, "22-48-534-06-Jun-2025-1742", "google"), message(notice));
        press(notice, BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.lock_admin_required_message), message(shown()));
        assertTrue(app.getSharedPreferences("events", 0).getString("events", "").contains("UNINSTALL_ATTEMPT"));

        // Active: confirmed twice, the final notice shows and the protections are turned off.
        ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);
        DevicePolicyManager policyManager = app.getSystemService(DevicePolicyManager.class);
        shadowOf(policyManager).setActiveAdmin(admin);
        prefs().edit().putBoolean("subscription_is_good", true).putBoolean("lock_enforced", true).commit();
        Prompts.showUninstallPrompt(main);
        AlertDialog prompt = shown();
        assertEquals(app.getString(R.string.uninstall_dialog_message), message(prompt));
        press(prompt, BUTTON_NEUTRAL);
        assertFalse(prompt.isShowing());

        Prompts.showUninstallPrompt(main);
        press(shown(), BUTTON_NEGATIVE);
        press(shown(), BUTTON_NEGATIVE);
        AlertDialog last = shown();
        assertEquals(app.getString(R.string.uninstall_confirm_dialog_title), shadowOf(last).getTitle().toString());
        assertFalse(policyManager.isAdminActive(admin));
        assertFalse(prefs().getBoolean("lock_enforced", true));
        assertEquals("deactivate_vpn", lastService());
    }

    @Test
    public void screenshotPromptsAndTheSetupWizard() {
        Prompts.showScreenshotsActivePrompt(main);
        press(shown(), BUTTON_NEUTRAL);
        assertEquals("https://play.google.com/store/apps/details?id=com.android.chrome", lastStarted().getDataString());

        // Choose a browser: its cancel goes back, its other answer opens the accessibility settings.
        Prompts.showScreenshotsActivePrompt(main);
        press(shown(), BUTTON_POSITIVE);
        AlertDialog choose = shown();
        assertEquals(app.getString(R.string.choose_a_browser_dialog_body), message(choose));
        press(choose, BUTTON_POSITIVE);
        AlertDialog active = shown();
        assertEquals(app.getString(R.string.screenshots_active_dialog_body), message(active));
        press(active, BUTTON_POSITIVE);
        press(shown(), BUTTON_NEGATIVE);
        assertSettingsOpened();

        // OK opens the wizard, whose page explains screenshots.
        Prompts.showScreenshotsActivePrompt(main);
        press(shown(), BUTTON_NEGATIVE);
        AlertDialog wizard = shown();
        WebView page = wizard.findViewById(R.id.instructionsWebView).findViewById(R.id.web_view);
        assertEquals(serverRule.server.getRootUrl() + "/userprofile/screenshot-explainer/" + AppPrefs.getDeviceId(app) + "/",
                shadowOf(page).getLastLoadedUrl());
        assertTrue(prefs().getBoolean("heard_about_screenshots", false));
        wizard.findViewById(R.id.screenshotsButton).performClick();
        idle();
        assertFalse(wizard.isShowing());
        assertTrue(prefs().getBoolean("granted_screenshot_permission", false));
        assertTrue(PermissionActivity.shouldGrantImmediately());
        assertSettingsOpened();

        Prompts.showScreenshotSetupDialog(main);
        shown().findViewById(R.id.accessibilityButton).performClick();
        assertStarted(ZenroRelActivity.class);
    }

    @Test
    public void permissionErrorRetriesOrPauses() {
        Prompts.showPermissionErrorDialog(main, "Capture failed");
        AlertDialog dialog = shown();
        assertEquals("Capture failed", message(dialog));
        press(dialog, BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("granted_screenshot_permission", false));

        Prompts.showPermissionErrorDialog(main, null);
        dialog = shown();
        assertEquals(app.getString(R.string.not_filtering_dialog_body), message(dialog));
        prefs().edit().putBoolean("granted_screenshot_permission", false).commit();
        press(dialog, BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("granted_screenshot_permission", false));

        // Pause: cancelling the timed input asks for the permission again.
        Prompts.showPermissionErrorDialog(main, null);
        press(shown(), BUTTON_NEGATIVE);
        AlertDialog pause = shown();
        prefs().edit().putBoolean("granted_screenshot_permission", false).commit();
        pause.findViewById(R.id.cancelButton).performClick();
        assertTrue(prefs().getBoolean("granted_screenshot_permission", false));
    }

    @Test
    public void slowDownShowsOnlyWithinThreeMinutesOfAnUnlock() {
        Prompts.showRateLimitedPrompt(main);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Unlock without the VPN consent opens the consent screen for request 803.
        Prompts.showUnlockPrompt(main);
        press(shown(), BUTTON_POSITIVE);
        assertEquals(803, shadowOf(main).getNextStartedActivityForResult().requestCode);
        Prompts.showRateLimitedPrompt(main);
        AlertDialog slowDown = shown();
        assertEquals(app.getString(R.string.slow_down_dialog_msg), message(slowDown));
        // Retry shows the welcome prompt, whose answer opens the app list.
        press(slowDown, BUTTON_NEUTRAL);
        AlertDialog welcome = shown();
        assertEquals(app.getString(R.string.new_user_welcome_message), message(welcome));
        press(welcome, BUTTON_POSITIVE);
        assertStarted(AppListActivity.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Prompts.showRateLimitedPrompt(main);
        idle();
        assertFalse(welcome.isShowing());
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());

        // With the consent held, unlock starts the filter.
        ShadowVpnService.setPrepareResult(null);
        Prompts.showUnlockPrompt(main);
        press(shown(), BUTTON_POSITIVE);
        assertEquals("activate_vpn", lastService());
    }

    @Test
    public void confirmDisableAndTheAccessibilityPrompts() {
        Prompts.showConfirmDisablePrompt(main);
        press(shown(), BUTTON_POSITIVE);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lastStarted().getAction());
        Prompts.showConfirmDisablePrompt(main);
        press(shown(), BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.error_filtering_app_msg), message(shown()));

        // Inactive subscription: turning it on opens the plans (no products from the stand-in).
        Prompts.showAccessibilityStatePrompt(main);
        AlertDialog state = shown();
        assertEquals(app.getString(R.string.need_to_restart_the_service), message(state));
        press(state, BUTTON_POSITIVE);
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("Error fetching product detail. No products returned.", lastStarted().getStringExtra("error_message"));
        // Active: uninstall deactivates.
        prefs().edit().putBoolean("subscription_is_good", true).putBoolean("lock_enforced", true).commit();
        Prompts.showAccessibilityStatePrompt(main);
        state = shown();
        assertEquals(app.getString(R.string.change_it_from_settings_to_exit), message(state));
        press(state, BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("lock_enforced", true));
        assertEquals("deactivate_vpn", lastService());

        Prompts.showAccessibilityRequiredPrompt(main);
        AlertDialog required = shown();
        assertEquals(app.getString(R.string.accessibility_permission_warning), message(required));
        press(required, BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.error_filtering_app_msg), message(shown()));
        PermissionActivity.markScreenshotsOffered();
        Prompts.showAccessibilityRequiredPrompt(main);
        required = shown();
        assertEquals(app.getString(R.string.accessibility_permission_warning) + "\n\n"
                + app.getString(R.string.accessibility_permission_immediately_grant), message(required));
        // Samsung first shows how to grant it.
        ShadowBuild.setManufacturer("samsung");
        press(required, BUTTON_POSITIVE);
        AlertDialog samsung = shown();
        assertEquals(app.getString(R.string.screenshot_permission_instructions),
                ((TextView) samsung.findViewById(R.id.alertDialogTextView)).getText().toString());
        press(samsung, BUTTON_POSITIVE);
        assertSettingsOpened();

        Prompts.showAccessibilityMalfunctionPrompt(main);
        AlertDialog malfunction = shown();
        assertFalse(shadowOf(malfunction).isCancelable());
        press(malfunction, BUTTON_POSITIVE);
        assertSettingsOpened();
    }

    @Test
    public void blockActionAndBlockAppDialogs() {
        String[][] cases = {
                {"freebie", app.getString(R.string.unknown_app_title), "An unknown app was let through this once. Next time it will be blocked."},
                {"freebie", "Multiple", "Several apps were let through this once. Next time they will be blocked."},
                {"freebie", "Chat", app.getString(R.string.block_action_free_named_app_dialog_msg_body, "Chat")},
                {"give_warning", "Chat", app.getString(R.string.block_action_give_warning_dialog_msg_body, "Chat")},
                {"alert_ap", "Chat", app.getString(R.string.block_action_alert_ap_dialog_msg_body, "Chat")},
                {"unknown", "Chat", ""}};
        for (String[] c : cases) {
            Prompts.showBlockActionDialog(main, c[0], c[1]);
            AlertDialog dialog = shown();
            assertEquals(c[2], message(dialog));
            press(dialog, BUTTON_POSITIVE);
            assertFalse(dialog.isShowing());
        }
        // Only alert_ap is logged.
        String events = app.getSharedPreferences("events", 0).getString("events", "");
        assertEquals(1, events.split("BYPASS_ATTEMPT_BLOCKED", -1).length - 1);
        assertTrue(events.contains("\"message\":\"" + app.getString(R.string.bypass_attempt_blocked) + "\",\"details\":\"Chat\""));

        Prompts.showBlockAppDialog(main, "com.example.unknown");
        AlertDialog dialog = shown();
        assertEquals(app.getString(R.string.block_messaging_app_received_body), message(dialog));
        press(dialog, BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpLeadsToInstructionsAndSettings() {
        Prompts.showHelpDialog(main);
        AlertDialog help = shown();
        assertFalse(help.getButton(BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
        help.findViewById(R.id.helpTxt).performClick();
        idle();
        assertFalse(help.isShowing());
        AlertDialog instructions = shown();
        assertTrue(((ImageView) instructions.findViewById(R.id.alertDialogImageView)).getDrawable() != null);
        press(instructions, BUTTON_POSITIVE);
        assertSettingsOpened();

        Prompts.showHelpDialog(main);
        shown().findViewById(R.id.timedSettingsTxt).performClick();
        assertSettingsOpened();

        Prompts.showHelpDialog(main);
        shown().findViewById(R.id.feedbackTxt).performClick();
        AlertDialog allApps = shown();
        assertEquals(app.getString(R.string.open_all_apps_settings_title), shadowOf(allApps).getTitle().toString());
        press(allApps, BUTTON_POSITIVE);
        assertEquals("android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS", lastStarted().getAction());
        Prompts.showAllAppsSettingsPrompt(main);
        press(shown(), BUTTON_NEGATIVE);
        assertStarted(ZenroRelActivity.class);
    }

    @Test
    public void feedbackShowsWhenDueOrAlwaysInKioskMode() {
        SharedPreferences feedback = app.getSharedPreferences("feedback_dialog", 0);
        long day = 24 * 60 * 60 * 1000L;
        feedback.edit().putInt("launch_count", 5).putLong("first_launch_time", System.currentTimeMillis() - day).commit();
        Prompts.showFeedbackPrompt(main, false);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The 7th launch over two days: due, until cancelled twice.
        feedback.edit().putLong("first_launch_time", System.currentTimeMillis() - 2 * day).commit();
        for (int i = 0; i < 2; i++) {
            Prompts.showFeedbackPrompt(main, false);
            AlertDialog dialog = shown();
            assertEquals(app.getString(R.string.feedback_dialog_title), shadowOf(dialog).getTitle().toString());
            press(dialog, BUTTON_NEGATIVE);
        }
        AlertDialog cancelled = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Prompts.showFeedbackPrompt(main, false);
        idle();
        assertSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());

        // Kiosk mode always asks; "just started" offers to contact support by e-mail.
        Prompts.showFeedbackPrompt(main, true);
        shadowOf(shown()).clickOnItem(0);
        AlertDialog thanks = shown();
        assertEquals(app.getString(R.string.feedback_dialog_intro), message(thanks));
        press(thanks, BUTTON_POSITIVE);
        Intent mail = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@acmemonitor.example", mail.getData().getSchemeSpecificPart());
        assertTrue(feedback.getBoolean("done", false));
    }

    @Test
    public void videoInstallNoticeErrorAndWebStore() {
        boolean[] closed = {false};
        Prompts.showVideoDialog(main, view -> closed[0] = true);
        AlertDialog video = shown();
        WebView player = video.findViewById(R.id.webview);
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("player.vimeo.com/video/1037900646"));
        video.findViewById(R.id.dismissButton).performClick();
        assertTrue(closed[0]);
        assertFalse(video.isShowing());

        Prompts.showInstallNoticeDialog(main);
        AlertDialog notice = shown();
        press(notice, BUTTON_POSITIVE);
        assertFalse(notice.isShowing());

        Prompts.showErrorPrompt(main, "Broken");
        AlertDialog error = shown();
        assertFalse(error.getButton(BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
        prefs().edit().putBoolean("debug_mode_activated", true).commit();
        Prompts.showErrorPrompt(main, "Broken");
        error = shown();
        assertEquals("View Log", error.getButton(BUTTON_NEUTRAL).getText().toString());
        press(error, BUTTON_NEUTRAL);
        assertStarted(LynxActivity.class);

        Prompts.showOpenWebStorePrompt(main);
        AlertDialog store = shown();
        assertFalse(shadowOf(store).isCancelable());
        press(store, BUTTON_POSITIVE);
        assertEquals("https://chrome.google.com/webstore/detail/acme-monitor-for-chro/EXTENSION_ID", lastStarted().getDataString());
    }

    @Test
    public void changeServerResetsThePreferencesToTheNewRoot() {
        prefs().edit().putBoolean("subscription_is_good", true).commit();
        Prompts.showChangeServerDialog(main);
        assertEquals("You should only do this on a fresh install!", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = shown();
        assertTrue(message(dialog).contains(serverRule.server.getRootUrl()));
        ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:1");
        press(dialog, BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:1", ServerUrls.getRootUrl(app));
        assertEquals(1, prefs().getAll().size());
        Wait.until(() -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lockingPromptOnlyWhenAvailableInactiveAndEligible() {
        assertFalse(Prompts.maybeShowLockingPrompt(main));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
        assertTrue(Prompts.maybeShowLockingPrompt(main));
        AlertDialog dialog = shown();
        assertEquals(app.getString(R.string.user_has_to_restart_the_app), message(dialog));
        press(dialog, BUTTON_NEUTRAL);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lastStarted().getAction());

        ShadowBuild.setModel("GT-I9300");
        assertFalse(Prompts.maybeShowLockingPrompt(main));
        ShadowBuild.setModel("Pixel");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
        prefs().edit().putBoolean("lock_enforced", true).commit();
        assertFalse(Prompts.maybeShowLockingPrompt(main));
    }

    @Test
    public void exerciserReportsItsResult() {
        Prompts.showAccessibilityExercisePrompt(main);
        press(shown(), BUTTON_NEUTRAL);
        assertEquals("Accessibility is off: the exerciser did not start", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneDialogIsTrackedAtATime() {
        Prompts.showMessage(main, "first");
        AlertDialog first = shown();
        Prompts.showMessage(main, "second");
        AlertDialog second = shown();
        assertFalse(first.isShowing());
        // Two shows posted before either ran: the later one replaces the earlier.
        Prompts.showMessage(main, "third");
        Prompts.showMessage(main, "fourth");
        AlertDialog fourth = shown();
        assertEquals("fourth", message(fourth));
        assertFalse(second.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        Prompts.dismissDialog();
        assertFalse(fourth.isShowing());
    }

    @Test
    public void plainDialogsAndTheInstalledAppsPermission() {
        boolean[] ran = {false, false};
        Prompts.showConfigurableDialog(main, "Sure?", "Go on?", () -> ran[0] = true, "Go", () -> ran[1] = true, null);
        AlertDialog dialog = shown();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(app.getString(R.string.button_cancel), dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        press(dialog, BUTTON_NEGATIVE);
        assertTrue(ran[1] && !ran[0]);
        Prompts.showDialog(main, "Sure?", "Go on?", () -> ran[0] = true);
        press(shown(), BUTTON_POSITIVE);
        assertTrue(ran[0]);

        Prompts.showFilteringLostPermissionPrompt(main);
        press(shown(), BUTTON_POSITIVE);
        assertEquals("activate_vpn", lastService());
        Prompts.showLockingDisableFailed(main);
        dialog = shown();
        assertEquals(app.getString(R.string.prevented_disabling_restart), message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());

        Prompts.showSettingsPromptOnUiThread(main);
        press(shown(), BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.error_filtering_app_msg), message(shown()));
        Prompts.showSettingsPromptOnUiThread(main);
        press(shown(), BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("granted_installed_apps_permission", false));
        assertStarted(ZenroRelActivity.class);
    }
}
