/*
 * Defines the listener type that IHostReboot.registerCallback accepts. Five one-way notifications
 * carry an int id; one adds previous and next ints, and two add a boolean and an int mode. The
 * Proxy writes each argument as an int in a fixed order, with the boolean sent as 1 or 0, and
 * sends the parcel with FLAG_ONEWAY. Stub.onTransact reads the ints back in the same order, turns
 * the second one of onRequested and onReadyToReboot back into a boolean, and calls the method
 * without writing a reply. Argument order and code numbers are the only contract between the two
 * ends.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface whose methods are all one-way calls. The caller never waits for the
 * receiver and gets no result or remote exception back.
 */
public interface IHostRebootCallback extends IInterface {
    public static abstract class Stub extends Binder implements IHostRebootCallback {

        /**
         * A separate descriptor from IHostPointCallback, so a binder of one callback type is
         * refused by the other type's interface check even though their first three codes match.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostRebootCallback";

        /**
         * Codes 0 to 4 in declaration order. onRequested and onReadyToReboot take the slots that
         * IHostPointCallback uses for onStarted and onStopped, so only the descriptor separates
         * them.
         */
        static final int TRANSACTION_onCreate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDestroy = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onRequested = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onReadyToReboot = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Makes queryLocalInterface return this object, so a listener in the service's own
            // process is called directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostRebootCallback
         * interface, generating a proxy if needed.
         */
        public static IHostRebootCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostRebootCallback))) {
                return (IHostRebootCallback) iface;
            }
            // A remote listener is wrapped in a fresh Proxy each time; comparing two results of
            // asInterface by reference does not show that they wrap the same binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Replies with the descriptor, the only case here that writes to reply.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCreate: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    // No reply is written after the call, because a one-way sender passes no reply
                    // parcel.
                    onCreate(arg0);
                    return true;
                }
                case TRANSACTION_onDestroy: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    onDestroy(arg0);
                    return true;
                }
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the same order that Proxy.onStateChanged writes: id, then prev, then
                    // next.
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final int arg2 = data.readInt();
                    onStateChanged(arg0, arg1, arg2);
                    return true;
                }
                case TRANSACTION_onRequested: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    // The boolean travels as an int; any non-zero value becomes true, so a sender
                    // writing 2 would still be read as true.
                    final boolean arg1 = (0 != data.readInt());
                    final int arg2 = data.readInt();
                    // For example, onRequested(3, true, 5) is written as 3, 1, 5 and arrives here
                    // as id 3, true, mode 5.
                    onRequested(arg0, arg1, arg2);
                    return true;
                }
                case TRANSACTION_onReadyToReboot: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    // Same layout as onRequested: id, a boolean as an int, then mode.
                    final boolean arg1 = (0 != data.readInt());
                    final int arg2 = data.readInt();
                    onReadyToReboot(arg0, arg1, arg2);
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which returns false for codes it does not
            // know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostRebootCallback {
            /**
             * The listener's binder in the other process; every notification is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onCreate(int id) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    // FLAG_ONEWAY lets transact return without waiting for the listener, and the
                    // reply argument is null because nothing is sent back.
                    mRemote.transact(Stub.TRANSACTION_onCreate, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The single data parcel is recycled in finally, even if transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onDestroy(int id) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_onDestroy, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(int id, int prev, int next) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(prev);
                    data.writeInt(next);
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onRequested(int id, boolean autoAcceptsRemoteControlAfterReboot, int mode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    // Written as 1 or 0 so that the Stub can decode it with a non-zero test.
                    data.writeInt(((autoAcceptsRemoteControlAfterReboot) ? 1 : 0));
                    // mode goes last; onTransact reads it as the third int after the token.
                    data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_onRequested, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onReadyToReboot(int id, boolean autoAcceptsRemoteControlAfterReboot, int mode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(((autoAcceptsRemoteControlAfterReboot) ? 1 : 0));
                    data.writeInt(mode);
                    // Sent the same way as onRequested; only the transaction code tells the two
                    // calls apart.
                    mRemote.transact(Stub.TRANSACTION_onReadyToReboot, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Each method runs on the receiving side after the sender's call has returned, so the listener
     * cannot pass a result back through these calls.
     */
    void onCreate(int id) throws RemoteException;
    void onDestroy(int id) throws RemoteException;
    void onStateChanged(int id, int prev, int next) throws RemoteException;
    /**
     * The boolean and mode reach the listener exactly as the sender passed them; this interface
     * does not check them.
     */
    void onRequested(int id, boolean autoAcceptsRemoteControlAfterReboot, int mode) throws RemoteException;
    void onReadyToReboot(int id, boolean autoAcceptsRemoteControlAfterReboot, int mode) throws RemoteException;
}
