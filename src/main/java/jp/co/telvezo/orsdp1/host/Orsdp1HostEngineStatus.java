/*
 * Integer codes for host engine states, grouped by phase and numbered from 0 to 23 without gaps.
 * INIT is written as the octal literal 00, which is 0.
 */
package jp.co.telvezo.orsdp1.host;

public class Orsdp1HostEngineStatus {
    // 初期状態：エンジンの作成直後の状態を示します。
    public static final int INIT = 00;

    // 予約状態群：デバイスを登録する予約処理を行う場合の状態遷移を示しています。
    public static final int RESERVE_INIT = 1;
    public static final int RESERVE_RUN = 2;
    public static final int RESERVE_FAIL = 3;
    public static final int RESERVE_DONE = 4;

    // 解決状態群：接続セッションを解決するための解決処理を行う場合の状態遷移を示しています。
    public static final int RESOLVE_REST = 5;
    public static final int RESOLVE_INIT = 6;
    public static final int RESOLVE_RUN = 7;
    public static final int RESOLVE_FAIL = 8;
    public static final int RESOLVE_DONE = 9;

    // 受付群：接続セッションを受け付ける(Accept)ための受付処理を行う場合の状態遷移を示しています。
    public static final int ACCEPT_WAIT = 10;
    public static final int ACCEPT_REST = 11;
    public static final int ACCEPT_INIT = 12;
    public static final int ACCEPT_RUN = 13;
    public static final int ACCEPT_FAIL = 14;
    public static final int ACCEPT_DONE = 15;

    // 廃止群：廃止処理を行う場合の状態遷移を示しています。
    public static final int REVOKE_INIT = 16;
    public static final int REVOKE_RUN = 17;
    public static final int REVOKE_DONE = 18;

    // 停止群：エンジンの処理を停止する場合の状態遷移を示しています。
    public static final int CANCEL_INIT = 19;
    public static final int CANCEL_RUN = 20;
    public static final int CANCEL_DONE = 21;

    // 終了状態群
    public static final int ABORT_DONE = 22;
    /**
     * These are compile-time constants, so code compiled against them keeps the old numbers if the
     * values here change.
     */
    public static final int ERROR = 23;
}
