package app.accessibility;

import accessibility.core.NodeWrapper;
import accessibility.util.TextAnalyzer;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

/**
 * Detects the user switching dialog.
 */
public class UserSwitchWatcher extends BaseWatcher {
    private Context context;

    public UserSwitchWatcher(WatcherManager manager) {
        super(manager);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Validate the package's name
        if (!isSystemPackage(event.getPackageName())) {
            return;
        }
        // Ensure that the event came from the user switching dialog
        if (event.getClassName() != null) {
            // The class name must match exactly, and the cleaned, joined event text is passed to
            // the prompt.
            if (event.getClassName().equals("com.android.server.am.UserSwitchingDialog")) {
                manager.alertHandler.showAppNamePrompt(manager.getContext(), TextAnalyzer.joinCleaned(event.getText()));
            }
        }
    }

    @Override
    public void onWindowChanged(NodeWrapper node) {

    }
}
