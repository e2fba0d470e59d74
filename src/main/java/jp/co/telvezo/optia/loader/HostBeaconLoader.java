/*
 * Runs a beacon on a port derived from the session and waits for a peer that sends back the
 * session id. It then stores that peer's direct address in front of the relay URL. The background
 * thread polls a found flag that the beacon callback sets, and also watches a timeout and cancel
 * requests. The result is one of the three END_BY codes.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.orsdp.BeaconHost;
import jp.co.telvezo.util.PortNumberUtils;

public class HostBeaconLoader extends HttpTaskLoader implements BeaconHost.ICallback {
    public static final String BUNDLE_KEY_URL = "session_url";
    public static final String BUNDLE_KEY_ID = "session_id";

    public static final int END_BY_FOUND = 0;
    public static final int END_BY_ERROR = 1;
    public static final int END_BY_TIME_OVER = 2;

    private static final String TAG = "HostBeaconLoader";

    private final String m_sessionUrl;
    private final String m_sessionId;
    private BeaconHost mBeacon = null;
    private boolean m_isFound = false;

    public HostBeaconLoader(Context context, Bundle bundle) {
        super(context);
        // A found peer puts its direct URL in front of the relay URL; the port is hashed from the
        // relay URL alone, as the guest does.
        String url = bundle.getString(BUNDLE_KEY_URL);
        m_sessionUrl = url.substring(url.lastIndexOf(',') + 1);
        m_sessionId = bundle.getString(BUNDLE_KEY_ID);
    }

    @Override
    public Integer loadInBackground() {
        int result = END_BY_ERROR;
        boolean isTimeOver = false;

        // Clearing the cached result makes a later onStartLoading run a new search instead of
        // redelivering the old code.
        m_resultCode = null;
        clearCancelRequest();
        clearFound();

        Context context = getContext();
        Resources res = context.getResources();

        // build query
        String query = m_sessionUrl + m_sessionId;
        // Both sides must join the same URL and id in this order to reach the same port.
        int port = PortNumberUtils.getPortNumber(query);

        // create beacon
        mBeacon = new BeaconHost(context, port, res.getInteger(R.integer.orsdp_beacon_interval));
        mBeacon.setCallback(this);

        // If the beacon fails to start, no waiting happens and the result stays END_BY_ERROR.
        if(mBeacon.start()) {
            long endTime = System.currentTimeMillis() + res.getInteger(R.integer.orsdp_beacon_timeout);
            while (true) {
                // A timeout is checked before cancel and found, so it wins when a peer is found at
                // the same moment.
                if(endTime != 0 && System.currentTimeMillis() > endTime) {
                    mBeacon.stop();
                    isTimeOver = true;
                    break;
                }
                // The cancel flag clears when read, so this check sees a given cancel request only
                // once.
                if (isCancelRequested()) {
                    break;
                }
                if (isFound()) {
                    break;
                }
                try {
                    // Sleeping 1 ms keeps the poll from spinning while the found flag stays
                    // responsive.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }

            mBeacon.stop();
            mBeacon = null;

            if(isTimeOver) {
                result = END_BY_TIME_OVER;
            } else {
                // If there is no timeout, a cancel or an interrupt without a match ends as
                // END_BY_ERROR.
                result = isFound() ? END_BY_FOUND : END_BY_ERROR;
            }
        }

        return result;
    }

    /**
     * The found flag is locked because the callback and the polling loop both use it.
     */
    public synchronized boolean isFound() {
        return m_isFound;
    }

    public synchronized void setFound() {
        m_isFound = true;
    }

    private synchronized void clearFound() {
        m_isFound = false;
    }

    @Override
    public boolean onFound(SocketAddress socketAddress, byte[] data, int dataLength) {
        boolean res = false;

        // The payload is decoded with the platform default charset and compared to the session id;
        // any other payload is ignored and false is returned.
        String key = new String(data, 0, dataLength);
        if(TextUtils.equals(key, m_sessionId)) {
            InetSocketAddress addr = (InetSocketAddress)socketAddress;
            String addrString = addr.getAddress().getHostAddress();
            int port = addr.getPort();
            String url = String.format("orcpds://%s:%d/", addrString, port);
            Log.d(TAG, "onFound@" + url);

            OrePreference pref = OrePreference.getInstance(getContext());
            // This is the comma-joined form that the constructor strips back to the relay part.
            pref.setRelayUrl(url + "," + m_sessionUrl);
            setFound();
            res = true;
        }
        return res;
    }
}
