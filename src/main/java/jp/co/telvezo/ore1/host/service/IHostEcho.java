/*
 * Lets one process register and unregister an IHostEchoCallback with another over Binder, and each
 * call waits for a boolean answer. asInterface gives callers one of two objects. If the binder
 * belongs to this process, callers get the local Stub itself. Otherwise they get a Proxy that
 * packs the call into a parcel, transacts it and unpacks the reply. On the receiving side
 * Stub.onTransact checks the interface token, turns the passed binder back into a callback, calls
 * the subclass's method and writes the reply. Proxy and Stub must agree on the transaction codes
 * and on the order of every value written and read.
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
public interface IHostEcho extends IInterface {
    public static abstract class Stub extends Binder implements IHostEcho {

        /**
         * Every Proxy call writes this token first, and onTransact checks it. asInterface also
         * looks it up locally, so both ends must use the same string.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostEcho";

        /**
         * These codes are offsets from the first user transaction code. Proxy sends them and
         * onTransact switches on them, so each offset must stay the same on both ends.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it directly instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostEcho
         * interface, generating a proxy if needed.
         */
        public static IHostEcho asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from this process returns the Stub attached in its constructor, so calls
            // skip parceling entirely. A remote binder returns null here and falls through to the
            // Proxy.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostEcho))) {
                return (IHostEcho) iface;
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
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // If the caller passed no callback, the binder read here is null and
                    // asInterface turns it into null, so registerCallback receives null.
                    final IHostEchoCallback arg0 = IHostEchoCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = registerCallback(arg0);
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final IHostEchoCallback arg0 = IHostEchoCallback.Stub.asInterface(data.readStrongBinder());
                    final boolean result = unregisterCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling, which returns false for
            // codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side wrapper around a remote binder. Both methods use flags 0, so transact waits
         * for the reply.
         */
        private static class Proxy implements IHostEcho {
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
            public boolean registerCallback(IHostEchoCallback cb) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    // Rethrows on this side any exception the remote implementation wrote into the
                    // reply, before the result is read.
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws,
                    // so neither may be used after this method returns.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unregisterCallback(IHostEchoCallback cb) throws RemoteException {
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

    boolean registerCallback(IHostEchoCallback cb) throws RemoteException;
    boolean unregisterCallback(IHostEchoCallback cb) throws RemoteException;
}
