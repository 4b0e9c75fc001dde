package tasks;

import android.content.Context;

import app.core.AppPrefs;

import com.zenrorel.service.DeviceWorker;

/**
 * Settings that the server has not heard of yet. Marking them pending sends a device update, which
 * clears the mark once the server has them.
 */
public class SimpleTask {
    private final Context context;

    private SimpleTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SimpleTask getInstance(Context context) {
        return new SimpleTask(context);
    }

    public void setPending(boolean pending) {
        AppPrefs.getPrefs(context).edit().putBoolean("settings_sync_pending", pending).apply();
        if (pending) {
            DeviceWorker.getInstance(context).updateDeviceNow(() -> setPending(false), () -> { });
        }
    }
}
