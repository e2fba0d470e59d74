/*
 * Carries session requests across a binder connection. A caller turns a binder into an
 * IHostSession with Stub.asInterface and gets either the local object or a Proxy. Each Proxy
 * method packs the descriptor token and its arguments into a parcel, sends it under a fixed
 * transaction code and unpacks the reply. On the receiving side Stub.onTransact checks the token,
 * dispatches by code to the abstract methods a subclass implements, and writes the result back in
 * the order the Proxy reads it. getInput, getReboot and getTextchat hand out further binder
 * interfaces, so one session object leads to IHostInput, IHostReboot and IHostTextchat objects.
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
public interface IHostSession extends IInterface {
    public static abstract class Stub extends Binder implements IHostSession {

        /**
         * Written first into every request and checked by enforceInterface on arrival, so both
         * ends must use the identical string or every call fails that check.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostSession";

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a position, so Stub and Proxy agree only while
         * both are built from this same list; inserting an entry at +1 would move registerCallback
         * to +2, which a peer built from the old list reads as unregisterCallback.
         */
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_shutdown = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getInput = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getReboot = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getTextchat = (IBinder.FIRST_CALL_TRANSACTION + 6);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it again, so callers in the same process skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostSession
         * interface, generating a proxy if needed.
         */
        public static IHostSession asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder that lives in this process hands back the stub itself, and calls then run
            // as plain method calls on the caller's thread; a binder from another process gives
            // null here and ends up wrapped in a new Proxy.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostSession))) {
                return (IHostSession) iface;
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
                // Answers the framework's descriptor query before any token check, since that
                // query carries no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getState: {
                    // enforceInterface throws if the request was not written under this
                    // descriptor, before any argument or method is touched.
                    data.enforceInterface(DESCRIPTOR);
                    final int result = getState();
                    // The no-exception marker must come before the result because
                    // Proxy.readException consumes it first; writing them in the other order would
                    // make the caller misread the reply.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the caller becomes a null callback through asInterface
                    // and is passed to registerCallback unchanged. A remote callback arrives as a
                    // new Proxy on each call, so the objects seen by registerCallback and
                    // unregisterCallback differ even for the same callback; only their asBinder
                    // stays the same binder.
                    final IHostSessionCallback arg0 = IHostSessionCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = registerCallback(arg0);
                    reply.writeNoException();
                    // Written as 1 for true and 0 for false; the Proxy reads any non-zero int as
                    // true.
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final IHostSessionCallback arg0 = IHostSessionCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = unregisterCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_shutdown: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result = shutdown();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getInput: {
                    data.enforceInterface(DESCRIPTOR);
                    final IHostInput result = getInput();
                    reply.writeNoException();
                    // A null result is sent as a null binder, which asInterface on the Proxy side
                    // turns back into null, so callers of getInput, getReboot and getTextchat must
                    // handle null.
                    reply.writeStrongBinder((result != null) ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getReboot: {
                    data.enforceInterface(DESCRIPTOR);
                    final IHostReboot result = getReboot();
                    reply.writeNoException();
                    reply.writeStrongBinder((result != null) ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getTextchat: {
                    data.enforceInterface(DESCRIPTOR);
                    final IHostTextchat result = getTextchat();
                    reply.writeNoException();
                    reply.writeStrongBinder((result != null) ? result.asBinder() : null);
                    return true;
                }
            }
            // Codes not listed go to Binder's own handling, which answers its built-in codes and
            // returns false for any it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostSession {
            /**
             * The remote binder every call is sent through; asBinder returns it, so passing this
             * proxy on across binder sends the original remote object rather than another wrapper.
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
            public int getState() throws RemoteException {
                // Both parcels come from the shared pool and must go back through recycle in the
                // finally block, even when transact or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Passing flags 0 rather than FLAG_ONEWAY is what holds the calling thread
                    // until the remote getState has returned and its reply has been written.
                    mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    // Rethrows any exception the serving side wrote in place of the no-exception
                    // marker, so readInt only runs on a successful reply.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean registerCallback(IHostSessionCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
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
            public boolean unregisterCallback(IHostSessionCallback cb) throws RemoteException {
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

            @Override
            public boolean shutdown() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_shutdown, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IHostInput getInput() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getInput, data, reply, 0);
                    reply.readException();
                    return IHostInput.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IHostReboot getReboot() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getReboot, data, reply, 0);
                    reply.readException();
                    return IHostReboot.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IHostTextchat getTextchat() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTextchat, data, reply, 0);
                    reply.readException();
                    return IHostTextchat.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Implemented by a Stub subclass on the serving side; through a Proxy any of these calls can
     * throw RemoteException, for instance when the serving process has died.
     */
    int getState() throws RemoteException;
    boolean registerCallback(IHostSessionCallback cb) throws RemoteException;
    boolean unregisterCallback(IHostSessionCallback cb) throws RemoteException;
    boolean shutdown() throws RemoteException;
    IHostInput getInput() throws RemoteException;
    IHostReboot getReboot() throws RemoteException;
    IHostTextchat getTextchat() throws RemoteException;
}
