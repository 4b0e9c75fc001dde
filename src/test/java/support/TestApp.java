package support;

import com.android.billingclient.api.BillingStandIn;
import com.zenrorel.main.MyApplication;

import java.lang.reflect.Field;

/**
 * The app's own MyApplication, started afresh for each test: Robolectric keeps the classes loaded
 * between tests, so the static state a previous test left is cleared first.
 */
public class TestApp extends MyApplication {
    /**
     * Each row holds a class name, a static field name and the value to store; primitive fields
     * take boxed values that Field.set unwraps, and the fields must not be final, since Field.set
     * refuses to write a static final field.
     */
    private static final Object[][] STATICS = {
            {"app.core.AppPrefs", "appContext", null}, {"app.core.AppPrefs", "prefs", null},
            {"app.core.AppPrefs", "cachedDeviceId", null}, {"accessibility.util.Logger", "instance", null},
            {"accessibility.util.TextAnalyzer", "keywordTrie", null},
            {"com.zenrorel.main.SavedStateStore", "instance", null},
            {"com.zenrorel.apps.monitoredapps.SharingStateManager", "instance", null},
            {"app.billing.GoogleBillingManager", "instance", null}, {"events.EventReporter", "instance", null},
            {"app.analytics.EventTracker", "instance", null}, {"com.zenrorel.service.DeviceWorker", "instance", null},
            {"com.zenrorel.screenshots.taker.ScreenshotManager", "instance", null},
            {"com.zenrorel.main.Prompts", "currentDialog", null}, {"com.zenrorel.main.Prompts", "appListNotShown", true},
            {"com.zenrorel.main.Prompts", "accessibilityDeadDialogShown", false},
            {"com.zenrorel.main.Prompts", "settingsPromptShown", false},
            {"com.zenrorel.main.PermissionActivity", "lastPermissionRequestTime", 0L},
            {"com.zenrorel.main.PermissionActivity", "showingOkToUninstallDialog", false},
            {"com.zenrorel.main.PermissionActivity", "skipNavigationChecks", false},
            {"com.zenrorel.main.PermissionActivity", "usageAccessRequested", false},
            {"com.zenrorel.vpn.VpnDnsService", "running", false},
            {"com.zenrorel.service.BackgroundService", "handler", null},
            {"accessibility.util.SdkUtils", "vpnEstablished", false},
            {"app.accessibility.RunningServicesWatcher", "lastRunningServicesClickMs", 0L},
            {"app.core.ScreenOnTimeTracker", "screenOnTimeMillis", -1L},
            {"app.core.ScreenOnTimeTracker", "screenOn", false},
    };

    @Override
    public void onCreate() {
        try {
            for (Object[] entry : STATICS) {
                // Class.forName also initializes a class not loaded yet, so its static
                // initializers run before the field is overwritten.
                Field field = Class.forName((String) entry[0]).getDeclaredField((String) entry[1]);
                field.setAccessible(true);
                field.set(null, entry[2]);
            }
            // The 3-minute throttle of the slow-down prompt starts out of its interval again.
            Field throttle = Class.forName("com.zenrorel.main.Prompts").getDeclaredField("dialogThrottle");
            throttle.setAccessible(true);
            Field lastMark = app.core.ThrottleTimer.class.getDeclaredField("lastMarkMillis");
            lastMark.setAccessible(true);
            // throttle.get(null) reads the static timer instance, whose private mark is set to
            // -180000, that is 3 * 60 * 1000 milliseconds before time zero.
            lastMark.set(throttle.get(null), -3 * 60 * 1000L);
        } catch (ReflectiveOperationException e) {
            // A renamed or removed class or field fails the run here rather than leaving that
            // state silently uncleared.
            throw new Error(e);
        }
        BillingStandIn.reset();
        // A final map, so it is emptied rather than replaced.
        com.zenrorel.apps.monitoredapps.AppStateModel.clearCache();
        super.onCreate();
    }
}
