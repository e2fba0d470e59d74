/*
 * Lets a Service subclass enter and leave the foreground state through startForegroundCompat and
 * stopForegroundCompat. onCreate must run first: it gets the notification manager and looks up
 * startForeground and stopForeground by reflection. If either lookup fails, both stay null and the
 * setForeground path is used. A single flag records whether the service is in the foreground, so a
 * start while started, or a stop while stopped, does nothing. After each successful start the
 * notification is posted under the caller's id.
 */
package jp.co.telvezo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AbstractService extends Service {

	private static final String TAG = "ServiceBase";

	/**
	 * Null before onCreate and whenever either reflective lookup failed; the start method then
	 * takes the setForeground branch.
	 */
	private Method mStartForeground = null;

	private Method mStopForeground = null;

	/**
	 * True between a successful start and a successful stop; a failed invoke leaves it false, so a
	 * later call tries again.
	 */
	private boolean mStartForegroundState = false;

	private NotificationManager mNotificationManager = null;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager =
			(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		try {
			Class<? extends AbstractService> thisClass = this.getClass();
			Class<?>[] startParams = new Class[] { int.class, Notification.class };
			mStartForeground = thisClass.getMethod("startForeground", startParams);

			Class<?>[] stopParams = new Class[] { boolean.class };
			mStopForeground = thisClass.getMethod("stopForeground", stopParams);
		}
		catch (NoSuchMethodException e) {
			// Both are cleared together, so start and stop always take the same path, reflective
			// or setForeground.
			mStopForeground = null;
			mStartForeground = null;
		}
	}

	protected void startForegroundCompat(int id, Notification notification) {
		if (!mStartForegroundState) {
			if (mStartForeground == null) {
				setForeground(true);
				if (notification != null)
					mNotificationManager.notify(id, notification);
				mStartForegroundState = true;
			}
			else {
				// Android 8 and later need a real notification on a channel for startForeground.
				if (notification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mNotificationManager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
					notification = Notification.Builder.recoverBuilder(this, notification).setChannelId(TAG).build();
				}
				// startForeground gets the caller's notification (an empty one when there is
				// none), which is then posted again under the same id.
				Object[] startArgs = new Object[] {
					Integer.valueOf(id), (notification != null) ? notification : new Notification()
				};
				try {
					mStartForeground.invoke(this, startArgs);
					if (notification != null)
						mNotificationManager.notify(id, notification);
					mStartForegroundState = true;
				}
				catch (IllegalArgumentException e) {
					Log.w(TAG, "startForeground() failed.", e);
				}
				catch (IllegalAccessException e) {
					Log.w(TAG, "startForeground() failed.", e);
				}
				catch (InvocationTargetException e) {
					Log.w(TAG, "startForeground() failed.", e);
				}
			}
		}
	}

	protected void stopForegroundCompat(int id, boolean cancel) {
		if (mStartForegroundState) {
			if (mStopForeground == null) {
				if (cancel)
					mNotificationManager.cancel(id);
				setForeground(false);
				mStartForegroundState = false;
			}
			else {
				// The notification is cancelled by id before stopForeground is invoked with the
				// same cancel flag.
				if (cancel)
					mNotificationManager.cancel(id);
				Object[] stopArgs = new Object[] { Boolean.valueOf(cancel) };
				try {
					mStopForeground.invoke(this, stopArgs);
					mStartForegroundState = false;
				}
				catch (IllegalArgumentException e) {
					Log.w(TAG, "mStopForeground() failed.", e);
				}
				catch (IllegalAccessException e) {
					Log.w(TAG, "mStopForeground() failed.", e);
				}
				catch (InvocationTargetException e) {
					Log.w(TAG, "mStopForeground() failed.", e);
				}
			}
		}
	}

}
