package jp.co.telvezo.orcp1.common;

/**
 * Holds only nested types: the text chat size parameters shared by the guest and the host.
 */
final public class Textchat {
    ////////////////////////////////////////////////////////////////
    // パラメータ
    ////////////////////////////////////////////////////////////////

    static public class TextchatParam {
        /**
         * Both sizes are in bytes of an encoded message and must be strictly positive.
         */
        public TextchatParam(int sendMessageBytes, int recvMessageBytes) {
            if (sendMessageBytes <= 0) {
                throw new IllegalArgumentException("sendMessageBytes <= 0");
            }
            if (recvMessageBytes <= 0) {
                throw new IllegalArgumentException("recvMessageBytes <= 0");
            }
            mSendMessageBytes = sendMessageBytes;
            mRecvMessageBytes = recvMessageBytes;
        }
        public int getSendMessageBytes() {
            return mSendMessageBytes;
        }
        public int getRecvMessageBytes() {
            return mRecvMessageBytes;
        }
        private final int mSendMessageBytes;
        private final int mRecvMessageBytes;
    }
}
