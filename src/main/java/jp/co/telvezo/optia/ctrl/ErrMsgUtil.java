/*
 * Packs an error into one 32-bit int: the upper 16 bits hold the major code and the lower 16 bits
 * hold the minor detail. The major is split again, with a type in the top 8 bits (0 for ordinary
 * codes, 1 for purchase codes) and a category in bits 16 to 23. Callers build a code with code,
 * setMajor or setMinor, carry it in an Android Message through createMessage and getCode, and test
 * it with isValid. getMajorErrMsgResourceId turns a code into a string resource id by choosing one
 * of two lookup tables by type and indexing it by category.
 */
package jp.co.telvezo.optia.ctrl;

import android.os.Bundle;
import android.os.Message;

import jp.co.telvezo.optia.R;

/**
 * エラーコードを操作する
 * 32ビットの整数 上位16ビット(MAJOR)と下位16ビット(MINOR)でエラーコードを管理
 * MAJOR MINOR
 *
 */
public class ErrMsgUtil {

	/** Success **/
	public static final int  E_OK                       = 0;
	/** 共通(ユーザ操作なし、またはアプリ内操作の異常) **/
	public static final int  E_APPLICATION              = 1;
	/** HTTP(相手装置からの確認処理） **/
	public static final int  E_HTTP_DEVICE_AUTH_FAILED  = 2;
	/** HTTP(デバイス情報の登録処理） 複数のエラーは[Minorコード]で管理 **/
	public static final int  E_HTTP_DEVICE_REGIST_FAILED= 3;
	/** HTTP(デバイス情報の更新処理） 複数のエラーは[Minorコード]で管理 **/
	public static final int  E_HTTP_DEVICE_UPADATE_FAILED=4;
	/** HTTP(領収書の確認時) **/
	public static final int  E_HTTP_RECEIPT_FAILED      = 5;
	/** HTTP(領収書の無効化処理時) **/
	public static final int  E_HTTP_RECEIPT_CANCEL_FAILED=6;
	/** HTTP() ステータスの更新に失敗 **/
	public static final int  E_HTTP_APPLY_FAILED		= 7;
	/** 友達リクエスト **/
	public static final int  E_HTTP_FRIEND_REQUEST_FAILED = 8;
	/** 友達レスポンス **/
	public static final int  E_HTTP_FRIEND_RESPONSE_FAILED = 9;
    /** 友達リクエスト一覧 **/
    public static final int  E_HTTP_GET_FRIEND_REQUEST_FAILED = 10;
	/** 友達レスポンス一覧 **/
	public static final int  E_HTTP_GET_FRIEND_RESPONSE_FAILED = 11;
    /** 友達リクエストキャンセル **/
    public static final int  E_HTTP_CANCEL_REQUEST_FAILED = 12;
    /**
     * Ordinary major codes 1 to 22 are also indexes into ERR_MAJOR_MSG_Id, so each value must
     * equal the position of its message in that table; a new code needs an entry at the same
     * index.
     */
    public static final int  E_HTTP_RELAY_REQUEST_FAILED = 13;
    public static final int  E_HTTP_RELAY_RESPONSE_FAILED = 14;
    public static final int  E_HTTP_GET_RELAY_REQUEST_FAILED = 15;
    public static final int  E_HTTP_GET_RELAY_RESPONSE_FAILED = 16;
    public static final int  E_HTTP_DISCONNECT_RELAY_FAILED = 17;
    public static final int  E_HTTP_CANCEL_RESTORE_STATUS = 18;
    public static final int  E_HTTP_CANCEL_RESTORE  = 19;
    public static final int  E_HTTP_SEND_SUPPORT_INFO_FAILED  = 20;
    /**  GET_FRIENDS_INFO **/
    public static final int  E_HTTP_GET_FRINEDS_INFO_FAILED = 21;

    /**
     * 22 is the highest category the ordinary table covers, and its message is that table's last
     * entry.
     */
    public static final int E_HTTP_POLL_CONNECT_REQUEST_FAILED = 22;

