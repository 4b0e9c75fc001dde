package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base proxy for an AIDL-style remote Binder interface.
 */
public abstract class InterfaceProxy implements IInterface {
    private final IBinder binder;
    /**
     * The descriptor is written as the interface token at the start of every request parcel.
     */
    private final String descriptor;

    protected InterfaceProxy(IBinder remote, String descriptor) {
        this.binder = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * Creates a pooled parcel preloaded with the interface descriptor.
     *
     * @return A writable request parcel owned by the caller
     */
    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        // The token must come first, because the stub checks it with enforceInterface before
        // reading any arguments.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * Executes a blocking Binder transaction and throws remote exceptions if they are
     * returned in the reply parcel.
     *
     * @param transactionCode The Binder transaction code
     * @param data            The request parcel that will be recycled by this method
     * @throws RemoteException If the remote side reports an exception
     */
    protected final void transactAndReadReply(int transactionCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(transactionCode, data, reply, 0);
            // Rethrows an exception that the remote side wrote into the reply. A normal reply
            // passes through.
            reply.readException();
        } finally {
            // Both parcels are recycled even when transact or readException throws, so callers
            // must not touch data afterwards.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Executes a fire-and-forget Binder transaction.
     *
     * @param data The request parcel that will be recycled by this method
     */
    protected final void transactOneWay(int transactionCode, Parcel data) {
        try {
            try {
                binder.transact(transactionCode, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                // data is recycled whether or not transact succeeds. No reply parcel exists with
                // FLAG_ONEWAY.
                data.recycle();
            }
        } catch (Throwable thrown) {
            // Lets a checked RemoteException escape a method that does not declare it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable is thrown as it is. The return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
