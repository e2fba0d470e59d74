/*
 * Fetches the restore status from the server in the background and keeps the parsed message, so
 * the caller can read it through getMsg after the load finishes. The load result is that message's
 * error code. The nested holder carries the restore URL, receipts and codes, and decides whether a
 * restore applies.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.optia.ctrl.ServerClient;

public class FaildRestoreStatusLoader extends HttpTaskLoader {

    /**
     * Stays null until loadInBackground has run, so getMsg returns null before the first load.
     */
    private FaildRestoreMsgStatus m_msg;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public FaildRestoreStatusLoader(Context context) {
        super(context);
    }

    /* (非 Javadoc)
     * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
     */
    @Override
    public Integer loadInBackground() {
        ServerClient server = new ServerClient(getContext());
        m_msg = server.faildRestoreStatus();
        // Returns null if the server client never set an error code on the message.
        return m_msg.getErCd();
    }
    public FaildRestoreMsgStatus getMsg() {
        return m_msg;
    }
 
    /**
     * New instances have no restore target and null error and message codes until the setters are
     * called.
     */
    public static class FaildRestoreMsgStatus {
        private String       m_url;
        private String       m_receipts;
        private String       m_requestId;
        private Boolean      m_restoreTarget = false;
        private Integer      m_erCd;
        private Integer      m_msgCd;
        public static final Integer MSG_CD_RESTORE_NO = 0;
        public static final Integer MSG_CD_RESTORE_YES = 1;
        public static final Integer MSG_CD_ERROR = 9;

        public FaildRestoreMsgStatus() {
            m_url = null;
            m_receipts = null;
            m_requestId = null;
            m_restoreTarget = false;
        }
        public Integer getMsgCd() {
            return(m_msgCd);
        }
        public void setMsgCd(Integer msgCd) {
            m_msgCd = msgCd;
        }
        public Integer getErCd() {
            return(m_erCd);
        }
        public void setErCd(Integer erCd) {
            m_erCd = erCd;
        }
        public Boolean isRestore() {
            return(m_restoreTarget);
        }
        /**
         * The URL must not be null, because Pattern.matcher needs a string; the requestId field is
         * not set here.
         */
        public void setRestoreInfo(String url, String friendId, String receipts, String status) {
            Boolean match = false;
            String regex = "^/devices/(.+)/requests/first$";
            Pattern   p   = Pattern.compile(regex);
            Matcher   m   = p.matcher(url);
            // The loop runs once at most: it records whether any match exists and stops.
            while(m.find()) {
                match = true;
                break;
            }
            // A restore applies only when all three hold: the URL has a non-empty device segment,
            // friendId is not the literal text "null", and status is "accept". For example,
            // "/devices/abc/requests/first" with status "accept" matches, but
            // "/devices//requests/first" fails because .+ needs at least one character.
            m_restoreTarget = (match == true) & (!TextUtils.equals(friendId, "null")) & TextUtils.equals(status, "accept");
            setUrl(url);
            setReceipts(receipts);
        }
        /**
         * Compares against 9, the error message code.
         */
        public static Boolean isError(Integer msgCd) {
            return(msgCd ==  MSG_CD_ERROR ? true : false);
        }
        public static Boolean isExistRestoreData(Integer msgCd) {
            return(msgCd ==  MSG_CD_RESTORE_YES ? true : false);
        }
        public String getUrl() {
            return(m_url);
        }
        public void setUrl(String url) {
            m_url = url;
        }
        public String getReceipts() {
            return(m_receipts);
        }
        public void setReceipts(String receipts) {
            m_receipts = receipts;
        }
        public String getRequestId() {
            return(m_requestId);
        }
        public void setRequestId(String requestId) {
            m_requestId = requestId;
        }
    }
}
