package jp.co.telvezo.optia.ctrl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codec hint that auto adjustment takes from the first frames' throughput. */
public class CodecAdjusterTest {
    // 100x100 pixels: about 900 bytes expected per frame, enough from 720 bytes on.
    private static final long T0 = 1000000L;

    private static CodecAdjuster started() {
        CodecAdjuster adjuster = new CodecAdjuster(T0, 100, 100);
        adjuster.start();
        return adjuster;
    }

    @Test
    public void noHintBeforeStartOrBeforeEnoughData() {
        assertEquals(-1, new CodecAdjuster(T0, 100, 100).update(T0 + 100, 10, 5000));
        assertEquals(-1, started().update(T0 + 100, 10, 700));
    }

    @Test
    public void enoughDataGivesBroadOrNormalBandOnce() {
        CodecAdjuster fast = started();
        assertEquals(0, fast.update(T0 + 100, 10, 5000));
        assertEquals(-1, fast.update(T0 + 200, 10, 5000));
        // 900 bytes at 1 bit/ms take 7.2 s: more than a second.
        assertEquals(1, started().update(T0 + 100, 5000, 800));
    }

    @Test
    public void tooLittleDataForTenSecondsGivesNarrowBand() {
        CodecAdjuster slow = started();
        assertEquals(-1, slow.update(T0 + 10000, 10, 100));
        assertEquals(2, slow.update(T0 + 10001, 10, 100));
    }
}