	//*******************************************************************************************
    // 以下 課金依頼(Purchases関連）
	//*******************************************************************************************
	/** 課金（課金依頼） **/
	public static final int  E_HTTP_PURCHASES_REQUEST_FAILED         = 0x0101;
	/** 課金（課金応答） **/
	public static final int  E_HTTP_PURCHASES_RESPONSE_FAILED        = 0x0102;
	/** 課金（課金処理キャンセル) **/
	public static final int  E_HTTP_PURCHASES_CANCEL_FAILED          = 0x0103;
	/** 課金（チャレンジ） **/
	public static final int  E_HTTP_PURCHASES_GETNONCE_FAILED        = 0x0104;
	/** 課金（ステータス更新） **/
	public static final int  E_HTTP_PURCHASES_DETAILSTATE_FAILED     = 0x0105;
	/** 課金（レシート検証） **/
	public static final int  E_HTTP_PURCHASES_VERIFY_FAILED          = 0x0106;
	/** 課金（レシート支払完了通知） **/
	public static final int  E_HTTP_PURCHASES_COMPLETE_FAILED        = 0x0107;
	/** 課金（アイテムのコンシューム） **/
	public static final int  E_HTTP_PURCHASES_COMMIT_FAILED          = 0x0108;
	/** 課金（課金リストア承認） **/
	public static final int  E_HTTP_PURCHASES_RESTORE_CONFIRM_FAILED = 0x0109;
	/** 課金（課金リストア受信） **/
	public static final int  E_HTTP_PURCHASES_RESTORE_RECEIVE_FAILED = 0x010A;

	//*******************************************************************************************
    // 以下 詳細コード(Minorコード)
	//*******************************************************************************************
	public static final int  EM_DATA_FORMAT_INVALID                  = 1;
	/**
	 * Minor codes sit in the low 16 bits and are joined to a major through code or setMinor;
	 * getMajorErrMsgResourceId ignores them, so they never choose a message.
	 */
	public static final int  EM_HTTP_NICKNAME_INVALID                = 2;
	public static final int  EM_HTTP_GCM_ID_INVALID                  = 3;
	public static final int  EM_HTTP_DEVICE_ID_INVALID               = 4;
	public static final int  EM_HTTP_TYPE_INVALID                    = 5;
	public static final int  EM_HTTP_FRIEND_REQUEST_ID_INVALID       = 6;
	public static final int  EM_HTTP_STATUS_INVALID                  = 7;
	public static final int  EM_HTTP_RECEIPT_NUMBER_INVALID          = 8;
	public static final int  EM_HTTP_SUPPORT_FLG_INVALID             = 9;
	public static final int  EM_HTTP_CONTACT_COUNT_INVALID           = 10;
	public static final int  EM_HTTP_RECEIPT_NUMBER_EXPIRATION       = 11;
	public static final int  EM_HTTP_CONTACT_LIST_LIMIT_OVER         = 12;
	public static final int  EM_HTTP_AUTH_INFO_INVALID               = 13;
	public static final int  EM_HTTP_DEVICE_ID_NOT_EXIST             = 14;
	public static final int  EM_HTTP_RECEIPT_NUMBER_NOT_EXIST        = 15;
	public static final int  EM_HTTP_FRIEND_RESPONSE_NOT_EXIST       = 16;
	public static final int  EM_HTTP_FRIEND_REQUEST_NOT_EXIST        = 17;
	public static final int  EM_HTTP_RELAY_REQUEST_NOT_EXIST         = 18;
	public static final int  EM_HTTP_PURCHASES_REQUEST_NOT_EXIST     = 19;
	public static final int  EM_HTTP_SUPPORT_INFO_NOT_EXIST          = 20;
	public static final int  EM_HTTP_RECEIPT_NUMBER_FAILED           = 21;
	public static final int  EM_HTTP_GCM_FAILED                      = 22;
	public static final int  EM_HTTP_RELAY_SERVER_NOT_FOUND          = 23;
	public static final int  EM_HTTP_SERVER_ERROR                    = 24;
	public static final int  EM_HTTP_NOT_FOUND                       = 25;
	public static final int  EM_HTTP_REQUEST_NOT_FOUND               = 26;
	public static final int  EM_HTTP_RESPONSE_NOT_FOUND              = 27;
	public static final int  EM_HTTP_PROTOCOL_STATUS_INVALID         = 28;
	public static final int  EM_HTTP_CONNECTION                      = 29;

	/** エラーの分類タイプ[MASK:上位8ビット] **/
	private static final int MASK_MAJOR_TYPE = 0xFF << 24;
	/** エラーの分類コード[MASK:16-23ビット] **/
	private static final int MASK_MAJOR_CODE = 0xFF << 16;
	/** Majorコード[MASK:上位16ビット] **/
	private static final int MASK_MAJOR = 0xFFFF << 16;
	/** エラーの詳細コード[MASK:下位16ビット] **/
	private static final int MASK_MINOR = 0xFFFF << 0;

