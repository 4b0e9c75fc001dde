package app.accessibility;

import accessibility.core.NodeWrapper;
import accessibility.util.TextAnalyzer;

import android.view.accessibility.AccessibilityEvent;

import com.zenrorel.android.R;

import java.util.Objects;

/**
 * Triggers the alert when the user opens the uninstaller for the target app.
 */
public class UninstallWatcher extends BaseWatcher {

    public UninstallWatcher(WatcherManager manager) {
        super(manager);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Validate the package's name
        if (Objects.equals(event.getPackageName(), "com.google.android.packageinstaller")) {
            // Ensure that the event came from a system dialog
            if (Objects.equals(event.getClassName(), "android.app.AlertDialog")) {
                // Matches when the joined dialog text contains the target app name anywhere, even
                // inside a longer word.
                if (TextAnalyzer.joinCleaned(event.getText()).contains(manager.targetAppName))
                    manager.alertHandler.showActivePrompt(manager.service, manager.service.getString(R.string.the_user_tried_to_uninstall_the_app));
            }
        }
    }

    @Override
    public void onWindowChanged(NodeWrapper node) {

    }
}
