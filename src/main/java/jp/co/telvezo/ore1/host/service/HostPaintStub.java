/*
 * Relays drawing events from a Paint.ICallback source to one local ICallback and to
 * IHostPaintCallback binder clients, prefixing each call with the fixed token. Create, destroy,
 * state-change, start and stop events reach both kinds of listener: the local one first, outside
 * mLock, then the remote ones in a broadcast under mLock. Press, move, release and clear are
 * logged and passed only to the local listener. mState keeps the newest state for getState and is
 * reset to INVALID when the source is created or destroyed. The handle passed to onCreate is not
 * kept.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.orcp1.host.Paint;

/**
 * {@link Paint.ICallback} の実装をホストサービス用にした Stub クラスです。
 */
public class HostPaintStub extends IHostPaint.Stub implements Paint.ICallback {

    private static final String TAG = "HostPaintStub";

    /**
     * ホストサービス向けインターフェイスです。
     */
    public interface ICallback {
        public void onCreate(int token);
        public void onDestroy(int token);
        public void onStateChanged(int token, int oldState, int newState);
        public void onPress(int token, int x, int y);
        public void onMove(int token, int x, int y);
        public void onRelease(int token, int x, int y);
        public void onClear(int token);
        public void onStarted(int token);
        public void onStopped(int token);
    }

    /**
     * Serializes register, unregister, getState and every broadcast over mCallbacks, since
     * RemoteCallbackList cannot run two broadcasts at once.
     */
    private final Object mLock = new Object();
    private final int mToken; /* immutable */
    private final ICallback mCallback; /* immutable */
    private final RemoteCallbackList<IHostPaintCallback> mCallbacks; /* immutable */
    /**
     * The state that onStateChanged last stored, or -1 before any and after onCreate or onDestroy.
     */
    private int mState = Paint.Status.INVALID;

    /**
     * コンストラクタ
     * @param token この {@link HostPaintStub} を特定するトークン値を指定します。
     * @param callback このタイプのコールバックインターフェイスを指定します。
     */
    public HostPaintStub(int token, ICallback callback) {
        // A null listener is refused at construction so that no event method needs to test
        // mCallback.
        if (null == callback) {
            throw new NullPointerException("callback must be not null.");
        }
        mToken = token;
        mCallback = callback;
        mCallbacks = new RemoteCallbackList<IHostPaintCallback>();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // IHostPaint
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getState() throws RemoteException {
        synchronized (mLock) {
            // Lets binder clients poll the state instead of waiting for a broadcast.
            return mState;
        }
    }

    @Override
    public boolean registerCallback(IHostPaintCallback callback) throws RemoteException {
        synchronized (mLock) {
            // The boolean comes straight from RemoteCallbackList and tells the client whether it
            // was added.
            return mCallbacks.register(callback);
        }
    }

    @Override
    public boolean unregisterCallback(IHostPaintCallback callback) throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.unregister(callback);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // jp.co.telvezo.orcp1.host.Paint.ICallback
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Paint handle) {
        Log.d(TAG, "onCreate(Paint)");

        // The local listener runs before the lock is taken, so it does not block getState or
        // registration. It also runs before mState is reset.
        mCallback.onCreate(mToken);

        synchronized (mLock) {
            // After this reset, getState reports INVALID until the next onStateChanged.
            mState = Paint.Status.INVALID;
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPaintCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onCreate(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onCreate(Paint, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(Paint)");

        mCallback.onDestroy(mToken);

        synchronized (mLock) {
            mState = Paint.Status.INVALID;
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPaintCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onDestroy(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onDestroy(Paint, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
        Log.d(TAG, String.format("onStateChanged(Paint, %d -> %d)",
                oldState, newState));

        // The local listener gets oldState and newState exactly as received. mState is updated
        // only afterwards under the lock, so a getState call made while the local listener runs
        // still returns the earlier value.
        mCallback.onStateChanged(mToken, oldState, newState);

        synchronized (mLock) {
            mState = newState;
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPaintCallback cb = mCallbacks.getBroadcastItem(i);
                    // Remote clients receive the same old/new pair. A client whose call throws is
                    // logged by index and skipped.
                    cb.onStateChanged(mToken, oldState, newState);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onStateChanged(Paint, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStarted() {
        Log.d(TAG, "onStarted(Paint)");

        // Start and stop notices carry no state and leave mState untouched.
        mCallback.onStarted(mToken);

        synchronized (mLock) {
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPaintCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onStarted(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onStarted(Paint, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped(Paint)");

        mCallback.onStopped(mToken);

        synchronized (mLock) {
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPaintCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onStopped(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onStopped(Paint, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onPress(int x, int y) {
        Log.d(TAG, String.format("onPress(Paint, %d, %d)", x, y));

        // Coordinates pass through unchanged with the token prepended; no remote client hears
        // press, move or release.
        mCallback.onPress(mToken, x, y);
    }

    @Override
    public void onMove(int x, int y) {
        Log.d(TAG, String.format("onMove(Paint, %d, %d)", x, y));

        mCallback.onMove(mToken, x, y);
    }

    @Override
    public void onRelease(int x, int y) {
        Log.d(TAG, String.format("onRelease(Paint, %d, %d)", x, y));

        mCallback.onRelease(mToken, x, y);
    }

    @Override
    public void onClear() {
        Log.d(TAG, "onClear(Paint)");

        // Clear likewise reaches only the local listener and takes no lock.
        mCallback.onClear(mToken);
    }
}
