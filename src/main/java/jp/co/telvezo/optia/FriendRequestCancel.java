package jp.co.telvezo.optia;

import android.app.IntentService;
import android.content.Intent;

import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;

/**
 * Cancels the pending friend request on the server and clears the input flag, off the main thread.
 */
public class FriendRequestCancel extends IntentService {

	public FriendRequestCancel() {
		super("FriendRequestCancel");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ServerClient sc = new ServerClient(getApplicationContext());
		// The result code is ignored.
		sc.cancelFriendRequest();
		OrePreference.getInstance(getApplicationContext()).clearIsInputFlg();
	}// onHandleIntent

}// FriendRequestCancel
