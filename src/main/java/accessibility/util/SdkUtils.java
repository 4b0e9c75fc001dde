package accessibility.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;

/**
 * Static helpers for SDK checks, assertions, threads and views.
 */
public abstract class SdkUtils {
    private static volatile boolean vpnEstablished = false;

    /**
     * Throws in strict mode; otherwise the failure is only logged and reported.
     */
    public static void assertTrue(boolean condition) {
        verify(condition, "Assertion failed");
    }

    public static void verify(boolean condition, String message) {
        if (!condition) {
            Error error = new Error(message);
            Logger.error("SDK_UTILS", message, error);
            ErrorReporter.report(error);
            if (ErrorReporter.isStrictMode()) {
                throw error;
            }
        }
    }

    public static void ensure(boolean condition) {
        verify(condition, "Condition not met");
    }

    public static void checkCondition(boolean condition, String message) {
        verify(condition, message);
    }

    public static void ensureArgument(boolean condition) {
        checkArgument(condition, "Illegal argument");
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Reports only, so the caller goes on.
     */
    public static void reportInvalidState(String message) {
        Logger.error("SDK_UTILS", message);
        ErrorReporter.report(new IllegalStateException(message));
    }

    public static void logException(String message, Throwable e) {
        Logger.error("SDK_UTILS", message, e);
        ErrorReporter.report(e);
    }

    public static CharSequence formatLink(String text) {
        SpannableString link = new SpannableString(text);
        link.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return link;
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static boolean isAtLeastSdk(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static void logDeviceInfo(Activity activity) {
        Logger.info("SDK_UTILS", "Device: " + DeviceNames.getDeviceName() + ", SDK " + Build.VERSION.SDK_INT
                + ", package " + activity.getPackageName());
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setVpnEstablished(boolean established) {
        vpnEstablished = established;
    }

    public static boolean isVpnEstablished() {
        return vpnEstablished;
    }

    /**
     * An interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