	/**
	 * エラーの分類TYPE
	 *
	 */
	private static final int E_TYPE_DEFAULT             = 0x00;  //通常、VNC系
	/**
	 * A purchase major such as 0x0106 has type byte 0x01 and category byte 0x06, which is why the
	 * purchase constants start at 0x0101.
	 */
	private static final int E_TYPE_PURCHASES           = 0x01;  //課金関連

	//キー
	private final static String KEY_ERCD="ercd";

	/**
	 * エラーコード生成
	 * Major
	 * Minor
	 *
	 * @param major major code
	 * @param minor minor code
	 * @return errcode msg code
	 */
	public static int code( final int major,final int minor ) {
		// Shift binds tighter than OR, so this is (major << 16) | minor; minor must be in
		// 0..0xFFFF or its upper bits land in the major half. Example: code(0x0106, 24) gives
		// 0x01060018.
		return major << 16|minor;
	}

	/**
	 * メッセージの作成
	 * エラーコードを設定
	 *
	 * @param code エラーコード
	 * @return メッセージ オブジェクト
	 */
	public static Message createMessage(int code) {
		// The code travels in the message's Bundle under KEY_ERCD rather than in what or arg1, and
		// getCode reads it back from the same key.
		Bundle  b=new Bundle();
		b.putInt(KEY_ERCD, code);
		Message message=new Message();
		message.setData(b);
		return message;
	}

	/**
	 * メッセージデータを取得
	 * Msgに格納された整数を取得
	 *
	 * @param msg 取得メッセージ
	 * @return エラーコード
	 */
	public static int getCode(Message msg) {
		// Bundle.getInt returns 0 when the key is absent, so a message not built by createMessage
		// reads as E_OK.
		return msg.getData().getInt(KEY_ERCD);
	}

	/**
	 * エラーコードにMajorコードを設定
	 *
	 * @param code エラーコード
	 * @param major メジャーコード
	 * @return エラーコードに付与された Major
	 */
	public static int setMajor(final int code,final int major) {
		int ret_code;
		int code_major;

		// Clearing only the upper half keeps the existing minor; for example, setMajor(0x00050008,
		// 0x0106) keeps 0x0008 and yields 0x01060008.
		ret_code = code & ~MASK_MAJOR;
		// Bits of major above the low 16 are shifted out of the int, so only its low 16 bits
		// survive.
		code_major = major << 16;
		ret_code = ret_code |code_major ;

		return ret_code;
	}

	/**
	 * エラーコードにMinorを加算
	 *
	 * @param code 元になるエラーコード
	 * @param minor 加算するエラーコード
	 * @return エラーコードに付与された minor
	 */
	public static int setMinor(final int code,final int minor) {
		int ret_code;
		int code_minor;

		// Clears the lower half and keeps the major; minor is ORed in unmasked, so it must lie in
		// 0..0xFFFF to stay out of the major bits.
		ret_code = code & ~MASK_MINOR;
		code_minor = minor << 0;
		ret_code = ret_code | code_minor ;

		return ret_code;
	}

	/**
	 * エラーコードのMajorが無いか判定
	 *
	 * @param code ercode
	 * @return [true] Majorコードが0
	 */
	public static boolean isValid(final int code) {
	    // Only the major half is checked, so a code that carries a minor alone, such as code(0,
	    // 5), still counts as valid.
	    return getMajorCode(code) == E_OK;
	}

	/**
	 * エラーコードのマジョールを取得
	 *
	 * @param code ercode
	 * @return major code
	 */
	public static int getMajorCode(final int code) {
	    // The result is the full 16-bit major including the type byte; for example, 0x01060018
	    // gives 0x0106. Because >> is arithmetic, a code with bit 31 set comes back negative.
	    return (code >> 16);
	}

	/**
	 * エラーコードからマイナーコードを取得
	 *
	 * @param code code
	 * @return minor code
	 */
	public static int getMinorErcd(final int code) {
	    // The major half is dropped entirely; for example, 0x01060018 gives 0x18 (24).
	    return (code & MASK_MINOR);
	}

	/**
	 * エラーコードのTYPEを取得
	 *
	 * @param code code
	 * @return type code
	 */
	public static int getMajorCodeType(final int code) {
		int tmp_code;
		// MASK_MAJOR_TYPE is 0xFF000000, a negative int, and >> sign-extends. Types 0 to 0x7F come
		// back unchanged, while 0x80 and above come back negative and reach the default branch of
		// getMajorErrMsgResourceId.
		tmp_code = (code & MASK_MAJOR_TYPE) >> 24;
		return tmp_code;
	}

