package app.accessibility;

import accessibility.core.NodeWrapper;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrorel.android.R;

import java.util.Arrays;
import java.util.List;

/**
 * Owned by the accessibility service: creates the watchers and hands them its events and, after a
 * watcher asked for it, the next window.
 */
public class WatcherManager {
    public final AccessibilityService service;
    public final String targetAppName;
    public final AlertHandler alertHandler;
    private final List<BaseWatcher> watchers;

    public WatcherManager(AccessibilityService service) {
        this.service = service;
        this.targetAppName = service.getString(R.string.app_name);
        this.alertHandler = new AlertHandler();
        this.watchers = Arrays.asList(
                new UninstallWatcher(this),
                new VpnDialogWatcher(this),
                new MaintenanceModeWatcher(this),
                new SecurityPrivacyWatcher(this),
                new RunningServicesWatcher(this),
                new UserSwitchWatcher(this));
    }

    public Context getContext() {
        return service;
    }

    /**
     * Every watcher sees the event first. A window state change then goes to each watcher that is
     * enabled, wrapping the active window's root.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        for (BaseWatcher watcher : watchers) {
            watcher.onAccessibilityEvent(event);
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            if (root == null) {
                return;
            }
            for (BaseWatcher watcher : watchers) {
                if (watcher.takeEnabled()) {
                    watcher.onWindowChanged(new NodeWrapper(service, root));
                }
            }
        }
    }
}
