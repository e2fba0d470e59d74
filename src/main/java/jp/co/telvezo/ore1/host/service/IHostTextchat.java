/*
 * Defines a request/response Binder contract for a remote service: reading an int state, adding
 * and removing IHostTextchatCallback listeners, checking whether an int function id may be used,
 * and sending a message string through one of two entry points. The service extends Stub, and
 * clients call Stub.asInterface on the service binder. That returns the local object in the same
 * process, and a Proxy otherwise. Each Proxy method writes the token and its arguments, then
 * blocks for the reply. It rethrows any exception the service recorded and then reads an int
 * result. Booleans travel as ints: Stub writes 1 or 0, and Proxy reads any nonzero value as true.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHostTextchat extends IInterface {
    public static abstract class Stub extends Binder implements IHostTextchat {

        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostTextchat";

        /**
         * Six codes at offsets 0 to 5 from FIRST_CALL_TRANSACTION, so sendMessageUTF8 is
         * FIRST_CALL_TRANSACTION + 5; Proxy and Stub must keep the same numbering.
         */
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_canOperate = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_sendMessageMS932 = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_sendMessageUTF8 = (IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this,
                    DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostTextchat
         * interface, generating a proxy if needed.
         */
        public static IHostTextchat asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the service object itself when it lives in this process, so callers skip
            // marshalling.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostTextchat))) {
                return (IHostTextchat) iface;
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
                    data.enforceInterface(DESCRIPTOR);
                    final int _result = getState();
				    // writeNoException comes before the result because Proxy calls readException
				    // first and only then reads the int; dropping it would shift what Proxy reads.
				    reply.writeNoException();
				    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is rewrapped. When it lives in another
                    // process the implementation receives a new Proxy of IHostTextchatCallback
                    // rather than the client's object, and a null binder yields null.
                    final IHostTextchatCallback arg0 = IHostTextchatCallback.Stub
                            .asInterface(data.readStrongBinder());
                    final boolean result = registerCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A fresh Proxy is built on each call, so the object passed here is not the
                    // same instance as at registration; only the underlying binder from asBinder()
                    // is common to both calls.
                    final IHostTextchatCallback arg0 = IHostTextchatCallback.Stub
                            .asInterface(data.readStrongBinder());
                    final boolean result = unregisterCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_canOperate: {
                    data.enforceInterface(DESCRIPTOR);
					final int arg0 = data.readInt();
					final boolean result = canOperate(arg0);
					reply.writeNoException();
					reply.writeInt(((result) ? 1 : 0));
					return true;
                }
                case TRANSACTION_sendMessageMS932: {
                    data.enforceInterface(DESCRIPTOR);
					// readString yields null when the sender wrote a null string, so
					// implementations see null rather than a failure here.
					String arg0 = data.readString();
					final boolean result = sendMessageMS932(arg0);
					reply.writeNoException();
					reply.writeInt(((result) ? 1 : 0));
					return true;
                }
                case TRANSACTION_sendMessageUTF8: {
                    data.enforceInterface(DESCRIPTOR);
					// Same wire layout as the MS932 request; only the transaction code tells the
					// two apart.
					String arg0 = data.readString();
					final boolean result = sendMessageUTF8(arg0);
					reply.writeNoException();
					reply.writeInt(((result) ? 1 : 0));
					return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostTextchat {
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

			public int getState() throws RemoteException
			{
				// Two pooled parcels per call; both are recycled in finally, whether or not
				// transact or readException throws.
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes this a blocking two-way call; the calling thread waits until
					// the service's onTransact returns.
					mRemote.transact(Stub.TRANSACTION_getState, data, reply, 0);
					// Rethrows an exception the service wrote into the reply, instead of reading
					// its bytes as a result.
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

            public boolean registerCallback(IHostTextchatCallback cb)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing on this side.
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, so the 1 written by Stub reads back as true
                    // and 0 as false.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean unregisterCallback(IHostTextchatCallback cb)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

			public boolean canOperate(int funcId) throws RemoteException
			{
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				boolean result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// funcId is the only argument; Stub reads it back with a single readInt.
					data.writeInt(funcId);
					mRemote.transact(Stub.TRANSACTION_canOperate, data, reply, 0);
					reply.readException();
					result = (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public boolean sendMessageMS932(String message)
					throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				boolean result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// writeString carries the Java string as is; this request and sendMessageUTF8
					// send identical data and differ only in transaction code.
					data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_sendMessageMS932, data, reply, 0);
					reply.readException();
					result = (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public boolean sendMessageUTF8(String message)
					throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				boolean result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_sendMessageUTF8, data, reply, 0);
					reply.readException();
					result = (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
        }
    }

	int getState() throws RemoteException;
    boolean registerCallback(IHostTextchatCallback cb) throws RemoteException;
    boolean unregisterCallback(IHostTextchatCallback cb) throws RemoteException;
	boolean canOperate(int funcId) throws RemoteException;
	boolean sendMessageMS932(String message) throws RemoteException;
	boolean sendMessageUTF8(String message) throws RemoteException;
}
