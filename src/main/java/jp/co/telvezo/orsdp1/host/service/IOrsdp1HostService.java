/*
 * Carries IOrsdp1HostService calls across Binder. A client wraps the service's IBinder with
 * Stub.asInterface and gets a Proxy, which flattens each call into a Parcel under a numbered
 * transaction. On the service side, Stub.onTransact reads the same fields in the same order and
 * calls the implementation. Sessions returned by get and open travel back as binders and are
 * wrapped again through IOrsdp1HostSession.Stub.asInterface. Proxy and Stub must agree on the
 * descriptor, the transaction codes and the field order, so any change has to be made on both
 * sides.
 */
package jp.co.telvezo.orsdp1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Request interface. Each call blocks for a reply parcel that carries a no-exception marker
 * followed by its result; booleans travel as an int and interfaces as binders.
 */
public interface IOrsdp1HostService extends IInterface {
    public static abstract class Stub extends Binder implements IOrsdp1HostService {

        /**
         * Sent as the interface token on every call and checked by enforceInterface, so both ends
         * must use exactly this string.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.orsdp1.host.service.IOrsdp1HostService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; close, for example, is
         * FIRST_CALL_TRANSACTION + 3. Reordering these or inserting a new one changes the numbers
         * that both sides dispatch on.
         */
        static final int TRANSACTION_get = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_open = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it in the
            // same process, so asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.orsdp1.host.service.IOrsdp1HostService
         * interface, generating a proxy if needed.
         */
        public static IOrsdp1HostService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder lives in this process, and calls go straight to
            // the object without any parceling.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IOrsdp1HostService))) {
                return (IOrsdp1HostService) iface;
            }
            // Otherwise every call on the returned Proxy becomes a transaction on obj.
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
                // Answers the framework's descriptor query with the same string that clients send.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_get: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    final IOrsdp1HostSession result = get(arg0);
                    reply.writeNoException();
                    // A null session is sent as a null binder, and the Proxy then returns null
                    // from get.
                    reply.writeStrongBinder((result != null) ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_open: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    // The int flag written by the Proxy says whether a config follows: 0 means
                    // null, and any other value means CREATOR reads the config's fields next.
                    final Orsdp1HostConfig arg1 = (0 != data.readInt()) ? Orsdp1HostConfig.CREATOR.createFromParcel(data) : null;
                    final IOrsdp1HostSession result = open(arg0, arg1);
                    reply.writeNoException();
                    reply.writeStrongBinder((result != null) ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    cancel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    close();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOrsdp1HostService {
            /**
             * The remote service binder that every call is sent through.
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
            public IOrsdp1HostSession get(int token) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // Written first because enforceInterface in onTransact checks it before the
                    // token argument is read.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(token);
                    mRemote.transact(Stub.TRANSACTION_get, data, reply, 0);
                    // Throws if the reply carries an exception in place of the no-exception
                    // marker; otherwise it consumes the marker so the binder can be read.
                    reply.readException();
                    return IOrsdp1HostSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    // Both parcels come from a pool and are returned in finally, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IOrsdp1HostSession open(int token, Orsdp1HostConfig config) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(token);
                    // Writes 1 followed by the config, or 0 alone, to match the flag that Stub
                    // reads before calling CREATOR.
                    if (config != null) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_open, data, reply, 0);
                    reply.readException();
                    return IOrsdp1HostSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Takes no arguments, so the request holds only the token and the reply only
                    // the no-exception marker.
                    mRemote.transact(Stub.TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    IOrsdp1HostSession get(int token) throws RemoteException;
    IOrsdp1HostSession open(int token, Orsdp1HostConfig config) throws RemoteException;
    void cancel() throws RemoteException;
    void close() throws RemoteException;
}
