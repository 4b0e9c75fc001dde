package com.zenrorel.main;

import accessibility.util.DebugIntent;
import accessibility.util.Logger;
import accessibility.util.SdkUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base for activities that react to local broadcasts. A subclass receives every action in ACTIONS
 * from onCreate to onDestroy, even while paused, and refreshes on each resume.
 */
public abstract class BroadcastActivity extends AppCompatActivity {

    /**
     * Only these actions can be sent; anything else fails checkArgument in sendLocalBroadcast.
     */
    private static final String[] ACTIONS = new String[] {
            "update_ui",
            "reload_webview",
            "vpn_activated",
            "update_server"
    };

    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocalBroadcastReceived(intent);
        }
    };

    /**
     * Sends a local broadcast. The extras are given as key/value pairs.
     */
    public static void sendLocalBroadcast(Context context, String action, String... extras) {
        boolean knownAction = false;
        for (String allowedAction : ACTIONS) {
            if (action.equals(allowedAction)) {
                knownAction = true;
            }
        }
        SdkUtils.checkArgument(knownAction, "Illegal action: "+action+". Did you forget to add it to ALL_ACTIONS?");

        Intent intent = new DebugIntent(action);
        if (extras!=null && extras.length>0) {
            // Extras alternate key and value. An odd count makes extras[i + 1] run past the end
            // and throw.
            for (int i=0; i<extras.length; i+=2) {
                intent.putExtra(extras[i], extras[i+1]);
            }
        }
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static void broadcastUiUpdate(Context context) {
        sendLocalBroadcast(context, "update_ui");
    }


    protected abstract void refreshUi();

    /**
     * Subclasses handle their own actions and pass the rest here.
     */
    protected void onLocalBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        if (action.equals("update_ui")) {
            refreshUi();
        } else {
            Logger.debug("UPDATE_UI_ACTIVITY", "onLocalBroadcastReceived(), unhandled action: "+action);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter localIntentFilter = new IntentFilter();
        for (String action : ACTIONS) {
            localIntentFilter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localIntentFilter);

        // Below API 23 (M), the status bar color is set here.
        if (!SdkUtils.isAtLeastSdk(Build.VERSION_CODES.M)) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_darker));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUi();
    }
}
