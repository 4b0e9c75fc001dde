package app.ipc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** A binder call through InterfaceProxy into InterfaceStub; ReceiverRegistry. */
@RunWith(RobolectricTestRunner.class)
public class IpcTest {
    private static final String DESCRIPTOR = "app.ipc.INotes";

    static class NotesStub extends InterfaceStub {
        final List<String> notes = new ArrayList<>();
        final List<Integer> codes = new ArrayList<>();

        NotesStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onTransactSpecific(int code, Parcel data, Parcel reply, int flags) {
            codes.add(code);
            String note = data.readString();
            if (note.isEmpty()) {
                reply.writeException(new IllegalArgumentException("empty note"));
            } else if (notes.add(note) && reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }

    static class NotesProxy extends InterfaceProxy {
        NotesProxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        void add(String note, boolean oneWay) throws RemoteException {
            Parcel data = obtainRequestParcel();
            data.writeString(note);
            if (oneWay) {
                transactOneWay(8, data);
            } else {
                transactAndReadReply(7, data);
            }
        }
    }

    @Test
    public void aBinderCallGoesThroughTheProxyIntoTheStub() throws Exception {
        NotesStub stub = new NotesStub();
        assertSame(stub, stub.queryLocalInterface(DESCRIPTOR));
        NotesProxy proxy = new NotesProxy(stub, DESCRIPTOR);
        proxy.add("a", false);
        proxy.add("b", true);
        assertEquals(Arrays.asList("a", "b"), stub.notes);
        assertEquals(Arrays.asList(7, 8), stub.codes);

        assertEquals("empty note", assertThrows(IllegalArgumentException.class, () -> proxy.add("", false)).getMessage());
        // A call with another interface's token is refused before the stub reads it.
        assertThrows(SecurityException.class, () -> new NotesProxy(stub, "app.ipc.IOther").add("c", false));
        assertEquals(Arrays.asList("a", "b"), stub.notes);
        // Binder itself answers system transactions.
        Parcel reply = Parcel.obtain();
        stub.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
        assertEquals(DESCRIPTOR, reply.readString());
    }

    @Test
    public void aReceiverRegisteredThroughTheRegistryGetsBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        ReceiverRegistry.registerReceiverCompat(app, receiver, new IntentFilter("app.ipc.PING"));
        app.sendBroadcast(new Intent("app.ipc.PING"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("app.ipc.PING"), received);
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == receiver).findFirst().get().flags);
    }
}
