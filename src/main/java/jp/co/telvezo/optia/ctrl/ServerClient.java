/*
 * Sends the app's JSON requests to the remote-support server over Apache HttpClient and copies
 * fields of each reply into OrePreference. It covers device authentication and registration,
 * friend requests by receipt number, relay session setup and a staged purchase flow. Each public
 * call builds a body or query string and sends it through doGet, doPut, doPost or doDelete. The
 * reply comes back through handleResponse, which this class implements as its own ResponseHandler.
 * The field m_ercd carries the combined major/minor error code between these steps and is what
 * most public methods return, so concurrent calls on one instance would overwrite each other's
 * result. Most requests are authorised by generateAuth, so they depend on getAuth and registDevice
 * having stored the auth key and device id first.
 */
package jp.co.telvezo.optia.ctrl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import jp.co.telvezo.optia.SupportRequestCancel;
import jp.co.telvezo.optia.loader.FaildRestoreStatusLoader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバ通信クラス
 */
public class ServerClient implements ResponseHandler<String> {
	/** 遠隔支援のベースURL（末尾セパレータあり）: system property optia.server.url when set */
	private static final String BASE_URL = System.getProperty("optia.server.url", "https://remote.example") + "/";

	/** 遠隔支援のベースURL（末尾セパレータなし） */
	private static final String NO_END_SEP_BASE_URL = System.getProperty("optia.server.url", "https://remote.example");

	/** URL：認証 */
	private static final String URL_AUTH = BASE_URL + "authentication";

	/** URL：端末登録 */
	private static final String URL_DEVICE = BASE_URL + "devices";

	/** URL：端末更新/削除 */
	private static final String URL_DEVICE_TARGET = BASE_URL + "devices/%s";

	/** URL：端末/受付番号 */
	private static final String URL_RECEIPT = BASE_URL + "receipts";

	/** URL：Poll接続要求 */
	private static final String URL_POLL_CONNECTION = BASE_URL + "devices/%s/connectionrequests";

	/** URL：端末/受付番号 */
	private static final String URL_RECEIPT_TARGET = BASE_URL + "receipts/%s";

	/** URL：端末/友だち申請 */
	private static final String URL_REQUEST = BASE_URL + "devices/%s/requests";

	/** URL：端末/一番古い友だち申請のリクエストID */
	private static final String URL_REQUEST_FIRST = BASE_URL + "devices/%s/requests/first";

	/** URL：端末/友だち */
	private static final String URL_FRIEND = BASE_URL + "devices/%s/friends";

	/** URL：端末/友だち更新/解除 */
	private static final String URL_FRIEND_TARGET = BASE_URL + "devices/%s/friends/%s";

	/** URL：端末/友だち申請取り消し */
	private static final String URL_REQUEST_TARGET = BASE_URL + "devices/%s/requests/%s";

	/** URL：異なる端末間/端末/友だち */
	private static final String URL_DEVICE_FRIENDS = BASE_URL + "devicefriends";

	/** URL：遠隔支援接続 */
	private static final String URL_CONNECTION = BASE_URL + "sessions";

	/** URL：遠隔支援接続更新/削除 */
	private static final String URL_CONNECTION_TARGET = BASE_URL + "sessions/%s";

	/** URL：純正アイテム購入に関する購入初期情報の設定 */
	private static final String URL_PURCHASES_REQUEST = BASE_URL + "purchases/";

	/** URL：純正アイテム購入に関する購入情報の登録 */
	private static final String URL_PURCHASES_RESPONSE = BASE_URL + "purchases/%s";

	/** URL：純正アイテム購入に関する購入のキャンセル */
	private static final String URL_PURCHASES_CANCEL = BASE_URL + "purchases/%1$s?deviceId=%2$s&auth=%3$s";

	/** URL：純正アイテム購入に関するnonceの発行 */
	private static final String URL_PURCHASES_GETNONCE = BASE_URL + "purchases/%s/nonce";

	/** URL：純正アイテム購入に関する詳細情報の登録 */
	private static final String URL_PURCHASES_DETAILSTATE = BASE_URL + "purchases/%s";

	/** URL：純正アイテム購入に関する検証 */
	private static final String URL_PURCHASES_VERIFY = BASE_URL + "purchases/%1$s/nonce/%2$s";

	/** URL：純正アイテム購入に関する確認状態の通知 */
	private static final String URL_PURCHASES_COMPLETE = BASE_URL + "purchases/%s";

	/** URL：純正アイテム購入に関する承認状態の通知 */
	private static final String URL_PURCHASES_COMMIT = BASE_URL + "purchases/%s";

	/** URL：純正アイテム購入に関する復元の許可確認 */
	private static final String URL_PURCHASES_RESTORE_CONFIRM = BASE_URL + "purchases/%1$s?deviceId=%2$s&auth=%3$s";

	/** URL：純正アイテム購入に関する復元の受信 */
	private static final String URL_PURCHASES_RESTORE_RECEIVE = BASE_URL + "purchases/%s";

	/** URL：サポート再開 */
	private static final String URL_SUPPORT_INFO = BASE_URL + "supports/%s";

	/** クエリ：認証キー */
	private static final String QUERY_AUTH = "?auth=%s";

	/** クエリ：デバイスIDと認証キー */
	private static final String QUERY_TARGET_DEVICE = "?deviceId=%s&auth=%s";

	/** クエリ：受付番号と認証キー */
	private static final String QUERY_TARGET_RECEIPT = "?receiptsNumber=%s&auth=%s";

	/** HTTP接続パラメータのタイムアウト */
	private static final int HTTP_PRM_TIMEOUT = 30000;

	/** HTTPヘッダーのデフォルトCharSet */
	private static final String DEFULT_ENCODING = "UTF-8";

	/** HTTPヘッダーのContentType */
	private static final Header CONTENT_TYPE = new BasicHeader("Content-type",
			"application/json");

	/** HTTPヘッダーのCookie */
	private static final String HEADER_KEY_COOKIE = "Cookie";

	/** HTTPヘッダーのSetCookie */
	private static final String HEADER_KEY_SET_COOKIE = "Set-Cookie";

	/** HTTPヘッダーのキー */
	private static final String HEADER_KEY_JSESSIONID = "JSESSIONID";

	/** HTTPヘッダーのキー */
	private static final String HEADER_KEY_DEVICE_LOCALE = "X-Optimal-Remote-Device-Locale";

	/** HTTPヘッダーのキー */
	private static final String HEADER_KEY_DEVICE_NETWORK_TYPE_NAME = "X-Optimal-Remote-Device-Network-Type-Name";

	/** HTTPヘッダーのキー */
	private static final String HEADER_KEY_ERCD = "X-Optimal-Remote-Error-Code";

	/** JSONのKey：認証キー */
	private static final String JSON_KEY_AUTH = "auth";

	/** JSONのKey：デバイス認証情報 */
	private static final String JSON_KEY_AUTH_KEY_INFO = "deviceAuthKeyInfo";

	/** JSONのKey：デバイス認証情報 */
	private static final String JSON_KEY_AUTH_INFO = "deviceAuthInfo";

	/** JSONのKey：認証キー */
	private static final String JSON_KEY_AUTH_KEY = "key";

	/** JSONのKey：ニックネーム */
	private static final String JSON_KEY_NICKNAME = "nickName";

	/** JSONのKey：デバイスID */
	private static final String JSON_KEY_DEVICE_ID = "deviceId";

	/** JSONのKey：シェアラブル判定 */
	private static final String JSON_KEY_SHARABLE = "sharable";

	/** JSONのKey：GCMのRegistrationID */
	private static final String JSON_KEY_GCM_ID = "registrationId";

	/** JSONのKey：GCMのProjectNumber */
	private static final String JSON_KEY_GCM_SENDER_ID = "senderId";

	/** JSONのKey：受付番号 */
	private static final String JSON_KEY_RECEIPT_NUMBER = "number";

	/** JSONのKey：受付電話番号 */
	private static final String JSON_KEY_TELEPHONE = "telephone";

	/** JSONのKey：リクエストID */
	private static final String JSON_KEY_FRIEND_REQUEST_ID = "requestId";

	/** JSONのKey：状態 */
	private static final String JSON_KEY_STATUS = "status";

	/** JSONのKey：タイプ */
	private static final String JSON_KEY_APPLY_TYPE = "type";

	/** JSONのKey：電話番号判定 */
	private static final String JSON_KEY_IS_TELEPHONE = "isTelephone";

	/** JSONのKey：申請端末 */
	private static final String JSON_KEY_APPLY_DEVICE = "target";

	/** JSONのKey：実際の申請端末 */
	private static final String JSON_KEY_REQUESTOR = "requestor";

	/** JSONのKey：対象端末 */
	private static final String JSON_KEY_TARGET = "target";

	/** JSONのKey：相手端末 */
	private static final String JSON_KEY_TARGET_DEVICES = "targetDevices";

	/** JSONのKey：友だち被数 */
	private static final String JSON_KEY_FRIEND_COUNT = "friendCount";

	/** JSONのKey：Relay接続の制限値 */
	private static final String JSON_KEY_LIMIT = "limit";

	/** JSONのKey：友だちID */
	private static final String JSON_KEY_FRIEND_ID = "friendId";

	/** JSONのKey：セッションID */
	private static final String JSON_KEY_SESSION_ID = "sessionId";

	/** JSONのKey：RelayセッションID */
	private static final String JSON_KEY_RELAY_SESSION_ID = "relaySessionId";

	/** JSONのKey：Relay接続情報 */
	private static final String JSON_KEY_RELAY_INFO = "connect";

	/** JSONのKey：言語 */
	private static final String JSON_KEY_LANGUAGE = "language";

	/** JSONのKey：アンケート情報 */
	private static final String JSON_KEY_SURVEY_INFO = "questionnaireInfo";

