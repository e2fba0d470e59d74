/*
 * Checks the codec hint that a CodecAdjuster for a 100x100 frame reports as update() is fed times,
 * durations and byte counts. No hint is given before start() or before enough data has arrived.
 * Enough data gives broad or normal band exactly once, and ten seconds without enough data gives
 * narrow band.
 */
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
        // 5000 bytes would be enough after start(), so the NONE shows that an adjuster that was
        // never started gives no hint. The 700 bytes in the second check fall just below the
        // 720-byte mark.
        assertEquals(CodecAdjuster.Hint.NONE, new CodecAdjuster(T0, 100, 100).update(T0 + 100, 10, 5000));
        assertEquals(CodecAdjuster.Hint.NONE, started().update(T0 + 100, 10, 700));
    }

    @Test
    public void enoughDataGivesBroadOrNormalBandOnce() {
        CodecAdjuster fast = started();
        assertEquals(CodecAdjuster.Hint.BROAD_BAND, fast.update(T0 + 100, 10, 5000));
        // The same throughput a second time gives NONE, so the band hint is reported once per
        // adjuster.
        assertEquals(CodecAdjuster.Hint.NONE, fast.update(T0 + 200, 10, 5000));
        // 900 bytes at 1 bit/ms take 7.2 s: more than a second.
        assertEquals(CodecAdjuster.Hint.NORMAL_BAND, started().update(T0 + 100, 5000, 800));
    }

    @Test
    public void tooLittleDataForTenSecondsGivesNarrowBand() {
        CodecAdjuster slow = started();
        // At exactly T0 + 10000 no hint is given yet; one millisecond later the narrow band hint
        // comes, so the limit is strictly more than ten seconds.
        assertEquals(CodecAdjuster.Hint.NONE, slow.update(T0 + 10000, 10, 100));
        assertEquals(CodecAdjuster.Hint.NARROW_BAND, slow.update(T0 + 10001, 10, 100));
    }
}
