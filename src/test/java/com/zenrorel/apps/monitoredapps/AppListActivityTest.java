package com.zenrorel.apps.monitoredapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.AppPrefs;

import com.zenrorel.android.R;
import com.zenrorel.vpn.VpnDnsService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import support.ServerRule;
import support.Wait;

/**
 * The app list started by the host, with launcher apps installed and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Drawable chatIcon = new ColorDrawable(0xff00ff00);
    private ListView list;
    private AlertDialog dialog;

    private void install(String label, String pkg, String category, Drawable icon) {
        ResolveInfo info = ShadowResolveInfo.newResolveInfo(label, pkg, pkg + ".Main");
        info.activityInfo.icon = 1;
        shadowOf(context.getPackageManager()).addDrawableResolution(pkg, 1, icon);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), info);
    }

    @Before
    public void setUp() {
        AppPrefs.getAppPrefs().edit().putString("device_id", "dev-1").putInt("last_server_api_version", 4).commit();
        install("Video", "com.example.video", Intent.CATEGORY_LAUNCHER, new ColorDrawable());
        install("Chat", "com.example.chat", Intent.CATEGORY_LAUNCHER, chatIcon);
        install("Chat", "com.example.chat", Intent.CATEGORY_CAR_DOCK, chatIcon);
        install("browser", "com.example.browser", Intent.CATEGORY_LAUNCHER, new ColorDrawable());
    }

    private AppListActivity start() {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        Wait.until(() -> activity.findViewById(R.id.app_list_progress_bar).getVisibility() == View.GONE);
        list = activity.findViewById(R.id.app_list_view);
        return activity;
    }

    private void tap(int position) {
        AlertDialog before = dialog;
        list.performItemClick(null, position, position);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private CheckBox box(int id) {
        return dialog.findViewById(id);
    }

    private void done() {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject warnings() throws Exception {
        return new JSONObject(context.getSharedPreferences("events", 0).getString("warnings", "{}"));
    }

    private String nextServiceAction() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction();
    }

    @Test
    public void listsLauncherAppsOnceEachSortedIgnoringCaseWithLabelAndIcon() {
        AppListActivity activity = start();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            labels.append(((AppListActivity.AppInfo) list.getItemAtPosition(i)).label).append(',');
        }
        // The app's own launcher activity is listed too.
        assertEquals("browser,Chat,Video,ZenroRel,", labels.toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Chat", ((TextView) row.findViewById(R.id.app_label_text)).getText().toString());
        assertSame(chatIcon, ((ImageView) row.findViewById(R.id.app_icon_image)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_list_container).getVisibility());
    }

    @Test
    public void theSharingChoiceIsStoredReportedAndShownOnTheNextStart() throws Exception {
        RadioGroup group = start().findViewById(R.id.sharing_radio_group);
        assertEquals(R.id.user_default_button, group.getCheckedRadioButtonId());
        group.getChildAt(1).performClick();
        assertEquals("monitored_by_default", AppPrefs.getAppPrefs().getString("app_default_monitoring_state", null));
        assertTrue(AppPrefs.getAppPrefs().getBoolean("settings_sync_pending", false));

        group = start().findViewById(R.id.sharing_radio_group);
        assertEquals(R.id.monitored_by_default_button, group.getCheckedRadioButtonId());
        group.getChildAt(0).performClick();
        assertEquals("user_monitoring_default", AppPrefs.getAppPrefs().getString("app_default_monitoring_state", null));

        JSONArray events = new JSONArray(context.getSharedPreferences("events", 0).getString("events", ""));
        assertEquals(2, events.length());
        assertEquals("APP_SHARING_CHANGED", events.getJSONObject(0).getString("type"));
        assertEquals(context.getString(R.string.app_sharing_set_to_monitored_by_default), events.getJSONObject(0).getString("message"));
        assertEquals(1, events.getJSONObject(0).getInt("severity"));
        assertEquals(context.getString(R.string.app_sharing_set_to_user_default), events.getJSONObject(1).getString("message"));
        assertEquals(2, events.getJSONObject(1).getInt("severity"));
    }

    @Test
    public void tappingAnAppFetchesItsDetailsAndDoneSavesItsStateAndWarnings() throws Exception {
        java.lang.reflect.Field running = VpnDnsService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, true);
        start();
        tap(1);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.loading_app_details), ShadowToast.getTextOfLatestToast());
        assertEquals("Chat", shadowOf(dialog).getTitle().toString());
        assertTrue(box(R.id.showAlertsCheckBox).isChecked() && box(R.id.hideWebHistoryCheckBox).isChecked());
        assertFalse(box(R.id.takeScreenshotCheckbox).isChecked());
        box(R.id.showAlertsCheckBox).setChecked(false);
        box(R.id.hideWebHistoryCheckBox).setChecked(false);
        done();
        assertEquals("unmonitored_and_unfiltered_and_unblocked", AppStateModel.getPrefs(context).getString("com.example.chat", null));
        assertEquals(context.getString(R.string.monitoring_disabled_for_app, "Chat"),
                warnings().getJSONObject("monitoring_disabled_com.example.chat").getString("message"));
        assertTrue(warnings().has("filtering_disabled_com.example.chat"));
        assertEquals("deactivate_vpn", nextServiceAction());
        assertEquals("activate_vpn", nextServiceAction());

        // The details are cached now: no fetch and no toast. Filtering is unchanged: no restart.
        tap(1);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(box(R.id.showAlertsCheckBox).isChecked());
        box(R.id.showAlertsCheckBox).setChecked(true);
        done();
        assertEquals("monitored_and_unfiltered_and_unblocked", AppStateModel.getPrefs(context).getString("com.example.chat", null));
        assertFalse(warnings().has("monitoring_disabled_com.example.chat"));
        assertTrue(warnings().has("filtering_disabled_com.example.chat"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void fixedSettingsDisableTheirCheckBoxes() {
        install("Maps", "com.example.maps", Intent.CATEGORY_LAUNCHER, new ColorDrawable());
        start();
        tap(0);
        assertFalse(box(R.id.showAlertsCheckBox).isEnabled() || box(R.id.hideWebHistoryCheckBox).isEnabled());
        assertTrue(box(R.id.takeScreenshotCheckbox).isEnabled());
        // Video requires screenshots, so its box stays; Maps can't be monitored, so its box is off.
        tap(3);
        assertTrue(box(R.id.showAlertsCheckBox).isEnabled() && box(R.id.hideWebHistoryCheckBox).isEnabled());
        assertTrue(box(R.id.takeScreenshotCheckbox).isEnabled());
        tap(2);
        assertFalse(box(R.id.takeScreenshotCheckbox).isEnabled() || box(R.id.takeScreenshotCheckbox).isChecked());
    }

    @Test
    public void aFailedFetchShowsTheFailureToastAndNoDialog() {
        start();
        // A page that answers HTML, not JSON.
        AppPrefs.getAppPrefs().edit().putString("root_url", serverRule.server.getRootUrl() + "/userprofile/v4/webview/start_page/x?").commit();
        list.performItemClick(null, 1, 1);
        Wait.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(context.getString(R.string.error_loading_app_details), ShadowToast.getTextOfLatestToast());

        serverRule.server.stop();
        list.performItemClick(null, 1, 1);
        Wait.until(() -> ShadowToast.shownToastCount() == 4);
        assertEquals(context.getString(R.string.error_loading_app_details), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
