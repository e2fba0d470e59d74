/*
 * Draws a local preview of the operator's stroke as each touch event arrives. drawPaintPreview
 * turns each event into a Request, queues it under mLockRequests and calls draw(). onDrawerDraw
 * polls one request at a time: drawRequest adds a dot or segment to a persistent offscreen bitmap,
 * copies the whole bitmap onto the drawer canvas, and doDraw follows. Because the bitmap keeps
 * earlier segments, each frame shows the stroke so far. stop and stopForced empty the queue and
 * recycle the bitmap, and the flag that stopForced sets makes the next drawPaintPreview rebuild it
 * through init.
 */
package jp.co.telvezo.optia.widget.guest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import java.util.LinkedList;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;

/**
 * 操作者が引いた線をホストのレスポンスを待たずに、自身にのみ表示する
 */
public class PaintPreviewDrawer extends AbstractOverlayDrawer {

    private static final String TAG = "PaintPreviewDrawer";

    //オフスクリーン
    private Bitmap mOffScreen = null;
    /**
     * Draws into mOffScreen and is nulled together with it, so drawRequest draws nothing while no
     * buffer exists.
     */
    private Canvas mOffCanvas = null;

    //表示のためのデータ
    private final float DEFAULT_STROKE_WIDTH = 5.0f;
    /**
     * Out of 255, so the preview line is half transparent.
     */
    private final int LINE_ALPHA_VALUE = 128;
    private static class Request {
        public int mType;
        public float mTargetX;
        public float mTargetY;
    }
    //リクエストキュー
    private final Object mLockRequests = new Object();
    /**
     * Filled on the caller's thread and drained in onDrawerDraw, with every access under
     * mLockRequests.
     */
    private LinkedList<Request> mRequests = new LinkedList<>();
    //直線の起点があるかどうか
    private boolean mHasPoint = false;
    //直線を書いてる場合の起点
    private float mX = 0;
    /**
     * Previous request's position, used as the start of the next MOVE or UP segment.
     */
    private float mY = 0;
    //線の描画ブラシ
    private final Paint mPaint;

    public PaintPreviewDrawer(Context context, IOverlayOwner owner) {
        super(context, owner);

        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(LINE_ALPHA_VALUE);
    }

    /**
     * 直線を描画
     */
    public void drawPaintPreview(SimpleMotionEvent event) {

        // stopForced recycles the buffer and leaves this flag set, so the first event after it
        // rebuilds the buffer before queuing.
        if (mStopRequest) {
            //初期化
            init();
        }
        Request req = new Request();
        req.mType = event.getAction();
        req.mTargetX = event.getX();
        req.mTargetY = event.getY();
        synchronized (mLockRequests) {
            mRequests.add(req);
        }
        draw();
    }

    public void init() {
        if (mOffScreen != null) {
            mOffScreen.recycle();
        }
        final Rect baseRect = getBaseRect();
        // The buffer matches getBaseRect; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        mOffScreen = Bitmap.createBitmap(baseRect.width(), baseRect.height(), Bitmap.Config.ARGB_8888);
        mOffCanvas = new Canvas(mOffScreen);

        // Clears the start point so the first request on a fresh buffer cannot join a stale
        // position.
        mHasPoint = false;
        mX = 0;
        mY = 0;
    }

    @Override
    public void stop() {
        super.stop();

        synchronized (mLockRequests) {
            mRequests.clear();
        }

        // The canvas is dropped with the bitmap so no later request draws into recycled memory.
        if (mOffScreen != null) {
            mOffScreen.recycle();
            mOffScreen = null;
            mOffCanvas = null;
        }
    }

    @Override
    public void stopForced() {
        // Set before the queue is cleared so a running loop breaks at its next check.
        mStopRequest = true;

        //描画を待たずに、蓄積されたリクエストをクリアする
        synchronized (mLockRequests) {
            mRequests.clear();
        }

        //描画停止まで待つ
        super.stopForced();

        //オフスクリーンの破棄
        if (mOffScreen != null) {
            // Recycling comes last so the bitmap is not released while a pass may still be copying
            // it.
            mOffScreen.recycle();
            mOffScreen = null;
            mOffCanvas = null;
        }
    }

    @Override
    void onDrawerDraw() {

        // Reset on every pass, so only a stop made while this loop runs ends it early.
        mStopRequest = false;

        //リクエストに基づいて直線を表示してく
        while (true) {

            Request req = getRequest();
            if (req == null) {
                //全て表示したら終了
                break;
            }

            //停止されていたら描画終了、ループから抜ける
            if (mStopRequest) {
                // The request already polled is dropped, not requeued.
                break;
            }

            //表示
            drawRequest(getCanvas(), req);

            //描画結果の転送
            doDraw();
        }
    }

    private Request getRequest() {
        synchronized (mLockRequests) {
            return mRequests.poll();
        }
    }

    /**
     *
     * オフスクリーンに描画する
     *
     */
    private void drawRequest(Canvas canvas, Request req) {
        if (canvas == null) {
            return;
        }

        if (mOffCanvas == null) {
            return;
        }

        // Example: DOWN at (10,10) draws a dot; MOVE to (20,10) draws (10,10)-(20,10); a repeated
        // MOVE to (20,10) fails needDraw; UP at (30,10) draws (20,10)-(30,10) and ends the stroke.
        switch (req.mType) {
            case MotionEvent.ACTION_DOWN:
                // Width is recomputed from the current canvas scale before every draw so zoom
                // changes apply to new segments.
                setLineWidth();
                mOffCanvas.drawPoint(req.mTargetX, req.mTargetY, mPaint);
                mHasPoint = true;
                break;
            case MotionEvent.ACTION_UP:
                if (mHasPoint) {
                    if (needDraw(req)) {
                        //直線描画！
                        setLineWidth();
                        mOffCanvas.drawLine(mX, mY, req.mTargetX, req.mTargetY, mPaint);
                    }
                }
                mHasPoint = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHasPoint) {
                    if (needDraw(req)) {
                        //直線描画！
                        setLineWidth();
                        mOffCanvas.drawLine(mX, mY, req.mTargetX, req.mTargetY, mPaint);
                    }
                }
                // A MOVE with no start point draws nothing but becomes the start point for the
                // next one.
                mHasPoint = true;
                break;
            default:
                break;
        }


        //オフスクリーンの転送
        if (mOffScreen == null) {
            Log.w(TAG, "mOffScreen is null.");
        } else if (mOffScreen.isRecycled()) {
            Log.w(TAG, "mOffScreen is already recybled.");
        } else {
            // Copies the whole accumulated buffer at the origin, so the canvas shows every segment
            // since init.
            canvas.drawBitmap(mOffScreen, 0, 0, null);
        }

        //次回スタート位置の記録
        mX = req.mTargetX;
        mY = req.mTargetY;
    }

    private boolean needDraw(Request req) {
        // True only when a start point exists and the position changed, so zero-length segments
        // are skipped.
        return (mHasPoint && (mX != req.mTargetX || mY != req.mTargetY));
    }

    private void setLineWidth() {
        float scale = getCanvasScale();
        // Example: scale 2.0 gives a width of 10.0.
        float storokeWidth = DEFAULT_STROKE_WIDTH * scale;
        mPaint.setStrokeWidth(storokeWidth);
    }

}
