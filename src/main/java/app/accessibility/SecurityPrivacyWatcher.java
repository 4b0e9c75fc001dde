package app.accessibility;

import accessibility.core.NodeWrapper;

import android.accessibilityservice.AccessibilityService;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import com.zenrorel.android.R;

/**
 * Handles when the user tries to access the Security and Privacy settings page.
 */
public class SecurityPrivacyWatcher extends BaseWatcher {

    public SecurityPrivacyWatcher(WatcherManager manager) {
        super(manager);
    }

    /**
     * Moves the user back and shows the security and privacy prompt.
     */
    private void navigateBackAndNotify() {
        // Waits 500 ms before and after the back action. This runs on its own thread, so the 1000
        // ms in total does not block event handling.
        SystemClock.sleep(500);
        manager.service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        SystemClock.sleep(500);
        manager.alertHandler.showActivePrompt(manager.service, manager.getContext().getString(R.string.security_and_privacy_ap_message));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            // Both the title and the subtext strings must be present as whole items in the event's
            // text list.
            if (event.getText().contains(manager.service.getString(R.string.security_and_privacy)) &&
                    event.getText().contains(manager.service.getString(R.string.security_and_privacy_subtext))) {
                // A new thread is used because navigateBackAndNotify sleeps.
                new Thread(this::navigateBackAndNotify).start();
            }
        }
    }

    @Override
    public void onWindowChanged(NodeWrapper node) {
        super.onWindowChanged(node);
    }
}
