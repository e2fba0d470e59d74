/*
 * Shows a draggable floating icon with a speech balloon beneath it, drawn through a
 * FloatingViewManager. show() adds the icon, then posts a task that adds the balloon once the icon
 * can report its height, and fades the balloon in. The end of the fade-in starts a delayed
 * fade-out, and the end of the fade-out removes the balloon. On SDKs above 13, touches on the icon
 * go to a GestureDetector: a drag moves both views together and a single tap runs the resume
 * callback. On SDK 9 to 13, a tap inside the icon runs the callback directly. On any SDK, a touch
 * on the balloon starts its fade-out. hide() cancels the animations and then removes both views.
 */
package jp.co.telvezo.optia.widget;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;
import jp.co.telvezo.optia.R;

public class FloatingIconView {
    private final static String TAG = "FloatingIconView";

    /**
     * Adds, updates and removes both views; it is the only path by which the views reach the
     * screen.
     */
    private final FloatingViewManager mManager;
    /**
     * Run on a single tap on the icon, and on older SDKs on any touch that lands inside the icon.
     */
    private final Runnable mOnResumeHandler;
    private final View mViewFloatingIcon;
    private final View mViewFloatingBalloon;
    private final FloatingViewParams mParamsIcon = new FloatingViewParams();
    private final FloatingViewParams mParamsBalloon = new FloatingViewParams();
    private final ImageView mImageViewIcon;
    private final TextView mTextViewBalloon;

    /**
     * Runs for 500 ms, and its end listener starts the fade-out.
     */
    private final AlphaAnimation mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Waits 3000 ms and then fades over 1500 ms, so the balloon is removed about 4.5 s after the
     * fade-in ends.
     */
    private final AlphaAnimation mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Refreshed from the display width at each drag step and used to count x back from the right
     * edge.
     */
    private int mRightMargin;
    private int mTopMargin;
    private final GestureDetector m_gd;
    /**
     * The shared icon position. It starts at (0, 0), and it is rewritten only by the drag handler.
     */
    private int offsetX;
    private int offsetY;
    private Context mContext;
    private final float MIN_DIF_MOVE = (float) 5.0;
    private boolean isUpdated = false;
    private int _dX = 0;
    private int _dY = 0;

    /**
     * Turns drag and tap gestures on the icon into moves of both views or a call to the resume
     * callback.
     */
    private final SimpleOnGestureListener m_gListener = new SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Read again on every scroll step, so a change in display width is picked up during
            // the drag.
            mRightMargin = display.getWidth();
            Log.v(FloatingIconView.TAG, String.format("getDisplaySize(%d,%d)", display.getWidth(), display.getHeight()));

            // Works out x as a distance from the right edge, matching the TOP|RIGHT gravity. For
            // example, a width of 1080, a finger at raw x 900 and an icon height of 100 give 1080
            // − 900 − 50 = 130. The y value places the icon one icon-height above the finger.
            offsetX = mRightMargin - (int) e2.getRawX() - mImageViewIcon.getHeight() / 2;
            offsetY = (int) e2.getRawY() - mImageViewIcon.getHeight();

            Log.v(FloatingIconView.TAG, String.format("e1(%f,%f) e2(%f,%f) distance(%f,%f) offset(%d,%d)", e1.getRawX(), e1.getRawY(), e2.getRawX(), e2.getRawY(), distanceX, distanceY, offsetX, offsetY));
            mParamsIcon.setPosition(offsetX, offsetY);
            // The balloon is kept one icon-height below the icon, so the two move as a pair.
            mParamsBalloon.setPosition(offsetX, offsetY + mImageViewIcon.getHeight());

            // Both views are updated at each scroll step, so they never fall out of line mid-drag.
            mManager.updateView(mViewFloatingIcon, mParamsIcon);
            mManager.updateView(mViewFloatingBalloon, mParamsBalloon);

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mOnResumeHandler.run();

