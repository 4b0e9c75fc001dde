/*
 * Holds one app's monitored, filtered and blocked flags, keeps one shared model per package in a
 * static cache, and stores the flags as a single state string in the "monitored_apps" preferences.
 * get builds a model from the saved string, or from SharingStateManager's server defaults when
 * nothing is saved. The setters add or resolve warning events through EventReporter when a flag
 * changes. save writes the state string back and restarts the VPN only when the filtered flag
 * changed since the last save.
 */
package com.zenrorel.apps.monitoredapps;

import accessibility.util.SdkUtils;

import events.EventReporter;

import vpn.VpnUtils;

import app.core.AppPrefs;

import com.zenrorel.screenshots.taker.ScreenshotManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppStateModel {
	/**
	 * Maps package name to model and is guarded by synchronizing on itself; clearCache empties it.
	 */
	private static final HashMap cache = new HashMap();

	private String packageName;
	private boolean monitored;
	private boolean filtered;
	private boolean blocked;
	/**
	 * Taken from the server details at load time; when true, isMonitored ignores the stored flag.
	 */
	private boolean screenshotsRequired;
	private String customLabel = null;
	/**
	 * Set by setFiltered when the filtered value changes, and cleared by save after the VPN
	 * restart.
	 */
	private boolean dirty = false;
	private Drawable icon = null;

	private AppStateModel(String packageName, boolean isMonitored,
	                      boolean isFiltered, boolean isBlocked,
	                      boolean screenshotsRequired) {
		this.packageName = packageName;
		monitored = isMonitored;
		filtered = isFiltered;
		blocked = isBlocked;
		this.screenshotsRequired = screenshotsRequired;
	}

	static public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * Matches by substring, so both "monitored_and_unfiltered" and
	 * "unmonitored_and_unfiltered_and_blocked" count, while the "filtered" states do not.
	 * Non-string entries are skipped.
	 */
	static public Set getUnfilteredPackageNames(Context ctx) {
		HashSet packageNames = new HashSet();

		Map<String, ?> prefs = getPrefs(ctx).getAll();

		for (String packageName : prefs.keySet()) {
			Object stateObj = prefs.get(packageName);
			if (stateObj == null) {
				continue;
			}

			if (stateObj instanceof String) {
				String state = (String) stateObj;
				if (state.contains("unfiltered")) {
					packageNames.add(packageName);
				}
			}
		}

		return packageNames;
	}

	static public SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences("monitored_apps", Context.MODE_PRIVATE);
	}

	/**
	 * Throws DetailsUnavailableException when SharingStateManager has no cached details. Nothing
	 * is cached in that case, so a later call can succeed once the details arrive.
	 */
	static public AppStateModel get(Context ctx,
	                              String packageName) throws SharingStateManager.DetailsUnavailableException {
		synchronized (cache) {
			AppStateModel appState = (AppStateModel) cache.get(packageName);
			if (appState == null) {
				boolean requiresScreenshotsForProperSharing = SharingStateManager
						.getInstance(ctx).requiresScreenshots(packageName);
				String savedState = null;
				// A non-string value under the package key raises ClassCastException; the entry is
				// removed and the server defaults are used instead.
				try {
					savedState = getPrefs(ctx).getString(
							packageName, null);
				} catch (ClassCastException e) {
					getPrefs(ctx).edit().remove(packageName)
							.apply();
				}
				boolean isMonitored;
				boolean isFiltered;
				boolean isBlocked;
				// Names without a blocked part mean unblocked; for example
				// "monitored_and_filtered" gives monitored, filtered and not blocked.
				if (savedState != null) {
					if (savedState
							.equals("monitored_and_filtered_and_blocked")) {
						isMonitored = isFiltered = isBlocked = true;
					} else if (savedState
							.equals("unmonitored_and_filtered_and_blocked")) {
						isMonitored = false;
						isFiltered = isBlocked = true;
					} else if (savedState
							.equals("monitored_and_unfiltered_and_blocked")) {
						isMonitored = isBlocked = true;
						isFiltered = false;
					} else if (savedState
							.equals("unmonitored_and_unfiltered_and_blocked")) {
						isMonitored = isFiltered = false;
						isBlocked = true;
					} else if (savedState
							.equals("monitored_and_filtered_and_unblocked")
							|| savedState
							.equals("monitored_and_filtered")) {
						isMonitored = isFiltered = true;
						isBlocked = false;
					} else if (savedState
							.equals("unmonitored_and_filtered_and_unblocked")
							|| savedState
							.equals("unmonitored_and_filtered")) {
						isMonitored = false;
						isFiltered = true;
						isBlocked = false;
					} else if (savedState
							.equals("monitored_and_unfiltered_and_unblocked")
							|| savedState.equals("monitored_and_unfiltered")) {
						isMonitored = true;
						isFiltered = isBlocked = false;
					} else if (savedState
							.equals("unmonitored_and_unfiltered_and_unblocked")
							|| savedState.equals("unmonitored_and_unfiltered")) {
						isMonitored = isFiltered = false;
						isBlocked = false;
					} else {
						AppPrefs
								.reportMessage("Invalid saved state, using default state and moving on: "
										+ savedState);
						isMonitored = true;
						isFiltered = isBlocked = false;
					}
				} else {
					// When nothing is saved, the defaults come from the server details, and
					// blocking always starts off because isBlockedByDefault returns false.
					isMonitored = SharingStateManager.getInstance(ctx).isMonitoredByDefault(
							packageName);
					isFiltered = SharingStateManager.getInstance(ctx).isFilteredByDefault(packageName);
					isBlocked = SharingStateManager.getInstance(ctx).isBlockedByDefault(packageName);
				}

				appState = new AppStateModel(packageName, isMonitored,
						isFiltered, isBlocked,
						requiresScreenshotsForProperSharing);
				cache.put(packageName, appState);
			}
			return appState;
		}
	}

	public String getCustomLabel() {
		return customLabel;
	}

	/**
	 * Falls back to the package name when no label has been set; used in the warning messages.
	 */
	String getDisplayName() {
		return (customLabel != null) ? customLabel : packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isFiltered() {
		return filtered;
	}

	/**
	 * For apps that require screenshots, the result is whether screenshots are enabled, not the
	 * stored flag.
	 */
	public boolean isMonitored() {
		if (screenshotsRequired) {
			return ScreenshotManager.getInstance(AppPrefs.getAppContext())
					.isEnabled();
		} else {
			return monitored;
		}
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * The state is built from the getters, so a screenshots-required app is saved with the
	 * screenshot setting in place of its own monitored flag. The eight branches cover every
	 * combination of the three flags.
	 */
	public void save(Context ctx) {
		SdkUtils.ensure(ctx != null);

		String state;
		if (isMonitored() && isFiltered() && isBlocked()) {
			state = "monitored_and_filtered_and_blocked";
		} else if (!isMonitored() && isFiltered() && isBlocked()) {
			state = "unmonitored_and_filtered_and_blocked";
		} else if (isMonitored() && !isFiltered() && isBlocked()) {
			state = "monitored_and_unfiltered_and_blocked";
		} else if (!isMonitored() && !isFiltered() && isBlocked()) {
			state = "unmonitored_and_unfiltered_and_blocked";
		} else if (isMonitored() && isFiltered() && !isBlocked()) {
			state = "monitored_and_filtered_and_unblocked";
		} else if (!isMonitored() && isFiltered() && !isBlocked()) {
			state = "unmonitored_and_filtered_and_unblocked";
		} else if (isMonitored() && !isFiltered() && !isBlocked()) {
			state = "monitored_and_unfiltered_and_unblocked";
		} else if (!isMonitored() && !isFiltered() && !isBlocked()) {
			state = "unmonitored_and_unfiltered_and_unblocked";
		} else {
			AppPrefs.reportMessage("ERROR, bad case in code");
			state = "monitored_and_filtered_and_unblocked";
		}

		// The VPN restarts only when setFiltered changed the value since the last save.
		getPrefs(ctx).edit().putString(packageName, state)
				.apply();
		if (dirty) {
			VpnUtils.restart(ctx);
			dirty = false;
		}
	}

	public void setCustomLabel(String label) {
		customLabel = label;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Turning blocking off adds a warning keyed blocking_disabled_<package> and passes
	 * blocking_enabled_<package> as the key to remove. Turning it on resolves the
	 * blocking_enabled_ key. Setting the current value adds and resolves nothing.
	 */
	public void setBlocked(Context ctx, boolean isBlocked) {
		String key = "blocking_disabled_" + getPackageName();
		String keyToRemove = "blocking_enabled_" + getPackageName();

		if (blocked && !isBlocked) {
			EventReporter.getInstance(ctx).addWarning(key, keyToRemove, ctx.getString(2131886210, getDisplayName()),
                    null, "Blocking Disabled",
					3, System.currentTimeMillis(), 0, false, null);
		} else if (!blocked && isBlocked) {
			EventReporter.getInstance(ctx).resolveWarning(keyToRemove, System.currentTimeMillis());
		}
		blocked = isBlocked;
	}

	/**
	 * Uses the same warning pattern as setBlocked. Any change also marks the model dirty, so the
	 * next save restarts the VPN.
	 */
	public void setFiltered(Context ctx, boolean isFiltered) {
		String key = "filtering_disabled_" + getPackageName();
		String keyToRemove = "filtering_enabled_" + getPackageName();

		if (filtered && !isFiltered) {
			EventReporter.getInstance(ctx).addWarning(key, keyToRemove,
                    ctx.getString(2131886323, getDisplayName()),
                    null, null, 0, System.currentTimeMillis(), 0, false, null);
		} else if (!filtered && isFiltered) {
			EventReporter.getInstance(ctx).resolveWarning(keyToRemove, System.currentTimeMillis());
		}
		if (filtered != isFiltered) {
			dirty = true;
		}
		filtered = isFiltered;
	}

	/**
	 * Compares against the stored flag, not isMonitored(), so for screenshots-required apps the
	 * warnings follow the stored value.
	 */
	public void setMonitored(Context ctx, boolean isMonitored) {
		String key = "monitoring_disabled_" + getPackageName();
		String keyToRemove = "monitoring_enabled_" + getPackageName();

		if (monitored && !isMonitored) {
			String message = ctx.getString(
                    2131886437,
                    getDisplayName());
			EventReporter.getInstance(ctx).addWarning(key, keyToRemove,
                    message,
					null, "Monitoring Disabled",
					3, System.currentTimeMillis(), 0, false, null);
		} else if (!monitored && isMonitored) {
			EventReporter.getInstance(ctx).resolveWarning(keyToRemove, System.currentTimeMillis());
		}
		monitored = isMonitored;
	}
}
