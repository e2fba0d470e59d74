/*
 * Traces one ConnectionQuality, built with a 500 ms echo interval and a threshold of 3, through a
 * timeline of echo updates, checking when the hint turns BAD and when it turns GOOD again.
 */
package jp.co.telvezo.optia.ctrl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The connection-quality icon's rule: bad after two echo intervals without echo, good again after a run of timely echoes. */
public class ConnectionQualityTest {
    @Test
    public void badAfterSilenceAndGoodAfterThresholdTimelyEchoes() {
        ConnectionQuality quality = new ConnectionQuality(500, 3, 0);
        assertEquals(ConnectionQuality.Hint.GOOD, quality.update(true, 400));
        // The last echo came at 400, and 1400 is exactly two intervals (1000 ms) later, so the
        // hint is still GOOD; at 1401 it turns BAD.
        assertEquals(ConnectionQuality.Hint.GOOD, quality.update(false, 1400));
        assertEquals(ConnectionQuality.Hint.BAD, quality.update(false, 1401));
        // The echo at 1500 is 1100 ms after the one at 400, so it is late and counts nothing. The
        // one at 1600 is the first timely echo, which leaves the hint BAD.
        assertEquals(ConnectionQuality.Hint.BAD, quality.update(true, 1500));
        assertEquals(ConnectionQuality.Hint.BAD, quality.update(true, 1600));
        // A late echo restarts the count.
        assertEquals(ConnectionQuality.Hint.BAD, quality.update(true, 2700));
        assertEquals(ConnectionQuality.Hint.BAD, quality.update(true, 2800));
        assertEquals(ConnectionQuality.Hint.BAD, quality.update(true, 2900));
        // After the late echo at 2700, the echoes at 2800, 2900 and 3000 are the threshold's three
        // timely ones, so the third turns the hint GOOD.
        assertEquals(ConnectionQuality.Hint.GOOD, quality.update(true, 3000));
    }
}
