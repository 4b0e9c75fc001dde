package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.a_2;

/**
 * Platform-specific receiver registration helpers.
 */
public abstract class ReceiverRegistry extends a_2 {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (ApiLevel.isSupported()) {
            // The flags overload is used only when ApiLevel.isSupported(). RECEIVER_EXPORTED lets
            // other apps send broadcasts to this receiver.
            int flags = ApiLevel.isSupported() ? Context.RECEIVER_EXPORTED : 0;
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}
