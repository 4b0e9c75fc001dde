/*
 * Keeps a bounded in-memory history of log messages in one lazily created shared instance. Each
 * static level method goes through dispatch to append, which truncates and decorates the message
 * and, only while logging is enabled and the level is info or higher, stores a LogEntry. Entries
 * can be pruned by age and exported as text or JSON arrays.
 */
package accessibility.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;

public class Logger {
    private static Logger instance;
    /**
     * A list of the *last* logs
     */
    private ArrayList<LogEntry> entries;

    /**
     * Starts false, so nothing is stored until setEnabled(true) is called.
     */
    private boolean enabled = false;

    private Logger() {
        entries = new ArrayList<>();
    }

    /**
     * Records at assert level first, then in strict mode throws an Error carrying the message and
     * cause, so the entry exists even when the call aborts.
     */
    public static void wtf(String tag, String msg, Throwable t) {
        Logger.getInstance().dispatch(Log.ASSERT, tag, msg, t);

        if(ErrorReporter.isStrictMode()) {
            throw new Error("ASSERTION ERROR! "+msg, t);
        }
    }

    private void dispatch(int level, String tag, String msg, Throwable tr) {
        append(level, tag, msg, tr, System.currentTimeMillis(), true);
    }

    /**
     * Only errorUntruncated passes allowTruncation false; the stack trace of tr is appended after
     * the length cut, so it is never shortened.
     */
    private void append(int prio, String tag, String msg, Throwable tr, long timestamp, boolean allowTruncation) {
        String fullMessage;
        if (msg == null) {
            fullMessage = "";
        } else {
            fullMessage = msg;
        }
        // A 2000-character message keeps its first 1500 characters plus the marker; a null message
        // becomes empty.
        if (allowTruncation && fullMessage.length() > 1500) {
            fullMessage = fullMessage.substring(0,1500) + "...(cut off)";
        }
        if(tr != null) {
            fullMessage += " "+stackTraceToString(tr);
        }

        // Debug and verbose are below info, so those messages are built but never kept.
        if(enabled && prio >= Log.INFO) {
            LogEntry entry = new LogEntry();
            entry.timestamp = timestamp;
            entry.level = prio;
            entry.tag = tag;
            entry.message = fullMessage;

            synchronized(this) {
                // Checked before adding, so the list grows to 301, then the next add drops the
                // oldest 10 and appends, leaving 292.
                if(entries.size() > 300) {
                    // Trim front 10 if we have gone above 300 entries
                    entries.subList(0,10).clear();
                }

                entries.add(entry);
            }
        }
    }

    public static void debug(String tag, String msg) {
        getInstance().dispatch(Log.DEBUG, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        getInstance().dispatch(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        getInstance().dispatch(Log.ERROR, tag, msg, t);
    }

    /**
     * Logs a possibly very long string without truncating it
     */
    public static void errorUntruncated(String tag, String msg) {
        getInstance().append(Log.ERROR, tag, msg, null, System.currentTimeMillis(), false);
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }

        return instance;
    }

    public static void info(String tag, String msg) {
        getInstance().dispatch(Log.INFO, tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        getInstance().dispatch(Log.VERBOSE, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        getInstance().dispatch(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable ex) {
        getInstance().dispatch(Log.WARN, tag, msg, ex);
    }

    /**
     * Removes entries stamped at or before the given epoch-milliseconds time; zero or negative
     * does nothing. Walking from the end keeps the indices of unvisited entries valid after each
     * removal.
     */
    public void pruneOlderThan(long timestampMs) {
        if(timestampMs > 0L) {
            synchronized(this) {
                for(int i = entries.size() - 1; i >= 0; i--) {
                    LogEntry entry = entries.get(i);
                    if(entry.timestamp <= timestampMs) {
                        entries.remove(i);
                    }
                }
            }
        }
    }

    public class LogEntry {
        public long timestamp;
        public int level;
        public String tag;
        public String message;

        /**
         * Maps the Android priority constants to lowercase names; any other level throws an Error.
         */
        private String levelName() {
            switch(level) {
                case Log.WARN:
                    return "warn";
                case Log.INFO:
                    return "info";
                case Log.DEBUG:
                    return "debug";
                case Log.ASSERT:
                    return "assert";
                case Log.ERROR:
                    return "error";
                case Log.VERBOSE:
                    return "verbose";
                default:
                    throw new Error("Invalid log level");
            }
        }

        /**
         * Order is timestamp, level name, tag, message.
         */
        public JSONArray toJson() {
            JSONArray array = new JSONArray();
            array.put(timestamp);
            array.put(levelName());
            array.put(tag);
            array.put(message);
            return array;
        }

        @Override
        public String toString() {
            return ""+timestamp+" "+levelName()+" "+tag+" "+message;
        }
    }

    /**
     * Returns the live backing list, which append and pruneOlderThan change while holding this
     * Logger's lock.
     */
    public ArrayList<LogEntry> getEntries() {
        return entries;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
