package jp.co.telvezo.android.framebuffer;

import android.graphics.PixelFormat;

public class FrameBufferBpp {

	public static final int UNKNOWN = -1;
	
	public static final int BPP_8 = 8;
	
	public static final int BPP_12 = 12;
	
	public static final int BPP_15 = 15;
	
	public static final int BPP_16 = 16;
	
	public static final int BPP_24 = 24;
	
	public static final int BPP_32 = 32;
	
	public static final int BPP_6 = 6;
	
	public static final int BPP_9 = 9;
	
	/**
	 * Bits per pixel for an Android PixelFormat. Formats not listed return UNKNOWN (-1).
	 */
	public static int convert(int androidPixelFormat) {
		int bpp;
		
		switch (androidPixelFormat) {
		case PixelFormat.RGBA_8888:
		// RGBX_8888 still takes 32 bits, because the X byte is padding.
		case PixelFormat.RGBX_8888:
			// TODO: 確認
			bpp = BPP_32;
			break;
			
		case PixelFormat.RGB_888:
			bpp = BPP_24;
			break;
			
		case PixelFormat.RGB_565:
		case PixelFormat.RGBA_5551:
		case PixelFormat.RGBA_4444:
			bpp = BPP_16;
			break;

		default:
			bpp = UNKNOWN;
			break;
		}
		
		return bpp;
	}
}
