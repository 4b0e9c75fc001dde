package com.zenrorel.apps.monitoredapps;

import static org.junit.Assert.*;

import android.content.Context;

import accessibility.util.Logger;

import app.core.AppPrefs;

import com.zenrorel.main.SavedStateStore;

import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;
import support.ServerRule;
import support.Wait;

/**
 * SharingStateManager and AppStateModel by their public calls, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingStateTest {
    private static final String CHAT = "com.example.chat";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppPrefs.getAppPrefs().edit().putString("device_id", "dev-1").putInt("last_server_api_version", 4).commit();
    }

    private static SharingStateManager fresh() throws Exception {
        java.lang.reflect.Field instance = SharingStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SharingStateManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private String flags(AppStateModel state) {
        return (state.isMonitored() ? "m" : "-") + (state.isFiltered() ? "f" : "-") + (state.isBlocked() ? "b" : "-");
    }

    @Test
    public void fetchedDetailsGiveTheDefaultStateAndASavedStateReadsBack() throws Exception {
        SharingStateManager manager = SharingStateManager.getInstance(context);
        assertFalse(manager.hasCachedDetails(CHAT));
        manager.fetchAppDetails(CHAT);
        assertTrue(manager.hasCachedDetails(CHAT));
        assertEquals("Example Chat", manager.getAppName(CHAT));

        AppStateModel state = AppStateModel.get(context, CHAT);
        assertEquals("mf-", flags(state));
        state.setBlocked(context, true);
        state.save(context);
        AppStateModel.clearCache();
        assertEquals("mfb", flags(AppStateModel.get(context, CHAT)));
    }

    @Test
    public void theDefaultStatesFollowTheDetails() throws Exception {
        SharingStateManager manager = SharingStateManager.getInstance(context);
        // Nothing cached: the call fails at once and fetches in the background.
        assertThrows(SharingStateManager.DetailsUnavailableException.class, () -> AppStateModel.get(context, "com.example.game"));
        Wait.until(() -> manager.hasCachedDetails("com.example.game"));

        // forceMonitored unmonitorable ignored screenshots monitoredByDefault forceFiltered unfilterable filteredByDefault
        String[][] table = {
                {"browser", "10001101"}, {"chat", "00001001"}, {"video", "00010001"}, {"game", "00000000"},
                {"mail", "00001010"}, {"maps", "01000010"}, {"bank", "00100000"}, {"notes", "00000101"}};
        for (String[] row : table) {
            String pkg = "com.example." + row[0];
            manager.fetchAppDetails(pkg);
            String got = "" + (manager.isForceMonitored(pkg) ? 1 : 0) + (manager.isUnmonitorable(pkg) ? 1 : 0)
                    + (manager.isCompletelyIgnored(pkg) ? 1 : 0) + (manager.requiresScreenshots(pkg) ? 1 : 0)
                    + (manager.isMonitoredByDefault(pkg) ? 1 : 0) + (manager.isForceFiltered(pkg) ? 1 : 0)
                    + (manager.isUnfilterable(pkg) ? 1 : 0) + (manager.isFilteredByDefault(pkg) ? 1 : 0);
            assertEquals(pkg, row[1], got);
        }
        // With screenshots required, monitoring follows the screenshot permission.
        assertEquals("-f-", flags(AppStateModel.get(context, "com.example.video")));
        AppPrefs.getAppPrefs().edit().putBoolean("granted_screenshot_permission", true).commit();
        assertEquals("mf-", flags(AppStateModel.get(context, "com.example.video")));
    }

    @Test
    public void cachedDetailsExpireAfterNinetyDaysOrSevenOnWeatec() throws Exception {
        SharingStateManager manager = SharingStateManager.getInstance(context);
        manager.fetchAppDetails(CHAT);
        manager.fetchAppDetails("com.example.game");
        SavedStateStore.getInstance(context).lastClearedDefaultSharingState.setValue(System.currentTimeMillis() - 8 * DAY);
        assertTrue(manager.hasCachedDetails(CHAT));
        AppPrefs.getAppPrefs().edit().putBoolean("is_weatec", true).commit();
        // Past the threshold one lookup clears every stored detail and the clear time starts again.
        assertFalse(manager.hasCachedDetails("com.example.game"));
        assertFalse(manager.hasCachedDetails(CHAT));

        // A new manager clears every stored detail once the last clear is past the threshold.
        manager.fetchAppDetails(CHAT);
        SavedStateStore.getInstance(context).lastClearedDefaultSharingState.setValue(System.currentTimeMillis() - 8 * DAY);
        assertFalse(fresh().hasCachedDetails(CHAT));
        assertTrue(context.getSharedPreferences("app_details", 0).getAll().isEmpty());
    }

    @Test
    public void theCannotFilterListComesFromTheServerAndIsRetriedAfterAFailure() throws Exception {
        serverRule.server.stop();
        SharingStateManager manager = SharingStateManager.getInstance(context);
        assertThrows(SharingStateManager.DetailsUnavailableException.class, manager::getCannotFilterPackageNames);

        serverRule.server = ServerStandIn.start(0);
        AppPrefs.getAppPrefs().edit().putString("root_url", serverRule.server.getRootUrl()).commit();
        assertEquals(Set.of("com.example.mail", "com.example.maps"), manager.getCannotFilterPackageNames());
        AppPrefs.getAppPrefs().edit().putBoolean("is_weatec", true).commit();
        assertEquals(Set.of("com.example.maps", "com.example.bank"), fresh().getCannotFilterPackageNames());
    }

    @Test
    public void everySavedStateReadsBackAndSavesInFull() throws Exception {
        SharingStateManager.getInstance(context).fetchAppDetails(CHAT);
        String[][] table = {
                {"monitored_and_filtered_and_blocked", "mfb"}, {"unmonitored_and_filtered_and_blocked", "-fb"},
                {"monitored_and_unfiltered_and_blocked", "m-b"}, {"unmonitored_and_unfiltered_and_blocked", "--b"},
                {"monitored_and_filtered_and_unblocked", "mf-"}, {"monitored_and_filtered", "mf-"},
                {"unmonitored_and_filtered_and_unblocked", "-f-"}, {"unmonitored_and_filtered", "-f-"},
                {"monitored_and_unfiltered_and_unblocked", "m--"}, {"monitored_and_unfiltered", "m--"},
                {"unmonitored_and_unfiltered_and_unblocked", "---"}, {"unmonitored_and_unfiltered", "---"},
                {"bogus", "m--"}};
        for (String[] row : table) {
            AppStateModel.getPrefs(context).edit().putString(CHAT, row[0]).commit();
            AppStateModel.clearCache();
            AppStateModel state = AppStateModel.get(context, CHAT);
            assertEquals(row[0], row[1], flags(state));
            state.save(context);
            String full = row[0].equals("bogus") ? "monitored_and_unfiltered" : row[0];
            assertEquals(full.contains("blocked") ? full : full + "_and_unblocked", AppStateModel.getPrefs(context).getString(CHAT, null));
        }
        assertTrue(Logger.getInstance().getEntries().stream().anyMatch(e -> e.message.contains("Invalid saved state, using default state and moving on: bogus")));

        // A stored value that is not a string is dropped and the defaults apply.
        AppStateModel.getPrefs(context).edit().putInt(CHAT, 3).commit();
        AppStateModel.clearCache();
        assertEquals("mf-", flags(AppStateModel.get(context, CHAT)));
        assertNull(AppStateModel.getPrefs(context).getAll().get(CHAT));

        AppStateModel.getPrefs(context).edit().putString("a", "monitored_and_unfiltered").putString("b", "monitored_and_filtered").commit();
        assertEquals(Set.of("a"), AppStateModel.getUnfilteredPackageNames(context));
    }
}
