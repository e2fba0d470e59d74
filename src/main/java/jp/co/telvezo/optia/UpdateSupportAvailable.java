/*
 * Runs on the service's worker thread. It sends the terminal's current sharable code to the server
 * when no code has been saved yet or the code differs from the saved one, then calls
 * getDeviceFriends on every run, whether or not an update happened. The code is saved only after
 * updateDevice returns a valid result, so a failed update is attempted again on the next intent.
 */
package jp.co.telvezo.optia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.telvezo.optia.ctrl.ErrMsgUtil;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;
import jp.co.telvezo.optia.ctrl.TerminalUtil;

public class UpdateSupportAvailable extends IntentService {
	ServerClient m_serverClient;
	OrePreference m_pref;

	public UpdateSupportAvailable() {
		super("UpdateSupportAvailable");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		TerminalUtil tu = TerminalUtil.getInstance(context);
		m_pref = OrePreference.getInstance(context);
		m_serverClient = new ServerClient(context);
		
		Log.d("IntentService", "onHandleIntent Start");
		
		int sharableCd = tu.getMineSharableCd();
		if (!m_pref.existIsSharableCd()) {
			updateSupportAvailable(sharableCd);
		} else {
			if (sharableCd != m_pref.getSharableCd()) {
				updateSupportAvailable(sharableCd);
			}
		}
		
		m_serverClient.getDeviceFriends();
	}// onHandleIntent

	private void updateSupportAvailable(int sharableCd) {
		int iErcd;
		// When usesGCM holds, the saved GCM id is sent along with the code.
		if (FeatureConfig.usesGCM(getApplicationContext())) {
			iErcd = m_serverClient.updateDevice(m_pref.getGcmId(),
					sharableCd);
		} else {
			iErcd = m_serverClient.updateDevice(sharableCd);
		}
		if (ErrMsgUtil.isValid(iErcd)) {
			m_pref.setSharableCd(sharableCd);
		}
	}

}//UpdateSupportAvailable
