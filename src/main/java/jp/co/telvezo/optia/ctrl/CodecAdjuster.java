/*
 * Probes link bandwidth once per instance. After start, each update compares the bytes reported
 * for one interval with an estimate of one compressed frame, and it returns a single NARROW,
 * NORMAL or BROAD hint when the probe ends. The state moves from DISABLED to START to FINISH and
 * never back, so any call before start or after the hint returns Hint.NONE.
 */
package jp.co.telvezo.optia.ctrl;

/* 接続対象端末の画像圧縮ビットレートを調整する。
 * 仕事の流れ
 * ・adjuster.update(deltaMillis, deltaDataBytes) を呼び続けてください。
 * ・戻り値が Hint.NARROW_BAND の場合は、データ転送圧縮率を上げてください。
 * ・Hint.BROAD_BAND の場合は、データ転送圧縮率を下げてください。
 * */
public class CodecAdjuster {

	private static final int BYTE_PER_PIXEL = 3;
	private static final double THRESHOLD_MILLIS = 1000.0;
	private static final double COMPRESSION_RATIO = 0.97f;
	private static final int TIMEOUT_MILLIS = 10 * 1000;
	private static final double THRESHOLD_AREA_RATIO = 0.8f;
	private final long mStartTimeMillis;
	private final double mEstimatedDataTransferBytes;
	private int mState;
	private class Status {
		private static final int START = 0;
		private static final int FINISH = 1;
		private static final int DISABLED = -2;
	}

	public class Hint {
		public static final int NONE = -1;
		public static final int BROAD_BAND = 0;
		public static final int NORMAL_BAND = 1;
		public static final int NARROW_BAND = 2;
	}

	/*
	 * 開始時刻として現在時刻を使用します。
	 * */
	public CodecAdjuster(int width, int height) {
		this(System.currentTimeMillis(), width, height);
	}
	/**
	 * The start time is fixed here, not in start, so the 10 s timeout counts from construction.
	 */
	public CodecAdjuster(long elapsedMillis, int width, int height) {
		mState = Status.DISABLED;
		if (width <= 0) {
			throw new IllegalArgumentException("width <= 0");
		}
		if (height <= 0) {
			throw new IllegalArgumentException("height <= 0");
		}
		mStartTimeMillis = elapsedMillis;
		// 圧縮後に転送されると見込まれるバイト数
		mEstimatedDataTransferBytes = width * height * BYTE_PER_PIXEL * (1.0 - COMPRESSION_RATIO);
	}
	/* Status.DISABLED の状態からのみ開始でき、開始できた場合に true を返す。
	 * */
	public boolean start() {
		boolean ret = false;
		if (mState == Status.DISABLED) {
			setState(Status.START);
			ret = true;
		}
		return ret;
	}
	public int update(int deltaMillis, int deltaDataBytes) {
		return update(System.currentTimeMillis(), deltaMillis, deltaDataBytes);
	}
	public int update(long nowTimeMillis, int deltaMillis, int deltaDataBytes) {
		int ret = Hint.NONE;
		if (mState == Status.START) {
			/* elapsedMillis は画像転送の開始からの経過時間を示す。
			 * これはアルゴリズムの条件として必要なものなので、
			 * 0未満であればアルゴリズムを続行させても意味がないので例外を投げる。
			 * */
			long elapsedMills = nowTimeMillis - mStartTimeMillis;
			if (elapsedMills < 0) {
				throw new IllegalArgumentException("elapsedMillis < 0");
			}
			// The timeout is checked before the byte count, so after 10 s even a large delta
			// yields NARROW_BAND.
			if (elapsedMills > TIMEOUT_MILLIS) {
				setState(Status.FINISH);
				/* 時間切れまでに十分なデータ量を転送できなければ狭帯域と見做す。 */
				ret = Hint.NARROW_BAND;
			}
			else {
				/* 帯域幅が使用出来てそうならば時間切れを待たずと見做す。 */
				if (isOverEnoughTransferBytes(deltaDataBytes)) {
					setState(Status.FINISH);
					// Example at 640x480: 30000 bytes in 200 ms exceeds about 22118 bytes (0.8 of
					// the estimate). Then 221184 estimated bits at 1200 bits/ms take about 184 ms,
					// within 1000 ms, so the hint is BROAD_BAND.
					ret = canTransferSmoothly(deltaMillis, deltaDataBytes) ? Hint.BROAD_BAND : Hint.NORMAL_BAND;
				}
			}
		}
		return ret;
	}
	private double bps(int deltaMillis, int deltaDataBytes) {
		if (deltaMillis < 0) {
			throw new IllegalArgumentException("lastMillis < 0");
		}
		// Integer division gives whole bits per millisecond, and a deltaMillis of 0 counts as 1. A
		// rate that truncates to 0 makes the quotient in canTransferSmoothly infinite, which
		// yields NORMAL_BAND.
		return (deltaDataBytes * 8) / (Math.max(deltaMillis, 1));
	}
	private boolean canTransferSmoothly(int deltaMillis, int deltaDataBytes) {
		return mEstimatedDataTransferBytes * 8 / bps(deltaMillis, deltaDataBytes) <= THRESHOLD_MILLIS;
	}
	private boolean isOverEnoughTransferBytes(int lastDataBytes) {
		return lastDataBytes > mEstimatedDataTransferBytes * THRESHOLD_AREA_RATIO;
	}
	private void setState(int state) {
		mState = state;
	}

}
