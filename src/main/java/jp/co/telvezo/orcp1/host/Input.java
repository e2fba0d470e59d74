package jp.co.telvezo.orcp1.host;

/**
 * The host side of remote input: the guest's requests for control, and its mouse, key and touch
 * events in this device's screen pixels. A thin wrapper over a native handle.
 */
public class Input {
    private static final String TAG = "Input";

    /**
     * Private, with 0 rejected, so every instance carries a non-zero native handle.
     */
    private Input(long objectId) {
        if (objectId == 0L) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }

    /**
     * 制御要求の自動受諾を設定する。
     */
    public boolean enableAcceptAutomatically(boolean enabled) {
        return enableAcceptAutomatically(mObjectId, enabled) == 0;
    }
    static private native int enableAcceptAutomatically(long objectId, boolean enabled);

    /**
     * タッチ操作の受付を設定する。
     */
    public boolean enableTouch(boolean enabled) {
        return enableTouch(mObjectId, enabled) == 0;
    }
    static private native int enableTouch(long objectId, boolean enabled);

    /** 制御要求を受諾する。 */
    public boolean accept() {
        return accept(mObjectId) == 0;
    }
    static private native int accept(long objectId);

    /** 制御要求を拒否する。 */
    public boolean deny() {
        return deny(mObjectId) == 0;
    }
    static private native int deny(long objectId);

    /** 制御を中断する。 */
    public boolean abort() {
        return abort(mObjectId) == 0;
    }
    static private native int abort(long objectId);

    /** 中断した制御を再開する。 */
    public boolean resume() {
        return resume(mObjectId) == 0;
    }
    static private native int resume(long objectId);

    private final long mObjectId;

    //--------------------------------------------------------------------
    // パラメータ
    //--------------------------------------------------------------------

    static public class Param {
        public Param(boolean acceptAutomaticallyEnabled, boolean touchEnabled) {
            this.acceptAutomaticallyEnabled = acceptAutomaticallyEnabled;
            this.touchEnabled = touchEnabled;
        }
        public Param() {
            this(false, false);
        }
        public final boolean acceptAutomaticallyEnabled;
        public final boolean touchEnabled;
    }

    ////////////////////////////////////////////////////////////////
    // 状態
    ////////////////////////////////////////////////////////////////

    public class Status {
        public static final int INVALID = -1;
        /** 恒久的な制御の要求 */
        public static final int REQUESTED_PERMANENT = 0;
        /** 一時的な制御の要求 */
        public static final int REQUESTED_TEMPORARY = 1;
        public static final int STARTED = 2;
        public static final int FINISHED = 3;
    }

    //--------------------------------------------------------------------
    // コールバック
    //--------------------------------------------------------------------

    public interface ICallback {
        void onCreate(Input self);

        void onDestroy();

        void onStateChanged(int state);

        /** x, y are screen pixels; action is 0 move, 1 down, 2 up. */
        void onMouseEvent(int action, int button, int x, int y);

        void onWheelEvent(int delta);

        void onKeyboardEvent(boolean isDowned, int keycode);

        void onCtrlAltDelEvent();

        void onClipboardTextEvent(int codePage, byte[] textBytes);

        void onTouchEventStarted(int action, int index, int count);

        /** x, y are screen pixels. */
        void onTouchEventProgress(int id, int x, int y);

        void onTouchEventFinished();
    }
}
