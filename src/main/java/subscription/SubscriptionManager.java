/*
 * Wraps the billing checks and turns protections off. isActive reads the stored subscription
 * state, and activate asks the billing manager to query membership. deactivate removes the device
 * administrator, clears lock_enforced and sends the VPN service its deactivate action. One
 * instance is shared, and getInstance ignores its argument.
 */
package subscription;

import accessibility.util.Logger;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import app.billing.BillingUtils;
import app.billing.GoogleBillingManager;
import app.core.AppPrefs;

import com.zenrorel.vpn.VpnDnsService;

import locking.LockManager;

/**
 * The subscription as the server last reported it; activating opens the plans, deactivating
 * turns the protections off so that the app can be removed.
 */
public class SubscriptionManager {
    private static final SubscriptionManager instance = new SubscriptionManager();

    public static SubscriptionManager getInstance(Activity activity) {
        return instance;
    }

    public boolean isActive(Activity activity) {
        return BillingUtils.isSubscriptionGood(activity);
    }

    public void activate(Activity activity) {
        GoogleBillingManager.getInstance(activity).queryMembership(activity);
    }

    public void deactivate(Activity activity) {
        Logger.info("SUBSCRIPTION", "Deactivating the protections");
        DevicePolicyManager policyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Clearing lock_enforced as well makes LockManager.isActive report false even if the
        // administrator is added again later.
        policyManager.removeActiveAdmin(LockManager.adminComponent(activity));
        AppPrefs.getPrefs(activity).edit().putBoolean("lock_enforced", false).apply();
        activity.startService(new Intent(activity, VpnDnsService.class).setAction("deactivate_vpn"));
    }
}
