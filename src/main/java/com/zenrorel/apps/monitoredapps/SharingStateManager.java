/*
 * Supplies per-app defaults from the server, such as monitoring state, filtering state, name and
 * icon URL, plus the set of packages that cannot be filtered. Details are fetched from the
 * app-details URL, stored as JSON strings in the "app_details" preferences, and read back by
 * loadCachedDetails, which keeps the last parsed package in memory. A lookup that finds nothing
 * starts a throttled background fetch and throws DetailsUnavailableException, so callers retry
 * later. The stored details are cleared once the last clear is older than 7 days when is_weatec is
 * set, or 90 days otherwise.
 */
package com.zenrorel.apps.monitoredapps;

import accessibility.util.Logger;
import accessibility.util.RateLimiter;
import accessibility.util.SdkUtils;

import app.core.AppPrefs;
import app.core.ServerUrls;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrorel.main.SavedStateStore;
import com.zenrorel.util.ApiClient;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingStateManager {
	/**
	 * Created lazily by getInstance, which uses no locking.
	 */
	private static SharingStateManager instance = null;

	public class DetailsUnavailableException extends Exception {
	}

	public class FetchFailedException extends Exception {
	}

	// Throttles requests to the server
	private RateLimiter mThrottle = new RateLimiter(60 * 1000);

	/**
	 * A single-entry memory cache guarded by mLastAccessedAppDetails_Lock. Each successful fetch
	 * sets it to null, so the next read reparses the stored JSON.
	 */
	private AppDetails mLastAccessedAppDetails = null;
	private Object mLastAccessedAppDetails_Lock = new Object();
	/**
	 * Filled by the first successful getCannotFilterPackageNames call and then kept for the
	 * instance's lifetime.
	 */
	private Set cannotFilterPackageNames = null;
	private final SharedPreferences appDetailsPrefs;
	private final Context context;

	/**
	 * Keeps the application context, so the singleton holds on to no activity.
	 */
	private SharingStateManager(final Context ctx) {
		this.context = ctx.getApplicationContext();

		appDetailsPrefs = context.getSharedPreferences("app_details", Context.MODE_PRIVATE);

		boolean isWeatec = AppPrefs.getPrefs(context)
				.getBoolean("is_weatec", false);
		// Seven days is 604,800,000 ms, which fits in an int. The 90-day value is computed as a
		// long because 7,776,000,000 ms would overflow an int.
		long lastClearedThresholdTime = isWeatec ? 7 * 24 * 60 * 60 * 1000
				: 90L * 24 * 60 * 60 * 1000;

		// When the last clear is older than the threshold, the timestamp is reset to now and every
		// stored detail is dropped.
		if (SavedStateStore.getInstance(context).lastClearedDefaultSharingState.getValue() < System
				.currentTimeMillis()
				- lastClearedThresholdTime) {
			SavedStateStore.getInstance(context).lastClearedDefaultSharingState.setValue(System.currentTimeMillis());
			appDetailsPrefs.edit().clear().apply();
			Logger.debug("DefaultSharingState", "cleared appDetailsPrefs!");
		}
	}

	public static SharingStateManager getInstance(Context ctx) {
		if (instance == null)
			instance = new SharingStateManager(ctx);
		return instance;
	}

	static public class AppDetails {
		String packageName = null;
		String defaultMonitoringState = null;
		String defaultFilteringState = null;
		String appName = null;
		String iconUrl = null;
		long expires = 0;
	}

	/**
	 * Note: This can return null, if there are no details for the packageName or if the
	 * cached details have expired
	 * */
	private AppDetails loadCachedDetails(final String packageName) {
		AppDetails lastAccessedAppDetails = null;
		try {
			synchronized (mLastAccessedAppDetails_Lock) {
				SharedPreferences prefs = AppPrefs.getPrefs(context);
				boolean isWeatec = prefs.getBoolean("is_weatec",
						false);
				long lastClearedThresholdTime = isWeatec ? 7 * 24 * 60 * 60 * 1000
						: 90L * 24 * 60 * 60 * 1000;

				// Stored JSON is parsed only when the requested package differs from the one in
				// memory; a repeat lookup returns the in-memory object as it is.
				if (mLastAccessedAppDetails == null
						|| mLastAccessedAppDetails.packageName == null
						|| !mLastAccessedAppDetails.packageName
						.equals(packageName)) {
					// A null name, or a package with no stored entry, clears the memory entry and
					// yields null.
					if (packageName != null && appDetailsPrefs.contains(packageName)) {
						// Past the threshold this clears every stored detail, resets the clear time
						// and returns null for this lookup.
						if (SavedStateStore.getInstance(context).lastClearedDefaultSharingState.getValue() < System.currentTimeMillis()
								- lastClearedThresholdTime) {
							SavedStateStore.getInstance(context).lastClearedDefaultSharingState.setValue(System.currentTimeMillis());
							appDetailsPrefs.edit().clear().apply();
							mLastAccessedAppDetails = null;
							return null;
						}

						// JSONObject.getString throws JSONException for a missing key, and the
						// catch below turns that into an Error.
						JSONObject jsonObject = new JSONObject(appDetailsPrefs.getString(packageName, ""));

						if (jsonObject.getString("app_name") != null
								&& jsonObject.getString("icon_url") != null) {
							AppDetails tempLastAccessedAppDetails = new AppDetails();
							tempLastAccessedAppDetails.packageName = packageName;
							// A JSON null read through getString comes back as the text "null", so
							// that text is mapped to a Java null.
							tempLastAccessedAppDetails.appName = jsonObject
									.getString("app_name").equals(
											"null") ? null : jsonObject
									.getString("app_name");
							tempLastAccessedAppDetails.defaultMonitoringState = jsonObject
									.getString("default_monitoring_state");
							tempLastAccessedAppDetails.defaultFilteringState = jsonObject
									.getString("default_filtering_state");
							tempLastAccessedAppDetails.iconUrl = jsonObject
									.getString("icon_url").equals(
											"null") ? null : jsonObject
									.getString("icon_url");
							tempLastAccessedAppDetails.expires = jsonObject
									.getLong("expires");

							AppPrefs.checkOrLog(
									tempLastAccessedAppDetails.defaultMonitoringState != null,
									"tempLastAccessedAppDetails.defaultSharingState should not be null because it causes a crash later in isRequiresScreenshotsForProperSharing() packageName: "
											+ packageName);
							if (tempLastAccessedAppDetails.defaultFilteringState == null) {
								AppPrefs
										.reportMessage("lastAccessedAppDetails.defaultFilteringState should not be null because it causes a crash later in isRequiresScreenshotsForProperSharing() packageName: "
												+ packageName);
							}

							mLastAccessedAppDetails = tempLastAccessedAppDetails;
						} else {
							mLastAccessedAppDetails = null;
						}
					} else {
						mLastAccessedAppDetails = null;
					}
				}

				lastAccessedAppDetails = mLastAccessedAppDetails;
			}
		} catch (JSONException e) {
			// An Error is not an Exception, so catch blocks for Exception in the callers do not
			// catch it.
			throw new Error("Could not parse json", e);
		}
		return lastAccessedAppDetails;
	}

	/**
	 * Either check may throw DetailsUnavailableException; isCompletelyIgnored runs only when
	 * isUnmonitorable returns false.
	 */
	public boolean isUnmonitorableOrIgnored(String packageName) throws DetailsUnavailableException {
		return isUnmonitorable(packageName) || isCompletelyIgnored(packageName);
	}

	/**
	 * Requests details only when none are cached, and the throttle may still skip the request. A
	 * failed fetch reaches the caller as an undeclared FetchFailedException.
	 */
	public void prefetch(final String packageName) {
		// Prefetch proactively, but leave it to the throttle whether a request is made
		if (loadCachedDetails(packageName) == null) {
			refreshIfDue(packageName);
		}
	}

	/**
	 * Only records the current time, and only once a week has passed and a device id exists. The
	 * product 1000*60*60*24*7 is 604,800,000, which is within int range.
	 */
	public void doWeeklyWork() {
		long lastWeeklyWorkDone = AppPrefs.getPrefs(context)
				.getLong("last_weekly_work_done", -1);
		if (System.currentTimeMillis() > lastWeeklyWorkDone + 1000 * 60 * 60 * 24 * 7
				&& AppPrefs.hasDeviceId(context)) {
			AppPrefs.getPrefs(context).edit()
					.putLong("last_weekly_work_done", System.currentTimeMillis()).apply();
		}
	}

	public boolean isForceMonitored(String packageName) throws DetailsUnavailableException {
		return getDefaultMonitoringState(packageName).equals("force_monitored");
	}

	/**
	 * A null or empty name returns null without a lookup; otherwise missing details throw
	 * DetailsUnavailableException.
	 */
	public String getAppName(final String packageName) throws DetailsUnavailableException {

		if (packageName != null && !packageName.isEmpty()) {
			AppDetails appDetails = getAppDetails(packageName);
			Logger.debug("DefaultSharingState", "getSavedAppDetailsFast -> packageName: " + packageName);
			return appDetails.appName;
		} else {
			return null;
		}

	}

	/**
	 * Uses the weatec URL when that preference is set. A failed request throws and leaves the
	 * field null, so the next call tries again. A body that is not a JSON array is reported, and
	 * the empty or partly filled set is kept.
	 */
	public Set getCannotFilterPackageNames() throws DetailsUnavailableException {
		if (cannotFilterPackageNames == null) {
			ApiClient.ApiResponse response = null;
			if (AppPrefs.getAppPrefs().getBoolean("is_weatec",
					false)) {
				response = ApiClient.getInstance().fetch(
						ServerUrls.getWeatecCannotFilterPackageNamesUrl(context));
			} else {
				response = ApiClient.getInstance().fetch(
						ServerUrls.getCannotFilterPackageNamesUrl(context));
			}

			if (!response.isSuccessful()) {
				throw new DetailsUnavailableException();
			}

			cannotFilterPackageNames = new HashSet();

			try {
				JSONArray nameList = new JSONArray(response.getBody());
				for (int i = nameList.length() - 1; i >= 0; --i) {
					cannotFilterPackageNames.add(nameList.getString(i));
				}
			} catch (JSONException e) {
				AppPrefs.reportMessage("Cannot decode jsonarray");
			}
		}
		return cannotFilterPackageNames;
	}

	public String getDefaultFilteringState(String packageName) throws DetailsUnavailableException {
		return getAppDetails(packageName).defaultFilteringState;
	}

	/**
	 * A miss starts a named background thread that refreshes through the throttle, then throws at
	 * once. The caller gets nothing from that thread and sees the stored copy only on a later
	 * call.
	 */
	public AppDetails getAppDetails(final String packageName) throws DetailsUnavailableException {
		SdkUtils.ensureArgument(packageName != null && !packageName.equals(""));

		AppDetails lastAccessedAppDetails = loadCachedDetails(packageName);
		if (lastAccessedAppDetails == null) {
			new Thread(
					() -> refreshQuietly(
							packageName),
					"fetch packageName " + packageName).start();
			throw new DetailsUnavailableException();
		}
		return lastAccessedAppDetails;
	}

	private void refreshQuietly(final String packageName) {
		try {
			refreshIfDue(packageName);
		} catch (Exception e) {
			// fetchAppDetails throws FetchFailedException without declaring it
			if (!(e instanceof FetchFailedException)) {
				throw e;
			}
			// Failure is logged in fetchAppDetails, nothing else to do
		}
	}

	/**
	 * reset is reached only when fetchAppDetails returns normally; a FetchFailedException skips
	 * it.
	 */
	private void refreshIfDue(final String packageName) {
		if (mThrottle.allow()) {
			fetchAppDetails(packageName);
			mThrottle.reset();
		}
	}

	/**
	 * Makes a blocking network call, so it must run off the main thread. On success, the JSON is
	 * stored under the package name and the memory entry is cleared so loadCachedDetails reparses
	 * it. An unsuccessful response or missing JSON throws FetchFailedException unchecked, and a
	 * null or empty name only reports a message.
	 */
	public void fetchAppDetails(final String packageName) {
		if (packageName != null && !packageName.equals("")) {
			ApiClient.ApiResponse response = ApiClient.getInstance().fetchWithParam(ServerUrls.getAppDetailsUrl(context),
					"package_name", packageName);

			if (!response.isSuccessful()) {
				Logger.error("DefaultSharingState", "CouldNotFetchPackagesException() " + packageName);
				throw rethrowUnchecked(new FetchFailedException());
			}

			JSONObject json = response.getJson();

			if (json == null) {
				Logger.warn("DefaultSharingState",
						"The server did not return valid json. Temporary hiccup we hope!");
				throw rethrowUnchecked(new FetchFailedException());
			}

			// apply updates the in-memory preferences at once, so a read straight after this sees
			// the new entry.
			appDetailsPrefs.edit().putString(packageName, json.toString()).apply();

			synchronized (mLastAccessedAppDetails_Lock) {
				mLastAccessedAppDetails = null;
				return;
			}
		}
		AppPrefs.reportMessage("packageName was '" + packageName + "'! This should not happen.");
	}

	public String getDefaultMonitoringState(String packageName)
			throws DetailsUnavailableException {
		return getAppDetails(packageName).defaultMonitoringState;
	}

	public boolean hasCachedDetails(String packageName) {
		return loadCachedDetails(packageName) != null;
	}

	/**
	 * Always false, so AppStateModel.get's default path never starts an app as blocked.
	 */
	public boolean isBlockedByDefault(String packageName) {
		return false;
	}

	public boolean isUnfilterable(String packageName) throws DetailsUnavailableException {
		String state = getDefaultFilteringState(packageName);
		return state.equals("cannot_filter");
	}

	public boolean isCompletelyIgnored(String packageName) throws DetailsUnavailableException {
		String state = getDefaultMonitoringState(packageName);
		return state.equals("completely_ignore");
	}

	/**
	 * A "force_filtered" state also counts as filtered by default.
	 */
	public boolean isFilteredByDefault(String packageName) throws DetailsUnavailableException {
		String state = getDefaultFilteringState(packageName);
		return state.equals("filtered_by_default")
				|| state.equals("force_filtered");
	}

	public boolean isForceFiltered(String packageName) throws DetailsUnavailableException {
		String state = getDefaultFilteringState(packageName);
		return state.equals("force_filtered");
	}

	public boolean requiresScreenshots(String packageName) throws DetailsUnavailableException {
		String state = getDefaultMonitoringState(packageName);
		return state.equals("monitoring_requires_screenshots");
	}

	public boolean isMonitoredByDefault(String packageName) throws DetailsUnavailableException {
		String state = getDefaultMonitoringState(packageName);
		return state.equals("monitored_by_default")
				|| state.equals("force_monitored");
	}

	public boolean isOwnApp(String packageName) {
		// Delimited by pipes so that only whole names match: "com.zenrorel.android"
		// matches, but "com.zenrorel" does not.
		final String KNOWN_MONITORABLE_APPS = "|"
				+ "com.zenrorel.android" + "|"
				+ "com.zenrorel.sideload" + "|"
				+ "com.zenrorel.amazon2" + "|"
				+ "com.zenrorel.android.debug" + "|"
				+ "com.zenrorel.sideload.debug" + "|"
				+ "com.zenrorel.bulldog" + "|";

		// A null name becomes "|null|" and matches nothing.
		return KNOWN_MONITORABLE_APPS.contains("|" + packageName + "|");
	}

	public boolean isUnmonitorable(String packageName) throws DetailsUnavailableException {
		String state = getDefaultMonitoringState(packageName);
		return state.equals("unmonitorable");
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so the compiler accepts throwing
		// the checked exception without a declaration. The cast is erased and the original object
		// is thrown, and the RuntimeException return type lets callers write throw
		// rethrowUnchecked(...).
		throw (T) thrown;
	}
}
