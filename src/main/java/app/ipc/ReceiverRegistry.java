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
            // RECEIVER_EXPORTED lets other apps send broadcasts to this receiver.
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }
}
