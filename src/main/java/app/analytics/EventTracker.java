package app.analytics;

import accessibility.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Usage analytics: counts each named event and keeps the time it last happened, in the
 * "analytics" prefs.
 */
public class EventTracker {
    private static EventTracker instance;
    private final SharedPreferences prefs;

    private EventTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
        }
        return instance;
    }

    public synchronized void logEvent(String name, long timeMs) {
        prefs.edit()
                .putLong(name + "_count", prefs.getLong(name + "_count", 0) + 1)
                .putLong(name + "_last_time", timeMs)
                .apply();
        Logger.info("EVENT_TRACKER", name + " at " + timeMs);
    }
}
