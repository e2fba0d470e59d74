/*
 * Defines the one-way callback contract through which the IHostTextchat service notifies a client
 * of create, destroy, state-change and message events. The client extends Stub and passes it to
 * IHostTextchat.registerCallback. On the service side it arrives as a Proxy when the client is in
 * another process. Each Proxy method writes the token and arguments and sends them with
 * FLAG_ONEWAY, so the caller never waits on the client and gets no result or exception back.
 * Stub.onTransact checks the token, reads the arguments in write order and dispatches them to the
 * client's implementation.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHostTextchatCallback extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IHostTextchatCallback {

        /**
         * Written first in each request and checked by enforceInterface; both sides must use
         * exactly this string, or the receiving side throws instead of dispatching.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostTextchatCallback";

        /**
         * Offsets 0 to 3 from FIRST_CALL_TRANSACTION, so onMessage is FIRST_CALL_TRANSACTION + 3;
         * Proxy and Stub must agree on each value.
         */
        static final int TRANSACTION_onCreate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDestroy = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this,
                    DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostTextchatCallback
         * interface, generating a proxy if needed.
         */
        public static IHostTextchatCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only for an object in this process attached with this descriptor, which is
            // then returned without a Proxy.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostTextchatCallback))) {
                return (IHostTextchatCallback) iface;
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

                // One-way: nothing is written to reply, matching the null reply parcel Proxy
                // passes.
                case TRANSACTION_onCreate: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _arg0 = data.readInt();
                    onCreate(_arg0);
                    return true;
                }

                case TRANSACTION_onDestroy: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _arg0 = data.readInt();
                    onDestroy(_arg0);
                    return true;
                }

                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _arg0 = data.readInt();
					// Three ints read in Proxy's write order: id first, then the values Proxy took
					// as nRoomID and nUserID.
					final int _arg1 = data.readInt();
					final int _arg2 = data.readInt();
					onStateChanged(_arg0,_arg1,_arg2);
					return true;
                }

                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _arg0 = data.readInt();
					// The int is read before the string because Proxy writes userId first; the
					// string comes back null if null was sent.
					final String _arg1 = data.readString();
					onMessage(_arg0,_arg1);
					return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostTextchatCallback {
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
			public void onCreate(int id) throws RemoteException {
				// Pooled parcel, returned by recycle in finally even if transact throws.
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					// FLAG_ONEWAY returns without waiting for the client's onCreate to run, so a
					// slow or failing client cannot stall the caller.
					mRemote.transact(Stub.TRANSACTION_onCreate, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDestroy(int id) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_onDestroy, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

	        @Override
			public void onStateChanged(int id, int nRoomID,int nUserID) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					_data.writeInt(nRoomID);
					_data.writeInt(nUserID);
					// No reply parcel is passed because a one-way transaction returns nothing.
					mRemote.transact(Stub.TRANSACTION_onStateChanged, _data,null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onMessage(int userId,String message) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(userId);
					// message follows userId in the parcel; a null message is written as a null
					// string, and Stub's readString returns it as null.
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_onMessage, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
        }
    }

	void onCreate(int id) throws RemoteException;
	void onDestroy(int id) throws RemoteException;
	void onStateChanged(int id, int nRoomID,int nUserID) throws RemoteException;
	void onMessage(int userId,String message) throws RemoteException;
}
