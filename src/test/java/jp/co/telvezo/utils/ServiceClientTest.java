/*
 * Drives ServiceClient under Robolectric, where setUp makes binds to the plain Service class
 * connect with a new Binder. One test parks two threads in waitForServiceStarted and then runs the
 * main looper, which delivers the connection; the other stops before the looper runs and checks
 * that one connection was unbound.
 */
package jp.co.telvezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host service's client, as the screen being supported starts and stops the service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {
    private Application app;
    private ServiceClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), new Binder());
        client = new ServiceClient(app, Service.class);
    }

    @Test
    public void everyWaiterWakesWhenTheServiceConnects() throws Exception {
        assertTrue(client.startService());
        final boolean[] started = new boolean[2];
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            waiters[i] = new Thread(new Runnable() {
                public void run() {
                    started[n] = client.waitForServiceStarted();
                }
            });
            waiters[i].setDaemon(true);
            waiters[i].start();
        }
        // Both threads must be blocked in their wait before the connection is delivered; otherwise
        // one could arrive afterwards and return at once, and the wake-up would go untested.
        while (waiters[0].getState() != Thread.State.WAITING || waiters[1].getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : waiters) {
            // A waiter still blocked after 5 s leaves its slot false, so the assertion below fails
            // instead of the test hanging.
            t.join(5000);
        }
        assertTrue(started[0] && started[1]);
        assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** A stop while the bind is still pending unbinds, so the bind does not create the service anew. */
    @Test
    public void stopWhileBindPendingUnbinds() {
        assertTrue(client.startService());
        assertTrue(client.stopService());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
