package jp.co.telvezo.android.framebuffer;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class FrameBufferScaler {

	private static final String TAG = FrameBufferScaler.class.getSimpleName();

	/**
	 * 65535 as a float, the default multiplier for the scaled variants.
	 */
	private static final float SCALE = 0xffff;

    /**
     * Clamps density to 1..10, e.g. 0.75 becomes 1 and 12 becomes 10. NaN passes through
     * unchanged.
     */
    public static float roundDensity(final float density) {
        return Math.max(Math.min(density, 10f), 1f);
    }
    
	/**
	 * Reciprocal of the clamped density, so between 0.1 and 1 for any non-NaN input: density 2.0
	 * gives 0.5. Logs every call.
	 */
	public static float getReasonableScale(final float density) {
		float rounded = roundDensity(density);
		float scale = (1f / rounded);
		Log.i(TAG, String.format("getReasonableScale(%f -> %f), %f", density, rounded, scale));
		return scale;
	}
	
	public static float getReasonableScale(final DisplayMetrics metrics) {
		if(metrics == null) {
			throw new IllegalArgumentException("metrics is null.");
		}
		
		return getReasonableScale(metrics.density);
	}
	
	public static float getReasonableScale(final WindowManager wm) {
		if(wm == null) {
			throw new IllegalArgumentException("wm is null.");
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		return getReasonableScale(metrics);
	}

	private static float getScaledReasonableScaleImpl(final float base, final float scale) {
		if(scale <= 0f) {
			throw new IllegalArgumentException("scale must be greater than 0.");
		}
		
		return base * scale;
	}
	
	public static float getScaledReasonableScale(final float density, final float scale) {
		return getScaledReasonableScaleImpl(getReasonableScale(density), scale);
	}
	
	public static float getScaledReasonableScale(final DisplayMetrics metrics, final float scale) {
		return getScaledReasonableScaleImpl(getReasonableScale(metrics), scale);
	}
	
	public static float getScaledReasonableScale(final WindowManager wm, final float scale) {
		return getScaledReasonableScaleImpl(getReasonableScale(wm), scale);
	}
	
	/**
	 * Example: density 2.0 gives 0.5 * 65535 = 32767.5. The result stays between 6553.5 and 65535.
	 */
	public static float getScaledReasonableScale(final float density) {
		return getScaledReasonableScale(density, SCALE);
	}
	
	public static float getScaledReasonableScale(final DisplayMetrics metrics) {
		return getScaledReasonableScale(metrics, SCALE);
	}
	
	public static float getScaledReasonableScale(final WindowManager wm) {
		return getScaledReasonableScale(wm, SCALE);
	}
}
