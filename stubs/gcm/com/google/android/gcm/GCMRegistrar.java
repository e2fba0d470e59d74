// Stand-in for Google's legacy GCM client library (gcm.jar): only the members the app calls. Push
// messaging is not used here (R.integer.config_uses_gcm is 0), so none of them is reached.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException: this device has no push service. */
    public static void checkDevice(Context context) {
        throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
    }

    /**
     * Does nothing; the GCM library sends a registration intent instead.
     */
    public static void register(Context context, String... senderIds) {
    }

    public static void unregister(Context context) {
    }
}
