/*
 * Turns virtual mouse actions and buttons into single-pointer Android MotionEvents and converts
 * action codes both ways. Each instance keeps the uptime of the last press, so later move and
 * release events report the same down time; it starts as the construction time. getEvent produces
 * nothing for the right or middle buttons. Static helpers map action codes and validate button
 * codes.
 */
package jp.co.telvezo.android.userinput;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * 仮想マウス
 *
 */
public class Mouse {

    /**
     * 仮想マウスアクション定数
     *
     */
    public static class VirtualAction {
        /** 移動 */
        public static final int MOVE = 0;

        /** ボタンを押す */
        public static final int DOWN = 1;

        /** ボタンを離す */
        public static final int UP = 2;
    }

    /**
     * 仮想マウスボタン定数
     *
     */
    public static class VirtualButton {
        /** ボタンなし */
        public static final int NONE = 0;

        /** 左ボタン */
        public static final int LEFT = 1;

        /** 右ボタン */
        public static final int RIGHT = 2;

        /** 中ボタン */
        public static final int MIDDLE = 3;
    }

    /**
     * Down time passed to every event built; only the constructor and DOWN actions replace it.
     */
    private long mDownTime = 0;

    /**
     * Constructor
     */
    public Mouse() {
        updateDownTime();
    }

    /**
     * MotionEvent 取得
     * @param virtualAction 仮想マスウアクション
     * @param virtualButton 仮想マスウボタン
     * @param x 座標
     * @param y 座標
     * @return MotionEvent
     */
    public MotionEvent getEvent(int virtualAction, int virtualButton, int x, int y) {
        MotionEvent event = null;
        int action;

        // Only RIGHT and MIDDLE are filtered; NONE, LEFT and any other number, valid or not, fall
        // to default, so callers needing validation use verifyVirtualButton.
        switch (virtualButton) {
        // 右ボタンと中ボタンは処理なし
        case VirtualButton.RIGHT:
        case VirtualButton.MIDDLE:
            break;

        default:
            action = toAction(virtualAction);
            // An unknown action leaves event null, so callers must handle a null return.
            if (action == -1) {
                break;
            }

            if (virtualAction == VirtualAction.DOWN) {
                updateDownTime();
            }

            long eventTime = SystemClock.uptimeMillis();
            // Meta state is 0, and the button itself is not encoded in the event, only the action
            // and position.
            event = MotionEvent.obtain(mDownTime, eventTime, action, x, y, 0);
            break;
        }

        return event;
    }

    private void updateDownTime() {
        mDownTime = SystemClock.uptimeMillis();
    }

    /**
     * 仮想マスウアクション -> Android MotionEvent アクションへ変換
     * @param virtualAction 仮想マスウアクション
     * @return MotionEvent アクション
     */
    public static int toAction(int virtualAction) {
        int action;

        switch (virtualAction) {
        case VirtualAction.MOVE:
            action = MotionEvent.ACTION_MOVE;
            break;
        case VirtualAction.DOWN:
            action = MotionEvent.ACTION_DOWN;
            break;
        case VirtualAction.UP:
            action = MotionEvent.ACTION_UP;
            break;
        default:
            // -1 marks an unmapped code; getEvent relies on it to skip building an event.
            action = -1;
            break;
        }

        return action;
    }

    /**
     * MotionEvent アクション -> 仮想マスウアクションへ変換
     * @param action MotionEvent アクション
     * @return 仮想マスウアクション
     */
    public static int toVirtualAction(int action) {
        int virtualAction;

        switch (action) {
        case MotionEvent.ACTION_MOVE:
            virtualAction = VirtualAction.MOVE;
            break;
        case MotionEvent.ACTION_DOWN:
            virtualAction = VirtualAction.DOWN;
            break;
        case MotionEvent.ACTION_UP:
            virtualAction = VirtualAction.UP;
            break;
        default:
            // Any other action, such as ACTION_CANCEL or the pointer variants, yields -1.
            virtualAction = -1;
            break;
        }

        return virtualAction;
    }

    /**
     * 仮想マスウボタンが有効か確認
     * @param button 仮想マスウボタン
     * @return 有効な場合 true
     */
    public static boolean verifyVirtualButton(int button) {
        boolean result;

        // Accepts exactly 0 through 3.
        switch (button) {
        case VirtualButton.NONE:
        case VirtualButton.LEFT:
        case VirtualButton.RIGHT:
        case VirtualButton.MIDDLE:
            result = true;
            break;
        default:
            result = false;
            break;
        }

        return result;
    }
}
