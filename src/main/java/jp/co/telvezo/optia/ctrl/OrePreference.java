/*
 * Keeps the app's per-device state in the default SharedPreferences through one lazily created
 * instance: identifiers, nicknames, receipt and session data, relay and direct connection details,
 * remote display settings, flags and purchase data. Callers get the object from
 * getInstance(Context) and then use small set/get/clear groups, each bound to one key constant.
 * Every write opens its own editor and commits on the calling thread, and every getter returns a
 * fixed default when its key is absent, most often the empty string. Because all keys share one
 * store, each key must keep one value type and one distinct name.
 */
package jp.co.telvezo.optia.ctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Apart from getInstance, each public method reads, writes, removes or tests exactly one key.
 * Values that belong together, such as a receipt number and its status, are saved by separate
 * calls, so a reader between two setter calls can see one value updated and the other not.
 */
public class OrePreference {
	/**
	 * Set on the first getInstance call and kept in this static field from then on; no method
	 * resets it, so the first Context passed in is the one whose preferences are used from then
	 * on.
	 */
	private static OrePreference mInstance = null;
	/**
	 * Assigned only in the private constructor, which getInstance always runs before returning, so
	 * every accessor can use it without a null check.
	 */
	private SharedPreferences mPref = null;

	/**
	 * These strings are the names under which values sit in the preferences file; renaming one
	 * leaves the old entry in place but unread, so its getter falls back to its default.
	 */
	private final String KEY_AUTH_KEY = "auth_key";
	private final String KEY_DEVICE_ID = "device_id";
	private final String KEY_USERTYPE = "usertype";
	private final String KEY_NICKNAME = "nickname";
	private final String KEY_INPUT_FLG = "is_input";
	private final String KEY_SENDER_IDS = "sender_ids";
	private final String KEY_GCM_ID = "gcm_id";
	/**
	 * Stored with putBoolean and read with getBoolean; SharedPreferences throws ClassCastException
	 * if a key is read with a type other than the one it was written with, so each key here must
	 * keep one type.
	 */
	private final String KEY_CONTROL_REQUEST_RECEIVED = "control_request_received";
	private final String KEY_GCM_REGISTERED_ERROR = "gcm_registered_error";

	//自分の受付番号・有効期限・ステータス
	private final String KEY_MY_RECEIPT_NUMBER = "my_receipt_number";
	private final String KEY_MY_RECEIPT_EXPIRE = "my_receipt_expire";
	private final String KEY_MY_RECEIPT_STATUS = "my_receipt_status";
	//ターゲットの受付番号・有効期限・ステータス
	private final String KEY_TARGET_RECEIPT_NUMBER = "target_receipt_number";
	private final String KEY_TARGET_RECEIPT_EXPIRE = "target_receipt_expire";
	private final String KEY_TARGET_RECEIPT_STATUS = "target_receipt_status";

    //友達リクエストID・友達ID・依頼者ID・依頼者ニックネーム・ターゲットID・ターゲットニックネーム
	private final String KEY_FRIEND_REQUEST_ID = "friend_request_id";
	private final String KEY_FRIEND_ID = "friend_id";
	private final String KEY_REQUESTOR_ID = "requestor_id";
	private final String KEY_REQUESTOR_NICKNAME = "requestor_nickname";
	private final String KEY_TARGET_ID = "target_id";
	private final String KEY_TARGET_NICKNAME = "target_nickname";
    //リストアURL
	private final String KEY_FAILD_RESTORE_URL = "restore_url";

    //セッションID・セッションステータス
	private final String KEY_SESSION_ID = "session_id";
	private final String KEY_SESSION_STATUS = "session_status";

    //リレー接続のターゲットID・ターゲットニックネーム・URL・セッションID・リミット・証明書
	private final String KEY_RELAY_TARGET_ID = "relay_target_id";
	private final String KEY_RELAY_TARGET_NICKNAME = "relay_target_nickname";
	private final String KEY_RELAY_URL = "relay_url";
	private final String KEY_RELAY_SESSION_ID = "relay_session_id";
	/**
	 * The only key held as a long; setRelayLimit and getRelayLimit use putLong and getLong to
	 * match.
	 */
	private final String KEY_RELAY_LIMIT = "relay_limit";
	private final String KEY_RELAY_CERT = "relay_cert";

