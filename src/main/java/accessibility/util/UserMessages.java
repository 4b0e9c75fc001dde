/*
 * Small user-facing helpers: a short toast that can also be logged, and error reporting that logs
 * only in strict mode and can throw.
 */
package accessibility.util;

import android.content.Context;
import android.widget.Toast;

public abstract class UserMessages {
    public static void toast(Context ctx, String message) {
        showToast(ctx,message,true);
    }

    public static void showToast(Context ctx, String message, boolean log) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
        if(log) {
            // Logged at debug level, which Logger does not keep in its entry list.
            Logger.debug("DevDebug",message);
        }
    }

    public static void reportError(String message, Throwable ex) {
        reportErrorAndMaybeThrow(message, ex, false);
    }

    public static void reportErrorAndMaybeThrow(String message, Throwable ex, boolean doThrow) {
        if(ErrorReporter.isStrictMode()) {
            Logger.error("Dev Error", message, ex);
        }

        if(doThrow) {
            // Thrown whenever doThrow is set, strict or not; the Error carries only the message,
            // not ex.
            throw new Error(message);
        }
    }
}
