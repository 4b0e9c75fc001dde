package com.zenrorel.main;

import accessibility.util.Logger;

import app.billing.BillingUtils;

import app.core.AppPrefs;
import app.core.CodedException;

import com.zenrorel.service.DeviceWorker;

import android.content.Context;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicBoolean;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public abstract class SetupUtils {

	/**
	 * Stores first_run_timestamp only while it is still 0. Setup runs on a new thread because
	 * captureInstallReferrer blocks. The lock covers only starting the thread, so two calls start
	 * two setups.
	 */
	public static synchronized void runInitialSetup(final Context context, final StartupListener listener, final Runnable runnableAfterSetup) {
		Logger.info("SETUP_UTILS", "Calling initialSetup");
		if (AppPrefs.getPrefs(context).getLong("first_run_timestamp", 0) == 0) {
			AppPrefs.getPrefs(context).edit().putLong("first_run_timestamp", System.currentTimeMillis()).apply();
		}
		final Thread setupThread = new Thread(() -> performInitialSetup(context, listener, runnableAfterSetup), "startup-thread");
		setupThread.start();
	}

	/**
	 * startingStep runs on the caller's thread. Completion or error arrives through the
	 * DeviceWorker callbacks.
	 */
	public static synchronized void runActivityStartup(Context context, StartupListener listener, Runnable runnableAfterSetup) {
        Logger.info("SETUP_UTILS", "Calling activityStartup");
        listener.startingStep(context.getString(R.string.updating_device_information));
		DeviceWorker.getInstance(context).updateDeviceNow(
				() -> finishStartup(listener, context, runnableAfterSetup),
				() -> reportStartupError(listener, context));
	}

	/**
	 * Captures the install referrer and stores it in the prefs.
	 * Blocks until the referrer client has answered.
	 */
	public static void captureInstallReferrer(final Context context) {
		// The flag lets the waiter tell a real answer from a timeout or a notify that came before
		// the wait.
		final AtomicBoolean isLoading = new AtomicBoolean(true);
		final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(final int responseCode) {
				switch (responseCode) {
					// Connection established.
					case InstallReferrerClient.InstallReferrerResponse.OK: {
						try {
							final ReferrerDetails response = referrerClient.getInstallReferrer();
							String referrerUrl =  response.getInstallReferrer();
							final long referrerClickTime = response.getReferrerClickTimestampSeconds();
							final long appInstallTime = response.getInstallBeginTimestampSeconds();
							final boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
							AppPrefs.getPrefs(context).edit().putString("webview_start_page_query_params", referrerUrl).apply();
							Logger.info("SETUP_UTILS", "onInstallReferrerSetupFinished success: " + referrerUrl + " referrerClickTime: " + referrerClickTime + " appInstallTime: " + appInstallTime + " instantExperienceLaunched: " + instantExperienceLaunched);

						} catch (final RemoteException e) {
							AppPrefs.reportException("onInstallReferrerSetupFinished, error getting response", e);
						}
						break;
					}

					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED: {
						Logger.warn("SETUP_UTILS", "InstallReferrer is not supported. They probably have an old version of Google Play");
						break;
					}
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE: {
						Logger.warn("SETUP_UTILS", "Could not establish connection to InstallReferrerClient. This is probably expected for Kindle devices");
						break;
					}
				}
				// Reached for every response code, including unlisted ones, so the waiting caller
				// is released.
				synchronized (isLoading) {
					isLoading.set(false);
					isLoading.notify();
				}
			}

			@Override
			public void onInstallReferrerServiceDisconnected() {
				Logger.warn("SETUP_UTILS", "onInstallReferrerServiceDisconnected()");
			}
		});

		// Wait until the referrer client has answered
		synchronized (isLoading) {
			while (isLoading.get()) {
				try {
					// Wakes every 100 ms to recheck the flag. An interrupt is printed and waiting
					// continues, since only the flag ends the loop.
					isLoading.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		referrerClient.endConnection();
	}

	private static void finishStartup(StartupListener listener, Context context, Runnable runnableAfterSetup) {
        listener.startingStep(context.getString(R.string.finish_setup));

		 BillingUtils.refreshSubscriptionStatus(context);

        listener.startingStep(context.getString(R.string.starting_zenrorel));
		 runnableAfterSetup.run();
	}

	private static void reportStartupError(StartupListener listener, Context context) {
		listener.error(context.getString(R.string.error_connecting_to_our_server));
	}

	private static void performInitialSetup(Context context, StartupListener listener, Runnable runnableAfterSetup) {
        // A second run still creates the device on the server again.
        if (AppPrefs.hasDeviceId(context)) {
            // Only logged; setup continues anyway
            Logger.error("SETUP_UTILS", "Trying to do initial setup when we are already set up!");
        }

        listener.startingStep(context.getString(R.string.checking_account));
        captureInstallReferrer(context);

        listener.startingStep(context.getString(R.string.updating_server_information));
        try {
            DeviceWorker.createDeviceOnServer(context);
        } catch (CodedException ce) {
            // On failure the error code goes to the listener and runnableAfterSetup is never run.
            listener.error(ce.getErrorCode());
            return;
        }

		listener.startingStep(context.getString(R.string.starting_zenrorel));
		runnableAfterSetup.run();
	}


	/**
	 * Called from the startup thread when driven by runInitialSetup, so implementations must
	 * switch to the UI thread themselves.
	 */
	public interface StartupListener {
		public void startingStep(String step);
		public void error(String errorMessage);
	}



}
