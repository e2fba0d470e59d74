/*
 * Sends the user's accept or decline answer to a friend request, then cancels the pending friend
 * request whatever that answer's outcome. It returns the answer's code.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;
import android.os.Bundle;

import jp.co.telvezo.optia.ctrl.ServerClient;

public class FriendResponseLoader extends HttpTaskLoader {
	public static final String BUNDLE_KEY_ACCEPT = "accept";

	private boolean accepted = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param args 引数情報
	 */
	public FriendResponseLoader(Context context, Bundle args) {
		super(context);
		accepted = args.getBoolean(BUNDLE_KEY_ACCEPT);
	}

	/* (非 Javadoc)
	 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public Integer loadInBackground() {
		ServerClient server = new ServerClient(getContext());
		Integer result = server.responseFriendRequest(accepted);

		// The cancel's result is ignored, so a failed cancel never changes the returned code.
		server.cancelFriendRequest();
		return result;
	}
}
