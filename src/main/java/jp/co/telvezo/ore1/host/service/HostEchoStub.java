/*
 * Passes echo events from an Echo.ICallback source to two kinds of listener: the in-process
 * ICallback given at construction, and any number of IHostEchoCallback binder clients registered
 * through IHostEcho. Every event carries the fixed token so that listeners can tell stubs apart.
 * Registration, unregistration and each broadcast all run under mLock, so a broadcast never
 * overlaps another broadcast or a change to the client list.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.orcp1.common.Echo;

/**
 * {@link Echo.ICallback} の実装をホストサービス向けにする Stub クラスです。
 */
public class HostEchoStub extends IHostEcho.Stub implements Echo.ICallback {

    private static final String TAG = "HostEchoStub";

    /**
     * ホストサービス用のインターフェイスです。
     */
    public interface ICallback {
        void onDone(int token, int result);
        void onEcho(int token);
    }

    /**
     * Serializes use of mCallbacks, because RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pass at a time.
     */
    private final Object mLock = new Object();
    private final int mToken; /* immutable */
    private final ICallback mCallback; /* immutable */
    private final RemoteCallbackList<IHostEchoCallback> mCallbacks; /* immutable */

    /**
     * コンストラクタ
     * @param token この {@link HostEchoStub} を特定するトークン値を指定します。
     * @param callback このタイプのコールバックインターフェイスを指定します。
     */
    public HostEchoStub(int token, ICallback callback) {
        // Rejecting null here lets onEcho and onDone call mCallback without a check.
        if (null == callback) {
            throw new NullPointerException("callback must be not null.");
        }
        mToken = token;
        mCallback = callback;
        mCallbacks = new RemoteCallbackList<IHostEchoCallback>();
    }

    @Override
    public boolean registerCallback(IHostEchoCallback callback) throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.register(callback);
        }
    }

    @Override
    public boolean unregisterCallback(IHostEchoCallback callback) throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.unregister(callback);
        }
    }

    @Override
    public void onEcho() {
        synchronized (mLock) {
            // The local listener hears first, then each registered remote client. A
            // RemoteException from one client is logged with its index and the loop moves on to
            // the next, so finishBroadcast is still reached.
            mCallback.onEcho(mToken);
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostEchoCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onEcho(mToken);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onEcho(Echo, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onDone(int result) {
        synchronized (mLock) {
            // Same order as onEcho: the local listener gets the token and result before any remote
            // client does.
            mCallback.onDone(mToken, result);
            int i = 0;
            int len = mCallbacks.beginBroadcast();
            for (i = 0; i < len; ++i) {
                try {
                    IHostEchoCallback cb = mCallbacks.getBroadcastItem(i);
                    cb.onDone(mToken, result);
                } catch (RemoteException e) {
                    Log.e(TAG,
                            String.format("onDone(Echo, #%d) failed(%s).", i, e.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }
}
