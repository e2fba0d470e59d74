/*
 * Brokers sessions over binder: a client obtains an IHostSession for an int token with get or with
 * start, the latter also carrying a SessionDesc and a touch flag. Each Proxy method writes the
 * descriptor token and its arguments, waits on transact, and reads back either a session binder or
 * just the no-exception marker. Stub.onTransact reads the same fields in the same order and calls
 * the abstract methods a serving subclass provides. shutdown and close carry neither arguments nor
 * results but still hold the caller until the server's method returns.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import jp.co.telvezo.orsip1.SessionDesc;

/**
 * Request interface. Each call blocks for a reply parcel that carries a no-exception marker
 * followed by its result; booleans travel as an int and interfaces as binders.
 */
public interface IHostSessionManager extends IInterface {
    public static abstract class Stub extends Binder implements IHostSessionManager {

        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostSessionManager";

        /**
         * Offsets from FIRST_CALL_TRANSACTION in list order, so both ends must share this list;
         * this shutdown code is separate from IHostSession's shutdown code.
         */
        static final int TRANSACTION_get = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_shutdown = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostSessionManager
         * interface, generating a proxy if needed.
         */
        public static IHostSessionManager asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostSessionManager))) {
                return (IHostSessionManager) iface;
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
                case TRANSACTION_get: {
                    data.enforceInterface(DESCRIPTOR);
                    // The token is the only argument and is read after the interface check.
                    final int arg0 = data.readInt();
                    final IHostSession result = get(arg0);
                    reply.writeNoException();
                    reply.writeStrongBinder((result != null) ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    // A leading 0 means the caller passed no SessionDesc, so none of its fields
                    // follow and arg1 is null; 1 means its fields follow and SessionDesc.CREATOR
                    // reads them. That read must end exactly where the Proxy's writeToParcel
                    // ended, or the touch flag read next comes from the wrong position.
                    final SessionDesc arg1 = (0 != data.readInt()) ? SessionDesc.CREATOR.createFromParcel(data) : null;
                    // Any non-zero int counts as true.
                    final boolean arg2 = (0 != data.readInt());
                    final IHostSession result = start(arg0, arg1, arg2);
                    reply.writeNoException();
                    reply.writeStrongBinder((result != null) ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_shutdown: {
                    data.enforceInterface(DESCRIPTOR);
                    // Even a void call writes the no-exception marker, because the Proxy calls
                    // readException on every reply.
                    shutdown();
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

        private static class Proxy implements IHostSessionManager {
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
            public IHostSession get(int token) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(token);
                    mRemote.transact(Stub.TRANSACTION_get, data, reply, 0);
                    reply.readException();
                    return IHostSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IHostSession start(int token, SessionDesc dsc, boolean touchIsEnabled) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(token);
                    // Writes 1 followed by the description's own fields, or 0 alone, matching the
                    // check the Stub makes before calling CREATOR.
                    if (dsc != null) {
                        data.writeInt(1);
                        // Flags 0 is passed because this is a call argument, not a return value.
                        dsc.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The touch flag goes last, after the token and the description, which is the
                    // order the Stub reads them.
                    data.writeInt(((touchIsEnabled) ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_start, data, reply, 0);
                    reply.readException();
                    // An empty binder in the reply becomes null, so a start that yields no session
                    // reaches the caller as null rather than as an exception.
                    return IHostSession.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void shutdown() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_shutdown, data, reply, 0);
                    // Nothing follows the marker; readException rethrows any exception the server
                    // wrote back, so a failed shutdown still reaches the caller.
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

    /**
     * Implemented by a serving Stub subclass; any null session returned by get or start arrives at
     * a remote caller as null.
     */
    IHostSession get(int token) throws RemoteException;
    IHostSession start(int token, SessionDesc dsc, boolean touchIsEnabled) throws RemoteException;
    void shutdown() throws RemoteException;
    void close() throws RemoteException;
}
