package vpn;

import accessibility.util.Logger;
import accessibility.util.SdkUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;

import app.core.AppPrefs;

import com.zenrorel.main.BroadcastActivity;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.vpn.VpnDnsService;

/**
 * Starts, stops and pauses the DNS filter (VpnDnsService).
 */
public abstract class VpnUtils {
    public static void start(Context context) {
        AppPrefs.getPrefs(context).edit().remove("vpn_paused_until").apply();
        context.startService(new Intent(context, VpnDnsService.class).setAction("activate_vpn"));
    }

    /**
     * Stops a running filter and starts it again, so that it takes the current app exclusions.
     */
    public static void restart(Context context) {
        if (VpnDnsService.isRunning()) {
            context.startService(new Intent(context, VpnDnsService.class).setAction("deactivate_vpn"));
            start(context);
        }
    }

    public static boolean isFilteringEnabled(Context context) {
        return VpnDnsService.isRunning() && SdkUtils.isVpnEstablished();
    }

    /**
     * False where the device's policy forbids VPN configuration.
     */
    public static boolean isVpnSupported() {
        UserManager userManager = (UserManager) AppPrefs.getAppContext().getSystemService(Context.USER_SERVICE);
        return !userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN);
    }

    /**
     * Pauses the filter until endTimeMs, when it starts again; an end time of 0 pauses it until it
     * is started by hand.
     */
    public static void disableUntil(Context context, long endTimeMs, String description, String motto) {
        Context appContext = context.getApplicationContext();
        Logger.info("VPN_UTILS", "Filter paused until " + endTimeMs + " (" + description + "): " + motto);
        AppPrefs.getPrefs(appContext).edit().putLong("vpn_paused_until", endTimeMs).apply();
        appContext.startService(new Intent(appContext, VpnDnsService.class).setAction("deactivate_vpn"));
        if (endTimeMs > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> resumeIfPauseEnded(appContext, endTimeMs),
                    Math.max(0, endTimeMs - System.currentTimeMillis()));
        }
    }

    private static void resumeIfPauseEnded(Context context, long endTimeMs) {
        if (AppPrefs.getPrefs(context).getLong("vpn_paused_until", -1) == endTimeMs) {
            start(context);
        }
    }

    /**
     * Shows the message on the main screen after delayMs.
     */
    public static void showMessage(Context context, long delayMs, String title, String message) {
        String text = title == null ? message : title + "\n\n" + message;
        new Handler(Looper.getMainLooper()).postDelayed(() -> ZenroRelActivity.showMessage(context, text), delayMs);
    }

    public static void refreshState(Context context) {
        BroadcastActivity.sendLocalBroadcast(context, "update_ui");
    }
}
