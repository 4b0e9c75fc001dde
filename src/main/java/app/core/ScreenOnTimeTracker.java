package app.core;

import accessibility.util.SdkUtils;

import android.content.Context;
import android.os.SystemClock;

public abstract class ScreenOnTimeTracker
{

	//
	// FOR TRACKING HOW LONG THE SCREEN HAS BEEN ON
	//

	private static long screenOnTimeMillis = -1; // all-time screen on
	private static long lastUptimeMillis;
	private static boolean screenOn;

	public static long getScreenOnTime(Context context)
	{
		updateScreenState(context);
		return screenOnTimeMillis;
	}

	public static void updateScreenState(Context context)
	{
		ScreenOnTimeTracker.updateScreenOnTime(context, SdkUtils.isScreenOn(context), false);
	}

	/**
	 * Adds the time since the previous call to the total if the screen was on at that call. With
	 * onlyIfCached, nothing happens until a total is loaded, and prefs are never written.
	 */
	public static void updateScreenOnTime(Context context, boolean newScreenOn, boolean onlyIfCached)
	{
		// note: "onlyIfCached" stops this from re-caching the screen on time
		long currTime = SystemClock.uptimeMillis();
		if (screenOnTimeMillis == -1) // -1 means we need to get the screen on time
		{
			if (onlyIfCached)
			{
				return;
			}
			// The persisted total, or 0 on first use.
			screenOnTimeMillis = AppPrefs.getPrefs(context).getLong("screen_on_time", 0);
		}

		// If the screen has been on, add the time to the total time on
		if (screenOn) // NOTE: This variable refers to the screenOn variable for the PREVIOUS iteration, NOT the screen state passed in here! (That is newScreenOn)
		{
			screenOnTimeMillis += (currTime - lastUptimeMillis);
			if (!onlyIfCached)
			{
				long storedScreenOnTime = AppPrefs.getPrefs(context).getLong("screen_on_time", 0);
				// Example: total 125000 ms and stored 60000 ms differ by 65000, which is over
				// 60000, so the total is written. A process restart can lose up to a minute.
				boolean shouldPersist = (screenOnTimeMillis - storedScreenOnTime > 1 * 60 * 1000);
				if (shouldPersist)
				{
					// Only persist once more than a minute has been added
					AppPrefs.getPrefs(context).edit().putLong("screen_on_time", screenOnTimeMillis).apply();
				}
			}
		}
		// ... and store the time
		lastUptimeMillis = currTime;
		screenOn = newScreenOn; // NOTE: Here we update screenOn to the most recent screenOn known about
	}

}
