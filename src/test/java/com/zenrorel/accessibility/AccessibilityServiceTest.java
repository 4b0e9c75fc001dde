package com.zenrorel.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;

import com.zenrorel.android.R;
import com.zenrorel.main.Prompts;
import com.zenrorel.main.ZenroRelActivity;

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
 * The accessibility service as the system starts it, and what it tells the prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private String events() {
        return app.getSharedPreferences("events", 0).getString("events", "");
    }

    @Test
    public void connectingClosesTheDeadDialogAndTheUninstallerOfThisAppIsPrompted() {
        ActivityController<ZenroRelActivity> main = Robolectric.buildActivity(ZenroRelActivity.class).setup();
        Wait.until(() -> shadowOf((WebView) main.get().findViewById(R.id.web_view)).getLastLoadedUrl() != null);
        Prompts.showUninstallWarningPrompt(main.get());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dead = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dead.isShowing());

        MyAccessibilityServiceAdvanced service = Robolectric.buildService(MyAccessibilityServiceAdvanced.class).create().get();
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dead.isShowing());

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.google.android.packageinstaller");
        event.setClassName("android.app.AlertDialog");
        event.getText().add("Do you want to uninstall ZenroRel?");
        service.onAccessibilityEvent(event);

        Intent prompt = shadowOf(app).getNextStartedActivity();
        main.newIntent(prompt);
        shadowOf(Looper.getMainLooper()).idle();
        String message = app.getString(R.string.the_user_tried_to_uninstall_the_app);
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(events().contains("BYPASS_ATTEMPT_BLOCKED"));

        // Without a subscription, the app's uninstall prompt tells the service of the attempt.
        Prompts.showUninstallPrompt(main.get());
        assertTrue(events().contains("UNINSTALL_ATTEMPT"));
    }
}
