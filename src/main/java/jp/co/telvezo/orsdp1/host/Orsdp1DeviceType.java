package jp.co.telvezo.orsdp1.host;

/**
 * Plain int codes 0 to 3, passed as deviceType to Orsdp1HostReserveParam.Builder.
 */
public class Orsdp1DeviceType {
    /**
     * PC デバイスを意味します。
     */
    public static final int WINDOWS = 0;

    /**
     * PC デバイスを意味します。
     */
    public static final int MAC = 1;

    /**
     * スマートフォン／タブレット デバイスを意味します。
     */
    public static final int ANDROID = 2;

    /**
     * スマートフォン／タブレット デバイスを意味します。
     */
    public static final int IOS = 3;
}
