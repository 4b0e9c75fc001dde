/*
 * Builds one space-separated line of key=value pairs for the device id, accessibility, VPN,
 * subscription and background-service state. Each getInstance call makes a new reporter.
 */
package com.zenrorel.service;

import android.content.Context;

import app.billing.BillingUtils;
import app.core.AppPrefs;

import com.zenrorel.vpn.VpnDnsService;

/**
 * A one-line summary of the app's state, added to error reports.
 */
public class StatusReporter {
    private final Context context;

    private StatusReporter(Context context) {
        // Keeping the application context means the reporter never holds on to a caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static StatusReporter getInstance(Context context) {
        return new StatusReporter(context);
    }

    public String getStatusSummary() {
        // An unset device id prints as device_id=null, because string concatenation turns null
        // into "null".
        return "device_id=" + AppPrefs.getPrefs(context).getString("device_id", null)
                + " accessibility=" + AppPrefs.isAccessibilityServiceEnabled(context)
                + " vpn_running=" + VpnDnsService.isRunning()
                + " subscription_good=" + BillingUtils.isSubscriptionGood(context)
                + " background_service_running=" + BackgroundService.isRunning();
    }
}
