/*
 * Drives a native pointer object through its handle. start and stop control sharing, while show,
 * hide, move and change each pass straight to the native method of the same name. invoke turns
 * motion events into moves, so dragging a finger moves the shared pointer, and lifting it sends
 * nothing. The instance calls return true only when their native method returns 0, and ready
 * judges a status value without any object.
 */
package jp.co.telvezo.orcp1.guest;

import android.view.MotionEvent;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;

/**
 * ポイントオブジェクト。
 */
public class Point {
    private static final String TAG = "Point";

    /**
     * The constructor is private, so other Java classes cannot call it. A zero handle is refused
     * so each native call receives a nonzero one.
     */
    private Point(long objectId) {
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
     * ポイント共有利用可否判定。
     * @return ポイント共有利用が可能なら"true"、それ以外は"false"。
     */
    static public boolean ready(int state) {
        // This method is static and needs no handle; the answer comes from the native isReady for
        // the given state.
        return isReady(state);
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
     * ポイント共有開始。
     */
    public boolean start() {
        int result = start(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int start(long objectId);

    /**
     * ポイント共有停止。
     */
    public boolean stop() {
        int result = stop(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int stop(long objectId);


    public boolean show() {
        int result = show(mObjectId);
        return result == 0;
    }

    static private native int show(long objectId);


    public boolean hide() {
        int result = hide(mObjectId);
        return result == 0;
    }
    static private native int hide(long objectId);

    /**
     * An ACTION_UP sends nothing and the method returns false. Every other action, down and cancel
     * included, becomes move with the pixel position truncated to int; for example, (300.9, 80.0)
     * gives move(300, 80).
     */
    public boolean invoke(SimpleMotionEvent simpleMotionEvent) {
        if (simpleMotionEvent == null) {
            return false;
        }

        boolean result = false;
        int x = (int)simpleMotionEvent.getX();
        int y = (int)simpleMotionEvent.getY();

        if (simpleMotionEvent.getAction() == MotionEvent.ACTION_UP) {
            // アクション種別：アップ（終了）
        } else {
            // アクション種別：それ以外
            result = move(x, y);
        }

        return result;
    }

    /**
     * A null event returns false; otherwise the event is wrapped in SimpleMotionEvent and handled
     * by the overload above.
     */
    public boolean invoke(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return false;
        }

        SimpleMotionEvent simpleMotionEvent = new SimpleMotionEvent(motionEvent);
        return invoke(simpleMotionEvent);
    }

    /**
     * The coordinates go to native code as given, without any scaling or bounds check.
     */
    public boolean move(int x, int y) {
        int result = move(mObjectId, x, y);
        return result == 0;
    }
    static private native int move(long objectId, int x, int y);

    /**
     * The form value is passed on unchanged, and no range check is made here.
     */
    public boolean change(int pointerForm) {
        int result = change(mObjectId, pointerForm);
        return result == 0;
    }
    static private native int change(long objectId, int pointerform);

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
        public static final int SHOW = 2;
        public static final int HIDE = 3;
        public static final int MOVE = 4;
        public static final int CHANGE = 5;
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
         * @param self Point 本体。
         */
        void onCreate(Point self);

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
