package accessibility.core;

import android.os.Handler;
import android.os.Looper;

public abstract class UiThread {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
