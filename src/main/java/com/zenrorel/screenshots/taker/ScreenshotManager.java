package com.zenrorel.screenshots.taker;

import accessibility.AccessibilityHelper;
import accessibility.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppPrefs;

/**
 * The screenshot setting: screenshots are on while granted_screenshot_permission is set and no
 * pause runs, and they are taken while the accessibility service is on as well.
 */
public class ScreenshotManager {
    private static ScreenshotManager instance;
    private final Context context;

    private ScreenshotManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenshotManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenshotManager(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return AppPrefs.getPrefs(context);
    }

    public boolean isEnabled() {
        refreshState();
        return prefs().getBoolean("granted_screenshot_permission", false) && !prefs().contains("screenshots_paused_until");
    }

    public boolean isActive() {
        return isEnabled() && AppPrefs.isAccessibilityServiceEnabled(context);
    }

    /**
     * Ends a timed pause once its end time has passed. A pause with end time 0 lasts until
     * screenshots are asked for again.
     */
    public void refreshState() {
        long pausedUntil = prefs().getLong("screenshots_paused_until", -1);
        if (pausedUntil > 0 && pausedUntil <= System.currentTimeMillis()) {
            prefs().edit().remove("screenshots_paused_until").apply();
            Logger.info("SCREENSHOTS", "Screenshot pause ended");
        }
    }

    public void disableUntil(long endTimeMs, String description, String motto) {
        prefs().edit()
                .putLong("screenshots_paused_until", endTimeMs)
                .putString("screenshots_pause_reason", description)
                .putString("screenshots_pause_motto", motto)
                .apply();
        Logger.info("SCREENSHOTS", "Screenshots paused until " + endTimeMs + " (" + description + "): " + motto);
    }

    /**
     * Turns screenshots on, ending any pause, and opens the accessibility settings when the
     * service that takes them is off.
     */
    public void requestPermission(String reasonForLog) {
        Logger.info("SCREENSHOTS", "Screenshot permission requested: " + reasonForLog);
        prefs().edit().putBoolean("granted_screenshot_permission", true).remove("screenshots_paused_until").apply();
        if (!AppPrefs.isAccessibilityServiceEnabled(context)) {
            AccessibilityHelper.openSettings(context);
        }
    }
}
