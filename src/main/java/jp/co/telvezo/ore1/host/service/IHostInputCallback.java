/*
 * Notifies a listener of an input object's lifecycle: creation and destruction by id, and state
 * changes by id and new state. Each Proxy method writes the token and its ints and sends them with
 * FLAG_ONEWAY and no reply parcel. Stub.onTransact checks the token, reads the ints back in the
 * same order and calls the subclass. Instances reach the host as the argument of
 * IHostInput.registerCallback and unregisterCallback, which pass their binder across.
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
public interface IHostInputCallback extends IInterface {
    public static abstract class Stub extends Binder implements IHostInputCallback {

        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostInputCallback";

        /**
         * Three offsets from FIRST_CALL_TRANSACTION. The host's Proxy and this Stub must agree on
         * them, or notifications reach the wrong method.
         */
        static final int TRANSACTION_onCreate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDestroy = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Needed so that a holder of this binder in the same process gets the object itself
            // back from asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostInputCallback
         * interface, generating a proxy if needed.
         */
        public static IHostInputCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostInputCallback))) {
                return (IHostInputCallback) iface;
            }
            // A remote binder is wrapped so that host-side code can call the listener as a plain
            // IHostInputCallback.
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCreate: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    onCreate(arg0);
                    // No reply is written, because a one-way sender passes no reply parcel to
                    // fill.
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
                    final int arg0 = data.readInt();
                    // id then state, in the order Proxy.onStateChanged wrote them. Both are ints,
                    // so a mismatched order would go unnoticed.
                    final int arg1 = data.readInt();
                    onStateChanged(arg0, arg1);
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling, which returns false for
            // unknown codes.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostInputCallback {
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
                    // With FLAG_ONEWAY the reply argument is null, since no reply parcel is
                    // produced.
                    mRemote.transact(Stub.TRANSACTION_onCreate, data, null, IBinder.FLAG_ONEWAY);
                } finally {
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
                    // Recycled whether transact succeeds or throws.
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(int id, int state) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(state);
                    // Writes two ints after the token. For example, id 3 and state 1 arrive at the
                    // Stub as arg0 = 3 and arg1 = 1.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * For a listener in the host's own process, asInterface returned this Stub, so these methods
     * run directly on the calling thread.
     */
    void onCreate(int id) throws RemoteException;
    void onDestroy(int id) throws RemoteException;
    void onStateChanged(int id, int state) throws RemoteException;
}
