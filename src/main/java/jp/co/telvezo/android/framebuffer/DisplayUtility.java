package jp.co.telvezo.android.framebuffer;

import android.graphics.Point;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplayUtility {

	private final Method mGetRealSize;
	
	private final Method mGetRawWidth;
	private final Method mGetRawHeight;
	
	// Looks up Display.getRealSize by reflection; if it is missing, falls back to getRawWidth/getRawHeight.
	public DisplayUtility() {
		Method getRealSize = null;
		
		Method getRawWidth = null;
		Method getRawHeight = null;
		
		Class<?>[] paramTypes = new Class<?>[1];
		paramTypes[0] =  Point.class;
		
		// Resolved once here so that each getRealSize call skips the lookup. At most one path is
		// kept, getRealSize or the raw pair, and the other stays null.
		try {
			getRealSize = Display.class.getMethod("getRealSize", paramTypes);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		if(getRealSize != null) {
			mGetRealSize = getRealSize;
			
			mGetRawWidth = null;
			mGetRawHeight = null;
		} else {
			try {
				Method tmpGetRawWidth = Display.class.getMethod("getRawWidth");
				Method tmpGetRawHeight = Display.class.getMethod("getRawHeight");
				getRawWidth = tmpGetRawWidth;
				getRawHeight = tmpGetRawHeight;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			
			mGetRealSize = null;
			
			mGetRawWidth = getRawWidth;
			mGetRawHeight = getRawHeight;
		}
	}
	
	/**
	 * Tries getRealSize, then the raw width and height getters. Any reflective failure falls
	 * through to the next step, ending at getWidth/getHeight.
	 */
	public Point getRealSize(Display display) {
		if(mGetRealSize != null) {
			try {
				Point realSize = new Point(0, 0);
				mGetRealSize.invoke(display, realSize);
				return realSize;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		if(mGetRawWidth != null && mGetRawHeight != null) {
			try {
				// The reflected getters return int, which invoke hands back boxed as Integer.
				int realWidth = (Integer) mGetRawWidth.invoke(display);
				int realHeight = (Integer) mGetRawHeight.invoke(display);
				return new Point(realWidth, realHeight);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		// Last resort: the deprecated getters, which can report less than the physical size.
		return new Point(display.getWidth(), display.getHeight());
	}
}
