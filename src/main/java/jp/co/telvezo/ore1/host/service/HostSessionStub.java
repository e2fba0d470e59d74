/*
 * Relays session events from a Host engine to remote IHostSessionCallback listeners and then to
 * one local ICallback, adding this stub's token to each call. Unlike HostRebootStub, it notifies
 * the remote listeners before the local one. The state follows onStateChanged and is reset to
 * INVALID by onCreate and onDestroy. Every method is synchronized on the instance, so broadcasts
 * never overlap, and register or unregister calls wait for any broadcast in progress.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseIntArray;

import jp.co.telvezo.base.TlvEngine;
import jp.co.telvezo.ore1.host.Host;

public class HostSessionStub implements Host.ICallback {
    private static final String TAG = "HostSessionStub";

    /**
     * Local listener gets each event after every remote listener, with this stub's token as the
     * first argument.
     */
    public interface ICallback {
        void onCreate(int token);

        void onDestroy(int token);

        void onStateChanged(int token, int prev, int next);

        void onScheme(int token, int scheme);

        void onUpdateChunkThroughput(int token, int sumMillis, int sumBytes, int lastMillis, int lastBytes);

        void onSetupDesktopDefaultUint32Params(SparseIntArray params);
    }

    private final int mToken;
    private final ICallback mCallback;
    private final RemoteCallbackList<IHostSessionCallback> mCallbacks;
    /**
     * INVALID means no state has been reported since the last onCreate or onDestroy.
     */
    private int mState = TlvEngine.Status.INVALID;

    public HostSessionStub(int token, ICallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must be not null.");
        }

        mToken = token;
        mCallback = callback;
        mCallbacks = new RemoteCallbackList<>();
    }

    /**
     * Synchronized so that a Binder thread reads the value written by the engine thread.
     */
    public synchronized int getState() {
        return mState;
    }

    public synchronized boolean registerCallback(IHostSessionCallback callback) {
        return mCallbacks.register(callback);
    }

    public synchronized boolean unregisterCallback(IHostSessionCallback callback) {
        return mCallbacks.unregister(callback);
    }

    @Override
    public synchronized void onCreate() {
        mState = TlvEngine.Status.INVALID;

        // The snapshot from beginBroadcast must be closed by finishBroadcast before another
        // broadcast can start; the instance monitor keeps two broadcasts from overlapping.
        final int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onCreate(mToken);
            } catch (RemoteException ex) {
                Log.e(TAG, String.format("onCreate(#%d) failed(%s).", i, ex.toString()));
            }
        }
        mCallbacks.finishBroadcast();

        // Called after finishBroadcast, so this listener runs outside the broadcast but still
        // holds this stub's monitor.
        mCallback.onCreate(mToken);
    }

    @Override
    public synchronized void onDestroy() {
        mState = TlvEngine.Status.INVALID;

        final int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onDestroy(mToken);
            } catch (RemoteException ex) {
                Log.e(TAG, String.format("onDestroy(#%d) failed(%s).", i, ex.toString()));
            }
        }
        mCallbacks.finishBroadcast();

        mCallback.onDestroy(mToken);
    }

    @Override
    public synchronized void onStateChanged(int prev, int next) {
        // Only this method moves mState off INVALID; onScheme and onUpdateChunkThroughput leave
        // the state unchanged.
        mState = next;

        final int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onStateChanged(mToken, prev, next);
            } catch (RemoteException ex) {
                Log.e(TAG, String.format("onStateChanged(#%d) failed(%s).", i, ex.toString()));
            }
        }
        mCallbacks.finishBroadcast();

        mCallback.onStateChanged(mToken, prev, next);
    }

    @Override
    public synchronized void onScheme(int scheme) {
        final int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onScheme(mToken, scheme);
            } catch (RemoteException ex) {
                Log.e(TAG, String.format("onScheme(#%d) failed(%s).", i, ex.toString()));
            }
        }
        mCallbacks.finishBroadcast();

        mCallback.onScheme(mToken, scheme);
    }

    @Override
    public synchronized void onUpdateChunkThroughput(int sumMillis, int sumBytes, int lastMillis, int lastBytes) {
        final int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onUpdateChunkThroughput(mToken, sumMillis, sumBytes, lastMillis, lastBytes);
            } catch (RemoteException ex) {
                Log.e(TAG, String.format("onUpdateChunkThroughput(#%d) failed(%s).", i, ex.toString()));
            }
        }
        mCallbacks.finishBroadcast();

        mCallback.onUpdateChunkThroughput(mToken, sumMillis, sumBytes, lastMillis, lastBytes);
    }
}
