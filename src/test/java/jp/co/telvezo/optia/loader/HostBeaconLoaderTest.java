package jp.co.telvezo.optia.loader;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.optia.Peer;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.orsdp.BeaconHost;
import jp.co.telvezo.util.PortNumberUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostBeaconLoaderTest {
    /**
     * A guest's beacon on the LAN is found: the search ends as found and puts the guest's direct
     * URL before the relay URL, and a second search (after a relay failure) still listens on the
     * port the guest derives from the relay URL.
     */
    @Test
    public void foundGuestGoesBeforeTheRelayAndKeepsThePort() throws Exception {
        Context context = loopbackWifi();
        String relay = "orcps://127.0.0.1:18081/";
        final OrePreference pref = Peer.freshPreferences(context);
        pref.setRelayUrl(relay);
        // The port is derived from the relay URL with the session id appended. It is the same port
        // the loader listens on, so the test socket sends its beacons there.
        int port = PortNumberUtils.getPortNumber(relay + "beef");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        DatagramSocket guest = new DatagramSocket();
        // Round two starts from the relay URL that round one rewrote. Expecting the same result
        // both times shows that the direct URL is not added twice and that the port still matches.
        for (int round = 0; round < 2; round++) {
            Bundle args = new Bundle();
            args.putString("session_url", pref.getRelayUrl());
            args.putString("session_id", "beef");
            final HostBeaconLoader loader = new HostBeaconLoader(context, args);
            // The loader blocks until it finds a beacon, so it runs on the executor while this
            // thread keeps sending.
            Future<Integer> result = executor.submit(new Callable<Integer>() {
                public Integer call() {
                    return loader.loadInBackground();
                }
            });
            // One beacon every 50 ms until the loader returns, which covers the time the loader
            // needs to open its socket.
            while (!result.isDone()) {
                guest.send(new DatagramPacket("beef".getBytes(), 4, InetAddress.getByName("127.0.0.1"), port));
                Thread.sleep(50);
            }
            assertEquals(HostBeaconLoader.END_BY_FOUND, (int) result.get());
            // The direct URL uses the orcpds scheme and the guest socket's own port, and it sits
            // before the relay URL with a comma between them.
            assertEquals("orcpds://127.0.0.1:" + guest.getLocalPort() + "/," + relay, pref.getRelayUrl());
        }
        guest.close();
        executor.shutdown();
    }

    /** A beacon that was stopped, and whose thread has ended, listens again when started again. */
    @Test
    public void restartedBeaconListensAgain() throws Exception {
        DatagramSocket guest = new DatagramSocket();
        // Binding and closing a socket yields a port that was free a moment ago for the beacon to
        // use.
        DatagramSocket free = new DatagramSocket();
        int port = free.getLocalPort();
        free.close();
        final CountDownLatch found = new CountDownLatch(1);
        BeaconHost beacon = new BeaconHost(loopbackWifi(), port, 50);
        beacon.setCallback(new BeaconHost.ICallback() {
            public boolean onFound(SocketAddress address, byte[] data, int dataLength) {
                found.countDown();
                return true;
            }
        });
        beacon.start();
        beacon.stop();
        // The beacon is stopped right after it starts, and start() keeps failing until the first
        // listening thread has ended.
        while (!beacon.start()) { // true once the first thread has ended
            Thread.sleep(10);
        }
        // Up to 40 beacons with a 50 ms wait after each, about two seconds in all, and the loop
        // stops as soon as one is found.
        for (int i = 0; i < 40 && found.getCount() > 0; i++) {
            guest.send(new DatagramPacket("beef".getBytes(), 4, InetAddress.getByName("127.0.0.1"), port));
            found.await(50, TimeUnit.MILLISECONDS);
        }
        beacon.stop();
        guest.close();
        assertEquals(0, found.getCount());
    }

    private static Context loopbackWifi() {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1
        // An all-ones netmask makes the network just this one address.
        dhcp.netmask = 0xffffffff;
        // The beacon reads the Wi-Fi DHCP info, so this shadow setting is what points it at
        // loopback.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        return context;
    }
}
