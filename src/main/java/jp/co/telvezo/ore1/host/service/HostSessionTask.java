/*
 * Runs one Host engine session on its own thread and exposes it over Binder as IHostSession. run()
 * notifies onCreate, builds the engine, then loops: it applies any pending shutdown request, steps
 * the engine with the stopwatch's lap value, and asks the callback whether to continue. When
 * either the engine or the callback stops the loop, it closes the engine and notifies onDestroy.
 * shutdown() only sets a flag under mLock, so engine.shutdown() is called on the run thread, at
 * most once. State and listener calls go to the session stub held by the builder.
 */
package jp.co.telvezo.ore1.host.service;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import jp.co.telvezo.base.StopWatch;
import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Textchat;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.orsip1.SessionDesc;

public class HostSessionTask extends IHostSession.Stub implements Runnable {
    private static final String TAG = "HostSessionTask";

    public interface ICallback {
        void onCreate(int token);

        void onDestroy(int token);

        boolean onProgress(int token);
    }

    private final Object mLock = new Object();
    private final HostSessionTaskBuilder mBuilder;
    private final ICallback mCallback;
    /**
     * Set once run() has passed a request to the engine; with mShutdownRequested, it makes every
     * later shutdown() call return false.
     */
    private boolean mHasShutdowned = false;
    private boolean mShutdownRequested = false;

    public HostSessionTask(HostSessionTaskBuilder builder, ICallback callback) {
        if (builder == null) {
            throw new NullPointerException("builder must be not null.");
        }
        if (callback == null) {
            throw new NullPointerException("callback must be not null.");
        }

        mBuilder = builder;
        mCallback = callback;
    }

    /**
     * Applies the same optional features that HostSessionManagerStub.setupBuilder applies, taking
     * the callbacks and params directly and applying the same null checks.
     */
    public HostSessionTask(Context context,
                           IOdaContext odaContext,
                           int token,
                           SessionDesc dsc,
                           ICallback callback,
                           HostSessionStub.ICallback sessionCallback,
                           HostInputStub.ICallback inputCallback,
                           WindowManager windowManager,
                           HostPaintStub.ICallback paintCallback,
                           HostPointStub.ICallback pointCallback,
                           Textchat.TextchatParam textchatParam,
                           HostTextchatStub.ICallback textchatCallback,
                           Echo.EchoParam echoParam,
                           HostEchoStub.ICallback echoCallback,
                           boolean touchIsEnabled,
                           SysInfo.IProvider sysInfoProvider,
                           HostSysInfoStub.ICallback sysInfoCallback) {
        this(new HostSessionTaskBuilder(token, dsc, context, odaContext, sessionCallback),
                callback);

        if (inputCallback != null) {
            mBuilder.enableInput(inputCallback, new Input.Param(false, touchIsEnabled));
        }

        if (paintCallback != null) {
            mBuilder.enablePaint(paintCallback);
        }

        if (pointCallback != null) {
            mBuilder.enablePoint(pointCallback);
        }

        if (textchatParam != null && textchatCallback != null) {
            mBuilder.enableTextchat(textchatCallback, textchatParam);
        }

        if (echoParam != null && echoCallback != null) {
            mBuilder.enableEcho(echoCallback, echoParam);
        }

        if (sysInfoProvider != null && sysInfoCallback != null) {
            mBuilder.enableSysInfo(sysInfoCallback, sysInfoProvider);
        }
    }

    @Override
    public void run() {
        final int token = mBuilder.getToken();
        mCallback.onCreate(token);
        {
            // The engine is built on the run thread, not in a constructor, so building happens
            // only once the thread has started.
            Host engine = mBuilder.build();

            // Runs the engine until progress() ends or the callback stops the loop.
            for (StopWatch sw = new StopWatch();; ) {
                synchronized (mLock) {
                    // The loop keeps stepping after engine.shutdown(), and it ends only when
                    // progress() or the callback returns false.
                    if (mShutdownRequested) {
                        mShutdownRequested = false;
                        mHasShutdowned = true;
                        engine.shutdown();
                    }
                }
                // The stopwatch's lap value is narrowed to int before it is passed to progress().
                if (!engine.progress((int)sw.lap())) {
                    Log.e(TAG, "progress() finished.");
                    break;
                }
                // With the manager's handler, this sleeps for the configured interval and returns
                // false only when the sleep is interrupted.
                if (!mCallback.onProgress(token)) {
                    break;
                }
            }
            // Reached on both exits from the loop, so the engine is always closed before
            // onDestroy.
            engine.close();
        }
        // The manager removes the token here, so until the engine is closed its get(token) still
        // returns this task.
        mCallback.onDestroy(token);
    }

    @Override
    public int getState() throws RemoteException {
        return mBuilder.getSession().getState();
    }

    @Override
    public boolean registerCallback(IHostSessionCallback callback) throws RemoteException {
        return mBuilder.getSession().registerCallback(callback);
    }

    @Override
    public boolean unregisterCallback(IHostSessionCallback callback) throws RemoteException {
        return mBuilder.getSession().unregisterCallback(callback);
    }

    // API
    @Override
    public boolean shutdown() throws RemoteException {
        // Only the first request returns true: a second call returns false while it is pending,
        // and every call returns false after run() has applied it.
        synchronized (mLock) {
            if (mHasShutdowned || mShutdownRequested) {
                return false;
            }
            mShutdownRequested = true;
            return true;
        }
    }

    // API
    @Override
    public IHostInput getInput() throws RemoteException {
        return mBuilder.getInput();
    }

    @Override
    public IHostReboot getReboot() throws RemoteException {
        return mBuilder.getReboot();
    }

    @Override
    public IHostTextchat getTextchat() throws RemoteException {
        return mBuilder.getTextchat();
    }
}