	/**
	 * エラーコードのCODE詳細を取得
	 *
	 * @param code code
	 * @return detailed code
	 */
	public static int getMajorCodeDetailCode(final int code) {
		int tmp_code;
		// After masking the value is non-negative, so the category is always 0..255; for
		// 0x01060018 it is 6.
		tmp_code = (code & MASK_MAJOR_CODE) >> 16;
		return tmp_code;
	}



	/**
	 * Major Resource MSG ID
	 * 分類コードをIndexとして参照する
	 */
	private static final int ERR_MAJOR_MSG_Id[]={
	    R.string.blank                          ,//0は使わない

	    R.string.err_application                ,//共通MSG ID
	    R.string.err_http_device_auth_failed,
	    R.string.err_http_device_register_failed,
	    R.string.err_http_device_update_failed,
	    R.string.err_http_receipt_failed,
	    R.string.err_http_receipt_cancel_failed,
	    R.string.err_http_apply_failed,
	    R.string.err_http_friend_request_failed,
	    R.string.err_http_friend_response_failed,
        R.string.err_http_get_friend_request_failed,
        R.string.err_http_get_friend_response_failed,
        R.string.err_http_cancel_request_failed,
        R.string.err_http_relay_request_failed,
        R.string.err_http_relay_response_failed,
        R.string.err_http_get_relay_request_failed,
        R.string.err_http_get_relay_response_failed,
        R.string.err_http_disconnect_relay_failed,
        R.string.err_http_relay_restore_status_failed,
        R.string.err_http_relay_restore_information_failed,
        R.string.err_http_send_support_info_failed,
        R.string.err_http_get_frined_info_failed,
        R.string.err_http_poll_connect_request_failed

	};
	/**
	 * Major Resource MSG ID(課金）
	 * 課金関連は受け取る可能性のあるコードが連続
	 * -------------------------------------------------
	 * [index]0        ---> E_OK(未使用)
	 * [index]1以降    ---> 分類コード(下位8ビット)
	 */
	private static final int ERR_MAJOR_PURCHASES_MSG_Id[]={
	    R.string.blank                                      ,//0は使わない

	    R.string.err_http_purchases_request_failed          ,//課金依頼
	    R.string.err_http_purchases_response_failed         ,//課金通知
	    R.string.err_http_purchases_cancel_failed           ,//課金処理キャンセル
        R.string.err_http_purchases_getnonce_failed         ,//課金チャレンジ
        R.string.err_http_purchases_detailstate_failed      ,//課金ステータス更新
        R.string.err_http_purchases_verify_failed           ,//課金領収書検証
        R.string.err_http_purchases_complete_failed         ,//課金アイテム支払完了通知
        R.string.err_http_purchases_commit_failed           ,//課金アイテムのコンシューム
        R.string.err_http_purchases_restore_confirm_failed  ,//課金リストア承認
        R.string.err_http_purchases_restore_receive_failed  ,//課金リストア受信
	};

	/**
	 * エラーメッセージIDを返す
	 *
	 * @param code code
	 * @return メッセージID
	 */
	public static int getMajorErrMsgResourceId(final int code) {
		int major_type;
		int major_code;
		int msg_id = R.string.blank;
		// Both parts come from the same code; for example, 0x01060018 splits into type 1 and
		// category 6.
		major_type = getMajorCodeType(code);
		major_code = getMajorCodeDetailCode(code);
		switch(major_type) {
			case E_TYPE_DEFAULT:
				// The category is used directly as the index, so ordinary categories 0 to 22 are
				// covered and category 0 maps to blank. A larger category throws
				// ArrayIndexOutOfBoundsException.
				msg_id = ERR_MAJOR_MSG_Id[major_code];
				break;
			// Example: code(E_HTTP_PURCHASES_VERIFY_FAILED, 24) is 0x01060018, with type 1 and
			// category 6, which selects err_http_purchases_verify_failed. Categories 0 to 10 exist
			// in this table.
			case E_TYPE_PURCHASES:
				//課金関連の場合
				//分類コードをそのままERR_MAJOR_PURCHASES_MSG_Idの Indexとしてアクセスできる
				msg_id = ERR_MAJOR_PURCHASES_MSG_Id[major_code];
				break;
			default:
				// Any other type, including a negative one from sign extension, resolves to the
				// blank string without indexing either table.
				msg_id = ERR_MAJOR_MSG_Id[0];
				break;
		}
		return msg_id;
	}

}
