/*
 * Bundles the settings and callback shapes for a periodic echo exchange. EchoParam holds the send
 * interval, the timeout and the BYE timeout in milliseconds, ICallback reports each echo and the
 * end of the exchange, and Reason lists the codes 0 to 4 that an end may carry. Nothing here sends
 * or times anything; the code only validates and carries values.
 */
package jp.co.telvezo.orcp1.common;

final public class Echo {
    //--------------------------------------------------------------------
    // 状態／操作
    //--------------------------------------------------------------------

    ////////////////////////////////////////////////////////////////
    // パラメータ
    ////////////////////////////////////////////////////////////////

    static public class EchoParam {
        /**
         * Each value must be at least 1 ms, and a zero or negative one throws
         * IllegalArgumentException naming that argument. The checks run in the order interval,
         * timeout, BYE timeout, so no object is ever built from a partly invalid set.
         */
        public EchoParam(int intervalMillis, int timeoutMillis, int byeTimeoutMillis) {
            if (intervalMillis <= 0) {
                throw new IllegalArgumentException("intervalMillis <= 0");
            }
            if (timeoutMillis <= 0) {
                throw new IllegalArgumentException("timeoutMillis <= 0");
            }
            if (byeTimeoutMillis <= 0) {
                throw new IllegalArgumentException("byeTimeoutMillis <= 0");
            }
            mIntervalMillis = intervalMillis;
            mTimeoutMillis = timeoutMillis;
            mByeTimeoutMillis = byeTimeoutMillis;
        }
        /**
         * Uses 5000 ms between echoes and 60000 ms for both timeouts, which pass the checks above.
         */
        public EchoParam() {
            this(DEFAULT_INTERVAL_MS, DEFAULT_TIMEOUT_MS, DEFAULT_BYE_TIMEOUT_MS);
        }
        public int getIntervalMillis() {
            return mIntervalMillis;
        }
        public int getTimeoutMillis() {
            return mTimeoutMillis;
        }
        public int getByeTimeoutMillis() {
            return mByeTimeoutMillis;
        }
        /**
         * These fields are final and set once in the constructor, so a shared EchoParam cannot
         * change after it has been validated.
         */
        private final int mIntervalMillis;
        private final int mTimeoutMillis;
        private final int mByeTimeoutMillis;

        /** デフォルト送信間隔 (ms) */
        static public final int DEFAULT_INTERVAL_MS = 5 * 1000;
        /** デフォルトタイムアウト時間 (ms) */
        static public final int DEFAULT_TIMEOUT_MS = 60 * 1000;
        /** デフォルトBYE送信タイムアウト時間 (ms) */
        static public final int DEFAULT_BYE_TIMEOUT_MS = 60 * 1000;
    }

    ////////////////////////////////////////////////////////////////
    // コールバック
    ////////////////////////////////////////////////////////////////

    public interface ICallback {
        public void onEcho();
        public void onDone(int reason);
    }

    //--------------------------------------------------------------------
    // 状態／操作
    //--------------------------------------------------------------------

    static public class Reason {
        /** PEER による BYE */
        public static final int PEER = 0;

        /** SELF による BYE */
        public static final int SELF = 1;

        /** タイムアウト */
        public static final int TIMEOUT = 2;

        /** 期限切れ */
        public static final int EXPIRED_PEER = 3;

        /** タイムアウト */
        public static final int TIMEOUT_PEER = 4;
    }
}
