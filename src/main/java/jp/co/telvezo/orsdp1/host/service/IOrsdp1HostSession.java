/*
 * Carries calls on one host session across Binder. The Proxy writes the interface token and the
 * arguments, transacts synchronously, then reads back a no-exception marker and an int result.
 * Stub.onTransact reads the same fields in the same order and calls the local implementation.
 * Callbacks are passed as binders so the service can call the client back through
 * IOrsdp1HostSessionCallback. Every method returns a boolean carried as 1 or 0. Proxy, Stub,
 * DESCRIPTOR and the transaction numbers must change together, because the two sides are often in
 * different processes.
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
public interface IOrsdp1HostSession extends IInterface {
    public static abstract class Stub extends Binder implements IOrsdp1HostSession {

        /**
         * Every parcel must start with this token, and enforceInterface compares it, so a client
         * and a service built with different strings cannot talk.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSession";

        /**
         * Numbering follows declaration order from FIRST_CALL_TRANSACTION, and accept is
         * FIRST_CALL_TRANSACTION + 10. Inserting a method before accept would shift its code on
         * whichever side is rebuilt.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setReserveParam = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setResolveParam = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setAcceptParam = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_retry = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_setAutoAcceptEnabled = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_accept = (IBinder.FIRST_CALL_TRANSACTION + 10);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Afterwards, queryLocalInterface on this binder returns the object itself, which is
            // how asInterface detects a caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSession
         * interface, generating a proxy if needed.
         */
        public static IOrsdp1HostSession asInterface(IBinder obj) {
            // A null binder yields null, so callers must check the result before using it.
            if ((obj == null)) {
                return null;
            }
            // In the same process the local object is returned, and calls skip parceling entirely.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IOrsdp1HostSession))) {
                return (IOrsdp1HostSession) iface;
            }
            // Across processes a new Proxy is made on every call to asInterface, so two wrappers
            // of the same binder are distinct objects.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub itself is the binder that is handed to other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            // Dispatches on the code the Proxy sent. Each case reads its arguments, calls the
            // implementation (on a binder thread when the call is remote), then writes the marker
            // and the result.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder. asInterface turns a remote one into a
                    // callback Proxy and a null binder into null, which is passed on unchanged.
                    final IOrsdp1HostSessionCallback arg0 = IOrsdp1HostSessionCallback.Stub.asInterface(data.readStrongBinder());
                    // Read after the binder because the Proxy writes them in that order; any
                    // non-zero int counts as true.
                    final boolean arg1 = (0 != data.readInt());
                    final boolean result = registerCallback(arg0, arg1);
                    reply.writeNoException();
                    // The boolean goes back as 1 or 0 after the no-exception marker, and the Proxy
                    // reads them in that order.
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // For a remote callback the wrapper here is a fresh Proxy, not the one built
                    // at registration; only its asBinder matches the registered callback.
                    final IOrsdp1HostSessionCallback arg0 = IOrsdp1HostSessionCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = unregisterCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_start: {
                    // start, close and cancel carry no arguments, so the parcel holds only the
                    // token.
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result = start();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike IOrsdp1HostService.close, close here returns a boolean, so the reply
                    // carries an int after the marker.
                    final boolean result = close();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result = cancel();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_setReserveParam: {
                    data.enforceInterface(DESCRIPTOR);
                    // intervalMillis is read before retryCount, the order the Proxy writes them.
                    // Swapping either side silently exchanges the values: (1000, 3) would arrive
                    // as (3, 1000).
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final boolean result = setReserveParam(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_setResolveParam: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same two-int layout as setReserveParam: the interval in milliseconds, then
                    // the retry count.
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final boolean result = setResolveParam(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_setAcceptParam: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same interval-then-count layout.
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final boolean result = setAcceptParam(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_retry: {
                    data.enforceInterface(DESCRIPTOR);
                    // retry and accept, like start, take no arguments and return one int.
                    final boolean result = retry();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_setAutoAcceptEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag travels as an int; the Proxy sends 1 for true and 0 for false.
                    final boolean arg0 = (0 != data.readInt());
                    final boolean result = setAutoAcceptEnabled(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_accept: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result = accept();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling instead of being treated as
            // session calls.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOrsdp1HostSession {
            /**
             * Binder of the remote session; every call transacts on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this Proxy, so passing the session on
                // sends the original binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean registerCallback(IOrsdp1HostSessionCallback cb, boolean needsPendingCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing here.
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    // Written after the binder, matching the read order in onTransact.
                    data.writeInt(((needsPendingCallback) ? 1 : 0));
                    // Flags of 0 make this a blocking call: the thread waits for the reply and its
                    // int result.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    // Throws the service's exception, if it reported one, before the result int is
                    // read.
                    reply.readException();
                    // Any non-zero reply counts as success.
                    return (0 != reply.readInt());
                } finally {
                    // Both parcels go back to the pool in finally, so an exception does not leak
                    // them.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unregisterCallback(IOrsdp1HostSessionCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the same binder the client registered, so the service can match the
                    // two.
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean start() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the reply holds the marker and the boolean.
                    mRemote.transact(Stub.TRANSACTION_start, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean close() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the service's close returns its boolean.
                    mRemote.transact(Stub.TRANSACTION_close, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean cancel() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // cancel follows the same blocking, no-argument pattern as close.
                    mRemote.transact(Stub.TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setReserveParam(int intervalMillis, int retryCount) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Two ints in the order onTransact reads them: intervalMillis, then
                    // retryCount.
                    data.writeInt(intervalMillis);
                    data.writeInt(retryCount);
                    mRemote.transact(Stub.TRANSACTION_setReserveParam, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setResolveParam(int intervalMillis, int retryCount) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same order as setReserveParam.
                    data.writeInt(intervalMillis);
                    data.writeInt(retryCount);
                    mRemote.transact(Stub.TRANSACTION_setResolveParam, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setAcceptParam(int intervalMillis, int retryCount) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // intervalMillis comes before retryCount here too.
                    data.writeInt(intervalMillis);
                    data.writeInt(retryCount);
                    mRemote.transact(Stub.TRANSACTION_setAcceptParam, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean retry() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_retry, data, reply, 0);
                    reply.readException();
                    // The result of the service's retry; zero means false.
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setAutoAcceptEnabled(boolean enabled) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0.
                    data.writeInt(((enabled) ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_setAutoAcceptEnabled, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean accept() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments beyond the token.
                    mRemote.transact(Stub.TRANSACTION_accept, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    boolean registerCallback(IOrsdp1HostSessionCallback cb, boolean needsPendingCallback) throws RemoteException;
    boolean unregisterCallback(IOrsdp1HostSessionCallback cb) throws RemoteException;
    /**
     * Every method can throw RemoteException when the transaction fails, for example because the
     * service process died.
     */
    boolean start() throws RemoteException;
    boolean close() throws RemoteException;
    boolean cancel() throws RemoteException;
    boolean setReserveParam(int intervalMillis, int retryCount) throws RemoteException;
    boolean setResolveParam(int intervalMillis, int retryCount) throws RemoteException;
    boolean setAcceptParam(int intervalMillis, int retryCount) throws RemoteException;
    boolean retry() throws RemoteException;
    boolean setAutoAcceptEnabled(boolean enabled) throws RemoteException;
    boolean accept() throws RemoteException;
}
