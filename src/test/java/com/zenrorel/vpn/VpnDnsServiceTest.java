package com.zenrorel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accessibility.util.SdkUtils;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.net.VpnConfig;
import com.zenrorel.R;
import com.zenrorel.apps.monitoredapps.AppStateModel;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import support.Wait;
import vpn.VpnUtils;

/**
 * The DNS filter started by the host. TunnelShadow stands in for the system's side of
 * VpnService.Builder and keeps the configuration built.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDnsServiceTest.TunnelShadow.class)
public class VpnDnsServiceTest {
    @Implements(VpnService.Builder.class)
    public static class TunnelShadow {
        static VpnConfig config;
        static ParcelFileDescriptor tunnel;
        static SecurityException refusal;
        @RealObject
        VpnService.Builder builder;

        // The real one calls Android's own InetAddress.parseNumericAddress.
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            return builder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        // Robolectric has no package service; the device ignores the answer.
        @Implementation
        protected void verifyApp(String packageName) {
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            config = ReflectionHelpers.getField(builder, "mConfig");
            config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
            if (refusal != null) {
                throw refusal;
            }
            return tunnel;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<VpnDnsService> service;
    private int uiUpdates;

    @Before
    public void setUp() throws IOException {
        TunnelShadow.refusal = null;
        TunnelShadow.tunnel = ParcelFileDescriptor.open(new File(context.getFilesDir(), "tun"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                uiUpdates++;
            }
        }, new IntentFilter("update_ui"));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        Wait.until(() -> !workerAlive());
    }

    private void start(String action) {
        Intent intent = new Intent(context, VpnDnsService.class).setAction(action);
        service = service == null ? Robolectric.buildService(VpnDnsService.class, intent).create().startCommand(0, 1)
                : service.withIntent(intent).startCommand(0, 2);
    }

    private static boolean workerAlive() {
        return workers() > 0;
    }

    private Intent nextStartedActivity() {
        Wait.until(() -> shadowOf(context).peekNextStartedActivity() != null);
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void activateBuildsTheTunnelWithoutTheUnfilteredAppsAndDeactivateStopsIt() {
        AppStateModel.getPrefs(context).edit().putString("com.example.game", "monitored_and_unfiltered_and_blocked")
                .putString("com.example.mail", "unmonitored_and_unfiltered")
                .putString("com.example.chat", "monitored_and_filtered").commit();
        start("activate_vpn");
        Wait.until(() -> uiUpdates == 1);

        assertTrue(VpnDnsService.isRunning());
        assertTrue(SdkUtils.isVpnEstablished());
        VpnConfig config = TunnelShadow.config;
        assertEquals("VpnDnsService", config.session);
        assertEquals("[10.0.0.156/24]", config.addresses.toString());
        assertEquals(Arrays.asList("185.228.168.10", "185.228.169.11"), config.dnsServers);
        assertEquals(new HashSet<>(Arrays.asList("com.example.game", "com.example.mail")),
                new HashSet<>(config.disallowedApplications));

        start("deactivate_vpn");
        assertFalse(VpnDnsService.isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(TunnelShadow.tunnel.getFileDescriptor().valid());
        Wait.until(() -> !workerAlive());
    }

    @Test
    public void aSecondActivateStartsNoSecondWorker() {
        start("activate_vpn");
        start("activate_vpn");
        Wait.until(() -> uiUpdates == 1);
        // A restart (deactivate, then activate at once) leaves one worker: the interrupted one ends.
        start("deactivate_vpn");
        start("activate_vpn");
        Wait.until(() -> uiUpdates == 2 && workers() == 1);
        // deactivate interrupts one worker: a second one would sleep on.
        start("deactivate_vpn");
        Wait.until(() -> !workerAlive());
    }

    private static long workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("VpnDnsService")).count();
    }

    @Test
    public void aRevokeStopsTheFilterAndShowsTheMessage() {
        start("activate_vpn");
        Wait.until(() -> uiUpdates == 1);
        service.get().onRevoke();

        assertFalse(VpnDnsService.isRunning());
        assertEquals(context.getString(R.string.this_app_was_replaced_by_another_app),
                nextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void anUnpreparedTunnelIsNotEstablishedAndARefusedOneShowsTheError() {
        TunnelShadow.tunnel = null;
        start("activate_vpn");
        Wait.until(() -> uiUpdates == 1);
        assertFalse(SdkUtils.isVpnEstablished());
        assertFalse(VpnUtils.isFilteringEnabled(context));

        start("deactivate_vpn");
        Wait.until(() -> !workerAlive());
        TunnelShadow.refusal = new SecurityException();
        start("activate_vpn");
        assertEquals(context.getString(R.string.an_unexpected_error_prevented_the_filter_from_starting_security_exception),
                nextStartedActivity().getStringExtra("error_message"));
        assertEquals(1, uiUpdates);
    }

    @Test
    public void anUnknownActionOrNoIntentStartsNothing() {
        VpnDnsService vpn = Robolectric.buildService(VpnDnsService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, vpn.onStartCommand(new Intent("other"), 0, 1));
        assertEquals(Service.START_NOT_STICKY, vpn.onStartCommand(null, 0, 2));
        assertFalse(workerAlive());
    }
}
