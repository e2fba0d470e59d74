/*
 * Keeps one HostSessionTask per integer token and runs each task on its own thread. start()
 * refuses a token that is already in the map, asks the builder manager for a builder, adds
 * optional features when the callback is the full ICallback, then stores and starts the task. The
 * shared handler removes a task when its run loop ends, which frees its token for reuse. Between
 * engine steps each task calls onProgress, which sleeps for the configured interval. shutdown()
 * only passes a request to each live task, and removal happens later on the task threads.
 */
package jp.co.telvezo.ore1.host.service;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Textchat;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.orsip1.SessionDesc;

public class HostSessionManagerStub extends IHostSessionManager.Stub {
    private static final String TAG = "HostSessionManagerStub";

    /**
     * With only this base interface, sessions start without any optional feature, because
     * setupBuilder adds features only when the callback is an ICallback.
     */
    public interface ICallbackBase {
        IOdaContext[] createOdaContext();
    }

    /**
     * Each factory may return null to leave its feature out; textchat, echo and sysinfo are
     * enabled only when both their callback and their param or provider are non-null.
     */
    public interface ICallback extends ICallbackBase {
        HostSessionStub.ICallback onCreateSessionStub();
        HostInputStub.ICallback onCreateInputStub();
        HostPaintStub.ICallback onCreatePaintStub();
        HostPointStub.ICallback onCreatePointStub();
        HostTextchatStub.ICallback onCreateTextchatStub();
        Textchat.TextchatParam onCreateTextchatParam();
        HostEchoStub.ICallback onCreateEchoStub();
        Echo.EchoParam onCreateEchoParam();
        HostSysInfoStub.ICallback onCreateSysInfoStub();
        SysInfo.IProvider onCreateSysInfoProvider();
    }

    private final Object mLock = new Object();
    private final HostSessionTaskBuilderManager mBuilder;
    private final ICallbackBase mCallback;
    /**
     * Keyed by token and guarded by mLock; start() adds entries on Binder threads, and onDestroy
     * removes them on the task threads.
     */
    private final SparseArray<HostSessionTask> mTasks = new SparseArray<>();
    private final long mProgressIntervalMillis;
    /**
     * One handler is shared by all tasks, so its methods are called on the tasks' own threads.
     */
    private final HostSessionTask.ICallback mSessionHandler = new HostSessionTask.ICallback() {
        @Override
        public void onCreate(int token) {

        }

        @Override
        public void onDestroy(int token) {
            // Taken under mLock because get(), start() and shutdown() read the map from other
            // threads.
            synchronized (mLock) {
                mTasks.remove(token);
            }
        }

        @Override
        public boolean onProgress(int token) {
            // Returning false ends the task's loop, and in this handler that happens only when the
            // sleep is interrupted.
            boolean ret = true;
            try {
                // Paces every task: with an interval of 20 ms, a task steps its engine at most
                // about 50 times per second, and fewer when a step takes time.
                Thread.sleep(mProgressIntervalMillis);
            } catch (InterruptedException ex) {
                Log.e(TAG, "Thread.sleep() failed.", ex);
                ret = false;
            }
            return ret;
        }
    };


    public HostSessionManagerStub(HostSessionTaskBuilderManager builder,
                                  ICallbackBase callback,
                                  long progressIntervalMillis) {
        if (builder == null) {
            throw new NullPointerException("builder must be not null.");
        }
        if (callback == null) {
            throw new NullPointerException("callback must be not null.");
        }
        // Zero and negative intervals are rejected, so every onProgress call sleeps for some time.
        if (progressIntervalMillis <= 0) {
            throw new IllegalArgumentException("progressIntervalMillis must be greater than 0.");
        }

        mBuilder = builder;
        mCallback = callback;
        mProgressIntervalMillis = progressIntervalMillis;
    }


    public HostSessionManagerStub(Context context,
                                  ICallback callback,
                                  WindowManager windowManager,
                                  long progressIntervalMillis) {
        // createOdaContext and onCreateSessionStub are called once here, at construction, and not
        // once per session; a null callback throws NullPointerException here, before the other
        // constructor's check.
        this(new HostSessionTaskBuilderManager(context,
                                               callback.createOdaContext(),
                                               callback.onCreateSessionStub()),
                callback,
                progressIntervalMillis);
    }


    @Override
    public IHostSession get(int token) throws RemoteException {
        synchronized (mLock) {
            // Returns null for a token with no task, including once that task's run loop has
            // ended.
            return mTasks.get(token);
        }
    }

    @Override
    public IHostSession start(int token, SessionDesc dsc, boolean touchIsEnabled) throws RemoteException {
        synchronized (mLock) {
            HostSessionTask session = mTasks.get(token);
            // Null tells the caller the token is busy; the running task is not returned.
            if (session != null) {
                return null;
            }

            HostSessionTaskBuilder builder = mBuilder.build(token, dsc);
            setupBuilder(builder, touchIsEnabled);

            // mLock is held until this method returns, so the task's onDestroy cannot remove the
            // entry before it is added.
            mTasks.put(token, (session = new HostSessionTask(builder, mSessionHandler)));
            new Thread(session).start();

            return session;
        }
    }

    private void setupBuilder(HostSessionTaskBuilder builder, boolean touchIsEnabled) {
        // Only an ICallback has the feature factories; with a plain ICallbackBase the builder is
        // left unchanged.
        if (mCallback instanceof ICallback) {
            setupBuilder(builder, touchIsEnabled, (ICallback)mCallback);
        }
    }

    private void setupBuilder(HostSessionTaskBuilder builder, boolean touchIsEnabled, ICallback callback) {
        HostInputStub.ICallback inputCallback = callback.onCreateInputStub();
        if (inputCallback != null) {
            // The first Input.Param argument is always false here; only the second comes from the
            // caller's touchIsEnabled.
            builder.enableInput(inputCallback, new Input.Param(false, touchIsEnabled));
        }

        HostPaintStub.ICallback paintCallback = callback.onCreatePaintStub();
        if (paintCallback != null) {
            builder.enablePaint(paintCallback);
        }

        HostPointStub.ICallback pointCallback = callback.onCreatePointStub();
        if (pointCallback != null) {
            builder.enablePoint(pointCallback);
        }

        HostTextchatStub.ICallback textchatCallback = callback.onCreateTextchatStub();
        Textchat.TextchatParam textchatParam = callback.onCreateTextchatParam();
        if (textchatCallback != null && textchatParam != null) {
            builder.enableTextchat(textchatCallback, textchatParam);
        }

        HostEchoStub.ICallback echoCallback = callback.onCreateEchoStub();
        Echo.EchoParam echoParam = callback.onCreateEchoParam();
        if (echoCallback != null && echoParam != null) {
            builder.enableEcho(echoCallback, echoParam);
        }

        HostSysInfoStub.ICallback sysInfoCallback = callback.onCreateSysInfoStub();
        SysInfo.IProvider sysInfoProvider = callback.onCreateSysInfoProvider();
        if (sysInfoCallback != null && sysInfoProvider != null) {
            builder.enableSysInfo(sysInfoCallback, sysInfoProvider);
        }
    }


    @Override
    public void shutdown() throws RemoteException {
        synchronized (mLock) {
            // The loop holds mLock, and the tasks' onDestroy waits on that lock, so the map cannot
            // shrink during the loop; a false return for a repeated request is ignored.
            for (int i = 0; i < mTasks.size(); ++i) {
                HostSessionTask session = mTasks.valueAt(i);
                try {
                    session.shutdown();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() throws RemoteException {

    }
}
