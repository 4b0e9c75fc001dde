package accessibility;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.core.AppPrefs;

/**
 * The accessibility service's state, and the system screen that turns it on.
 */
public class AccessibilityHelper {
    private static AccessibilityHelper instance;

    public static AccessibilityHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AccessibilityHelper();
        }
        return instance;
    }

    public boolean isServiceEnabled(Context context) {
        return AppPrefs.isAccessibilityServiceEnabled(context);
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
