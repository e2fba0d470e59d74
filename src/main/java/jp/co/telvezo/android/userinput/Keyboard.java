package jp.co.telvezo.android.userinput;

import android.view.KeyEvent;

/**
 * 仮想キーボード
 *
 */
public class Keyboard {

    /**
     * KeyEvent アクション -> 仮想キーボードアクション(押下なら true)へ変換
     * @param action KeyEvent アクション
     * @return 押下の場合 true
     */
    public static boolean toVirtualAction(int action) {
        return action == KeyEvent.ACTION_DOWN;
    }

    /**
     * Android キーコード -> 仮想キーコードへ変換
     * The virtual codes are those of the raw keys sent beside them (27 Escape for Back, 93 Apps
     * for Menu); keys without a virtual code give 0.
     * @param keyCode Android キーコード
     * @return 仮想キーコード
     */
    public static int toVirtualKeycode(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return 27;
        case KeyEvent.KEYCODE_MENU:
            return 93;
        case KeyEvent.KEYCODE_HOME:
            return 36;
        case KeyEvent.KEYCODE_SEARCH:
            return 170;
        default:
            return 0;
        }
    }
}
