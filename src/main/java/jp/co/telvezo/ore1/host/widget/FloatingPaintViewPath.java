/*
 * Records strokes as line segments in a Path and renders the whole Path onto the overlay surface
 * on a periodic handler timer. Press stores a start point. Each move or release while drawing
 * appends a segment from the last point and sets mUpdated. Start, stop, clear and close are posted
 * to the handler, where resetPath empties the Path and marks the surface for a wipe. The timer
 * repaints only when mUpdated is set, and it schedules itself again until stopInternal removes it.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.View;

import jp.co.telvezo.android.view.floating.FloatingViewManager;

public class FloatingPaintViewPath extends FloatingPaintViewBase {

    private final Path mPath = new Path();
    /**
     * True from press until a successful release; while it is false, drawLine adds nothing.
     */
    private boolean mDrawing = false;   //< 実際に描画処理をするか否か
    /**
     * Volatile because touch calls write it while the handler's timer reads and clears it.
     */
    private volatile boolean mUpdated = false;
    private boolean mNeedsClear = false; //< 背景を透明色で抜くか否か

    /**
     * Start point of the next segment, moved to each segment's end once that segment is appended.
     */
    private int mStartX = 0;
    private int mStartY = 0;
    private int mStopX = 0;
    private int mStopY = 0;

    private final Runnable mCloseHandler = new Runnable() {
        @Override
        public void run() {
            // Cancels the timer before the view is removed and the path is emptied.
            stopInternal();
            removeSurfaceView();
            resetPath();
        }
    };

    private final Runnable mStartHandler = new Runnable() {
        @Override
        public void run() {
            // mSurfaceView is set by now, because the base constructor posted its creation task
            // earlier to the same handler.
            mSurfaceView.setVisibility(View.VISIBLE);
            resetPath();
            postActionDelayed(mOnTimerHandler, mUpdateIntervalMillis);
        }
    };

    private final Runnable mOnTimerHandler = new Runnable() {
        @Override
        public void run() {
            if (mUpdated) {
                // Cleared first, so a stroke drawn on another thread meanwhile gets its own redraw.
                mUpdated = false;
                // Wipes the surface when a reset is pending; otherwise draws the current Path onto
                // it.
                invalidateSurfaceView(mNeedsClear);
                mNeedsClear = false;
            }
            postActionDelayed(mOnTimerHandler, mUpdateIntervalMillis);
        }
    };

    private final Runnable mStopHandler = new Runnable() {
        @Override
        public void run() {
            stopInternal();
        }
    };

    private final Runnable mClearHandler = new Runnable() {
        @Override
        public void run() {
            mSurfaceView.setVisibility(View.INVISIBLE);
            resetPath();
            mSurfaceView.setVisibility(View.VISIBLE);
        }
    };

    public FloatingPaintViewPath(FloatingViewManager manager,
            final Context context,
            final Handler handler) {
        this(manager,
             context,
             handler,
             PEN_COLOR_DEFAULT,
             PEN_STROKE_WIDTH_DEFAULT,
             ANTI_ALIAS_ENABLED_DEFAULT,
             UPDATE_INTERVAL_MILLIS_DEFAULT);
    }

    public FloatingPaintViewPath(FloatingViewManager manager,
            final Context context,
            final Handler handler,
            final int penColor,
            final int penStrokeWidth,
            final boolean antiAliasEnabled,
            final long updateIntervalMillis) {
        super(manager, context, handler, penColor, penStrokeWidth, antiAliasEnabled, updateIntervalMillis);
        // Open line segments enclose no area, so STROKE style is needed for them to appear.
        mPaint.setStyle(Paint.Style.STROKE);    //< パス描画用のスタイルに変更
    }

    @Override
    protected boolean closeImpl() {
        return postAction(mCloseHandler);
    }

    @Override
    protected boolean startImpl() {
        return postAction(mStartHandler);
    }

    @Override
    protected boolean stopImpl() {
        return postAction(mStopHandler);
    }

    @Override
    protected boolean pressImpl(int x, int y) {
        // A press alone adds nothing to the Path, so a tap with no move draws nothing.
        mDrawing = true;
        mStartX = x;
        mStartY = y;
        return true;
    }

    @Override
    protected boolean moveImpl(int x, int y) {
        return drawLine(x, y);
    }

    @Override
    protected boolean releaseImpl(int x, int y) {
        boolean result = false;
        // mDrawing is cleared only if a segment was appended; a release with no press before it
        // returns false.
        if (drawLine(x, y)) {
            mDrawing = false;
            result = true;
        }
        return result;
    }

    @Override
    protected boolean clearImpl() {
        return postAction(mClearHandler);
    }

    @Override
    protected boolean updateSurfaceViewImpl(Canvas canvas) {

        // The whole Path is drawn again on every update, so each redraw costs more as segments
        // accumulate.
        canvas.drawPath(mPath, mPaint);
        return true;
    }

    private void resetPath() {
        // Setting both flags makes the next tick wipe the surface instead of drawing the emptied
        // Path.
        mPath.reset();
        mUpdated = true;
        mNeedsClear = true;
    }

    private void stopInternal() {
        mSurfaceView.setVisibility(View.INVISIBLE);
        resetPath();
        removeAction(mOnTimerHandler);
    }

    private boolean drawLine(int x, int y) {

        // リリースだけ来られるなどにより、おかしな座標から線を引かないように、
        // mDrawing フラグで制御する。

        boolean result = true;
        if (mDrawing) {
            mStopX = x;
            mStopY = y;
            // Each segment is its own moveTo and lineTo contour. For example, press(10,10),
            // move(20,15), move(30,20) adds 10,10→20,15 and then 20,15→30,20.
            mPath.moveTo(mStartX, mStartY);
            mPath.lineTo(mStopX, mStopY);
            mStartX = x;
            mStartY = y;
            mUpdated = true;
        } else {
            result = false;
        }
        return result;
    }
}
