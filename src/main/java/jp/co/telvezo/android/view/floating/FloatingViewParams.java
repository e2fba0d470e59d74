/*
 * Holds the settings for one floating window in chainable setters and turns them into
 * WindowManager.LayoutParams. toLayoutParams picks the window type from the OS version and the
 * touch settings, and the flags from the touch and no-limit settings. It then copies gravity,
 * position, size and alpha. By default the window ignores touches, is fully opaque, sits in the
 * top-right corner at offset zero and is sized to its content. The copy constructor and value
 * equality let callers keep snapshots and compare them.
 */
package jp.co.telvezo.android.view.floating;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import jp.co.telvezo.android.OsVersion;

public class FloatingViewParams {

	public FloatingViewParams() {
	}

	public FloatingViewParams(final FloatingViewParams src) {

		// check precondition
		{
			if(src == null) {
				throw new NullPointerException("src must be not null.");
			}
		}

		mGravity			= src.mGravity;
		mTouchable			= src.mTouchable;
		mThroughTouchEnabled		= src.mThroughTouchEnabled;
		mNoLimitAllowed		= src.mNoLimitAllowed;
		mX					= src.mX;
		mY					= src.mY;
		mWidth				= src.mWidth;
		mHeight				= src.mHeight;
		mAlpha				= src.mAlpha;
	}

	public FloatingViewParams setGravity(final int gravity) {

		// check precondition
		{
			// A value needs at least one horizontal or vertical bit: Gravity.CENTER sets both and
			// passes, while Gravity.NO_GRAVITY, which is 0, is rejected.
			final boolean horz = ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0);
			final boolean vert = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0);
			if(!horz && !vert) {
				throw new IllegalArgumentException("gravity is invalid.");
			}
		}

		mGravity = gravity;
		return this;
	}
	public FloatingViewParams setTouchable(final boolean touchable) {
		return setTouchable(touchable, true);
	}
	/**
	 * splitEnabled is stored as the through-touch setting, which getLayoutType reads only before
	 * Android 8; the one-argument overload passes true.
	 */
	public FloatingViewParams setTouchable(final boolean touchable, final boolean splitEnabled) {
		mTouchable			= touchable;
		mThroughTouchEnabled		= splitEnabled;
		return this;
	}
	public FloatingViewParams setNoLimitAllowed(final boolean allowed) {
		mNoLimitAllowed		= allowed;
		return this;
	}
	public FloatingViewParams setPosition(final int x, final int y) {
		mX					= x;
		mY					= y;
		return this;
	}
	public FloatingViewParams setSize(final int width, final int height) {
		mWidth				= width;
		mHeight				= height;
		return this;
	}
	public FloatingViewParams setAlpha(final float alpha) {

		// check precondition
		{
			if(alpha < 0.0f || alpha > 1.0f) {
				throw new IllegalArgumentException("alpha is invalid.");
			}
		}

		mAlpha				= alpha;
		return this;
	}
	public WindowManager.LayoutParams toLayoutParams() {
		// The WRAP_CONTENT sizes given here are replaced by mWidth and mHeight below;
		// PixelFormat.TRANSLUCENT lets the window hold transparent pixels.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
					getLayoutType(),
					getLayoutFlags(),
					PixelFormat.TRANSLUCENT);
		params.gravity		= mGravity;
		params.x			= mX;
		params.y			= mY;
		params.width		= mWidth;
		params.height		= mHeight;
		params.alpha		= mAlpha;
		return params;
	}

	@Override
	public boolean equals(final Object anObject) {
		if(anObject == null)					{ return false; }
		if(!(anObject instanceof FloatingViewParams))	{ return false; }
		FloatingViewParams right = (FloatingViewParams)anObject;
		if(mGravity != right.mGravity)			{ return false; }
		if(mTouchable != right.mTouchable)		{ return false; }
		if(mThroughTouchEnabled != right.mThroughTouchEnabled)	{ return false; }
		if(mNoLimitAllowed != right.mNoLimitAllowed)	{ return false; }
		if(mX != right.mX)						{ return false; }
		if(mY != right.mY)						{ return false; }
		if(mWidth != right.mWidth)				{ return false; }
		if(mHeight != right.mHeight)			{ return false; }
		if(mAlpha != right.mAlpha)				{ return false; }
		return true;
	}

	@Override
	public int hashCode() {
		// Alpha and the three boolean settings are left out of the hash, which keeps it consistent
		// with equals because equal objects share all five int fields.
		return (((mGravity * 31 + mX) * 31 + mY) * 31 + mWidth) * 31 + mHeight;
	}

	// private

	private int					mGravity			= (Gravity.TOP | Gravity.RIGHT);
	private boolean				mTouchable			= false;
	private boolean				mThroughTouchEnabled		= true;
	private boolean				mNoLimitAllowed		= false;
	private int					mX					= 0;
	private int					mY					= 0;
	private int					mWidth				= WindowManager.LayoutParams.WRAP_CONTENT;
	private int					mHeight				= WindowManager.LayoutParams.WRAP_CONTENT;
	private float				mAlpha				= 1.0f;

	private int getLayoutType() {
		// Android 8 and later allow an app only the application overlay type.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		// Before Android 8, a window that ignores touches gets TYPE_SYSTEM_OVERLAY. A touchable
		// one gets TYPE_SYSTEM_ALERT, except when through-touch is on and OsVersion.isIcsOrNewer()
		// is false; it then stays TYPE_SYSTEM_OVERLAY.
		int ret = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		if(mTouchable) {
			if(!mThroughTouchEnabled) {
				ret = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			} else {
				if(OsVersion.isIcsOrNewer()) {
					ret = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				}
			}
		}
		return ret;
	}

	private int getLayoutFlags() {
		int ret = 0;
		// Lets the window lie partly off screen, so offsets from setPosition that reach past the
		// edges are not pulled back inside.
		if(mNoLimitAllowed) {
			ret |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			ret |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		}
		if(mTouchable) {
			// Not focusable together with not touch modal means the window takes touches inside
			// its bounds, while touches outside and key input go to the windows behind it.
			if(OsVersion.isIcsOrNewer()) {
				ret |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				ret |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			} else {
				ret |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			}
		} else {
			// A window that is not touchable takes neither focus nor touches, so all input passes
			// through to whatever lies below it.
			ret |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			ret |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}
		return ret;
	}
}
