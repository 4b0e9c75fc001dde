/*
 * Holds process-wide static settings that callers install through the setters before use and read
 * from anywhere; report hands a throwable to the installed ErrorSink, and strict mode also decides
 * whether StepTimer records its marks.
 */
package accessibility.util;

import java.util.concurrent.Callable;

public abstract class ErrorReporter {
    private static String packageName;

    private static boolean strictMode;

    private static int sdkInt;

    private static Callable appNameSupplier;

    private static ErrorSink sentryFunc;

    public static String getPackageName() {
        return packageName;
    }

    public static boolean isStrictMode() {
        return strictMode;
    }

    public static int getSdkInt() {
        return sdkInt;
    }

    public static String fetchAppName() {
        try {
            return (String) appNameSupplier.call();
        } catch(Exception ex) {
            ex.printStackTrace();
            // Any supplier failure, including an unset supplier, is printed and rethrown as an
            // unchecked Error.
            throw new Error(ex);
        }
    }

    public static void report(Throwable e) {
        if(sentryFunc != null) {
            sentryFunc.handle(e);
        } else {
            // With no sink installed a report is dropped, unless strict mode is on, in which case
            // the missing setup is raised as an Error.
            if (strictMode) {
                throw new Error("Trying to log a sentry error but you didn't call setSentryErrorFunc first!");
            }
        }
    }

    public static void setPackageName(String packageName) {
        ErrorReporter.packageName = packageName;
    }

    public static void setStrictMode(boolean strictMode) {
        ErrorReporter.strictMode = strictMode;
    }

    public static void setSdkInt(int sdkInt) {
        ErrorReporter.sdkInt = sdkInt;
    }

    public static void setSentryFunc(ErrorSink func) {
        sentryFunc = func;
    }

    public static void setAppNameSupplier(Callable appNameSupplier) {
        ErrorReporter.appNameSupplier = appNameSupplier;
    }

    public interface ErrorSink {
        void handle(Throwable e);
    }
}
