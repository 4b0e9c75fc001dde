/*
 * Sets up process-wide state when the app starts and keeps a count of its activities. onCreate
 * stores the application context, configures error reporting and logging, checks the server
 * config, runs app updates, records the start time used by getUptimeMillis, registers a screen-on
 * receiver, logs a power-on event, restores purchases and then registers itself for activity
 * lifecycle callbacks. Those callbacks count activities that are created but not yet destroyed.
 * The static fields are shared by the whole process.
 */
package com.zenrorel.main;

import app.billing.GoogleBillingManager;

import accessibility.util.ErrorReporter;
import accessibility.util.Logger;

import app.analytics.EventTracker;

import app.core.AppUpdateManager;
import app.core.AppPrefs;
import app.core.ServerUrls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.zenrorel.android.R;
import com.zenrorel.service.BackgroundService;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static Context appContext;
    private static int activityCount = 0;
    private static long startElapsedTime = 0;

    /**
     * Returns 0 until onCreate records startElapsedTime. After that it returns elapsed realtime
     * since that point, which includes time in deep sleep. For example, a start of 10000 and a
     * current value of 25000 give 15000.
     */
    public static long getUptimeMillis() {
        long deltaMillis = 0;
        if (startElapsedTime != 0) {
            deltaMillis = SystemClock.elapsedRealtime() - startElapsedTime;
        }
        return deltaMillis;
    }

    private String getAppName() {
        return getApplicationContext().getString(R.string.app_name);
    }

    /**
     * Registers a receiver to handle SCREEN_ON intents.
     */
    @SuppressLint("NewApi")
    private void registerScreenReceiver() {
        BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The setting is read on each broadcast, so a change takes effect at the next
                // screen-on without registering the receiver again.
                boolean accessibilityServiceIsEnabled = AppPrefs.isAccessibilityServiceEnabled(getApplicationContext());
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        if (!accessibilityServiceIsEnabled) {
                            BackgroundService.setActive(getApplicationContext(), false);
                        }
                    }
                }
            }
        };

        // On API 33 and above, a receiver registered at runtime must state whether it is exported.
        // Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON), RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
    }

    private void onInit() {

        /* App-specific things can be added here if more setup needs to
           be done on app launch. */

    }



    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only creations and destructions change the count, so activityCount is the number of live
        // activities, not the number of visible ones.
        activityCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityCount--;
    }

    @Override
    public void onCreate() {

        // AppPrefs gets the context first, because the config check two lines below reads it back
        // through AppPrefs.getAppContext().
        AppPrefs.initAppContext(this);

        appContext = getApplicationContext();

        ServerUrls.validateServerConfig(AppPrefs.getAppContext());

        super.onCreate();

        Logger.info("MY_APPLICATION", "MyApplication.onCreate()");

        ErrorReporter.setPackageName("com.zenrorel.android");
        ErrorReporter.setStrictMode(false);
        ErrorReporter.setSdkInt(Build.VERSION.SDK_INT);
        ErrorReporter.setAppNameSupplier(() -> getAppName());
        ErrorReporter.setSentryFunc((errorLogMessage)-> AppPrefs.logDebugError(errorLogMessage));

        Logger.getInstance().setEnabled(true);

        onInit();

        ServerUrls.validateServerConfig(this);

        AppUpdateManager.runAppUpdates();

        // Set after the update run, so uptime counts from late in setup rather than from process
        // start.
        startElapsedTime = SystemClock.elapsedRealtime();

        registerScreenReceiver();
        EventTracker.getInstance(this).logEvent("power_on", System.currentTimeMillis());

        GoogleBillingManager.getInstance(this).restorePurchases();

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
