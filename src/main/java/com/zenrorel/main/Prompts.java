/*
 * Shows the app's modal prompts (duration pickers for pausing protection or screenshots, uninstall
 * and permission warnings, per-app option editors, help, feedback and video screens) and sends
 * each button to the matching manager, activity or follow-up prompt. Each AlertDialog here is
 * built by createPromptDialog, which first closes whatever dialog is tracked. Most are then handed
 * to showDialogOnMainThread, which posts to the activity's main looper and records the dialog in
 * the shared static currentDialog. Button handlers usually call dismissDialog before acting, so
 * normally only one tracked prompt is open at a time. A few static flags carry state for the life
 * of the process: whether the app list was offered, whether the uninstall warning is up, whether
 * the settings prompt already ran, and a throttle timer for the rate-limit prompt. Several flows
 * chain prompts, such as an uninstall warning whose confirmation reshows the warning when the user
 * backs out.
 */
package com.zenrorel.main;

import accessibility.util.DebugIntent;
import accessibility.util.DeviceNames;
import accessibility.util.Logger;
import accessibility.util.UserMessages;
import accessibility.util.SdkUtils;

import subscription.SubscriptionManager;

import app.core.ServerUrls;
import app.core.ThrottleTimer;
import app.core.AppPrefs;

import vpn.VpnUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.apps.monitoredapps.AppListActivity;
import com.zenrorel.apps.monitoredapps.AppListAdapter;
import com.zenrorel.apps.monitoredapps.AppStateModel;
import com.zenrorel.apps.monitoredapps.SharingStateManager;
import com.zenrorel.ealibrary.util.EAWebView;
import com.zenrorel.screenshots.taker.ScreenshotManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import activation.ActivationManager;
import activation.DebugInfo;
import locking.LockManager;
import device.DeviceChecks;
import accessibility.AccessibilityHelper;
import events.EventReporter;
import feedback.FeedbackConfig;
import feedback.FeedbackDialog;

/**
 * Declared abstract and holding only static members plus a nested callback type, it acts as a
 * static helper and cannot be instantiated itself.
 */
public abstract class Prompts {

    /**
     * The one dialog this class treats as open. showDialogSafely sets it just before show(), and
     * dismissDialog clears it. It is read and written without locking, and createPromptDialog logs
     * when it runs off the main thread.
     */
    private static AlertDialog currentDialog;
    /**
     * Call stack of the thread that asked for the currently tracked dialog, captured in
     * showDialogOnMainThread. It is logged if another dialog is shown while one is still tracked,
     * so both origins can be compared.
     */
    private static String previousDialogStack = null;

    /**
     * Starts true and becomes false only after the user picks the app-list button on the welcome
     * prompt. After that, showWelcomeOnThread skips the prompt and opens the list directly.
     */
    private static boolean appListNotShown = true;
    /**
     * True while the uninstall warning is up. onUninstallWarningDismissed clears it, and
     * onAccessibilityConnected reads it to decide whether to close the tracked dialog.
     */
    private static boolean accessibilityDeadDialogShown;
    /**
     * Shared by showRateLimitedPrompt, which checks it, and onUnlockOk, which restarts it.
     */
    private static final ThrottleTimer dialogThrottle = new ThrottleTimer(3 * 60 * 1000L);  // 3.0 minutes


    /**
     * Asks how long to pause and for a short motto, then passes the absolute end time to
     * VpnUtils.disableUntil. The cancel handler is null, so cancelling only returns to the main
     * activity.
     */
    public static void showPauseTimePrompt(final Activity activity) {
        showTimedInputDialog(
                activity,
                activity.getString(R.string.how_long_to_disable_title),
                activity.getString(R.string.how_long_to_disable_instructions),
                activity.getString(R.string.badge_OK),
                activity.getString(R.string.button_cancel),
                new DurationCallback() {
                    @Override
                    public void onDurationChosen(long endTimeMs, String description, String mottoStr) {
                        VpnUtils.disableUntil(activity, endTimeMs, description, mottoStr);
                    }
                },
                null);
    }


    /**
     * Closes the help dialog before opening activation settings, so the prompt is not left tracked
     * behind the settings screen.
     */
    private static void onTimedSettingsClicked(Activity activity, View view) {
        dismissDialog();
        ActivationManager.openSettings(activity);
    }

    /**
     * Posts an already-built dialog again. The view argument is ignored. It serves as the video
     * dialog's OK handler so the help dialog comes back after the video.
     */
    private static void reshowDialog(Activity activity, AlertDialog dialog, View view) {
        showDialogOnMainThread(activity, dialog);
    }


    /**
     * Same duration picker as the pause prompt, but the result goes to
     * ScreenshotManager.disableUntil instead of the VPN.
     */
    public static void showScreenshotDurationPrompt(final Activity activity) {
        showTimedInputDialog(
                activity,
                activity.getString(R.string.how_long_screenshots_title),
                activity.getString(R.string.how_long_screenshots_instructions),
                activity.getString(2131886273),
                activity.getString(R.string.button_cancel),
                new DurationCallback() {
                    @Override
                    public void onDurationChosen(long endTimeMs, String description, String mottoStr) {
                        ScreenshotManager.getInstance(activity).disableUntil(endTimeMs, description, mottoStr);
                    }
                },
                null);
    }


    /**
     * Uses the same VpnUtils.disableUntil callback as showPauseTimePrompt; only the title and
     * instructions differ.
     */
    public static void showBlockForTimePrompt(final Activity activity) {
        showTimedInputDialog(
                activity,
                activity.getString(R.string.block_certain_hours_dialog_title),
                activity.getString(R.string.block_certain_hours_dialog_instructions),
                activity.getString(R.string.badge_OK),
                activity.getString(R.string.button_cancel),
                new DurationCallback() {
                    @Override
                    public void onDurationChosen(long endTimeMs, String description, String mottoStr) {
                        VpnUtils.disableUntil(activity, endTimeMs, description, mottoStr);
                    }},
                null);
    }


    /**
     * Receives the outcome of showTimedInputDialog: an epoch end time in ms (0 for the immediate
     * choice), the picked button's visible label, and the motto text the user typed.
     */
    public static abstract class DurationCallback {
        public abstract void onDurationChosen(long endTimeMs, String description, String mottoStr);
    }


    /**
     * This dialog requires some text input and a time choice. The title is not shown.
     */
    private static void showTimedInputDialog(
            Activity activity,
            String title,
            String message,
            String okButtonText,
            String cancelText,
            DurationCallback resultCallback,
            Runnable cancelHandler
    ) {
        // createPromptDialog closes any prompt already tracked, so opening this picker replaces
        // whatever was on screen.
        AlertDialog dialog = createPromptDialog(activity);

        // Generate our custom view.
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent; the dialog supplies the container later through setView.
        final View dialogView = inflater.inflate(R.layout.dialog_requires_input, null);

        TextView messageTextView = dialogView.findViewById(R.id.txtMessage);
        RadioGroup buttonsRadioGroup = dialogView.findViewById(R.id.radioButtonGroup);
        RadioButton defaultButton = dialogView.findViewById(R.id.for1MinuteButton);

        TextInputLayout messageInputLayout = dialogView.findViewById(R.id.messageInputLayout);
        // Uppercases the hint using the device locale. requireNonNull throws NullPointerException
        // if the layout gives the input field no hint.
        messageInputLayout.setHint(Objects.requireNonNull(messageInputLayout.getHint()).toString().toUpperCase(Locale.getDefault()));
        TextInputEditText messageInputTextView = dialogView.findViewById(R.id.mottoEditText);
        Button cancelButton = dialogView.findViewById(R.id.cancelButton);
        Button okButton = dialogView.findViewById(R.id.okButton);


        okButton.setText(okButtonText);
        cancelButton.setText(cancelText);
        messageTextView.setText(message);

        // Hide the ok button until the user enters some input.
        SdkUtils.hideView(okButton);

        // The OK button appears once the motto reaches 3 characters and hides again below that.
        // For example, "ab" keeps it hidden, and typing a third letter shows it. Deleting back to
        // 2 characters hides it again.
        messageInputTextView.addTextChangedListener(
                new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    public void afterTextChanged(Editable editable) {
                        boolean mottoHasInput = editable.length() >= 3;
                        if (mottoHasInput) {
                            SdkUtils.showView(okButton);
                        } else {
                            SdkUtils.hideView(okButton);
                        }
                    }
                });

        // All work on submit happens in onDurationSubmitted, which reads the radio group and motto
        // at click time rather than when the dialog was built.
        okButton.setOnClickListener(
                view -> onDurationSubmitted(dialogView, buttonsRadioGroup, messageInputTextView, resultCallback, activity, view));


        // Back or an outside tap only relaunches the main activity. It does not run cancelHandler
        // and does not call dismissDialog, so currentDialog stays set until the next
        // createPromptDialog clears it.
        dialog.setOnCancelListener(dialogInterface -> onTimedInputCancelled(activity, dialogInterface));

        // The explicit cancel button is the only path that runs cancelHandler.
        cancelButton.setOnClickListener(
                view -> onTimedInputCancelClicked(activity, cancelHandler, view));

