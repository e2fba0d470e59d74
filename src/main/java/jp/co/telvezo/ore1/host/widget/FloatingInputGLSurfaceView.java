/*
 * Draws a fading trail of input points on a floating GL surface. show() and touchProgress() append
 * a timestamped point under a lock. On each frame the renderer draws every point with the bitmap
 * texture at an alpha that falls with age, and drops points once they have fully faded. The window
 * is anchored top-left, non-touchable and allowed outside normal limits; start, stop and close are
 * the base class's.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Gravity;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.telvezo.android.opengl.Simple2DRenderer;
import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;
import jp.co.telvezo.android.view.floating.opengl.FloatingGLSurfaceView;

public class FloatingInputGLSurfaceView extends FloatingGLSurfaceView implements IInputView {

	private class InputPoint {
		/**
		 * The timestamp is taken when the point is created, that is, when it is added.
		 */
		private final long mTick = System.currentTimeMillis();
		private final int mX;
		private final int mY;

		public InputPoint ( int x, int y ) {
			mX = x;
			mY = y;
		}

		/**
		 * Returns 1.0 until the offset, then falls linearly to 0. For example, with offset 500 and
		 * duration 1000, an age of 1000 gives 0.5 and an age of 1500 gives 0. A zero duration
		 * jumps straight to 0 without dividing.
		 */
		public float getAlpha ( long t ) {
			final long delta = ( t - mTick );
			float alpha = 1.0f;
			if ( delta > mFadeOutOffsetMillis ) {
				final long overs = ( delta - mFadeOutOffsetMillis );
				if ( overs < mFadeOutDurationMillis ) {
					alpha = 1.0f - ( (float)overs / (float)mFadeOutDurationMillis );
				} else {
					alpha = 0.0f;
				}
			}
			return alpha;
		}
	}

	private class Renderer extends Simple2DRenderer {
		private final Bitmap mBitmap;
		private int mTextureId;

		public Renderer ( Bitmap bitmap ) {
			mBitmap = bitmap;
		}

		@Override
		public void onSurfaceCreated ( GL10 gl, EGLConfig config ) {
			super.onSurfaceCreated( gl, config );
			// The texture is made each time a GL surface is created, from the same bitmap.
			mTextureId = makeTexture( gl, mBitmap );
		}

		@Override
		public void onDrawFrame ( GL10 gl ) {
			super.onDrawFrame( gl );

			final long t = System.currentTimeMillis();
			synchronized ( mInputPointLock ) {
				// Faded-out points are removed; the index only advances past drawn points
				int i = 0;
				while ( i < mInputPoint.size() ) {
					final InputPoint p = mInputPoint.get( i );
					final int x = p.mX;
					final int y = p.mY;
					final float alpha = p.getAlpha( t );
					if ( alpha > 0.0f ) {
						// Size is the bitmap width scaled by display density, so points keep the
						// same physical size across screens.
						drawTexture( gl, mTextureId, mBitmapWidth, mBitmapWidth, x, y, mPointSize, alpha );
						++i;
					} else {
						// The index is not advanced, because the next point shifts into slot i.
						mInputPoint.remove( i );
					}
				}
			}
		}
	}

	private final long mFadeOutOffsetMillis;
	private final long mFadeOutDurationMillis;

	private final Bitmap mBitmap;
	private final int mBitmapWidth;

	private final float mPointSize;

	private final Object mInputPointLock = new Object();
	private final LinkedList<InputPoint> mInputPoint = new LinkedList<InputPoint>();


	public FloatingInputGLSurfaceView (
			Context context, FloatingViewManager manager, Handler handler,
			Bitmap bitmap, long fadeOutOffsetMillis, long fadeOutDurationMillis ) {
		super( context, manager, handler, false );

		mFadeOutOffsetMillis = fadeOutOffsetMillis;
		mFadeOutDurationMillis = fadeOutDurationMillis;
		mBitmap = bitmap;
		mBitmapWidth = bitmap.getWidth();
		final float density = context.getResources().getDisplayMetrics().density;
		// For example, a 32-pixel-wide bitmap at density 2.0 gives a point size of 64.
		mPointSize = (float)mBitmapWidth * density;

		// Called once the fields are set, because createRenderer() reads mBitmap.
		setup();
	}

	@Override
	protected FloatingViewParams createViewParams () {
		final FloatingViewParams p = new FloatingViewParams();
		p.setGravity( Gravity.TOP | Gravity.LEFT );
		p.setTouchable( false );
		p.setNoLimitAllowed( true );
		return p;
	}

	@Override
	protected GLSurfaceView.Renderer createRenderer () {
		return new Renderer( mBitmap );
	}

	@Override
	public boolean close () {
		// The bitmap is shared by the owner's input views, which recycles it itself.
		return super.close();
	}

	@Override
	public boolean start () {
		return super.start();
	}

	@Override
	public boolean stop () {
		return super.stop();
	}

	@Override
	public boolean show ( int action, int x, int y ) {
		// The lock is shared with onDrawFrame, which reads and prunes the same list on the GL
		// thread.
		synchronized ( mInputPointLock ) {
			mInputPoint.add( new InputPoint( x, y ));
		}
		return true;
	}

	@Override
	public boolean touchStart ( int action, int index, int count ) {
		return true;
	}

	@Override
	public boolean touchProgress ( int id, int x, int y ) {
		synchronized ( mInputPointLock ) {
			mInputPoint.add( new InputPoint( x, y ));
		}
		return true;
	}

	@Override
	public boolean touchFinish () {
		return true;
	}
}
