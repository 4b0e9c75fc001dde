package app.accessibility;

import accessibility.core.NodeWrapper;
import accessibility.core.UiThread;
import accessibility.util.ErrorReporter;
import accessibility.util.TextAnalyzer;

import android.view.accessibility.AccessibilityEvent;

import com.zenrorel.android.R;

/**
 * Monitors opening of phone's running services.
 */
public class RunningServicesWatcher extends BaseWatcher {
    /**
     * This is static, so the timestamp is shared by all instances. Zero means no matching event
     * yet, so the elapsed time is far above the window.
     */
    private static long lastRunningServicesClickMs = 0;

    public RunningServicesWatcher(WatcherManager manager) {
        super(manager);
    }

    /**
     * Notify user that running services access was blocked.
     *
     * @param node The root node for context.
     */
    private void notifyRunningServicesBlocked(NodeWrapper node) {
        String message = node.getContext().getString(R.string.the_user_tried_to_open_the_apps_running_services_page);
        manager.alertHandler.showActivePrompt(node.getContext(), message);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (BaseWatcher.isSystemPackage(event.getPackageName())) {
            String fullText = TextAnalyzer.joinCleaned(event.getText());
            if (fullText != null && fullText.contains(manager.targetAppName)) {
                lastRunningServicesClickMs = System.currentTimeMillis();
            }
        }
        // Stays enabled for under 5000 ms after the last match. For example, a match at t=10000
        // keeps enabling up to t=14999.
        boolean enable = (System.currentTimeMillis() - lastRunningServicesClickMs) < 5000L;
        if (enable) {
            this.enable();
        }
    }


    @Override
    public void onWindowChanged(NodeWrapper node) {
        NodeWrapper packageNameNode = node.findNode(ErrorReporter.getPackageName(), false);
        if (packageNameNode != null) {
            if (node.findNode("ForegroundService", false) != null || node.findNode("BackgroundService", false) != null) {
                // The prompt is posted to the UI thread instead of being shown from the calling
                // thread.
                UiThread.post(() -> this.notifyRunningServicesBlocked(node));
            }
            // The root node is recycled only when the first lookup matched, and it must not be
            // used after this.
            node.recycle();
        }
    }

}
