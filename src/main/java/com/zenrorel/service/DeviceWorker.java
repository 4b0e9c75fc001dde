package com.zenrorel.service;

import accessibility.util.DeviceNames;
import accessibility.util.Logger;

import android.content.Context;
import android.os.Build;

import app.core.AppPrefs;
import app.core.CodedException;

import com.zenrorel.util.ApiClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import setup.SetupStatus;

/**
 * Creates this device on the server and sends it the device's state. Updates run one at a time on
 * the worker's own thread, and their callbacks run there too.
 */
public class DeviceWorker {
    private static DeviceWorker instance;
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private DeviceWorker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceWorker getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceWorker(context);
        }
        return instance;
    }

    /**
     * Blocks until the server answers. Stores device_id and last_server_api_version.
     */
    public static void createDeviceOnServer(Context context) throws CodedException {
        JSONObject answer = postJson(context, "/userprofile/v4/create_device/", deviceInfo(context));
        String deviceId = answer.optString("device_id", "");
        if (deviceId.isEmpty()) {
            throw new CodedException("bad_answer", "The server created no device: " + answer);
        }
        AppPrefs.getPrefs(context).edit()
                .putString("device_id", deviceId)
                .putInt("last_server_api_version", answer.optInt("server_api_version"))
                .apply();
        Logger.info("DEVICE_WORKER", "Created device " + deviceId);
    }

    /**
     * Sends the device's state; on success the server's locked status is stored as
     * server_locked_status before onSuccess runs.
     */
    public void updateDeviceNow(Runnable onSuccess, Runnable onFailure) {
        executor.execute(() -> {
            try {
                JSONObject state = new JSONObject()
                        .put("locked_status", SetupStatus.getLockedStatus(context))
                        .put("monitoring_active", AppPrefs.getPrefs(context).getBoolean("monitoring_active", true))
                        .put("app_default_monitoring_state", AppPrefs.getPrefs(context).getString("app_default_monitoring_state", null));
                JSONObject answer = postJson(context, "/userprofile/v4/update_device/" + AppPrefs.getDeviceId(context) + "/", state);
                AppPrefs.getPrefs(context).edit().putString("server_locked_status", answer.getString("locked_status")).apply();
            } catch (CodedException | JSONException e) {
                Logger.warn("DEVICE_WORKER", "Device update failed", e);
                onFailure.run();
                return;
            }
            onSuccess.run();
        });
    }

    private static JSONObject deviceInfo(Context context) {
        try {
            return new JSONObject()
                    .put("model", Build.MODEL)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("device_name", DeviceNames.getDeviceName())
                    .put("sdk_int", Build.VERSION.SDK_INT)
                    .put("package_name", context.getPackageName());
        } catch (JSONException e) {
            throw new Error(e);
        }
    }

    /**
     * Sends the object as the "json" string the server expects, and returns its answer.
     */
    private static JSONObject postJson(Context context, String path, JSONObject data) throws CodedException {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().post(context, path, new JSONObject().put("json", data.toString()));
            JSONObject answer = response.getJson();
            if (response.isFailed() || answer == null) {
                throw new CodedException(response.getErrorCode(), "The server refused " + path + ": " + response);
            }
            return answer;
        } catch (JSONException e) {
            throw new Error(e);
        }
    }
}
