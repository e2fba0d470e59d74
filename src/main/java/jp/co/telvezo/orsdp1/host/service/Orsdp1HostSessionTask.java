/*
 * Runs one session on a worker thread that start() launches. The worker creates an engine and
 * polls its progress, while binder calls only set flags under mLock, and the loop picks those
 * flags up about every 100 ms. Engine events are broadcast to the registered remote callbacks. A
 * reserve result that arrives with no listener is kept until a client registers and asks for it.
 * When the loop exits, the worker tells its owner through ICallback, broadcasts onClosed, clears
 * mThread and then closes the engine, while close() blocks until that worker has finished.
 */
package jp.co.telvezo.orsdp1.host.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.base.StopWatch;
import jp.co.telvezo.base.http.HttpClient;
import jp.co.telvezo.base.http.IHttpClientImplCreator;
import jp.co.telvezo.orsdp1.host.Orsdp1HostEngine;
import jp.co.telvezo.orsdp1.host.Orsdp1HostReserveParam;
import jp.co.telvezo.orsdp1.host.Orsdp1HostReserveResult;
import jp.co.telvezo.orsdp1.host.Orsdp1HostResolveResult;
import jp.co.telvezo.orsdp1.host.Orsdp1Version;

public class Orsdp1HostSessionTask extends IOrsdp1HostSession.Stub {
	private static final String TAG = Orsdp1HostSessionTask.class.getSimpleName();
	private final Object mLock = new Object();
	private final Orsdp1HostConfig mConfig;
	private final Orsdp1HostReserveParam mReserveParam;
	private final IHttpClientImplCreator mHttpClientImplCreator;
	private final ICallback mCallback;
	/**
	 * RemoteCallbackList tracks the remote clients and drops any whose binder process dies.
	 */
	private final RemoteCallbackList<IOrsdp1HostSessionCallback> mCallbacks;

	/**
	 * This is non-null from start() until the worker's finally block, and it serves as the running
	 * state for close, cancel and accept. Once it is null again, start() can launch a fresh
	 * worker.
	 */
	private Thread mThread = null;
	/**
	 * These three flags are set by binder threads and consumed by onProgress on the worker, one
	 * per tick.
	 */
	private boolean mClosedRequested = false;
	private boolean mCancelRequested = false;
	private boolean mAcceptRequested = false;
	/**
	 * Only the latest unclaimed reserve result is held, so a newer one overwrites an older one.
	 */
	private Orsdp1HostReserveResult mPendingReserveResult = null;

	public Orsdp1HostSessionTask(Orsdp1HostConfig config, Orsdp1HostReserveParam reserveParam,
								 IHttpClientImplCreator httpClientImplCreator, ICallback callback) {
		if (config == null) {
			throw new IllegalArgumentException("config is null.");
		}
		if (reserveParam == null) {
			throw new IllegalArgumentException("reserveParamBaseImpl is null.");
		}
		if (httpClientImplCreator == null) {
			throw new IllegalArgumentException("httpClientImplCreator is null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback is null.");
		}
		mConfig = config;
		mReserveParam = reserveParam;
		mHttpClientImplCreator = httpClientImplCreator;
		mCallback = callback;
		mCallbacks = new RemoteCallbackList<>();
	}

	@Override
	public boolean registerCallback(IOrsdp1HostSessionCallback callback, boolean needsPendingCallback) throws RemoteException {
		synchronized (mLock) {
			boolean ret = mCallbacks.register(callback);
			// The result is delivered once, and only when registration succeeded and the caller
			// asked for it. Clearing it afterwards keeps later registrants from receiving it
			// again.
			if (ret && needsPendingCallback && mPendingReserveResult != null) {
				Log.d(TAG, "invoke pending onReserve...");
				callback.onReserve(mPendingReserveResult);
				mPendingReserveResult = null;
			}
			return ret;
		}
	}

	@Override
	public boolean unregisterCallback(IOrsdp1HostSessionCallback callback) throws RemoteException {
		synchronized (mLock) {
			return mCallbacks.unregister(callback);
		}
	}

	@Override
	public boolean start() throws RemoteException {
		synchronized (mLock) {
			if (mThread != null) {
				// already started.
				Log.w(TAG, "already started.");
				return false;
			}

			mThread = new Thread(mTask);
			mThread.start();
			return true;
		}
	}

