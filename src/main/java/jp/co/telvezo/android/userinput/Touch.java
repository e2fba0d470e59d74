/*
 * Builds a multi-pointer Android MotionEvent in three steps on one instance. start() fixes the
 * action, action index and pointer count; progress() is called once per pointer with its id and
 * coordinates; finish() assembles the event once every slot is filled. The fields mAction, mIndex,
 * mInfos, mCount and mReady carry that state between the calls, and finish() clears it, so each
 * event needs a new start(). Static helpers map between virtual actions and Android action codes.
 */
package jp.co.telvezo.android.userinput;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

/**
 * 仮想タッチ
 *
 */
public class Touch {
    private static final String TAG = Touch.class.getSimpleName();

    /**
     * 仮想タッチアクション定数
     *
     */
    public static class VirtualAction {
        /** 移動 */
        public static final int MOVE = 0;

        /** 指を接した */
        public static final int DOWN = 1;

        /** 指をはなした */
        public static final int UP = 2;
    }

    /**
     * Last action accepted by start(); a rejected start() leaves this and the other fields
     * unchanged.
     */
    private int mAction = MotionEvent.ACTION_CANCEL;
    private int mIndex = -1;
    private TouchInfo[] mInfos = null;
    private int mCount = 0;
    private boolean mReady = false;
    /**
     * Set in the constructor and again by each gesture that starts with ACTION_DOWN.
     */
    private long mDownTime = 0;

    /**
     * コンストラクタ
     */
    public Touch() {
        updateDownTime();
    }

    /**
     * 仮想タッチの開始
     * @param virtualAction 仮想タッチアクション
     * @param index インデックス
     * @param count 全体のカウント
     * @return 正常を開始した場合 true を返す
     */
    public boolean start(int virtualAction, int index, int count) {
        // The count decides the code: DOWN with count 1 gives ACTION_DOWN, and with count 2 or
        // more gives ACTION_POINTER_DOWN.
        int action = toAction(virtualAction, count);
        if (action == -1) {
            Log.w(TAG, String.format("progress() got invalid action(%d).", virtualAction));
            return false;
        }

        // Checked before count, so count 0 with index 0 is reported as index >= count.
        if (index >= count) {
            Log.w(TAG, "progress() got index >= count.");
            return false;
        }

        if (count <= 0) {
            Log.w(TAG, "progress() got count <= 0.");
            return false;
        }

        mAction = action;
        mIndex = index;
        // A first finger down starts a new gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            updateDownTime();
        }
        // Allocating a fresh array drops any pointers recorded since an earlier start().
        mInfos = new TouchInfo[count];

        reset();

        return true;
    }

    /**
     * 仮想タッチアクション
     * @param id タッチ ID
     * @param x 座標
     * @param y 座標
     * @return true の場合 finish() を呼ぶ
     */
    public boolean progress(int id, int x, int y) {
        boolean result = false;

        // Requires a prior successful start(), since mInfos is only allocated there; calls beyond
        // count are logged and return false without changing state.
        if (mCount >= mInfos.length) {
            Log.w(TAG, "progress() overrun.");
        }
        else {
            mInfos[mCount++] = new TouchInfo(id, x, y);

            // 全ての座標が揃ったら準備完了
            mReady = mCount == mInfos.length;

            result = true;
        }

        return result;
    }

    /**
     * 指定座標のタッチアクション
     * @return 完了時に MotionEvent オブジェクト
     */
    public MotionEvent finish() {
        if (!mReady) {
            Log.w(TAG, "finish() needs more progress().");
            return null;
        }

        long eventTime = SystemClock.uptimeMillis();

        // ACTION_POINTER_ID_SHIFT is 8, so ACTION_POINTER_DOWN (5) with index 1 becomes 5 | 256 =
        // 261, which tells Android which pointer went down.
        int action = mAction | mIndex << MotionEvent.ACTION_POINTER_ID_SHIFT;
        int count = mCount;
        int[] pointerIds = new int[count];
        PointerCoords[] coords = new PointerCoords[count];

        for (int i = 0; i < count; ++i) {
            TouchInfo info = mInfos[i];
            pointerIds[i] = info.mId;
            coords[i] = createPointerCoords(info.mX, info.mY);
        }

        // Clearing the buffer and counters forces a new start() before the next event.
        mInfos = null;
        reset();

        // The arguments after the coordinates are meta state 0, x and y precision 1.0, device id
        // 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(
                mDownTime,
                eventTime,
                action,
                count,
                pointerIds,
                coords,
                0,
                1.0f,
                1.0f,
                0,
                0,
                0,
                0);
    }

    private void reset() {
        mCount = 0;
        mReady = false;
    }

    private PointerCoords createPointerCoords(int x, int y) {
        PointerCoords coords = new PointerCoords();
        coords.x = x;
        coords.y = y;
        // Every pointer reports full pressure and size, since the inputs carry only a position.
        coords.pressure = 1.0f;
        coords.size = 1.0f;

        return coords;
    }

    /**
     * 仮想タッチ -> Android MotionEvent アクションへ変換
     * @param action 仮想タッチのアクション
     * @param count 仮想タッチを構成するタッチ ID の数
     * @return Android MotionEvent アクション
     */
    public static int toAction(int action, int count) {
        int touchAction;

        switch (action) {
        case VirtualAction.MOVE:
            touchAction = MotionEvent.ACTION_MOVE;
            break;
        case VirtualAction.DOWN:
            touchAction = count > 1 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_DOWN;
            break;
        case VirtualAction.UP:
            touchAction = count > 1 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_UP;
            break;
        default:
            touchAction = -1;
            break;
        }

        return touchAction;
    }

    /**
     * Android MotionEvent アクション -> 仮想タッチへ変換
     * @param action Android MotionEvent アクション
     * @return 仮想タッチ
     */
    public static int toVirtualAction(int action) {
        int virtualAction;

        // Both the single and pointer variants fold into one virtual action, so
        // toAction(toVirtualAction(a), n) can return a different code when n differs from the
        // original pointer count.
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            virtualAction = VirtualAction.MOVE;
            break;
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            virtualAction = VirtualAction.DOWN;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            virtualAction = VirtualAction.UP;
            break;
        default:
            virtualAction = -1;
            break;
        }

        return virtualAction;
    }

    private void updateDownTime() {
        mDownTime = SystemClock.uptimeMillis();
    }

    private class TouchInfo {
        public int mId;
        public int mX;
        public int mY;

        public TouchInfo(int id, int x, int y) {
            mId = id;
            mX = x;
            mY = y;
        }
    }
}
