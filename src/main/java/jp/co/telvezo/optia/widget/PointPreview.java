/*
 * Shows a translucent pointer image that follows the touch on a canvas given from outside.
 * setEnabled(true) loads the pointer bitmap once, and setEnabled(false) wipes the canvas. Each
 * draw first clears the whole canvas and then draws the bitmap, scaled by the remote-scale
 * preference, with its top-left corner at the latest touch point. Press and release always redraw
 * at the new point when enabled and a canvas is set. A move redraws only when the point differs
 * from the stored one.
 */
package jp.co.telvezo.optia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import jp.co.telvezo.optia.R;

/**
 * <pre>
 * 機能 : ポインタータイプのプレビュークラス
 * </pre>
 */
public class PointPreview extends Preview
{
    private final int GRAPHIC_ALPHA_VALUE = 128; /* ポインタ画像のアルファ値 */
    private Context mContext = null; /* コンテキスト */

    /**
     * ポインタ画像のインスタンス
     */
    private Bitmap mPointBitmap = null;

    /**
     * プレビュー書き込み用キャンバスのインスタンス
     */
    private Canvas mCanvas = null;
    private Paint mPaint = null; /* プレビューのペイント */

    private boolean mEnabled = false; /* このクラスの有効性 */

    /**
     * Set by onMove only. Press and release neither read nor reset it, so only the very first move
     * is skipped by the change test.
     */
    private boolean mHasPoint = false; /* Pointを持っているかどうかのフラグ */
    private float mX = 0;
    private float mY = 0;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public PointPreview(Context context)
    {
        super(context);
        mContext = context;
        mPaint = new Paint();
        mPaint.setAlpha(GRAPHIC_ALPHA_VALUE);
    }

    /**
     * 書き込み先のキャンバスを設定する
     * @param canvas
     */
    public void setCanvas(Canvas canvas){
        mCanvas = canvas;
    }

    /**
     * このプレビューの利用の可否の設定を行う
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // Enabling loads the bitmap and draws nothing yet. Disabling wipes whatever pointer is
        // currently on the canvas.
        if (mEnabled == true) {
            initializePointPreview();
        } else {
            // クリア
            finalizePointPreview();
        }
    }

    @Override
    public boolean onPress(float x, float y) {
        boolean enabled = true;
        // The point is stored even when nothing is drawn, so a later move compares against it.
        mX = x;
        mY = y;

        if (mEnabled == true) {
            if (mCanvas == null) {
                enabled = false;
            } else {
                // プレビューのスケールに合わせて描画
                drawBitmap();
            }
        } else {
            enabled = false;
        }

        return enabled;
    }

    @Override
    public boolean onRelease(float x, float y) {
        boolean enabled = true;

        mX = x;
        mY = y;

        if (mEnabled == true) {
            if (mCanvas == null) {
                enabled = false;
            } else {
                // プレビューのスケールに合わせて描画
                drawBitmap();
            }
        } else {
            enabled = false;
        }

        return enabled;
    }

    @Override
    public boolean onMove(float x, float y) {
        boolean enabled = true;

        boolean hasPoint = mHasPoint;
        // The flag and point are read before they are overwritten, so the comparison is against
        // the previous touch.
        boolean isChange = (hasPoint && ((x != mX) || (y != mY)));
        mHasPoint = true;
        mX = x;
        mY = y;

        if ((mEnabled == false) || (mCanvas == null) || (isChange == false)) {
            enabled = false;
        } else {
            // プレビューのスケールに合わせて描画
            drawBitmap();
        }

        return enabled;
    }

    /**
     * プレビューキャンバスのクリアを行う
     */
    private void clearCanvas() {
        if (mCanvas != null) {
            // The CLEAR mode sets every pixel to fully transparent, not merely painting
            // transparent over the old pixels, so the previous pointer disappears.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * プレビューキャンバスへBitmapの書き込みを行う
     */
    private void drawBitmap() {
        // キャンバスを一度クリアする
        clearCanvas();

        // For a 40×40 bitmap and a preference of 50, the scale is 0.5, giving a 20×20 rectangle
        // from (mX, mY) to (mX+20, mY+20).
        float scale = getDesktopConfigScale();
        // 移動後の座標から、スケールに合わせた大きさの四角形を作成する
        int width = Math.round(mPointBitmap.getWidth() * scale);
        int height = Math.round(mPointBitmap.getHeight() * scale);
        RectF rect = new RectF(mX, mY, mX + width, mY + height);

        // 作成した四角形に描画する
        mCanvas.drawBitmap(mPointBitmap, null, rect, mPaint);
    }

    /**
     * ポインタープレビューを初期化する
     */
    private void initializePointPreview() {
        // ポインターBitmapを生成する
        if (mPointBitmap == null) {
            // The cast below requires this resource to load as a BitmapDrawable; any other
            // drawable type would throw a ClassCastException.
            Drawable point = mContext.getResources().getDrawable(R.drawable.point_normal);
            // Alpha is also set on mPaint, which is what drawBitmap uses when it draws the bitmap.
            point.setAlpha(GRAPHIC_ALPHA_VALUE);
            mPointBitmap = BitmapDrawable.class.cast(point).getBitmap();
        }

    }

    /**
     * ポインタープレビューを終了する
     */
    private void finalizePointPreview() {
        clearCanvas();
    }
}
