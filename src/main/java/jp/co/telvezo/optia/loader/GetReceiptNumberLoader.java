/*
 * Carries out cleanup marked in the preferences by earlier steps, then asks the server for a new
 * receipt number sized by the friend count. The load result is the server's code.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;
import android.os.Bundle;

import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;

/**
 * レシート番号取得ローダー
*/
public class GetReceiptNumberLoader extends HttpTaskLoader {
	public static final String BUNDLE_KEY_FRIEND_COUNT = "friend_count";

	private int friendCnt;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param args 引数情報
	 */
	public GetReceiptNumberLoader(Context context, Bundle args) {
		super(context);
		// Bundle.getInt gives 0 when the key is missing.
		friendCnt =  args.getInt(BUNDLE_KEY_FRIEND_COUNT);
	}

	/* (非 Javadoc)
	 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public Integer loadInBackground() {
		ServerClient server = new ServerClient(getContext());
		OrePreference pref = OrePreference.getInstance(getContext());

		// The cancel's result is ignored: the flag and the input flag are cleared even if the
		// server call fails, so the cleanup is tried only once.
		if(pref.getCancelDeleteFlg() == true) {
			server.cancelFriendRequest();
			pref.clearCancelDeleteFlg();
			pref.clearIsInputFlg();
		}
		// The same one-shot rule as above applies to the receipt cancel; both cleanups can run in
		// one load.
		if(pref.getCancelReceiptFlg() == true) {
			server.cancelReceiptNumber();
			pref.clearCancelReceiptFlg();
			pref.clearIsInputFlg();
		}
		return server.getReceiptNumber(friendCnt);
	}
}