	//ダイレクト接続の証明書
	private final String KEY_DIRECT_CERT = "direct_cert";
	private final String KEY_DIRECT_P12 = "direct_p12";
	private final String KEY_DIRECT_PASSWORD = "direct_password";

	//リモート設定
	private final String KEY_REMOTE_AUTO_ADJUSTMENT = "remote_auto_adjustment";
	private final String KEY_REMOTE_CODEC = "remote_codec";
	private final String KEY_REMOTE_QUALITY = "remote_quality";
	private final String KEY_REMOTE_PROGRESSIVE_LV = "remote_progressive_lv";
	private final String KEY_REMOTE_SCALE = "remote_scale";
	private final String KEY_REMOTE_ANTIALIAS = "remote_antialias";

	//サポート利用制限チェックスキップ
	private final String KEY_SUPPORT_CHECK_SKIP = "support_check_skip";

	//サポート可否コード
	private final String KEY_SUPPORT_SHARABLE = "support_sharable";
	private final String KEY_TARGET_SUPPORT_SHARABLE = "target_support_sharable";

	//アンケートURL
	private final String KEY_SURVEY_URL = "survey_url";

	/**
	 * Default for getRemoteAutoAdjustment; the other remote settings below pass their defaults as
	 * literals in their getters.
	 */
	private static final int DEFAULT_AUTO_ADJUSTMENT = 1;

	/**
	 * These static keys share the same preferences file as the instance constants above, so their
	 * strings must not repeat any of those.
	 */
	private static String KEY_CANCEL_DELETE_FLG = "cancel_delete";
	private static String KEY_CANCEL_RECEIPT_FLG = "cancel_receipt";

	/**
	 * Purchase values are stored under separate keys, each with its own set/get/clear group and
	 * its own commit, so saving a full purchase record takes several calls.
	 */
	private static String KEY_PURCHASES_STATUS = "purchases_status";
	private static String KEY_PURCHASESID = "purchases_id";
	private static String KEY_PRODUCTID = "purchases_product_id";
	private static String KEY_NONCE = "purchases_nonce";
	private static String KEY_REDIRECT = "purchases_redirect";
	private static String KEY_URL = "purchases_url";
	private static String KEY_METHOD = "purchases_method";

    // ピアからのサポート要求の受信状態
    private static final String KEY_IS_PEER_REQUESTED_SUPPORT = "is_peer_requested_support";

