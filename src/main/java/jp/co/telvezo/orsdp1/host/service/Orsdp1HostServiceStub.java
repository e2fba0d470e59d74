/*
 * Keeps a token-keyed table of host sessions for remote clients. open() builds a session task from
 * the config and the stored user data and files it under the token, get() looks it up, and
 * cancel() and close() fan out to every session. A session leaves the table only through
 * mTaskCallback, which the session's worker calls when its loop ends, so a token can be opened
 * again once its session has finished. All access to the table goes through mLock, which binder
 * threads and those workers share.
 */
package jp.co.telvezo.orsdp1.host.service;

import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

import jp.co.telvezo.base.http.IHttpClientImplCreator;
import jp.co.telvezo.orsdp1.host.Orsdp1DeviceType;
import jp.co.telvezo.orsdp1.host.Orsdp1HostReserveParam;

public class Orsdp1HostServiceStub extends IOrsdp1HostService.Stub {
	private static final String TAG = Orsdp1HostServiceStub.class.getSimpleName();
	private final Object mLock = new Object();
	private final IHttpClientImplCreator mHttpClientImplCreator;
	private final IReserveParamBaseImpl mReserveParamBaseImpl;
	/**
	 * Maps each token to its session, with at most one session per token.
	 */
	private final SparseArray<IOrsdp1HostSession> mTasks = new SparseArray<>();
	/**
	 * This runs on a session's worker thread, so it takes mLock just as the binder methods do.
	 */
	private final Orsdp1HostSessionTask.ICallback mTaskCallback = new Orsdp1HostSessionTask.ICallback() {
		@Override
		public void onClosed(Orsdp1HostSessionTask sender) {
			synchronized (mLock) {
				// i is -1 when an earlier run of the same session already removed it.
				int i = mTasks.indexOfValue(sender);
				// SparseArray matches values by identity, and k is the token that the sender was
				// filed under.
				int k = (i < 0) ? -1 : mTasks.keyAt(i);
				IOrsdp1HostSession task = (i < 0) ? null : mTasks.get(k);
				if (task == null) {
					Log.d(TAG, String.format("delete task(index: %d, key: %d) failed.", i, k));
				} else {
					mTasks.delete(k);
					Log.d(TAG, String.format("delete task(index: %d, key: %d) succeeded.", i, k));
				}
			}
		}
	};

	public Orsdp1HostServiceStub(IHttpClientImplCreator httpClientImplCreator, IReserveParamBaseImpl reserveParamBaseImpl) {
		if (httpClientImplCreator == null) {
			throw new IllegalArgumentException("httpClientImplCreator is null.");
		}
		if (reserveParamBaseImpl == null) {
			throw new IllegalArgumentException("reserveParamBaseImpl is null.");
		}
		mHttpClientImplCreator = httpClientImplCreator;
		mReserveParamBaseImpl = reserveParamBaseImpl;
	}

	@Override
	public IOrsdp1HostSession get(int token) throws RemoteException {
		synchronized (mLock) {
			return mTasks.get(token);
		}
	}

	@Override
	public IOrsdp1HostSession open(int token, final Orsdp1HostConfig config) throws RemoteException {
		synchronized (mLock) {
			// The caller gets null rather than the existing session; get() still returns that
			// session.
			if (mTasks.get(token) != null) {
				// already created.
				return null;
			}

			IOrsdp1HostSession instance = this.createTask(config);
			// The session is filed but not started, and the entry stays until a worker for it runs
			// and ends.
			mTasks.put(token, instance);
			return instance;
		}
	}

	@Override
	public void cancel() throws RemoteException {
		synchronized (mLock) {
			for (int i = 0; i < mTasks.size(); i++) {
				IOrsdp1HostSession task = mTasks.valueAt(i);
				try {
					// Holding mLock here cannot deadlock, because a session's cancel only sets a
					// flag under its own lock.
					task.cancel();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void close() throws RemoteException {
		// Each close waits for its worker, whose onClosed takes mLock, so they run outside it.
		final ArrayList<IOrsdp1HostSession> tasks = new ArrayList<>();
		synchronized (mLock) {
			for (int i = 0; i < mTasks.size(); i++) {
				tasks.add(mTasks.valueAt(i));
			}
		}
		for (IOrsdp1HostSession task : tasks) {
			try {
				task.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private Orsdp1HostSessionTask createTask(final Orsdp1HostConfig config) {
		Orsdp1HostReserveParam.Builder builder = new Orsdp1HostReserveParam.Builder(
				mReserveParamBaseImpl.getUserId(),
				mReserveParamBaseImpl.getOsName(),
				Orsdp1DeviceType.ANDROID,
				true);
		// A receipt number takes precedence: when both are set, only the receipt number goes into
		// the param and companyCode is ignored.
		if (config.receiptNumber != null) {
			builder.setReceiptNumber(config.receiptNumber);
		} else {
			builder.setCompanyCode(config.companyCode);
		}

		return new Orsdp1HostSessionTask(config, builder.create(), mHttpClientImplCreator, mTaskCallback);
	}
}
