package com.zenrorel.accessibility;

import accessibility.util.Logger;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import app.accessibility.WatcherManager;
import app.core.AppPrefs;

import com.zenrorel.android.R;
import com.zenrorel.main.Prompts;

import events.EventReporter;

/**
 * The accessibility service: every event goes to the watchers through the WatcherManager.
 */
public class MyAccessibilityServiceAdvanced extends AccessibilityService {
    private WatcherManager watcherManager;

    @Override
    public void onCreate() {
        super.onCreate();
        watcherManager = new WatcherManager(this);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Logger.info("ACCESSIBILITY", "Accessibility service connected");
        Prompts.onAccessibilityConnected();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        watcherManager.onAccessibilityEvent(event);
    }

    @Override
    public void onInterrupt() {
        Logger.debug("ACCESSIBILITY", "onInterrupt()");
    }

    public static void notifyUninstallAttempt() {
        EventReporter.getInstance(AppPrefs.getAppContext()).reportEvent(EventReporter.EventType.UNINSTALL_ATTEMPT,
                AppPrefs.getAppContext().getString(R.string.the_user_tried_to_uninstall_the_app),
                null, null, 2, System.currentTimeMillis());
    }
}
