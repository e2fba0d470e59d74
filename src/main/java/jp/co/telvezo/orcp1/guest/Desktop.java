/*
 * Controls screen sharing and application recording for a native desktop object through its
 * handle. Each public method passes the handle to a matching native method and turns the int
 * result into a boolean that is true only for 0. Settings change in two steps: pushUint32Param
 * stages a value under a DesktopUint32ParamKey key, and flushUint32Param merges the staged values
 * into the current settings. canOperate lets a caller ask beforehand whether an operation is
 * allowed.
 */
package jp.co.telvezo.orcp1.guest;

public class Desktop {
    private static final String TAG = "Desktop";

    /**
     * The constructor is private, so other Java classes cannot create a Desktop directly. A zero
     * handle is refused so the native calls always get a nonzero one.
     */
    private Desktop(long objectId) {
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
        // A native result of 0 means the operation is allowed; any other value becomes false,
        // whatever it signals.
        int result = canOperate(mObjectId, operation);
        return result == 0 ? true : false;
    }

    static private native int canOperate(long objectId, int operation);

    ////////////////////////////////////////////////////////////////
    // 操作
    ////////////////////////////////////////////////////////////////

    /**
     * 画面共有開始。
     */
    public boolean start() {
        // True only reflects a native result of 0. The width and height of the shared screen come
        // through ICallback.onStarted, not from this call.
        int result = start(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int start(long objectId);

    /**
     * 画面共有停止。
     */
    public boolean stop() {
        int result = stop(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int stop(long objectId);

    /**
     * アプリケーション録画開始。
     */
    public boolean startRecording() {
        int result = startRecording(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int startRecording(long objectId);

    /**
     * アプリケーション録画停止。
     */
    public boolean stopRecording() {
        int result = stopRecording(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int stopRecording(long objectId);

    /**
     * Desktop 設定パラメータの変更設定。
     * @param key 変更を加えるパラメータの種類を示すキー、
     *   use jp.co.telvezo.orcp1.common.DesktopUint32ParamKey.
     * @param value 変更後のパラメータ値。
     */
    public boolean pushUint32Param(int key, long value) {
        // The value is a long so that the full unsigned 32-bit range, 0 to 4294967295, fits. A
        // pushed value only takes effect after flushUint32Param is called, so several pushes can
        // be applied together by one flush.
        int result = pushUint32Param(mObjectId, key, value);
        return result == 0 ? true : false;
    }

    static private native int pushUint32Param(long objectId, int key, long value);

    /**
     * Push された Desktop 設定パラメータと
     * 現在の設定パラメータとの合成を実行する。
     */
    public boolean flushUint32Param() {
        int result = flushUint32Param(mObjectId);
        return result == 0 ? true : false;
    }

    static private native int flushUint32Param(long objectId);

    //--------------------------------------------------------------------
    // 入出力
    //--------------------------------------------------------------------

    private final long mObjectId;

    //--------------------------------------------------------------------
    // 各種定数
    //--------------------------------------------------------------------

    public static final int OP_START = 0;
    public static final int OP_STOP = 1;
    public static final int OP_START_RECORDING = 2;
    public static final int OP_STOP_RECORDING = 3;
    public static final int OP_GET_UINT32_PARAM = 4;
    public static final int OP_PUSH_UINT32_PARAM = 5;
    public static final int OP_FLUSH_UINT32_PARAM = 6;

    ////////////////////////////////////////////////////////////////
    // 操作種別
    ////////////////////////////////////////////////////////////////

    public class Operation {
        /** 画面共有開始 */
        public static final int START = 0;
        /** 画面共有停止 */
        public static final int STOP = 1;
        /** アプリケーション録画開始 */
        public static final int START_RECORDING = 2;
        /** アプリケーション録画停止 */
        public static final int STOP_RECORDING = 3;
        /** 設定変更情報の取得 */
        public static final int GET_UINT32_PARAM = 4;
        /** 設定の変更 */
        public static final int PUSH_UINT32_PARAM = 5;
        /** PushしたDesktop設定パラメータを適用する */
        public static final int FLUSH_UINT32_PARAM = 6;
    }

    //--------------------------------------------------------------------
    // コールバック
    //--------------------------------------------------------------------

    public interface ICallback {
        /**
         * 生成時に呼び出される。
         * @param self Desktop本体。
         */
        void onCreate(Desktop self);

        /**
         * 破棄時に呼び出される。
         */
        void onDestroy();

        /**
         * 画面共有利用可否の状態変化を通知する。
         */
        void onOperationStateChanged();

        /**
         * 画面共有開始が成功したことを通知する。
         * @param width 画面領域の幅（ピクセル数）。
         * @param height 画面領域の高さ（ピクセル数）。
         */
        void onStarted(int width, int height);

        /**
         * 状態の変化を通知する。
         */
        void onStateChanged(int oldState, int newState);

        /**
         * 画面共有停止が成功したことを通知する。
         */
        void onStopped();

        /**
         * チャンク通信のスループット情報を通知する。
         */
        void onUpdateChunkThroughput(
            int throttleIndex, int throttleCount,
            int averageThroughput, int averageIntervalMs);

        /**
         * 内部情報の更新を通知する。
         */
        void onUpdated();
    }
}
