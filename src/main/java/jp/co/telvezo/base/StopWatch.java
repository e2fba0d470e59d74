package jp.co.telvezo.base;

import android.os.SystemClock;

/**
 * Measures the milliseconds between laps.
 */
public class StopWatch {
    private long mLast = SystemClock.elapsedRealtime();

    /** Returns the milliseconds since the previous lap (or since construction) and starts a new lap. */
    public long lap() {
        long now = SystemClock.elapsedRealtime();
        long lap = now - mLast;
        mLast = now;
        return lap;
    }
}
