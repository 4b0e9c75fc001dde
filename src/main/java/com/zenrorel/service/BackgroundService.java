package com.zenrorel.service;

import accessibility.util.Logger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.core.AppPrefs;

/**
 * Background work of the app: while running, it sends the device's state to the server every 15
 * minutes on its own thread.
 */
public abstract class BackgroundService {
    private static final long UPDATE_INTERVAL_MS = 15 * 60 * 1000;
    private static Context context;
    private static Handler handler;

    private static final Runnable periodicUpdate = new Runnable() {
        @Override
        public void run() {
            DeviceWorker.getInstance(context).updateDeviceNow(
                    () -> Logger.debug("BACKGROUND_SERVICE", "Device updated"),
                    () -> Logger.warn("BACKGROUND_SERVICE", "Device update failed"));
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public static synchronized boolean isRunning() {
        return handler != null;
    }

    public static synchronized void start(Context appContext, boolean updateNow) {
        if (handler != null) {
            return;
        }
        context = appContext.getApplicationContext();
        HandlerThread thread = new HandlerThread("background-service");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.postDelayed(periodicUpdate, updateNow ? 0 : UPDATE_INTERVAL_MS);
    }

    /**
     * Runs the update now and restarts the interval from here.
     */
    public static synchronized void refresh() {
        if (handler != null) {
            handler.removeCallbacks(periodicUpdate);
            handler.post(periodicUpdate);
        }
    }

    /**
     * Records whether monitoring is active; the next device update tells the server.
     */
    public static void setActive(Context context, boolean active) {
        AppPrefs.getPrefs(context).edit().putBoolean("monitoring_active", active).apply();
    }
}
