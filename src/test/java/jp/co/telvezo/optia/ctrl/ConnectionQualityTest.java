package jp.co.telvezo.optia.ctrl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The connection-quality icon's rule: bad after two echo intervals without echo, good again after a run of timely echoes. */
public class ConnectionQualityTest {
    @Test
    public void badAfterSilenceAndGoodAfterThresholdTimelyEchoes() {
        ConnectionQuality quality = new ConnectionQuality(500, 3, 0);
        assertEquals(1, quality.update(true, 400));
        assertEquals(1, quality.update(false, 1400));
        assertEquals(0, quality.update(false, 1401));
        assertEquals(0, quality.update(true, 1500));
        assertEquals(0, quality.update(true, 1600));
        // A late echo restarts the count.
        assertEquals(0, quality.update(true, 2700));
        assertEquals(0, quality.update(true, 2800));
        assertEquals(0, quality.update(true, 2900));
        assertEquals(1, quality.update(true, 3000));
    }
}