	/** JSONのKey：アンケート有効フラグ */
	private static final String JSON_KEY_SURVEY_INACTIVE = "inactive";

	/** JSONのKey：Relay証明データ */
	private static final String JSON_KEY_CERT = "cert";

	/** JSONのKey：Direct証明データ */
	private static final String JSON_KEY_DIRECT_CERT = "directCert";

	/** JSONのKey：Direct接続データ */
	private static final String JSON_KEY_DIRECT_P12 = "directP12";

	/** JSONのKey：パスワード */
	private static final String JSON_KEY_PASSWORD = "password";

	/** JSONのKey：urlデータ */
	private static final String JSON_KEY_URL = "url";

	/** JSONのKey：TimeZoneID */
	private static final String JSON_KEY_TIME_ZONE_ID = "timeZoneId";

	/** JSONのValue：申請タイプ */
	private static final String JSON_VALUE_APPLY_TYPE_FRIEND = "friend_request";

	/** JSONのValue：リクエスト状態 */
	private static final String JSON_VALUE_STATUS_REQUEST = "request";

	/** JSONのValue：受理状態 */
	private static final String JSON_VALUE_STATUS_ACCEPT = "accept";

	/** JSONのValue：拒否状態 */
	private static final String JSON_VALUE_STATUS_REJECT = "reject";

	/** JSONのValue：呼び出し中 */
	private static final String JSON_VALUE_STATUS_RINGING = "ringing";

	/** ApplicationContext */
	private Context m_appContext;

	/** エラーコード */
	private int m_ercd;

	/** セッションID */
	private String m_jSession;

	/** JSONKit */
	private JSONKit m_JSONKit = null;
	// --------------------------------------
	// publicメソッド群
	// --------------------------------------

	/**
	 * コンストラクタ
	 */
	public ServerClient(Context c) {
		// The context is kept for OrePreference, TerminalUtil and service start-up; m_ercd starts
		// at 0, the value every method here compares against to decide whether a request
		// succeeded.
		m_appContext = c;
		m_ercd = 0;
		// JSONKit gets the same context and is used only by the purchase methods, which delegate
		// body building and reply parsing to it.
		m_JSONKit = new JSONKit(c);
	}

	/**
	 * 端末に設定された認証情報を取得する（未実装）
	 * 
	 * @return エラーコード
	 */
	public int requestAuthInfo() {
		// Returns 0 without contacting the server and leaves m_ercd and OrePreference untouched.
		return 0;
	} // requestAuthInfo

	/**
	 * 認証情報を取得する
	 * 
	 * @return エラーコード
	 */
	public int getAuth() {
		// Fetches the device auth key that generateAuth later hashes with the device id, so this
		// has to succeed before any request that sends an auth value.
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvAuthKey = null;

			// Plain GET on the authentication URL with no query; no auth is sent because no key
			// exists yet.
			String resData = doGet(URL_AUTH, null);
			if (m_ercd == 0) {
				// A success status with an empty body is turned into a JSONException, so it ends
				// in the same format-error branch as a body that fails to parse; the other methods
				// use the same guard.
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				// Reads deviceAuthKeyInfo.key; a missing object or key throws JSONException and
				// nothing is stored.
				sRcvAuthKey = resRoot.getJSONObject(JSON_KEY_AUTH_KEY_INFO).getString(
						JSON_KEY_AUTH_KEY);

				pref.setAuthKey(sRcvAuthKey);

			} else {
				// Here m_ercd already holds the minor part set by handleResponse or by the
				// transport catch in doGet, so only the major part is stamped on.
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_DEVICE_AUTH_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_DEVICE_AUTH_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			// Removes the stored key, including one kept from an earlier successful call, so a
			// failed attempt does not leave an old key behind for generateAuth.
			pref.clearAuthKey();
		}

		return m_ercd;
	} // getAuth

	/**
	 * デバイス情報を登録する
	 * 
	 * @param sNickname ニックネーム
	 * @return エラーコード
	 */
	public int registDevice(final String sNickname) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvNickname = null;
			String sRcvDeviceId = null;
			String sRcvSenderId = null;

			// Sends back the JSESSIONID cookie that getHeaderData captured from an earlier
			// response on this same instance, such as getAuth's; a new instance has no cookie
			// value yet.
			Header[] headers = {new BasicHeader(HEADER_KEY_COOKIE, m_jSession)};

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put(JSON_KEY_NICKNAME, sNickname);
			JSONObject jsonAuthKey = new JSONObject();
			// Registration is authorised with the raw key from getAuth rather than generateAuth,
			// since the device id that generateAuth mixes in is only stored from this call's
			// response.
			jsonAuthKey.put(JSON_KEY_AUTH_KEY, pref.getAuthKey());
			jsonRoot.put(JSON_KEY_AUTH_KEY_INFO, jsonAuthKey);

