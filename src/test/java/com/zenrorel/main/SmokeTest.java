package com.zenrorel.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void firstRun() throws Exception {
        ServerStandIn server = ServerStandIn.start(0);
        try {
            AppPrefs.getAppPrefs().edit().putString("root_url", server.getRootUrl()).commit();
            ActivityController<ZenroRelActivity> c = Robolectric.buildActivity(ZenroRelActivity.class).setup();
            for (int i = 0; i < 100 && !AppPrefs.hasDeviceId(c.get()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(AppPrefs.hasDeviceId(c.get()));
        } finally {
            server.stop();
        }
    }
}
