package jp.co.telvezo.android.framebuffer;

import android.graphics.PixelFormat;
import android.view.Surface;

import java.io.FileDescriptor;

/**
 * Holder with public fields. The constructor and reset() set the same defaults.
 */
public class FrameBufferInfo {

	public int width;
	
	public int height;
	
	public int bpp;
	
	public int pixelFormat = PixelFormat.UNKNOWN; 
	
	public int orientation = Surface.ROTATION_0;

	public int stride;

	public int size;

	public FileDescriptor fd;
	
	public boolean bufferIsScaled = false;
	
	public boolean bufferIsRotated = false;
	
	public FrameBufferInfo() {
		reset();
	}
	
	public void reset() {
		width = 0;
		height = 0;
		bpp = 0;
		pixelFormat = PixelFormat.UNKNOWN; 
		orientation = Surface.ROTATION_0;
		stride = 0;
		size = 0;
		fd = null;
		bufferIsScaled = false;
		bufferIsRotated = false;
	}
	
	/**
	 * Shallow copy: both objects then share one FileDescriptor. A new field must be added here and
	 * in reset().
	 */
	public void copy(FrameBufferInfo src) {
		width = src.width;
		height = src.height;
		bpp = src.bpp;
		pixelFormat = src.pixelFormat; 
		orientation = src.orientation;
		stride = src.stride;
		size = src.size;
		fd = src.fd;
		bufferIsScaled = src.bufferIsScaled;
		bufferIsRotated = src.bufferIsRotated;
	}
}