	/**
	 * Private so that instances come only from getInstance; getDefaultSharedPreferences returns
	 * the app-wide default preferences file, the same one other PreferenceManager users in the app
	 * read.
	 */
	private OrePreference(Context context) {
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns the shared instance, building it only when the static field is still null. The
	 * context argument is used only on that first call; for example, a call from an Activity
	 * followed by one from a Service returns the same object, still built from the Activity's
	 * context.
	 */
	public static OrePreference getInstance(Context context) {
		if (mInstance == null) {
			// Runs once; later calls skip this branch and ignore their context.
			mInstance = new OrePreference(context);
		}

		return mInstance;
	}

	// デバイスID
	/**
	 * デバイスID保存
	 *
	 * @param sDeviceId
	 */
	public void setDeviceId(String sDeviceId) {
		// Each setter follows this pattern: commit() writes to disk synchronously and blocks the
		// calling thread until done, and its boolean success result is discarded, so a failed
		// write returns normally.
		mPref.edit().putString(KEY_DEVICE_ID, sDeviceId).commit();
	}

	/**
	 * デバイスID削除
	 */
	public void clearDeviceId() {
		// After removal getDeviceId returns the empty-string default again, the same value it
		// gives when nothing was ever stored.
		mPref.edit().remove(KEY_DEVICE_ID).commit();
	}

	/**
	 * デバイスID取得
	 *
	 * @return
	 */
	public String getDeviceId() {
		// The empty-string default means a caller cannot tell an unset device ID from one stored
		// as an empty string.
		return mPref.getString(KEY_DEVICE_ID, "");
	}

	// Sender Ids
	public void setSenderIds(String sSenderIds) {
		mPref.edit().putString(KEY_SENDER_IDS, sSenderIds).commit();
	}

	public void clearSenderIds() {
		mPref.edit().remove(KEY_SENDER_IDS).commit();
	}

	public String getSenderIds() {
		// Returns the single String last passed to setSenderIds, unchanged; no splitting or
		// parsing happens here.
		return mPref.getString(KEY_SENDER_IDS, "");
	}

	// GCM ID
	/**
	 * GCM ID保存
	 *
	 * @param sGcmId
	 */
	public void setGcmId(String sGcmId) {
		mPref.edit().putString(KEY_GCM_ID, sGcmId).commit();
	}

	/**
	 * GCM ID削除
	 */
	public void clearGcmId() {
		mPref.edit().remove(KEY_GCM_ID).commit();
	}

	/**
	 * GCM ID取得
	 *
	 * @return
	 */
	public String getGcmId() {
		// Same contract as the other string getters: absent key gives the empty string.
		return mPref.getString(KEY_GCM_ID, "");
	}

	// ユーザ区分
	/**
	 * ユーザ区分
	 *
	 * @param sUserType
	 */
	public void setUserType(String sUserType) {
		mPref.edit().putString(KEY_USERTYPE, sUserType).commit();
	}

	/**
	 * ユーザ区分クリア
	 */
	public void clearUserType() {
		mPref.edit().remove(KEY_USERTYPE).commit();
	}

	/**
	 * ユーザ区分取得
	 *
	 * @return
	 */
	public String getUserType() {
		return mPref.getString(KEY_USERTYPE, "");
	}

	// ニックネーム
	/**
	 * ニックネーム
	 *
	 * @param sNickname
	 */
	public void setNickname(String sNickname) {
		mPref.edit().putString(KEY_NICKNAME, sNickname).commit();
	}

	/**
	 * ニックネームクリア
	 */
	public void clearNickname() {
		mPref.edit().remove(KEY_NICKNAME).commit();
	}

	/**
	 * ニックネーム取得
	 *
	 * @return
	 */
	public String getNickname() {
		return mPref.getString(KEY_NICKNAME, "");
	}

	/**
	 * 認証キー保存
	 */
	public void setAuthKey(String sAuthKey) {
		mPref.edit().putString(KEY_AUTH_KEY, sAuthKey).commit();
	}

	/**
	 * 認証キークリア
	 */
	public void clearAuthKey() {
		// Removes only the auth key; device ID, nickname and the other identity values stay stored
		// until cleared one by one.
		mPref.edit().remove(KEY_AUTH_KEY).commit();
	}

	/**
	 * 認証キー取得
	 *
	 * @return 認証キー
	 */
	public String getAuthKey() {
		return mPref.getString(KEY_AUTH_KEY, "");
	}

	// 自分の受付番号・有効期限・ステータス
    /**
     * 自分の受付番号保存
     *
     * @param sReceiptNumber
     */
    public void setMyReceiptNumber(String sReceiptNumber) {
        // Number and status of the user's own receipt are committed separately, so
        // setMyReceiptNumber followed by setMyReceiptStatus is two disk writes.
        mPref.edit().putString(KEY_MY_RECEIPT_NUMBER, sReceiptNumber).commit();
    }

    /**
     * 自分の受付番号クリア
     */
    public void clearMyReceiptNumber() {
        mPref.edit().remove(KEY_MY_RECEIPT_NUMBER).commit();
    }

    /**
     * 自分の受付番号取得
     *
     * @return
     */
    public String getMyReceiptNumber() {
        return mPref.getString(KEY_MY_RECEIPT_NUMBER, "");
    }

    public void unused_setMyReceiptExpire(String sExpire) {
        mPref.edit().putString(KEY_MY_RECEIPT_EXPIRE, sExpire).commit();
    }

    public void unused_clearMyReceiptExpire() {
        mPref.edit().remove(KEY_MY_RECEIPT_EXPIRE).commit();
    }

    public String unused_getMyReceiptExpire() {
        return mPref.getString(KEY_MY_RECEIPT_EXPIRE, "");
    }

    public void setMyReceiptStatus(String sStatus) {
        // Independent of the receipt number key; clearing one does not clear the other.
        mPref.edit().putString(KEY_MY_RECEIPT_STATUS, sStatus).commit();
    }

    public void clearMyReceiptStatus() {
        mPref.edit().remove(KEY_MY_RECEIPT_STATUS).commit();
    }

    public String getMyReceiptStatus() {
        return mPref.getString(KEY_MY_RECEIPT_STATUS, "");
    }

	//ターゲットの受付番号・有効期限・ステータス
    /**
     * ターゲットの受付番号保存
     *
     * @param sReceiptNumber
     */
    public void setTargetReceiptNumber(String sReceiptNumber) {
        // Target receipt values use keys apart from the user's own, so setting either side never
        // changes the other.
        mPref.edit().putString(KEY_TARGET_RECEIPT_NUMBER, sReceiptNumber).commit();
    }

    /**
     * ターゲットの受付番号クリア
     */
    public void clearTargetReceiptNumber() {
        mPref.edit().remove(KEY_TARGET_RECEIPT_NUMBER).commit();
    }

    /**
     * ターゲットの受付番号取得
     *
     * @return
     */
    public String getTargetReceiptNumber() {
        return mPref.getString(KEY_TARGET_RECEIPT_NUMBER, "");
    }

    public void unused_setTargetReceiptExpire(String sExpire) {
        mPref.edit().putString(KEY_TARGET_RECEIPT_EXPIRE, sExpire).commit();
    }

    public void unused_clearTargetReceiptExpire() {
        mPref.edit().remove(KEY_TARGET_RECEIPT_EXPIRE).commit();
    }

    public String unused_getTargetReceiptExpire() {
        return mPref.getString(KEY_TARGET_RECEIPT_EXPIRE, "");
    }

    public void setTargetReceiptStatus(String sStatus) {
        mPref.edit().putString(KEY_TARGET_RECEIPT_STATUS, sStatus).commit();
    }

    public void clearTargetReceiptStatus() {
        mPref.edit().remove(KEY_TARGET_RECEIPT_STATUS).commit();
    }

    public String getTargetReceiptStatus() {
        return mPref.getString(KEY_TARGET_RECEIPT_STATUS, "");
    }

    // Friend Request ID
    public void setFriendRequestId(String sFriendRequestId) {
        // Friend request ID, friend ID and the requestor values below are independent keys with no
        // shared clear method.
        mPref.edit().putString(KEY_FRIEND_REQUEST_ID, sFriendRequestId).commit();
    }

    public void clearFriendRequestId() {
        mPref.edit().remove(KEY_FRIEND_REQUEST_ID).commit();
    }

    public String getFriendRequestId() {
        return mPref.getString(KEY_FRIEND_REQUEST_ID, "");
    }

    // Friend ID
    public void setFriendId(String sFrinedId) {
        mPref.edit().putString(KEY_FRIEND_ID, sFrinedId).commit();
    }

    public void clearFriendId() {
        mPref.edit().remove(KEY_FRIEND_ID).commit();
    }

    public String getFriendId() {
        return mPref.getString(KEY_FRIEND_ID, "");
    }

    // Requestor ID
    public void setRequestorId(String sRequestorId) {
        mPref.edit().putString(KEY_REQUESTOR_ID, sRequestorId).commit();
    }

    public void clearRequestorId() {
        mPref.edit().remove(KEY_REQUESTOR_ID).commit();
    }

    public String getRequestorId() {
        return mPref.getString(KEY_REQUESTOR_ID, "");
    }

    // Requestor Nickname
    public void setRequestorNickname(String sRequestorNickname) {
        mPref.edit().putString(KEY_REQUESTOR_NICKNAME, sRequestorNickname).commit();
    }

    public void clearRequestorNickname() {
        mPref.edit().remove(KEY_REQUESTOR_NICKNAME).commit();
    }

    public String getRequestorNickname() {
        return mPref.getString(KEY_REQUESTOR_NICKNAME, "");
    }

    // Target ID
    public void setTargetId(String sTargetId) {
        // Separate from the relay target ID key, so setTargetId and setRelayTargetId never affect
        // each other.
        mPref.edit().putString(KEY_TARGET_ID, sTargetId).commit();
    }

    public void clearTargetId() {
        mPref.edit().remove(KEY_TARGET_ID).commit();
    }

    public String getTargetId() {
        return mPref.getString(KEY_TARGET_ID, "");
    }

    // Target Nickname
    public void setTargetNickname(String sTargetNickname) {
        mPref.edit().putString(KEY_TARGET_NICKNAME, sTargetNickname).commit();
    }

    public void clearTargetNickname() {
        mPref.edit().remove(KEY_TARGET_NICKNAME).commit();
    }

    public String getTargetNickname() {
        return mPref.getString(KEY_TARGET_NICKNAME, "");
    }

    //セッションID
    public void setSessionId(String sSessionId) {
        // Session ID and session status are stored under separate keys and written in separate
        // commits.
        mPref.edit().putString(KEY_SESSION_ID, sSessionId).commit();
    }

    public void clearSessionId() {
        mPref.edit().remove(KEY_SESSION_ID).commit();
    }

    public String getSessionId() {
        return mPref.getString(KEY_SESSION_ID, "");
    }

    //セッションステータス
    public void setSessionStatus(String sSessionStatus) {
        mPref.edit().putString(KEY_SESSION_STATUS, sSessionStatus).commit();
    }

    public void clearSessionStatus() {
        mPref.edit().remove(KEY_SESSION_STATUS).commit();
    }

    public String getSessionStatus() {
        return mPref.getString(KEY_SESSION_STATUS, "");
    }

    // Relay Target ID
    public void setRelayTargetId(String sRelayTargetId) {
        // Relay connection details are kept as several separate keys; a full relay setup needs
        // each setter called.
        mPref.edit().putString(KEY_RELAY_TARGET_ID, sRelayTargetId).commit();
    }

    public void clearRelayTargetId() {
        mPref.edit().remove(KEY_RELAY_TARGET_ID).commit();
    }

    public String getRelayTargetId() {
        return mPref.getString(KEY_RELAY_TARGET_ID, "");
    }

    // Relay Target Nickname
    public void setRelayTargetNickname(String sRelayTargetNickname) {
        mPref.edit().putString(KEY_RELAY_TARGET_NICKNAME, sRelayTargetNickname).commit();
    }

    public void clearRelayTargetNickname() {
        mPref.edit().remove(KEY_RELAY_TARGET_NICKNAME).commit();
    }

    public String getRelayTargetNickname() {
        return mPref.getString(KEY_RELAY_TARGET_NICKNAME, "");
    }

    // Relay URL
    public void setRelayUrl(String sRelayUrl) {
    	mPref.edit().putString(KEY_RELAY_URL, sRelayUrl).commit();
    }

    public void clearRelayUrl() {
    	mPref.edit().remove(KEY_RELAY_URL).commit();
    }

    public String getRelayUrl() {
    	return mPref.getString(KEY_RELAY_URL, "");
    }

    // Relay SessionID
    public void setRelaySessionId(String sRelaySessionId) {
    	mPref.edit().putString(KEY_RELAY_SESSION_ID, sRelaySessionId).commit();
    }

    public void clearRelaySessionId() {
    	mPref.edit().remove(KEY_RELAY_SESSION_ID).commit();
    }

    public String getRelaySessionId() {
    	return mPref.getString(KEY_RELAY_SESSION_ID, "");
    }

    // Relay Limit
    public void setRelayLimit(long lRelayLimit) {
    	// Stored as a long; for example setRelayLimit(1200) then clearRelayLimit() makes
    	// getRelayLimit return 0 again.
    	mPref.edit().putLong(KEY_RELAY_LIMIT, lRelayLimit).commit();
    }

    public void clearRelayLimit() {
    	mPref.edit().remove(KEY_RELAY_LIMIT).commit();
    }

    public long getRelayLimit() {
    	// Returns 0 both when nothing is stored and when 0 was stored.
    	return mPref.getLong(KEY_RELAY_LIMIT, 0L);
    }

    // Relay Cert
    public void setRelayCert(String sRelayCert) {
    	mPref.edit().putString(KEY_RELAY_CERT, sRelayCert).commit();
    }

	public void clearRelayCert() {
		mPref.edit().remove(KEY_RELAY_CERT).commit();
	}

	public String getRelayCert() {
		return mPref.getString(KEY_RELAY_CERT, "");
	}

	// Direct Cert
	public void setDirectCert(String sDirectCert) {
		// Certificate, p12 content and password for the direct connection are three independent
		// String entries, each committed by its own call.
		mPref.edit().putString(KEY_DIRECT_CERT, sDirectCert).commit();
	}

	public void clearDirectCert() {
		mPref.edit().remove(KEY_DIRECT_CERT).commit();
	}

	public String getDirectCert() {
		return mPref.getString(KEY_DIRECT_CERT, "");
	}

	// Direct p12
	public void setDirectP12(String sDirectP12) {
		// putString takes a String, so whatever is passed here is stored and returned as text
		// exactly as given.
		mPref.edit().putString(KEY_DIRECT_P12, sDirectP12).commit();
	}

	public void clearDirectP12() {
		mPref.edit().remove(KEY_DIRECT_P12).commit();
	}

	public String getDirectP12() {
		return mPref.getString(KEY_DIRECT_P12, "");
	}

	// Direct Password
	public void setDirectPassword(String sDirectPassword) {
		mPref.edit().putString(KEY_DIRECT_PASSWORD, sDirectPassword).commit();
	}

    public void clearDirectPassword() {
        mPref.edit().remove(KEY_DIRECT_PASSWORD).commit();
    }

    public String getDirectPassword() {
        return mPref.getString(KEY_DIRECT_PASSWORD, "");
    }

    //Survey Url
    public void setSurveyUrl(String sSurveyUrl) {
        // Holds whatever URL string was last set; getSurveyUrl returns the empty string when
        // cleared or never set.
        mPref.edit().putString(KEY_SURVEY_URL, sSurveyUrl).commit();
    }

    public void clearSurveyUrl() {
        mPref.edit().remove(KEY_SURVEY_URL).commit();
    }

    public String getSurveyUrl() {
        return mPref.getString(KEY_SURVEY_URL, "");
    }

    // Auto Adjustment
    public void setRemoteAutoAdjustment(int iAutoAdjustment) {
    	// Stored as an int; the value is not range-checked here.
    	mPref.edit().putInt(KEY_REMOTE_AUTO_ADJUSTMENT, iAutoAdjustment).commit();
    }

    public void clearRemoteAutoAdjustment() {
    	mPref.edit().remove(KEY_REMOTE_AUTO_ADJUSTMENT).commit();
    }

    public int getRemoteAutoAdjustment() {
    	// Absent key yields DEFAULT_AUTO_ADJUSTMENT, so after clearRemoteAutoAdjustment() this
    	// returns 1, not 0.
    	return mPref.getInt(KEY_REMOTE_AUTO_ADJUSTMENT, DEFAULT_AUTO_ADJUSTMENT);
    }

    // Codec
    public void setRemoteCodec(int iCodec) {
    	mPref.edit().putInt(KEY_REMOTE_CODEC, iCodec).commit();
    }

    public void clearRemoteCodec() {
    	mPref.edit().remove(KEY_REMOTE_CODEC).commit();
    }

    public int getRemoteCodec() {
    	// Absent key yields 3, so clearing the codec restores that value rather than 0.
    	return mPref.getInt(KEY_REMOTE_CODEC, 3);
    }

    // Quality
    public void setRemoteQuality(int iQuality) {
    	mPref.edit().putInt(KEY_REMOTE_QUALITY, iQuality).commit();
    }

    public void clearRemoteQuality() {
    	mPref.edit().remove(KEY_REMOTE_QUALITY).commit();
    }

    public int getRemoteQuality() {
    	// Absent key yields 10.
    	return mPref.getInt(KEY_REMOTE_QUALITY, 10);
    }

    // ProgressiveLv
    public void setRemoteProgressiveLv(int iProgressiveLv) {
    	mPref.edit().putInt(KEY_REMOTE_PROGRESSIVE_LV, iProgressiveLv).commit();
    }

    public void clearRemoteProgressiveLv() {
    	mPref.edit().remove(KEY_REMOTE_PROGRESSIVE_LV).commit();
    }

    public int getRemoteProgressiveLv() {
    	// Absent key yields 0, so a stored 0 and a missing entry read the same.
    	return mPref.getInt(KEY_REMOTE_PROGRESSIVE_LV, 0);
    }

    // Scale
    public void setRemoteScale(int iScale) {
        mPref.edit().putInt(KEY_REMOTE_SCALE, iScale).commit();
    }

    public void clearRemoteScale() {
        mPref.edit().remove(KEY_REMOTE_SCALE).commit();
    }

    public int getRemoteScale() {
        // Absent key yields 50; for example setRemoteScale(75) then clearRemoteScale() brings this
        // back to 50.
        return mPref.getInt(KEY_REMOTE_SCALE, 50);
    }

    // AntiAlias
    public void setRemoteAntiAlias(boolean antialias) {
        mPref.edit().putBoolean(KEY_REMOTE_ANTIALIAS, antialias).commit();
    }

    public void clearRemoteAntiAlias() {
        mPref.edit().remove(KEY_REMOTE_ANTIALIAS).commit();
    }

    public boolean getRemoteAntiAlias() {
        // Default is true, so a cleared or never-set key reads as enabled; only an explicit
        // setRemoteAntiAlias(false) makes this false.
        return mPref.getBoolean(KEY_REMOTE_ANTIALIAS, true);
    }

	//コントロールリクエスト受信中
	public void setControlRequestReceived(boolean isReceived) {
		// No clear method exists for this key; writing false is the only way to reset it.
		mPref.edit().putBoolean(KEY_CONTROL_REQUEST_RECEIVED, isReceived).commit();
	}

	//コントロールリクエスト受信中
	public boolean isControlRequestReceived() {
		// Returns false until setControlRequestReceived(true) has been called.
		return mPref.getBoolean(KEY_CONTROL_REQUEST_RECEIVED, false);
	}

	/**
	 * GCM登録エラーを保存
	 */
	public void setGCMRegisteredError(String sErrorMsg) {
		// A stored message stays until clearGCMRegisteredError removes it; the getter then returns
		// the empty string.
		mPref.edit().putString(KEY_GCM_REGISTERED_ERROR, sErrorMsg).commit();
	}

	public void clearGCMRegisteredError() {
		mPref.edit().remove(KEY_GCM_REGISTERED_ERROR).commit();
	}

	public String getGCMRegisteredError() {
		return mPref.getString(KEY_GCM_REGISTERED_ERROR, "");
	}

	//入力作業フラグ
	public void setIsInputFlg(Boolean flg) {
		// The parameter is a boxed Boolean while putBoolean takes a primitive, so passing null
		// throws NullPointerException on unboxing; callers must pass a non-null value.
		mPref.edit().putBoolean(KEY_INPUT_FLG, flg).commit();
	}

	public void clearIsInputFlg() {
		mPref.edit().remove(KEY_INPUT_FLG).commit();
	}

	public Boolean getIsInputFlg() {
		// Boxes the primitive from getBoolean, so the result is never null and is false when
		// absent.
		return mPref.getBoolean(KEY_INPUT_FLG, false);
	}

	//キャンセルフラグ_受付番号削除
	public void setCancelDeleteFlg(Boolean flg) {
		// Same boxed-parameter rule as setIsInputFlg: a null argument throws on unboxing.
		mPref.edit().putBoolean(KEY_CANCEL_DELETE_FLG, flg).commit();
	}

	public void clearCancelDeleteFlg() {
		mPref.edit().remove(KEY_CANCEL_DELETE_FLG).commit();
	}

	public Boolean getCancelDeleteFlg() {
		return mPref.getBoolean(KEY_CANCEL_DELETE_FLG, false);
	}

	//キャンセルフラグ_受付中停止
	public void setCancelReceiptFlg(Boolean flg) {
		// Kept under its own key, independent of the delete cancel flag above.
		mPref.edit().putBoolean(KEY_CANCEL_RECEIPT_FLG, flg).commit();
	}

	public void clearCancelReceiptFlg() {
		mPref.edit().remove(KEY_CANCEL_RECEIPT_FLG).commit();
	}

	public Boolean getCancelReceiptFlg() {
		return mPref.getBoolean(KEY_CANCEL_RECEIPT_FLG, false);
	}

	//リストアURL
	public void setRestoreUrl(String restoreUrl) {
		// Stored under the key constant whose value is "restore_url"; all three restore URL
		// methods use that one constant.
		mPref.edit().putString(KEY_FAILD_RESTORE_URL, restoreUrl).commit();
	}

	public void clearRestoreUrl() {
		mPref.edit().remove(KEY_FAILD_RESTORE_URL).commit();
	}

	public String getRestoreUrl() {
	    return mPref.getString(KEY_FAILD_RESTORE_URL, "");
	}

	//KEY_SUPPORT_CHECK_SKIP
	public void setSupportCheckSkip(String supportCheckSkip) {
	    // This key has no clear method; to reset it a caller must set another value.
	    mPref.edit().putString(KEY_SUPPORT_CHECK_SKIP, supportCheckSkip).commit();
	}

	public String getSupportCheckSkip() {
        return mPref.getString(KEY_SUPPORT_CHECK_SKIP, "");
	}

    //サポート可否コード
    public void setSharableCd(int sharableCd) {
        // Stored as an int under KEY_SUPPORT_SHARABLE; reading that key with getString would throw
        // ClassCastException.
        mPref.edit().putInt(KEY_SUPPORT_SHARABLE, sharableCd).commit();
    }

    public int getSharableCd() {
        // Returns 0 when absent, which matches a stored 0; use existIsSharableCd to tell these
        // apart.
        return mPref.getInt(KEY_SUPPORT_SHARABLE, 0);
    }
    /**
     * Uses contains() so presence is tested without reading the value. On a fresh install
     * getSharableCd gives 0 and this gives false; after setSharableCd(0) the getter still gives 0
     * but this gives true.
     */
    public Boolean existIsSharableCd() {
        return mPref.contains(KEY_SUPPORT_SHARABLE);
    }

    //ターゲットのサポート可否コード
    public void setTargetSharableCd(String targetSharableCd) {
        // Unlike the user's own code, the target's code is stored as a String.
        mPref.edit().putString(KEY_TARGET_SUPPORT_SHARABLE, targetSharableCd).commit();
    }

    public String getTargetSharableCd() {
        return mPref.getString(KEY_TARGET_SUPPORT_SHARABLE, "");
    }

    //購入ステータス
    public void setPurchasesStatus(String status) {
        // Purchase status is written on its own; purchase ID, product ID, nonce, redirect, URL and
        // method each need their own setter call.
        mPref.edit().putString(KEY_PURCHASES_STATUS, status).commit();
    }

    public void clearPurchasesStatus() {
        mPref.edit().remove(KEY_PURCHASES_STATUS).commit();
    }

    public String getPurchasesStatus() {
        return mPref.getString(KEY_PURCHASES_STATUS, "");
    }

    //購入情報 purchasesID
    public void setPurchasesID(String purchasesID) {
        mPref.edit().putString(KEY_PURCHASESID, purchasesID).commit();
    }

    public void clearPurchasesID() {
        mPref.edit().remove(KEY_PURCHASESID).commit();
    }

    public String getPurchasesID() {
        return mPref.getString(KEY_PURCHASESID, "");
    }

    //購入情報 productID
    public void setProductID(String productID) {
        mPref.edit().putString(KEY_PRODUCTID, productID).commit();
    }

    public void clearProductID() {
        mPref.edit().remove(KEY_PRODUCTID).commit();
    }

    public String getProductID() {
        return mPref.getString(KEY_PRODUCTID, "");
    }

    //購入情報 nonce
    public void setNonce(String nonce) {
        // Stored as given; this class does not generate or check the nonce.
        mPref.edit().putString(KEY_NONCE, nonce).commit();
    }

    public void clearNonce() {
        mPref.edit().remove(KEY_NONCE).commit();
    }

    public String getNonce() {
        return mPref.getString(KEY_NONCE, "");
    }


    //購入情報 redirect
    public void setRedirect(String redirect) {
        mPref.edit().putString(KEY_REDIRECT, redirect).commit();
    }

    public void clearRedirect() {
        mPref.edit().remove(KEY_REDIRECT).commit();
    }

    public String getRedirect() {
        return mPref.getString(KEY_REDIRECT, "");
    }

    //購入情報 url
    public void setURL(String url) {
        // Despite the generic method name, this reads and writes only the "purchases_url" entry,
        // not any other URL key in this class.
        mPref.edit().putString(KEY_URL, url).commit();
    }

    public void clearURL() {
        mPref.edit().remove(KEY_URL).commit();
    }

    public String getURL() {
        return mPref.getString(KEY_URL, "");
    }

    //購入情報 method
    public void setMethod(String method) {
        // Last of the purchase values; clearing a full purchase record takes a clear call per key.
        mPref.edit().putString(KEY_METHOD, method).commit();
    }

    public void clearMethod() {
        mPref.edit().remove(KEY_METHOD).commit();
    }

    public String getMethod() {
        return mPref.getString(KEY_METHOD, "");
    }

    /**
     * ピアからのサポート要求の受信状態を保存する
     * @param value
     */
    public void setIsPeerRequestedSupport(final boolean value) {
        // No clear method exists for this key; writing false is the only way to reset it.
        mPref.edit().putBoolean(KEY_IS_PEER_REQUESTED_SUPPORT, value).commit();
    }

    /**
     * ピアからのサポート要求の受信状態を取得する
     * @return
     */
    public boolean getIsPeerRequestedSupport() {
        // Returns false until setIsPeerRequestedSupport(true) has been called.
        return mPref.getBoolean(KEY_IS_PEER_REQUESTED_SUPPORT, false);
    }
}
