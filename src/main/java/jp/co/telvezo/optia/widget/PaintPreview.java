/*
 * Draws the user's touch trail as a translucent red pen onto a canvas given from outside. Preview
 * sends a down event to onPress, an up event to onRelease and every other event to onMove, each
 * with the touch x and y. Each handler records the point it was given and draws only when enabled,
 * a canvas is set, and, for a move or release, the point differs from the stored one. The stroke
 * width is rescaled from the remote-scale preference before each draw. Each handler returns true
 * exactly when it drew.
 */
package jp.co.telvezo.optia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * <pre>
 * 機能 : お絵描き帳タイプのプレビュークラス
 * </pre>
 */
public class PaintPreview extends Preview
{
    private final float DEFAULT_STROKE_WIDTH = 5; /* ペンの太さ */
    private final int LINE_ALPHA_VALUE = 128;     /* ペンのアルファ値 */

    /**
     * プレビュー書き込み用キャンバスのインスタンス
     */
    private Canvas mCanvas = null;

    /**
     * プレビュー書き込み用ペイントのインスタンス
     */
    private final Paint mPaint; /* キャンバスのペイント */

    private boolean mEnabled = false; /* このクラスの有効性 */

    /**
     * Says whether mX/mY hold a real previous point. It is set by press and move and cleared by
     * release.
     */
    private boolean mHasPoint = false; /* Pointを持っているかどうかのフラグ */
    private float mX = 0; /* 始点 */
    private float mY = 0; /* 始点 */

    public PaintPreview(Context context)
    {
        super(context);
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(LINE_ALPHA_VALUE);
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
    }

    @Override
    public boolean onPress(float x, float y) {
        boolean enabled = true;
        // The point is stored even when drawing is off, so a later move can still measure from it.
        mHasPoint = true;
        mX = x;
        mY = y;
        if ((mEnabled == false) || (mCanvas == null)) {
            enabled = false;
        } else {
            // パラメータを設定
            setLineWidth();
            // 点を追加
            mCanvas.drawPoint(x, y, mPaint);
        }
        return enabled;
    }

    @Override
    public boolean onRelease(float x, float y) {
        boolean enabled = true;

        boolean hasPoint = mHasPoint;
        mHasPoint = false;
        // A release draws only if it follows a stored point and ends somewhere else. Pressing at
        // (10,10) and releasing at (10,10) draws nothing beyond the dot already drawn on press.
        boolean isChange = (hasPoint && ((x != mX) || (y != mY)));
        if ((mEnabled == false) || (mCanvas == null) || (isChange == false)) {
            enabled = false;
        } else {
            // プレビューのスケールに合わせてパラメータを設定
            setLineWidth();

            // 線を追加
            mCanvas.drawLine(mX, mY, x, y, mPaint);
        }

        return enabled;
    }

    @Override
    public boolean onMove(float x, float y) {
        boolean enabled = true;

        boolean hasPoint = mHasPoint;
        float startX = mX;
        float startY = mY;
        // The change test uses the old point, captured in startX/startY before the overwrite.
        // Moving from (10,10) to (20,10) draws that segment, and a repeat move to (20,10) draws
        // nothing.
        boolean isChange = (hasPoint && ((x != mX) || (y != mY)));
        mHasPoint = true;
        mX = x;
        mY = y;
        if ((mEnabled == false) || (mCanvas == null) || (isChange == false)) {
            enabled = false;
        } else {
            // プレビューのスケールに合わせてパラメータを設定
            setLineWidth();

            // 線を追加
            mCanvas.drawLine(startX, startY, x, y, mPaint);
        }

        return enabled;
    }

    private void setLineWidth ()
    {
        float scale = getDesktopConfigScale();
        // Scales the base width of 5. A preference of 150 gives a scale of 1.5, so the stroke is
        // 7.5.
        float storokeWidth = DEFAULT_STROKE_WIDTH * scale;
        mPaint.setStrokeWidth(storokeWidth);
    }
}
