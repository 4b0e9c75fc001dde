package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import accessibility.util.ErrorReporter;
import accessibility.util.Logger;

import com.github.pedrovgs.lynx.LynxActivity;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The app.core utilities. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppPrefs.getPrefs(app);

    @Test
    public void serverUrlsComeFromTheRootUrlAndTheDeviceId() {
        prefs.edit().putString("root_url", "http://api.monitorapp.test:8080").commit();
        ServerUrls.validateServerConfig(app);
        assertNull(AppPrefs.getDeviceId(app));
        prefs.edit().putString("device_id", "dev-1").commit();
        assertThrows("an id without its api version", Error.class, () -> AppPrefs.getDeviceId(app));
        assertEquals("http://webview.monitorapp.test:8080/userprofile/v4/webview/start_page/dev-1/?tab=1",
                ServerUrls.getStartPageUrl(app, "tab=1"));
        assertEquals("http://webview.monitorapp.test:8080/userprofile/push-notification-clicked/dev-1/n7/",
                ServerUrls.getPushNotificationClickedUrl(app, "n7", null));

        for (String bad : new String[]{"http://127.0.0.1:8080/", "http:///start"}) {
            prefs.edit().putString("root_url", bad).commit();
            assertThrows(Error.class, () -> ServerUrls.validateServerConfig(app));
        }
    }

    @Test
    public void reportsAreLoggedOrThrownInStrictMode() {
        AppPrefs.checkOrLog(false, "not fine");
        List<Logger.LogEntry> log = Logger.getInstance().getEntries();
        assertTrue(log.get(log.size() - 1).message.startsWith("java.lang.Error: not fine"));
        ErrorReporter.setStrictMode(true);
        assertThrows(Error.class, () -> AppPrefs.checkOrLog(false, "not fine"));
    }

    @Test
    public void accessibilitySignInFirstRunAndTheLogViewer() {
        assertFalse(AppPrefs.isAccessibilityServiceEnabled(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Svc:COM.ZENROREL.ANDROID/com.zenrorel.accessibility.MyAccessibilityServiceAdvanced");
        assertFalse(AppPrefs.isAccessibilityServiceEnabled(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        assertTrue(AppPrefs.isAccessibilityServiceEnabled(app));

        assertFalse(AppPrefs.isSignedIn(app));
        prefs.edit().putLong("first_subscription_is_good_time", 1000L).commit();
        assertTrue(AppPrefs.isSignedIn(app));

        prefs.edit().putLong("first_run_timestamp", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L).commit();
        assertTrue(AppPrefs.isRecentFirstRun());
        prefs.edit().putLong("first_run_timestamp", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        assertFalse(AppPrefs.isRecentFirstRun());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppPrefs.startLynxViewer(activity);
        assertEquals(LynxActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timersCountOnlyWhatTheyShould() {
        ThrottleTimer throttle = new ThrottleTimer(3 * 60 * 1000L);
        assertFalse(throttle.isWithinInterval());
        throttle.restart();
        SystemClock.sleep(3 * 60 * 1000L - 1);
        assertTrue(throttle.isWithinInterval());
        SystemClock.sleep(1);
        assertFalse(throttle.isWithinInterval());

        // The screen-on total counts only time while the screen was on, and is stored once it
        // has grown by more than a minute.
        ScreenOnTimeTracker.updateScreenOnTime(app, true, true);
        SystemClock.sleep(10000);
        assertEquals(0, ScreenOnTimeTracker.getScreenOnTime(app));
        SystemClock.sleep(90000);
        assertEquals(90000, ScreenOnTimeTracker.getScreenOnTime(app));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        SystemClock.sleep(30000);
        assertEquals(120000, ScreenOnTimeTracker.getScreenOnTime(app));
        SystemClock.sleep(50000);
        assertEquals(120000, ScreenOnTimeTracker.getScreenOnTime(app));
        assertEquals(90000, prefs.getLong("screen_on_time", 0));
    }

    @Test
    public void longMapsAreCopiedAndANullValueIsRefused() {
        HashMap<String, Long> map = new HashMap<>();
        map.put("a", 1L);
        HashMap copy = LongMapCopier.copyLongMap(map);
        map.put("a", 2L);
        assertEquals(1L, copy.get("a"));
        map.put("b", null);
        assertThrows(NullPointerException.class, () -> LongMapCopier.copyLongMap(map));
    }
}
