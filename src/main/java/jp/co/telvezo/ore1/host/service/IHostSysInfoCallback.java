/*
 * Defines a one-way callback contract over Android Binder that reports create, destroy and
 * state-change events, each carrying an int id. A receiver extends Stub and implements the three
 * methods. A sender wraps the receiver's IBinder with Stub.asInterface and calls the methods;
 * across processes each call goes through Proxy. Proxy writes an interface token and the int
 * arguments into a Parcel under a transaction code. Stub.onTransact checks the token, reads the
 * ints back in the same order and dispatches them. All three calls are one-way, so no reply or
 * remote exception ever returns to the caller.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHostSysInfoCallback extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder
            implements IHostSysInfoCallback {
        /**
         * Written first in every request and checked by enforceInterface on arrival; Proxy and
         * Stub must use exactly the same token, or the receiver throws instead of dispatching.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostSysInfoCallback";

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION, so onStateChanged is
         * FIRST_CALL_TRANSACTION + 2; Proxy and Stub share these constants, and renumbering one
         * would route calls to the wrong method.
         */
        static final int TRANSACTION_onCreate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDestroy = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process hands it back directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostSysInfoCallback
         * interface, generating a proxy if needed.
         */
        public static IHostSysInfoCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder lives in this process and was attached with this
            // descriptor; calls then reach the object directly without Parcel marshalling.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostSysInfoCallback))) {
                return (IHostSysInfoCallback) iface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            // One-way call: nothing is written to reply, which matches the null reply that Proxy
            // passes.
            case TRANSACTION_onCreate: {
                data.enforceInterface(DESCRIPTOR);
                final int _arg0 = data.readInt();
                onCreate(_arg0);
                return true;
            }

            case TRANSACTION_onDestroy: {
                data.enforceInterface(DESCRIPTOR);
                final int _arg0 = data.readInt();
                onDestroy(_arg0);
                return true;
            }

            case TRANSACTION_onStateChanged: {
                data.enforceInterface(DESCRIPTOR);
                final int _arg0 = data.readInt();
                // Reads id, state and value in the order Proxy writes them; reordering the reads
                // would silently swap arguments.
                final int _arg1 = data.readInt();
                final int _arg2 = data.readInt();
                onStateChanged(_arg0, _arg1, _arg2);
                return true;
            }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostSysInfoCallback {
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
                // The Parcel comes from a pool and is returned by recycle in finally, even when
                // transact throws.
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so an
                    // exception thrown in the receiver's onCreate never reaches this caller.
                    mRemote.transact(Stub.TRANSACTION_onCreate, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDestroy(int id) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_onDestroy, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onStateChanged(int id, int state,int value) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(state);
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    void onCreate(int id) throws RemoteException;
    void onDestroy(int id) throws RemoteException;
    void onStateChanged(int id, int state,int value) throws RemoteException;
}
