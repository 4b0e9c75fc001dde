package setup;

import android.content.Context;
import android.net.VpnService;

import app.core.AppPrefs;

import locking.LockManager;

/**
 * Whether the user's device is set up, and the locked status the server must know.
 */
public abstract class SetupStatus {
    /**
     * The protections that are on now, in the form the server stores: for example
     * "accessibility=on&vpn=off&lock=on".
     */
    public static String getLockedStatus(Context context) {
        return "accessibility=" + onOff(AppPrefs.isAccessibilityServiceEnabled(context))
                + "&vpn=" + onOff(isVpnEnabled(context))
                + "&lock=" + onOff(LockManager.getInstance(context).isActive());
    }

    /**
     * The user gave the VPN consent, so the filter can start without asking.
     */
    public static boolean isVpnEnabled(Context context) {
        return VpnService.prepare(context) == null;
    }

    public static boolean isCurrentUserSetUp(Context context) {
        return AppPrefs.hasDeviceId(context);
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
