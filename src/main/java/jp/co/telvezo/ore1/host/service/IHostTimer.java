/*
 * Defines a Binder contract through which a client adds or removes an IHostTimerCallback on a
 * remote service and learns whether the service accepted the change. The service extends Stub, and
 * a client wraps the service binder with Stub.asInterface, getting the local object or a Proxy.
 * Proxy sends the callback as a strong binder in a blocking call, rethrows any exception the
 * service recorded, and turns the returned int into a boolean. Stub rewraps the incoming binder
 * with IHostTimerCallback.Stub.asInterface before calling the implementation.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHostTimer extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
    public static abstract class Stub extends Binder implements IHostTimer {

		/**
		 * Written first in each request and checked by enforceInterface; a mismatch makes the
		 * receiving side throw instead of dispatching.
		 */
		private static final String DESCRIPTOR = 
							"jp.co.telvezo.ore1.host.service.IHostTimer";
		
		/**
		 * Offsets 0 and 1 from FIRST_CALL_TRANSACTION; both sides must keep the same numbering or
		 * register and unregister would be swapped.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		
		/**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostTimer
         * interface, generating a proxy if needed.
         */
        public static IHostTimer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the service object itself when it is attached in this process, so no Proxy
            // is created.
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostTimer))) {
            	return (IHostTimer) iface;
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
                    // The implementation receives the callback as rebuilt from the binder, not the
                    // object the client passed, unless both share a process.
                    final IHostTimerCallback arg0 = IHostTimerCallback.Stub.asInterface(data.readStrongBinder());
					final boolean result = registerCallback(arg0);
					// writeNoException precedes the result because Proxy reads the exception
					// header before the int.
					reply.writeNoException();
					// Booleans are sent as 1 or 0.
					reply.writeInt(((result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
    				data.enforceInterface(DESCRIPTOR);
    				final IHostTimerCallback arg0 = IHostTimerCallback.Stub.asInterface(data.readStrongBinder());
    				final boolean result = unregisterCallback(arg0);
    				reply.writeNoException();
    				reply.writeInt(((result) ? 1 : 0));
    				return true;
    			}
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
		
		private static class Proxy implements IHostTimer {
			private IBinder mRemote;

			Proxy( IBinder remote ) {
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
			public boolean registerCallback(IHostTimerCallback cb) throws RemoteException {
				// Two pooled parcels, both recycled in finally even when transact or readException
				// throws.
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				boolean result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder instead of failing on this side.
					data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
					// Flag 0 makes the call blocking, so the result is available once transact
					// returns.
					mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
					reply.readException();
					// Any nonzero int reads as true, matching the 1 Stub writes for success.
					result = (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			public boolean unregisterCallback(IHostTimerCallback cb)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
                    // Blocking call like registerCallback, with the same token, binder and boolean
                    // layout under a different code.
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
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
	
	/**
	 * ホストタイマーコンポーネントの動作状態を登録します
	 */
	boolean registerCallback(IHostTimerCallback cb) throws RemoteException;
	
	/**
	 * ホストタイマーコンポーネントの動作状態の登録を外します
	 */
	boolean unregisterCallback(IHostTimerCallback cb) throws RemoteException;
}
