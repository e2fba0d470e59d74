/*
 * Declines a pending relay connection on a worker thread by sending a negative response for the
 * session id carried in the intent's extra.
 */
package jp.co.telvezo.optia;

import android.app.IntentService;
import android.content.Intent;

import jp.co.telvezo.optia.ctrl.ServerClient;

public class SupportRequestCancel extends IntentService {
	public static final String INTENT_KEY_SESSION_ID = "session_id";

	public SupportRequestCancel() {
		super("SupportRequestCancel");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ServerClient sc = new ServerClient(getApplicationContext());
		// The returned code is ignored, so a failed decline is not retried.
		sc.responseRelayConnection(intent.getStringExtra(INTENT_KEY_SESSION_ID), false);
	}// onHandleIntent

}// SupportRequestCancel
