package jp.co.telvezo.optia;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Usage tracking. It sends nothing while R.integer.config_uses_google_analytics is 0: no
 * analytics service is part of this build, so an enabled build only logs what it would send.
 */
public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";

    private static boolean isEnabled(Context context) {
        return context.getResources().getInteger(R.integer.config_uses_google_analytics) != 0;
    }

    public static void sendViewAndEvent(Context context, String label, String event) {
        if (isEnabled(context)) {
            Log.i(TAG, "view " + label + " event " + event);
        }
    }

    public static void trackActivityStart(Activity activity) {
        if (isEnabled(activity)) {
            Log.i(TAG, "start " + activity.getClass().getSimpleName());
        }
    }

    public static void trackActivityStop(Activity activity) {
        if (isEnabled(activity)) {
            Log.i(TAG, "stop " + activity.getClass().getSimpleName());
        }
    }
}
