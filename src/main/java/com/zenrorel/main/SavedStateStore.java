package com.zenrorel.main;

import accessibility.util.PrefStore;

import android.content.Context;

/**
 * Stores prefs that are not backed up.
 */
public class SavedStateStore extends PrefStore {

    private static SavedStateStore instance;

    /**
     * Lazily created and not synchronized. It keeps only the application context, so no activity
     * is held.
     */
    public static SavedStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new SavedStateStore(context);
        }
        return instance;
    }

    private SavedStateStore(Context context) {
        super(context.getApplicationContext().getSharedPreferences("saved_state_not_backed_up", Context.MODE_PRIVATE));
    }

    /**
     * -1 means no version code has been recorded yet.
     */
    public PrefStore.LongPref lastVersionCode = new PrefStore.LongPref(prefs, "last_version_code", -1L);

    /**
     * Stores the last time we showed the sharing reminder
     */
    public LongPref lastSharingReminderShown = new LongPref(prefs, "last_showed_sharing_reminder", 0l);


    /**
     * Stores the current sharing reminder interval
     */
    public LongPref sharingReminderInterval = new LongPref(prefs, "sharingReminderCurrentInterval", 0l);

    /**
     * Set to true once the user grants or declines; refreshUi then shows the notification step as
     * done.
     */
    public BoolPref notificationPermissionAsked = new BoolPref(prefs, "notificationPermissionAsked", false);

    public LongPref lastClearedDefaultSharingState = new LongPref(prefs, "lastClearedDefaultSharingState", 0l);


}
