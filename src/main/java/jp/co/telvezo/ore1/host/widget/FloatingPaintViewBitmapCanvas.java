/*
 * Draws strokes into an off-screen square bitmap and copies that bitmap onto the overlay surface
 * on a periodic timer. Touch calls draw straight into mCanvas on the caller's thread and set
 * mUpdated. Start, stop, clear and close are posted to the handler. There, the timer runnable
 * redraws the surface only when mUpdated is set, then schedules itself again. The bitmap is
 * allocated on the first start, erased on start, stop and clear, and recycled by close.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Display;
import android.view.View;

import jp.co.telvezo.android.framebuffer.DisplayUtility;
import jp.co.telvezo.android.view.floating.FloatingViewManager;

public class FloatingPaintViewBitmapCanvas extends FloatingPaintViewBase {

    /**
     * Kept here because the base class field is private; it is needed to query the display size.
     */
    private final FloatingViewManager mManager;
    private Bitmap mBitmap = null;  //< 描画用ビットマップ
    private Canvas mCanvas = null;    //< 描画用キャンバス
    /**
     * Volatile because touch calls set it on the caller's thread while the timer reads and clears
     * it on the handler's thread.
     */
    private volatile boolean mUpdated = false;
    /**
     * When true, the next tick wipes the surface instead of copying the bitmap.
     */
    private boolean mNeedsClear = false;    //< 背景を透明色で抜くか否か
    /**
     * End of the last drawn segment; move and release draw from this point.
     */
    private int mPrevX = 0; //< 直前に描画した x 座標
    private int mPrevY = 0; //< 直前に描画した y 座標

    private final Runnable mCloseHandler = new Runnable() {
        @Override
        public void run() {
            // The stop steps come first, so the pending tick is removed before the bitmap is
            // recycled. Both run on the handler's thread, so no tick can run in between.
            stopInternal();
            removeSurfaceView();
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    };

    private final Runnable mStartHandler = new Runnable() {
        @Override
        public void run() {
            // mSurfaceView is already set, because the base constructor's creation task was posted
            // earlier to the same handler and runs first.
            mSurfaceView.setVisibility(View.VISIBLE);
            clearBitmap();
            // clearBitmap has just set mUpdated and mNeedsClear, so the first tick, one interval
            // later, wipes the surface.
            postActionDelayed(mOnTimerHandler, mUpdateIntervalMillis);
        }
    };

    private final Runnable mOnTimerHandler = new Runnable() {
        @Override
        public void run() {
            if (mUpdated) {
                // Cleared first, so a stroke drawn on another thread meanwhile gets its own redraw.
                mUpdated = false;
                // With mNeedsClear set, this tick only wipes the surface and does not copy the
                // bitmap.
                invalidateSurfaceView(mNeedsClear);
                mNeedsClear = false;
            }
            // The tick is always rescheduled; only the removeAction in stopInternal ends the loop.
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
            // The view is hidden while the bitmap is erased and is then shown, whatever its
            // visibility was before.
            mSurfaceView.setVisibility(View.INVISIBLE);
            clearBitmap();
            mSurfaceView.setVisibility(View.VISIBLE);
        }
    };

    public FloatingPaintViewBitmapCanvas(FloatingViewManager manager,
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

    public FloatingPaintViewBitmapCanvas(FloatingViewManager manager,
            final Context context,
            final Handler handler,
            final int penColor,
            final int penStrokeWidth,
            final boolean antiAliasEnabled,
            final long updateIntervalMillis) {
        super(manager, context, handler, penColor, penStrokeWidth, antiAliasEnabled, updateIntervalMillis);
        mManager = manager;
    }

    @Override
    protected boolean closeImpl() {
        return postAction(mCloseHandler);
    }

    @Override
    protected boolean startImpl() {
        // Allocated only once; later starts reuse the same bitmap and canvas.
        if (mBitmap == null) {

            // 画面の向きによらず収まるよう、画面の長辺を一辺とする
            // 正方形のビットマップを作る。

            DisplayUtility du = new DisplayUtility();
            Display display = mManager.getWindowManager().getDefaultDisplay();
            Point size = du.getRealSize(display);
            // For a 1080x1920 display, wh is 1920, so the 1920x1920 bitmap covers the display in
            // either orientation.
            int wh = Math.max(size.x, size.y);
            // ARGB_4444 uses 2 bytes per pixel, so 1920x1920 takes 7,372,800 bytes.
            mBitmap = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_4444);
            mCanvas = new Canvas(mBitmap);
        }

        return postAction(mStartHandler);
    }

    @Override
    protected boolean stopImpl() {
        return postAction(mStopHandler);
    }

    @Override
    protected boolean pressImpl(int x, int y) {
        // Before the first start mCanvas is null, so nothing is drawn, but the point is still
        // recorded as the segment start.
        if (mCanvas != null) {
            mCanvas.drawPoint(x, y, mPaint);
        }
        mPrevX = x;
        mPrevY = y;
        mUpdated = true;
        return true;
    }

    @Override
    protected boolean moveImpl(int x, int y) {
        if (mCanvas != null) {
            // Each segment starts where the previous one ended, so a run of moves forms a
            // connected polyline.
            mCanvas.drawLine(mPrevX, mPrevY, x, y, mPaint);
        }
        mPrevX = x;
        mPrevY = y;
        mUpdated = true;
        return true;
    }

    @Override
    protected boolean releaseImpl(int x, int y) {
        if (mCanvas != null) {
            mCanvas.drawLine(mPrevX, mPrevY, x, y, mPaint);
        }
        mPrevX = x;
        mPrevY = y;
        mUpdated = true;
        return true;
    }

    @Override
    protected boolean clearImpl() {
        return postAction(mClearHandler);
    }

    @Override
    protected boolean updateSurfaceViewImpl(Canvas canvas) {

        if (mBitmap != null) {
            // Drawn at the origin; the part of the square beyond the surface on its shorter axis
            // is clipped.
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }

        return true;
    }

    private void clearBitmap() {
        if (mCanvas != null) {
            // CLEAR mode sets every pixel to fully transparent.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        mUpdated = true;
        mNeedsClear = true;
    }

    private void stopInternal() {
        // Hides the view, erases the bitmap and cancels the pending tick, so the next start posts
        // a fresh timer loop.
        mSurfaceView.setVisibility(View.INVISIBLE);
        clearBitmap();
        removeAction(mOnTimerHandler);
    }
}
