package analytics;

import app.analytics.EventTracker;
import app.core.AppPrefs;

/**
 * Records that the subscription status was checked, through the app's EventTracker.
 */
public abstract class Tracker {
    public static void track() {
        EventTracker.getInstance(AppPrefs.getAppContext()).logEvent("subscription_checked", System.currentTimeMillis());
    }
}
