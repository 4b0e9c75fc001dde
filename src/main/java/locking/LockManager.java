package locking;

import accessibility.util.DebugIntent;
import accessibility.util.Logger;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.core.AppPrefs;
import app.locking.DeviceAdminHelper;

import com.zenrorel.locking.MyDeviceAdminReceiver;

/**
 * Locking keeps the app from being removed: it runs through the app's device administrator, and is
 * active once the administrator was enabled and the lock enforced.
 */
public class LockManager {
    private final Context context;

    private LockManager(Context context) {
        this.context = context;
    }

    public static boolean isAvailable() {
        return AppPrefs.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
    }

    public static LockManager getInstance(Context context) {
        return new LockManager(context);
    }

    public boolean isActive() {
        return isAdminActive() && AppPrefs.getPrefs(context).getBoolean("lock_enforced", false);
    }

    /**
     * With the administrator already on, the lock is enforced at once. Otherwise the system screen
     * that adds the administrator opens; enabling it enforces the lock.
     */
    public void start() {
        if (isAdminActive()) {
            DeviceAdminHelper.getInstance(context).enforceLock();
            return;
        }
        Logger.info("LOCK_MANAGER", "Asking for the device administrator");
        Intent intent = new DebugIntent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean isAdminActive() {
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return policyManager.isAdminActive(adminComponent(context));
    }

    public static ComponentName adminComponent(Context context) {
        return new ComponentName(context, MyDeviceAdminReceiver.class);
    }
}
