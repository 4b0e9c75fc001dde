package app.core;

import accessibility.util.SdkUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public abstract class ServerUrls
{

	public static final String[] BLOCKED_DEVICE_MODELS = new String[]{
			"GT-I9300",
			"GT-I8190L",
			"GT-N8000",
			"HTC One X",
			"Kindle Fire",
			"LG-P769",
			"ST25i",
			"SCH-I200",
			"SCH-I405",
			"SGH-M919",
			"SGH-T699",
			"SGH-T999",
			"SPH-L300",
			"SM-N900V",
	};

	/**
	 * Exactly one of these three build flags must return true, or validateServerConfig throws.
	 */
	public static boolean isGoogleBuild()
	{
		return true;
	}

	public static boolean isAmazonBuild()
	{
		return false;
	}

	public static boolean isSideloadBuild()
	{
		return false;
	}

	public static String getSubscriptionCheckPath(Context context)
	{
		String deviceId = AppPrefs.getDeviceId(context);
		return "/userprofile/v4/check_subscription_is_good/" + deviceId + "/";
	}

	public static String getPostPurchaseTokenPath(Context context)
	{
		String deviceId = AppPrefs.getDeviceId(context);
		return "/userprofile/v4/post_device_purchase_token/" + deviceId + "/";
	}

	/**
	 * Reads the same root_url override as getRootUrl, so when it is set both return the same
	 * value. Only the fallback differs.
	 */
	public static String getClassifierRootUrl(Context context)
	{
		SharedPreferences prefs = AppPrefs.getPrefs(context);
		String url = prefs.getString("root_url", null);
		if (url == null)
		{
			url = "https://classifier.monitorapp.example";
		}
		return url;
	}

	public static String getRootUrl(Context context)
	{
		SharedPreferences prefs = AppPrefs.getPrefs(context);
		String url = prefs.getString("root_url", null);
		if (url == null)
		{
			url = "https://home.monitorapp.example";
		}
		return url;
	}

	public static String getWebviewRootUrl(Context context)
	{
		return getRootUrl(context).replaceAll("api.monitorapp", "webview.monitorapp");
	}

	/**
	 * A null clickType drops the last path segment. Both forms end with a slash.
	 */
	public static String getPushNotificationClickedUrl(Context context, String notificationId, String clickType)
	{
		if (clickType != null)
		{
			return getWebviewRootUrl(context) + String.format("/userprofile/push-notification-clicked/%s/%s/%s/", AppPrefs.getDeviceId(context), notificationId,
					clickType);
		}
		else
		{
			return getWebviewRootUrl(context) + String.format("/userprofile/push-notification-clicked/%s/%s/", AppPrefs.getDeviceId(context), notificationId);
		}
	}

	public static String getScreenshotExplainerUrl(Context context)
	{
		return getRootUrl(context) + "/userprofile/screenshot-explainer/" + AppPrefs.getDeviceId(context) + "/";
	}

	public static String getSettingsUrl(Context context)
	{
		return getWebviewRootUrl(context) + String.format("/userprofile/v4/settings/%s/?showmodal=subscribe-account", AppPrefs.getDeviceId(context));
	}

	public static String getAppDetailsUrl(Context context)
	{
		return getRootUrl(context) + String.format("/classifier/get-app-details-v2/%s/", AppPrefs.getDeviceId(context));
	}

	public static String getCannotFilterPackageNamesUrl(Context context)
	{
		return getRootUrl(context) + "/classifier/get-cannot-filter-package-names/";
	}

	public static String getWeatecCannotFilterPackageNamesUrl(Context context)
	{
		return getRootUrl(context) + "/classifier/get-weatec-cannot-filter-package-names/";
	}

	/**
	 * A non-null fragment is appended as a query string after the trailing slash, e.g.
	 * ".../start_page/<id>/?tab=1".
	 */
	public static String getStartPageUrl(Context context, String fragment)
	{
		String url = getWebviewRootUrl(context) + String.format("/userprofile/v4/webview/start_page/%s/", AppPrefs.getDeviceId(context));
		if (fragment != null)
		{
			url += "?" + fragment;
		}
		return url;
	}

	/**
	 * Throws Error when not exactly one build type is set, when the root URL has an empty host, or
	 * when it ends in '/'. Paths here start with '/', so a trailing slash on the root would double
	 * it.
	 */
	public static void validateServerConfig(Context context)
	{
		int buildTypeCount = (isGoogleBuild() ? 1 : 0) + (isAmazonBuild() ? 1 : 0) + (isSideloadBuild() ? 1 : 0);
		if (buildTypeCount != 1)
		{
			throw new Error("We should have one of is_google, is_amazon, and is_sideload! Had: " + buildTypeCount);
		}

		SdkUtils.checkCondition(true, "ALARM_MANAGER_FAST_QUERY_INTERVAL should be greater than HISTORY_ITEM_QUEUE_HOLD_DURATION!");
		Uri postRootUri = Uri.parse(getRootUrl(context));
		if (postRootUri.getHost().equals(""))
		{
			throw new Error("postRootUrl couldn't be parsed, is it invalid? " + getRootUrl(context));
		}
		if (getRootUrl(context).endsWith("/"))
		{
			throw new Error("postRootUrl cannot end in a forward slash! " + getRootUrl(context));
		}
	}

}
