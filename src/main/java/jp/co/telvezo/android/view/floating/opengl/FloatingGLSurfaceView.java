/*
 * Supplies the floating view as a GLSurfaceView, so subclasses only provide the renderer. The view
 * asks for an RGBA 8-8-8-8 configuration with a 16-bit depth buffer and no stencil, on a
 * translucent surface. Pixels the renderer leaves partly transparent can therefore show what lies
 * beneath.
 */
package jp.co.telvezo.android.view.floating.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;

import jp.co.telvezo.android.view.floating.FloatingView;
import jp.co.telvezo.android.view.floating.FloatingViewManager;

public abstract class FloatingGLSurfaceView extends FloatingView {

	public FloatingGLSurfaceView(final Context context, final FloatingViewManager manager, final Handler handler) {
		super(context, manager, handler);
	}

	public FloatingGLSurfaceView(final Context context, final FloatingViewManager manager, final Handler handler, final boolean setup) {
		super(context, manager, handler, setup);
	}
	
	protected abstract GLSurfaceView.Renderer createRenderer();

	// implements

	@Override
	protected View createView(final Context context) {
		// Built from getContext(), the context given to the constructor, rather than the
		// parameter; FloatingView's setup task passes that same context.
		final GLSurfaceView gsv	= new GLSurfaceView(getContext());
		gsv.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// The config chooser must be set before setRenderer, and setRenderer may be called only
		// once per GLSurfaceView, so this order is required.
		gsv.setRenderer(createRenderer());
		gsv.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		return gsv;
	}
}
