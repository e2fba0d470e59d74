/*
 * Exposes a host-side input object to other processes, and every call answers with a result. A
 * caller can read its int state and register or unregister an IHostInputCallback. It can also
 * switch automatic acceptance on or off, and issue accept, deny, abort and resume, each answered
 * with a boolean. Every call blocks until it returns. Proxy writes the interface token plus any
 * argument, transacts with a fresh reply parcel, rethrows any remote exception and decodes the
 * result. Stub.onTransact mirrors those steps and calls the subclass. The meaning of the state int
 * and of each boolean is left to the implementation, and this code only carries them.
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
public interface IHostInput extends IInterface {
    /**
     * Subclasses implement the eight methods. onTransact unpacks each call first, so an
     * implementation sees plain Java arguments and returns plain results.
     */
    public static abstract class Stub extends Binder implements IHostInput {

        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostInput";

        /**
         * Eight consecutive offsets from FIRST_CALL_TRANSACTION, with getState first and resume
         * last. Inserting a code in the middle would shift every later one, so Proxy and Stub must
         * change together.
         */
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_enableAcceptAutomatically = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_accept = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_deny = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_abort = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostInput
         * interface, generating a proxy if needed.
         */
        public static IHostInput asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the local Stub for a binder of this process, so calls bypass parceling.
            // Otherwise a Proxy wraps the remote binder.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostInput))) {
                return (IHostInput) iface;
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
                case TRANSACTION_getState: {
                    // getState reads no arguments, because only the token follows in data.
                    data.enforceInterface(DESCRIPTOR);
                    final int result = getState();
                    reply.writeNoException();
                    // The state is passed through as a raw int with no range check.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A caller that sent null arrives here as null too, so registerCallback may
                    // receive null.
                    final IHostInputCallback arg0 = IHostInputCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = registerCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final IHostInputCallback arg0 = IHostInputCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = unregisterCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_enableAcceptAutomatically: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int decodes as true, so the 1 or 0 written by
                    // Proxy.enableAcceptAutomatically round-trips exactly. For example,
                    // enable=true is sent as 1 and read back as true.
                    final boolean arg0 = (0 != data.readInt());
                    final boolean result = enableAcceptAutomatically(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_accept: {
                    data.enforceInterface(DESCRIPTOR);
                    // accept, deny, abort and resume carry no arguments, so the token check alone
                    // runs before the implementation.
                    final boolean result = accept();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_deny: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result = deny();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_abort: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result = abort();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result = resume();
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
            }
            // Codes not matched above, including any beyond resume, go to Binder's default
            // handling, which returns false for codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side wrapper. Each method obtains two parcels and writes the token and arguments.
         * It calls transact with flags 0 so it waits for the reply, then reads the exception
         * marker and the result in that order.
         */
        private static class Proxy implements IHostInput {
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
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the remote getState returns. If the binder fails, transact
                    // throws RemoteException instead.
                    mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    // Returned unchanged, with no decoding, unlike the boolean calls.
                    return reply.readInt();
                } finally {
                    // Recycled in finally so that a thrown RemoteException does not keep the
                    // parcels out of the pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean registerCallback(IHostInputCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. A non-null one is sent as its
                    // binder, which gives the receiver a handle it can call back through.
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
            public boolean unregisterCallback(IHostInputCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                    // A non-zero reply means true, and the Stub writes only 1 or 0.
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean enableAcceptAutomatically(boolean enable) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean goes out as 1 or 0 because this protocol carries it as an int.
                    data.writeInt(((enable) ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_enableAcceptAutomatically, data, reply, 0);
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
                    // No argument follows the token. The reply must still hold the marker and an
                    // int for the next two reads to succeed.
                    mRemote.transact(Stub.TRANSACTION_accept, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean deny() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_deny, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean abort() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same shape as accept and deny. Only the transaction code tells abort apart
                    // from them and from resume.
                    mRemote.transact(Stub.TRANSACTION_abort, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean resume() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resume, data, reply, 0);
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
     * Runs on the receiving side for each incoming call. From a remote caller it runs on a binder
     * thread, and from a local caller on that caller's own thread.
     */
    int getState() throws RemoteException;
    boolean registerCallback(IHostInputCallback cb) throws RemoteException;
    boolean unregisterCallback(IHostInputCallback cb) throws RemoteException;
    boolean enableAcceptAutomatically(boolean enable) throws RemoteException;
    boolean accept() throws RemoteException;
    boolean deny() throws RemoteException;
    boolean abort() throws RemoteException;
    boolean resume() throws RemoteException;
}
