/*
 * Bridges the engine's text chat to the service. As the engine's Textchat callback it keeps the
 * latest state and handle, and passes each event to the in-process callback and to every binder
 * listener, all tagged with the token. As the IHostTextchat binder it lets clients register
 * listeners, read the state and send messages through the stored handle; sending fails while there
 * is no handle.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.orcp1.guest.Textchat;

/**
 * {@link Textchat.ICallback} の実装をホストサービス用にした Stub クラスです。The host's text chat
 * handle is the same wrapper as the guest's.
 */
public class HostTextchatStub extends IHostTextchat.Stub implements Textchat.ICallback {

    private static final String TAG = "HostTextchatStub";

    /**
     * ホストサービス向けインターフェイスです。
     */
    public interface ICallback {
        void onCreate(int token);
        void onDestroy(int token);
        void onStateChanged(int token, int prev, int next);
        void onMessage(int token, String message);
    }

    /**
     * Guards mState, mHandle and the callback list, as in HostInputStub.
     */
    private final Object mLock = new Object();
    private final int mToken; /* immutable */
    private final ICallback mCallback; /* immutable */
    private final RemoteCallbackList<IHostTextchatCallback> mCallbacks; /* immutable */
    /**
     * -1 is the value before any state change and again after onCreate and onDestroy.
     */
    private int mState = -1;
    /**
     * Non-null only between onCreate and onDestroy.
     */
    private Textchat mHandle = null;

    public HostTextchatStub(int token, ICallback callback) {
        if (null == callback) {
            throw new NullPointerException("callback must be not null.");
        }
        mToken = token;
        mCallback = callback;
        // The listener list lives as long as the stub, so registrations survive from one onCreate
        // and onDestroy pair to the next.
        mCallbacks = new RemoteCallbackList<IHostTextchatCallback>();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // IHostTextchat
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getState() throws RemoteException {
        synchronized (mLock) {
            // Returns the last value stored by onStateChanged, or -1.
            return mState;
        }
    }

    @Override
    public boolean registerCallback(IHostTextchatCallback callback) throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.register(callback);
        }
    }

    @Override
    public boolean unregisterCallback(IHostTextchatCallback callback) throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.unregister(callback);
        }
    }

    @Override
    public boolean canOperate(int funcId) throws RemoteException {
        synchronized (mLock) {
            // With no handle, before onCreate or after onDestroy, every operation reports false
            // instead of reaching the engine.
            return (null == mHandle) ? false : mHandle.canOperate(funcId);
        }
    }

    @Override
    public boolean sendMessageMS932(String message) throws RemoteException {
        synchronized (mLock) {
            // Returns false with no handle; otherwise the handle's own result comes back.
            return (null == mHandle) ? false : mHandle.sendMessageMS932(message);
        }
    }

    @Override
    public boolean sendMessageUTF8(String message) throws RemoteException {
        synchronized (mLock) {
            return (null == mHandle) ? false : mHandle.sendMessageUTF8(message);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // jp.co.telvezo.orcp1.guest.Textchat.ICallback
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Textchat handle) {
        synchronized (mLock) {
            // The handle is stored before anyone is told, so a listener that calls back into this
            // binder finds it already set.
            mHandle = handle;
            mState = -1;
            mCallback.onCreate(mToken);
            // beginBroadcast gives the count of live listeners; each is called in its own try, so
            // a RemoteException from one is only logged and the rest are still called.
            int len = mCallbacks.beginBroadcast();
            for (int i = 0; i < len; ++i) {
                try {
                    mCallbacks.getBroadcastItem(i).onCreate(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG, String.format("onCreate(Textchat, #%d) failed(%s).", i, e.toString()));
                }
            }
            // Must follow every beginBroadcast, or the list cannot start another broadcast.
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onDestroy() {
        synchronized (mLock) {
            // The handle is cleared first, so binder calls made during or after the broadcast
            // return false.
            mHandle = null;
            mState = -1;
            mCallback.onDestroy(mToken);
            int len = mCallbacks.beginBroadcast();
            for (int i = 0; i < len; ++i) {
                try {
                    mCallbacks.getBroadcastItem(i).onDestroy(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG, String.format("onDestroy(Textchat, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
        synchronized (mLock) {
            // The state is stored before the broadcast, so a listener that calls getState sees
            // newState.
            mState = newState;
            int len = mCallbacks.beginBroadcast();
            for (int i = 0; i < len; ++i) {
                try {
                    mCallbacks.getBroadcastItem(i).onStateChanged(mToken, oldState, newState);
                } catch (RemoteException e) {
                    Log.e(TAG, String.format("onStateChanged(Textchat, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
            // Here the in-process callback runs after the listeners, while onCreate and onDestroy
            // call it before them.
            mCallback.onStateChanged(mToken, oldState, newState);
        }
    }

    @Override
    public void onMessage(String message) {
        // Messages go to the in-process callback first, then to the listeners, all without the
        // lock, so a reply sent from the callback does not wait on it.
        mCallback.onMessage(mToken, message);
        // Each listener call has its own try, so one failing listener is logged and the rest still
        // get the message.
        int len = mCallbacks.beginBroadcast();
        for (int i = 0; i < len; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onMessage(mToken, message);
            } catch (RemoteException e) {
                Log.e(TAG, String.format("onMessage(Textchat, #%d) failed(%s).", i, e.toString()));
            }
        }
        mCallbacks.finishBroadcast();
    }
}
