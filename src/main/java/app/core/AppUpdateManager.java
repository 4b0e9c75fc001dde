package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrorel.main.MyApplication;
import com.zenrorel.main.SavedStateStore;

import accessibility.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AppUpdateManager
{

	/**
	 * Joins the lines of the recover_ids asset with no separator between them. Returns an empty
	 * string if the asset can't be read.
	 */
	private static String readRecoverIds(Context context)
	{
		try
		{
			try (InputStream is = context.getAssets().open("recover_ids.txt");
					BufferedReader reader = new BufferedReader(new InputStreamReader(is)))
			{
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
				{
					out.append(line);
				}
				return out.toString();
			}
		}
		catch (IOException e)
		{
			Logger.error("ReadMasterList", "Error reading master list", e);
			return "";
		}
	}

	/**
	 * Runs one-time migration steps when the stored version code differs from this build's, then
	 * records this build's code.
	 */
	public static void runAppUpdates()
	{
		SavedStateStore store = SavedStateStore.getInstance(MyApplication.appContext);
		int lastVersionCode = store.lastVersionCode.getValue().intValue();

		if (lastVersionCode == -1) // No version code has been stored yet
		{
			// A stored first-run timestamp means an older install, so run the updates from version 486.
			// Otherwise this is a fresh install: store the current version and skip the updates.
			long firstRunTimestamp = AppPrefs.getAppPrefs().getLong("first_run_timestamp", 0);
			if (firstRunTimestamp > 0)
			{
				lastVersionCode = 486;
			}
			else
			{
				lastVersionCode = 534;
				store.lastVersionCode.setValue((long) lastVersionCode);
			}
		}

		// Must equal the value stored for fresh installs above, so a fresh install skips every
		// migration step.
		final int thisVersionCode = 534;
		if (thisVersionCode != lastVersionCode)
		{
			try
			{
				applyVersionUpdates(lastVersionCode);
			}
			catch (Exception ex)
			{
				AppPrefs.reportException("Error running app update code", ex);
			}
			finally
			{
				// Set in finally so a failing step is reported once and not retried on every later
				// start.
				store.lastVersionCode.setValue((long) thisVersionCode);
			}
		}
	}

	/**
	 * Each step is keyed on the version being upgraded from. The steps are independent, and every
	 * one that matches runs.
	 */
	private static void applyVersionUpdates(int lastVersion)
	{
		if (lastVersion < 487)
		{
			// Mark the notification permission as already asked so it is not shown again
			SavedStateStore.getInstance(MyApplication.appContext).notificationPermissionAsked.setValue(true);
		}

		// Only upgrades from 522 or 523 reset the screenshot permission, and only for device ids
		// listed in the recover file.
		if (lastVersion == 522 || lastVersion == 523)
		{
			String recoverIds = readRecoverIds(AppPrefs.getAppContext());
			String deviceId = AppPrefs.getDeviceId(MyApplication.appContext);
			if (recoverIds.contains(deviceId))
			{
				SharedPreferences.Editor editor = AppPrefs.getPrefs(MyApplication.appContext).edit();
				editor.putBoolean("granted_screenshot_permission", false);
				editor.apply();
				Logger.warn("AppUpdateManager", "turned screenshots back to 'OFF' for device " + deviceId);
			}
		}
	}

}
