/*
 * Shows a pointer overlay, picking one of the caller's Views by form index and placing it at x, y
 * through a FloatingViewManager. show, hide and move only record the requested state under mLock
 * and set mNeedsUpdate. A handler timer, begun by start, applies the latest state every
 * mUpdateIntervalMillis by adding, updating or removing views. stop posts a task that removes the
 * views and cancels the timer. Because the calls only record state, several requests between two
 * ticks collapse into the last one.
 */
package jp.co.telvezo.ore1.host.widget;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

public class FloatingPointView implements IPointView {

    public static final float ALPHA_MIN = 0.0f;
    public static final float ALPHA_MAX = 1.0f;
    /**
     * Inclusive upper bound; 1000 is accepted, and 1001 throws.
     */
    public static final long UPDATE_INTERVAL_MILLIS_MAX = 1000;

    /**
     * Guards mNeedsUpdate, mVisibled, mForm, mX and mY, which caller threads write and the timer
     * reads.
     */
    private final Object mLock = new Object();

    private final FloatingViewManager mManager;
    private final Handler mHandler;
    private final View[] mViews;
    private final long mUpdateIntervalMillis;
    /**
     * A single params object is shared by every view; after the constructor, only its position
     * changes.
     */
    private final FloatingViewParams mParams;

    /**
     * Keeps start from posting a second timer loop while one is running.
     */
    private boolean mHasStarted = false;
    private boolean mNeedsUpdate = false;
    private boolean mVisibled = false;
    /**
     * -1 until the first accepted show; shouldUpdate still returns true then, because mVisibled is
     * false.
     */
    private int mForm = -1;
    private int mX = -1;
    private int mY = -1;
    /**
     * The view showImpl last added or updated; it is removed when the form changes.
     */
    private View mViewActive = null;

    private final Runnable mUpdateHandler = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                // The state is applied while holding the lock, so a show or move from another
                // thread cannot change form and position halfway through.
                if (mNeedsUpdate) {
                    mNeedsUpdate = false;
                    if (mVisibled) {
                        showImpl();
                    } else {
                        hideImpl();
                    }
                }
            }
            // Rescheduled outside the lock; the loop runs until stop removes the callbacks.
            mHandler.postDelayed(mUpdateHandler, mUpdateIntervalMillis);
        }
    };

    private final Runnable mHideHandler = new Runnable() {
        @Override
        public void run() {
            hideImpl();
        }
    };

    /**
     * @param manager
     *            ポインタを表示するために使う {@link FloatingViewManager}。
     * @param handler
     *            ポインタの再表示などを行うためのハンドラー。
     * @param alpha
     *            ポインタの透明度。{@link #ALPHA_MIN}～{@link #ALPHA_MAX} の間で指定します。{@value #ALPHA_MIN} だと完全に透明状態になります。{@value #ALPHA_MAX} だと完全に不透明状態になります。
     * @param updateIntervalMillis
     *            ポインタの再表示間隔（ミリ秒）。{@link #UPDATE_INTERVAL_MILLIS_MAX} 以下の正の値で指定します。
     * @param views
     *            ポインタの各表示形態を表す {@link View} の配列。ポインタの形態は {@link #show(int, int, int)} で
     *            form 番目が表示されます。0始まりです。
     */
    public FloatingPointView(FloatingViewManager manager,
                             Handler handler,
                             float alpha,
                             long updateIntervalMillis,
                             View[] views) {

        if (manager == null) {
            throw new NullPointerException("manager must be not null.");
        }
        if (handler == null) {
            throw new NullPointerException("handler must be not null.");
        }
        if (alpha < ALPHA_MIN) {
            throw new IllegalArgumentException("alpha is too small.");
        }
        if (alpha > ALPHA_MAX) {
            throw new IllegalArgumentException("alpha is too big.");
        }
        if (updateIntervalMillis <= 0) {
            throw new IllegalArgumentException("updateIntervalMillis must be positive value.");
        }
        if (updateIntervalMillis > UPDATE_INTERVAL_MILLIS_MAX) {
            throw new IllegalArgumentException("updateIntervalMillis is too big.");
        }

        // Rejects a null array or null elements. An empty array passes, and then every show
        // returns false.
        verifyViews(views);

        mManager = manager;
        mHandler = handler;
        mViews = views;
        mUpdateIntervalMillis = updateIntervalMillis;

        mParams = new FloatingViewParams();
        // The same alpha applies to every form's view.
        mParams.setAlpha(alpha);
        mParams.setGravity(Gravity.TOP | Gravity.LEFT);
        mParams.setNoLimitAllowed(true);
        mParams.setTouchable(false);
    }

    @Override
    public boolean start() {

        boolean result = true;
        // A second start while running returns true without posting anything.
        if (!mHasStarted) {
            mHasStarted = true;
            result = mHandler.post(mUpdateHandler);
        }
        return result;
    }

    @Override
    public boolean stop() {

        boolean result = false;
        if (mHasStarted) {
            // The hide task is posted first. Only if that succeeds is the timer removed and the
            // started and visible flags cleared, so a show after the next start shows again.
            if (mHandler.post(mHideHandler)) {
                mHasStarted = false;
                mHandler.removeCallbacks(mUpdateHandler);
                synchronized (mLock) {
                    mVisibled = false;
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean show(int form, int x, int y) {

        boolean result = false;
        // An out-of-range form returns false and leaves the state unchanged.
        if (form >= 0 && form < mViews.length) {
            synchronized (mLock) {
                // Repeating the shown state is a no-op. For example, a second show(0, 5, 5) while
                // visible returns false and sets no update.
                if (shouldUpdate(form, x, y)) {
                    mNeedsUpdate = true;
                    mVisibled = true;
                    mForm = form;
                    mX = x;
                    mY = y;
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean hide() {
        boolean result = false;
        synchronized (mLock) {
            // hide while already hidden returns false and schedules nothing.
            if (mVisibled) {
                mNeedsUpdate = true;
                mVisibled = false;
                result = true;
            }
            return result;
        }
    }

    @Override
    public boolean move(int x, int y) {
        boolean result = true;
        synchronized (mLock) {
            // move is ignored while hidden; while visible it keeps the current form.
            if (!mVisibled) {
                result = false;
            } else {
                mNeedsUpdate = true;
                mX = x;
                mY = y;
            }
            return result;
        }
    }

    private void showImpl() {
        View view = mViews[mForm];
        // Switching forms removes the previous view before the new one is placed.
        if (view != mViewActive && mViewActive != null) {
            mManager.removeView(mViewActive);
        }
        mParams.setPosition(mX, mY);
        // An already added view is updated in place rather than added twice.
        if (mManager.viewIsAdded(view)) {
            mManager.updateView(view, mParams);
        } else {
            mManager.addView(view, mParams);
        }
        mViewActive = view;
    }

    private void hideImpl() {
        // Iterates every form's view rather than only the active one.
        for (View view : mViews) {
            mManager.removeView(view);
        }
        mViewActive = null;
    }

    private void verifyViews(View[] views) {
        if (views == null) {
            throw new IllegalArgumentException("views is null.");
        }
        for (View view : views) {
            if (view == null) {
                throw new IllegalArgumentException("views contains null.");
            }
        }
    }

    private boolean shouldUpdate(int form, int x, int y) {
        // True when hidden, or when the form or either coordinate differs from the recorded state.
        return !mVisibled
                || form != mForm
                || x != mX
                || y != mY;
    }
}
