package app.accessibility;

import accessibility.core.NodeWrapper;
import accessibility.util.ErrorReporter;

import android.view.accessibility.AccessibilityEvent;

import java.util.Objects;

/**
 * Watches the VPN warning dialog.
 */
public class VpnDialogWatcher extends BaseWatcher {

    public VpnDialogWatcher(WatcherManager manager) {
        super(manager);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Validate the package's name
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && !Objects.equals(event.getPackageName(), ErrorReporter.getPackageName())) {
            // Any window state change from a package other than the one named by
            // ErrorReporter.getPackageName() enables the watcher.
            this.enable();
        }
    }

    @Override
    public void onWindowChanged(NodeWrapper node) {
        // Acts only when the VPN warning view is present. Either button id variant leads to the
        // same app settings call.
        if (node.hasViewId("com.android.vpndialogs:id/warning")) {
            if (node.hasButtonId("android:id/button2")) {
                manager.alertHandler.openAppSettings(node.getContext());
            } else if (node.hasButtonId("com.android.settings:id/button2")) {
                manager.alertHandler.openAppSettings(node.getContext());
            }
        }
    }
}
