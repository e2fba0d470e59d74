/*
 * Adapts an Input.ICallback event source for the host service. It keeps the Input handle delivered
 * by onCreate and exposes the handle's accept, deny, abort, resume and auto-accept controls to
 * binder clients through IHostInput. It relays lifecycle and state changes, tagged with the token,
 * both to a local ICallback and to registered IHostInputCallback clients. mState and mHandle are
 * shared between binder calls and event callbacks and are read and written under mLock. Mouse and
 * touch events go only to the local listener and take no lock. Wheel, keyboard, Ctrl-Alt-Del and
 * clipboard events are accepted and dropped.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import jp.co.telvezo.orcp1.host.Input;

/**
 * {@link Input.ICallback} の実装をホストサービス用にした Stub クラスです。
 */
public class HostInputStub extends IHostInput.Stub implements Input.ICallback {

    private static final String TAG = "HostInputStub";

    /**
     * ホストサービス向けインターフェイスです。
     */
    public interface ICallback {
        void onCreate(int token);
        void onDestroy(int token);
        void onStateChanged(int token, int state);
        void onMouseEvent(int token, int action, int x, int y);
        void onTouchEventStarted(int token, int action, int index, int count);
        void onTouchEventProgress(int token, int id, int x, int y);
        void onTouchEventFinished(int token);
    }

    private final Object mLock = new Object();
    private final int mToken; /* immutable */
    private final ICallback mCallback; /* immutable */
    /**
     * Holds the auto-accept and touch flags that onCreate applies to each new handle.
     */
    private final Input.Param mParam; /* immutable */
    private final RemoteCallbackList<IHostInputCallback> mCallbacks; /* immutable */
    /**
     * Holds the last state passed to onStateChanged. Both onCreate and onDestroy reset it to
     * INVALID and broadcast that.
     */
    private int mState = Input.Status.INVALID;
    /**
     * Non-null only between onCreate and onDestroy. Every IHostInput control method tests it
     * before delegating.
     */
    private Input mHandle = null;

    public HostInputStub(int token, ICallback callback, WindowManager wm,
            Input.Param param) {
        if (null == callback) {
            throw new NullPointerException("callback must be not null.");
        }

        // The window manager is only checked for null; no field keeps it.
        if (null == wm) {
            throw new NullPointerException("windowManager must be not null.");
        }

        if (null == param) {
            throw new NullPointerException("param must be not null.");
        }

        mToken = token;
        mCallback = callback;
        mCallbacks = new RemoteCallbackList<IHostInputCallback>();
        mParam = param;
    }

    public HostInputStub(int token, ICallback callback, WindowManager wm) {
        // Uses a default-constructed Input.Param, so the flag values come from that class.
        this(token, callback, wm, new Input.Param());
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // IHostInput
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getState() throws RemoteException {
        synchronized (mLock) {
            return mState;
        }
    }

    @Override
    public boolean registerCallback(IHostInputCallback callback)
            throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.register(callback);
        }
    }

    @Override
    public boolean unregisterCallback(IHostInputCallback callback)
            throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.unregister(callback);
        }
    }

    @Override
    public boolean enableAcceptAutomatically(boolean enable) throws RemoteException {
        synchronized (mLock) {
            // Returns false while there is no handle, for example when a client calls before
            // onCreate or after onDestroy. Otherwise it returns whatever the handle reports.
            return (null == mHandle) ? false : mHandle.enableAcceptAutomatically(enable);
        }
    }

    @Override
    public boolean accept() throws RemoteException {
        synchronized (mLock) {
            // Accept, deny, abort and resume follow the same rule: false without a handle,
            // otherwise the handle's own answer, all under mLock so mHandle cannot be cleared
            // mid-call.
            return (null == mHandle) ? false : mHandle.accept();
        }
    }

    @Override
    public boolean deny() throws RemoteException {
        synchronized (mLock) {
            return (null == mHandle) ? false : mHandle.deny();
        }
    }

    @Override
    public boolean abort() throws RemoteException {
        synchronized (mLock) {
            return (null == mHandle) ? false : mHandle.abort();
        }
    }

    @Override
    public boolean resume() throws RemoteException {
        synchronized (mLock) {
            return (null == mHandle) ? false : mHandle.resume();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // jp.co.telvezo.orcp1.host.Input.ICallback
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Input handle) {
        Log.d(TAG, "onCreate(Input)");

        synchronized (mLock) {
            // handle must be non-null because it is dereferenced immediately. It is configured
            // with the stored flags before any listener is told that it exists.
            mHandle = handle;
            mState = Input.Status.INVALID;
            mHandle.enableAcceptAutomatically(mParam.acceptAutomaticallyEnabled);
            mHandle.enableTouch(mParam.touchEnabled);
            mCallback.onCreate(mToken);
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostInputCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onCreate(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onCreate(Input, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
            onStateChanged(mState); // 現在状態を通知して同期を取る
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(Input)");

        synchronized (mLock) {
            // Clearing the handle first makes every control method return false from here on. The
            // INVALID state is broadcast before the destroy notice, and the nested onStateChanged
            // call re-enters mLock, which Java allows on the same thread.
            mHandle = null;
            mState = Input.Status.INVALID;
            onStateChanged(mState); // 現在状態を通知して同期を取る
            mCallback.onDestroy(mToken);
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostInputCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onDestroy(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onDestroy(Input, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStateChanged(int state) {
        synchronized (mLock) {
            // Called both from the event source and from onCreate and onDestroy, which already
            // hold mLock; reentrancy keeps that from blocking.
            mState = state;
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostInputCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onStateChanged(mToken, state);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onStateChanged(Input, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
            // Unlike onCreate and onDestroy, remote clients are notified first here and the local
            // listener last.
            mCallback.onStateChanged(mToken, state);
        }
    }

    @Override
    public void onMouseEvent(int action, int button, int x, int y) {
        // The button argument is not forwarded; the local listener receives only the action and
        // the coordinates.
        mCallback.onMouseEvent(mToken, action, x, y);
    }

    @Override
    public void onWheelEvent(int delta) {
        // XXX - doing nothing.
    }

    @Override
    public void onKeyboardEvent(boolean isDowned, int keycode) {
        // XXX - doing nothing.
    }

    @Override
    public void onCtrlAltDelEvent() {
        // XXX - doing nothing.
    }

    @Override
    public void onClipboardTextEvent(int codePage, byte[] textBytes) {
        // XXX - doing nothing.
    }

    @Override
    public void onTouchEventStarted(int action, int index, int count) {
        // Touch events skip mLock and the remote clients, going straight to the local listener
        // with the token prepended.
        mCallback.onTouchEventStarted(mToken, action, index, count);
    }

    @Override
    public void onTouchEventProgress(int id, int x, int y) {
        mCallback.onTouchEventProgress(mToken, id, x, y);
    }

    @Override
    public void onTouchEventFinished() {
        mCallback.onTouchEventFinished(mToken);
    }
}
