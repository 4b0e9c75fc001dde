/*
 * Holds process-wide error-handling settings in static fields: a tag, a strict-mode flag that
 * other helpers read to turn soft failures into thrown Errors, a threshold, a string supplier and
 * an error sink. Each value stays at its default (null, false or 0) until its setter is called.
 */
package accessibility.util;

import java.util.concurrent.Callable;

public abstract class ErrorReporter {
    private static String tag;

    private static boolean strictMode;

    private static int threshold;

    private static Callable stringSupplier;

    private static ErrorSink sentryFunc;

    public static String getTag() {
        return tag;
    }

    public static boolean isStrictMode() {
        return strictMode;
    }

    public static int getThreshold() {
        return threshold;
    }

    /**
     * Any exception from the supplier is printed and rethrown wrapped in an Error, so callers
     * never see a checked exception.
     */
    public static String fetchString() {
        try {
            return (String) stringSupplier.call();
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new Error(ex);
        }
    }

    /**
     * Without a sink the throwable is dropped, unless strict mode is on, in which case an Error is
     * thrown instead.
     */
    public static void report(Throwable e) {
        if(sentryFunc != null) {
            sentryFunc.handle(e);
        } else {
            if (strictMode) {
                throw new Error("Trying to log a sentry error but you didn't call setSentryErrorFunc first!");
            }
        }
    }

    public static void setTag(String tag) {
        ErrorReporter.tag = tag;
    }

    public static void setStrictMode(boolean strictMode) {
        ErrorReporter.strictMode = strictMode;
    }

    public static void setThreshold(int threshold) {
        ErrorReporter.threshold = threshold;
    }

    public static void setSentryFunc(ErrorSink func) {
        sentryFunc = func;
    }

    public static void setStringSupplier(Callable stringSupplier) {
        ErrorReporter.stringSupplier = stringSupplier;
    }

    public interface ErrorSink {
        void handle(Throwable e);
    }
}
