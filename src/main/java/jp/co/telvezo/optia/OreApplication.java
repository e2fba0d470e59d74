package jp.co.telvezo.optia;

import android.app.Application;
import android.content.Context;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.utils.ServiceClient;

/**
 * The application: holds the one client of the host service that the screens share.
 */
public class OreApplication extends Application {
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
}
