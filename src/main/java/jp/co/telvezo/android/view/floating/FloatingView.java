/*
 * Wraps one view that floats over other apps and drives its life cycle by posting tasks to a
 * handler, so every change to the view runs on that handler's thread. The setup task builds the
 * view through the subclass hooks and adds it, hidden, through the manager. start and stop post
 * tasks that switch its visibility, and close posts its removal. The flags record only that a task
 * was queued, not that it has run. Setup must therefore be queued before start, stop or close,
 * since their tasks use the view it creates.
 */
package jp.co.telvezo.android.view.floating;

import android.content.Context;
import android.os.Handler;
import android.view.View;

public abstract class FloatingView {

	public FloatingView(
			final Context context,
			final FloatingViewManager manager,
			final Handler handler,
			final boolean setup){

		// check precondition
		{
			if(context == null) {
				throw new NullPointerException("context must be not null.");
			}
			if(manager == null) {
				throw new NullPointerException("manager must be not null.");
			}
			if(handler == null) {
				throw new NullPointerException("handler must be not null.");
			}
		}

		mContext = context;
		mManager = manager;
		mHandler = handler;

		// Setup is opt-in; when this is false the caller must call setup() before any start, stop
		// or close task runs, or those tasks find mView null.
		if(setup) {
			setup();
		}
	}

	public FloatingView(final Context context, final FloatingViewManager manager, final Handler handler) {
		this(context, manager, handler, false);
	}

	public boolean close() {
		boolean ret = false;
		// Once close has been queued, close, start and stop all return false, so this object
		// queues removal of its view at most once.
		if(!mClosed) {
			// The flag changes only if post succeeds; Handler.post returns false when the looper
			// is exiting, and the state then stays as it was.
			if(mHandler.post(mCloseTask)) {
				ret = true;
				mClosed = true;
			}
		}
		return ret;
	}
	public boolean start() {
		boolean ret = false;
		if(!mClosed && !mStarted) {
			if(mHandler.post(mStartTask)) {
				ret = true;
				mStarted = true;
			}
		}
		return ret;
	}
	public boolean stop() {
		boolean ret = false;
		// Only stop clears mStarted, so start, stop, start in that order queues three tasks, while
		// a second start without a stop queues nothing.
		if(!mClosed && mStarted) {
			if(mHandler.post(mStopTask)) {
				ret = true;
				mStarted = false;
			}
		}
		return ret;
	}

	protected void setup() {
		mHandler.post(mSetupTask);
	}

	protected abstract View createView(Context context);
	protected abstract FloatingViewParams createViewParams();

	protected Context getContext() {
		return mContext;
	}

	// private

	private final Context mContext;
	private final FloatingViewManager mManager;
	private final Handler mHandler;
	private View mView = null;
	private boolean mClosed = false;
	private boolean mStarted = false;

	/**
	 * Runs on the handler's thread; the view is added as GONE so it stays hidden until mStartTask
	 * makes it visible.
	 */
	private final Runnable mSetupTask = new Runnable() {
		@Override public void run() {
			mView = createView(mContext);
			mView.setVisibility(View.GONE);
			mManager.addView(mView, createViewParams());
		}
	};
	private final Runnable mCloseTask = new Runnable() {
		@Override public void run() {
			mManager.removeView(mView);
		}
	};
	private final Runnable mStartTask = new Runnable() {
		@Override public void run() {
			mView.setVisibility(View.VISIBLE);
		}
	};
	private final Runnable mStopTask = new Runnable() {
		@Override public void run() {
			mView.setVisibility(View.GONE);
		}
	};
}
