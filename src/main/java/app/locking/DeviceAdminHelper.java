package app.locking;

import accessibility.util.Logger;

import android.content.Context;

import app.core.AppPrefs;

/**
 * Records the lock as enforced; LockManager reports it active while the device administrator is on.
 */
public class DeviceAdminHelper {
    private final Context context;

    private DeviceAdminHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceAdminHelper getInstance(Context context) {
        return new DeviceAdminHelper(context);
    }

    public void enforceLock() {
        AppPrefs.getPrefs(context).edit().putBoolean("lock_enforced", true).apply();
        Logger.info("DEVICE_ADMIN", "Lock enforced");
    }
}
