/*
 * Delivers two notifications from a holder of this callback's binder to the process that created
 * it: onEcho with an id, and onDone with an id and a result. The Proxy writes the token and the
 * int arguments and sends them with FLAG_ONEWAY and no reply parcel. Stub.onTransact checks the
 * token, reads the ints back in the same order and calls the subclass. asInterface chooses between
 * the local Stub and a Proxy by the same token lookup the request interfaces use.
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
public interface IHostEchoCallback extends IInterface {
    public static abstract class Stub extends Binder implements IHostEchoCallback {

        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostEchoCallback";

        /**
         * onEcho and onDone are told apart only by these offsets, which Proxy and Stub must share.
         */
        static final int TRANSACTION_onEcho = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDone = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostEchoCallback
         * interface, generating a proxy if needed.
         */
        public static IHostEchoCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostEchoCallback))) {
                // For a callback that lives in this process the caller gets the Stub itself. Its
                // methods then run synchronously on the caller's thread, and their exceptions do
                // reach the caller.
                return (IHostEchoCallback) iface;
            }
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
                case TRANSACTION_onEcho: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    onEcho(arg0);
                    // Returns true without writing a reply, since a one-way sender passes no reply
                    // parcel to fill.
                    return true;
                }
                case TRANSACTION_onDone: {
                    data.enforceInterface(DESCRIPTOR);
                    // id is read before result, matching the write order in Proxy.onDone. Both are
                    // ints, so reversing either side would silently swap the two values.
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    onDone(arg0, arg1);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostEchoCallback {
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
            public void onEcho(int id) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    // With FLAG_ONEWAY the reply argument is null, because no reply parcel comes
                    // back to read.
                    mRemote.transact(Stub.TRANSACTION_onEcho, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // data is recycled as soon as transact returns, and also if it throws.
                    data.recycle();
                }
            }

            @Override
            public void onDone(int id, int result) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(result);
                    // Same one-way send as onEcho, with id then result as the payload.
                    mRemote.transact(Stub.TRANSACTION_onDone, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    void onEcho(int id) throws RemoteException;
    void onDone(int id, int result) throws RemoteException;
}
