/*
 * Holds the result code delivered to this ResultReceiver and lets other threads block until it
 * arrives. onReceiveResult stores the code under mLock and notifies; getResultCode waits on the
 * same lock, and once a code is stored, later calls return it at once.
 */
package jp.co.telvezo.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;

public class SimpleResultReceiver extends ResultReceiver {

	private final Object mLock = new Object();

	/**
	 * Null until the first result; a later result replaces it.
	 */
	private Integer mResultCode = null;

	public SimpleResultReceiver(Handler handler) {
		super(handler);
	}

	public SimpleResultReceiver() {
		this(null);
	}

	/**
	 * A negative timeout waits with no limit. If the wait ends without a code, unboxing the null
	 * value throws NullPointerException.
	 */
	public int getResultCode(long timeout) throws InterruptedException {
		synchronized (mLock) {
			if (mResultCode == null) {
				if (timeout < 0)
					mLock.wait();
				else
					mLock.wait(timeout);
			}
			return mResultCode.intValue();
		}
	}

	public Integer getResultCodeOrNull(long timeout) {
		Integer ret = null;
		try {
			ret = Integer.valueOf(getResultCode(timeout));
		}
		catch (InterruptedException e) {
			// The interrupt flag is set again and null is returned.
			Thread.currentThread().interrupt();
		}
		catch (NullPointerException e) {
			// no result arrived within the timeout
		}
		return ret;
	}

	public Integer getResultCodeOrNull() {
		return getResultCodeOrNull(-1);
	}

	/*
	 * Returns a plain ResultReceiver copy, made through a Parcel,
	 * that can be handed to other processes.
	 */
	public ResultReceiver getForSending() {
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		ResultReceiver ret = ResultReceiver.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return ret;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		synchronized (mLock) {
			mResultCode = Integer.valueOf(resultCode);
			mLock.notifyAll();
		}
	}

}
