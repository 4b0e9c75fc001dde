/*
 * Shows the installed apps that have a launcher or car-mode activity, lets the user pick a default
 * monitoring choice, and opens per-app options when a row is tapped. onCreate restores the saved
 * choice into the radio group, wires the listeners and calls startLoading, which shows a progress
 * bar and runs populateAppList on a background thread. That thread fills mApps, sorts it and
 * builds mAdapter, then posts progress updates and the final showAppList call to the main thread
 * through a Handler. A tapped row loads its AppStateModel on another thread, fetching server
 * details first if none are cached, and shows the result on the main thread.
 */
package com.zenrorel.apps.monitoredapps;

import accessibility.util.DebugIntent;
import accessibility.util.Logger;
import accessibility.util.SdkUtils;
import accessibility.util.UserMessages;

import app.core.AppPrefs;

import events.EventReporter;

import tasks.SimpleTask;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zenrorel.main.Prompts;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class AppListActivity extends AppCompatActivity {
	/**
	 * Preference key for the default monitoring choice; its stored value is one of the two
	 * constants below.
	 */
	private static final String APP_DEFAULT_MONITORING_STATE = "app_default_monitoring_state";
	private static final String USER_MONITORING_DEFAULT = "user_monitoring_default";
	private static final String MONITORED_BY_DEFAULT = "monitored_by_default";
	private RadioGroup mSharingGroup;
	private RadioButton mUserDefaultButton;
	private RadioButton mMonitoredByDefaultButton;
	private ListView mListView;
	/**
	 * Built on the loading thread in populateAppList and read on the main thread by showAppList
	 * and the options dialog.
	 */
	AppListAdapter mAdapter;
	/**
	 * Row positions from the list view index straight into this list, so its order must match the
	 * adapter's, which holds the same list.
	 */
	private final ArrayList mApps = new ArrayList();

	public static class AppInfo {
		public String packageName;
		public String label;
		public Drawable icon;
	}

	private static void setProgressMax(final ProgressBar progressBar,
			final HashMap apps) {
		progressBar.setMax(apps.size());
	}

	private static void setProgressValue(final ProgressBar progressBar,
			final int progress) {
		progressBar.setProgress(progress);
	}

	/**
	 * Runs off the main thread and touches views only through handler posts, because views may be
	 * changed only on the main thread.
	 */
	private void populateAppList(final Handler handler,
			final ProgressBar progressBar, final LinearLayout appList) {
		final String[] categories = { Intent.CATEGORY_LAUNCHER,
				Intent.CATEGORY_CAR_DOCK, Intent.CATEGORY_CAR_MODE };

		// Get list of applications that have launcher or car intents. Use hashmap to
		// remove duplicates in case a package has more than one matching intent
		HashMap activityMap = new HashMap();
		// Keyed by package name, so an app with both a launcher and a car-dock activity keeps one
		// entry, and the later ResolveInfo replaces the earlier one.
		for (int i = 0; i < categories.length; i++) {
			final Intent query = new Intent(Intent.ACTION_MAIN, null);
			query.addCategory(categories[i]);

			final List list = getApplicationContext()
					.getPackageManager().queryIntentActivities(query, 0);
			Iterator it = list.iterator();
			while (it.hasNext()) {
				final ResolveInfo info = (ResolveInfo) it.next();
				activityMap.put(info.activityInfo.packageName, info);
			}
		}

		// Posted before the per-item updates, and a Handler runs posts in order, so the bar's
		// range is set before any progress value arrives.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setProgressMax(progressBar, activityMap);
			}
		});

		int i = 0;
		final PackageManager packageManager = getPackageManager();
		for (ResolveInfo info : (Collection<ResolveInfo>) activityMap.values()) {
			AppInfo appInfo = new AppInfo();

			appInfo.packageName = info.activityInfo.packageName;

			// If the label is null, the package name is used instead, so every AppInfo gets a
			// non-null label.
			CharSequence label = info.loadLabel(getPackageManager());
			appInfo.label = (label != null) ? label.toString()
					: info.activityInfo.packageName;

			appInfo.icon = info.loadIcon(packageManager);

			mApps.add(appInfo);

			// The Runnable needs an effectively final copy because i keeps changing; for example,
			// the third app posts progress 2.
			final int progress = i;

			handler.post(new Runnable() {
				@Override
				public void run() {
					setProgressValue(progressBar, progress);
				}
			});

			++i;
		}

		// Case-insensitive, so "camera" sorts before "Maps".
		mApps.sort((Comparator<AppInfo>) (a, b) -> compareAppsByLabel(a, b));

		// The adapter shares mApps, so the list must be complete and sorted before the posted
		// showAppList attaches the adapter.
		mAdapter = new AppListAdapter(this, mApps);
		handler.post(new Runnable() {
			@Override
			public void run() {
				showAppList(progressBar, appList);
			}
		});
	}

	/**
	 * Labels are never null here, because populateAppList falls back to the package name.
	 */
	private static int compareAppsByLabel(AppInfo a, AppInfo b) {
		return a.label.compareToIgnoreCase(b.label);
	}

	private void showAppList(final ProgressBar progressBar,
			final LinearLayout appList) {
		mListView.setAdapter(mAdapter);

		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setClickable(true);

		progressBar.setVisibility(View.GONE);
		appList.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves the work off the main thread because loadAppState may block on a network fetch.
	 */
	private void onAppItemClick(AdapterView parent, View view, final int position,
			long id) {
		new Thread(() -> {
			loadAppState(position);
		}).start();
	}

	/**
	 * Must run on a worker thread. It hands either the loaded model or the failure to
	 * onAppStateLoaded on the main thread.
	 */
	private void loadAppState(int position) {
		final AppInfo appInfo = (AppInfo) mApps.get(position);
		String packageName = appInfo.packageName;
		Throwable fetchFailure = null;
		// With no cached details, this shows a toast on the main thread and then fetches
		// synchronously here. A FetchFailedException is kept so the user sees an error toast and
		// the app does not crash.
		if (!SharingStateManager.getInstance(this).hasCachedDetails(packageName)) {
			new Handler(getMainLooper()).post(() -> {
				showSavedMessage();
			});

			try {
				SharingStateManager.getInstance(this).fetchAppDetails(packageName);
			} catch (Exception e) {
				// fetchAppDetails throws FetchFailedException without declaring it
				if (!(e instanceof SharingStateManager.FetchFailedException)) {
					// Any other exception is rethrown unchanged; catching Exception exists only to
					// reach the undeclared FetchFailedException.
					throw e;
				}
				fetchFailure = e;
			}
		}

		AppStateModel appState = null;
		// Skipped after a failed fetch. AppStateModel.get can still throw
		// DetailsUnavailableException, which is handled the same way as a failed fetch.
		if (fetchFailure == null) {
			try {
				appState = AppStateModel.get(this, packageName);
				// The model may be a cached instance shared with earlier taps, so the package
				// manager's label and icon overwrite whatever it held.
				appState.setCustomLabel(appInfo.label);
				appState.setIcon(appInfo.icon);
			} catch (SharingStateManager.DetailsUnavailableException e) {
				fetchFailure = e;
			}
		}

		final Throwable error = fetchFailure;
		final AppStateModel finalAppState = appState;
		// Exactly one of error and finalAppState is non-null when this is posted.
		new Handler(getMainLooper()).post(() -> {
			onAppStateLoaded(error, finalAppState);
		});
	}

	private void showSavedMessage() {
		UserMessages.toast(this, getString(2131886376));
	}

	private void onAppStateLoaded(Throwable fetchFailure,
			AppStateModel appState) {
		if (fetchFailure != null) {
			UserMessages.toast(this,
					getString(2131886297));
			Logger.error("APP_LIST",
					"Error loading AppStateModel: " + fetchFailure);
			return;
		}

		Prompts.showAppOptionsDialog(this, appState, mListView, mAdapter);
	}

	/**
	 * The choice is read from the checked button's position in the group, not from checkedId.
	 * Index 0 stores USER_MONITORING_DEFAULT at severity 2, and index 1 stores
	 * MONITORED_BY_DEFAULT at severity 1. Any other index leaves the preference as it was and
	 * reports an empty message at severity 2.
	 */
	private void onSharingOptionChanged(final SharedPreferences prefs, RadioGroup group,
			final int checkedId) {
		String message = "";
		int messageSeverity = 2;

		View checkedRadioButton = findViewById(mSharingGroup
				.getCheckedRadioButtonId());
		int checkedIndex = mSharingGroup.indexOfChild(checkedRadioButton);
		switch (checkedIndex) {
		case 0:
			messageSeverity = 2;
			prefs.edit().putString(APP_DEFAULT_MONITORING_STATE, USER_MONITORING_DEFAULT).apply();
			Logger.debug("APP_LIST", "sharing changed to " + USER_MONITORING_DEFAULT);
			message = getString(2131886165);

			break;
		case 1:
			messageSeverity = 1;
			prefs.edit().putString(APP_DEFAULT_MONITORING_STATE, MONITORED_BY_DEFAULT).apply();
			Logger.debug("APP_LIST", "sharing changed to " + MONITORED_BY_DEFAULT);
			message = getString(2131886166);
		}

		// The task is marked pending and the event is reported whichever index was checked.
		SimpleTask.getInstance(this).setPending(true);

		EventReporter
				.getInstance(this).reportEvent(
						EventReporter.EventType.APP_SHARING_CHANGED,
						message, null, null, messageSeverity,
						System.currentTimeMillis());
	}

	/**
	 * The flag keeps this screen out of the recent-tasks list.
	 */
	public static void launch(Activity activity) {
		Intent intent = new DebugIntent(activity, AppListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
	}

	/**
	 * Must be called on the main thread, because it changes view visibility and the Handler is
	 * bound to the main looper before the worker starts.
	 */
	public void startLoading() {
		final ProgressBar progressBar = findViewById(2131296346);

		final LinearLayout appList = findViewById(2131296603);

		appList.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		final Handler handler = new Handler(getMainLooper());
		new Thread(() -> {
			populateAppList(handler, progressBar, appList);
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492894);

		MaterialToolbar toolbar = findViewById(2131296850);

		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// requireNonNull throws if setting the toolbar produced no action bar.
		Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

		final SharedPreferences prefs = AppPrefs.getPrefs(this);
		// Falls back to USER_MONITORING_DEFAULT when nothing has been saved yet.
		String sharingOption = prefs.getString(APP_DEFAULT_MONITORING_STATE,
				USER_MONITORING_DEFAULT);

		mListView = findViewById(2131296344);
		mSharingGroup = findViewById(2131296602);
		mUserDefaultButton = findViewById(2131296601);
		mMonitoredByDefaultButton = findViewById(2131296600);
		// Any other saved string leaves both buttons as the layout set them.
		switch (sharingOption) {
		case MONITORED_BY_DEFAULT:
			mMonitoredByDefaultButton.setChecked(true);
			mUserDefaultButton.setChecked(false);
			break;
		case USER_MONITORING_DEFAULT:
			mUserDefaultButton.setChecked(true);
			mMonitoredByDefaultButton.setChecked(false);
			break;
		}
		// The listener is attached after the buttons are restored, so restoring the saved choice
		// neither fires onSharingOptionChanged nor reports an event.
		mSharingGroup.setOnCheckedChangeListener((group, checkedId) -> {
			onSharingOptionChanged(prefs, group, checkedId);
		});

		mListView.setOnItemClickListener((parent, view, position, id) -> {
			onAppItemClick(parent, view, position, id);
		});

		// Below API 23 only, the window is set to draw its own system bar background so the status
		// bar color below can take effect.
		if (!SdkUtils.isAtLeastSdk(Build.VERSION_CODES.M)) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// set status bar color
			window.setStatusBarColor(getResources().getColor(2131034224));
		}

		startLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// With the cache empty, the next get rebuilds each model from preferences and server
		// details.
		AppStateModel.clearCache();
	}
}
