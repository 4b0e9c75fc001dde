package app.accessibility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zenrorel.main.ZenroRelActivity;

import events.EventReporter;

/**
 * What the watchers do when they match: tell the user, and open screens.
 */
public class AlertHandler {
    /**
     * Reports the attempt as an event and shows the message to the user on the main screen.
     */
    public void showActivePrompt(Context context, String message) {
        EventReporter.getInstance(context).reportEvent(EventReporter.EventType.BYPASS_ATTEMPT_BLOCKED,
                message, null, null, 2, System.currentTimeMillis());
        ZenroRelActivity.showMessage(context, message);
    }

    public void showAppNamePrompt(Context context, String appName) {
        ZenroRelActivity.showAppNamePrompt(context, appName);
    }

    public void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
