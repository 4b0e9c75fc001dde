/*
 * Appends events to a JSON array and keeps warnings in a JSON object keyed by warning key. Both
 * are stored as strings in the "events" shared preferences, under the keys "events" and
 * "warnings". Each method reads the whole string, changes it and writes it back with apply. The
 * singleton's methods are synchronized so that concurrent calls in the process do not overwrite
 * one another's changes. A JSON failure is raised as an Error, not dropped.
 */
package events;

import accessibility.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's event log: events and open warnings, kept in the "events" prefs until they are sent.
 */
public class EventReporter {
    public enum EventType {
        APP_SHARING_CHANGED,
        BYPASS_ATTEMPT_BLOCKED,
        UNINSTALL_ATTEMPT
    }

    /**
     * Created lazily under the class lock by getInstance, so later calls ignore their context
     * argument.
     */
    private static EventReporter instance;
    private final SharedPreferences prefs;

    private EventReporter(Context context) {
        // The application context lets the singleton outlive whichever component first asked for
        // it.
        prefs = context.getApplicationContext().getSharedPreferences("events", Context.MODE_PRIVATE);
    }

    public static synchronized EventReporter getInstance(Context context) {
        if (instance == null) {
            instance = new EventReporter(context);
        }
        return instance;
    }

    public synchronized void reportEvent(EventType type, String message, String details, JSONObject data, int severity, long timeMs) {
        try {
            JSONObject event = new JSONObject()
                    .put("type", type.name())
                    .put("message", message)
                    .put("details", details)
                    .put("data", data)
                    .put("severity", severity)
                    .put("time", timeMs);
            // The array grows with every event, and nothing in this class removes entries.
            JSONArray events = new JSONArray(prefs.getString("events", "[]"));
            events.put(event);
            prefs.edit().putString("events", events.toString()).apply();
            Logger.info("EVENT_REPORTER", type + ": " + message);
        } catch (JSONException e) {
            throw new Error("Could not store event", e);
        }
    }

    /**
     * Keeps the warning under key, replacing one with the same key. A later resolveWarning of
     * keyToRemove resolves it.
     */
    public synchronized void addWarning(String key, String keyToRemove, String message, String details, String title,
                                        int severity, long timeMs, int repeatCount, boolean sticky, JSONObject data) {
        try {
            JSONObject warnings = new JSONObject(prefs.getString("warnings", "{}"));
            // put on an existing key replaces the whole earlier warning, so its time and repeat
            // count become whatever this call passes.
            warnings.put(key, new JSONObject()
                    .put("key_to_remove", keyToRemove)
                    .put("message", message)
                    .put("details", details)
                    .put("title", title)
                    .put("severity", severity)
                    .put("time", timeMs)
                    .put("repeat_count", repeatCount)
                    .put("sticky", sticky)
                    .put("data", data));
            prefs.edit().putString("warnings", warnings.toString()).apply();
            Logger.info("EVENT_REPORTER", "warning " + key + ": " + message);
        } catch (JSONException e) {
            throw new Error("Could not store warning", e);
        }
    }

    /**
     * Removes the warnings stored under key or resolved by key.
     */
    public synchronized void resolveWarning(String key, long timeMs) {
        try {
            JSONObject warnings = new JSONObject(prefs.getString("warnings", "{}"));
            // Removal goes through the iterator so that the key set can change while it is being
            // walked.
            for (Iterator<String> keys = warnings.keys(); keys.hasNext(); ) {
                String warningKey = keys.next();
                // With warnings a {key_to_remove: "x"} and x {}, resolveWarning("x") removes both,
                // while resolveWarning("a") removes only a.
                if (warningKey.equals(key) || key.equals(warnings.getJSONObject(warningKey).optString("key_to_remove"))) {
                    keys.remove();
                    Logger.info("EVENT_REPORTER", "warning " + warningKey + " resolved at " + timeMs);
                }
            }
            // The object is written back even when no warning matched.
            prefs.edit().putString("warnings", warnings.toString()).apply();
        } catch (JSONException e) {
            throw new Error("Could not resolve warning", e);
        }
    }
}
