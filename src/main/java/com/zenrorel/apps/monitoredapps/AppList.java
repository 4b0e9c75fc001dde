/*
 * Shows installed apps that have a launcher, car-dock or car-mode activity, each as one row, and
 * opens an action menu for a tapped row. A worker thread queries those activities and keeps one
 * entry per package. It then loads an AppState for each package in batches taken from
 * AppStateLoader, sorts the list by label and posts the adapter back to the main thread. A static
 * label cache is shared by every instance. The AppState cache is cleared when the activity is
 * destroyed.
 */
package com.zenrorel.apps.monitoredapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import common.AppIntent;
import common.Utils;

import com.zenrorel.android.R;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.main.AppActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppList extends AppCompatActivity
{
	private ListView listView;

	private ArrayList<AppState> apps = new ArrayList<>();
	/**
	 * Maps a package name to its label, or to null after a failed lookup; every access
	 * synchronizes on the map itself.
	 */
	private static final HashMap<String, String> labelCache = new HashMap<>();

	public static String getAppLabel(Context context, String packageName)
	{
		String label = null;

		if (packageName != null && !packageName.equals(""))
		{
			boolean hasLabel;
			String cachedLabel;

			synchronized (labelCache)
			{
				// containsKey is checked apart from get because a null value means the lookup
				// already failed, which get alone cannot tell from "never looked up".
				hasLabel = labelCache.containsKey(packageName);
				cachedLabel = labelCache.get(packageName);
			}

			if (!hasLabel)
			{
				// The lock is not held during the PackageManager lookup, so two threads may look
				// up the same package and the later put wins.
				PackageManager pm = context.getApplicationContext().getPackageManager();

				try
				{
					ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
					label = (String) pm.getApplicationLabel(app);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log.d("APP_LIST", "Could not translate package name " + packageName);
				}

				// Failed lookups are cached as null as well
				synchronized (labelCache)
				{
					labelCache.put(packageName, label);
				}
			}
			else
			{
				label = cachedLabel;
			}
		}



		return label;
	}

	private static int compareByLabel(AppState a, AppState b)
	{
		// Case-insensitive ordering puts "alpha" before "Beta".
		return a.getLabel().compareToIgnoreCase(b.getLabel());
	}

	private void showAdapter(AppListAdapter adapter, ProgressBar progressBar)
	{
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setClickable(true);
		progressBar.setVisibility(View.GONE);
	}

	private void loadInstalledApps(ProgressBar progressBar, Handler handler)
	{
		// An app with activities in several of these categories appears once per match in
		// possibleApps.
		String[] validCategories = new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_CAR_DOCK, Intent.CATEGORY_CAR_MODE};

		List<ResolveInfo> possibleApps = new ArrayList<>();

		for (String category : validCategories)
		{
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(category);

			possibleApps.addAll(getPackageManager().queryIntentActivities(intent, 0));
		}

		ArrayList<String> packageNames = new ArrayList<>();
		HashMap<String, ResolveInfo> resolveInfos = new HashMap<>();

		for (ResolveInfo info : possibleApps)
		{
			String packageName = info.activityInfo.packageName;

			// Only the first ResolveInfo per package is kept, and a launcher match comes first
			// because that category is queried first; packageNames keeps that first-seen order.
			if (!resolveInfos.containsKey(packageName))
			{
				resolveInfos.put(packageName, info);
				packageNames.add(packageName);
			}
		}

		int count = 0;
		// Packages that fail to load do not raise count, so the bar can stop short of its maximum.
		progressBar.setMax(packageNames.size());

		// Package names are handed to the loader batch by batch until none are left
		while (packageNames.size() > 0)
		{
			ArrayList<String> batch = null;
			try
			{
				batch = AppStateLoader.getInstance(this).fetchNextBatch(packageNames);
			}
			catch (AppStateLoader.NetworkException e)
			{
				// The activity closes and shows an error, and no adapter is ever posted.
				finish();
				ZenroRelActivity.showError(getApplicationContext(), getString(R.string.internet_connection_error_show_details));
				return;
			}

			for (String packageName : batch)
			{
				ResolveInfo resolveInfo = resolveInfos.get(packageName);

				AppState app = null;

				try
				{
					app = AppState.load(this, packageName);
				}
				catch (AppStateLoader.AppStateException e)
				{
					Utils.logError("Could not load app state to display in the AppList", e);
					// The package is skipped and does not appear in the list.
					continue;
				}

				app.setLabel(getAppLabel(this, packageName));

				app.icon = resolveInfo.loadIcon(getPackageManager());
				app.prepareForDisplay(this);
				apps.add(app);

				count++;
				progressBar.setProgress(count);
			}
		}

		Collections.sort(apps, (a1, a2) -> compareByLabel(a1, a2));

		AppListAdapter adapter = new AppListAdapter(this, apps);

		// View changes must run on the main thread, so they go through the handler bound to the
		// main looper.
		handler.post(() -> showAdapter(adapter, progressBar));
	}

	private void onAppClicked(AdapterView<?> parent, View view, int position, long id)
	{
		// Position indexes apps directly, which matches the rows because the adapter was built
		// from this same sorted list.
		AppState appState = apps.get(position);
		AppActions.showAppActions(this, appState, listView);
	}

	public static void launch(Activity activity)
	{
		Intent intent = new AppIntent(activity, AppList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
	}

	public void loadAppsInBackground()
	{
		final ProgressBar progressBar = findViewById(R.id.apps_list_progressbar);
		progressBar.setVisibility(View.VISIBLE);

		// The handler is bound to the main looper so the worker thread can post UI work back.
		Handler handler = new Handler(getMainLooper());

		new Thread(() -> loadInstalledApps(progressBar, handler)).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_list);

		listView = findViewById(R.id.appList_listView);

		loadAppsInBackground();

		listView.setOnItemClickListener((parent, view, position, id) -> onAppClicked(parent, view, position, id));

		if (!Utils.checkApiLevel(Build.VERSION_CODES.M))
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.light_blue));
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The AppState cache is cleared whenever this activity is destroyed.
		AppState.clearCache();
	}
}
