package jp.co.telvezo.ore1.host;

/**
 * The host engine: shares this device's screen with a guest.
 */
public class Host {
    /** True when this OS version can run the host engine. */
    static public native boolean isAvailable();

    /** The standard permissions the host engine needs. */
    static public native String[] getStandardPermissionNames();

    /** The system permissions the host engine needs. */
    static public native String[] getSystemPermissionNames();
}
