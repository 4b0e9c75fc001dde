package app.accessibility;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.android.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import support.Wait;

/**
 * Each watcher's reaction to the events and windows the system hands the service.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyAccessibilityServiceAdvanced service =
            Robolectric.buildService(MyAccessibilityServiceAdvanced.class).create().get();

    private void send(int type, String pkg, String cls, String... texts) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        event.setClassName(cls);
        event.getText().addAll(Arrays.asList(texts));
        service.onAccessibilityEvent(event);
    }

    private void window(String pkg, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (AccessibilityNodeInfo child : children) {
            shadowOf(root).addChild(child);
        }
        shadowOf(service).setRootInActiveWindow(root);
        send(TYPE_WINDOW_STATE_CHANGED, pkg, "android.widget.FrameLayout");
    }

    private static AccessibilityNodeInfo node(String id, String cls, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(id);
        node.setClassName(cls);
        node.setText(text);
        return node;
    }

    private Intent opened() {
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertPrompt(int message) {
        assertEquals(app.getString(message), opened().getStringExtra("message"));
    }

    private void assertNothingOpened() {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private int backs() {
        return Collections.frequency(shadowOf(service).getGlobalActionsPerformed(), GLOBAL_ACTION_BACK);
    }

    @Test
    public void uninstallOfAnotherAppIsLeftAlone() {
        send(TYPE_WINDOW_STATE_CHANGED, "com.google.android.packageinstaller", "android.app.AlertDialog",
                "Chat", "Do you want to uninstall this app?");
        // Events without a package or class name pass by too.
        send(TYPE_WINDOW_STATE_CHANGED, null, null);
        send(TYPE_WINDOW_STATE_CHANGED, "com.google.android.packageinstaller", null);
        assertNothingOpened();
    }

    @Test
    public void vpnWarningOpensTheAppSettingsUnlessTheWindowChangeIsOurs() {
        AccessibilityNodeInfo warning = node("com.android.vpndialogs:id/warning", "android.widget.TextView", "VPN");
        AccessibilityNodeInfo button = node("android:id/button2", "android.widget.Button", "Disconnect");
        window("com.zenrorel.android", warning, button);
        assertNothingOpened();

        window("com.android.vpndialogs", warning, button);
        Intent settings = opened();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenrorel.android", settings.getDataString());

        window("com.android.vpndialogs", node("com.android.vpndialogs:id/other", "android.widget.TextView", "VPN"), button);
        assertNothingOpened();
    }

    @Test
    public void maintenanceAndRepairModeAreLeftTwiceBackThenPrompted() {
        AccessibilityNodeInfo intro = node("android:id/maintenance_mode_intro_turnon_button", "android.widget.Button", "Turn on");
        // Not a Samsung device: the click arms nothing.
        send(TYPE_VIEW_CLICKED, "android", "android.widget.Button", "Maintenance mode");
        window("android", intro);
        assertNothingOpened();

        ShadowBuild.setManufacturer("samsung");
        send(TYPE_VIEW_CLICKED, "android", "android.widget.Button", "Maintenance mode");
        window("android", intro);
        assertPrompt(R.string.the_user_tried_to_enable_maintenance_mode);
        assertEquals(2, backs());

        send(TYPE_VIEW_CLICKED, "com.google.android.repairmode", "android.widget.Button", "Enter repair mode");
        window("com.google.android.repairmode");
        assertPrompt(R.string.the_user_tried_to_enable_maintenance_mode);
        assertEquals(4, backs());

        // The click armed one window change only.
        window("com.google.android.repairmode", intro);
        assertNothingOpened();
        assertEquals(4, backs());
    }

    @Test
    public void securityAndPrivacyClickGoesBackThenPrompts() {
        send(TYPE_VIEW_CLICKED, "com.android.settings", "android.widget.LinearLayout", "Security & privacy");
        assertNothingOpened();

        send(TYPE_VIEW_CLICKED, "com.android.settings", "android.widget.LinearLayout",
                "Security & privacy", "App security, device lock, permissions");
        assertPrompt(R.string.security_and_privacy_ap_message);
        assertEquals(1, backs());
    }

    @Test
    public void runningServicesOfThisAppArePrompted() {
        AccessibilityNodeInfo process = node(null, "android.widget.TextView", "com.zenrorel.android");
        AccessibilityNodeInfo services = node(null, "android.widget.TextView", "ForegroundService");
        send(TYPE_VIEW_CLICKED, "com.android.settings", "android.widget.LinearLayout", "Chat", "1 process");
        window("com.android.settings", process, services);
        assertNothingOpened();

        send(TYPE_VIEW_CLICKED, "com.android.settings", "android.widget.LinearLayout", "ZenroRel", "1 process");
        window("com.android.settings", process, node(null, "android.widget.TextView", "Stop"));
        assertNothingOpened();
        window("com.android.settings", process, services);
        assertPrompt(R.string.the_user_tried_to_open_the_apps_running_services_page);
    }

    @Test
    public void userSwitchingDialogOpensTheAppNamePrompt() {
        send(TYPE_WINDOW_STATE_CHANGED, "com.example.chat", "com.android.server.am.UserSwitchingDialog", "Switching to Guest");
        assertNothingOpened();

        send(TYPE_WINDOW_STATE_CHANGED, "android", "com.android.server.am.UserSwitchingDialog", " Switching to ", "Guest 12345");
        assertEquals("Switching to\nGuest ", opened().getStringExtra("app_name_prompt"));
    }
}
