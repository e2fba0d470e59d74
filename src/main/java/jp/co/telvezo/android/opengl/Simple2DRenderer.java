package jp.co.telvezo.android.opengl;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws textured squares at pixel positions, with the origin at the top-left. It needs a non-zero
 * screen size from onSurfaceChanged first.
 */
public class Simple2DRenderer implements GLSurfaceView.Renderer {

	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	
	protected int getScreenWidth() { return mScreenWidth; }
	protected int getScreenHeight() { return mScreenHeight; }
	
	protected void drawTexture(GL10 gl, int id, int srcw, int srch, int x, int y, float size, float alpha, float degree) {
		gl.glActiveTexture( GL10.GL_TEXTURE0 );
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
		gl.glLoadIdentity();
		// Reset first so rotations don't accumulate. The turn is about the screen centre, since
		// the vertices are already in -1..1 coordinates.
		gl.glRotatef(degree, 0.0f, 0.0f, 1.0f);
	
		FloatBuffer uv = makeUvBuffer();
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uv);
		
		FloatBuffer vertex = makeVertexBuffer(x, y, size, size);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertex);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	protected void drawTexture(GL10 gl, int id, int srcw, int srch, int x, int y, float size, float alpha) {
		drawTexture(gl, id, srcw, srch, x, y, size, alpha, 0.0f);
	}
	
	protected void drawTexture(GL10 gl, int id, int srcw, int srch, int x, int y, float size) {
		drawTexture(gl, id, srcw, srch, x, y, size, 1.0f);
	}
	
	protected void drawTextureToCenter(GL10 gl, int id, int srcw, int srch, float size, float alpha, float degree) {
		float x = (mScreenWidth - size) / 2.0f;
		float y = (mScreenHeight - size) / 2.0f;
		drawTexture(gl, id, srcw, srch, (int)x, (int)y, size, alpha, degree);
	}
	
	protected void drawTextureToCenter(GL10 gl, int id, int srcw, int srch, float size, float alpha) {
		drawTextureToCenter(gl, id, srcw, srch, size, alpha, 0.0f);
	}
	
	protected void drawTextureToCenter(GL10 gl, int id, int srcw, int srch, float size) {
		drawTextureToCenter(gl, id, srcw, srch, size, 1.0f);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// drawTexture relies on these staying enabled. Blending lets the alpha given to glColor4f
		// fade the texture.
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
	
	private FloatBuffer makeUvBuffer() {
		// Same order as the vertices: v=0 is the top edge, so the bitmap's first row lands at the
		// top.
		float[] uv = {
				0.0f, 0.0f,
				0.0f, 1.0f,
				1.0f, 0.0f,
				1.0f, 1.0f
			};
		return makeFloatBuffer(uv);
	}
	
	private FloatBuffer makeVertexBuffer(float x, float y, float w, float h) {
		float sw = mScreenWidth;
		float sh = mScreenHeight;
		// Example: sw 800, x 200 and w 400 give l -0.5 and r 0.5. Y is negated because GL's y
		// points up.
		float l = x / sw * 2.0f - 1.0f;
		float t = y / sh * 2.0f - 1.0f;
		float r = (x + w) / sw * 2.0f - 1.0f;
		float b = (y + h) / sh * 2.0f - 1.0f;
		t = -t;
		b = -b;
		float[] vertexes = {
			l, t, 0.0f,
			l, b, 0.0f,
			r, t, 0.0f,
			r, b, 0.0f
		};
		return makeFloatBuffer(vertexes);
	}
	
	private FloatBuffer makeFloatBuffer(float[] array) {
		// Direct, native-order, 4 bytes per float and rewound to 0, as GL reads it natively from
		// the start.
		ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(array);
		fb.position(0);
		return fb;
	}

	protected static int makeTexture(GL10 gl, Bitmap bitmap) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int id = textures[0];
		
		gl.glActiveTexture( GL10.GL_TEXTURE0 );
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		
		// A NEAREST min filter needs no mipmaps. The default min filter would leave this texture
		// unusable.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		return id;
	}
	
}
