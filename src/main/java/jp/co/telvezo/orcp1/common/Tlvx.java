/*
 * Wraps a native object handle so Java code can send typed packets through it, each with an
 * integer type and an optional byte payload, and get back the packet's send sequence number.
 * ICallback describes the notices for creation, destruction, receiving and sending on such an
 * object.
 */
package jp.co.telvezo.orcp1.common;

public class Tlvx {
    // private コンストラクタ。インスタンス化はコールバックで行う。
    private Tlvx(long objectId) {
        // A handle of 0 is refused, so every instance holds a nonzero handle for the native send.
        if (objectId == 0L) {
            throw new IllegalArgumentException("objectId is 0.");
        }
        mObjectId = objectId;
    }

    //--------------------------------------------------------------------
    // 状態／操作
    //--------------------------------------------------------------------

    /**
     * パケット送信。
     *
     * @param type パケットの識別子。
     * @param value パケットの内容。
     *   nullまたは空配列可。
     * @return 送信したパケットの送信シーケンス番号。
     */
    public long send(int type, byte[] value) {
        // An empty array becomes null, so the native side sees no payload the same way whether the
        // caller passed null or new byte[0].
        if (value != null && value.length == 0) {
            value = null;
        }
        return send(mObjectId, type, value);
    }

    /**
     * パケット送信。
     *
     * @param type パケットの識別子。
     * @return 送信したパケットの送信シーケンス番号。
     */
    public long send(int type) {
        return send(type, null);
    }

    static private native long send(long objectId, int type, byte[] value);

    //--------------------------------------------------------------------
    // 入出力
    //--------------------------------------------------------------------

    private final long mObjectId;

    //--------------------------------------------------------------------
    // コールバックインターフェース
    //--------------------------------------------------------------------

    public interface ICallback {
        /**
         * Tlvx が作成されたことを通知する。
         */
        void onCreate(Tlvx tlvx);

        /**
         * Tlvx が破棄されたことを通知する。
         */
        void onDestroy();

        /**
         * Tlvx への受信を通知する。
         */
        void onReceive(int type, byte[] value);

        /**
         * Tlvx からの送信を通知する。
         */
        void onSend(int requestId, int responseResult, int reponseCode);
    }
}
