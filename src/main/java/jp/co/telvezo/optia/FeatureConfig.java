package jp.co.telvezo.optia;

import android.content.Context;

/**
 * Features switched by the build's resources.
 */
public class FeatureConfig {
    /** True when connection requests come by push messaging (GCM); false when the app polls the server. */
    public static boolean usesGCM(Context context) {
        return context.getResources().getInteger(R.integer.config_uses_gcm) != 0;
    }
}
