package accessibility.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.SystemClock;

import com.zenrorel.main.SavedStateStore;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import support.Wait;

/** The accessibility.util utilities. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<Logger.LogEntry> log() {
        return Logger.getInstance().getEntries();
    }

    private static String lastLogged() {
        return log().get(log().size() - 1).message;
    }

    @Test
    public void aReportedErrorIsLoggedWithTheStatusSummary() {
        IllegalStateException error = new IllegalStateException("broken pipe");
        error.setStackTrace(new StackTraceElement[0]);
        ErrorReporter.report(error);

        assertTrue(lastLogged().startsWith("java.lang.IllegalStateException: broken pipe\n"));
        assertTrue(lastLogged().contains("device_id=null accessibility=false"));
        assertEquals("ZenroRel", ErrorReporter.fetchAppName());
    }

    @Test
    public void uiLabelsAreFoundByTheKeywordsOfTheStringResources() {
        assertTrue(TextAnalyzer.isUiLabelText(app, "LIKE  Comment share 12"));
        assertFalse(TextAnalyzer.isUiLabelText(app, "Share the photos of our lake"));
        assertFalse("whole words only", TextAnalyzer.isUiLabelText(app, "Likeable Homeowners"));
        assertEquals(" photos", TextAnalyzer.removeKeywords(app, "See more photos"));
    }

    @Test
    public void textRules() {
        assertTrue(TextAnalyzer.isNearDuplicate("abcdef", "abXdef"));
        assertTrue(TextAnalyzer.isNearDuplicate("New", "New message"));
        assertFalse(TextAnalyzer.isNearDuplicate("abcdef", "abXYZf"));
        assertEquals("Call  or  at 42", TextAnalyzer.removeNumbers("Call 555-1234 or 1.2.3 at 42"));
        assertEquals("a\nb\n", TextAnalyzer.joinCleaned(Arrays.asList(" a ", null, "", "b", "2024")));
        assertTrue(TextAnalyzer.hasHashtag("go #team") && !TextAnalyzer.hasHashtag("a#b"));
        assertTrue(TextAnalyzer.isMostlyDigits("12ab") && !TextAnalyzer.isMostlyDigits("1abc"));
        assertEquals(Arrays.asList("one", "two"), TextAnalyzer.splitWords("  one \n two "));
        assertEquals(1003, TextAnalyzer.cleanForDisplay("x".repeat(1200)).length());
    }

    @Test
    public void theLogKeepsInfoAndAboveCutsLongTextAndDropsTheOldest() throws Exception {
        log().clear();
        Logger.debug("T", "d");
        Logger.verbose("T", "v");
        assertTrue(log().isEmpty());
        String longText = "x".repeat(1600);
        Logger.info("T", longText);
        Logger.errorUntruncated("T", longText);
        Logger.warn("T", "w", new IllegalStateException("boom"));
        assertEquals(longText.substring(0, 1500) + "...(cut off)", log().get(0).message);
        assertEquals(longText, log().get(1).message);
        assertTrue(log().get(2).message.startsWith("w java.lang.IllegalStateException: boom"));
        assertEquals("warn", log().get(2).toJson().getString(1));

        log().get(0).timestamp = 5;
        Logger.getInstance().pruneOlderThan(10);
        assertEquals(2, log().size());
        for (int i = 0; i < 300; i++) {
            Logger.error("T", "m" + i);
        }
        assertEquals(292, log().size());
        assertEquals("m8", log().get(0).message);
    }

    @Test
    public void strictModeThrowsWhatIsOtherwiseOnlyLogged() {
        assertFalse(new DebugIntent("x").hasExtra("CREATION_STACK_TRACE"));
        Logger.wtf("T", "odd", null);
        UserMessages.reportError("quiet", null);
        UserMessages.toast(app, "Saved");
        assertEquals("odd", lastLogged());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        ErrorReporter.setStrictMode(true);
        StepTimer timer = new StepTimer();
        long start = timer.timestamps.get(0);
        timer.markAt("b", start + 1_234_567);
        timer.markAt("c", start + 3_000_000);
        assertEquals("0.0Start\n1.2b\n3.0(step 1.7)c\n", timer.toString());
        assertTrue(new DebugIntent("x").getStringExtra("CREATION_STACK_TRACE").contains("DebugIntent.addStackTrace"));
        UserMessages.reportError("loud", null);
        assertEquals("loud", lastLogged());
        assertThrows(Error.class, () -> Logger.wtf("T", "odd2", null));
        assertThrows(Error.class, () -> UserMessages.reportErrorAndMaybeThrow("thrown", null, true));
        assertEquals("thrown", lastLogged());
        ErrorReporter.setSentryFunc(null);
        assertThrows(Error.class, () -> ErrorReporter.report(new Exception()));
    }

    @Test
    public void limitersAndFilters() {
        RateLimiter limiter = new RateLimiter(1000);
        assertTrue(limiter.allow());
        assertFalse(limiter.allow());
        SystemClock.sleep(999);
        assertFalse("a refused call does not move the window", limiter.allow());
        SystemClock.sleep(1);
        assertTrue(limiter.allow());
        assertFalse(limiter.touch().allow());
        limiter.reset();
        assertTrue(limiter.allow());

        DuplicateFilter filter = new DuplicateFilter();
        for (int i = 1; i <= 255; i++) {
            assertFalse(filter.checkAndRecord("x".repeat(i)));
        }
        assertTrue(filter.checkAndRecord("x"));
        assertFalse(filter.checkAndRecord("new"));
        assertFalse("the oldest was dropped", filter.checkAndRecord("xx"));
    }

    @Test
    public void savedStateReachesObserversFromAnyThread() throws Exception {
        PrefStore.LongPref pref = SavedStateStore.getInstance(app).lastSharingReminderShown;
        List<Long> seen = new ArrayList<>();
        pref.observeForever(seen::add);
        pref.setValue(42L);
        assertEquals(42L, (long) pref.getValue());
        Thread worker = new Thread(() -> pref.setValue(7L));
        worker.start();
        worker.join();
        Wait.until(() -> seen.contains(7L));
        assertEquals(Arrays.asList(0L, 42L, 7L), seen);
    }

    @Test
    public void deviceNameAndExitHistory() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        assertEquals("Samsung SM-G991B", DeviceNames.getDeviceName());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google Pixel 8");
        assertEquals("Google Pixel 8", DeviceNames.getDeviceName());

        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo("com.zenrorel.android", 4321, ApplicationExitInfo.REASON_CRASH, 1);
        String history = ProcessExitHistory.getExitHistory(app, 5);
        assertTrue(history, history.startsWith("ApplicationExitInfo History:\n ") && history.contains("4321"));
        assertEquals("Exception on getting crash history!", ProcessExitHistory.getExitHistory(null, 5));
    }
}
