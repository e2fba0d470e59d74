/*
 * Shows a non-touchable floating view at the last position passed to show(), moving it at most
 * once per interval on the handler's thread. show() records a new position under a lock and raises
 * a flag. The update runnable is reposted every interval while started; it clears the flag, adds
 * or moves the root view, and restarts the child's fade-out, so the cursor fades away unless it
 * moves again. start() must come first, because show() returns false until then; stop() posts
 * removal of the view and cancels pending updates.
 */
package jp.co.telvezo.ore1.host.widget;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

public class FloatingCursorView  implements IInputView {

	private final FloatingViewManager mManager;

	private final View mViewRoot;
	private final View mViewChild;

	private final Handler mHandler;
	private final long mIntervalMillis;

	private final Object mParamsLock = new Object();
	private boolean mHasParams = false;
	private FloatingViewParams mPrevParams = null;
	/**
	 * mNextParams is a scratch copy used only to test whether a new position differs from
	 * mPrevParams, which holds the position to apply.
	 */
	private FloatingViewParams mNextParams = null;

	private final AlphaAnimation mFadeoutAnimation = new AlphaAnimation( 1.0f, 0.0f );

	/**
	 * Read and written by start(), stop() and show() without the lock, so all three are expected
	 * on one thread.
	 */
	private boolean mStarted = false;

	private final Runnable mUpdateHandler = new Runnable() {
		@Override
		public void run() {
			synchronized ( mParamsLock ) {
				if ( mHasParams ) {
					mHasParams = false;
					if ( mManager.viewIsAdded( mViewRoot )) {
						mManager.updateView( mViewRoot, mPrevParams );
					} else {
						mManager.addView( mViewRoot, mPrevParams );
					}
					if ( mViewChild != null ) {
						mViewChild.startAnimation( mFadeoutAnimation );
					}
				}
			}
			// Reposts itself even when nothing changed, so polling continues until stop() removes
			// the callback.
			mHandler.postDelayed( mUpdateHandler, mIntervalMillis );
		}
	};
	private final Runnable mHideHandler = new Runnable() {
		@Override
		public void run() {
			mManager.removeView( mViewRoot );
		}
	};

	public FloatingCursorView (
			FloatingViewManager manager, View viewRoot, View viewChild,
			Handler handler, long intervalMillis, long fadeOutDurationMillis )
	{
		if ( manager == null ) throw new NullPointerException( "manager must be not null." );
		if ( viewRoot == null ) throw new NullPointerException( "viewRoot must be not null." );
		if ( viewChild == null ) throw new NullPointerException( "viewChild must be not null." );
		if ( handler == null ) throw new NullPointerException( "handler must be not null." );
		if ( fadeOutDurationMillis <= 0 ) throw new IllegalArgumentException( "fadeOutDurationMillis must be greater than zero." );

		mManager = manager;

		mViewRoot = viewRoot;
		mViewChild = viewChild;

		mHandler = handler;
		mIntervalMillis = intervalMillis;

		mPrevParams = new FloatingViewParams();
		mPrevParams.setGravity( Gravity.TOP | Gravity.LEFT );
		mPrevParams.setTouchable( false );
		mPrevParams.setNoLimitAllowed( true );
		// Starts at (-1, -1), so a first show at any other point counts as a change; a show at
		// exactly (-1, -1) does not.
		mPrevParams.setPosition( -1, -1 );

		mNextParams = new FloatingViewParams( mPrevParams );

		mFadeoutAnimation.setDuration( fadeOutDurationMillis );
		// Fill-after keeps the child at alpha 0 once the fade ends, so it stays invisible until
		// the next move restarts the animation.
		mFadeoutAnimation.setFillAfter( true );
	}

	@Override
	public boolean close () {
		return stop();
	}

	@Override
	public boolean start () {
		boolean result = false;
		if ( !mStarted ) {
			if ( mHandler.post( mUpdateHandler )) {
				mStarted = true;
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean stop () {
		boolean result = false;
		if ( mStarted ) {
			// Removal is posted to the handler's thread, and the update loop is cancelled and
			// mStarted cleared only if that post succeeds; a failed post leaves the view running
			// and returns false.
			if ( mHandler.post( mHideHandler )) {
				mHandler.removeCallbacks( mUpdateHandler );
				mStarted = false;
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean show ( int action, int x, int y ) {
		boolean result = true;
		if ( !mStarted ) {
			result = false;
		} else {
			synchronized ( mParamsLock ) {
				mNextParams.setPosition( x, y );
				// The flag is set only when the position actually changed, so repeated calls with
				// the same x and y cause no window update or fade restart.
				if ( !mPrevParams.equals( mNextParams )) {
					mPrevParams.setPosition( x, y );
					mHasParams = true;
				}
			}
		}
		return result;
	}

	public boolean show ( int x, int y ) {
		// Passes action 0; show ignores the action anyway.
		return show( 0, x, y );
	}

	/**
	 * The cursor takes no touch input, so all three touch callbacks report false.
	 */
	@Override
	public boolean touchStart ( int action, int index, int count ) {
		return false;
	}

	@Override
	public boolean touchProgress ( int id, int x, int y ) {
		return false;
	}

	@Override
	public boolean touchFinish () {
		return false;
	}
}
