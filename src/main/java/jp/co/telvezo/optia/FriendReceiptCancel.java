package jp.co.telvezo.optia;

import android.app.IntentService;
import android.content.Intent;

import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;

/**
 * Cancels this device's receipt number on the server and clears the input flag, off the main thread.
 */
public class FriendReceiptCancel extends IntentService {

	public FriendReceiptCancel() {
		super("FriendReceiptCancel");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ServerClient sc = new ServerClient(getApplicationContext());
		// The result code is ignored.
		sc.cancelReceiptNumber();
		OrePreference.getInstance(getApplicationContext()).clearIsInputFlg();
	}// onHandleIntent

}// FriendReceiptCancel