	@Override
	public boolean close() throws RemoteException {
		final Thread thread;
		synchronized (mLock) {
			if (mThread == null) {
				// already finished.
				Log.w(TAG, "already closed.");
				return false;
			}

			// kill() unregisters every client, so the worker's final onClosed broadcast reaches no
			// one after an explicit close.
			mCallbacks.kill();
			mClosedRequested = true;
			thread = mThread;
		}
		try {
			// Blocks the caller until the worker leaves its loop; the lock is free meanwhile,
			// since the worker takes it to see the request.
			thread.join();
		} catch (InterruptedException e) {
			// If the caller is interrupted, this still returns true without waiting for the
			// worker.
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean cancel() throws RemoteException {
		synchronized (mLock) {
			if (mThread == null) {
				// already closed.
				Log.w(TAG, "already closed.");
				return false;
			}

			// The engine is cancelled on the next tick, unless a close request is pending, which
			// takes priority and ends the loop first.
			mCancelRequested = true;
			return true;
		}
	}

	@Override
	public boolean setReserveParam(int intervalMillis, int retryCount) throws RemoteException {
		// Not supported.
		return false;
	}

	@Override
	public boolean setResolveParam(int intervalMillis, int retryCount) throws RemoteException {
		// Not supported.
		return false;
	}

	@Override
	public boolean setAcceptParam(int intervalMillis, int retryCount) throws RemoteException {
		// Not supported.
		return false;
	}

	@Override
	public boolean retry() throws RemoteException {
		// Not supported.
		return false;
	}

	@Override
	public boolean setAutoAcceptEnabled(boolean enabled) throws RemoteException {
		// Not supported.
		return false;
	}

	@Override
	public boolean accept() throws RemoteException {
		synchronized (mLock) {
			if (mThread == null) {
				// not ready.
				Log.w(TAG, "not ready.");
				return false;
			}

			// The engine accepts on a later tick, after any pending close or cancel has been
			// handled.
			mAcceptRequested = true;
			return true;
		}
	}

	/**
	 * The owner is notified from the worker thread when the session's loop has ended.
	 */
	public interface ICallback {
		void onClosed(Orsdp1HostSessionTask sender);
	}

	private final Runnable mTask = new Runnable() {
		@Override
		public void run() {
			// Each run gets its own engine and a new HttpClient built by the creator.
			Orsdp1HostEngine engine = Orsdp1HostEngine.createEngine(new HttpClient(mHttpClientImplCreator.create()),
					mConfig.baseUrl,
					new Orsdp1Version(1, 7, 0, 0),
					mReserveParam,
					mEngineCallback);
			engine.setProxyServer(mConfig.proxyHostname, mConfig.proxyPort);
			try {
				StopWatch sw = new StopWatch();
				// The lap time is cast to int for progress. The loop continues while the engine
				// reports progress and onProgress does not ask it to stop.
				while (engine.progress((int)sw.lap())) {
					if (onProgress(engine) == false) {
						break;
					}
				}
			} finally {
				// The order matters here. The owner drops this session first, then clients hear
				// onClosed, and only then is mThread cleared, so close() returns false from then
				// on.
				mCallback.onClosed(Orsdp1HostSessionTask.this);
				walkCallback(new IWalkCallback() {
					@Override
					public void onWalk(IOrsdp1HostSessionCallback callback) {
						try {
							callback.onClosed();
						} catch (RemoteException e) {
							Log.e(TAG, String.format("onClosed() failed(%s).", e.toString()));
						}
					}
				});
				synchronized (mLock) {
					mThread = null;
				}
			}
			// This is reached only when the loop exits normally, after the finally block has
			// already run.
			engine.close();
		}
	};

	private boolean onProgress(Orsdp1HostEngine engine) {
		try {
			// The 100 ms sleep sets the polling period, and an interrupt here ends the loop.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
			return false;
		}

		boolean ret = true;
		synchronized (mLock) {
			// Only one request is handled per tick, with close ahead of cancel and cancel ahead of
			// accept. For example, if cancel and accept are both set, the engine cancels on this
			// tick and accepts about 100 ms later.
			if (mClosedRequested) {
				// break the loop.
				mClosedRequested = false;
				ret = false;
			} else if (mCancelRequested) {
				mCancelRequested = false;
				engine.cancel();
			} else if (mAcceptRequested) {
				mAcceptRequested = false;
				engine.accept();
			}
		}
		return ret;
	}

	private interface IWalkCallback {
		void onWalk(IOrsdp1HostSessionCallback callback);
	}

	/**
	 * It returns whether any client was present. Holding mLock keeps broadcasts from overlapping,
	 * which RemoteCallbackList does not allow, and serializes them with register and unregister.
	 */
	private boolean walkCallback(IWalkCallback callback) {
		synchronized (mLock) {
			int ncallbacks = mCallbacks.beginBroadcast();
			for (int i = 0; i < ncallbacks; i++) {
				callback.onWalk(mCallbacks.getBroadcastItem(i));
			}
			mCallbacks.finishBroadcast();
			return 0 < ncallbacks;
		}
	}

	/**
	 * This forwards each engine event to every client. A RemoteException is caught per client, so
	 * one failing client does not stop delivery to the rest.
	 */
	private final Orsdp1HostEngine.ICallback mEngineCallback = new Orsdp1HostEngine.ICallback() {
		@Override
		public void onCreate() {}

		@Override
		public void onDestroy() {}

		@Override
		public void onStateChanged(final int prev, final int next) {
			walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onStateChanged(prev, next);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onStateChanged() failed(%s).", e.toString()));
					}
				}
			});
		}

		@Override
		public void onReserve(final Orsdp1HostReserveResult result) {
			// When walkCallback finds zero clients, the result is stored for registerCallback to
			// deliver later.
			if (!walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onReserve(result);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onReserve() failed(%s).", e.toString()));
					}
				}
			})) {
				// if no registered callback, persist it.
				synchronized (mLock) {
					mPendingReserveResult = result;
				}
			}
		}

		@Override
		public void onNeedAccept(final String peerName) {
			walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onNeedAccept(peerName);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onNeedAccept() failed(%s).", e.toString()));
					}
				}
			});
		}

		@Override
		public void onResolve(final Orsdp1HostResolveResult result) {
			walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onResolve(result);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onResolve() failed(%s).", e.toString()));
					}
				}
			});
		}

		@Override
		public void onRevoke(final int errorCode, final int httpStatusCode, final int serverErrorCode) {
			// Each failure-type event logs its error, HTTP status and server codes before
			// broadcasting them unchanged.
			Log.d(TAG, String.format("onRevoke(%d, %d, %d)", errorCode, httpStatusCode, serverErrorCode));
			walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onRevoke(errorCode, httpStatusCode, serverErrorCode);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onRevoke() failed(%s).", e.toString()));
					}
				}
			});
		}

		@Override
		public void onCancel(final int errorCode, final int httpStatusCode, final int serverErrorCode) {
			Log.d(TAG, String.format("onCancel(%d, %d, %d)", errorCode, httpStatusCode, serverErrorCode));
			walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onCancel(errorCode, httpStatusCode, serverErrorCode);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onCancel() failed(%s).", e.toString()));
					}
				}
			});
		}

		@Override
		public void onResolveFailed(final int errorCode, final int httpStatusCode, final int serverErrorCode) {
			Log.d(TAG, String.format("onResolveFailed(%d, %d, %d)", errorCode, httpStatusCode, serverErrorCode));
			walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onResolveFailed(errorCode, httpStatusCode, serverErrorCode);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onResolveFailed() failed(%s).", e.toString()));
					}
				}
			});
		}

		@Override
		public void onReserveFailed(final int errorCode, final int httpStatusCode, final int serverErrorCode) {
			Log.d(TAG, String.format("onReserveFailed(%d, %d, %d)", errorCode, httpStatusCode, serverErrorCode));
			walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onReserveFailed(errorCode, httpStatusCode, serverErrorCode);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onReserveFailed() failed(%s).", e.toString()));
					}
				}
			});
		}

		@Override
		public void onAcceptFailed(final int errorCode, final int httpStatusCode, final int serverErrorCode) {
			Log.d(TAG, String.format("onAcceptFailed(%d, %d, %d)", errorCode, httpStatusCode, serverErrorCode));
			walkCallback(new IWalkCallback() {
				@Override
				public void onWalk(IOrsdp1HostSessionCallback scb) {
					try {
						scb.onAcceptFailed(errorCode, httpStatusCode, serverErrorCode);
					} catch (RemoteException e) {
						Log.e(TAG, String.format("onAcceptFailed() failed(%s).", e.toString()));
					}
				}
			});
		}
	};
}
