/*
 * Carries session events from the host service back to a registered client over Binder. Proxy
 * methods send their arguments with IBinder.FLAG_ONEWAY and no reply parcel, so the sending thread
 * returns as soon as the transaction is queued. Stub.onTransact reads the fields back and calls
 * the client's implementation. Because nothing comes back, a failure inside a handler never
 * reaches the sender, and one-way calls to the same binder are delivered in the order they were
 * sent. Proxy and Stub must keep the descriptor, the codes and the argument order in step.
 */
package jp.co.telvezo.orsdp1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import jp.co.telvezo.orsdp1.host.Orsdp1HostReserveResult;
import jp.co.telvezo.orsdp1.host.Orsdp1HostResolveResult;

/**
 * Callback interface whose methods are all one-way calls. The caller never waits for the
 * receiver and gets no result or remote exception back.
 */
public interface IOrsdp1HostSessionCallback extends IInterface {
    public static abstract class Stub extends Binder implements IOrsdp1HostSessionCallback {

        /**
         * Checked on every incoming call by enforceInterface, even though no reply is ever
         * written.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback";

        /**
         * Ten consecutive codes from FIRST_CALL_TRANSACTION; onAcceptFailed is
         * FIRST_CALL_TRANSACTION + 9, and both Proxy and Stub dispatch on these numbers.
         */
        static final int TRANSACTION_onClosed = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onReserve = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onNeedAccept = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onResolve = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onRevoke = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onCancel = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onResolveFailed = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_onReserveFailed = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onAcceptFailed = (IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets a service in the same process call the callback
            // object directly through asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.orsdp1.host.service.IOrsdp1HostSessionCallback
         * interface, generating a proxy if needed.
         */
        public static IOrsdp1HostSessionCallback asInterface(IBinder obj) {
            // A null binder, as IOrsdp1HostSession's Proxy sends for a null callback, comes back
            // as null.
            if ((obj == null)) {
                return null;
            }
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the callback is called directly and synchronously, so one-way
            // behaviour does not apply on this path.
            if (((iface != null) && (iface instanceof IOrsdp1HostSessionCallback))) {
                return (IOrsdp1HostSessionCallback) iface;
            }
            // In another process, calls go through a Proxy and become one-way transactions.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // This binder is what registerCallback sends to the service.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            // No case writes to reply, because the sender passed null and does not wait for one.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onClosed: {
                    // The token is still enforced, but a mismatch throws only on the receiving
                    // side, since the sender is not waiting.
                    data.enforceInterface(DESCRIPTOR);
                    onClosed();
                    return true;
                }
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // prev is read before next, matching the Proxy's write order.
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    onStateChanged(arg0, arg1);
                    return true;
                }
                case TRANSACTION_onReserve: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 1 means a reserve result follows and is rebuilt through its
                    // CREATOR; 0 passes null to onReserve.
                    final Orsdp1HostReserveResult arg0 = (0 != data.readInt()) ? Orsdp1HostReserveResult.CREATOR.createFromParcel(data) : null;
                    onReserve(arg0);
                    return true;
                }
                case TRANSACTION_onNeedAccept: {
                    data.enforceInterface(DESCRIPTOR);
                    // peerName may be null, because readString returns null for a null written by
                    // writeString.
                    final String arg0 = data.readString();
                    onNeedAccept(arg0);
                    return true;
                }
                case TRANSACTION_onResolve: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same presence flag as onReserve, here for a resolve result.
                    final Orsdp1HostResolveResult arg0 = (0 != data.readInt()) ? Orsdp1HostResolveResult.CREATOR.createFromParcel(data) : null;
                    onResolve(arg0);
                    return true;
                }
                case TRANSACTION_onRevoke: {
                    data.enforceInterface(DESCRIPTOR);
                    // The order is errorCode, httpStatusCode, serverErrorCode, as written by the
                    // Proxy; onRevoke(1, 404, 7) is read back as arg0 = 1, arg1 = 404, arg2 = 7.
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final int arg2 = data.readInt();
                    onRevoke(arg0, arg1, arg2);
                    return true;
                }
                case TRANSACTION_onCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    // The failure-style events all share this three-int layout, so one reading
                    // order serves all of them.
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final int arg2 = data.readInt();
                    onCancel(arg0, arg1, arg2);
                    return true;
                }
                case TRANSACTION_onResolveFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final int arg2 = data.readInt();
                    onResolveFailed(arg0, arg1, arg2);
                    return true;
                }
                case TRANSACTION_onReserveFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final int arg2 = data.readInt();
                    onReserveFailed(arg0, arg1, arg2);
                    return true;
                }
                case TRANSACTION_onAcceptFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    final int arg2 = data.readInt();
                    onAcceptFailed(arg0, arg1, arg2);
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOrsdp1HostSessionCallback {
            /**
             * Binder of the client's callback object, held on the service side.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the client's binder, so the service can compare it with the one given to
                // unregisterCallback.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onClosed() throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    // Only the token is sent, because onClosed carries no data.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // client to run onClosed.
                    mRemote.transact(Stub.TRANSACTION_onClosed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Only the request parcel exists here, so only it is recycled.
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(int prev, int next) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // prev first, then next, the order onTransact reads them.
                    data.writeInt(prev);
                    data.writeInt(next);
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled whether or not transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onReserve(Orsdp1HostReserveResult result) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag: 1 followed by the result's own fields, or 0 alone for null.
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Sent one-way, so the service learns nothing about whether onReserve
                    // succeeded.
                    mRemote.transact(Stub.TRANSACTION_onReserve, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onNeedAccept(String peerName) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, so the name needs no presence flag.
                    data.writeString(peerName);
                    // One-way: the name is queued and the sender moves on.
                    mRemote.transact(Stub.TRANSACTION_onNeedAccept, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onResolve(Orsdp1HostResolveResult result) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence-flag layout as onReserve.
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The service carries on right after queuing the resolve result.
                    mRemote.transact(Stub.TRANSACTION_onResolve, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onRevoke(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Three ints in a fixed order shared with the other failure callbacks.
                    data.writeInt(errorCode);
                    data.writeInt(httpStatusCode);
                    data.writeInt(serverErrorCode);
                    // A RemoteException can still come from this one-way call when the client's
                    // process is gone.
                    mRemote.transact(Stub.TRANSACTION_onRevoke, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onCancel(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeInt(httpStatusCode);
                    data.writeInt(serverErrorCode);
                    // Like the others, this returns once the transaction is queued, not when
                    // onCancel has run.
                    mRemote.transact(Stub.TRANSACTION_onCancel, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onResolveFailed(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeInt(httpStatusCode);
                    data.writeInt(serverErrorCode);
                    // onResolveFailed uses the same three-int payload as onRevoke and onCancel.
                    mRemote.transact(Stub.TRANSACTION_onResolveFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onReserveFailed(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeInt(httpStatusCode);
                    data.writeInt(serverErrorCode);
                    // Reserve failures are reported with the same payload and are equally
                    // fire-and-forget.
                    mRemote.transact(Stub.TRANSACTION_onReserveFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onAcceptFailed(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeInt(httpStatusCode);
                    data.writeInt(serverErrorCode);
                    // The last code in the list, sent one-way like every other event here.
                    mRemote.transact(Stub.TRANSACTION_onAcceptFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Remote calls reach these methods on a binder thread of the receiving process, not on its
     * main thread.
     */
    void onClosed() throws RemoteException;
    void onStateChanged(int prev, int next) throws RemoteException;
    void onReserve(Orsdp1HostReserveResult result) throws RemoteException;
    /**
     * peerName can be null, since the Proxy writes it with writeString without checking.
     */
    void onNeedAccept(String peerName) throws RemoteException;
    void onResolve(Orsdp1HostResolveResult result) throws RemoteException;
    /**
     * These five share errorCode, httpStatusCode and serverErrorCode, in that parcel order.
     */
    void onRevoke(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException;
    void onCancel(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException;
    void onResolveFailed(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException;
    void onReserveFailed(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException;
    void onAcceptFailed(int errorCode, int httpStatusCode, int serverErrorCode) throws RemoteException;
}
