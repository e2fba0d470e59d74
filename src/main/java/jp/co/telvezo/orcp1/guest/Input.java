/*
 * Forwards mouse, keyboard, Ctrl-Alt-Delete and touch input from Android events to a native input
 * object through its handle. Mouse and touch events are accepted only after start succeeds or
 * notifyDesktopSize is called, because both scale pixel positions by the stored desktop width and
 * height into 0 to 65535. Touch goes to the native side as multi-touch only when touch is enabled
 * and more than one pointer is down; otherwise it is sent as a mouse event. Native failures on the
 * mouse, keyboard, Ctrl-Alt-Delete and touch paths are logged with their result code.
 */
package jp.co.telvezo.orcp1.guest;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.telvezo.android.userinput.Keyboard;
import jp.co.telvezo.android.userinput.Mouse;
import jp.co.telvezo.android.userinput.SimpleMotionEvent;
import jp.co.telvezo.android.userinput.Touch;

/**
 * 入力オブジェクト。
 * マウス／キーボード／タッチイベントを通知する。
 */
public class Input {
    private static final String TAG = "Input";

    /**
     * The constructor is private, so other Java classes cannot call it. A zero handle is refused
     * so each native call receives a nonzero one.
     */
    private Input(long objectId) {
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
     * 初期化。
     *
     * @param width Desktop領域幅（ピクセル数）。
     * @param height Desktop領域高さ（ピクセル数）。
     * @param suggestsTemporaryAccept 一時的な許可を提案するか。
     * @return 初期化の成否。
     *   成功した場合は"true"
     *   失敗した場合は"false"。
     */
    public boolean start(int width, int height, boolean suggestsTemporaryAccept) {
        // The sizes are checked before the native start, so a width or height of 0 or less returns
        // false without a native call and leaves the stored size unchanged.
        if (width <= 0) {
            return false;
        }

        if (height <= 0) {
            return false;
        }

        // The stored size is updated only after the native start returns 0. After a failed start
        // the previous width and height stay in force, or 0 if none was ever set.
        int result = start(mObjectId, suggestsTemporaryAccept);
        if (result != 0) {
            return false;
        }

        mWidth = width;
        mHeight = height;
        return true;
    }

    /**
     * Desktopサイズの更新を通知する。
     */
    public boolean notifyDesktopSize(int width, int height) {
        // Unlike start, this only replaces the stored size used for scaling and makes no native
        // call. After it, mouse and touch pass their size checks even if start was never called.
        if (width <= 0 || height <= 0) {
            return false;
        }

        mWidth = width;
        mHeight = height;
        return true;
    }
    static private native int start(long objectId, boolean suggestsTemporaryAccept);

    /**
     * 停止。
     */
    public boolean stop() {
        int result = stop(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int stop(long objectId);

    /**
     * マウスイベント通知。
     *
     * @param motionEvent マウスイベント。
     * @return 通知の成否。
     *   成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean mouse(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return false;
        }

        SimpleMotionEvent simpleMotionEvent = new SimpleMotionEvent(motionEvent);
        // A plain MotionEvent is sent as a primary-button event; a caller that needs another
        // button uses the overload that takes buttonState.
        return mouse(simpleMotionEvent, MotionEvent.BUTTON_PRIMARY);
    }

    /**
     * マウスイベント通知。
     *
     * @param simpleMotionEvent マウスイベント。
     * @return 通知の成否。
     *   成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean mouse(SimpleMotionEvent simpleMotionEvent) {
        return mouse(simpleMotionEvent, MotionEvent.BUTTON_PRIMARY);
    }

    /**
     * マウスイベント通知。
     *
     * @param motionEvent マウスイベント。
     * @param buttonState マウスボタンの状態。
     * @return 通知の成否。
     *   成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean mouse(MotionEvent motionEvent, int buttonState) {
        if (motionEvent == null) {
            return false;
        }

        SimpleMotionEvent simpleMotionEvent = new SimpleMotionEvent(motionEvent);
        return mouse(simpleMotionEvent, buttonState);
    }

    /**
     * マウスイベント通知。
     *
     * @param simpleMotionEvent マウスイベント。
     * @return 通知の成否。
     *   成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean mouse(SimpleMotionEvent simpleMotionEvent, int buttonState) {
        // The checks run in this order: null event, a button state that Mouse accepts, a stored
        // size above 0, then a position inside 0..width and 0..height. Any failure returns false
        // before the native call.
        if (simpleMotionEvent == null) {
            return false;
        }

        if (!Mouse.verifyVirtualButton(buttonState)) {
            return false;
        }

        if (mWidth <= 0) {
            return false;
        }

        if (mHeight <= 0) {
            return false;
        }

        // The float position is cast to int before the comparisons, so the bounds work on whole
        // pixels; a point exactly on the right or bottom edge, where x equals mWidth, still
        // passes.
        if ((int)simpleMotionEvent.getX() < 0) {
            return false;
        }

        if ((int)simpleMotionEvent.getY() < 0) {
            return false;
        }

        if ((int)simpleMotionEvent.getX() > mWidth) {
            return false;
        }

        if ((int)simpleMotionEvent.getY() > mHeight) {
            return false;
        }

        // An Android action that Mouse cannot map gives -1, and the event is dropped with false.
        int virtualAction = Mouse.toVirtualAction(simpleMotionEvent.getAction());
        if (virtualAction == -1) {
            return false;
        }

        // 座標を 0～65535 に正規化する。
        int x = (int)(simpleMotionEvent.getX() / mWidth * 65535.0);
        // Example: on a desktop 1080 pixels wide, x = 540 gives 540 / 1080 * 65535.0 = 32767.5,
        // truncated to 32767, and x = 1080 gives 65535. The y value is scaled the same way using
        // the height.
        int y = (int)(simpleMotionEvent.getY() / mHeight * 65535.0);
        int result = mouse(mObjectId, virtualAction, buttonState, x, y);
        if (result != 0) {
            Log.e(TAG, String.format("mouse() failed(%d).", result));
            return false;
        }
        return true;
    }

    static private native int mouse(long objectId, int action, int buttonState, int x, int y);

    /**
     * キーボードイベント通知。
     *
     * @param event キーボードイベント。
     * @return 通知の成否。
     *   成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean keyboard(KeyEvent event) {
        if (event == null) {
            return false;
        }

        // Keyboard turns the Android action into a pressed flag and the Android key code into a
        // virtual key code. The results go to native code without further checks here.
        boolean isDowned = Keyboard.toVirtualAction(event.getAction());
        int keyCode = Keyboard.toVirtualKeycode(event.getKeyCode());
        int result = keyboard(mObjectId, isDowned, keyCode);
        if (result != 0) {
            Log.e(TAG, String.format("keyboard() failed(%d).", result));
            return false;
        }
        return true;
    }

    /**
     * キーボードイベント通知。
     *
     * @param isDowned キー押下の有無。押下ならtrue。
     * @param keyCode マップ済みキーコード。
     * @return 通知の成否。
     *   成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean keyboard(boolean isDowned, int keyCode) {
        // The key code goes to native code unchanged, so it must already be mapped, for example by
        // Keyboard.toVirtualKeycode.
        int result = keyboard(mObjectId, isDowned, keyCode);
        if (result != 0) {
            Log.e(TAG, String.format("keyboard() failed(%d).", result));
            return false;
        }
        return true;
    }

    static private native int keyboard(long objectId, boolean isDowned, int keyCode);

    /**
     * Ctrl-Alt-Delete送信。
     * @return 送信の成否。
     * 成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean ctrlAltDel() {
        int result = ctrlAltDel(mObjectId);
        if (result != 0) {
            Log.e(TAG, String.format("ctrlAltDel() failed(%d).", result));
            return false;
        }
        return true;
    }

    static private native int ctrlAltDel(long objectId);

    /**
     * タッチイベント送信の有効化状態の取得を行う。
     * @return OK以外の場合は操作無効とみなす。
     */
    public boolean touchIsEnabled() {
        // Only a native result of 0 counts as enabled. touch calls this on every event to choose
        // between the touch path and the mouse path.
        int result = touchIsEnabled(mObjectId);
        return result == 0 ? true : false;
    }

    static private native int touchIsEnabled(long objectId);

    /**
     * タッチイベント通知。
     *
     * @param motionEvent タッチイベント。
     * @return 通知の成否。
     *   成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean touch(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return false;
        }

        SimpleMotionEvent simpleMotionEvent = new SimpleMotionEvent(motionEvent);
        return touch(simpleMotionEvent);
    }

    /**
     * タッチイベント通知。
     * タッチが無効な場合、またはシングルタッチの場合はマウスイベントとして通知する。
     *
     * @param simpleMotionEvent タッチイベント。
     * @return 通知の成否。
     *   成功した場合は"true"、失敗した場合は"false"。
     */
    public boolean touch(SimpleMotionEvent simpleMotionEvent) {
        // When touch is disabled the event takes the mouse path, which applies its own null, size
        // and bounds checks; the checks below are then skipped.
        if (!touchIsEnabled()) {
            return mouse(simpleMotionEvent);
        }

        if (simpleMotionEvent == null) {
            Log.d(TAG, "event == null.");
            return false;
        }

        if (mWidth <= 0) {
            Log.d(TAG, "mWidth <= 0.");
            return false;
        }

        if (mHeight <= 0) {
            Log.d(TAG, "mHeight <= 0.");
            return false;
        }

        // action
        int action = simpleMotionEvent.getActionMasked();
        // The masked action is used here, while mouse uses getAction, so a secondary pointer going
        // down or up can be mapped by Touch. An unmapped action gives -1 and returns false.
        int virtualAction = Touch.toVirtualAction(action);
        if (virtualAction == -1) {
            Log.d(TAG, String.format("invalid action(%d).", action));
            return false;
        }

        // index
        int index = simpleMotionEvent.getActionIndex();
        // The action index must name an existing pointer, from 0 to count - 1, and the pointer
        // count must stay below 256.
        int count = simpleMotionEvent.getPointerCount();
        if (index < 0) {
            Log.d(TAG, String.format("index(%d) < 0.", index));
            return false;
        }
        if (index >= count) {
            Log.d(TAG, String.format("index(%d) over count(%d).", index, count));
            return false;
        }

        // count
        if (count >= 256) {
            Log.d(TAG, String.format("count(%d) >= 256.", count));
            return false;
        }
        if (count <= 0) {
            Log.d(TAG, String.format("count(%d) <= 0.", count));
            return false;
        }

        // マルチタッチでなければ、マウスイベントに流す。
        if (count == 1) {
            return mouse(simpleMotionEvent);
        }

        // x, y
        for (int i = 0; i < count; ++i) {
            // Every pointer is bounds-checked before anything is sent, so a single pointer outside
            // 0..width or 0..height rejects the whole event and the native side receives nothing
            // for it.
            int x = (int)simpleMotionEvent.getX(i);
            int y = (int)simpleMotionEvent.getY(i);
            if (x < 0) {
                Log.d(TAG, String.format("x[%d] = %d < 0.", i, x));
                return false;
            }
            if (y < 0) {
                Log.d(TAG, String.format("y[%d] = %d < 0.", i, y));
                return false;
            }
            if (x > mWidth) {
                Log.d(TAG, String.format("x[%d] = %d > mWidth.", i, x));
                return false;
            }
            if (y > mHeight) {
                Log.d(TAG, String.format("y[%d] = %d > mHeight.", i, y));
                return false;
            }
        }

        // The native sequence is touchStart with the action, index and count, then one
        // touchProgress per pointer, then touchFinish. A nonzero result at any step is logged and
        // returns false at once, and the later steps are not run.
        int result = touchStart(mObjectId, virtualAction, index, count);
        if (result != 0) {
            Log.e(TAG, String.format("touchStart(%d, %d, %d) failed(%d).", virtualAction, index, count, result));
            return false;
        }

        for (int i = 0; i < count; ++i) {
            // Each pointer is identified by its Android pointer ID, not by its position in the
            // event. Its coordinates are scaled as in mouse; for example, y = 600 on a desktop
            // 1200 pixels high is sent as 32767.
            int id = simpleMotionEvent.getPointerId(i);
            int x = (int)(simpleMotionEvent.getX(i) / mWidth * 65535.0);
            int y = (int)(simpleMotionEvent.getY(i) / mHeight * 65535.0);
            result = touchProgress(mObjectId, id, x, y);
            if (result != 0) {
                Log.e(TAG, String.format("touchProgress(#%d, %d, %d, %d) failed(%d).", index, id, x, y, result));
                return false;
            }
        }

        result = touchFinish(mObjectId);
        if (result != 0) {
            Log.e(TAG, String.format("touchFinish() failed(%d).", result));
            return false;
        }

        return true;
    }

    static private native int touchStart(long objectId, int action, int index, int count);
    static private native int touchProgress(long objectId, int id, int x, int y);
    static private native int touchFinish(long objectId);

    //--------------------------------------------------------------------
    // 入出力
    //--------------------------------------------------------------------

    private final long mObjectId;
    /**
     * Both fields stay 0 until start succeeds or notifyDesktopSize receives positive values, and
     * mouse and touch refuse events while they are 0. stop does not reset them.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    //----------------------------------------------------------------
    // 各種定数
    //----------------------------------------------------------------

    public static final int OP_START = 0;
    public static final int OP_STOP = 1;
    public static final int OP_MOUSE = 2;
    public static final int OP_KEYBOARD = 3;
    public static final int OP_WHEEL = 4;
    public static final int OP_CLIPBOARD_TEXT_MS932 = 5;
    public static final int OP_CLIPBOARD_TEXT_UTF_8 = 6;
    public static final int OP_CTRL_ALT_DEL = 7;
    public static final int OP_TOUCH = 8;

    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_DENIED = 3;
    public static final int STATE_ABORTED = 4;
    public static final int STATE_STOPPING = 5;
    public static final int STATE_STOPPED = 6;

    ////////////////////////////////////////////////////////////////
    // 状態
    ////////////////////////////////////////////////////////////////

    public class Status {
        /** 初期状態 */
        public static final int IDLE = 0;

        /** 開始中 */
        public static final int STARTING = 1;

        /** 開始済み */
        public static final int STARTED = 2;

        /** 開始不可 */
        public static final int DENIED = 3;

        /** 中断 */
        public static final int ABORTED = 4;

        /** 停止中 */
        public static final int STOPPING = 5;

        /** 停止済み */
        public static final int STOPPED = 6;
    }

    ////////////////////////////////////////////////////////////////
    // 操作種別
    ////////////////////////////////////////////////////////////////

    public class Operation {
        /** 開始 */
        public static final int START = 0;
        /** 停止 */
        public static final int STOP = 1;
        /** マウス通知 */
        public static final int MOUSE = 2;
        /** キーボード通知 */
        public static final int KEYBOARD = 3;
        /** ホイール通知 */
        public static final int WHEEL = 4;
        /** クリップボードテキスト (MS932エンコーディング) 通知 */
        public static final int CLIPBOARD_TEXT_MS932 = 5;
        /** クリップボードテキスト (UTF-8エンコーディング) 通知 */
        public static final int CLIPBOARD_TEXT_UTF_8 = 6;
        /** Ctrl-Alt-Del通知 */
        public static final int CTRL_ALT_DEL = 7;
        /** タッチ通知 */
        public static final int TOUCH = 8;
    }

    //--------------------------------------------------------------------
    // コールバック
    //--------------------------------------------------------------------

    public interface ICallback {
        /**
         * 生成時に呼び出される。
         * @param self Input本体。
         */
        void onCreate(Input self);

        /**
         * 破棄時に呼び出される。
         */
        void onDestroy();

        /**
         * 状態の変化を通知する。
         */
        void onStateChanged(int state);
    }
}
