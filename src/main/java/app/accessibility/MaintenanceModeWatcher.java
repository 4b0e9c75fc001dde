package app.accessibility;

import accessibility.core.NodeWrapper;
import accessibility.util.Logger;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import com.zenrorel.android.R;

import java.util.Objects;

/**
 * Monitors the opening of maintenance mode.
 */
public class MaintenanceModeWatcher extends BaseWatcher {
    private static final String TAG = "MaintenanceModeWatcher";

    /**
     * Each flag is set by a click event and used by the next window change. resetClickFlags clears
     * both after every window change, so a click only arms one check.
     */
    private boolean pixelRepairClicked = false;
    private boolean samsungMaintenanceClicked = false;

    public MaintenanceModeWatcher(WatcherManager manager) {
        super(manager);
    }

    /**
     * Check if a window contains Samsung maintenance mode UI nodes.
     *
     * @param node Root node
     */
    private boolean hasMaintenanceIntroNodes(NodeWrapper node) {
        // True if any one of the three intro dialog view ids is present.
        return node.hasViewId("android:id/maintenance_mode_intro_turnon_button")
                || node.hasViewId("android:id/maintenance_mode_intro_dialog_scrollview")
                || node.hasViewId("android:id/maintenance_mode_intro_dialog_textview");
    }

    /**
     * Check if the event comes from the Android system package.
     *
     * @param event Event
     */
    private boolean isAndroidPackageEvent(AccessibilityEvent event) {
        return Objects.equals(event.getPackageName(), "android");
    }

    /**
     * Check if the event is a click-type accessibility event.
     *
     * @param event Event
     */
    private boolean isClickEvent(AccessibilityEvent event) {
        return event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED;
    }

    /**
     * Check if a click event occurred on the Google Pixel repair mode package.
     *
     * @param event Event
     */
    private boolean isPixelRepairClick(AccessibilityEvent event) {
        return isClickEvent(event) && Objects.equals(event.getPackageName(), "com.google.android.repairmode");
    }

    /**
     * Check if this is a Samsung device.
     */
    private boolean isSamsungDevice() {
        // Compared without regard to case against the manufacturer string the build reports.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    /**
     * Check if a click event occurred on the Samsung maintenance mode button.
     *
     * @param event Event
     */
    private boolean isSamsungMaintenanceClick(AccessibilityEvent event) {
        // All four conditions must hold, so on non-Samsung devices this is always false.
        return isClickEvent(event) && isAndroidPackageEvent(event) && isSamsungDevice() && Objects.equals(event.getClassName(), "android.widget.Button");
    }

    /**
     * Notify user that maintenance mode access was blocked.
     *
     * @param node Node
     */
    private void notifyUserBlocked(NodeWrapper node) {
        try {
            // Wait 100ms before notifying.
            Thread.sleep(100);
            String message = node.getContext().getString(R.string.the_user_tried_to_enable_maintenance_mode);
            manager.alertHandler.showActivePrompt(node.getContext(), message);
            Logger.info(TAG, "User notified about blocked maintenance mode access");
        } catch (InterruptedException e) {
            Logger.error(TAG, "Interrupted while notifying user: " + e.getMessage());
            // Restores the interrupt flag so the thread's interrupted state is kept.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure is only logged, and no prompt is shown.
            Logger.error(TAG, "Error notifying user about maintenance mode block: " + e.getMessage());
        }
    }

    /**
     * Notify user about blocked maintenance mode access in a background thread.
     *
     * @param node Node
     */
    private void notifyUserInBackground(NodeWrapper node) {
        // Runs on a new thread so the 100 ms sleep does not hold up the caller.
        new Thread(() -> this.notifyUserBlocked(node)).start();
    }

    /**
     * Perform double back navigation (go back twice).
     *
     * @param blockedAction Description of what was blocked for logging
     */
    private void performDoubleBack(String blockedAction) {
        try {
            // Navigate back twice to exit maintenance mode screens.
            manager.service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            // Waits 400 ms between the two back actions, so this step blocks its caller for at
            // least that long.
            SystemClock.sleep(400);
            manager.service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);

            Logger.debug(TAG, "Performed double back navigation for " + blockedAction);
        } catch (Exception e) {
            Logger.error(TAG, "Error performing back navigation: " + e.getMessage());
        }
    }

    /**
     * Reset click state flags.
     */
    private void resetClickFlags() {
        pixelRepairClicked = false;
        samsungMaintenanceClicked = false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!isSystemPackage(event.getPackageName())) {
            return;
        }

        // Track Samsung maintenance mode button clicks.
        if (isSamsungMaintenanceClick(event)) {
            // Samsung is checked first, so an event matching both only sets the Samsung flag.
            samsungMaintenanceClicked = true;
            enable();
            Logger.debug(TAG, "Samsung maintenance mode click detected");
        }
        // Track Google Pixel repair mode clicks.
        else if (isPixelRepairClick(event)) {
            pixelRepairClicked = true;
            enable();
            Logger.debug(TAG, "Google Pixel repair mode click detected");
        }
    }

    @Override
    public void onWindowChanged(NodeWrapper node) {
        super.onWindowChanged(node);

        // Detect Samsung maintenance mode intro dialog.
        if (samsungMaintenanceClicked && hasMaintenanceIntroNodes(node)) {
            performDoubleBack("Samsung maintenance mode");
            notifyUserInBackground(node);
        }
        // Handle Google Pixel repair mode.
        else if (pixelRepairClicked) {
            performDoubleBack("Google Pixel repair mode");
            notifyUserInBackground(node);
        }

        // Runs on every window change, whether or not a branch fired, so an armed flag never lasts
        // past one window.
        resetClickFlags();
    }

}
