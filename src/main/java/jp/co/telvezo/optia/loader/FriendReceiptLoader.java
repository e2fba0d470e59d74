/*
 * Polls the server once a second for a friend receipt request. It stops on a valid code, on any
 * error other than "request not found", or on cancel, and returns the last code.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;

import jp.co.telvezo.optia.ctrl.ErrMsgUtil;
import jp.co.telvezo.optia.ctrl.ServerClient;

public class FriendReceiptLoader extends HttpTaskLoader {
	private static final int POLLING_INTERVAL = 1000;       // ポーリング処理間隔[ms]

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public FriendReceiptLoader(Context context) {
		super(context);
	}

	/* (非 Javadoc)
	 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public Integer loadInBackground() {
		clearCancelRequest();

		ServerClient server = new ServerClient(getContext());
		int ercd = 0;
		while (!isCancelRequested()) {
			ercd = server.getRequest();
			if (ErrMsgUtil.isValid(ercd))
				break;

			// 待機中以外のエラーは終了
			if (ErrMsgUtil.getMinorErcd(ercd) != ErrMsgUtil.EM_HTTP_REQUEST_NOT_FOUND)
				break;

			try {
				// An interrupted sleep is only logged and polling goes on, so only a cancel or a
				// server code ends the loop.
				Thread.sleep(POLLING_INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return ercd;
	}
}
