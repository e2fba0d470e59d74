/*
 * Holds the integer keys that choose which desktop setting Desktop.pushUint32Param changes; the
 * values run from 1 to 7 without gaps but are listed out of order.
 */
package jp.co.telvezo.orcp1.common;

public class DesktopUint32ParamKey {
    /** 帯域幅 (kbits/s) */
    public static final int BITRATE_IN_KBPS = 7;
    /** コーデックバージョン */
    public static final int CODEC_VERSION = 1;
    /** JPEG エッジノイズ低減の有効化設定 */
    public static final int JPEG_EDGE_NOISE_REDUCTION_ENABLED = 5;
    /** 静止画品質の定義 */
    public static final int JPEG_QUALITY = 2;
    /** Progressive Level の定義 */
    public static final int PROGRESSIVE_LEVEL = 3;
    /** 画面圧縮率 */
    public static final int SCALE = 4;
    /** 画面遷移バッファリングの有効化設定 */
    public static final int SCREEN_TRANSITION_BUFFERING_ENABLED = 6;
}
