/*
 * Checks the receipt number, clears any earlier receipt number on the server, then applies with
 * the number and sends a friend request. After that it polls once a second for the response. The
 * result is the first failing step's code or the last response code; it stays the last code if a
 * cancel stops polling.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import jp.co.telvezo.optia.ctrl.ErrMsgUtil;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;

/**
 * 友達申請ローダー
 *
 */
public class FriendRequestLoader extends HttpTaskLoader {
	public static final String BUNDLE_KEY_FRIEND_COUNT = "friend_count";
	public static final String BUNDLE_KEY_IS_PHONE = "is_phone";
	public static final String BUNDLE_KEY_RECEIPT_NUMBER = "receipt_number";
	private static final int POLLING_INTERVAL = 1000;       // ポーリング処理間隔[ms]

	private String receiptNumber;
	private int friendCnt;
	private Boolean phoneFlg;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param args 引数情報
	 */
	public FriendRequestLoader(Context context, Bundle args) {
		super(context);
		// A missing receipt-number key makes this null, and the checks in loadInBackground would
		// then throw.
		receiptNumber = args.getString(BUNDLE_KEY_RECEIPT_NUMBER);
		friendCnt =  args.getInt(BUNDLE_KEY_FRIEND_COUNT);
		phoneFlg =  args.getBoolean(BUNDLE_KEY_IS_PHONE);
	}

	public Boolean isTelAccess() {
		return(phoneFlg);
	}
	/* (非 Javadoc)
	 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public Integer loadInBackground() {
		clearCancelRequest();

		ServerClient server = new ServerClient(getContext());
		OrePreference pref = OrePreference.getInstance(getContext());
		Integer result = 0;
		if (phoneFlg == true) {
			// With phone input, every non-digit is dropped first, so "090-1234-5678" becomes
			// "09012345678"; only input with no digits at all is rejected.
			receiptNumber = receiptNumber.replaceAll("[^0-9]", "");
			if(TextUtils.isEmpty(receiptNumber)){
				result = 0;
				result = ErrMsgUtil.setMinor(ErrMsgUtil.setMajor(result, ErrMsgUtil.E_HTTP_APPLY_FAILED), ErrMsgUtil.EM_DATA_FORMAT_INVALID);
				return result;
			}
		}
		else
		{
			// Without phone input, the number must already be all digits, so "12a" or an empty
			// string is rejected.
			if(!receiptNumber.matches("^[0-9]+$")) {
				result = 0;
				result = ErrMsgUtil.setMinor(ErrMsgUtil.setMajor(result, ErrMsgUtil.E_HTTP_APPLY_FAILED), ErrMsgUtil.EM_DATA_FORMAT_INVALID);
				return result;
			}
		}
		// The result here only sets the input flag; applyByNumber then overwrites it, so a failed
		// cancel does not stop the apply.
		result = server.cancelReceiptNumber();
		if(ErrMsgUtil.isValid(result)) {
			pref.setIsInputFlg(true);
		}
		result = server.applyByNumber(receiptNumber, phoneFlg, friendCnt);
		if (ErrMsgUtil.isValid(result)) {
			result = server.requestAddFriend();
			if (ErrMsgUtil.isValid(result)) {
				// Polling starts only if both the apply and the friend request succeeded.
				while (!isCancelRequested()) {
					result = server.getResponse();
					if (ErrMsgUtil.isValid(result))
						break;

					// 応答待ち以外のエラーは終了
					if (ErrMsgUtil.getMinorErcd(result) != ErrMsgUtil.EM_HTTP_RESPONSE_NOT_FOUND)
						break;

					try {
						Thread.sleep(POLLING_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return result;
	}
}
