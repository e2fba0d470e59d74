/*
 * Relays events from a Point.ICallback source to a local ICallback and to IHostPointCallback
 * binder clients, with the fixed token added to each call. Create, destroy, state-change, start
 * and stop go to the local listener first, outside mLock, and are then broadcast to every
 * registered remote client under mLock. Show, hide and move events are logged and handed only to
 * the local listener. getState returns mState, which onStateChanged sets to the new state and
 * onCreate and onDestroy reset to INVALID. The Point handle given to onCreate is not stored.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.orcp1.host.Point;

/**
 * {@link Point.ICallback} の実装をホストサービス用にした Stub クラスです。
 */
public class HostPointStub extends IHostPoint.Stub implements Point.ICallback {

    private static final String TAG = "HostPointStub";

    /**
     * ホストサービス向けインターフェイスです。
     */
    public interface ICallback {
        public void onCreate(int token);
        public void onDestroy(int token);
        public void onStateChanged(int token, int oldState, int newState);
        public void onStarted(int token);
        public void onStopped(int token);
        public void onShow(int token, int form, int x, int y);
        public void onHide(int token);
        public void onMove(int token, int x, int y);
    }

    /**
     * A single lock covers the state field and the callback list, and every broadcast pass holds
     * it from beginBroadcast to finishBroadcast.
     */
    private final Object mLock = new Object();
    private final int mToken; /* immutable */
    private final ICallback mCallback; /* immutable */
    private final RemoteCallbackList<IHostPointCallback> mCallbacks; /* immutable */
    /**
     * The state that onStateChanged last stored, or -1 before any and after onCreate or onDestroy.
     */
    private int mState = Point.Status.INVALID;

    /**
     * コンストラクタ
     * @param token この {@link HostPointStub} を特定するトークン値を指定します。
     * @param callback このタイプのコールバックインターフェイスを指定します。
     */
    public HostPointStub(int token, ICallback callback) {
        // The listener is mandatory because every event method calls it without a null test.
        if (null == callback) {
            throw new NullPointerException("callback must be not null.");
        }
        mToken = token;
        mCallback = callback;
        mCallbacks = new RemoteCallbackList<IHostPointCallback>();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // IHostPoint
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getState() throws RemoteException {
        synchronized (mLock) {
            // Reads under mLock so a client sees either the value before or the value after an
            // onStateChanged update.
            return mState;
        }
    }

    @Override
    public boolean registerCallback(IHostPointCallback callback) throws RemoteException {
        synchronized (mLock) {
            // Registered clients receive lifecycle, state and start/stop broadcasts; show, hide
            // and move are never broadcast to them.
            return mCallbacks.register(callback);
        }
    }

    @Override
    public boolean unregisterCallback(IHostPointCallback callback) throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.unregister(callback);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // jp.co.telvezo.orcp1.host.Point.ICallback
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Point handle) {
        Log.d(TAG, "onCreate(Point)");

        // Called before the lock, so a slow local listener does not hold up binder calls to
        // getState or registration.
        mCallback.onCreate(mToken);

        synchronized (mLock) {
            mState = Point.Status.INVALID;
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPointCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onCreate(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onCreate(Point, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(Point)");

        mCallback.onDestroy(mToken);

        synchronized (mLock) {
            // After destroy, getState reports INVALID until a later onStateChanged.
            mState = Point.Status.INVALID;
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPointCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onDestroy(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onDestroy(Point, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStateChanged(int oldState, int newState) {
        Log.d(TAG, String.format("onStateChanged(Point, %d -> %d)",
                oldState, newState));

        // The local listener sees the transition before mState changes, so during this call
        // getState still returns oldState's successor from the previous change.
        mCallback.onStateChanged(mToken, oldState, newState);

        synchronized (mLock) {
            // For a change reported as (a, b), b is stored here and both kinds of listener receive
            // the pair (a, b).
            mState = newState;
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPointCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onStateChanged(mToken, oldState, newState);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onStateChanged(Point, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStarted() {
        Log.d(TAG, "onStarted(Point)");

        // Start and stop do not modify mState; they only notify the local listener and then the
        // remote clients.
        mCallback.onStarted(mToken);

        synchronized (mLock) {
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPointCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onStarted(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onStarted(Point, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped(Point)");

        mCallback.onStopped(mToken);

        synchronized (mLock) {
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostPointCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onStopped(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onStopped(Point, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onShow(int form, int x, int y) {
        Log.d(TAG, String.format("onShow(Point, %d, %d, %d)", form, x, y));

        // form and coordinates are forwarded unchanged. No lock is taken because no shared state
        // is touched.
        mCallback.onShow(mToken, form, x, y);
    }

    @Override
    public void onHide() {
        Log.d(TAG, "onHide");

        // Hide carries only the token.
        mCallback.onHide(mToken);
    }

    @Override
    public void onMove(int x, int y) {
        Log.d(TAG, String.format("onMove(Point, %d, %d)", x, y));

        // Move goes to the local listener alone, with the coordinates unchanged.
        mCallback.onMove(mToken, x, y);
    }
}
