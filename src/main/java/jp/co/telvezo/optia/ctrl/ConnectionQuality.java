/*
 * Rates link quality from echo arrivals by comparing the gap since the last received echo with
 * twice the echo interval. From UNKNOWN or GOOD, a single update decides BAD or GOOD. Leaving BAD
 * needs goodCountThreshold consecutive on-time updates, and any late one resets the count.
 * Example: an interval of 500 ms gives a 1000 ms limit, and with a threshold of 3 the third
 * on-time update after BAD returns GOOD.
 */
package jp.co.telvezo.optia.ctrl;

public class ConnectionQuality {
	private final long mElapsedThresholdMillis;
	private final int mGoodCountThreshold;
	private long mLastUpdateTimeMillis;
	private int mQuality;
	private int mGoodCount;

	public class Hint {
		public static final int UNKNOWN = -1;
		public static final int BAD = 0;
		public static final int GOOD = 1;
	}

	public ConnectionQuality(long echoTransmitIntervalMillis,
			int goodCountThreshold) {
		this(echoTransmitIntervalMillis, goodCountThreshold, System
				.currentTimeMillis());
	}

	public ConnectionQuality(long echoTransmitIntervalMillis,
			int goodCountThreshold, long nowMills) {
		super();
		if (echoTransmitIntervalMillis <= 0) {
			throw new IllegalArgumentException("echoIntervalMillis <= 0");
		}
		mElapsedThresholdMillis = echoTransmitIntervalMillis * 2;
		mLastUpdateTimeMillis = nowMills;
		mQuality = Hint.UNKNOWN;
		mGoodCount = 0;
		mGoodCountThreshold = goodCountThreshold;
	}

	public int update(boolean echoDataReceived, long nowMills) {
		// The gap is measured before the timestamp moves, so a received echo is still judged by
		// how long it took to arrive. Updates without an echo never move the timestamp, so the gap
		// keeps growing.
		final long elapsedMillis = nowMills - mLastUpdateTimeMillis;
		if (elapsedMillis < 0) {
			throw new IllegalArgumentException("elapsedMillis < 0");
		}
		if (echoDataReceived) {
			/*
			 * エコーデータを受け取っていれば、この時刻を最終更新時刻とする。
			 */
			mLastUpdateTimeMillis = nowMills;
		}
		switch (mQuality) {
		case Hint.UNKNOWN:
		case Hint.GOOD:
			return isElapsedMillisToLong(elapsedMillis) ? setQuality(Hint.BAD)
					: setQuality(Hint.GOOD);
		case Hint.BAD:
			if (isElapsedMillisToLong(elapsedMillis)) {
				mGoodCount = 0;
				return setQuality(Hint.BAD);
			} else {
				++mGoodCount;
				if (mGoodCount < mGoodCountThreshold) {
					return setQuality(Hint.BAD);
				} else {
					mGoodCount = 0;
					return setQuality(Hint.GOOD);
				}
			}
		default:
			throw new InternalError(String.format(
					"Unexpected mQuality(%d).", mQuality));
		}
	}

	public int update(boolean echoDataReceived) {
		return update(echoDataReceived, System.currentTimeMillis());
	}

	public int getLastHint() {
		return mQuality;
	}

	private boolean isElapsedMillisToLong(long elapsedMillis) {
		return elapsedMillis > mElapsedThresholdMillis;
	}

	private int setQuality(int quality) {
		mQuality = quality;
		return mQuality;
	}

}
