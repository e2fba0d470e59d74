/*
 * Binds to one service, optionally starting it, and tracks the connection state under mServiceLock
 * so any thread can query it. A bind sets mStartingService until the framework's connect or
 * disconnect callback arrives. That callback stores the binder and starts the service if
 * startService asked for it. It also passes the event to the optional ICallback and wakes threads
 * blocked in waitForServiceStarted. Unbinding clears all state and also wakes waiters. A second
 * bind while one is pending is refused.
 */
package jp.co.telvezo.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ServiceClient {

	private static final String TAG = "ServiceClient";

	private final Object mServiceLock = new Object();

	private final ICallback mCallback;

	private final Context mContext;

	private final Intent mServiceIntent;

	private IBinder mService = null;

	/**
	 * Set on each bind request; onServiceConnected reads it to decide whether to call
	 * startService.
	 */
	private boolean mStartServiceAfterBinded = false;

	/**
	 * True from a successful bindService call until a connect, a disconnect or an unbind.
	 */
	private boolean mStartingService = false;

	/**
	 * True after the framework reported a disconnect; cleared by the next bind or by unbind.
	 */
	private boolean mServiceDisconnected = false;

	/**
	 * callback may be null, in which case connection events are only recorded.
	 */
	public ServiceClient(Context context, Class<?> serviceClass,
			ICallback callback) {
		if (context == null)
			throw new NullPointerException("context must be not null.");
		if (serviceClass == null)
			throw new NullPointerException("serviceClass must be not null.");

		mContext = context;
		mServiceIntent = new Intent(context, serviceClass);
		mCallback = callback;
	}

	public ServiceClient(Context context, ICallback callback,
			String packageName, String serviceClassName) {
		if (context == null)
			throw new NullPointerException("context must be not null.");
		if (packageName == null)
			throw new NullPointerException("packageName must be not null.");
		if (serviceClassName == null)
			throw new NullPointerException("serviceClassName must be not null.");

		mContext = context;
		mServiceIntent = new Intent();
		mServiceIntent.setClassName(packageName, serviceClassName);
		mCallback = callback;
	}

	public ServiceClient(Context context, Class<?> serviceClass) {
		this(context, serviceClass, null);
	}

	public ServiceClient(Context context,
			String packageName, String serviceClassName) {
		this(context, null, packageName, serviceClassName);
	}

	/**
	 * Null before a connect, after a disconnect and after unbind.
	 */
	public IBinder getService() {
		synchronized (mServiceLock) {
			return mService;
		}
	}

	public boolean bindService() {
		return bindServiceImpl(false);
	}

	public boolean startService() {
		return bindServiceImpl(true);
	}

	public boolean unbindService() {
		return unbindServiceImpl(false);
	}

	public boolean stopService() {
		return unbindServiceImpl(true);
	}

	/**
	 * Returns false at once if no bind is pending. Otherwise it blocks until a connect or
	 * disconnect callback, or an unbind, notifies. Those callbacks arrive on the main thread, so
	 * calling this there would never return.
	 */
	public boolean waitForServiceStarted() {
		synchronized (mServiceLock) {
			if (mService == null) {
				if (!mStartingService)
					return false;

				try {
					mServiceLock.wait();
					return (mService != null) ? true : false;
				}
				catch (InterruptedException e) {
					Log.e(TAG, "wait() failed.", e);
					return false;
				}
			}
			return true;
		}
	}

	public boolean isServiceConnected() {
		synchronized (mServiceLock) {
			return (mService != null) ? true : false;
		}
	}

	public boolean isServiceDisconnected() {
		synchronized (mServiceLock) {
			return mServiceDisconnected;
		}
	}

	private boolean bindServiceImpl(boolean startServiceAfterBinded) {
		synchronized (mServiceLock) {
			// Refused while a bind is still waiting for its connect callback.
			if (mStartingService)
				return false;

			// Already connected: no new connect callback comes, so the service is started here.
			if (mService != null) {
				if (startServiceAfterBinded)
					mContext.startService(mServiceIntent);
				return true;
			}

			mStartServiceAfterBinded = startServiceAfterBinded;
			// BIND_AUTO_CREATE creates the service if needed; when bindService returns false, no
			// state is changed.
			if (mContext.bindService(mServiceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE)) {
				Log.d(TAG, "bindService...");
				mStartingService = true;
				mServiceDisconnected = false;
				return true;
			}
			return false;
		}
	}

	private boolean unbindServiceImpl(boolean stopServiceAfterUnbinded) {
		boolean ret = false;
		synchronized (mServiceLock) {
			// Acts while bound: connected, with a bind pending, or after a disconnect, which leaves
			// the connection registered. Unbinding comes before the stop request.
			if (mService != null || mStartingService || mServiceDisconnected) {
				mContext.unbindService(mServiceConnection);
				if (stopServiceAfterUnbinded)
					mContext.stopService(mServiceIntent);
				mService = null;
				mStartingService = false;
				mServiceDisconnected = false;
				// No connect callback comes after the unbind, so the waiters are woken here.
				mServiceLock.notifyAll();
				ret = true;
			}
		}
		return ret;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (mServiceLock) {
				if (mStartServiceAfterBinded)
					mContext.startService(mServiceIntent);
				mService = service;
				mStartingService = false;

				// The callback runs while the lock is held, so getService and the other queries
				// block until it returns.
				if (mCallback != null)
					mCallback.onServiceConnected(service);

				mServiceLock.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (mServiceLock) {
				// A thread blocked in waitForServiceStarted wakes after this and gets false.
				mService = null;
				mStartingService = false;
				mServiceDisconnected = true;

				if (mCallback != null)
					mCallback.onServiceDisconnected();

				mServiceLock.notifyAll();
			}
		}

	};

	public interface ICallback {

		public void onServiceConnected(IBinder service);

		public void onServiceDisconnected();

	}

}
