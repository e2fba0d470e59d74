/*
 * Defines a binder callback type with no event methods: it has a descriptor, the asInterface
 * conversion and a Proxy, but nothing to call. Its Stub therefore answers only the framework's
 * descriptor query and hands every other code to Binder. A callback built on Stub can still cross
 * a process boundary as a binder, which is all that registering and unregistering it needs.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface whose methods are all one-way calls. The caller never waits for the
 * receiver and gets no result or remote exception back.
 * IHostTimer only registers and unregisters it; no call of it is made.
 */
public interface IHostTimerCallback extends IInterface {
    public static abstract class Stub extends Binder implements IHostTimerCallback {

        private static final String DESCRIPTOR =
                "jp.co.telvezo.ore1.host.service.IHostTimerCallback";


        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching lets asInterface return this object unwrapped to a caller in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.telvezo.ore1.host.service.IHostTimerCallback
         * interface, generating a proxy if needed.
         */
        public static IHostTimerCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            final IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iface != null) && (iface instanceof IHostTimerCallback))) {
                return (IHostTimerCallback) iface;
            }
            // Wraps a remote binder; the Proxy adds nothing beyond asBinder and the descriptor, as
            // there are no calls to forward.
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
            }
            // Binder's own onTransact answers its built-in codes and returns false for any other.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHostTimerCallback {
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
        }
    }

}
