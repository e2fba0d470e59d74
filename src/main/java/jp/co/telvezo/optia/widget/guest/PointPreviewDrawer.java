/*
 * Shows a marker image where the operator points, before the host answers. drawPointPreview queues
 * each event's position under mLockRequests and calls draw(). onDrawerDraw polls the queue; for
 * each request it moves mCurrentRect to the position, sizes it to the bitmap size times the canvas
 * scale, clears the canvas and draws the bitmap, then calls doDraw. Nothing accumulates: each
 * frame holds only the latest point. stop and stopForced empty the queue, and stopForced first
 * sets mStopRequest so a running loop quits.
 */
package jp.co.telvezo.optia.widget.guest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.LinkedList;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;
import jp.co.telvezo.optia.R;

/**
 * 操作者が位置を指定したら、ホストから帰ってくるのを待たずにまず自身にのみ表示
 */
public class PointPreviewDrawer extends AbstractOverlayDrawer {

    //表示のためのデータ
    private final int GRAPHIC_ALPHA_VALUE = 128;
    /**
     * Only the position is kept, since every point is drawn the same way.
     */
    private static class Request {
        public float mTargetX;
        public float mTargetY;
    }
    //リクエストキュー
    private final Object mLockRequests = new Object();
    private LinkedList<Request> mRequests = new LinkedList<>();
    //点の描画画像
    private final Bitmap mPointBitmap;
    /**
     * Source rectangle covering the whole image; mCurrentRect is the reused destination rectangle.
     */
    private final Rect mBaseRect;
    private Rect mCurrentRect = new Rect();
    //点の描画ブラシ
    private final Paint mPaint;

    public PointPreviewDrawer(Context context, IOverlayOwner owner) {
        super(context, owner);

        mPaint = new Paint();
        // This paint's alpha is what applies when the bitmap is drawn.
        mPaint.setAlpha(GRAPHIC_ALPHA_VALUE);
        Drawable point = context.getResources().getDrawable(R.drawable.point_normal);
        point.setAlpha(GRAPHIC_ALPHA_VALUE);
        // Throws ClassCastException if the resource is not a BitmapDrawable.
        mPointBitmap = BitmapDrawable.class.cast(point).getBitmap();
        mBaseRect = new Rect(0, 0, mPointBitmap.getWidth(), mPointBitmap.getHeight());
    }

    /**
     * 点を描画
     */
    public void drawPointPreview(SimpleMotionEvent event) {

        Request req = new Request();
        req.mTargetX = event.getX();
        req.mTargetY = event.getY();
        synchronized (mLockRequests) {
            mRequests.add(req);
        }
        draw();
    }

    @Override
    public void stop() {
        super.stop();

        synchronized (mLockRequests) {
            mRequests.clear();
        }
    }

    @Override
    public void stopForced() {
        // Set before clearing so a running loop stops at its next check.
        mStopRequest = true;

        //描画を待たずに、蓄積されたリクエストをクリアする
        synchronized (mLockRequests) {
            mRequests.clear();
        }

        //描画停止まで待つ
        super.stopForced();
    }

    @Override
    void onDrawerDraw() {

        // Reset at the start of each pass, so only a stop during this pass ends it early.
        mStopRequest = false;

        //リクエストに基づいて点を表示してく
        while (true) {

            Request req = getRequest();
            if (req == null) {
                //全て表示したら終了
                break;
            }

            //停止されていたら描画終了、ループから抜ける
            if (mStopRequest) {
                break;
            }

            //表示
            mCurrentRect.offsetTo(Math.round(req.mTargetX), Math.round(req.mTargetY));
            // Must follow offsetTo, since right and bottom are derived from the new left and top.
            updateCurrentRectSize();
            drawRequest(getCanvas());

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
     * 画面をクリアして点を描画する
     *
     */
    private void drawRequest(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        //画面クリア
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(mPointBitmap, mBaseRect, mCurrentRect, mPaint);
    }


    private void updateCurrentRectSize() {
        float scale = getCanvasScale();
        // Example: a 48 by 48 image at scale 1.5 becomes 72 by 72.
        int width = Math.round(mBaseRect.width() * scale);
        int height = Math.round(mBaseRect.height() * scale);
        mCurrentRect.right = mCurrentRect.left + width;
        mCurrentRect.bottom = mCurrentRect.top + height;
    }
}
