package device;

import android.app.Activity;
import android.os.Build;

import app.core.ServerUrls;

import java.util.Arrays;

public abstract class DeviceChecks {
    /**
     * Locking is offered to every device except the models known to break with it.
     */
    public static boolean isEligible(Activity activity) {
        return !Arrays.asList(ServerUrls.BLOCKED_DEVICE_MODELS).contains(Build.MODEL);
    }
}
