/*
 * Sends and controls text chat through a native chat object identified by a handle. Messages are
 * encoded in Java into MS932 or UTF-8 bytes and passed to native code together with the codepage
 * number, so the native side gets raw bytes along with their encoding. setEnabled, start and stop
 * return true only when the native result is 0. Received messages come in as Strings through
 * ICallback.onMessage.
 */
package jp.co.telvezo.orcp1.guest;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import jp.co.telvezo.orcp1.Codepage;

/**
 * テキストチャットオブジェクト
 */
public class Textchat {
    private static final String TAG = "Textchat";

    /**
     * The constructor is private, so other Java classes cannot call it. A zero handle is refused
     * so each native call receives a nonzero one.
     */
    private Textchat(long objectId) {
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
     * テキストチャットの有効化を行う。
     * @param enabled 有効化フラグ。
     *   trueなら有効化。
     */
    public boolean setEnabled(boolean enabled) {
        int result = setEnabled(mObjectId, enabled);
        return result == 0 ? true : false;
    }
    static private native int setEnabled(long objectId, boolean enabled);

    /**
     * テキストチャット開始。
     */
    public boolean start() {
        int result = start(mObjectId);
        return result == 0;
    }
    static private native int start(long objectId);

    /**
     * テキストチャット停止
     */
    public boolean stop() {
        int result = stop(mObjectId);
        return result == 0 ? true : false;
    }
    static private native int stop(long objectId);

    /**
     * チャットメッセージ送信（ＭＳ９３２）。
     */
    public boolean sendMessageMS932(String message) {
        // Uses codepage 932, which Codepage.toString turns into the charset name "MS932" for
        // encoding.
        return sendMessage(Codepage.MS932, message);
    }

    /**
     * チャットメッセージ送信（ＵＴＦ－８）。
     */
    public boolean sendMessageUTF8(String message) {
        // Uses codepage 65001, which is encoded with the charset name "UTF8".
        return sendMessage(Codepage.UTF_8, message);
    }

    private boolean sendMessage(int codepage, String message) {

        // Both callers pass a constant that Codepage accepts, so toString does not throw here. Any
        // other codepage would raise IllegalArgumentException at this line before any encoding
        // happens.
        String charsetString = Codepage.toString(codepage);
        try {
            // getBytes with a charset name throws UnsupportedEncodingException when the runtime
            // lacks that charset. That case is logged and returns false without a native call.
            byte[] bytesCodepagedMessage = message.getBytes(charsetString);

            // The byte count depends on the codepage: "あ" encodes to 2 bytes in MS932 and to 3
            // bytes in UTF-8.
            int result = sendMessage(mObjectId, codepage, bytesCodepagedMessage);
            return result == 0;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getBytes() failed." + e.toString());
            return false;
        }
    }
    static private native int sendMessage(long objectId, int codepage, byte[] codepagedMessage);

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
        public static final int SET_ENABLED = 0;
        public static final int START = 1;
        public static final int STOP = 2;
        public static final int SEND_MESSAGE_MS932 = 3;
        public static final int SEND_MESSAGE_UTF_8 = 4;
    }

    ////////////////////////////////////////////////////////////////
    // 状態
    ////////////////////////////////////////////////////////////////

    public class Status {
        /**
         * The states run from 0 to 11, with separate pending and sending steps for enabling,
         * starting and stopping.
         */
        public static final int INIT = 0;
        public static final int IDLE = 1;
        public static final int SET_ENABLED_PENDING = 2;
        public static final int SET_ENABLED_SENDING = 3;
        public static final int ENABLED = 4;
        public static final int START_PENDING = 5;
        public static final int START_SENDING = 6;
        public static final int READY_RECVING = 7;
        public static final int READY = 8;
        public static final int STOP_PENDING = 9;
        public static final int STOP_SENDING = 10;
        public static final int ERROR = 11;
    }

    //--------------------------------------------------------------------
    // コールバック
    //--------------------------------------------------------------------

    public interface ICallback {
        /**
         * 生成時に呼び出される。
         *
         * @param self Textchat 本体。
         */
        void onCreate(Textchat self);

        /**
         * 破棄時に呼び出される。
         */
        void onDestroy();

        /**
         * 状態の変化を通知する。
         */
        void onStateChanged(int oldState, int newState);

        /**
         * チャットメッセージ受信。
         */
        void onMessage(String message);
    }
}
