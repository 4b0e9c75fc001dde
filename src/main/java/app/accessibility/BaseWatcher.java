package app.accessibility;

import accessibility.core.NodeWrapper;

import android.view.accessibility.AccessibilityEvent;

import java.util.Arrays;
import java.util.List;

/**
 * One reaction of the accessibility service. Every event reaches onAccessibilityEvent; after
 * enable(), the next window change also reaches onWindowChanged, once.
 */
public abstract class BaseWatcher {
    /**
     * The platform packages whose screens the watchers act on: the system, the Settings app and
     * the Pixel repair-mode app.
     */
    private static final List<String> SYSTEM_PACKAGES = Arrays.asList(
            "android", "com.android.settings", "com.google.android.repairmode");

    protected final WatcherManager manager;
    private boolean enabled = false;

    protected BaseWatcher(WatcherManager manager) {
        this.manager = manager;
    }

    public abstract void onAccessibilityEvent(AccessibilityEvent event);

    /**
     * The manager has already disabled this watcher when it calls here, so a watcher that wants
     * the next window too calls enable() again.
     */
    public void onWindowChanged(NodeWrapper node) {
    }

    protected void enable() {
        enabled = true;
    }

    /**
     * Returns whether the watcher was enabled, and disables it.
     */
    boolean takeEnabled() {
        boolean wasEnabled = enabled;
        enabled = false;
        return wasEnabled;
    }

    /**
     * True for the platform packages the watchers act on; false for other apps and for null.
     */
    protected static boolean isSystemPackage(CharSequence packageName) {
        return packageName != null && SYSTEM_PACKAGES.contains(packageName.toString());
    }
}
