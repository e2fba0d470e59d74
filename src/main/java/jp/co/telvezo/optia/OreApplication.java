package jp.co.telvezo.optia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.ore1.host.service.IHostInput;
import jp.co.telvezo.ore1.host.service.IHostSession;
import jp.co.telvezo.ore1.host.service.IHostTextchat;
import jp.co.telvezo.utils.ServiceClient;

/**
 * The application: holds the one client of the host service that the screens share, and passes
 * the host service's events on to RemoteControlledActivity as broadcasts of
 * R.string.intent_action_host_callback with the int extra "service_callback".
 */
public class OreApplication extends Application implements OreHostService.ICallback {
	private static OreApplication sInstance = null;

	private ServiceClient m_client = null;

	public static OreApplication getInstance() {
		return sInstance;
	}

	/** The screen access contexts of installed add-ons: none is installed here. */
	public static IOdaContext[] createOdaContext(Context context) {
		return new IOdaContext[0];
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	/** The client of OreHostService, made on first use. */
	public synchronized ServiceClient getClient() {
		if (m_client == null) {
			m_client = new ServiceClient(this, getPackageName(), getPackageName() + ".OreHostService");
		}
		return m_client;
	}

	/** Stops a host service left running by an earlier session. */
	public synchronized void resetHost() {
		if (m_client != null) {
			m_client.stopService();
		}
	}

	/** The host service's binder, or null while it is not bound. */
	public synchronized IOreHostService getService() {
		return IOreHostService.Stub.asInterface(getClient().getService());
	}

	/** The running session, or null. */
	public synchronized IHostSession getSession() throws RemoteException {
		IOreHostService service = getService();
		return (service == null) ? null : service.get(0);
	}

	public synchronized IHostInput getInput() throws RemoteException {
		IHostSession session = getSession();
		return (session == null) ? null : session.getInput();
	}

	public synchronized IHostTextchat getTextchat() throws RemoteException {
		IHostSession session = getSession();
		return (session == null) ? null : session.getTextchat();
	}

	public void showFloatingIcon() {
		setFloatingIconVisibility(true);
	}

	public void hideFloatingIcon() {
		setFloatingIconVisibility(false);
	}

	/**
	 * Tells a bound host service to show or hide its icon; a stopped one is not started again.
	 * Not synchronized: OreServiceLoader holds this object while it waits for the main thread.
	 */
	private void setFloatingIconVisibility(boolean visible) {
		if (m_client != null && m_client.isServiceConnected()) {
			startService(new Intent(this, OreHostService.class)
					.putExtra(OreHostService.KEY_FLOATING_ICON_VISIBILITY, visible));
		}
	}

	private void sendHostCallback(int type) {
		sendHostCallback(new Intent(getString(R.string.intent_action_host_callback)).putExtra("service_callback", type));
	}

	private void sendHostCallback(Intent intent) {
		sendBroadcast(intent.setPackage(getPackageName()));
	}

	// OreHostService.ICallback: the codes are those RemoteControlledActivity's receiver handles.

	/** Connected: the screen leaves "connecting" (2), then goes to the background (7). */
	@Override
	public void onSessionStarted() {
		sendHostCallback(2);
		sendHostCallback(7);
	}

	/** The relay session failed: reconnect (4). */
	@Override
	public void onSessionFailed() {
		sendHostCallback(4);
	}

	/** The supporter ended the session (3). */
	@Override
	public void onSessionDisconnected() {
		sendHostCallback(3);
	}

	/** No connection in time: start the service again (1). */
	@Override
	public void onSessionTimeout() {
		sendHostCallback(1);
	}

	/** Permanent control asked: accepted with automatic acceptance (5). */
	@Override
	public void onInputRequestedPerm() {
		sendHostCallback(5);
	}

	/** Temporary control asked: accepted once (6). */
	@Override
	public void onInputRequestedTemp() {
		sendHostCallback(6);
	}

	@Override
	public void onInputStarted() {
	}

	@Override
	public void onInputFinished() {
	}

	@Override
	public void onChatReady() {
		sendHostCallback(10);
	}

	@Override
	public void onChatNotReady() {
		sendHostCallback(11);
	}

	@Override
	public void onChatReceive(int sessionId, String message) {
		sendHostCallback(new Intent(getString(R.string.intent_action_host_callback))
				.putExtra("service_callback", 12).putExtra("chat_message", message));
	}

	/** The supporter stopped answering: handled as a failed relay (4). */
	@Override
	public void onEchoTimeout() {
		sendHostCallback(4);
	}

	/** The floating icon was tapped: ask whether to end support (9). */
	@Override
	public void onUserDisconnect() {
		sendHostCallback(9);
	}

	@Override
	public void onUpdateChunkThroughput(float avgKbps, float maxKbps) {
		sendHostCallback(new Intent(getString(R.string.intent_action_host_callback))
				.putExtra("service_callback", 13).putExtra("throughput_max", maxKbps));
	}
}
