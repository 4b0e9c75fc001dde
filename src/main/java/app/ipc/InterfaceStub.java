package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base stub for an AIDL-style remote Binder interface.
 */
public abstract class InterfaceStub extends Binder implements IInterface {
    protected InterfaceStub(String descriptor) {
        // Registers this object under its descriptor so a same-process queryLocalInterface can
        // return it directly.
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are past the user range, such as
        // INTERFACE_TRANSACTION, so Binder handles them first.
        if (transactionCode > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(transactionCode, data, reply, flags)) {
                return true;
            }
        } else {
            // User codes must carry the matching interface token, as obtainRequestParcel writes
            // it.
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        return this.onTransactSpecific(transactionCode, data, reply, flags);
    }

    protected abstract boolean onTransactSpecific(int transactionCode, Parcel data, Parcel reply, int flags);
}
