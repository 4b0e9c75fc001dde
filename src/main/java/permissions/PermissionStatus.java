/*
 * Reads from preferences and system services whether each setup step is done. Every check reads
 * the current state without caching, so the shared instance holds no state.
 */
package permissions;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import accessibility.util.SdkUtils;

import app.core.AppPrefs;

import com.zenrorel.main.SavedStateStore;

import java.util.Arrays;

import setup.SetupStatus;
import vpn.VpnUtils;

/**
 * The state of each setup step, read from the system.
 */
public class PermissionStatus {
    private static final PermissionStatus instance = new PermissionStatus();

    public static PermissionStatus getInstance() {
        return instance;
    }

    /**
     * Every step of the setup checklist that applies to this device is done.
     */
    public boolean allPossiblePermissionsGranted(Context context) {
        // The installed-apps step is a stored flag, not read from the system. Steps that cannot
        // apply count as done: the VPN step when VPN configuration is disallowed, and the
        // notification step below TIRAMISU.
        return AppPrefs.getPrefs(context).getBoolean("granted_installed_apps_permission", false)
                && isUsageAccessEnabled()
                && AppPrefs.isAccessibilityServiceEnabled(context)
                && (!VpnUtils.isVpnSupported() || SetupStatus.isVpnEnabled(context))
                && (!SdkUtils.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU)
                        || SavedStateStore.getInstance(context).notificationPermissionAsked.getValue());
    }

    public boolean isUsageAccessEnabled() {
        Context context = AppPrefs.getAppContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing, and any mode other than MODE_ALLOWED,
        // MODE_DEFAULT included, counts as not enabled.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * True when the app asks for usage access in its manifest, so the user can grant it.
     */
    public boolean hasUsageAccessPermission() {
        Context context = AppPrefs.getAppContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null for an app that requests no permissions.
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains("android.permission.PACKAGE_USAGE_STATS");
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found counts as not requesting the permission.
            return false;
        }
    }
}
