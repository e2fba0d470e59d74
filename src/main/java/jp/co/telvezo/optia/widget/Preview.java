package jp.co.telvezo.optia.widget;

import android.content.Context;
import android.view.MotionEvent;

import jp.co.telvezo.optia.ctrl.OrePreference;

/**
 * <pre>
 * 機能 : プレビューの抽象クラス
 * </pre>
 */
public abstract class Preview
{
    private final float PARCENT_FORMAT = (float) 0.01; /* パーセントの表記に直す値 */
    private OrePreference m_pref;

    /**
     * コンストラクタ
     * @param context
     */
    public Preview(Context context)
    {
        // The preference is looked up once here; the scale itself is read again on every
        // getDesktopConfigScale call.
        m_pref = OrePreference.getInstance(context.getApplicationContext());
    }

    /**
     * タッチイベント時に呼ばれる(描画に反映されるときはtrue)
     * @param event
     * @return 反映されるときはtrue
     */
    public boolean onMotionEvent(MotionEvent event)
    {
        boolean ret = false;
        float x = event.getX();
        float y = event.getY();
        // The raw action is compared, so CANCEL, pointer actions and anything else that is not
        // DOWN or UP are handled as moves.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            ret = onPress(x, y);
        } else if (action == MotionEvent.ACTION_UP) {
            ret = onRelease(x, y);
        } else {
            ret = onMove(x, y);
        }

        return ret;
    }

    /**
     * 押下された時
     * @param x
     * @param y
     * @return 本処理で描画されるときはtrue
     */
    public abstract boolean onPress(float x, float y);

    /**
     * 移動された時
     * @param x
     * @param y
     * @return 本処理で描画されるときはtrue
     */
    public abstract boolean onMove(float x, float y);

    /**
     * 離された時
     * @param x
     * @param y
     * @return 本処理で描画されるときはtrue
     */
    public abstract boolean onRelease(float x, float y);

    /**
     * 設定から、リモート表示のスケールを取得する
     * @return スケール(パーセント値を0.01倍した値)
     */
    protected float getDesktopConfigScale()
    {
        int parcent = m_pref.getRemoteScale();
        // The remote scale is stored as a percent: 150 gives 1.5, and 100 gives 1.0 for unscaled
        // drawing.
        return (float)parcent * PARCENT_FORMAT;
    }
}
