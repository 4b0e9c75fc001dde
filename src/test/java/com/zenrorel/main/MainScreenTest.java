package com.zenrorel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.core.AppPrefs;

import com.zenrorel.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import support.ServerRule;
import support.Wait;

/**
 * The main screen's start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private static String loadedUrl(ZenroRelActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static String stepText(ZenroRelActivity activity) {
        return ((TextView) activity.findViewById(R.id.setup_step_text)).getText().toString();
    }

    @Test
    public void firstRunCreatesTheDeviceThenLoadsTheStartPage() {
        ZenroRelActivity activity = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        Wait.until(() -> loadedUrl(activity) != null);

        String deviceId = AppPrefs.getDeviceId(context);
        assertTrue(deviceId.startsWith("dev-"));
        assertTrue(AppPrefs.getAppPrefs().getLong("first_run_timestamp", 0) > 0);
        // No store is present, so the install referrer is not available and no query is added.
        assertNull(AppPrefs.getAppPrefs().getString("webview_start_page_query_params", null));
        assertEquals(serverRule.server.getRootUrl() + "/userprofile/v4/webview/start_page/" + deviceId + "/", loadedUrl(activity));
    }

    @Test
    public void laterRunUpdatesTheDeviceAndTheSubscriptionThenLoadsTheStoredQuery() throws Exception {
        DeviceWorkerAccess.createDevice(context);
        AppPrefs.getAppPrefs().edit().putString("webview_start_page_query_params", "utm_source=friend")
                .putBoolean("subscription_is_good", true).commit();

        ZenroRelActivity activity = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        Wait.until(() -> loadedUrl(activity) != null);

        assertTrue(loadedUrl(activity).endsWith("/?utm_source=friend"));
        assertEquals(setup.SetupStatus.getLockedStatus(context), AppPrefs.getAppPrefs().getString("server_locked_status", null));
        // The server stand-in has no purchase for this device, so the subscription is not good.
        assertFalse(AppPrefs.getAppPrefs().getBoolean("subscription_is_good", true));
        assertEquals(context.getString(R.string.starting_zenrorel), stepText(activity));
    }

    @Test
    public void anUnreachableServerShowsTheErrorStep() {
        serverRule.server.stop();
        ZenroRelActivity firstRun = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        Wait.until(() -> stepText(firstRun).equals("server_unreachable"));
        assertFalse(AppPrefs.hasDeviceId(context));
        assertNull(loadedUrl(firstRun));

        AppPrefs.getAppPrefs().edit().putString("device_id", "dev-1").putInt("last_server_api_version", 4).commit();
        ZenroRelActivity laterRun = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        Wait.until(() -> stepText(laterRun).equals(context.getString(R.string.error_connecting_to_our_server)));
    }

    @Test
    public void anErrorMessageOpensAsTheErrorPrompt() {
        ZenroRelActivity.showErrorActivity(context, "Billing failed");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZenroRelActivity.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(ZenroRelActivity.class, started).setup();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Billing failed", shadowOf(dialog).getMessage().toString());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void reloadWebviewReloadsThePage() {
        ZenroRelActivity activity = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        Wait.until(() -> loadedUrl(activity) != null);
        WebView webView = activity.findViewById(R.id.web_view);
        View progressBar = activity.findViewById(R.id.progress_bar);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());

        BroadcastActivity.sendLocalBroadcast(activity, "reload_webview");
        Wait.until(() -> progressBar.getVisibility() == View.VISIBLE);
        assertTrue(loadedUrl(activity).contains("/start_page/"));

        BroadcastActivity.sendLocalBroadcast(activity, "reload_webview", "web_prompts_require_screenshot_status", "true");
        Wait.until(() -> loadedUrl(activity).endsWith("/?web_prompts_require_screenshot_status=true"));
    }

    @Test
    public void aGrantedVpnConsentStartsTheVpn() {
        ActivityController<ZenroRelActivity> controller = Robolectric.buildActivity(ZenroRelActivity.class).setup();
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ZenroRelActivity activity = controller.get();
        activity.startActivityForResult(consent, 803);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals("activate_vpn", service.getAction());
    }
}