			String resData = doPost(URL_DEVICE, headers, jsonRoot);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				// All three fields are read before any is stored, so a missing one throws before
				// OrePreference is touched and the catch reports a format error.
				sRcvNickname = resRoot.getString(JSON_KEY_NICKNAME);
				sRcvDeviceId = resRoot.getString(JSON_KEY_DEVICE_ID);
				sRcvSenderId = resRoot.getString(JSON_KEY_GCM_SENDER_ID);
				pref.setNickname(sRcvNickname);
				pref.setDeviceId(sRcvDeviceId);
				pref.setSenderIds(sRcvSenderId);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_DEVICE_REGIST_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_DEVICE_REGIST_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			// Nickname, device id and sender ids are cleared together on any failure, including
			// values from an earlier successful registration.
			pref.clearNickname();
			pref.clearDeviceId();
			pref.clearSenderIds();
		}

		return m_ercd;
	} // registDevice

	/**
	 * デバイス情報を更新する
	 * 
	 * @param sGCMId
	 *            GCM
	 * @param sharableCd
	 *            サポート可
	 * @return エラーコード
	 */
	public int updateDevice(final String sGCMId, final int sharableCd) {
		try {
			// This overload always puts registrationId in the body and sends no pushMethod, then
			// shares the PUT and cleanup path with the other overload.
			JSONObject jsonRoot = createUpdateDeviceRequest(sGCMId, sharableCd);
			return updateDeviceImpl(jsonRoot);
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_DEVICE_UPADATE_FAILED);
			return m_ercd;
		}
	} // updateDevice

	/**
	 * デバイス情報を更新する
	 * 
	 * @return エラーコード
	 */
	public int updateDevice(final int sharableCd) {
		try {
			// Passes a null GCM id, so the three-argument builder leaves registrationId out and
			// sends pushMethod 0.
			JSONObject jsonRoot = createUpdateDeviceRequest(null, sharableCd, 0);
			return updateDeviceImpl(jsonRoot);
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_DEVICE_UPADATE_FAILED);
			return m_ercd;
		}
	} // updateDevice

	/**
	 * デバイス情報の更新処理を実行する
	 * @return エラーコード
	 */
	private int updateDeviceImpl(JSONObject request) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		// PUT to devices/{deviceId}; the response body is ignored and only m_ercd decides the
		// outcome.
		doPut(String.format(URL_DEVICE_TARGET, pref.getDeviceId()), null, request);
		if (m_ercd != 0) {
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_DEVICE_UPADATE_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			// On failure the stored nickname and device id are removed, which also changes what
			// generateAuth hashes for every later request.
			pref.clearNickname();
			pref.clearDeviceId();
		}

		return m_ercd;
	}

	/**
	 * デバイス情報の更新リクエストを生成する
	 * @param sGCMId
	 *            GCM
	 * @param sharableCd
	 *            サポート可
	 * @return リクエスト用JSONObject
	 * @throws JSONException 生成失敗時に発生
	 */
	private JSONObject createUpdateDeviceRequest(final String sGCMId, final int sharableCd)
			throws JSONException {
		JSONObject jsonRoot = new JSONObject();
		jsonRoot.put(JSON_KEY_GCM_ID, sGCMId);
		JSONObject jsonAuth = new JSONObject();
		// The auth hash is nested, giving a body shaped like {registrationId,
		// deviceAuthInfo:{auth}, sharable}.
		jsonAuth.put(JSON_KEY_AUTH, generateAuth());
		jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);
		jsonRoot.put(JSON_KEY_SHARABLE, sharableCd);
		return jsonRoot;
	}

	/**
	 * デバイス情報の更新リクエストを生成する
	 * @param sGCMId
	 *            GCM
	 * @param sharableCd
	 *            サポート可
	 * @param pushMethod 使用するPUSH方式
	 * @return リクエスト用JSONObject
	 * @throws JSONException 生成失敗時に発生
	 */
	private JSONObject createUpdateDeviceRequest(final String sGCMId, final int sharableCd,
			final int pushMethod) throws JSONException {
		JSONObject jsonRoot = new JSONObject();
		// A null id is skipped, so the body has no registrationId key at all.
		if (sGCMId != null) {
			jsonRoot.put(JSON_KEY_GCM_ID, sGCMId);
		}
		JSONObject jsonAuth = new JSONObject();
		jsonAuth.put(JSON_KEY_AUTH, generateAuth());
		jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);
		jsonRoot.put(JSON_KEY_SHARABLE, sharableCd);
		// pushMethod is written with a literal key next to sharable; callers in this class pass 0.
		jsonRoot.put("pushMethod", pushMethod);
		return jsonRoot;
	}

	/**
	 * デバイスIDによる友だち情報を取得する.
	 * @return エラーコード
	 */
	public int getDeviceFriends() {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// Posts the device id, the friend id array from FriendsManager and the auth hash; the
			// reply carries a devices array.
			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put(JSON_KEY_DEVICE_ID, pref.getDeviceId());

			FriendsManager fm = new FriendsManager(m_appContext);

			jsonRoot.put(JSON_KEY_TARGET_DEVICES, fm.getFriendIdsForJsonArray());
			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);

			String res = doPost(String.format(URL_DEVICE_FRIENDS,
					pref.getDeviceId()), null, jsonRoot);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(res)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(res);
				JSONArray friends = resRoot.getJSONArray("devices");
				// FriendsManager matches each entry by the deviceId, nickName and sharable keys; a
				// false result is reported like a format error under the get-friends major code.
				boolean isValid = fm.updateFriends(friends, "deviceId", "nickName", "sharable");
				if (!isValid) {
					m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
					m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRINEDS_INFO_FAILED);
				}
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRINEDS_INFO_FAILED);
		}
		return m_ercd;
	} // getDeviceFriends

	/**
	 * 受付番号を取得する
	 * 
	 * @param iFriendCnt 友達の数
	 * @return エラーコード
	 */
	public int getReceiptNumber(final int iFriendCnt) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvReceiptNumber = null;

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put(JSON_KEY_DEVICE_ID, pref.getDeviceId());
			// The phone number from TerminalUtil is reduced to digits, e.g. "+1 (555) 010-0199"
			// becomes "15550100199"; an empty or null number skips the replace and is put as it
			// is.
			String tel = TerminalUtil.getInstance(m_appContext).getTelNumber();
			if (!TextUtils.isEmpty(tel)) {
				tel = tel.replaceAll("[^0-9]", "");
			}
			jsonRoot.put(JSON_KEY_TELEPHONE, tel);
			// friendCount is sent with the request so the server has the caller's current friend
			// total.
			jsonRoot.put(JSON_KEY_FRIEND_COUNT, iFriendCnt);
			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);

			String resData = doPost(URL_RECEIPT, null, jsonRoot);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvReceiptNumber = resRoot.getString(JSON_KEY_RECEIPT_NUMBER);
				// The own receipt number is stored here; cancelReceiptNumber and
				// getReceiptStatus(false) read it back later.
				pref.setMyReceiptNumber(sRcvReceiptNumber);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_RECEIPT_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_RECEIPT_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			pref.clearMyReceiptNumber();
		}

		return m_ercd;
	} // getReceiptNumber

	/**
	 * 受付番号をキャンセルする
	 * 
	 * @return エラーコード
	 */
	public int cancelReceiptNumber() {
		OrePreference pref = OrePreference.getInstance(m_appContext);
        Log.i("deviceId",pref.getDeviceId());

		// The query adds deviceId and the auth hash, giving
		// receipts/{myReceiptNumber}?deviceId=..&auth=.. for the DELETE.
		String sQueryString = String.format(QUERY_TARGET_DEVICE,
				pref.getDeviceId(), generateAuth());
		doDelete(String.format(URL_RECEIPT_TARGET, pref.getMyReceiptNumber())
				+ sQueryString, null);
		// The stored number is cleared before m_ercd is checked, so after this call it is gone
		// even when the server reported a failure.
		pref.clearMyReceiptNumber();
		if (m_ercd != 0) {
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_RECEIPT_FAILED);
		}

		return m_ercd;
	} // cancelReceiptNumber

	/**
	 * 受付番号で申請する
	 * 
	 * @param sNumber
	 *            受付番号
	 * @param isTelNumber
	 *            TEL番号判定
	 * @param iFriendCnt 友達の数
	 * @return エラーコード
	 */
	public int applyByNumber(String sNumber, boolean isTelNumber, int iFriendCnt) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvFriendRequestId = null;

			JSONObject jsonRoot = new JSONObject();
			// The body marks a friend_request, sends isTelephone as the string "1" or "0", and
			// nests the own device id under target.
			jsonRoot.put(JSON_KEY_APPLY_TYPE, JSON_VALUE_APPLY_TYPE_FRIEND);
			jsonRoot.put(JSON_KEY_IS_TELEPHONE, (isTelNumber ? "1" : "0"));
			JSONObject jsonOwn = new JSONObject();
			jsonOwn.put(JSON_KEY_DEVICE_ID, pref.getDeviceId());
			jsonRoot.put(JSON_KEY_APPLY_DEVICE, jsonOwn);
			jsonRoot.put(JSON_KEY_FRIEND_COUNT, iFriendCnt);
			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);

			// PUT to receipts/{sNumber}, the number passed in, not the stored own receipt number.
			String resData = doPut(String.format(URL_RECEIPT_TARGET, sNumber), null, jsonRoot);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvFriendRequestId = resRoot
						.getString(JSON_KEY_FRIEND_REQUEST_ID);
				// The request id feeds requestAddFriend and cancelFriendRequest, and the target
				// receipt number is what getResponse later queries with.
				pref.setFriendRequestId(sRcvFriendRequestId);
				pref.setTargetReceiptNumber(sNumber);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_APPLY_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_APPLY_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			pref.clearFriendRequestId();
		}

		return m_ercd;
	} // applyByNumber

	/**
	 * リクエストIDで友だち追加を申請する
	 *
	 * @return エラーコード
	 */
	public int requestAddFriend() {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvFriendId = null;
			String sRcvStatus = null;

			JSONObject jsonRoot = new JSONObject();
			// Uses the friend request id last stored by applyByNumber or getReceiptStatus.
			jsonRoot.put(JSON_KEY_FRIEND_REQUEST_ID, pref.getFriendRequestId());
			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);

			// POST to devices/{deviceId}/friends with the request id and auth.
			String resData = doPost(String.format(URL_FRIEND, pref.getDeviceId()), null, jsonRoot);

			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvFriendId = resRoot.getString(JSON_KEY_FRIEND_ID);
				sRcvStatus = resRoot.getString(JSON_KEY_STATUS);
				pref.setFriendId(sRcvFriendId);
				// The returned status is written to the target receipt status slot, the same slot
				// getReceiptStatus(true) writes.
				pref.setTargetReceiptStatus(sRcvStatus);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_FRIEND_REQUEST_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_FRIEND_REQUEST_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			pref.clearFriendId();
			pref.clearTargetReceiptStatus();
		}
		return m_ercd;
	} // requestAddFriend

	/**
	 * 申請状態を取得する
	 * 
	 * @return エラーコード
	 */
	public int getRequest() {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		// Queries with the own receipt number (isTarget false); success needs a zero minor code
		// and a stored own status equal to "request".
		m_ercd = getReceiptStatus(false);
		if (ErrMsgUtil.isValid(m_ercd)) {
			int minorCode = ErrMsgUtil.getMinorErcd(m_ercd);
			if (minorCode == 0) {
				if (!TextUtils.equals(pref.getMyReceiptStatus(),
						JSON_VALUE_STATUS_REQUEST)) {
					// Any other status, e.g. "accept", is reported as a protocol-status error
					// under the get-request major code.
					m_ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_FRIEND_REQUEST_FAILED, ErrMsgUtil.EM_HTTP_PROTOCOL_STATUS_INVALID);
				}
			} else if (minorCode == ErrMsgUtil.EM_HTTP_FRIEND_REQUEST_NOT_EXIST) {
				// The server's friend-request-not-exist minor is remapped to a request-not-found
				// minor under the same major code.
				m_ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_FRIEND_REQUEST_FAILED, ErrMsgUtil.EM_HTTP_REQUEST_NOT_FOUND);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRIEND_REQUEST_FAILED);
			}
		} else {
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRIEND_REQUEST_FAILED);
		}
		return m_ercd;
	} // getRequest

	/**
	 * 申請応答状態を取得する
	 * 
	 * @return エラーコード
	 */
	public int getResponse() {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		// Queries with the target receipt number; both "accept" and "reject" count as success, and
		// the caller reads which one from the stored target receipt status.
		m_ercd = getReceiptStatus(true);
		if (ErrMsgUtil.isValid(m_ercd)) {
			int minorCode = ErrMsgUtil.getMinorErcd(m_ercd);
			if (minorCode == 0) {
				String sReceiptStatus = pref.getTargetReceiptStatus();
				if (TextUtils.equals(sReceiptStatus, JSON_VALUE_STATUS_REJECT)
						|| TextUtils.equals(sReceiptStatus,
								JSON_VALUE_STATUS_ACCEPT)) {
					// 成功
				} else {
					// A status still "request", or any unknown value, is reported as a
					// protocol-status error.
					m_ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_FRIEND_RESPONSE_FAILED, ErrMsgUtil.EM_HTTP_PROTOCOL_STATUS_INVALID);
				}
			} else if (minorCode == ErrMsgUtil.EM_HTTP_FRIEND_REQUEST_NOT_EXIST) {
				m_ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_FRIEND_RESPONSE_FAILED, ErrMsgUtil.EM_HTTP_RESPONSE_NOT_FOUND);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRIEND_RESPONSE_FAILED);
			}
		} else {
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRIEND_RESPONSE_FAILED);
		}
		return m_ercd;
	} // getResponse

	/**
	 * 受付番号状態を取得する
	 * 
	 * @param isTarget
	 *            取得する受付ステータス保存先フラグ
	 * @return エラーコード
	 */
	private int getReceiptStatus(boolean isTarget) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvFriendRequestId = null;
			String sRcvReceiptStatus = null;
			String sRcvFriendId = null;
			String sRcvRequestorId = null;
			String sRcvRequestorNickname = null;
			String sRcvTargetId = null;
			String sRcvTargetNickname = null;
			String sRcvSupportAvailable = null;

			// isTarget chooses both the receipt number sent here and, further down, which status
			// slot the reply is written to.
			String sQueryString = String.format(QUERY_TARGET_RECEIPT,
					isTarget ? pref.getTargetReceiptNumber() : pref
							.getMyReceiptNumber(), generateAuth());

			// GET devices/{deviceId}/requests/first?receiptsNumber=..&auth=.., asking for the
			// oldest request tied to that receipt number.
			String resData = doGet(String.format(URL_REQUEST_FIRST,
					pref.getDeviceId()) + sQueryString, null);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvFriendRequestId = resRoot
						.getString(JSON_KEY_FRIEND_REQUEST_ID);
				sRcvReceiptStatus = resRoot.getString(JSON_KEY_STATUS);

				sRcvFriendId = resRoot.getString(JSON_KEY_FRIEND_ID);
				// requestor.deviceId and requestor.nickName are required; a missing one throws
				// JSONException.
				sRcvRequestorId = resRoot.getJSONObject(JSON_KEY_REQUESTOR).getString(
						JSON_KEY_DEVICE_ID);
				sRcvRequestorNickname = resRoot.getJSONObject(JSON_KEY_REQUESTOR)
						.getString(JSON_KEY_NICKNAME);
				if (!resRoot.isNull(JSON_KEY_REQUESTOR)) {
					sRcvSupportAvailable = resRoot.getJSONObject(JSON_KEY_REQUESTOR)
							.getString(JSON_KEY_SHARABLE);
					pref.setTargetSharableCd(sRcvSupportAvailable);
				}

				// The target block is optional; when present its sharable value is written after
				// the requestor's, so it replaces it in setTargetSharableCd.
				if (!resRoot.isNull(JSON_KEY_TARGET)) {
					sRcvTargetId = resRoot.getJSONObject(JSON_KEY_TARGET).getString(
							JSON_KEY_DEVICE_ID);
					sRcvTargetNickname = resRoot.getJSONObject(JSON_KEY_TARGET)
							.getString(JSON_KEY_NICKNAME);
					sRcvSupportAvailable = resRoot.getJSONObject(JSON_KEY_TARGET)
							.getString(JSON_KEY_SHARABLE);
					pref.setTargetId(sRcvTargetId);
					pref.setTargetNickname(sRcvTargetNickname);
					pref.setTargetSharableCd(sRcvSupportAvailable);
				}

				pref.setFriendRequestId(sRcvFriendRequestId);
				// true writes the target receipt status, false the own receipt status, matching
				// the number chosen for the query.
				if (isTarget) {
					pref.setTargetReceiptStatus(sRcvReceiptStatus);
				} else {
					pref.setMyReceiptStatus(sRcvReceiptStatus);
				}
				pref.setFriendId(sRcvFriendId);
				pref.setRequestorId(sRcvRequestorId);
				pref.setRequestorNickname(sRcvRequestorNickname);

			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRIEND_REQUEST_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			// On failure the request id, friend id, requestor and target data and the status slot
			// chosen by isTarget are removed.
			pref.clearFriendRequestId();
			if (isTarget) {
				pref.clearTargetReceiptStatus();
			} else {
				pref.clearMyReceiptStatus();
			}
			pref.clearFriendId();
			pref.clearRequestorId();
			pref.clearRequestorNickname();
			pref.clearTargetId();
			pref.clearTargetNickname();
		}

		return m_ercd;
	} // getReceiptStatus

	/**
	 * 申請要求に対し承認/否認する
	 * 
	 * @param accepted
	 *            true：承認 false：否認
	 * @return エラーコード
	 */
	public int responseFriendRequest(boolean accepted) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvReceiptStatus = null;
			String sRcvFriendRequestId = null;

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put(JSON_KEY_APPLY_TYPE, JSON_VALUE_APPLY_TYPE_FRIEND);
			// status is "accept" for true and "reject" for false, sent with type friend_request
			// and the own device id.
			jsonRoot.put(JSON_KEY_STATUS, (accepted ? JSON_VALUE_STATUS_ACCEPT
					: JSON_VALUE_STATUS_REJECT));
			jsonRoot.put(JSON_KEY_DEVICE_ID, pref.getDeviceId());
			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);

			// PUT devices/{requestorId}/friends/{friendId}, both taken from OrePreference as
			// stored by getReceiptStatus.
			String resData = doPut(String.format(URL_FRIEND_TARGET,
					pref.getRequestorId(), pref.getFriendId()), null, jsonRoot);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvReceiptStatus = resRoot.getString(JSON_KEY_STATUS);
				sRcvFriendRequestId = resRoot
						.getString(JSON_KEY_FRIEND_REQUEST_ID);
				// The server's returned status replaces the own receipt status, and the returned
				// request id replaces the stored one.
				pref.setMyReceiptStatus(sRcvReceiptStatus);
				pref.setFriendRequestId(sRcvFriendRequestId);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_FRIEND_RESPONSE_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_FRIEND_RESPONSE_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			pref.clearFriendRequestId();
			pref.clearMyReceiptStatus();
			pref.clearFriendRequestId();
		}
		return m_ercd;
	} // responseFriendRequest

	/**
	 * 申請要求を破棄する
	 * 
	 * @return エラーコード
	 */
	public int cancelFriendRequest() {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		// DELETE devices/{deviceId}/requests/{friendRequestId}?auth=..; the stored request id is
		// cleared whatever the outcome.
		String sQueryString = String.format(QUERY_AUTH, generateAuth());
		Log.i("request",pref.getFriendRequestId());
		doDelete(String.format(URL_REQUEST_TARGET, pref.getDeviceId(),
				pref.getFriendRequestId())
				+ sQueryString, null);
		pref.clearFriendRequestId();
		if (m_ercd != 0) {
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_CANCEL_REQUEST_FAILED);
		}

		return m_ercd;
	} // cancelFriendRequest

	/**
	 * 遠隔支援接続要求を待つ
	 * 
	 * @return エラーコード
	 */
	public int pollConnectionRequest() {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sSessionId = null;
			String sRelayTargetId = null;
			String sRelayTargetNickname = null;
			boolean IsPeerRequestedSupport = false;

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put(JSON_KEY_DEVICE_ID, pref.getDeviceId());
			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);

			// GET devices/{deviceId}/connectionrequests with the auth hash in the query; a pending
			// request comes back as sessionId, deviceId and nickName.
			String url = String.format(URL_POLL_CONNECTION, pref.getDeviceId())
					+ "?auth=" + generateAuth();
			String resData = doGet(url, null);

			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				JSONObject resRoot = new JSONObject(resData);
				sSessionId = resRoot.getString(JSON_KEY_SESSION_ID);
				sRelayTargetId = resRoot.getString(JSON_KEY_DEVICE_ID);
				sRelayTargetNickname = resRoot.getString(JSON_KEY_NICKNAME);
				// Any support value other than "0", such as "1", sets the flag; only "0" clears
				// it.
				IsPeerRequestedSupport = !TextUtils.equals(
						resRoot.getString("support"), "0");
				// When the flag is false and TerminalUtil reports the device as not shareable, the
				// session is declined through the SupportRequestCancel service and the call
				// reports failure, so nothing is stored.
				if (!IsPeerRequestedSupport
						&& !TerminalUtil.getInstance(m_appContext).isShareable()) {
					// 支援拒否
					Intent intent = new Intent(m_appContext, SupportRequestCancel.class);
					intent.putExtra("session_id", sSessionId);
					m_appContext.startService(intent);

					m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_POLL_CONNECT_REQUEST_FAILED);

				} else {
					// Otherwise the session id, peer id and nickname and the flag are kept for the
					// relay steps that follow.
					pref.setSessionId(sSessionId);
					pref.setRelayTargetId(sRelayTargetId);
					pref.setRelayTargetNickname(sRelayTargetNickname);
					pref.setIsPeerRequestedSupport(IsPeerRequestedSupport);
				}
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_POLL_CONNECT_REQUEST_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_POLL_CONNECT_REQUEST_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			// Session id and relay target data are cleared on any failure, including the decline
			// branch above.
			pref.clearSessionId();
			pref.clearRelayTargetId();
			pref.clearRelayTargetNickname();
		}

		return m_ercd;
	} // pollConnectionRequest

	/**
	 * 遠隔支援接続要求を行う
	 * 
	 * @param sTargetDeviceId
	 *            接続相手のデバイスID
	 * @return エラーコード
	 */
	public int requestRelayConnection(String sTargetDeviceId, boolean controlled) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvSessionId = null;
			String sSurveyUrl = null;
			String sSurveyInactive = null;

			JSONObject jsonRoot = new JSONObject();
			JSONObject jsonRequestor = new JSONObject();
			// The requestor object carries the own id, support "1" when controlled is true and "0"
			// otherwise, and the default locale's language code, e.g. "ja".
			jsonRequestor.put(JSON_KEY_DEVICE_ID, pref.getDeviceId());
			jsonRequestor.put("support", controlled ? "1" : "0");
			jsonRequestor.put(JSON_KEY_LANGUAGE, Locale.getDefault()
					.getLanguage());
			jsonRoot.put(JSON_KEY_REQUESTOR, jsonRequestor);
			JSONObject jsonTarget = new JSONObject();
			jsonTarget.put(JSON_KEY_DEVICE_ID, sTargetDeviceId);
			jsonRoot.put(JSON_KEY_TARGET, jsonTarget);
			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);

			// POST to sessions; the reply has the new sessionId and a questionnaireInfo object.
			String resData = doPost(URL_CONNECTION, null, jsonRoot);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvSessionId = resRoot.getString(JSON_KEY_SESSION_ID);
				JSONObject surveyInfo = resRoot.getJSONObject(JSON_KEY_SURVEY_INFO);
				sSurveyInactive = surveyInfo.getString(JSON_KEY_SURVEY_INACTIVE);
				pref.setSessionId(sRcvSessionId);
				// The survey URL is stored only when inactive is exactly "0"; any other value
				// clears a URL left from an earlier session.
				if (TextUtils.equals(sSurveyInactive, "0")) {
					sSurveyUrl = surveyInfo.getString(JSON_KEY_URL);
					pref.setSurveyUrl(sSurveyUrl);
				} else {
					pref.clearSurveyUrl();
				}
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_RELAY_REQUEST_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_RELAY_REQUEST_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			// Only the session id is cleared on failure; the survey URL keeps whatever was set
			// above.
			pref.clearSessionId();
		}

		return m_ercd;
	} // requestRelayConnection

	/**
	 * 遠隔支援接続要求に対し、承認/否認を行う
	 * 
	 * @param sSessionId
	 *            接続セッションID
	 * @param accepted
	 *            true：承認 false：否認
	 * @return エラーコード
	 */
	public int responseRelayConnection(String sSessionId, boolean accepted) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvSessionStatus = null;
			String sRcvRelayUrl = null;
			String sRcvRelaySessionId = null;
			String sRcvRelayLimit = null;
			String sRcvRelayCert = null;
			String sRcvDirectCert = null;
			String sRcvDirectP12 = null;
			String sRcvPassword = null;
			String sSurveyUrl = null;
			String sSurveyInactive = null;

			JSONObject jsonRoot = new JSONObject();
			jsonRoot.put(JSON_KEY_DEVICE_ID, pref.getDeviceId());
			// status is "accept" or "reject", sent with the device id, language, auth and
			// TerminalUtil's time zone id.
			jsonRoot.put(JSON_KEY_STATUS, (accepted ? JSON_VALUE_STATUS_ACCEPT
					: JSON_VALUE_STATUS_REJECT));
			jsonRoot.put(JSON_KEY_LANGUAGE, Locale.getDefault()
					.getLanguage());

			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);
			jsonRoot.put(JSON_KEY_TIME_ZONE_ID, TerminalUtil.getTimezoneId());

			// PUT sessions/{sSessionId} answers the request found by pollConnectionRequest.
			String resData = doPut(String.format(URL_CONNECTION_TARGET,
					sSessionId), null, jsonRoot);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvSessionStatus = resRoot.getString(JSON_KEY_STATUS);

				// On rejection the method returns right after reading status, so nothing is stored
				// and the failure cleanup below is skipped.
				if (!accepted) {
					// 否認の場合、以降の情報はない
					return m_ercd;
				}

				// On acceptance the connect object is required, with url, relaySessionId, limit,
				// cert, directCert, directP12 and password all present.
				JSONObject connectInfo = resRoot.getJSONObject(JSON_KEY_RELAY_INFO);
				sRcvRelayUrl = connectInfo.getString(JSON_KEY_URL);
				sRcvRelaySessionId = connectInfo.getString(JSON_KEY_RELAY_SESSION_ID);
				sRcvRelayLimit = connectInfo.getString(JSON_KEY_LIMIT);
				sRcvRelayCert = connectInfo.getString(JSON_KEY_CERT);
				sRcvDirectCert = connectInfo.getString(JSON_KEY_DIRECT_CERT);
				sRcvDirectP12 = connectInfo.getString(JSON_KEY_DIRECT_P12);
				sRcvPassword = connectInfo.getString(JSON_KEY_PASSWORD);
				JSONObject surveyInfo = resRoot.getJSONObject(JSON_KEY_SURVEY_INFO);
				sSurveyInactive = surveyInfo.getString(JSON_KEY_SURVEY_INACTIVE);
				pref.setSessionId(sSessionId);
				pref.setSessionStatus(sRcvSessionStatus);
				pref.setRelayUrl(sRcvRelayUrl);
				pref.setRelaySessionId(sRcvRelaySessionId);
				// limit arrives as a string of seconds and is stored in milliseconds, e.g. "1800"
				// becomes 1800000.
				pref.setRelayLimit(Long.valueOf(sRcvRelayLimit) * 1000);
				pref.setRelayCert(sRcvRelayCert);
				pref.setDirectCert(sRcvDirectCert);
				pref.setDirectP12(sRcvDirectP12);
				pref.setDirectPassword(sRcvPassword);
				if (TextUtils.equals(sSurveyInactive, "0")) {
					sSurveyUrl = surveyInfo.getString(JSON_KEY_URL);
					pref.setSurveyUrl(sSurveyUrl);
				} else {
					pref.clearSurveyUrl();
				}
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_RELAY_RESPONSE_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_RELAY_RESPONSE_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			// Relay and direct connection data are cleared on failure; the session id stays
			// stored.
			pref.clearSessionStatus();
			pref.clearRelayUrl();
			pref.clearRelaySessionId();
			pref.clearRelayLimit();
			pref.clearRelayCert();
			pref.clearDirectCert();
			pref.clearDirectP12();
			pref.clearDirectPassword();
		}

		return m_ercd;
	} // responseRelayConnection

	/**
	 * セッション状態を取得する
	 * 
	 * @param sessionId セッションID
	 * @return エラーコード
	 */
	public int getSessionRequest(String sessionId) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		// A session whose status is "ringing" counts as a pending request; any other status is a
		// protocol-status error.
		m_ercd = getSessionStatus(sessionId);
		if (ErrMsgUtil.isValid(m_ercd)) {
			int minorCode = ErrMsgUtil.getMinorErcd(m_ercd);
			if (minorCode == 0) {
				if (!TextUtils.equals(pref.getSessionStatus(), JSON_VALUE_STATUS_RINGING)) {
					m_ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_RELAY_REQUEST_FAILED, ErrMsgUtil.EM_HTTP_PROTOCOL_STATUS_INVALID);
				}
			} else if (minorCode == ErrMsgUtil.EM_HTTP_RELAY_REQUEST_NOT_EXIST) {
				// The relay-request-not-exist minor is remapped to a request-not-found minor under
				// the get-relay-request major code.
				m_ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_RELAY_REQUEST_FAILED, ErrMsgUtil.EM_HTTP_REQUEST_NOT_FOUND);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_RELAY_REQUEST_FAILED);
			}
		} else {
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_RELAY_REQUEST_FAILED);
		}
		return m_ercd;
	} // getSessionRequest

	/**
	 * セッション応答状態を取得する
	 * 
	 * @param sessionId セッションID
	 * @return エラーコード
	 */
	public int getSessionResponse(String sessionId) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		// "ringing" means the peer has not answered, reported as response-not-found; "accept" and
		// "reject" both succeed; any other status is a protocol error.
		m_ercd = getSessionStatus(sessionId);
		if (ErrMsgUtil.isValid(m_ercd)) {
			int minorCode = ErrMsgUtil.getMinorErcd(m_ercd);
			if (minorCode == 0) {
				String sSessionStatus = pref.getSessionStatus();
				if (TextUtils.equals(sSessionStatus, JSON_VALUE_STATUS_RINGING)) {
					m_ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_RELAY_RESPONSE_FAILED, ErrMsgUtil.EM_HTTP_RESPONSE_NOT_FOUND);
				} else if (TextUtils.equals(sSessionStatus, JSON_VALUE_STATUS_REJECT)
						|| TextUtils.equals(sSessionStatus, JSON_VALUE_STATUS_ACCEPT)) {
					// 成功
				} else {
					m_ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_GET_RELAY_RESPONSE_FAILED, ErrMsgUtil.EM_HTTP_PROTOCOL_STATUS_INVALID);
				}
			} else {
				// Unlike getSessionRequest there is no remapping here; every non-zero minor simply
				// gets this method's major code.
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_RELAY_RESPONSE_FAILED);
			}
		} else {
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_RELAY_RESPONSE_FAILED);
		}
		return m_ercd;
	} // getSessionResponse

	/**
	 * セッション状態を取得する
	 * 
	 * @param sessionId セッションID
	 * @return エラーコード
	 */
	private int getSessionStatus(String sessionId) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			String sRcvSessionStatus = null;
			String sRcvRelayUrl = null;
			String sRcvRelaySessionId = null;
			String sRcvRelayLimit = null;
			String sRcvRelayCert = null;
			String sRcvDirectCert = null;
			String sRcvDirectP12 = null;
			String sRcvPassword = null;

			String sQueryString = String.format(QUERY_TARGET_DEVICE,
					pref.getDeviceId(), generateAuth());

			// GET sessions/{sessionId}?deviceId=..&auth=.., shared by getSessionRequest and
			// getSessionResponse.
			String resData = doGet(
					String.format(URL_CONNECTION_TARGET, sessionId)
							+ sQueryString, null);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvSessionStatus = resRoot.getString(JSON_KEY_STATUS);
				// The connect block is copied only when present and non-null, while status is
				// stored in every successful case.
				if (!resRoot.isNull(JSON_KEY_RELAY_INFO)) {
					JSONObject connectInfo = resRoot.getJSONObject(JSON_KEY_RELAY_INFO);
					sRcvRelayUrl = connectInfo.getString(JSON_KEY_URL);
					sRcvRelaySessionId = connectInfo.getString(JSON_KEY_RELAY_SESSION_ID);
					sRcvRelayLimit = connectInfo.getString(JSON_KEY_LIMIT);
					sRcvRelayCert = connectInfo.getString(JSON_KEY_CERT);
					sRcvDirectCert = connectInfo.getString(JSON_KEY_DIRECT_CERT);
					sRcvDirectP12 = connectInfo.getString(JSON_KEY_DIRECT_P12);
					sRcvPassword = connectInfo.getString(JSON_KEY_PASSWORD);
					Log.d("ServerClient", sRcvRelayUrl);
					pref.setRelayUrl(sRcvRelayUrl);
					pref.setRelaySessionId(sRcvRelaySessionId);
					// Same seconds-to-milliseconds conversion as responseRelayConnection, e.g.
					// "60" becomes 60000.
					pref.setRelayLimit(Long.valueOf(sRcvRelayLimit) * 1000);
					pref.setRelayCert(sRcvRelayCert);
					pref.setDirectCert(sRcvDirectCert);
					pref.setDirectP12(sRcvDirectP12);
					pref.setDirectPassword(sRcvPassword);
				}
				pref.setSessionStatus(sRcvSessionStatus);
			} else {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_RELAY_REQUEST_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			// The major code is returned but not written into m_ercd here; both callers assign the
			// returned value to m_ercd. This path also skips the cleanup below.
			return ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_RELAY_REQUEST_FAILED);
		}
		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			pref.clearSessionStatus();
			pref.clearRelayUrl();
			pref.clearRelaySessionId();
			pref.clearRelayLimit();
			pref.clearRelayCert();
			pref.clearDirectCert();
			pref.clearDirectP12();
			pref.clearDirectPassword();
		}
		return m_ercd;
	} // getSessionStatus

	/**
	 * セッションを破棄する
	 * 
	 * @param sessionId セッションID
	 * @return エラーコード
	 */
	public int cancelSessionRequest(String sessionId) {
		OrePreference pref = OrePreference.getInstance(m_appContext);
		// DELETE sessions/{sessionId}?deviceId=..&auth=..; no local state is cleared, whatever the
		// result.
		String sQueryString = String.format(QUERY_TARGET_DEVICE,
				pref.getDeviceId(), generateAuth());
		doDelete(String.format(URL_CONNECTION_TARGET, sessionId) + sQueryString, null);
		if (m_ercd != 0) {
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_DISCONNECT_RELAY_FAILED);
		}
		return m_ercd;
	} // cancelSessionRequest

	/**
	 * 純正アイテム購入初期化依頼
	 * 
	 * @return エラーコード
	 */
	public int purchasesRequest() {
        // result stays false unless JSONKit accepts the reply, so the finally block stamps major
        // 257 on a transport failure, an error status, a JSONException or a rejected body alike.
        boolean result = false;
		try {
			// Stage 1 selects both the body JSONKit builds and how it reads the reply; every
			// purchase method passes the same stage number to both calls.
			JSONObject jsonRoot = m_JSONKit.createJSONObject(1);
			// With no arguments String.format returns the pattern unchanged, so the PUT goes to
			// purchases/.
			String query = String.format(URL_PURCHASES_REQUEST);
			String response = doPut(query, null, jsonRoot);
			if (m_ercd == 0) {
				result = m_JSONKit.updatePreference(1, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 257);
            }
        }

		return m_ercd;
	}

	/**
	 * 購入情報登録依頼
	 * @return エラーコード
	 */
	public int purchasesResponse() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			JSONObject jsonRoot = m_JSONKit.createJSONObject(2);
			String purchaseID = preference.getPurchasesID();
			// The purchase id stored in OrePreference addresses purchases/{id}, the same URL
			// several later stages use.
			String query = String.format(URL_PURCHASES_RESPONSE, purchaseID);
			String response = doPut(query, null, jsonRoot);
			if (m_ercd == 0) {
				result = m_JSONKit.updatePreference(2, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 258);
            }
        }
		return m_ercd;
	}

	/**
	 * 購入キャンセル依頼
	 * @return エラーコード
	 */
	public int purchasesCancel() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			String purchaseID = preference.getPurchasesID();
			String deviceID = preference.getDeviceId();
			// Uses JSONKit's static generateAuth on the preference instead of this class's
			// generateAuth, then fills the indexed %1$s, %2$s and %3$s placeholders with purchase
			// id, device id and auth.
			String auth = JSONKit.generateAuth(preference);
			String query = String.format(URL_PURCHASES_CANCEL, purchaseID, deviceID, auth);
			String response = doDelete(query, null);
			if (m_ercd == 0) {
				// A DELETE that returns 204 hands a null body to updatePreference; whether that
				// passes is up to JSONKit.
				result = m_JSONKit.updatePreference(3, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 259);
            }
        }
		return m_ercd;
	}

	/**
	 * 決済依頼
	 * @return エラーコード
	 */
	public int purchasesGetNonce() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			JSONObject jsonRoot = m_JSONKit.createJSONObject(4);
			String purchaseID = preference.getPurchasesID();
			String query = String.format(URL_PURCHASES_GETNONCE, purchaseID);
			// POST to purchases/{id}/nonce; JSONKit parses the nonce out of the reply at stage 4.
			String response = doPost(query, null, jsonRoot);
			if (m_ercd == 0) {
				// レスポンスからnonce値解析
				result = m_JSONKit.updatePreference(4, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 260);
            }
        }
		return m_ercd;
	}

	/**
	 * 項目一覧登録依頼
	 * @return エラーコード
	 */
	public int purchasesDetailState() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			// Stage 6 is sent as a PUT to the same purchases/{id} URL as the response, complete
			// and commit stages; only the stage number changes the body.
			JSONObject jsonRoot = m_JSONKit.createJSONObject(6);
			String purchaseID = preference.getPurchasesID();
			String query = String.format(URL_PURCHASES_DETAILSTATE, purchaseID);
			String response = doPut(query, null, jsonRoot);
			if (m_ercd == 0) {
				result = m_JSONKit.updatePreference(6, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 261);
            }
        }
		return m_ercd;
	}

	/**
	 * 検証依頼
	 * @return エラーコード
	 */
	public int purchasesVerify() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			JSONObject jsonRoot = m_JSONKit.createJSONObject(5);
			String purchaseID = preference.getPurchasesID();
			String nonce = preference.getNonce();
			// The URL becomes purchases/{purchaseId}/nonce/{nonce}, with the nonce read back from
			// OrePreference.
			String query = String.format(URL_PURCHASES_VERIFY, purchaseID, nonce);
			String response = doPut(query, null, jsonRoot);
			if (m_ercd == 0) {
				result = m_JSONKit.updatePreference(5, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 262);
            }
        }
		return m_ercd;
	}

	/**
	 * 購入完了依頼
	 * @return エラーコード
	 */
	public int purchasesComplete() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			// Stage 7 on purchases/{id}; the major code on failure is 263.
			JSONObject jsonRoot = m_JSONKit.createJSONObject(7);
			String purchaseID = preference.getPurchasesID();
			String query = String.format(URL_PURCHASES_COMPLETE, purchaseID);
			String response = doPut(query, null, jsonRoot);
			if (m_ercd == 0) {
				result = m_JSONKit.updatePreference(7, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 263);
            }
        }
		return m_ercd;
	}

	/**
	 * 承認依頼
	 * @return エラーコード
	 */
	public int purchasesCommit() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			// Stage 8 on purchases/{id}; the major code on failure is 264.
			JSONObject jsonRoot = m_JSONKit.createJSONObject(8);
			String purchaseID = preference.getPurchasesID();
			String query = String.format(URL_PURCHASES_COMMIT, purchaseID);
			String response = doPut(query, null, jsonRoot);
			if (m_ercd == 0) {
				result = m_JSONKit.updatePreference(8, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 264);
            }
        }
		return m_ercd;
	}

	/**
	 * 復元許可確認依頼
	 * @return エラーコード
	 */
	public int purchasesRestoreConfirm() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			String purchaseID = preference.getPurchasesID();
			String deviceID = preference.getDeviceId();
			String auth = JSONKit.generateAuth(preference);
			// GET with the same indexed query as the cancel URL, built from purchase id, device id
			// and JSONKit's auth.
			String query = String.format(URL_PURCHASES_RESTORE_CONFIRM, purchaseID, deviceID, auth);
			String response = doGet(query, null);
			if (m_ercd == 0) {
				result = m_JSONKit.updatePreference(9, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 265);
            }
        }
		return m_ercd;
	}

	/**
	 * 復元受信依頼
	 * @return エラーコード
	 */
	public int purchasesRestoreReceive() {
        boolean result = false;
		try {
			OrePreference preference = OrePreference.getInstance(m_appContext);
			// Stage 10 PUT on purchases/{id}; the major code on failure is 266.
			JSONObject jsonRoot = m_JSONKit.createJSONObject(10);
			String purchaseID = preference.getPurchasesID();
			String query = String.format(URL_PURCHASES_RESTORE_RECEIVE, purchaseID);
			String response = doPut(query, null, jsonRoot);
			if (m_ercd == 0) {
				result = m_JSONKit.updatePreference(10, response);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, 1);
        } finally {
            if(!result) {
                m_ercd = ErrMsgUtil.setMajor(m_ercd, 266);
            }
        }
		return m_ercd;
	}

	/**
	 * 失敗した復元メッセージ取得
	 * @return 復元ステータス情報
	 */
	public FaildRestoreStatusLoader.FaildRestoreMsgStatus faildRestoreStatus() {
		String deviceID = OrePreference.getInstance(m_appContext).getDeviceId();
		// The pattern is filled with device id then auth, giving
		// devices/{deviceId}/receipts/first?auth=...
		String baseUrl = BASE_URL + "devices/%s/receipts/first?auth=%s";
		String url = String.format(baseUrl, deviceID ,generateAuth());

		FaildRestoreStatusLoader.FaildRestoreMsgStatus msg = new FaildRestoreStatusLoader.FaildRestoreMsgStatus();
		String result;
		try {
			result = doGet(url, null);
			// No answer (minor 29) and a server failure (minor 24) are reported as an error here;
			// other non-zero codes fall through to the body check.
			if(ErrMsgUtil.getMinorErcd(m_ercd) == ErrMsgUtil.EM_HTTP_CONNECTION || ErrMsgUtil.getMinorErcd(m_ercd) == ErrMsgUtil.EM_HTTP_SERVER_ERROR){
				m_ercd = ErrMsgUtil.setMajor(m_ercd , ErrMsgUtil.E_HTTP_CANCEL_RESTORE_STATUS);
				msg.setErCd(m_ercd);
				msg.setMsgCd(FaildRestoreStatusLoader.FaildRestoreMsgStatus.MSG_CD_ERROR);
				return msg;
			}
			// Other non-zero codes, e.g. a 404 carrying a not-exist header, reach here with the
			// null body handleResponse returns, and are reported as no restore; a 204 does the
			// same.
			if(result == null){
				msg.setMsgCd(FaildRestoreStatusLoader.FaildRestoreMsgStatus.MSG_CD_RESTORE_NO);
			}else{
				msg.setMsgCd(FaildRestoreStatusLoader.FaildRestoreMsgStatus.MSG_CD_RESTORE_YES);
				JSONObject resRoot = new JSONObject(result);
				// redirect.url, requestId, friendId and status are required; receipts is optional
				// and its number defaults to an empty string.
				String responce_url = resRoot.getJSONObject("redirect").getString(JSON_KEY_URL);
				String requestId = resRoot.getString("requestId");
				String target = resRoot.getString("friendId");
				String status = resRoot.getString(JSON_KEY_STATUS);
				String receipts = "";
				if (!resRoot.isNull("receipts")) {
					receipts = resRoot.getJSONObject("receipts").getString(JSON_KEY_RECEIPT_NUMBER);
				}
				// friendId is passed as the target argument, after the redirect URL and before the
				// receipt number and status.
				msg.setRestoreInfo(responce_url, target, receipts , status);
				msg.setRequestId(requestId);
			}
		}catch (Exception e) {
			// Any exception, including parse failures and a null redirect, is reported as an error
			// message with the restore-status major code.
			msg.setMsgCd(FaildRestoreStatusLoader.FaildRestoreMsgStatus.MSG_CD_ERROR);
			m_ercd = ErrMsgUtil.setMajor(m_ercd , ErrMsgUtil.E_HTTP_CANCEL_RESTORE_STATUS);
		}
		// The error code is attached on every path that reaches here, so a no-restore result also
		// carries the code handleResponse left.
		msg.setErCd(m_ercd);
		return msg;
	}

	/**
	 * 失敗した復元依頼
	 * @param url 応答urlのuri
	 * @param resNumber 返信番号
	 * @return エラーコード
	 */
	public int faildRestore(String url, String resNumber){
		OrePreference pref = OrePreference.getInstance(m_appContext);
		try {
			// 返却値
			String sRcvFriendRequestId = null;
			String sRcvReceiptStatus = null;
			String sRcvFriendId = null;
			String sRcvRequestorId = null;
			String sRcvRequestorNickname = null;
			String sRcvTargetId = null;
			String sRcvTargetNickname = null;
			String sRcvSupportAvailable = null;

			// The query sends resNumber as receiptsNumber together with the auth hash.
			String sQueryString = String.format(QUERY_TARGET_RECEIPT, resNumber ,
					generateAuth());

			// url is appended to the base without its trailing slash, so it needs its own leading
			// "/", e.g. "/devices/abc/requests/first".
			String resData = doGet(NO_END_SEP_BASE_URL + url + sQueryString, null);
			if (m_ercd == 0) {
				if (TextUtils.isEmpty(resData)) {
					throw new JSONException((String) null);
				}
				// JSON解析
				JSONObject resRoot = new JSONObject(resData);
				sRcvFriendRequestId = resRoot
						.getString(JSON_KEY_FRIEND_REQUEST_ID);
				sRcvReceiptStatus = resRoot.getString(JSON_KEY_STATUS);
				sRcvFriendId = resRoot.getString(JSON_KEY_FRIEND_ID);
				sRcvRequestorId = resRoot.getJSONObject(JSON_KEY_REQUESTOR).getString(
						JSON_KEY_DEVICE_ID);
				sRcvRequestorNickname = resRoot.getJSONObject(JSON_KEY_REQUESTOR)
						.getString(JSON_KEY_NICKNAME);
				// Parsed like getReceiptStatus with isTarget true, but without the requestor
				// sharable step; the target block stays optional.
				if (!resRoot.isNull(JSON_KEY_TARGET)) {
					sRcvTargetId = resRoot.getJSONObject(JSON_KEY_TARGET).getString(
							JSON_KEY_DEVICE_ID);
					sRcvTargetNickname = resRoot.getJSONObject(JSON_KEY_TARGET)
							.getString(JSON_KEY_NICKNAME);
					sRcvSupportAvailable = resRoot.getJSONObject(JSON_KEY_TARGET)
							.getString(JSON_KEY_SHARABLE);
					pref.setTargetId(sRcvTargetId);
					pref.setTargetNickname(sRcvTargetNickname);
					pref.setTargetSharableCd(sRcvSupportAvailable);
				}
				pref.setFriendRequestId(sRcvFriendRequestId);
				pref.setTargetReceiptStatus(sRcvReceiptStatus);
				pref.setFriendId(sRcvFriendId);
				pref.setRequestorId(sRcvRequestorId);
				pref.setRequestorNickname(sRcvRequestorNickname);
			} else {
				// A non-zero code has its minor replaced with data-format-invalid, discarding the
				// minor handleResponse derived from the server header.
				m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRIEND_REQUEST_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_GET_FRIEND_REQUEST_FAILED);
		}

		// 失敗時は一時保存したデータを削除する
		if (!ErrMsgUtil.isValid(m_ercd)) {
			pref.clearFriendRequestId();
			pref.clearTargetReceiptStatus();
			pref.clearFriendId();
			pref.clearRequestorId();
			pref.clearRequestorNickname();
			pref.clearTargetId();
			pref.clearTargetNickname();
		}
		return m_ercd;
	}

	/**
	 * サポート情報の送信
	 *
	 * @param sessionId セッションID
	 * @return エラーコード
	 */
	public int sendSupportInfo(String sessionId, JSONObject supportInfo) {
		try {
			// jsonRoot is the caller's object itself, so the caller's supportInfo gains the
			// deviceAuthInfo entry.
			JSONObject jsonRoot = supportInfo;
			JSONObject jsonAuth = new JSONObject();
			jsonAuth.put(JSON_KEY_AUTH, generateAuth());
			jsonRoot.put(JSON_KEY_AUTH_INFO, jsonAuth);
			// PUT supports/{sessionId}; the reply body is ignored and only m_ercd decides the
			// result.
			doPut(String.format(URL_SUPPORT_INFO, sessionId), null, jsonRoot);
			if (m_ercd != 0) {
				m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_SEND_SUPPORT_INFO_FAILED);
			}
		} catch (JSONException e) {
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			m_ercd = ErrMsgUtil.setMajor(m_ercd, ErrMsgUtil.E_HTTP_SEND_SUPPORT_INFO_FAILED);
		}
		return m_ercd;
	}

	// --------------------------------------
	// privateメソッド群
	// --------------------------------------
	/**
	 * GET送信
	 * 
	 * @param uri
	 *            URI
	 * @param headers
	 *            ヘッダー
	 * @return レスポンスボディ
	 */
	private String doGet(String uri, Header[] headers) {
		String res = null;
		// Each call creates its own DefaultHttpClient with 30000 ms connect and read timeouts and
		// shuts its connection manager down in finally, so no connection is reused between
		// requests.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(uri);
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				HTTP_PRM_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_PRM_TIMEOUT);
		try {
			// Caller headers are set before addHeaderData because setHeaders replaces the whole
			// header list; in the other order the Content-type, locale and network headers would
			// be dropped.
			if (headers != null) {
				request.setHeaders(headers);
			}
            addHeaderData(request);
            setUserAgent(httpClient);
			// execute passes the response to handleResponse (this object), which resets m_ercd,
			// sets the minor from status and headers, and returns the body or null.
			res = httpClient.execute(request, this);
		} catch (UnsupportedEncodingException e) {
			// UTF-8対応の端末でないと発生しない
			 m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
		} catch(Exception e){
			// Any other exception, e.g. a timeout or unknown host, becomes a connection minor;
			// handleResponse never ran, so m_ercd was not reset and setMinor works on the value
			// left by the previous call.
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_HTTP_CONNECTION);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	} // doGet

	/**
	 * PUT送信
	 * 
	 * @param uri
	 *            URI
	 * @param headers
	 *            ヘッダー
	 * @param body
	 *            送信JSONデータ
	 * @return レスポンスボディ
	 */
	private String doPut(String uri, Header[] headers, JSONObject body) {
		String res = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPut request = new HttpPut(uri);
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				HTTP_PRM_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_PRM_TIMEOUT);
		try {
			if (headers != null) {
				request.setHeaders(headers);
			}
            addHeaderData(request);
            setUserAgent(httpClient);
			// The JSON body is sent as a UTF-8 StringEntity; doPost builds its body the same way.
			request.setEntity(new StringEntity(body.toString(),
					DEFULT_ENCODING));
			res = httpClient.execute(request, this);
		} catch (UnsupportedEncodingException e) {
			// UTF-8対応の端末でないと発生しない
			 m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
		} catch(Exception e){
			// Same failure mapping as doGet: a connection minor merged into the existing m_ercd.
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_HTTP_CONNECTION);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	} // doPut

	/**
	 * POST送信
	 * 
	 * @param uri
	 *            URI
	 * @param headers
	 *            ヘッダー
	 * @param body
	 *            送信JSONデータ
	 * @return レスポンスボディ
	 */
	private String doPost(String uri, Header[] headers, JSONObject body) {
		String res = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Identical to doPut apart from the HTTP method.
		HttpPost request = new HttpPost(uri);
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				HTTP_PRM_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_PRM_TIMEOUT);
		try {
			if (headers != null) {
				request.setHeaders(headers);
			}
            addHeaderData(request);
            setUserAgent(httpClient);
			request.setEntity(new StringEntity(body.toString(),
					DEFULT_ENCODING));
			res = httpClient.execute(request, this);
		} catch (UnsupportedEncodingException e) {
			// UTF-8対応の端末でないと発生しない
			 m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
		} catch(Exception e){
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_HTTP_CONNECTION);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	} // doPost

	/**
	 * DELETE送信
	 * 
	 * @param uri
	 *            URI
	 * @param headers
	 *            ヘッダー
	 * @return レスポンスボディ
	 */
	private String doDelete(String uri, Header[] headers) {
		String res = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Like doGet, a DELETE carries no body; its reply body is returned when the status is 200
		// or 201.
		HttpDelete request = new HttpDelete(uri);
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				HTTP_PRM_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_PRM_TIMEOUT);
		try {
			if (headers != null) {
				request.setHeaders(headers);
			}
            addHeaderData(request);
            setUserAgent(httpClient);
			res = httpClient.execute(request, this);
		} catch (UnsupportedEncodingException e) {
			// UTF-8対応の端末でないと発生しない
			 m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
		} catch(Exception e){
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_HTTP_CONNECTION);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	} // doDelete

	@Override
	public String handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {
		// Resets m_ercd before reading the status, so a completed response never inherits a code
		// from an earlier call.
		m_ercd = ErrMsgUtil.code(0, 0);
		int iStatus = response.getStatusLine().getStatusCode();
		String resJsonData = null;
		switch (iStatus) {
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_CREATED:
			// 正常終了：JSONデータ受信する場合
			getHeaderData(response);
			try {
				InputStream resStream = response.getEntity().getContent();
				BufferedReader resReader = new BufferedReader(
						new InputStreamReader(resStream));
				StringBuilder resData = new StringBuilder();
				String sLine;
				// readLine drops the line breaks, which JSON parsing does not need; the reader
				// uses the platform default charset.
				while ((sLine = resReader.readLine()) != null) {
					resData.append(sLine);
				}
				resJsonData = resData.toString();
				resStream.close();
			} catch (IOException e) {
				m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_DATA_FORMAT_INVALID);
			}
			break;

		// A 204 returns a null body; callers that require one turn that into a format error.
		case HttpURLConnection.HTTP_NO_CONTENT:
			// 正常終了：JSONデータ受信しない場合
			getHeaderData(response);
			break;

		// 400 and 404 return no body and take their minor from the error header; if the server
		// sent none, getHeaderData sets m_ercd to 0 and callers see success with a null body.
		case HttpURLConnection.HTTP_BAD_REQUEST:
		case HttpURLConnection.HTTP_NOT_FOUND:
			// 電文リクエストまたはレスポンスに必須のパラメータが足りない
			// レコードがサーバーに存在しない
            getHeaderData(response);
			break;

		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			// サーバー内で障害が発生
            getHeaderData(response);
			// For 500 the server error minor is set after the header is parsed, so it replaces any
			// specific code from the header.
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_HTTP_SERVER_ERROR);
			break;

		// Any other status, e.g. 401 or 503, gets a connection minor; cookies and the error header
		// are not read.
		default:
			// その他はサーバには到達しなかった
			m_ercd = ErrMsgUtil.setMinor(m_ercd, ErrMsgUtil.EM_HTTP_CONNECTION);
		}
         Log.i("status",String.valueOf(response.getStatusLine().getStatusCode()));
		return resJsonData;
	}// handleResponse

    /**
     * UserAgentにシステムのhttp.agentを設定する.
     * @param client HTTPクライアント
     */
    private void setUserAgent(HttpClient client) {
    	// Copies the system http.agent property into the client's http.useragent parameter for
    	// this request's client.
    	client.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
    }

	/**
	 * リクエストヘッダー(ContentType、ロケール、ネットワーク種別)を付加する
	 * 
	 * @param request
	 *            リクエスト
	 */
	private void addHeaderData(HttpRequestBase request) {
		// Adds Content-type application/json, the default locale as text such as "ja_JP", and
		// TerminalUtil's network type name.
		request.addHeader(CONTENT_TYPE);
		request.addHeader(HEADER_KEY_DEVICE_LOCALE, Locale.getDefault()
				.toString());
		request.addHeader(HEADER_KEY_DEVICE_NETWORK_TYPE_NAME, TerminalUtil
				.getInstance(m_appContext).getNetworkTypeName());
	} // addHeaderData

	/**
	 * 取得ヘッダーデータ(セッションID、エラーコード)
	 * 
	 * @param response
	 *            レスポンス
	 */
	private void getHeaderData(HttpResponse response) {
		// セッションID
		Header[] resHeaderList = response.getHeaders(HEADER_KEY_SET_COOKIE);
		// Stores the full value of the first Set-Cookie that starts with JSESSIONID, attributes
		// included, e.g. "JSESSIONID=abc; Path=/"; registDevice sends that string back as its
		// Cookie header, and a reply without such a cookie keeps the previous value.
		for (Header header : resHeaderList) {
			String sHeader = header.getValue();
			if (sHeader.startsWith(HEADER_KEY_JSESSIONID)) {
				m_jSession = sHeader;
				break;
			}
		}
		Header resHeader = response
				.getFirstHeader(HEADER_KEY_ERCD);

		// A missing error header sets m_ercd to 0 outright; otherwise the converted minor is
		// merged in with setMinor.
		if (resHeader == null) {
			m_ercd = 0;
		} else {
			String sResCode = resHeader.getValue();
			m_ercd = ErrMsgUtil.setMinor(m_ercd, convertResponseCode2MinorCode(sResCode));
		}
	} // getHeaderData

	/**
	 * レスポンスコードをエラーメッセージIDに変換する
	 * 
	 * @param responseCode
	 *            レスポンスコード
	 * @return エラーメッセージID
	 */
	private int convertResponseCode2MinorCode(String responseCode) {
		// Starts at server error so that unknown codes and text that fails to parse both end
		// there.
		int iMinorCode = ErrMsgUtil.EM_HTTP_SERVER_ERROR;
		try {
			// The header value is parsed as hexadecimal, e.g. "2003" becomes 0x2003, which maps to
			// friend-request-not-exist; a value such as "12G" throws and keeps the default.
			switch(Integer.parseInt(responseCode, 16)) {
			case 0x1000:
				iMinorCode = ErrMsgUtil.EM_HTTP_NICKNAME_INVALID;
				break;

			case 0x1001:
				iMinorCode = ErrMsgUtil.EM_HTTP_GCM_ID_INVALID;
				break;

			case 0x1002:
				iMinorCode = ErrMsgUtil.EM_HTTP_DEVICE_ID_INVALID;
				break;

			case 0x1003:
				iMinorCode = ErrMsgUtil.EM_HTTP_TYPE_INVALID;
				break;

			case 0x1004:
				iMinorCode = ErrMsgUtil.EM_HTTP_FRIEND_REQUEST_ID_INVALID;
				break;

			case 0x1005:
				iMinorCode = ErrMsgUtil.EM_HTTP_STATUS_INVALID;
				break;

			case 0x1006:
				iMinorCode = ErrMsgUtil.EM_HTTP_RECEIPT_NUMBER_INVALID;
				break;

			case 0x1007:
				iMinorCode = ErrMsgUtil.EM_HTTP_SUPPORT_FLG_INVALID;
				break;

			case 0x1008:
				iMinorCode = ErrMsgUtil.EM_HTTP_CONTACT_COUNT_INVALID;
				break;

			case 0x1100:
				iMinorCode = ErrMsgUtil.EM_HTTP_RECEIPT_NUMBER_EXPIRATION;
				break;

			case 0x1200:
				iMinorCode = ErrMsgUtil.EM_HTTP_CONTACT_LIST_LIMIT_OVER;
				break;

			case 0x1900:
				iMinorCode = ErrMsgUtil.EM_HTTP_AUTH_INFO_INVALID;
				break;

			case 0x2000:
				iMinorCode = ErrMsgUtil.EM_HTTP_DEVICE_ID_NOT_EXIST;
				break;

			case 0x2001:
				iMinorCode = ErrMsgUtil.EM_HTTP_RECEIPT_NUMBER_NOT_EXIST;
				break;

			case 0x2002:
				iMinorCode = ErrMsgUtil.EM_HTTP_FRIEND_RESPONSE_NOT_EXIST;
				break;

			case 0x2003:
				iMinorCode = ErrMsgUtil.EM_HTTP_FRIEND_REQUEST_NOT_EXIST;
				break;

			case 0x2004:
				iMinorCode = ErrMsgUtil.EM_HTTP_RELAY_REQUEST_NOT_EXIST;
				break;

			case 0x2005:
				iMinorCode = ErrMsgUtil.EM_HTTP_PURCHASES_REQUEST_NOT_EXIST;
				break;

			case 0x2006:
				iMinorCode = ErrMsgUtil.EM_HTTP_SUPPORT_INFO_NOT_EXIST;
				break;

			case 0x2100:
				iMinorCode = ErrMsgUtil.EM_HTTP_RECEIPT_NUMBER_FAILED;
				break;

			case 0x2200:
				iMinorCode = ErrMsgUtil.EM_HTTP_GCM_FAILED;
				break;

			case 0x2300:
				iMinorCode = ErrMsgUtil.EM_HTTP_RELAY_SERVER_NOT_FOUND;
				break;

			default:
				iMinorCode = ErrMsgUtil.EM_HTTP_SERVER_ERROR;
				break;
			}
		} catch (NumberFormatException e) {
		}
		return iMinorCode;
	}
	
	/**
	 * 認証キー生成(SHA-256)
	 * @return 認証キー
	 */
	private String generateAuth() { 
		OrePreference pref = OrePreference.getInstance(m_appContext);
		// The seed is the auth key followed by the device id as plain string concatenation, hashed
		// over getBytes() in the platform default charset.
		String sSeed = pref.getAuthKey() + pref.getDeviceId();
		String s;

		  try { 
		    // ハッシュ値を算出
		    final byte[] data = MessageDigest.getInstance("SHA-256").digest(sSeed.getBytes()); 

		    final StringBuffer sb = new StringBuffer(); 

		    for (byte b : data) { 
		      // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "a" padded to "0a" and
		      // -1 masked to 0xff gives "ff", so the 32-byte digest yields 64 characters.
		      final String s1 = Integer.toHexString(0xff & b); 
		      if (s1.length() == 1) 
		        sb.append("0"); 
		      sb.append(s1); 
		    } 
		    s = sb.toString(); 
		  } catch (final NoSuchAlgorithmException nsae) { 
			// If SHA-256 is unavailable, the exception message is returned and sent in place of
			// the auth hash.
			s =  nsae.getMessage(); 
		  } 
		  return s;
	}

}
