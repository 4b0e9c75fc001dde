package com.zenrorel.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.zenrorel.apps.monitoredapps.AppListAdapter;
import com.zenrorel.apps.monitoredapps.AppStateModel;

/**
 * Carries the dialog's checkboxes, adapter and model, so the click can be handed to
 * Prompts.onAppOptionsConfirmed.
 */
public final class UninstallDialogClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public final AppStateModel monitoredAppsManager;
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;
    public final CheckBox thirdCheckBox;
    public final AppListAdapter appsListener;

    public UninstallDialogClickListener(AppStateModel monitoredAppsManager, Activity activity, CheckBox firstCheckBox, CheckBox secondCheckBox, CheckBox thirdCheckBox, AppListAdapter appsListener) {
        this.monitoredAppsManager = monitoredAppsManager;
        this.activity = activity;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.thirdCheckBox = thirdCheckBox;
        this.appsListener = appsListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every button press is forwarded unchanged, including which; Prompts decides what each
        // button does.
        Prompts.onAppOptionsConfirmed(monitoredAppsManager, activity, firstCheckBox, secondCheckBox, thirdCheckBox, appsListener, dialog, which);
    }
}
