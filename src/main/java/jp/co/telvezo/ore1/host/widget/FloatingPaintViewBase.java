/*
 * Base for a full-screen overlay that draws pen strokes onto a SurfaceView registered with a
 * FloatingViewManager. The constructor validates its arguments and builds the shared Paint. It
 * then posts the creation and registration of the surface view to the given Handler, so
 * mSurfaceView is null until that task has run. The public IPaintView calls return false once
 * close has succeeded, and otherwise pass on to the abstract methods ending in Impl that a
 * subclass supplies. Subclasses schedule work with postAction or postActionDelayed and redraw
 * through invalidateSurfaceView, which locks the surface canvas and either wipes it or hands it to
 * updateSurfaceViewImpl.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

public abstract class FloatingPaintViewBase implements IPaintView {

    /// コンストラクタで追加で指定するパラメータの既定値
    public static final int PEN_COLOR_DEFAULT = Color.RED;
    public static final int PEN_STROKE_WIDTH_DEFAULT = 5;   //< 線の太さ（px）
    public static final boolean ANTI_ALIAS_ENABLED_DEFAULT = false; //< アンチエイリアス有無
    /**
     * The constructor accepts intervals from 1 to UPDATE_INTERVAL_MILLIS_MAX inclusive, so this
     * default is the smallest allowed value.
     */
    public static final long UPDATE_INTERVAL_MILLIS_DEFAULT = 1; //< 再描画間隔の既定値（ミリ秒）
    /**
     * Inclusive upper bound: 1000 passes the constructor check, and 1001 throws
     * IllegalArgumentException.
     */
    public static final long UPDATE_INTERVAL_MILLIS_MAX = 1000;  //< 再描画間隔の上限（ミリ秒）

    /// コンストラクタの引数
    private final FloatingViewManager mManager;    //< フローティングView管理
    private final Context mContext; //< サービスやアプリのコンテキスト
    private final Handler mHandler; //< 描画処理の実行に使うハンドラ
    /**
     * Protected so subclasses can use it as the delay between their periodic redraw ticks.
     */
    protected final long mUpdateIntervalMillis; //< 再描画間隔（最小値）

    protected final Paint mPaint; //< ペイント

    /**
     * Set by press and cleared by release, and close does not reset it. While it is false, move
     * returns false without calling moveImpl, so a move with no press before it draws nothing.
     */
    private boolean mDowned = false;    //< タッチ中か否か
    /**
     * Becomes true only when closeImpl reports success. From then on every public operation
     * returns false without reaching the subclass.
     */
    private boolean mClosed = false;    //< 終了処理済か否か

    /**
     * Assigned on the handler's thread by the task posted in the constructor, and null before that
     * task runs, which invalidateSurfaceView checks.
     */
    protected PaintSurfaceView mSurfaceView = null; //< 描画に使うView（SurfaceView）

    public FloatingPaintViewBase(final FloatingViewManager manager,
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

    public FloatingPaintViewBase(final FloatingViewManager manager,
                                 final Context context,
                                 final Handler handler,
                                 final int penColor,
                                 final int penStrokeWidth,
                                 final boolean antiAliasEnabled,
                                 final long updateIntervalMillis) {

        // Null arguments fail here in the caller's thread rather than later inside the posted
        // task.
        if (manager == null) {
            throw new NullPointerException("manager must be not null.");
        }
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }
        if (handler == null) {
            throw new NullPointerException("handler must be not null.");
        }
        // Zero or negative widths are rejected. penColor is not checked, so any ARGB int is
        // accepted.
        if (penStrokeWidth <= 0) {
            throw new IllegalArgumentException("penStrokeWidth must be positive value.");
        }
        if (updateIntervalMillis <= 0) {
            throw new IllegalArgumentException("updateIntervalMillis must be positive value.");
        }
        if (updateIntervalMillis > UPDATE_INTERVAL_MILLIS_MAX) {
            throw new IllegalArgumentException("updateIntervalMillis is too big.");
        }

        mManager = manager;
        mContext = context;
        mHandler = handler;
        mUpdateIntervalMillis = updateIntervalMillis;

        // Shared with subclasses through mPaint. The style is left at the Paint default here, and
        // a subclass may change it.
        mPaint = new Paint();
        mPaint.setColor(penColor);
        mPaint.setStrokeWidth(penStrokeWidth);
        mPaint.setAntiAlias(antiAliasEnabled);

        // Creation is posted rather than done inline, so the view is built on the handler's thread
        // and the constructor returns before mSurfaceView is set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // ハンドラのスレッドで描画用 View を生成し、
                // 全画面・タッチ不可のフローティング View として追加する。

                mSurfaceView = new PaintSurfaceView(mContext);
                // Starts hidden; subclasses make it visible when start is handled.
                mSurfaceView.setVisibility(View.INVISIBLE);

                FloatingViewParams params = new FloatingViewParams();
                params.setGravity(Gravity.TOP | Gravity.LEFT);
                params.setTouchable(false);
                params.setNoLimitAllowed(true);
                params.setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

                mManager.addView(mSurfaceView, params);
            }
        });
    }

    @Override
    public boolean close() {
        // A second close returns false. If closeImpl fails, mClosed stays false, so close can be
        // called again.
        if (mClosed) {
            return false;
        }

        // The subclass result decides the flag. For example, if closeImpl's post is refused,
        // mClosed stays false and the other calls keep working.
        mClosed = closeImpl();
        return mClosed;
    }

    @Override
    public boolean start() {
        return mClosed ? false : startImpl();
    }

    @Override
    public boolean stop() {
        return mClosed ? false : stopImpl();
    }

    @Override
    public boolean press(int x, int y) {
        if (mClosed) {
            return false;
        }

        // Set before pressImpl runs and whatever pressImpl returns, so a following move is passed
        // on even if the press itself failed.
        mDowned = true;
        return pressImpl(x, y);
    }

    @Override
    public boolean move(int x, int y) {
        return !mClosed && mDowned ? moveImpl(x, y) : false;
    }

    @Override
    public boolean release(int x, int y) {
        if (mClosed) {
            return false;
        }

        // Cleared before releaseImpl. The release is passed on even without an earlier press, and
        // the subclass decides how to handle that.
        mDowned = false;
        return releaseImpl(x, y);
    }

    @Override
    public boolean clear() {
        return mClosed ? false : clearImpl();
    }

    /**
     * Transparent surface whose holder is tracked through its callbacks, so drawing happens only
     * between surfaceCreated and surfaceDestroyed.
     */
    protected class PaintSurfaceView extends SurfaceView {

        private SurfaceHolder mHolder = null;

        private final SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Kept only while the surface exists; invalidateCanvas does nothing while this is
                // null.
                mHolder = holder;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mHolder = null;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // A size or format change repaints the subclass content without wiping first.
                invalidateCanvas(false);
            }
        };

        public PaintSurfaceView(Context context) {
            super(context);
            // A transparent pixel format lets undrawn areas show what lies beneath the overlay.
            getHolder().setFormat(PixelFormat.TRANSPARENT);
            getHolder().addCallback(mCallback);
        }

        /**
         * Returns true only when a holder is present and lockCanvas yields a canvas. With
         * needsClear true the canvas is wiped to transparent; otherwise the subclass paints onto
         * it. The subclass result is ignored.
         */
        public boolean invalidateCanvas(boolean needsClear) {
            boolean result = false;
            if (mHolder != null) {
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null) {
                    if (needsClear) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    } else {
                        updateSurfaceViewImpl(canvas);
                    }
                    // Every locked canvas is unlocked and posted here; this releases the lock and
                    // puts the frame on screen.
                    mHolder.unlockCanvasAndPost(canvas);
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
    }

    protected abstract boolean closeImpl();
    protected abstract boolean startImpl();
    protected abstract boolean stopImpl();
    protected abstract boolean pressImpl(int x, int y);
    protected abstract boolean moveImpl(int x, int y);
    protected abstract boolean releaseImpl(int x, int y);
    protected abstract boolean clearImpl();
    /**
     * Receives the locked surface canvas from invalidateCanvas, which ignores the return value.
     */
    protected abstract boolean updateSurfaceViewImpl(Canvas canvas);

    /**
     * Handler にアクションを予約する。
     * @param action 実行するアクション。
     * @return true : 正常に登録できた。
     */
    protected boolean postAction(Runnable action) {
        // Passes back Handler.post's result, which is false when the handler's looper is exiting.
        return mHandler.post(action);
    }

    /**
     * Handler にアクションを予約する。
     * @param action 実行するアクション
     * @param delayMillis 遅延時間（ミリ秒）
     * @return true : 正常に登録できた。
     */
    protected boolean postActionDelayed(Runnable action, long delayMillis) {
        return mHandler.postDelayed(action, delayMillis);
    }

    /**
     * Handler に登録したアクションを取り消す。
     * @param action 実行するアクション
     */
    protected void removeAction(Runnable action) {
        // Cancels every pending post of this exact Runnable instance.
        mHandler.removeCallbacks(action);
    }

    /**
     * 表示用 SurfaceView を閉じる。
     * @return true : 正常に閉じた。
     */
    protected boolean removeSurfaceView() {
        return mManager.removeView(mSurfaceView);
    }

    /**
     * 表示用 SurfaceView を更新する。
     * @return true : 正常に更新した。
     */
    protected boolean updateSurfaceView() {
        return invalidateSurfaceView(false);
    }

    /**
     * 表示用 SurfaceView を初期化する。
     * @return true : 正常に初期化した。
     */
    protected boolean clearSurfaceView() {
        return invalidateSurfaceView(true);
    }

    /**
     * 表示用 SurfaceView を描画更新する。
     * @return true : 正常に更新した。
     */
    protected boolean invalidateSurfaceView(boolean needsClear) {
        // Returns false while the posted creation task has not yet assigned the view.
        return mSurfaceView == null ? false : mSurfaceView.invalidateCanvas(needsClear);
    }
}
