/*
 * Runs a VPN service whose interface is set up with one address and two DNS servers, with the
 * packages listed as unfiltered left out of the tunnel. Sending "activate_vpn" starts one worker
 * thread, which builds and establishes the interface, records whether that worked and then idles.
 * "deactivate_vpn", onDestroy and onRevoke all go through stopVpn. It closes the interface, clears
 * the shared running flag, interrupts the worker and stops the service.
 */
package com.zenrorel.vpn;

import accessibility.util.Logger;
import accessibility.util.SdkUtils;

import app.core.AppPrefs;

import com.zenrorel.apps.monitoredapps.AppStateModel;

import vpn.VpnUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.zenrorel.R;
import com.zenrorel.main.ZenroRelActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

public class VpnDnsService extends VpnService implements Runnable {
	private static final String TAG = "VpnDnsService";
	/**
	 * Static so that isRunning can be asked without the service instance. It is set before the
	 * worker starts and cleared in stopVpn.
	 */
	private static boolean running;
	private ParcelFileDescriptor tunnel;
	/**
	 * Null means no worker exists, and onStartCommand checks this so that repeated activations do
	 * not start a second thread.
	 */
	private Thread vpnThread = null;

	private void closeTunnel() {
		if (tunnel != null) {
			try {
				tunnel.close();
				// The reference is cleared only after a successful close. An IOException is logged
				// and the descriptor is kept.
				tunnel = null;
			}
			catch (IOException e) {
				Logger.error(TAG, "", e);
			}
		}
	}

	public static boolean isRunning() {
		return running;
	}

	private void stopVpn() {
		closeTunnel();
		if(vpnThread != null) {
			// The flag is cleared before the interrupt, so isRunning already reports false when
			// the worker wakes.
			running = false;
			vpnThread.interrupt();
			vpnThread = null;
		}
		// The service is stopped even when no worker was running.
		stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		stopVpn();
	}

	@Override
	public void onRevoke() {
		Logger.debug(TAG, "onRevoke()");
		stopVpn();
		// The system calls onRevoke when the VPN permission is taken away, for example when
		// another app starts its own VPN.
		VpnUtils.showMessage(this, 0L, null, getString(R.string.this_app_was_replaced_by_another_app));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			switch(intent.getAction()) {
			case "activate_vpn":
				if(vpnThread == null) {
					vpnThread = new Thread(this, TAG);
					running = true;
					vpnThread.start();
				}
				// START_STICKY lets the system restart the service after it is killed. A restart
				// delivers a null intent, which falls through to START_NOT_STICKY below.
				return START_STICKY;
			case "deactivate_vpn":
				stopVpn();
				break;
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void run() {
		Builder builder = new Builder().setSession(TAG);
		try {
			// A rejected address is only logged, and building continues without it.
			builder.addAddress("10.0.0.156", 24);
		} catch (IllegalArgumentException e) {
			Logger.error(TAG, "Failed to assign IP address to virtual network interface", e);
		}
		try {
			// Both arguments are IP literals, so getByName parses them without a network lookup.
			builder.addDnsServer(InetAddress.getByName("185.228.168.10"))
			.addDnsServer(InetAddress.getByName("185.228.169.11"));
		} catch (UnknownHostException e) {
			Logger.error(TAG, "Failed to resolve virtual network interface hostname from its IP address", e);
		}

		/* Apply app exclusions */
		for(String packageName : (Set<String>) AppStateModel.getUnfilteredPackageNames(getApplicationContext())) {
			try {
				// A package that is not installed throws NameNotFoundException. It is reported and
				// skipped, so the other exclusions still apply.
				builder.addDisallowedApplication(packageName);
			} catch (PackageManager.NameNotFoundException e) {
				AppPrefs.reportException("Error in builder.addDisallowedApplication(packageName)", e);
			}
		}

		boolean established = false;
		try {
			// establish returns null when the app is not prepared for VPN use. The worker then
			// records false and still idles until stopped.
			tunnel = builder.establish();
			established = tunnel != null;
		} catch (SecurityException e) {
			AppPrefs.reportException("An unexpected error prevented the filter from starting!\n\nDetails: SecurityException in builder.establish()", e);
			ZenroRelActivity.showErrorActivity(this, getString(R.string.an_unexpected_error_prevented_the_filter_from_starting_security_exception));
			return;
		} catch (NullPointerException e) {
			AppPrefs.reportException("An unexpected error prevented the filter from starting!\n\nDetails: NullPointerException in builder.establish()", e);
			ZenroRelActivity.showErrorActivity(this, getString(R.string.an_unexpected_error_prevented_the_filter_from_starting_null_pointer_exception));
			return;
		}

		SdkUtils.setVpnEstablished(established);
		
		VpnUtils.refreshState(getApplicationContext());
		
		while(running) {
			try {
				// The sleep is only a wait: the loop ends through the interrupt sent by stopVpn,
				// not through the timeout.
				Thread.sleep(1000000);
			} catch (InterruptedException e) {
				Logger.debug(TAG, "Thread interrupted. running should now be false. It is: "
					+ running);
				// Only stopVpn interrupts: an activate right after it may already have set running
				// again for its own worker, so this one ends here.
				break;
			}
		}
	}
}
