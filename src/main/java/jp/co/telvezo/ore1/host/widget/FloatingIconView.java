/*
 * Shows a floating icon with an optional balloon below it whose text fades in and then out, and
 * can react to a tap on the icon. The constructor inflates both layouts named in Params, builds
 * fades between 0 and the configured alpha, and attaches one touch listener to every view only
 * when a resume handler is given. show() adds the icon, then on a later UI pass places the balloon
 * under it and starts the fade-in. The fade-in's end starts the fade-out, and the fade-out's end
 * removes the balloon. hide() cancels the text animations and removes both windows.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

public class FloatingIconView {
	/**
	 * Layout and view ids are fixed at construction; the rest are chained setters. Defaults are
	 * top-right gravity, an immediate 500 ms fade-in, a 1500 ms fade-out after 3000 ms, and full
	 * opacity.
	 */
	public static class Params {
		private final int iconLayoutId;
		private final int balloonLayoutId;
		private final int iconViewId;
		private final int balloonTextViewId;

		private int gravity = Gravity.TOP | Gravity.RIGHT;
		private long fadeInStartOffsetMillis = 0;
		private long fadeInDurationMillis = 500;
		private long fadeOutStartOffsetMillis = 3000;
		private long fadeOutDurationMillis = 1500;
		private float alpha = 1.0f;

		public Params (
				int iconLayoutId, int balloonLayoutId,
				int iconViewId, int balloonTextViewId
		) {
			this.iconLayoutId = iconLayoutId;
			this.balloonLayoutId = balloonLayoutId;
			this.iconViewId = iconViewId;
			this.balloonTextViewId = balloonTextViewId;
		}

		public Params setGravity ( int gravity ) {
			this.gravity = gravity;
			return this;
		}

		public Params setFadeInParams ( long startOffsetMillis, long durationMillis ) {
			this.fadeInStartOffsetMillis = startOffsetMillis;
			this.fadeInDurationMillis = durationMillis;
			return this;
		}

		public Params setFadeOutParams ( long startOffsetMillis, long durationMillis ) {
			this.fadeOutStartOffsetMillis = startOffsetMillis;
			this.fadeOutDurationMillis = durationMillis;
			return this;
		}

		public Params setAlpha ( int value ) {
			// Maps 0–255 onto 0.0–1.0; for example 128 gives about 0.502, and out-of-range results
			// are clamped by the float overload.
			return setAlpha( (float)value / 255.0f );
		}

		public Params setAlpha ( float value ) {
			// Clamps to [0, 1]; for example 1.5 becomes 1.0 and -0.2 becomes 0.0.
			this.alpha = Math.min( 1.0f, Math.max( 0.0f, value ));
			return this;
		}
	}

	private final FloatingViewManager mManager;

	private final View mViewFloatingIcon;
	private final View mViewFloatingBalloon;
	private final ImageView mImageViewIcon;
	private final TextView mTextViewBalloon;

	private final FloatingViewParams mParamsIcon = new FloatingViewParams();
	private final FloatingViewParams mParamsBalloon = new FloatingViewParams();

	private final Runnable mOnResumeHandler;

	private final Params mParams;
	private final AlphaAnimation mFadeInAnimation;
	private final AlphaAnimation mFadeOutAnimation;

	public FloatingIconView (
			FloatingViewManager manager, Context context,
			Runnable onResumeHandler, Params params )
	{
		if ( manager == null ) throw new NullPointerException( "manager must be not null." );
		if ( context == null ) throw new NullPointerException( "context must be not null." );
		if ( params == null ) throw new NullPointerException( "params must be not null." );

		mManager = manager;
		mOnResumeHandler = onResumeHandler;
		mParams = params;

		// A layout that cannot be found yields null; the balloon view is null-checked at every
		// later use.
		mViewFloatingIcon = inflateFloatingIconView( context );
		mViewFloatingBalloon = inflateFloatingBalloonView( context );

		mImageViewIcon = (ImageView)mViewFloatingIcon.findViewById( params.iconViewId );
		if ( mViewFloatingBalloon != null ) {
			mTextViewBalloon =  (TextView)mViewFloatingBalloon.findViewById( params.balloonTextViewId );
		} else {
			mTextViewBalloon = null;
		}

		// The fade-in runs from transparent up to the configured alpha and the fade-out back down
		// from it, so the balloon text never exceeds that alpha.
		mFadeInAnimation = new AlphaAnimation( 0f, mParams.alpha );
		mFadeInAnimation.setAnimationListener( mFadeInListener );
		mFadeInAnimation.setStartOffset( params.fadeInStartOffsetMillis );
		mFadeInAnimation.setDuration( params.fadeInDurationMillis );

		mFadeOutAnimation = new AlphaAnimation( mParams.alpha, 0f );
		mFadeOutAnimation.setAnimationListener( mFadeOutListener );
		mFadeOutAnimation.setStartOffset( params.fadeOutStartOffsetMillis );
		mFadeOutAnimation.setDuration( params.fadeOutDurationMillis );

		// The listener is attached only when a handler exists, so its call to mOnResumeHandler
		// always has one. Without a handler, the icon window is made non-touchable and the icon
		// non-clickable.
		if ( onResumeHandler != null ) {
			mViewFloatingIcon.setOnTouchListener( mTouchListener );
			if ( mViewFloatingBalloon != null ) {
				mViewFloatingBalloon.setOnTouchListener( mTouchListener );
			}
			mImageViewIcon.setOnTouchListener( mTouchListener );
			if ( mTextViewBalloon != null ) {
				mTextViewBalloon.setOnTouchListener( mTouchListener );
			}
			mParamsIcon.setTouchable( true );
		} else {
			mParamsIcon.setTouchable( false );
			mViewFloatingIcon.setClickable( false );
		}
		mParamsIcon.setGravity( params.gravity );
	}

	public void show () {
		mManager.addView( mViewFloatingIcon, mParamsIcon );
		// Posted so it runs on a later UI pass, when the icon's layout gives getBottom() a value
		// for placing the balloon.
		mImageViewIcon.post( new Runnable() {
			@Override
			public void run () {
				// A zero-length fill-after animation pins the icon and balloon at the configured
				// alpha; for example setAlpha(128) holds them at about half opacity.
				final AlphaAnimation unfade = new AlphaAnimation( mParams.alpha, mParams.alpha );
				unfade.setDuration( 0 );
				unfade.setFillAfter( true );
				mImageViewIcon.startAnimation( unfade );
				// The balloon is added only if the icon's window was actually added.
				if ( mManager.viewIsAdded( mViewFloatingIcon )) {
					mParamsBalloon.setTouchable( mOnResumeHandler == null ? false : true );
					mParamsBalloon.setGravity( mParams.gravity );
					// The balloon shares the icon's gravity and is offset down by the icon image's
					// bottom; for example a bottom of 48 puts the balloon 48 px down, just under
					// the icon.
					mParamsBalloon.setPosition( 0, mImageViewIcon.getBottom() );
					if ( mViewFloatingBalloon != null ) {
						mManager.addView( mViewFloatingBalloon, mParamsBalloon );
						mViewFloatingBalloon.startAnimation( unfade );
					}
					if ( mTextViewBalloon != null ) {
						mTextViewBalloon.startAnimation( mFadeInAnimation );
					}
				}
			}
		});
	}

	public void hide () {
		// The text fades are stopped before the windows are removed.
		cancelAnimation();
		if ( mViewFloatingBalloon != null ) {
			mManager.removeView( mViewFloatingBalloon );
		}
		mManager.removeView( mViewFloatingIcon );
	}

	public void setVisibled ( boolean visibled ) {
		if ( visibled ) {
			show();
		} else {
			hide();
		}
	}

	/**
	 * One listener serves the icon, the balloon and their inner views, telling them apart by root
	 * view and by bounds.
	 */
	private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch ( View v, MotionEvent event ) {
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			boolean consumed = true;
			// The icon is hidden before the handler runs, so the handler can show it again. x and
			// y are the touched view's own, so only a touch in the icon's window is on the icon.
			if ( v.getRootView() == mViewFloatingIcon && isPointInView( mImageViewIcon, x, y )) {
				hide();
				mOnResumeHandler.run();
			} else if ( isPointInView( mTextViewBalloon, x, y )) {
				mFadeOutAnimation.start();
			} else {
				// Touches outside both targets are left unconsumed, so they pass on.
				consumed = false;
			}
			return consumed;
		}

		// Bounds are inclusive on all four edges and are measured in the view's parent
		// coordinates; a null view never matches.
		private boolean isPointInView ( View v, int x, int y ) {
			return ( v != null )
					&& ( x >= v.getLeft() ) && ( x <= v.getRight() )
					&& ( y >= v.getTop() ) && ( y <= v.getBottom() );
		}
	};

	private final Animation.AnimationListener mFadeInListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart ( Animation animation ) {}
		@Override
		public void onAnimationRepeat ( Animation animation ) {}

		@Override
		public void onAnimationEnd ( Animation animation ) {
			// Chains the fade-in into the fade-out, which uses its own start offset.
			if ( mTextViewBalloon != null ) {
				mTextViewBalloon.startAnimation( mFadeOutAnimation );
			}
		}
	};

	private final Animation.AnimationListener mFadeOutListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart ( Animation animation ) {}
		@Override
		public void onAnimationRepeat ( Animation animation ) {}

		@Override
		public void onAnimationEnd ( Animation animation ) {
			// Only the balloon window is removed; the icon stays until hide().
			if ( mViewFloatingBalloon != null ) {
				mManager.removeView( mViewFloatingBalloon );
			}
		}
	};

	private View inflateFloatingIconView ( Context context ) {
		View view = null;
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		try {
			// Inflates with no parent; the window placement comes from the FloatingViewParams
			// given to the manager.
			view = inflater.inflate( mParams.iconLayoutId, null );
		} catch ( Resources.NotFoundException e ) {}
		return view;
	}

	private View inflateFloatingBalloonView ( Context context ) {
		View view = null;
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		try {
			view = inflater.inflate( mParams.balloonLayoutId, null );
		} catch ( Resources.NotFoundException e ) {}
		return view;
	}

	private void cancelAnimation () {
		// Both shared animations are reset so a later show() starts them from the beginning.
		mFadeInAnimation.reset();
		mFadeOutAnimation.reset();
		if ( mTextViewBalloon != null ) {
			mTextViewBalloon.clearAnimation();
		}
	}
}
