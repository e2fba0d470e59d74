/*
 * Checks under Robolectric that an Orsdp1HostServiceStub session can be started again. The stub
 * gets a client creator that returns null and fixed user and OS values; the test opens one session
 * and calls start() for three runs, each time polling every 10 ms until it returns true.
 */
package jp.co.telvezo.orsdp1.host.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telvezo.base.http.IHttpClientImpl;
import jp.co.telvezo.base.http.IHttpClientImplCreator;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Orsdp1HostServiceStubTest {
    /**
     * A session whose run has ended (here at once: no ORSDP1 server) can be started again, and
     * again after its second run has ended.
     */
    @Test
    public void sessionStartsAgainAfterEachRun() throws Exception {
        Orsdp1HostServiceStub service = new Orsdp1HostServiceStub(new IHttpClientImplCreator() {
            public IHttpClientImpl create() {
                return null;
            }
        }, new IReserveParamBaseImpl() {
            public String getUserId() {
                return "user";
            }

            public String getOsName() {
                return "Android";
            }
        });
        IOrsdp1HostSession session = service.open(1, new Orsdp1HostConfig("https://example.com/", null, 0, "123456", null));
        // One 5-second deadline covers all three runs together, so the assertion fails if the
        // three restarts take longer than that in sum.
        long end = System.currentTimeMillis() + 5000;
        for (int run = 0; run < 3; run++) {
            while (!session.start()) { // true once the previous run has ended
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
    }
}