        dialog.setView(dialogView);
        // Posted rather than shown synchronously, so the dialog appears on a later turn of the
        // main loop.
        showDialogOnMainThread(activity, dialog);
    }

    /**
     * Turns the checked radio button into an absolute end time in epoch ms and reports it with the
     * button's visible label and the motto. Example: with now at 1,000,000 and the 10-minute
     * button checked, endTimeMs is 1,000,000 + 600,000 = 1,600,000.
     */
    private static void onDurationSubmitted(View dialogView, RadioGroup buttonsRadioGroup, TextInputEditText messageInputTextView, DurationCallback resultCallback, Activity activity, View view) {

        String durationLabel = ((RadioButton) dialogView.findViewById(buttonsRadioGroup.getCheckedRadioButtonId()))
                .getText()
                .toString();
        String mottoStr = messageInputTextView.getText().toString();

        long endTimeMs;
        long nowTimeMs = System.currentTimeMillis();

        // Each branch compares the checked id again. The offsets are int products that fit easily,
        // the largest being 2*60*60*1000 = 7,200,000, before being added to the long now.
        if (buttonsRadioGroup.getCheckedRadioButtonId() == R.id.for1MinuteButton) {
            endTimeMs = nowTimeMs + 60 * 1000;
        } else if (buttonsRadioGroup.getCheckedRadioButtonId() == R.id.for10MinutesButton) {
            endTimeMs = nowTimeMs + (10 * 60 * 1000);
        } else if (buttonsRadioGroup.getCheckedRadioButtonId() == R.id.for2HoursButton) {
            endTimeMs = nowTimeMs + (2 * 60 * 60 * 1000);
        } else if (buttonsRadioGroup.getCheckedRadioButtonId() == R.id.forNowButton) {
            // The immediate choice passes 0 instead of a timestamp; the callback's receiver
            // decides what 0 means.
            endTimeMs = 0;
        } else {
            // Any other checked id, such as a radio button added to the layout without a branch
            // here, throws Error and ends the click handler.
            throw new Error("Unhandled id");
        }
        // The callback runs before the dialog is closed, and the "update_ui" broadcast goes out
        // only after the callback has returned.
        resultCallback.onDurationChosen(endTimeMs, durationLabel, mottoStr);
        dismissDialog();

        BroadcastActivity.sendLocalBroadcast(activity, "update_ui");
    }

    /**
     * Cancel by back or outside tap lands here; it returns the user to the main activity with no
     * other side effect.
     */
    private static void onTimedInputCancelled(Activity activity, DialogInterface dialog) {
        ZenroRelActivity.launch(activity);
    }


    /**
     * runOnUiThread runs the work at once when already on the UI thread and otherwise posts it, so
     * callers on any thread can use this.
     */
    public static void showWelcomeOnUiThread(final Activity activity) {
        activity.runOnUiThread(() -> showWelcomeOnThread(activity));
    }


    /**
     * On the first visits it offers the app list with two buttons. Once appListNotShown has gone
     * false, it closes any tracked prompt and opens the list directly.
     */
    private static void showWelcomeOnThread(Activity activity) {
        if (appListNotShown) {
            AlertDialog dialog = createPromptDialog(activity);
            dialog.setTitle(R.string.uninstall_warning_title);
            dialog.setMessage(activity.getString(2131886502));
            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    activity.getString(2131886141),
                    (dialogInterface, which) -> onShowAppListClicked(activity, dialogInterface, which));
            dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    activity.getString(2131886513),
                    (dialogInterface, which) -> onWelcomeDismissed(dialogInterface, which));
            showDialogOnMainThread(activity, dialog);
        } else {
            dismissDialog();
            AppListActivity.launch(activity);
        }
    }

    /**
     * The flag flips only after the list activity is launched, and only on this button. Dismissing
     * the welcome prompt with the other button leaves it true, so the prompt appears again next
     * time.
     */
    private static void onShowAppListClicked(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        AppListActivity.launch(activity);
        appListNotShown = false;
    }

    /**
     * Closes the welcome prompt without touching appListNotShown.
     */
    private static void onWelcomeDismissed(DialogInterface dialog, int which) {
        dismissDialog();
    }


    /**
     * Order: close the picker, return to the main activity, then run the optional handler. For
     * example, onPauseScreenshotsClicked passes a handler that re-requests screenshot permission.
     */
    private static void onTimedInputCancelClicked(Activity activity, Runnable cancelHandler, View view) {
        dismissDialog();
        ZenroRelActivity.launch(activity);
        if (cancelHandler != null) {
            cancelHandler.run();
        }
    }


    /**
     * Lets the user repoint the app at another server URL. The toast warns when a subscription or
     * activation is active, but the dialog is still shown.
     */
    static void showChangeServerDialog(Activity activity) {

        if (SubscriptionManager.getInstance(activity).isActive(activity)
                || ActivationManager.getInstance().isActivated(activity)) {
            UserMessages.toast(activity, "You should only do this on a fresh install!");
        }
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle("Change server");
        dialog.setMessage(
                "THIS WILL RESET ACME MONITOR AND POINT IT AT A NEW SERVER. " +
                        "This also points classifier at that same server. " +
                        "This can be useful for debugging. The " +
                        "current value is:\n" + ServerUrls.getRootUrl(activity) + "\n" +
                        "You can point it at your local development " +
                        "environment, or at a staging server.\n");

        // Prefilled with the current root URL and typed as a URI field, so the keyboard offers
        // URL-friendly keys.
        final EditText input = new EditText(activity);
        input.setText(ServerUrls.getRootUrl(activity));
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        dialog.setView(input);

        dialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        dismissDialog();
                    }
                });

        // Confirming wipes every AppPrefs entry, not just the URL, stores the new root_url, and
        // then ends the process.
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                "CHANGE IT!",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        String serverUrlAndPath = input.getText().toString();

                        SharedPreferences.Editor editor = AppPrefs.getPrefs(activity).edit();
                        // The first apply commits the clear. The second apply writes root_url into
                        // the now-empty store, so the new URL is the only value left.
                        editor.clear();
                        editor.apply();
                        editor.putString("root_url", serverUrlAndPath);
                        editor.apply();

                        UserMessages.toast(activity, "Killing app... You'll need to restart it");
                        // The kill runs on a background thread after a 1 s sleep, which keeps the
                        // main thread free to show the toast before the process ends.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // Interrupted; kill the process anyway.
                                }
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        thread.start();
                    }
                });
        // Shown with show() directly instead of showDialogOnMainThread, so currentDialog does not
        // track it and dismissDialog or a later createPromptDialog will not close it.
        dialog.show();
    }

    /**
     * Shown when the VPN permission has been lost. OK restarts the VPN through VpnUtils.start. The
     * other button only closes the dialog and logs that filtering stays off.
     */
    public static void showFilteringLostPermissionPrompt(final Activity activity) {
        Logger.debug("PROMPTS", "Prompts.showFilteringLostPermissionDialog() called");

        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(activity.getString(R.string.ecobee_lost_permissions_dialog_title));
        dialog.setMessage(activity.getString(R.string.ecobee_lost_permissions_dialog_body));

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.button_ok),
                (dialogInterface, which) -> {
                    dismissDialog();
                    VpnUtils.start(activity);
                    Logger.debug("PROMPTS", "Prompts.showFilteringLostPermissionDialog() Re-granting vpn permission");
                });

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.turnitoff),
                (dialogInterface, which) -> {
                    dismissDialog();
                    Logger.debug("PROMPTS", "Prompts.showFilteringLostPermissionDialog() leave it off");
                });
        showDialogOnMainThread(activity, dialog);
    }


    /**
     * SdkUtils.verify expects ScreenshotManager to be inactive on entry. The three buttons lead to
     * the setup wizard, a store page, or a browser-choice prompt.
     */
    public static void showScreenshotsActivePrompt(final Activity activity) {
        SdkUtils.verify(
                !ScreenshotManager.getInstance(activity).isActive(),
                "Screenshots should not be active when this is called!");

        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(activity.getString(R.string.screenshots_active_dialog_title));
        dialog.setMessage(activity.getString(R.string.screenshots_active_dialog_body));

        // The negative slot carries the OK label and opens the screenshot setup dialog. That
        // dialog's createPromptDialog closes this one, so no dismissDialog is needed here.
        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.ok),
                (dialogInterface, which) -> onSetupScreenshotsClicked(activity, dialogInterface, which));

        dialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.open_chrome_play_store_action),
                (dialogInterface, which) -> openChromeStore(activity, dialogInterface, which));

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.choose_a_browser_button_title),
                (dialogInterface, which) -> showChooseBrowserPrompt(activity, dialogInterface, which));

        showDialogOnMainThread(activity, dialog);
    }

    private static void onSetupScreenshotsClicked(Activity activity, DialogInterface dialog, int which) {
        showScreenshotSetupDialog(activity);
    }

    /**
     * Opens the store listing through ACTION_VIEW. If no activity handles the URL, startActivity
     * throws ActivityNotFoundException, which is not caught here.
     */
    private static void openChromeStore(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
        activity.startActivity(intent);
    }

    /**
     * Sends the user to the uninstall confirmation with a cancel handler that shows the warning
     * again, so backing out of the confirmation returns to the warning instead of leaving the user
     * with no prompt.
     */
    private static void onUninstallWarningDenied(final ZenroRelActivity activity, DialogInterface dialog, int which) {
        showUninstallConfirmDialog(activity, () -> reshowUninstallWarning(activity));
    }

    /**
     * The negative button (proceed label) opens accessibility settings. The positive button
     * (cancel label) goes back to showScreenshotsActivePrompt, so the two prompts can alternate
     * until the user leaves through another button.
     */
    private static void showChooseBrowserPrompt(Activity activity, DialogInterface dialog, int which) {
        AlertDialog browserDialog = createPromptDialog(activity);
        browserDialog.setTitle(activity.getString(R.string.choose_a_browser_dialog_title));
        browserDialog.setMessage(activity.getString(R.string.choose_a_browser_dialog_body));

        // Built with createPromptDialog, so showing it closes the screenshots-active prompt that
        // launched it.
        browserDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.proceed_with_uninstall_button_title),
                (dialogInterface, button) -> onOpenAccessibilitySettingsClicked(activity, dialogInterface, button));

        browserDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.button_cancel),
                (dialogInterface, button) -> onChooseBrowserCancelled(activity, dialogInterface, button));

        showDialogOnMainThread(activity, browserDialog);
    }

    private static void onOpenAccessibilitySettingsClicked(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        AccessibilityHelper.openSettings(activity);
    }

    /**
     * Going back re-runs showScreenshotsActivePrompt, including its verify that screenshots are
     * inactive.
     */
    private static void onChooseBrowserCancelled(final Activity activity, DialogInterface dialog, int which) {
        showScreenshotsActivePrompt(activity);
    }


    /**
     * Reports a screenshot permission problem. A non-null errorMsg gives an error title, that
     * message and a retry button. A null errorMsg gives a generic body and an acknowledge button.
     * Either way the negative button opens the pause-screenshots picker.
     */
    public static void showPermissionErrorDialog(final Activity activity, String errorMsg) {
        AlertDialog dialog = createPromptDialog(activity);

        // Added before the branch because both variants offer it.
        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(2131886273),
                (dialogInterface, which) -> onPauseScreenshotsClicked(activity, dialogInterface, which));

        if (errorMsg != null) {
            dialog.setTitle(activity.getString(R.string.error_filtering_app_title));
            dialog.setMessage(errorMsg);

            // Give the user retry and cancel options.
            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    activity.getString(R.string.retry_available_action_capitalized),
                    (dialogInterface, which) -> onScreenshotRetry(activity, dialogInterface, which));

        } else {
            dialog.setTitle(activity.getString(R.string.not_filtering_dialog_title));
            dialog.setMessage(activity.getString(R.string.not_filtering_dialog_body));

            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    activity.getString(R.string.acknowledge_error_capitalized),
                    (dialogInterface, which) -> onScreenshotErrorAcknowledged(activity, dialogInterface, which));
        }
        showDialogOnMainThread(activity, dialog);
    }

    /**
     * Opens the duration picker for pausing screenshots. Its cancel handler re-requests screenshot
     * permission, so cancelling the pause does not leave permission unrequested.
     */
    private static void onPauseScreenshotsClicked(Activity activity, DialogInterface dialog, int which) {
        showTimedInputDialog(
                activity,
                activity.getString(2131886273),
                activity.getString(2131886347),
                activity.getString(2131886273),
                activity.getString(R.string.button_cancel),
                new DurationCallback() {
                    @Override
                    public void onDurationChosen(long endTimeMs, String description, String mottoStr) {
                        ScreenshotManager.getInstance(activity).disableUntil(endTimeMs, description, mottoStr);
                    }
                },
                () -> onPauseScreenshotsCancelled(activity));
    }


    /**
     * Two string resources joined by a blank line form the body. setCancelable(false) means only
     * the two buttons can close the dialog.
     */
    public static void showUninstallWarningPrompt(final ZenroRelActivity activity) {
        AlertDialog dialog = createPromptDialog(activity);

        dialog.setTitle(R.string.uninstall_warning_title);

        //noinspection StringBufferReplaceableByString
        dialog.setMessage(
                new StringBuilder()
                        .append(activity.getString(R.string.uninstall_warning_msg1))
                        .append("\n\n")
                        .append(activity.getString(R.string.accessibility_permission_warning))
                        .toString());

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.acknowledge_error_capitalized),
                (dialogInterface, which) -> onUninstallWarningAcknowledged(activity, dialogInterface, which));

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(2131886267),
                (dialogInterface, which) -> onUninstallWarningDenied(activity, dialogInterface, which));

        // Runs on every dismissal, whether from dismissDialog, onAccessibilityConnected or the
        // platform closing the dialog after a button press, so the flag cannot stay true after the
        // dialog is gone.
        dialog.setOnDismissListener(dialogInterface -> onUninstallWarningDismissed(dialogInterface));

        dialog.setCancelable(false);
        // Showing is posted, so the flag below becomes true before the dialog is actually visible.
        showDialogOnMainThread(activity, dialog);

        // We should hide this dialog if the accessibility service suddenly appears.
        accessibilityDeadDialogShown = true;
    }


    private static void onUninstallWarningDismissed(DialogInterface dialog) {
        accessibilityDeadDialogShown = false;
    }


    /**
     * Records the permission acceptance and that screenshots were offered before moving the user
     * to the screenshot permission step.
     */
    private static void onUninstallWarningAcknowledged(final ZenroRelActivity activity, DialogInterface dialog, int which) {
        PermissionActivity.acceptPermissions(activity);
        PermissionActivity.markScreenshotsOffered();
        showScreenshotPermissionPrompt(activity);
    }


    /**
     * resetCaptureCheck runs first on both paths. Devices matching the manufacturer and SDK check
     * see an instruction dialog whose button opens settings; all others go straight to
     * ActivationManager.openSettings.
     */
    private static void showScreenshotPermissionPrompt(final Activity activity) {
        PermissionActivity.resetCaptureCheck();

        // Samsung on Android Pie or newer gets manual instructions first.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && SdkUtils.isAtLeastSdk(Build.VERSION_CODES.P)) {

            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.alert_dialog, null);

            TextView messageTextView = dialogView.findViewById(R.id.alertDialogTextView);
            messageTextView.setText(R.string.screenshot_permission_instructions);

            // Created after the view is inflated; createPromptDialog still closes the previous
            // prompt before this one exists.
            AlertDialog dialog = createPromptDialog(activity);
            dialog.setView(dialogView);

            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    activity.getString(2131886352),
                    (dialogInterface, which) -> onScreenshotSettingsOpened(activity, dialogInterface, which));

            showDialogOnMainThread(activity, dialog);
        } else {
            ActivationManager.openSettings(activity);
        }
    }

    private static void onScreenshotSettingsOpened(Activity activity, DialogInterface dialog, int which) {
        ActivationManager.openSettings(activity);
    }


    /**
     * Each requestPermission call passes a distinct reason string, which tells the paths apart
     * wherever ScreenshotManager uses it.
     */
    private static void onScreenshotErrorAcknowledged(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        ScreenshotManager.getInstance(activity).requestPermission("screenshotPermissionDeniedPrompt cancel runnable 1");
    }

    private static void onScreenshotRetry(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        ScreenshotManager.getInstance(activity).requestPermission("screenshotPermissionDeniedPrompt error retrying");
    }



    /**
     * Rate limit warning prompt, with OK button to dismiss it.
     */
    public static void showRateLimitedPrompt(final Activity activity) {
        // Builds and shows the dialog only while dialogThrottle.isWithinInterval() returns true;
        // otherwise the call does nothing. onUnlockOk restarts the same timer.
        if (dialogThrottle.isWithinInterval()) {
            AlertDialog dialog = createPromptDialog(activity);

            dialog.setTitle(activity.getString(R.string.slow_down_dialog_title));
            dialog.setMessage(activity.getString(R.string.slow_down_dialog_msg));

            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    activity.getString(R.string.button_ok),
                    (dialogInterface, which) -> onRateLimitOk(dialogInterface, which));

            // Retry closes the dialog and restarts the welcome flow on the UI thread.
            dialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    activity.getString(R.string.retry_action_capitalized),
                    (dialogInterface, which) -> onRateLimitRetry(activity, dialogInterface, which));

            showDialogOnMainThread(activity, dialog);
        }
    }

    private static void onRateLimitRetry(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        showWelcomeOnUiThread(activity);
    }


    private static void onRateLimitOk(DialogInterface dialog, int which) {
        dismissDialog();
    }


    private static void onOpenSettingsClicked(Activity activity, DialogInterface dialog, int which) {
        ActivationManager.openSettings(activity);
    }

    /**
     * The video's OK handler only dismisses the accessibility prompt object. Unlike
     * onVideoHelpClicked, it does not bring that prompt back afterwards.
     */
    private static void onAccessibilityVideoClicked(Activity activity, AlertDialog dialog, DialogInterface dialogInterface, int which) {
        showVideoDialog(activity, view -> dialog.dismiss());
    }

    /**
     * The handler reposts the same help dialog object, so after the video closes the user returns
     * to the help dialog, not to a newly built one.
     */
    private static void onVideoHelpClicked(Activity activity, AlertDialog dialog, DialogInterface dialogInterface, int which) {
        showVideoDialog(activity, view -> reshowDialog(activity, dialog, view));
    }

    /**
     * Stores granted_installed_apps_permission as true before relaunching the main activity, so
     * code reading that flag on relaunch sees it set.
     */
    private static void onPermissionGranted(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        AppPrefs.getPrefs(activity).edit().putBoolean("granted_installed_apps_permission", true).apply();
        ZenroRelActivity.launch(activity);
    }

    /**
     * Declining does not close anything by itself; showPermissionNeededAlert builds a new prompt
     * whose createPromptDialog replaces this one.
     */
    private static void onPermissionDenied(Activity activity, DialogInterface dialog, int which) {
        showPermissionNeededAlert(activity);
    }

    private static void onMessageOkClicked(DialogInterface dialog, int which) {
        dismissDialog();
    }

    /**
     * An image-only instruction dialog; its single button closes it and opens activation settings.
     */
    public static void showInstructionsPrompt(Activity activity) {
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(2131886326);

        // Generate our custom view.
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        TextView messageTextView = dialogView.findViewById(R.id.alertDialogTextView);
        ImageView messageImageView = dialogView.findViewById(R.id.alertDialogImageView);
        messageImageView.setImageDrawable(activity.getDrawable(2131165348));

        dialog.setView(dialogView);

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(2131886352),
                (dialogInterface, which) -> onInstructionsOkClicked(activity, dialogInterface, which));

        showDialogOnMainThread(activity, dialog);
    }

    private static void onInstructionsOkClicked(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        ActivationManager.openSettings(activity);
    }


    /**
     * Shown with show() directly on the calling thread, so currentDialog does not track it. Its
     * own handlers' dismissDialog calls therefore close whatever other dialog is tracked.
     */
    public static void showAllAppsSettingsPrompt(final Activity activity) {
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(activity.getString(2131886327));

        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        TextView messageTextView = dialogView.findViewById(R.id.alertDialogTextView);
        ImageView messageImageView = dialogView.findViewById(R.id.alertDialogImageView);
        messageImageView.setImageDrawable(activity.getDrawable(2131165303));

        dialog.setView(dialogView);

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(2131886352),
                (dialogInterface, which) -> onOpenAllAppsSettingsClicked(activity, dialogInterface, which));

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(2131886143),
                (dialogInterface, which) -> onAllAppsSettingsSkipped(activity, dialogInterface, which));

        dialog.show();
    }

    /**
     * Launches the main activity first and then the system all-apps settings screen by its action
     * string.
     */
    private static void onOpenAllAppsSettingsClicked(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        ZenroRelActivity.launch(activity);
        activity.startActivity(new Intent("android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS"));
    }

    /**
     * Skipping skips the settings screen but still returns the user to the main activity.
     */
    private static void onAllAppsSettingsSkipped(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        ZenroRelActivity.launch(activity);
    }


    /**
     * The log-in button runs onUnlockOk, which restarts the throttle and makes sure VPN consent
     * exists. Cancel only closes the prompt.
     */
    public static void showUnlockPrompt(final Activity activity) {
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(activity.getString(R.string.enter_your_password_dialog));
        dialog.setMessage(activity.getString(R.string.enter_your_password_dialog_body));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.button_log_in),
                (dialogInterface, which) -> onUnlockOk(activity, dialogInterface, which));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.button_cancel),
                (dialogInterface, which) -> onUnlockCancel(dialogInterface, which));
        showDialogOnMainThread(activity, dialog);
    }

    private static void onUnlockCancel(DialogInterface dialog, int which) {
        dismissDialog();
    }

    /**
     * VpnService.prepare returns an Intent when the user still has to grant VPN consent and null
     * when consent is already held. Without consent, the consent screen starts and its result
     * returns to the activity under request code 803. With consent, the VPN starts at once.
     */
    private static void onUnlockOk(Activity activity, DialogInterface dialog, int which) {
        dialogThrottle.restart();
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            try {
                activity.startActivityForResult(intent, 803);
            } catch (ActivityNotFoundException e) {
                // A device with no activity to handle the consent intent gets a message instead of
                // a crash.
                showMessage(activity, activity.getString(2131886293));
            }
        } else {
            VpnUtils.start(activity);
        }
    }



    /**
     * Cancel leads to the permission-needed alert, and OK starts LockManager.
     */
    public static void showConfirmDisablePrompt(final Activity activity) {
        AlertDialog dialog = createPromptDialog(activity);

        dialog.setTitle(activity.getString(R.string.are_you_sure_dialog_title));

        dialog.setMessage(activity.getString(R.string.uninstall_warning_msg2));

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(2131886352),
                (dialogInterface, which) -> onConfirmDisableOk(activity, dialogInterface, which));

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.button_cancel),
                (dialogInterface, which) -> onConfirmDisableCancel(activity, dialogInterface, which));

        showDialogOnMainThread(activity, dialog);
    }

    private static void onConfirmDisableCancel(Activity activity, DialogInterface dialog, int which) {
        showPermissionNeededAlert(activity);
    }

    /**
     * Does not call dismissDialog. The platform closes an AlertDialog after a button click, and
     * currentDialog is cleared by the next createPromptDialog.
     */
    private static void onConfirmDisableOk(Activity activity, DialogInterface dialog, int which) {
        LockManager.getInstance(activity).start();
    }


    /**
     * An active subscription gets a cancel-or-uninstall dialog. Otherwise the user sees the
     * admin-required message, and the accessibility service is told about the uninstall attempt.
     */
    public static void showUninstallPrompt(final Activity activity) {
        if (SubscriptionManager.getInstance(activity).isActive(activity)) {
            AlertDialog dialog = Prompts.createPromptDialog(activity);
            dialog.setTitle(R.string.uninstall_dialog_title);
            dialog.setMessage(activity.getText(R.string.uninstall_dialog_message));

            dialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    activity.getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                            Logger.info("PROMPTS", "Prompts.showUninstallDialog() uninstall canceled1");
                        }
                    });

            dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    activity.getString(R.string.uninstall_button_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes a null cancel handler, so backing out of the confirmation
                            // only closes it.
                            showUninstallConfirmDialog(activity, null);
                        }
                    });
            Prompts.showDialogOnMainThread(activity, dialog);
        } else {
            Prompts.showAdminRequiredMessage(activity);
            MyAccessibilityServiceAdvanced.notifyUninstallAttempt();
        }
    }


    /**
     * Precondition, checked by assertTrue: the subscription must not be active.
     * showUninstallPrompt calls this only on that branch.
     */
    static void showAdminRequiredMessage(Activity activity) {
        SdkUtils.assertTrue(!SubscriptionManager.getInstance(activity).isActive(activity));
        showMessageResource(activity, 2131886378);
    }


    static void showUnlockMessage(final Activity activity) {
        AlertDialog dialog = Prompts.createPromptDialog(activity);

        dialog.setTitle(2131886644);
        dialog.setMessage(activity.getString(R.string.post_unlock_body));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.acknowledge_alert_capitalized),
                (dialogInterface, which) -> onAcknowledgeClicked(dialogInterface, which));
        Prompts.showDialogOnMainThread(activity, dialog);
    }

    private static void onAcknowledgeClicked(DialogInterface dialog, int which) {
        dismissDialog();
    }


    /**
     * Asks once more before uninstalling; the cancel handler runs when the user backs out.
     */
    private static void showUninstallConfirmDialog(final Activity activity, final Runnable cancelHandler) {
        // On confirm, a notice dialog is built, which closes this one through createPromptDialog,
        // and posted. Then the subscription is deactivated at once, before the notice is actually
        // drawn.
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setMessage(activity.getText(R.string.kind_message_asking_before_uninstall));

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.uninstall_button_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info("PROMPTS", "Prompts.showUninstallDialog() Uninstall confirmed");

                        AlertDialog noticeDialog = createPromptDialog(activity);

                        noticeDialog.setTitle(activity.getString(R.string.uninstall_confirm_dialog_title));

                        noticeDialog.setMessage(activity.getString(R.string.uninstall_confirm));

                        Prompts.showDialogOnMainThread(activity, noticeDialog);
                        SubscriptionManager.getInstance(activity).deactivate(activity);
                    }
                });

        dialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                        if (cancelHandler != null) {
                            cancelHandler.run();
                        }
                    }
                });

        // Back or an outside tap runs the same handler as the cancel button. A button press
        // dismisses the dialog rather than cancelling it, so the handler runs once on either path.
        dialog.setOnCancelListener(dialogInterface -> onUninstallConfirmCancelled(cancelHandler, dialogInterface));
        Prompts.showDialogOnMainThread(activity, dialog);
    }

    private static void onUninstallConfirmCancelled(Runnable cancelHandler, DialogInterface dialog) {
        if (cancelHandler != null) {
            cancelHandler.run();
        }
    }

    /**
     * Message-only prompt with no title and a single OK that just closes it.
     */
    public static void showMessage(Activity activity, String message) {
        showDialog(activity, null, message, null);
    }

    public static void showMessageResource(Activity activity, int messageResId) {
        showMessage(activity, activity.getString(messageResId));
    }

    public static void showMessageWithTitle(Activity activity, String title, String message) {
        showDialog(activity, title, message, null);
    }

    /**
     * With a null runnable, showConfigurableDialog takes its single-button branch, so the caller
     * gets one OK button that only dismisses.
     */
    public static void showDialog(Activity activity, String title, String message, final Runnable runnable) {
        showConfigurableDialog(activity, title, message, runnable, activity.getString(R.string.button_ok), null, null);
    }

    /**
     * A non-null runnable gives OK, which closes the dialog then runs it, and a negative button,
     * which closes the dialog then runs noRunnable if any. A null runnable gives a lone OK that
     * only closes the dialog.
     */
    public static void showConfigurableDialog(Activity activity, String title, String message, final Runnable runnable, String okText, Runnable noRunnable, String cancelText) {
        AlertDialog dialog = Prompts.createPromptDialog(activity);

        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);

        if (runnable != null) {
            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    okText,
                    (dialogInterface, id) -> onPositiveRun(runnable, dialogInterface, id));

            // A null cancelText falls back to the standard cancel label; the label is only used on
            // the two-button branch.
            if (cancelText == null) {
                cancelText = activity.getString(R.string.button_cancel);
            }
            dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    cancelText,
                    (dialogInterface, id) -> onNegativeRun(noRunnable, dialogInterface, id));
        } else {
            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    okText,
                    (dialogInterface, id) -> onMessageOkClicked(dialogInterface, id));
        }
        // Any non-null noRunnable makes the dialog non-cancelable, even on the single-button
        // branch where noRunnable is never run. The user then has to press a button.
        if (noRunnable != null) {
            dialog.setCancelable(false);
        }

        Prompts.showDialogOnMainThread(activity, dialog);
    }

    private static void onNegativeRun(Runnable noRunnable, DialogInterface dialog, int id) {
        dismissDialog();
        if (noRunnable != null) {
            noRunnable.run();
        }
    }

    /**
     * runnable is not null-checked here, because this handler is only attached when
     * showConfigurableDialog saw a non-null runnable.
     */
    private static void onPositiveRun(Runnable runnable, DialogInterface dialog, int id) {
        dismissDialog();
        runnable.run();
    }

    /**
     * Closes the tracked dialog and always clears currentDialog afterwards, even when the dismiss
     * throws. Off the main thread the dismiss is posted and the caller sleeps 100 ms. The posted
     * task closes the dialog that was tracked when it was posted.
     */
    public static void dismissDialog() {
        // Off the main thread the posted task and the clearing below can happen in either order;
        // the 100 ms sleep only makes it likely the dismiss has run first.
        if (currentDialog != null) {
            try {
                if (!SdkUtils.isMainThread()) {
                    // dismiss() has to run on the main thread.
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    // Copied into a local because by the time the posted task runs, currentDialog
                    // may already be null or point at a newer dialog.
                    Dialog dialog = currentDialog;
                    mainThread.post(() -> dismissCurrent(dialog));
                    SystemClock.sleep(100);  // Give it time to actually dismiss the dialog.
                } else {
                    currentDialog.dismiss();
                }
            } catch (Exception e) {
                UserMessages.reportError("Error dismissing dialog! Did you call this from a non-ui thread?! That can happen if you set up a dialog on a non-ui thread", e);
            }
            currentDialog = null;
        }
    }

    /**
     * Null-checks and reports any dismiss failure, so an exception does not escape the posted task
     * into the main loop.
     */
    private static void dismissCurrent(Dialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                UserMessages.reportError("Error dismissing dialog!", e);
            }
        }
    }


    /**
     * Posts to the activity's main looper, so callers on a background thread can use it.
     */
    public static void showLockingDisableFailed(final Activity activity) {
        Logger.info("PROMPTS", "Prompts.lockingDisableUnsuccessful() ");
        Handler mainThread = new Handler(activity.getMainLooper());
        mainThread.post(() -> showMustRestartPrompt(activity));
    }


    /**
     * Runs on the main looper. It does nothing if the activity is finishing, and otherwise shows a
     * non-cancelable notice that only OK closes.
     */
    private static void showMustRestartPrompt(final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }

        AlertDialog dialog = createPromptDialog(activity);
        dialog.setCancelable(false);

        dialog.setMessage(activity.getString(R.string.prevented_disabling_restart));
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.button_ok),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                });
        Prompts.showDialogOnMainThread(activity, dialog);

    }

    /**
     * Shows a plain error with OK. When debug mode is active in AppPrefs, it adds a button that
     * opens the log viewer.
     */
    public static void showErrorPrompt(final Activity activity, String errorMsg) {
        AlertDialog dialog = createPromptDialog(activity);

        dialog.setTitle("Error");
        dialog.setMessage(errorMsg);

        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.button_ok),
                (dialogInterface, which) -> onErrorOkClicked(dialogInterface, which));

        if (AppPrefs.isDebugModeActive(activity)) {
            dialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    "View Log",
                    (dialogInterface, which) -> onViewLogClicked(activity, dialogInterface, which));
        }

        showDialogOnMainThread(activity, dialog);
    }


    /**
     * Closes the error before handing off to AppPrefs.startLynxViewer.
     */
    private static void onViewLogClicked(Activity activity, DialogInterface dialog, int which) {
        dismissDialog();
        AppPrefs.startLynxViewer(activity);
    }

    private static void onErrorOkClicked(DialogInterface dialog, int which) {
        dismissDialog();
    }


    /**
     * The install notice is formatted with two fixed arguments. The negative button leads into
     * showUninstallPrompt, which checks the subscription before offering uninstall.
     */
    public static void showInstallNoticeDialog(final ZenroRelActivity activity) {
        AlertDialog dialog = createPromptDialog(activity);

        dialog.setTitle(R.string.install_notice_dialog_title);
        dialog.setMessage(activity.getString(R.string.install_notice_content, "22-48-534-06-Jun-2025-1742", "google"));
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                });
        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.uninstall_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showUninstallPrompt(activity);
                    }
                });
        showDialogOnMainThread(activity, dialog);
    }



    /**
     * Three link-styled text rows act as buttons; each closes this dialog before opening its
     * target. Sideload builds add a button that plays the setup video and returns here afterwards.
     */
    public static void showHelpDialog(final Activity activity) {
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(R.string.help_dialog_title);

        // Generate our custom view.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_help, null);

        TextView helpBut = dialogView.findViewById(R.id.helpTxt);
        // SdkUtils.formatLink restyles the layout's existing text, so the wording stays in the
        // layout and only its look changes.
        helpBut.setText(SdkUtils.formatLink(helpBut.getText().toString()));
        helpBut.setOnClickListener(view -> onHelpClicked(activity, view));

        TextView feedbackBut = dialogView.findViewById(R.id.feedbackTxt);
        feedbackBut.setText(SdkUtils.formatLink(feedbackBut.getText().toString()));
        // This row is bound to onAppsSettingsClicked, so tapping it opens the all-apps settings
        // prompt.
        feedbackBut.setOnClickListener(view -> onAppsSettingsClicked(activity, view));

        TextView timedSettingsBut = dialogView.findViewById(R.id.timedSettingsTxt);
        timedSettingsBut.setText(SdkUtils.formatLink(timedSettingsBut.getText().toString()));
        timedSettingsBut.setOnClickListener(view -> onTimedSettingsClicked(activity, view));


        dialog.setView(dialogView);
        // Only sideload builds get the wizard button. Its handler passes this same dialog so the
        // video's OK can repost it.
        if (ServerUrls.isSideloadBuild()) {
            dialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    activity.getString(R.string.open_wizard_dialog),
                    (dialogInterface, which) -> onVideoHelpClicked(activity, dialog, dialogInterface, which));
        }
        showDialogOnMainThread(activity, dialog);
    }

    private static void onAppsSettingsClicked(Activity activity, View view) {
        dismissDialog();
        showAllAppsSettingsPrompt(activity);
    }

    private static void onHelpClicked(Activity activity, View view) {
        dismissDialog();
        showInstructionsPrompt(activity);
    }



    //
    // Feedback prompts
    //

    public static void showFeedbackPrompt(final Activity activity, boolean isKiosk) {
        // Sideload builds never show the feedback prompt. Otherwise the email subject and body,
        // with the device id, device name and a fixed build string filled into the body, are built
        // once and shared by the config and the contact action.
        if (ServerUrls.isSideloadBuild()) {
            return;
        }
        String emailSubject = activity.getString(R.string.support_subject);
        String emailBody = activity.getString(
                R.string.feedback_email_body,
                AppPrefs.getDeviceId(activity),
                DeviceNames.getDeviceName(),
                "22-48-534-06-Jun-2025-1742");

        FeedbackConfig feedbackConfig = new FeedbackConfig.Builder(activity)
                .setAppName(activity.getString(R.string.feedback_app_name))
                .setTitle(activity.getString(R.string.feedback_dialog_title))
                .setQuestion(activity.getString(R.string.feedback_questions))
                .setIntro(activity.getString(R.string.feedback_dialog_intro))
                .setThanks(activity.getString(R.string.feedback_dialog_thanks_for_feedback))
                .setNegativeAction(activity.getString(R.string.feedback_dialog_call_to_action_negative))
                .setEmailAction(activity.getString(R.string.feedback_email))
                .setContactMethod(activity.getString(R.string.feedback_dialog_contact_us))
                .setEmailSubject(emailSubject)
                .setEmailBody(emailBody)
                .setJustStartedText(activity.getString(R.string.feedback_dialog_just_started))
                .setWorksGreatText(activity.getString(R.string.feedback_dialog_it_works_great))
                .setGreatWhenWorksText(activity.getString(R.string.feedback_dialog_great_when_it_works))
                .setContactUsText(activity.getString(R.string.feedback_dialog_contact_us))
                .setRecommendText(activity.getString(R.string.feedback_recommend))
                .setOnContact(() -> sendSupportEmail(activity, "support@acmemonitor.example", emailSubject, emailBody))
                .build();

        // The limits passed here (cancel limit 2, days delay 2, launches before prompt 6) are
        // given to FeedbackDialog, which decides when showIfDue actually shows anything.
        FeedbackDialog feedbackDialog = new FeedbackDialog.Builder(activity)
                .setConfig(feedbackConfig)
                .setCancelLimit(2)
                .setDaysDelay(2)
                .setLaunchesBeforePrompt(6)
                .setSupportEmail(true, "support@acmemonitor.example")
                .build();
        // Kiosk mode shows the dialog unconditionally. Otherwise showIfDue applies the limits, and
        // a BadTokenException from a window that is no longer valid is logged instead of crashing.
        if (isKiosk) {
            feedbackDialog.show();
        } else {
            try {
                feedbackDialog.showIfDue();
            } catch (WindowManager.BadTokenException e) {
                Logger.error("PROMPTS", "showAskForFeedback: BadTokenException: " + e.getMessage(), e);
            }
        }
    }

    private static void sendSupportEmail(Activity activity, String emailAddress, String emailSubject, String emailBody) {
        // The contact is recorded before the chooser opens, so it counts even if the user then
        // backs out of the chooser.
        FeedbackDialog.recordContact(activity);

        // Use 'mailto' and 'fromParts' so that only email apps receive this intent
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        activity.startActivity(Intent.createChooser(
                intent,
                activity.getString(R.string.contact_method_name)));
    }


    /**
     * Positive stores the permission flag and relaunches the main activity. Negative leads to the
     * permission-needed alert.
     */
    private static void showPermissionDialog(final Activity activity) {
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(R.string.uninstall_warning_title);
        dialog.setMessage(activity.getString(R.string.kept_until_uninstall_required_body));
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(2131886141),
                (dialogInterface, which) -> onPermissionGranted(activity, dialogInterface, which));

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(2131886267),
                (dialogInterface, which) -> onPermissionDenied(activity, dialogInterface, which));

        showDialogOnMainThread(activity, dialog);
    }


    /**
     * Posts the dialog to the activity's main looper; warns when called from another thread.
     *
     * @param activity
     * @param dialog
     */
    private static void showDialogOnMainThread(final Activity activity, final AlertDialog dialog) {
        // A dialog built off the main thread is only logged here; the show itself is still posted
        // to the main looper below.
        if ( ! Thread.currentThread().equals( Looper.getMainLooper().getThread()) ) {
            Logger.warn("PROMPTS", "Showing a dialog on a non-main thread! This can cause failures later!");
        }

        Handler mainThread = new Handler(activity.getMainLooper());
        // Captured now because the posted task runs on the main thread, where the caller's stack
        // is no longer visible.
        String callingThreadStack = Arrays.toString(Thread.currentThread().getStackTrace());
        mainThread.post(() -> showDialogSafely(activity, dialog, callingThreadStack));
    }

    /**
     * Runs on the main looper. It skips finishing activities, replaces any dialog that became
     * tracked since this one was built, then tracks and shows this one.
     */
    private static void showDialogSafely(Activity activity, AlertDialog dialog, String callingThreadStack) {
        if (activity.isFinishing()) {
            return;
        }

        try {
            // Happens when two prompts are built before either posted show has run. Example: A is
            // created and posted while currentDialog is null. B is then created, and its
            // dismissDialog also sees null. A's task sets currentDialog to A. B's task then finds
            // A tracked, logs both stacks, closes A and shows B.
            if ( currentDialog != null ) {
                Logger.wtf("PROMPTS", "There was already a visible progressDialog! How did that happen?!?! " +
                        "Here is the stack trace of when the previous alertdialog was created:\n" +
                        previousDialogStack + "[END PREVIOUS STACK TRACE]\n\n", new Error());
                dismissDialog();
            }


            // currentDialog is assigned before show(). If show() throws BadTokenException, the
            // failed dialog stays tracked and previousDialogStack keeps the older stack.
            currentDialog = dialog;
            dialog.show();
            previousDialogStack = callingThreadStack;
        } catch (WindowManager.BadTokenException e) {
            // Catch this so a bad window token doesn't crash the app.
            Logger.error("PROMPTS", "Could not display the alertDialog. BadTokenException. I added this just to keep our app from crashing, just in case we miss something. How did this happen?!", e);
        }
    }


    /**
     * Dialog describing the current app settings
     *  @param activity
     * @param appState
     * @param listView
     * @param adapter
     */
    public static void showAppOptionsDialog(final Activity activity, final AppStateModel appState, final ListView listView, final AppListAdapter adapter) {

        // Set the app icon on the dialog, with some padding on each side of the icon.
        int sizeInDp = 70;
        // Converts 70 dp to pixels for the current density; at a density of 3.0 this gives 210 px.
        // The cast truncates any fraction.
        int dimensionInPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                sizeInDp,
                activity.getResources().getDisplayMetrics()
        );

        // A fresh Drawable from the mutated icon's constant state takes the setBounds call below,
        // so the icon object held by appState keeps its own bounds.
        Drawable appIcon = appState.getIcon().mutate();
        Drawable.ConstantState state = appIcon.getConstantState();
        appIcon = state.newDrawable();

        // The icon is drawn into a square ARGB bitmap of that size, scaled to fill it.
        Bitmap bitmap = Bitmap.createBitmap(dimensionInPx, dimensionInPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        appIcon.draw(canvas);

        Drawable baseDrawable = new BitmapDrawable(activity.getResources(), bitmap);
        // The inset adds 25 px on every side. For example, a 210 px bitmap becomes a 260 px wide
        // icon with the image centred.
        Drawable drawableWithPadding = new InsetDrawable(baseDrawable, 25); // Padding of 25px.

        AlertDialog dialog = createPromptDialog(activity);
        dialog.setIcon(drawableWithPadding);
        dialog.setTitle(appState.getCustomLabel());

        // Generate our custom view.
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_app_options, null);

        CheckBox showAlertsCheckBox = dialogView.findViewById(R.id.showAlertsCheckBox);
        CheckBox hideWebHistoryCheckBox = dialogView.findViewById(R.id.hideWebHistoryCheckBox);
        CheckBox takeScreenshotCheckBox = dialogView.findViewById(R.id.takeScreenshotCheckbox);
        TextView subscriptionMsgTxt = dialogView.findViewById(R.id.subscriptionMsgTxt);
        final TextView expiredMsgTxt = dialogView.findViewById(R.id.expiredMsgTxt);
        TextView imapMsgTxt = dialogView.findViewById(R.id.imapMsgTxt);
        TextView packageNameTxt = dialogView.findViewById(R.id.packageNameTxt);
        TextView takeScreenshotMsgTxt = dialogView.findViewById(R.id.takeScreenshotMsgTxt);

        packageNameTxt.setText("Package name: " + appState.getPackageName());
        showAlertsCheckBox.setChecked(appState.isMonitored());
        hideWebHistoryCheckBox.setChecked(appState.isFiltered());
        // Mapping from model to UI: monitored sets showAlertsCheckBox, filtered sets
        // hideWebHistoryCheckBox, and blocked sets takeScreenshotCheckBox.
        takeScreenshotCheckBox.setChecked(appState.isBlocked());

        // Sets the initial fade before the listener exists, so the dialog opens with alphas
        // matching the saved blocked state.
        updateCheckBoxAlpha(showAlertsCheckBox, hideWebHistoryCheckBox, takeScreenshotCheckBox);

        // Only the screenshot box has a listener; toggling it dims or restores the other two
        // boxes.
        takeScreenshotCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) ->
                onCheckedChanged(showAlertsCheckBox, hideWebHistoryCheckBox, takeScreenshotCheckBox, compoundButton, isChecked));

        // When filtering is off, the web-history box is relabelled; its checked state and what it
        // saves stay the same.
        if (!VpnUtils.isFilteringEnabled(activity)) {
            hideWebHistoryCheckBox.setText(R.string.do_not_forward_to_ap);
        }

        // The Done button hands the three checkboxes and the adapter to
        // UninstallDialogClickListener, which reads the boxes when clicked rather than when the
        // dialog is built.
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.action_done),
                new UninstallDialogClickListener(appState, activity, hideWebHistoryCheckBox, showAlertsCheckBox, takeScreenshotCheckBox, adapter));

        dialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.button_cancel),
                (dialogInterface, which) -> onAppOptionsCancelled(dialogInterface, which));



        // The first chain picks at most one sharing status message and locks the alerts box for
        // forced-monitored, unmonitorable or ignored packages. Only the default branch leaves it
        // editable and shows the other message.
        try {
            if (SharingStateManager.getInstance(activity).isForceMonitored(appState.getPackageName())) {
                subscriptionMsgTxt.setText(R.string.app_available_to_filter);
                subscriptionMsgTxt.setVisibility(View.VISIBLE);
                imapMsgTxt.setVisibility(View.GONE);
                showAlertsCheckBox.setEnabled(false);
            } else if (SharingStateManager.getInstance(activity).isUnmonitorable(appState.getPackageName())) {
                subscriptionMsgTxt.setText(R.string.screenshot_status_other_user);
                subscriptionMsgTxt.setVisibility(View.VISIBLE);
                imapMsgTxt.setVisibility(View.GONE);
                showAlertsCheckBox.setEnabled(false);
            } else if (SharingStateManager.getInstance(activity).isCompletelyIgnored(appState.getPackageName())) {
                subscriptionMsgTxt.setText(R.string.screenshot_status_webapp);
                subscriptionMsgTxt.setVisibility(View.VISIBLE);
                imapMsgTxt.setVisibility(View.GONE);
                showAlertsCheckBox.setEnabled(false);
            } else {
                subscriptionMsgTxt.setVisibility(View.GONE);
                imapMsgTxt.setVisibility(View.VISIBLE);
                showAlertsCheckBox.setEnabled(true);
            }

            // The filter box is locked for force-filtered or unfilterable packages, each with its
            // own explanation. Otherwise the explanation text is hidden.
            if (SharingStateManager.getInstance(activity).isForceFiltered(appState.getPackageName())) {
                hideWebHistoryCheckBox.setEnabled(false);
                expiredMsgTxt.setText(R.string.app_is_filtered);
                expiredMsgTxt.setVisibility(View.VISIBLE);
            } else if (SharingStateManager.getInstance(activity).isUnfilterable(appState.getPackageName())) {
                hideWebHistoryCheckBox.setEnabled(false);
                expiredMsgTxt.setText(R.string.webfilter_mode_does_not_work_for_packaged_browsers);
                expiredMsgTxt.setVisibility(View.VISIBLE);
            } else {
                expiredMsgTxt.setVisibility(View.GONE);
            }

            // For unmonitorable or ignored packages the screenshot box is disabled and unchecked,
            // overriding the saved blocked state set above. Unchecking it fires its listener,
            // which restores full alpha on the other boxes.
            if (SharingStateManager.getInstance(activity).isUnmonitorableOrIgnored(appState.getPackageName())) {
                takeScreenshotMsgTxt.setText(R.string.changeable_dont_forward_imap);
                takeScreenshotCheckBox.setEnabled(false);
                takeScreenshotCheckBox.setChecked(false);
            }
        } catch (SharingStateManager.DetailsUnavailableException e) {
            // A package missing from SharingStateManager while the prompt is built ends the
            // process with an Error instead of showing a partial dialog.
            throw new Error("Package was not available while showing the prompt. How did this happen?!");
        }

        dialog.setView(dialogView);

        showDialogOnMainThread(activity, dialog);
    }

    private static void onAppOptionsCancelled(DialogInterface dialog, int which) {
        Prompts.dismissDialog();
    }

    /**
     * The alerts and web-history boxes drop to 30% alpha while the screenshot box is checked and
     * return to full opacity otherwise. Their enabled state is not changed.
     */
    private static void updateCheckBoxAlpha(CheckBox showAlertsCheckBox, CheckBox hideWebHistoryCheckBox, CheckBox takeScreenshotCheckBox) {
        if (takeScreenshotCheckBox.isChecked()) {
            showAlertsCheckBox.setAlpha(0.30f);
            hideWebHistoryCheckBox.setAlpha(0.30f);
        } else {
            showAlertsCheckBox.setAlpha(1.0f);
            hideWebHistoryCheckBox.setAlpha(1.0f);
        }
    }

    /**
     * Ignores isChecked and rereads the screenshot box's state, so the same helper serves both the
     * initial setup and later toggles.
     */
    private static void onCheckedChanged(CheckBox showAlertsCheckBox, CheckBox hideWebHistoryCheckBox, CheckBox takeScreenshotCheckBox, CompoundButton compoundButton, boolean isChecked) {
        updateCheckBoxAlpha(showAlertsCheckBox, hideWebHistoryCheckBox, takeScreenshotCheckBox);
    }


    /**
     * Public entry for the Done handler; it only delegates to saveAppOptions with the same
     * arguments.
     */
    public static void onAppOptionsConfirmed(
            AppStateModel appState,
            Activity activity,
            CheckBox hideWebHistoryCheckBox,
            CheckBox showAlertsCheckBox,
            CheckBox takeScreenshotCheckBox,
            AppListAdapter adapter,
            DialogInterface dialog,
            int which)
    {
        saveAppOptions(appState, activity, hideWebHistoryCheckBox, showAlertsCheckBox, takeScreenshotCheckBox, adapter, dialog, which);
    }



    /**
     * Copies the three checkbox states into the model, persists with save, and only then tells the
     * adapter to redraw, so the list rebuilds from the saved values. dialog and which are unused.
     */
    private static void saveAppOptions(
            AppStateModel appState,
            Activity activity,
            CheckBox hideWebHistoryCheckBox,
            CheckBox showAlertsCheckBox,
            CheckBox takeScreenshotCheckBox,
            AppListAdapter adapter,
            DialogInterface dialog,
            int which)
    {
        appState.setFiltered(activity, hideWebHistoryCheckBox.isChecked());
        appState.setMonitored(activity, showAlertsCheckBox.isChecked());
        appState.setBlocked(activity, takeScreenshotCheckBox.isChecked());
        appState.save(activity);

        adapter.notifyDataSetChanged();
    }


    /**
     * Returns the icon resource as is when it is already a BitmapDrawable with a bitmap. Otherwise
     * it rasterises the drawable into a square bitmap of dimensionInPx.
     */
    public static Drawable createDialogIcon(Context context, int dimensionInPx) {
        Resources resources = context.getResources();

        Drawable baseDrawable = ResourcesCompat.getDrawable(resources, 2131689472, null);

        if (baseDrawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) baseDrawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable;
            }
        }

        Bitmap bitmap;
        // A drawable with no intrinsic size, such as a plain color, is drawn into a 1x1 bitmap
        // instead of the requested square.
        if (baseDrawable.getIntrinsicWidth() <= 0 || baseDrawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(dimensionInPx, dimensionInPx, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        baseDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        baseDrawable.draw(canvas);

        return new BitmapDrawable(context.getResources(), bitmap);
    }



    /**
     * Debug-only confirmation. The alert is cancelable, and pressing the button starts the
     * exerciser through DebugInfo and toasts the result string it returns.
     */
    public static void showAccessibilityExercisePrompt(Activity activity) {
        showBasicAlert(activity,
                "Activate Accessibility Exerciser?",
                "To turn it off change the volume a bunch of times fast, or hold the power button 15 seconds to restart the phone, or plug it in to a computer and reinstall the debug build",
                "Fire it up!",
                true,
                new Runnable() {
                    @Override
                    public void run() {
                        String result = DebugInfo.getInstance(activity).startExerciser();
                        UserMessages.toast(activity, result);
                    }
                }
        );
    }


    /**
     * Closes with OK only; the positive handler just dismisses.
     */
    private static void showPermissionNeededAlert(Activity activity) {
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(R.string.uninstall_warning_title);
        dialog.setMessage(activity.getString(R.string.error_filtering_app_msg));
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.button_ok),
                (dialogInterface, which) -> onPermissionNeededOkClicked(dialogInterface, which));
        showDialogOnMainThread(activity, dialog);
    }


    private static void onPermissionNeededOkClicked(DialogInterface dialog, int which) {
        dismissDialog();
    }


    /**
     * Non-cancelable, so the user can leave only through the button, which opens activation
     * settings and does not call dismissDialog.
     */
    public static void showAccessibilityMalfunctionPrompt(final Activity activity) {
        Logger.info("PROMPTS", "Prompts.showAccessibilityMalfunctionedMessage()");

        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(R.string.error_accessibility_dead_title);

        dialog.setMessage(activity.getText(R.string.error_accessibility_not_working));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(2131886534),
                (dialogInterface, which) -> onOpenSettingsClicked(activity, dialogInterface, which));

        dialog.setCancelable(false);
        showDialogOnMainThread(activity, dialog);
    }



    /**
     * Falls back to an error label when the package's name cannot be looked up, so the prompt
     * still opens. The name is formatted into the title argument, and the result goes to
     * ScreenshotManager.disableUntil.
     */
    public static void showAppNamePrompt(final Activity activity, String packageName) {
        String appName;
        try {
            appName = SharingStateManager.getInstance(activity).getAppName(packageName);
        } catch (SharingStateManager.DetailsUnavailableException e) {
            appName = activity.getString(R.string.detected_app_name_error);
        }

        showTimedInputDialog(
                activity,
                activity.getString(R.string.screenshot_app_title, appName),
                activity.getString(R.string.how_long_screenshot_app_instructions),
                activity.getString(2131886273),
                activity.getString(R.string.button_cancel),
                new DurationCallback() {
                    @Override
                    public void onDurationChosen(long endTimeMs, String description, String mottoStr) {
                        ScreenshotManager.getInstance(activity).disableUntil(endTimeMs, description, mottoStr);
                    }

                },
                null);
    }

    private static void onAppBlockOkClicked(DialogInterface dialog, int which) {
        dismissDialog();
    }

    /**
     * The looked-up name, or the raw id when lookup fails, is only logged; the dialog text comes
     * from fixed resources.
     */
    public static void showBlockAppDialog(Activity activity, String appId) {
        String appName;
        try {
            appName = SharingStateManager.getInstance(activity).getAppName(appId);
        } catch (SharingStateManager.DetailsUnavailableException e) {
            Logger.warn("PROMPTS", "Package not available: " + appId);
            appName = appId;
        }

        Logger.info("PROMPTS", "showBlockAppDialog: " + appId + " appName: " + appName);

        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(R.string.block_messaging_app_received);
        dialog.setMessage(activity.getString(R.string.block_messaging_app_received_body));
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.acknowledge_alert_capitalized),
                (dialogInterface, which) -> onAppBlockOkClicked(dialogInterface, which));

        showDialogOnMainThread(activity, dialog);
    }


    /**
     * Chooses the title and body from three known severity strings. "freebie" uses HTML bodies for
     * the unknown-app and multiple-apps cases and plain text otherwise. "give_warning" and
     * "alert_ap" use plain text, and "alert_ap" also reports an event.
     */
    public static void showBlockActionDialog(Activity activity, String blockActionRepeatSeverity, String messageToAp) {

        Logger.info("PROMPTS", "showBlockActionDialog: " + blockActionRepeatSeverity + " messageToAp: " + messageToAp);

        AlertDialog dialog = createPromptDialog(activity);

        String bodyTxt;
        boolean interpretAsHtml = false;
        if (blockActionRepeatSeverity != null && blockActionRepeatSeverity.equals("freebie")) {
            dialog.setTitle(R.string.block_action_free1_dialog_title);
            interpretAsHtml = true;
            // Compares against localized resource strings, so messageToAp must carry the same
            // translated text for these special bodies to be chosen.
            if (messageToAp.equals(activity.getString(R.string.unknown_app_title))) {
                bodyTxt = activity.getString(R.string.block_action_free_freebie_dialog_msg_body);
            } else if (messageToAp.equalsIgnoreCase(activity.getString(R.string.multiple))) {
                bodyTxt = activity.getString(R.string.block_action_free_freebie_dialog_msg_body_multiple);
            } else {
                bodyTxt = activity.getString(2131886203, messageToAp);
                // The per-app freebie body is formatted with messageToAp and shown as plain text,
                // so it is not parsed as HTML.
                interpretAsHtml = false;
            }
        } else if (blockActionRepeatSeverity != null && blockActionRepeatSeverity.equals("give_warning")) {
            dialog.setTitle(R.string.block_action_give_warning_dialog_title);
            bodyTxt = activity.getString(R.string.block_action_give_warning_dialog_msg_body, messageToAp);
        } else if (blockActionRepeatSeverity != null && blockActionRepeatSeverity.equals("alert_ap")) {
            dialog.setTitle(R.string.block_action_alert_ap_dialog_title);
            bodyTxt = activity.getString(R.string.block_action_alert_ap_dialog_msg_body, messageToAp);

            // Recorded as a blocked bypass attempt, with messageToAp and the current time.
            EventReporter.getInstance(activity).reportEvent(
                    EventReporter.EventType.BYPASS_ATTEMPT_BLOCKED,
                    activity.getString(2131886217),
                    messageToAp,
                    null,
                    2,
                    System.currentTimeMillis());

        } else {
            // A null or unknown severity is reported and the dialog still shows, with its default
            // title and an empty body.
            SdkUtils.reportInvalidState("Invalid blockActionRepeatSeverity: " + blockActionRepeatSeverity);
            bodyTxt = "";
        }

        if (! interpretAsHtml) {
            dialog.setMessage(bodyTxt);
        } else {
            // This two-argument form needs API 24.
            Spanned spannedBody = Html.fromHtml(bodyTxt, Html.FROM_HTML_MODE_LEGACY);
            dialog.setMessage(spannedBody);
        }
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.acknowledge_alert_capitalized),
                (dialogInterface, which) -> onBlockOkClicked(dialogInterface, which));
        showDialogOnMainThread(activity, dialog);
    }

    private static void onBlockOkClicked(DialogInterface dialog, int which) {
        dismissDialog();
    }


    /**
     * Shows a caller-supplied view with no buttons; only back or an outside tap closes it.
     */
    public static void showCustomViewDialog(Activity activity, View view, String title) {
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(title);
        dialog.setView(view);
        showDialogOnMainThread(activity, dialog);
    }


    /**
     * Plays the setup video from inline HTML in a WebView. okClickHandler runs before this dialog
     * closes.
     */
    public static void showVideoDialog(
            final Activity activity,
            final View.OnClickListener okClickHandler
    ){
        AlertDialog dialog = Prompts.createPromptDialog(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_webview_viewer, null);

        WebView webView = dialogView.findViewById(R.id.webview);
        Button okButton = dialogView.findViewById(R.id.dismissButton);
        // The dismiss button goes through runAndDismiss, which closes this dialog with dismiss()
        // directly instead of dismissDialog.
        okButton.setOnClickListener(view -> runAndDismiss(okClickHandler, dialog, view));

        WebSettings webSettings = webView.getSettings();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug("PROMPTS", "webView onPageStarted!");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug("PROMPTS", "webView onPageFinished!");

                // Set the height of the WebView to match the contents
                int contentHeight = view.getContentHeight();
                webView.setMinimumHeight(contentHeight);
                webView.invalidate();
            }
        });
        // The embedded player page loads a script, so JavaScript is switched on for this WebView
        // only.
        webSettings.setJavaScriptEnabled(true);

        String html =
                "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"></head><body style='margin:0; pading:0; background-color: black;'>" +
                "<div style=\"padding:222.22% 0 0 0;position:relative;\"><iframe src=\"https://player.vimeo.com/video/1037900646?autoplay=1&amp;badge=0&amp;autopause=0&amp;player_id=0&amp;app_id=58479\" frameborder=\"0\" allow=\"autoplay; fullscreen; picture-in-picture; clipboard-write\" style=\"position:absolute;top:0;left:0;width:100%;height:93%;\" title=\"Acme Monitor sideload instructions\"></iframe></div><script src=\"https://player.vimeo.com/api/player.js\"></script>" +
                "</body></html>";

        // The literal "null" is passed as the base URL string and null as the history URL.
        webView.loadDataWithBaseURL(
                "null",
                html,
                "text/html",
                "UTF-8",
                null);

        dialog.setView(dialogView);

        showDialogOnMainThread(activity, dialog);
    }

    /**
     * Runs the handler first and only then closes the dialog. The dismiss skips dismissDialog, so
     * currentDialog is not cleared here.
     */
    private static void runAndDismiss(
            View.OnClickListener clickHandler,
            final AlertDialog dialog,
            final View view
    ) {
        clickHandler.onClick(view);

        dialog.dismiss();
    }


    /**
     * Non-cancelable, so the only way out is the button that opens the store page. The button does
     * not call dismissDialog.
     */
    static void showOpenWebStorePrompt(final Activity activity) {
        AlertDialog dialog = createPromptDialog(activity);
        dialog.setTitle(activity.getString(2131886305));
        dialog.setMessage(activity.getString(2131886510));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(2131886336), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DebugIntent browserIntent = new DebugIntent(Intent.ACTION_VIEW, Uri.parse("https://chrome.google.com/webstore/detail/acme-monitor-for-chro/EXTENSION_ID"));
                activity.startActivity(browserIntent);
            }
        });
        Prompts.showDialogOnMainThread(activity, dialog);
    }

    /**
     * Closes the tracked dialog when the uninstall warning is marked as showing. dismissDialog
     * closes whichever dialog is tracked at that moment.
     */
    public static void onAccessibilityConnected() {
        if (Prompts.accessibilityDeadDialogShown) {
            Logger.info("PROMPTS", "onAccessibilityConnected: closing the accessibility dead dialog");
            Prompts.dismissDialog();
        }
    }



    /**
     * runOnUiThread runs showPermissionDialog at once on the UI thread or posts it from other
     * threads.
     */
    public static void showSettingsPromptOnUiThread(final Activity activity) {
        activity.runOnUiThread(() -> showPermissionDialog(activity));
    }

    /**
     * Process-wide, so it resets only when the process restarts.
     */
    private static boolean settingsPromptShown = false;

    /**
     * Shows the settings prompt the first time only in this process, since refreshUi asks on every
     * resume.
     */
    public static void showSettingsPromptOnce(final Activity activity) {
        // The flag is set before the dialog is posted, so a second call does nothing even if the
        // first prompt never became visible.
        if (!settingsPromptShown) {
            settingsPromptShown = true;
            showSettingsPromptOnUiThread(activity);
        }
    }

    /**
     * Used as the uninstall confirmation's cancel handler to bring the warning back.
     */
    private static void reshowUninstallWarning(ZenroRelActivity activity) {
        showUninstallWarningPrompt(activity);
    }


    /**
     * Without an active subscription, offers to turn accessibility on and activates the
     * subscription. With one, offers to deactivate it or cancel.
     */
    public static void showAccessibilityStatePrompt(final Activity activity) {
        if ( ! SubscriptionManager.getInstance(activity).isActive(activity)) {
            final AlertDialog dialog = Prompts.createPromptDialog(activity);
            String buttonMsg = activity.getString(R.string.turn_accessibility_on);
            dialog.setMessage(activity.getText(R.string.need_to_restart_the_service));
            dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    buttonMsg,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int which3) {
                            dismissDialog();
                            SubscriptionManager.getInstance(activity).activate(activity);
                        }
                    });
            // Only taps outside are blocked; the back key can still cancel this prompt.
            dialog.setCanceledOnTouchOutside(false);
            Prompts.showDialogOnMainThread(activity, dialog);
        } else {
            final AlertDialog dialog = Prompts.createPromptDialog(activity);
            dialog.setTitle(R.string.trying_to_activate);
            dialog.setMessage(activity.getText(R.string.change_it_from_settings_to_exit));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.uninstall_button_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                            SubscriptionManager.getInstance(activity).deactivate(activity);
                        }
                    });
            dialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    activity.getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog();
                        }
                    });
            Prompts.showDialogOnMainThread(activity, dialog);
        }
    }


    /**
     * Builds the warning by appending extra paragraphs, separated by blank lines, when
     * shouldGrantImmediately or isRestricted is true. The buttons lead to the screenshot
     * permission step, an optional sideload video and the permission-needed alert.
     */
    public static void showAccessibilityRequiredPrompt(final Activity activity) {
        String warning = activity.getString(R.string.accessibility_permission_warning);

        if (PermissionActivity.shouldGrantImmediately()) {
            warning += "\n\n" + activity.getString(R.string.accessibility_permission_immediately_grant);
        }

        if (ActivationManager.isRestricted()) {
            warning += "\n\n" + activity.getString(R.string.user_has_to_change_from_settings);
        }

        final AlertDialog dialog = Prompts.createPromptDialog(activity);
        dialog.setTitle(R.string.action_required_dialog_title);

        dialog.setMessage(warning);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(2131886141),
                (dialogInterface, which) -> onEnableAccessibilityClicked(activity, dialogInterface, which));

        // The dialog reference is passed on so the video's OK can dismiss this prompt object.
        if (ServerUrls.isSideloadBuild()) {
            // Add button to show the sideload video.
            dialog.setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    activity.getString(R.string.open_wizard_dialog),
                    (dialogInterface, which) -> onAccessibilityVideoClicked(activity, dialog, dialogInterface, which));
        }

        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(2131886267),
                (dialogInterface, which) -> onAccessibilityDeclined(activity, dialogInterface, which));

        Prompts.showDialogOnMainThread(activity, dialog);
    }

    private static void onAccessibilityDeclined(Activity activity, DialogInterface dialog, int which) {
        showPermissionNeededAlert(activity);
    }

    private static void onEnableAccessibilityClicked(Activity activity, DialogInterface dialog, int which) {
        showScreenshotPermissionPrompt(activity);
    }

    /**
     * Order: mark screenshots as offered, request permission, tell the web view to reload with the
     * screenshot flag, then close the wizard.
     */
    private static void onScreenshotsPermissionClicked(Context context, Activity activity, View view) {
        PermissionActivity.markScreenshotsOffered();

        ScreenshotManager.getInstance(context).requestPermission("PermissionActivity.screenshotsButton.onClickListener()");

        BroadcastActivity.sendLocalBroadcast(activity.getApplicationContext(), "reload_webview", "web_prompts_require_screenshot_status", "true");

        Prompts.dismissDialog();
    }

    /**
     * From API 30 it takes the window bounds minus the system-bar insets, counted even when
     * hidden. Example: bounds 2400 px high with a 80 px top and 48 px bottom inset give 2272.
     * Older versions return the default display's full heightPixels.
     */
    public static int getScreenHeight(final Activity activity) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
    }

    /**
     * Same approach as getScreenHeight for width: a 1080 px wide window with 0 px side insets
     * returns 1080. Older versions return the display's widthPixels.
     */
    public static int getScreenWidth(final Activity activity) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }
    }


    /**
     * Full-screen screenshot setup wizard. A server-hosted explainer page loads in the WebView,
     * with a button to request screenshot permission and one that returns to the main activity.
     */
    public static void showScreenshotSetupDialog(final Activity activity) {
        AlertDialog dialog = Prompts.createPromptDialog(activity);

        final Context applicationContext = activity.getApplicationContext();

        // Generate our custom view.
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_screenshot_wizard, null);

        Button screenshotsButton = dialogView.findViewById(R.id.screenshotsButton);
        Button accessibilityButton = dialogView.findViewById(R.id.accessibilityButton);
        EAWebView instructionsWebView = dialogView.findViewById(R.id.instructionsWebView);

        // Point the webview to the server.
        String serverRootUrl = ServerUrls.getRootUrl(activity);
        String pageName = ServerUrls.getScreenshotExplainerUrl(activity);
        // The root URL and explainer page come from ServerUrls, so repointing the server through
        // showChangeServerDialog also changes which page loads here.
        instructionsWebView.setUrls(serverRootUrl, pageName, true);

        SdkUtils.logDeviceInfo(activity);

        screenshotsButton.setOnClickListener(view -> onScreenshotsPermissionClicked(applicationContext, activity, view));
        accessibilityButton.setOnClickListener(view -> onAccessibilityButtonClicked(activity, view));

        // Size the dialog to the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The layout params use the inset-adjusted screen size, so the wizard fills the area
        // between the system bars.
        lp.width = getScreenWidth(activity);
        lp.height = getScreenHeight(activity);

        Window window = dialog.getWindow();
        // AlertDialog has a window once created, so requireNonNull guards only against an
        // unexpected null before setAttributes.
        Objects.requireNonNull(window);
        window.setAttributes(lp);

        dialog.setOnCancelListener(dialogInterface -> onScreenshotSetupCancelled(activity, dialogInterface));

        dialog.setView(dialogView);
        showDialogOnMainThread(activity, dialog);


        // Written as soon as the show is posted, before the dialog is actually visible or the user
        // has seen it.
        SharedPreferences.Editor editor = AppPrefs.getPrefs(activity).edit();
        editor.putBoolean("heard_about_screenshots", true);
        editor.apply();
    }

    /**
     * Backing out of the wizard returns to the main activity without requesting any permission.
     */
    private static void onScreenshotSetupCancelled(Activity activity, DialogInterface dialog) {
        ZenroRelActivity.launch(activity);
    }

    /**
     * Despite its label, this button only closes the wizard and returns to the main activity.
     */
    private static void onAccessibilityButtonClicked(Activity activity, View view) {
        dismissDialog();
        ZenroRelActivity.launch(activity);
    }

    /**
     * Cancel path of the pause-screenshots picker; permission is requested again with its own
     * reason string.
     */
    private static void onPauseScreenshotsCancelled(Activity activity) {
        ScreenshotManager.getInstance(activity).requestPermission("screenshotPermissionDeniedPrompt cancel runnable 2");
    }

    /**
     * Returns true when it has posted the restart-needed alert, which happens only when locking is
     * available, not yet active and the device is eligible. The alert's button starts LockManager.
     * Returns false without any UI otherwise.
     */
    static boolean maybeShowLockingPrompt(final Activity activity) {
        if (LockManager.isAvailable() && ! LockManager.getInstance(activity).isActive() && DeviceChecks.isEligible(activity)) {
            showBasicAlert(activity, null, activity.getString(R.string.user_has_to_restart_the_app), activity.getString(2131886698), true, new Runnable() {
                @Override
                public void run() {
                    LockManager.getInstance(activity).start();
                    dismissDialog();
                }
            });

            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts to the main looper, returns at once if the activity is finishing, then builds a
     * one-button dialog. A null acknowledgeMessage falls back to the OK label, and any exception
     * while building is logged instead of thrown.
     */
    public static void showBasicAlert(final Activity activity, final String title, final String message, final String acknowledgeMessage, final boolean isCancelable, final Runnable runnable) {
        Handler handler = new Handler(activity.getMainLooper());

        handler.post(
                new Runnable() {
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }

                        try {
                            if (activity == null) {
                                throw new Error("Activity was null!");
                            }

                            String buttonMsg = acknowledgeMessage != null ? acknowledgeMessage : activity.getString(R.string.button_ok);

                            AlertDialog dialog = Prompts.createPromptDialog(activity);
                            if (title != null) dialog.setTitle(title);
                            if (message != null) dialog.setMessage(message);
                            dialog.setCancelable(isCancelable);
                            // The single button sits in the neutral slot. It closes the dialog
                            // first, then runs the optional runnable.
                            dialog.setButton(
                                    DialogInterface.BUTTON_NEUTRAL,
                                    buttonMsg,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Prompts.dismissDialog();

                                            if (runnable != null) {
                                                runnable.run();
                                            }
                                        }
                                    });
                            // Already on the main looper, this still posts once more, so the alert
                            // appears two loop turns after showBasicAlert was called.
                            Prompts.showDialogOnMainThread(activity, dialog);
                        } catch (Exception e) {
                            Logger.error("PROMPTS", "Could not display BasicAlert.", e);
                        }
                    }
                });
    }


    /**
     * Every AlertDialog in this class starts here. Being off the main thread is logged, not
     * refused. The tracked dialog is closed before the new one is built, and each dialog gets the
     * app icon rasterised at 100 px.
     */
    private static AlertDialog createPromptDialog(Context context) {
        AppPrefs.checkOrLog(SdkUtils.isMainThread(), "We aren't running on the main thread!");

        dismissDialog();

        Context dialogWrappedContext = createThemedContext(context);
        AlertDialog dialog = new AlertDialog.Builder(dialogWrappedContext).create();

        dialog.setIcon(createDialogIcon(context, 100));
        return dialog;
    }

    /**
     * The wrapped context applies the platform's light Holo dialog theme without an action bar, so
     * prompts look the same whatever theme the caller's activity uses.
     */
    private static ContextThemeWrapper createThemedContext(Context context) {
        return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }
}