            return true;
        }
    };

    /**
     * One listener serves both the icon and the balloon, and it uses a view-equality check to tell
     * which one was touched.
     */
    private final OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean ret;
            // SDK 9 to 13 take the simple hit-test branch, and every other SDK feeds the gesture
            // detector.
            switch (android.os.Build.VERSION.SDK_INT) {
                case android.os.Build.VERSION_CODES.GINGERBREAD:
                case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:
                case android.os.Build.VERSION_CODES.HONEYCOMB:
                case android.os.Build.VERSION_CODES.HONEYCOMB_MR1:
                case android.os.Build.VERSION_CODES.HONEYCOMB_MR2:
                    ret = false;
                    // These locals shadow the offset fields, so this branch never moves the views.
                    // The coordinates are relative to the touched view, so they are checked
                    // against that view's size.
                    int offsetX = (int) event.getX();
                    int offsetY = (int) event.getY();
                    if (view.equals(mViewFloatingIcon) && isPointInView(mViewFloatingIcon, offsetX, offsetY)) {
                        mOnResumeHandler.run();
                        ret = true;
                    } else if (view.equals(mViewFloatingBalloon) && isPointInView(mViewFloatingBalloon, offsetX, offsetY)) {
                        // Starts the same fade-out whose end removes the balloon, so touching the
                        // balloon dismisses it after the animation's offset and duration.
                        mFadeOutAnimation.start();
                        ret = true;
                    }

                    break;
                default:
                    ret = false;
                    if (view.equals(mViewFloatingIcon)) {

                        // Returning the detector's result lets the icon keep receiving the rest of
                        // the touch stream only when the detector wants it.
                        ret = m_gd.onTouchEvent(event);
                    } else if (view.equals(mImageViewIcon)) {

                        ret = m_gd.onTouchEvent(event);
                    } else if (view.equals(mViewFloatingBalloon)) {
                        mFadeOutAnimation.start();
                        ret = true;
                    } else if (view.equals(mTextViewBalloon)) {
                        mFadeOutAnimation.start();
                        ret = true;
                    }
                    break;
            }
            return ret;
        }

        // Both edges are inclusive, so for a view 100 px wide any x from 0 to 100 counts as
        // inside.
        private boolean isPointInView(View v, int x, int y) {
            if (x >= 0 && x <= v.getWidth()) {
                if (y >= 0 && y <= v.getHeight()) {
                    return true;
                }
            }
            return false;
        }
    };

    public FloatingIconView(FloatingViewManager manager,
                            Context context,
                            Runnable onResumeHandler) {


        // All three arguments are checked before any view is inflated, so a failed construction
        // creates nothing.
        if (manager == null) {
            throw new NullPointerException("manager must be not null.");
        }
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }
        if (onResumeHandler == null) {
            throw new NullPointerException("onResumeHandler must be not null.");
        }

        mManager = manager;
        mOnResumeHandler = onResumeHandler;

        mViewFloatingIcon = inflateFloatingIconView(context);
        mViewFloatingBalloon = inflateFloatingBalloonView(context);

        mImageViewIcon = (ImageView)mViewFloatingIcon.findViewById(R.id.image_view_icon);
        mTextViewBalloon = (TextView)mViewFloatingBalloon.findViewById(R.id.text_view_baloon);

        // フェードインアニメーションの設定
        mFadeInAnimation.setAnimationListener(mFadeInListener);
        mFadeInAnimation.setDuration(500/*msec*/);

        // フェードアウトアニメーションの設定
        mFadeOutAnimation.setAnimationListener(mFadeOutListener);
        // The start offset here is what keeps the balloon fully visible for a while before it
        // fades.
        mFadeOutAnimation.setStartOffset(3000/*msec*/);
        mFadeOutAnimation.setDuration(1500/*msec*/);

        mViewFloatingIcon.setOnTouchListener(mTouchListener);
        mViewFloatingBalloon.setOnTouchListener(mTouchListener);


        mParamsIcon.setTouchable(true);
        // Only the icon's params are set up here; the balloon's params are filled in by show().
        mParamsIcon.setGravity(Gravity.TOP | Gravity.RIGHT);
        m_gd = new GestureDetector(context, m_gListener);

        offsetX = 0;
        offsetY = 0;
        mContext = context;
    }

    public void show() {
        mManager.addView(mViewFloatingIcon, mParamsIcon);
        // The balloon setup is deferred with post, so getHeight() is read after addView rather
        // than straight away. The check on the next line skips the balloon if the icon was removed
        // in the meantime.
        mImageViewIcon.post(new Runnable() {
            @Override
            public void run() {
                if (mManager.viewIsAdded(mViewFloatingIcon)) {
                    // 通告の表示
                    mParamsBalloon.setTouchable(true);
                    mParamsBalloon.setGravity(Gravity.TOP | Gravity.RIGHT);
                    // The balloon uses the current offsets, so before any drag it appears at (0,
                    // icon height).
                    mParamsBalloon.setPosition(offsetX, offsetY + mImageViewIcon.getHeight());
                    mManager.addView(mViewFloatingBalloon, mParamsBalloon);
                    mTextViewBalloon.startAnimation(mFadeInAnimation);
                }
            }
        });
    }

    public void hide() {
        // The animations are reset and cleared first, so a pending fade-out end cannot remove the
        // balloon again after this.
        cancelAnimation();

        mManager.removeView(mViewFloatingBalloon);
        mManager.removeView(mViewFloatingIcon);
    }

    private View inflateFloatingIconView(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.floating_icon, null);
    }

    private View inflateFloatingBalloonView(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.floating_balloon, null);
    }

    private final Animation.AnimationListener mFadeInListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Chains the fade-out to the end of the fade-in on the same balloon text view.
            mTextViewBalloon.startAnimation(mFadeOutAnimation);
        }
    };

    private final Animation.AnimationListener mFadeOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The only place apart from hide() where the balloon leaves the screen.
            mManager.removeView(mViewFloatingBalloon);
        }
    };

    private void cancelAnimation() {
        mFadeInAnimation.reset();
        mFadeOutAnimation.reset();
        mTextViewBalloon.clearAnimation();
    }
}
