package activation;

import android.app.Activity;
import android.os.Build;

import accessibility.AccessibilityHelper;
import accessibility.util.SdkUtils;

import app.core.AppPrefs;
import app.core.ServerUrls;

/**
 * The app is activated when its accessibility service is on.
 */
public class ActivationManager {
    private static final ActivationManager instance = new ActivationManager();

    public static ActivationManager getInstance() {
        return instance;
    }

    public boolean isActivated(Activity activity) {
        return AppPrefs.isAccessibilityServiceEnabled(activity);
    }

    public static void openSettings(Activity activity) {
        AccessibilityHelper.openSettings(activity);
    }

    /**
     * From Android 13 the system restricts the accessibility setting of apps installed outside a
     * store, so a sideloaded app must first be allowed in its app settings.
     */
    public static boolean isRestricted() {
        return ServerUrls.isSideloadBuild() && SdkUtils.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU);
    }
}
