package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import accessibility.util.ErrorReporter;
import accessibility.util.Logger;

import app.billing.BillingUtils;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.service.StatusReporter;
import com.github.pedrovgs.lynx.LynxActivity;
import com.github.pedrovgs.lynx.LynxConfig;

public abstract class AppPrefs
{

	// If the condition is false, then record the message so we can look at it.
	// Plus, if ErrorReporter.isStrictMode, then this will result in an exception
	public static void checkOrLog(boolean condition, String message)
	{
		if (!condition)
		{
			reportMessage(message);
		}
	}

	public static void reportMessage(String message)
	{
		reportException(message, new Error(message));
	}

	/**
	 * Wraps message and cause in a new Error. In strict mode it is thrown; otherwise it is only
	 * logged with a status summary.
	 */
	public static void reportException(String message, Throwable exception)
	{
		Error err = new Error(message, exception);
		if (ErrorReporter.isStrictMode())
		{
			throw err;
		}
		else
		{
			logDebugError(err);
		}
	}

	private static Context appContext;

	/**
	 * Throws Error until initAppContext has run, for example through getPrefs(context).
	 */
	public static Context getAppContext()
	{
		// Used for calls that can't get a context otherwise
		if (appContext == null)
		{
			throw new Error("applicationContext was null!");
		}
		return appContext;
	}

	public static boolean isDebugModeActive(Context context)
	{
		return AppPrefs.getPrefs(context).getBoolean("debug_mode_activated", false);
	}

	private static String cachedDeviceId;

	/**
	 * Caches the first non-null id for the life of the process. A null result is not cached, so
	 * later calls read prefs again. A stored id without last_server_api_version throws Error.
	 */
	public static String getDeviceId(Context context)
	{
		if (cachedDeviceId == null)
		{
			cachedDeviceId = AppPrefs.getPrefs(context).getString("device_id", null);
			if (cachedDeviceId != null) // don't freak out if people try to getDeviceId before we've made one
			{
				if (!getPrefs(context).contains("last_server_api_version"))
				{
					throw new Error("OOPS! This is actually an android_id disguised as a device_id!");
				}
			}
		}
		return cachedDeviceId;
	}

	private static SharedPreferences prefs;

	/**
	 * Needs appContext set first, or getAppContext throws.
	 */
	public static SharedPreferences getAppPrefs()
	{
		if (AppPrefs.prefs == null)
		{
			AppPrefs.prefs = getAppContext().getSharedPreferences("ZenroRel prefs", Context.MODE_PRIVATE);
		}
		return AppPrefs.prefs;
	}

	/**
	 * Records the caller's application context the first time, then returns the shared prefs.
	 */
	public static SharedPreferences getPrefs(Context context)
	{
		initAppContext(context);
		return AppPrefs.getAppPrefs();
	}

	/**
	 * True only if accessibility is on and "package/CanonicalClassName" of this app's service is
	 * in the colon-separated enabled list, compared ignoring case.
	 */
	public static boolean isAccessibilityServiceEnabled(Context c)
	{
		final String expectedService = c.getPackageName() + "/" + MyAccessibilityServiceAdvanced.class.getCanonicalName();
		// Stays 0 if the setting is missing, and that is treated as disabled.
		int accessibilityEnabled = 0;
		try
		{
			accessibilityEnabled = Settings.Secure.getInt(c.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
			Logger.verbose("MyApplication", "accessibilityEnabled = " + accessibilityEnabled);
		}
		catch (Settings.SettingNotFoundException e)
		{
			Logger
					.error("MyApplication", "Error finding setting, default accessibility to not found: " + e.getMessage());
		}
		TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1)
		{
			Logger.verbose("MyApplication", "***ACCESSIBILITY IS ENABLED*** -----------------");
			String settingValue = Settings.Secure.getString(c.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null)
			{
				colonSplitter.setString(settingValue);
				while (colonSplitter.hasNext())
				{
					String accessibilityService = colonSplitter.next();

					Logger.verbose("MyApplication", "-------------- > accessibilityService :: " + accessibilityService + " " + expectedService);
					if (accessibilityService.equalsIgnoreCase(expectedService))
					{
						Logger.verbose("MyApplication", "We've found the correct setting - accessibility is switched on!");
						return true;
					}
				}
			}
		}
		else
		{
			Logger.verbose("MyApplication", "***ACCESSIBILITY IS DISABLED***");
		}

		return false;
	}

	public static boolean hasDeviceId(Context context)
	{
		return AppPrefs.getPrefs(context).getString("device_id", null) != null;
	}

	/**
	 * Also true once a subscription was ever good, even without the sign-in flag.
	 */
	public static boolean isSignedIn(Context context)
	{
		return AppPrefs.getPrefs(context).getBoolean("person_signed_in", false) || BillingUtils.wasSubscriptionEverGood(context);
	}

	/**
	 * Calls getAppContext, so this throws Error if the context was never set.
	 */
	public static void logDebugError(Throwable err)
	{
		String info = "";
		if (getAppContext() != null)
		{
			info = StatusReporter.getInstance(getAppContext()).getStatusSummary();
		}
		String errReport = Logger.stackTraceToString(err) + "\n" + info;
		Logger.error("DEBUG_ERROR", errReport);
	}

	public static void initAppContext(Context context)
	{
		if (AppPrefs.appContext == null)
		{
			// Keeps only the application context, so no Activity is retained. The first call wins
			// and later contexts are ignored.
			AppPrefs.appContext = context.getApplicationContext();
		}

	}

	public static void setDebugMode(Context context, boolean debugModeActivated)
	{
		AppPrefs.getPrefs(context).edit().putBoolean("debug_mode_activated", debugModeActivated).apply();
	}

	// Simply pop up the lynx viewer, to make it easy to see almost any log!
	public static void startLynxViewer(Activity contextActivity)
	{
		LynxConfig config = new LynxConfig();
		config.setMaxNumberOfTracesToShow(4000);
		contextActivity.startActivity(LynxActivity.getIntent(contextActivity, config));
	}

	/**
	 * Within seven days of the stored first-run time: 1000*60*60*24*7 = 604800000 ms, which fits
	 * in an int. With no stored timestamp the value is 0, so this is false.
	 */
	public static boolean isRecentFirstRun()
	{
		long firstRunTimestamp = AppPrefs.getAppPrefs().getLong("first_run_timestamp", 0);
		return System.currentTimeMillis() - firstRunTimestamp < 1000 * 60 * 60 * 24 * 7; // if fresh enough
	}

}
