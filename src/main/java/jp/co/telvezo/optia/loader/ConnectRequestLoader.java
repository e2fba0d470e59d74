/*
 * Polls the server once a second for a connection request until it returns a valid code or the
 * loader is cancelled, and returns the last code it got.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;

import jp.co.telvezo.optia.ctrl.ErrMsgUtil;
import jp.co.telvezo.optia.ctrl.ServerClient;

public class ConnectRequestLoader extends HttpTaskLoader {

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public ConnectRequestLoader(Context context) {
		super(context);
	}

	/* (非 Javadoc)
	 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public Integer loadInBackground() {
		clearCancelRequest();

		ServerClient sc = new ServerClient(getContext());
		int ercd = 0;
		// Every invalid code keeps the loop polling, not just a waiting code; a cancel that
		// arrives before the first poll makes the load return 0.
		while (!isCancelRequested()) {
			ercd = sc.pollConnectionRequest();
			if (ErrMsgUtil.isValid(ercd))
				break;

			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// An interrupted sleep ends polling with a poll-failure code instead of the last
				// server code.
				ercd = ErrMsgUtil.code(ErrMsgUtil.E_HTTP_POLL_CONNECT_REQUEST_FAILED, ErrMsgUtil.EM_HTTP_REQUEST_NOT_FOUND);
				break;
			}
		}

		return ercd;
	}
}
