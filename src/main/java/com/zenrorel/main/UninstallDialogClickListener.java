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

    public final AppStateModel appState;
    public final CheckBox filteredCheckBox;
    public final CheckBox monitoredCheckBox;
    public final CheckBox blockedCheckBox;
    public final AppListAdapter adapter;

    public UninstallDialogClickListener(AppStateModel appState, Activity activity, CheckBox filteredCheckBox, CheckBox monitoredCheckBox, CheckBox blockedCheckBox, AppListAdapter adapter) {
        this.appState = appState;
        this.activity = activity;
        this.filteredCheckBox = filteredCheckBox;
        this.monitoredCheckBox = monitoredCheckBox;
        this.blockedCheckBox = blockedCheckBox;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every button press is forwarded unchanged, including which; Prompts decides what each
        // button does.
        Prompts.onAppOptionsConfirmed(appState, activity, filteredCheckBox, monitoredCheckBox, blockedCheckBox, adapter, dialog, which);
    }
}
