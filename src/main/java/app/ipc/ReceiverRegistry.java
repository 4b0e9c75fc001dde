package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.os.Build;

import androidx.core.content.ContextCompat;

import accessibility.util.SdkUtils;

/**
 * Platform-specific receiver registration helpers.
 */
public abstract class ReceiverRegistry extends ContextCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (SdkUtils.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU)) {
            // The flags overload is used only when SdkUtils.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU). RECEIVER_EXPORTED lets
            // other apps send broadcasts to this receiver.
            int flags = SdkUtils.isAtLeastSdk(Build.VERSION_CODES.TIRAMISU) ? Context.RECEIVER_EXPORTED : 0;
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}
