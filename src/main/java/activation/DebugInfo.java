package activation;

import android.app.Activity;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import accessibility.util.Logger;

/**
 * Debug tools. The accessibility exerciser sends an announcement event every second while the
 * system's accessibility is on, so the service's event handling runs without pause.
 */
public class DebugInfo {
    private static Thread exerciser;
    private final Context context;

    private DebugInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DebugInfo getInstance(Activity activity) {
        return new DebugInfo(activity);
    }

    public synchronized String startExerciser() {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!manager.isEnabled()) {
            return "Accessibility is off: the exerciser did not start";
        }
        if (exerciser != null && exerciser.isAlive()) {
            return "The accessibility exerciser is already running";
        }
        exerciser = new Thread(() -> {
            int count = 0;
            while (manager.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.setPackageName(context.getPackageName());
                event.getText().add("Accessibility exerciser " + (++count));
                manager.sendAccessibilityEvent(event);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Logger.info("DEBUG_INFO", "Accessibility exerciser stopped after " + count + " events");
        }, "accessibility-exerciser");
        exerciser.start();
        return "The accessibility exerciser started";
    }
}
