/*
 * Sends drawing gestures to a native paint object through its handle. start and stop control
 * sharing, press, move and release trace a stroke at pixel coordinates, and clear calls its native
 * method with no coordinates. invoke turns one motion event into exactly one of press, release or
 * move, so feeding each event of a gesture in order draws the stroke. The instance calls return
 * true only when their native method returns 0, while ready judges a status value alone and needs
 * no object.
 */
package jp.co.telvezo.orcp1.guest;

import android.view.MotionEvent;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;

/**
 * 描画オブジェクト。
 */
public class Paint {
    private static final String TAG = "Paint";

    /**
     * The constructor is private, so other Java classes cannot call it. A zero handle is refused
     * so each native call receives a nonzero one.
     */
    private Paint(long objectId) {
        if (objectId == 0L) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }

    //--------------------------------------------------------------------
    // 状態／操作
    //--------------------------------------------------------------------

    ////////////////////////////////////////////////////////////////
    // 状態
    ////////////////////////////////////////////////////////////////

    /**
     * 描画図形利用可否判定。
     * @return 描画図形利用が可能なら"true"、それ以外は"false"。
     */
    static public boolean ready(int status) {
        // This method is static and needs no handle; the answer comes from the native isReady for
        // the given status.
        return isReady(status);
    }

    static private native boolean isReady(int status);

    /**
     * 操作可能判定。
     * @return 操作可能なら"true"、それ以外は"false"。
     */
    public boolean canOperate(int operation) {
        int result = canOperate(mObjectId, operation);
        return result == 0 ? true : false;
    }

    static private native int canOperate(long objectId, int operation);

    ////////////////////////////////////////////////////////////////
    // 操作
    ////////////////////////////////////////////////////////////////

    /**
     * 描画図形共有開始。
     */
    public boolean start() {
        int result = start(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int start(long objectId);

    /**
     * 描画図形共有停止。
     */
    public boolean stop() {
        int result = stop(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int stop(long objectId);

    /**
     * The action is compared unmasked against ACTION_DOWN and ACTION_UP, and every other value, a
     * move or a cancel included, is sent as a move. Coordinates are the event's pixel position
     * truncated to int, with no scaling to 0..65535 as in Input. Example: a down at (120.7, 45.2)
     * becomes press(120, 45).
     */
    public boolean invoke(SimpleMotionEvent simpleMotionEvent) {
        if (simpleMotionEvent == null) {
            return false;
        }

        boolean result = false;
        int x = (int)simpleMotionEvent.getX();
        int y = (int)simpleMotionEvent.getY();

        if (simpleMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // アクション種別：ダウン（開始）
            result = press(x, y);
        } else if (simpleMotionEvent.getAction() == MotionEvent.ACTION_UP) {
            // アクション種別：アップ（終了）
            result = release(x, y);
        } else {
            // アクション種別：それ以外、ムーブ
            result = move(x, y);
        }

        return result;
    }

    /**
     * A null event returns false before any wrapping; otherwise the event is wrapped in
     * SimpleMotionEvent and handled by the overload above.
     */
    public boolean invoke(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return false;
        }

        SimpleMotionEvent simpleMotionEvent = new SimpleMotionEvent(motionEvent);
        return invoke(simpleMotionEvent);
    }

    /**
     * press, move and release pass x and y straight to native code. For a usual Android gesture of
     * one down, some moves and one up, invoke produces press, then moves, then release in that
     * order.
     */
    public boolean press(int x, int y) {
        int result = press(mObjectId, x, y);
        return result == 0;
    }
    static private native int press(long objectId, int x, int y);

    public boolean move(int x, int y) {
        int result = move(mObjectId, x, y);
        return result == 0;
    }
    static private native int move(long objectId, int x, int y);

    public boolean release(int x, int y) {
        int result = release(mObjectId, x, y);
        return result == 0;
    }
    static private native int release(long objectId, int x, int y);

    public boolean clear() {
        int result = clear(mObjectId);
        return result == 0;
    }
    static private native int clear(long objectId);

    //--------------------------------------------------------------------
    // 入出力
    //--------------------------------------------------------------------

    private final long mObjectId;

    //--------------------------------------------------------------------
    // 各種定数
    //--------------------------------------------------------------------

    ////////////////////////////////////////////////////////////////
    // 操作種別
    ////////////////////////////////////////////////////////////////

    public class Operation {
        public static final int START = 0;
        public static final int STOP = 1;
        public static final int PRESS = 2;
        public static final int MOVE = 3;
        public static final int RELEASE = 4;
        public static final int CLEAR = 5;
    }

    ////////////////////////////////////////////////////////////////
    // 状態
    ////////////////////////////////////////////////////////////////

    public class Status {
        /**
         * INVALID is -1, just below the 0 to 6 range used by the other states.
         */
        public static final int INVALID = -1;
        public static final int INIT = 0;
        public static final int IDLE = 1;
        public static final int START_SENDING = 2;
        public static final int READY_RECVING = 3;
        public static final int READY = 4;
        public static final int STOP_SENDING = 5;
        public static final int ERROR = 6;
    }

    //--------------------------------------------------------------------
    // コールバック
    //--------------------------------------------------------------------

    public interface ICallback {
        /**
         * 生成時に呼び出される。
         *
         * @param self Paint 本体。
         */
        void onCreate(Paint self);

        /**
         * 破棄時に呼び出される。
         */
        void onDestroy();

        /**
         * 状態の変化を通知する。
         */
        void onStateChanged(int oldState, int newState);
    }
}
