package com.zenrorel.main;

import android.content.Context;

import app.core.CodedException;

import com.zenrorel.service.DeviceWorker;

/**
 * Creates the device on the server stand-in, as a first run would have.
 */
final class DeviceWorkerAccess {
    private DeviceWorkerAccess() {
    }

    static void createDevice(Context context) throws CodedException {
        DeviceWorker.createDeviceOnServer(context);
    }
}
