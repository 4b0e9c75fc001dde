/*
 * Produces a text report of the app's recent process exits for diagnostics. On API level R and
 * later it asks the activity manager for recorded exit reasons and prints each on its own indented
 * line; on older versions, or if anything throws, it returns a fixed explanatory message instead.
 */
package accessibility.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.util.List;

public abstract class ProcessExitHistory {
    public static String getExitHistory(Context context, int limit) {
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.R) {
                ActivityManager activityManager =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // A null package name means the calling app's own package, pid 0 means every
                // process, and limit caps how many records come back.
                List<ApplicationExitInfo> historicalExits =
                        activityManager.getHistoricalProcessExitReasons
                                (null, 0, limit);
                StringBuilder result = new StringBuilder();
                result.append("ApplicationExitInfo History:\n");
                for (ApplicationExitInfo exit : historicalExits) {
                    result.append(" ");
                    result.append(exit.toString());
                    result.append("\n");
                }

                return result.toString();
            } else {
                return "ApplicationExitInfo unavailable because SDK was not at least "
                        + Build.VERSION_CODES.R +". It was: "+sdkInt;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return "Exception on getting crash history!";
        }
    }
}
