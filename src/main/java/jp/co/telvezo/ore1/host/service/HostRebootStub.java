/*
 * Relays events from a Reboot handle to one local listener and to any remote listeners registered
 * over Binder, adding this stub's token to each call. Each Reboot callback goes first to the
 * ICallback given at construction and is then broadcast to every registered IHostRebootCallback.
 * onCreate stores the handle so accept() and deny() can reach it, and onDestroy clears it again.
 * onStateChanged records the latest state for getState(), and both onCreate and onDestroy reset it
 * to -1. Every method works under mLock, so a broadcast never overlaps a registration, an accept
 * or a deny.
 */
package jp.co.telvezo.ore1.host.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.orcp1.host.Reboot;

public class HostRebootStub extends IHostReboot.Stub implements Reboot.ICallback {
    private static final String TAG = "HostRebootStub";

    /**
     * Local listener gets the same events as the remote callbacks, with this stub's token as the
     * first argument.
     */
    public interface ICallback {
        void onCreate(int token);

        void onDestroy(int token);

        void onStateChanged(int token, int prev, int next);

        void onRequested(int token, boolean autoAcceptsRemoteControlAfterReboot, int mode);

        void onReadyToReboot(int token, boolean autoAcceptsRemoteControlAfterReboot, int mode);
    }

    private final Object mLock = new Object();
    private final int mToken;
    private final ICallback mCallback;
    private final RemoteCallbackList<IHostRebootCallback> mCallbacks;
    /**
     * Stays -1 from each onCreate or onDestroy until the next onStateChanged stores its next
     * value.
     */
    private int mState = -1;
    /**
     * Non-null only between onCreate and onDestroy; while it is null, accept() and deny() return
     * false without calling into it.
     */
    private Reboot mHandle = null;

    public HostRebootStub(int token, ICallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must be not null.");
        }

        mToken = token;
        mCallback = callback;
        mCallbacks = new RemoteCallbackList<>();
    }

    @Override
    public int getState() throws RemoteException {
        synchronized (mLock) {
            return mState;
        }
    }

    @Override
    public boolean registerCallback(IHostRebootCallback callback) throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.register(callback);
        }
    }

    @Override
    public boolean unregisterCallback(IHostRebootCallback callback) throws RemoteException {
        synchronized (mLock) {
            return mCallbacks.unregister(callback);
        }
    }

    @Override
    public boolean accept() throws RemoteException {
        synchronized (mLock) {
            return null == mHandle ? false : mHandle.accept();
        }
    }

    @Override
    public boolean deny() throws RemoteException {
        synchronized (mLock) {
            return null == mHandle ? false : mHandle.deny();
        }
    }

    @Override
    public void onCreate(Reboot handle) {
        synchronized (mLock) {
            mHandle = handle;
            // A newly attached handle has reported no state yet, so any value from an earlier
            // handle is dropped.
            mState = -1;
            // Runs while mLock is held; a listener that waits for another thread to call accept()
            // or deny() on this stub would block forever.
            mCallback.onCreate(mToken);
            // beginBroadcast takes a snapshot and returns its size, and it must be paired with
            // finishBroadcast; starting a second broadcast before finishing throws
            // IllegalStateException, which mLock prevents across threads.
            final int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onCreate(mToken);
                } catch (RemoteException ex) {
                    Log.e(TAG, String.format("onCreate(Reboot, #%d) failed(%s).", i, ex.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onDestroy() {
        synchronized (mLock) {
            // Cleared before any listener runs, so an accept() or deny() made from inside a
            // listener already returns false.
            mHandle = null;
            mState = -1;
            mCallback.onDestroy(mToken);
            final int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onDestroy(mToken);
                } catch (RemoteException ex) {
                    Log.e(TAG, String.format("onDestroy(Reboot, #%d) failed(%s).", i, ex.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onStateChanged(int prev, int next) {
        synchronized (mLock) {
            mState = next;
            mCallback.onStateChanged(mToken, prev, next);
            final int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onStateChanged(mToken, prev, next);
                } catch (RemoteException ex) {
                    Log.e(TAG, String.format("onStateChanged(Reboot, #%d) failed(%s).", i, ex.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onRequested(boolean autoAcceptsRemoteControlAfterReboot, int mode) {
        synchronized (mLock) {
            // onRequested and onReadyToReboot change neither mState nor mHandle; they only relay
            // their arguments.
            mCallback.onRequested(mToken, autoAcceptsRemoteControlAfterReboot, mode);
            final int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onRequested(mToken, autoAcceptsRemoteControlAfterReboot, mode);
                } catch (RemoteException ex) {
                    Log.e(TAG, String.format("onRequested(Reboot, #%d) failed(%s).", i, ex.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void onReadyToReboot(boolean autoAcceptsRemoteControlAfterReboot, int mode) {
        synchronized (mLock) {
            mCallback.onReadyToReboot(mToken, autoAcceptsRemoteControlAfterReboot, mode);
            final int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onReadyToReboot(mToken, autoAcceptsRemoteControlAfterReboot, mode);
                } catch (RemoteException ex) {
                    Log.e(TAG, String.format("onReadyToReboot(Reboot, #%d) failed(%s).", i, ex.toString()));
                }
            }
            mCallbacks.finishBroadcast();
        }
    }
}
