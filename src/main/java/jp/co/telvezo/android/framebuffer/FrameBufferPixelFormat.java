package jp.co.telvezo.android.framebuffer;

import android.graphics.PixelFormat;

/**
 * Framebuffer pixel layouts numbered 0 to 16, with UNKNOWN as -1.
 */
public class FrameBufferPixelFormat {
	public static final int UNKNOWN = -1;
	
	public static final int RGB565 = 0;
	
	public static final int RGBA5551 = 1;
	
	public static final int RGBA4444 = 2;
	
	public static final int ARGB1555 = 3;
	
	public static final int ARGB4444 = 4;
	
	public static final int RGB888 = 5;
	
	public static final int RGBA8888 = 6;
	
	public static final int ARGB8888 = 7;
	
	public static final int BGR565 = 8;
	
	public static final int ABGR1555 = 9;
	
	public static final int ABGR4444 = 10;
	
	public static final int BGRA5551 = 11;
	
	public static final int BGRA4444 = 12;
	
	public static final int BGR888 = 13;
	
	public static final int ABGR8888 = 14;
	
	public static final int BGRA8888 = 15;
	
	public static final int INDEX8 = 16;
	
	/**
	 * Maps an Android PixelFormat to these constants with the component order written in reverse,
	 * e.g. RGBA_8888 to ABGR8888 and RGBA_5551 to ABGR1555. Unlisted formats return UNKNOWN.
	 */
	public static int convert(int androidPixelFormat) {
		int pixelFormat;
		
		switch (androidPixelFormat) {
		case PixelFormat.RGBA_8888:
		case PixelFormat.RGBX_8888:
			// TODO: 確認
			pixelFormat = ABGR8888;
			break;

		case PixelFormat.RGB_888:
			// TODO: 要確認
			pixelFormat = BGR888;
			break;

		case PixelFormat.RGB_565:
			// TODO: 要確認
			pixelFormat = BGR565;
			break;
			
		case PixelFormat.RGBA_5551:
			pixelFormat = ABGR1555;
			break;
			
		case PixelFormat.RGBA_4444:
			pixelFormat = ABGR4444;
			break;

		default:
			pixelFormat = UNKNOWN;
			break;
		}
		
		return pixelFormat;
	}
}
