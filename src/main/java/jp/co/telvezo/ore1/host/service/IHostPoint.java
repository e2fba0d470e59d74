/*
 * Defines a cross-process request channel through which a client reads an int state and adds or
 * removes an IHostPointCallback listener. A client turns a binder into an IHostPoint with
 * Stub.asInterface. Inside the service's own process it gets the service object itself; otherwise
 * it gets a Proxy that packs each call into a Parcel and sends it with transact. On the serving
 * side, Stub.onTransact matches the transaction code, checks the interface token, calls the
 * abstract method and writes the reply. The Proxy methods and the switch must therefore use the
 * same codes and the same field order.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Request interface. Each call blocks for a reply parcel that carries a no-exception marker
 * followed by its result; booleans travel as an int and interfaces as binders.
 */
public interface IHostPoint extends IInterface {
    public static abstract class Stub extends Binder implements IHostPoint {

        /**
         * Every Proxy call writes this as the interface token, and enforceInterface in onTransact
         * checks it, so a parcel sent for another interface is refused before any argument is
         * read.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostPoint";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and both Proxy and
         * onTransact use these constants. Renumbering one means both ends of a link must be
         * rebuilt together.
         */
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // After this call, queryLocalInterface on this binder returns this object for
            // DESCRIPTOR, which lets asInterface skip the Proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostPoint
         * interface, generating a proxy if needed.
         */
        public static IHostPoint asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostPoint))) {
                return (IHostPoint) iface;
            }
            // A binder from another process, or one that answers for a different descriptor, gets
            // a new Proxy on every call; nothing is cached here.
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
                    // Answers the standard descriptor query without an interface check, so any
                    // caller can learn which interface this binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    final int result = getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder in the parcel stays null through asInterface, so
                    // registerCallback is handed null when the client passed no callback.
                    final IHostPointCallback arg0 = IHostPointCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = registerCallback(arg0);
                    reply.writeNoException();
                    // The boolean goes back as 1 or 0; the Proxy treats any non-zero int as true.
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final IHostPointCallback arg0 = IHostPointCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = unregisterCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which handles the platform's own codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostPoint {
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
            public int getState() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first because enforceInterface on the serving side
                    // reads it before anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply in place of the
                    // no-exception marker, so the int below is read only after a successful call.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws, so neither may be kept past this method.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean registerCallback(IHostPointCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing on this side.
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unregisterCallback(IHostPointCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * The Proxy returns whatever int the service wrote, without checking its range.
     */
    int getState() throws RemoteException;
    boolean registerCallback(IHostPointCallback cb) throws RemoteException;
    boolean unregisterCallback(IHostPointCallback cb) throws RemoteException;
}
