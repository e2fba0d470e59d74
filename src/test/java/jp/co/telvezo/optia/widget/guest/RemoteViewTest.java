/*
 * Sets up a RemoteView with a 400x300 surface and an 800x400 frame bitmap. It then checks how
 * createOffsetEvent maps screen touches to frame pixels, both at fit scale and, after
 * toggleFitScale(), at one-to-one. It also checks that an input event whose send result arrives
 * while the view is still forwarding it has already been released by the time onInputEvent
 * returns.
 */
package jp.co.telvezo.optia.widget.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;
import jp.co.telvezo.optia.loader.RelayControlLoader;

/** How RemoteView maps the supporter's touches onto the host's frame, and keeps their send results. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewTest {
    private RemoteView mView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new RemoteView(activity);
        // A 400x300 surface, as the platform reports it when created.
        ((SurfaceHolder.Callback) mView.getChildAt(0)).surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 400, 300);
            }
        });
        mView.setBitmap(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
    }

    private SimpleMotionEvent at(float x, float y) {
        // Coordinates are screen pixels on the surface; the returned event holds frame pixels.
        return mView.createOffsetEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void touchesMapToFramePixelsAtFitAndAtOneToOne() {
        // Fit: 800 px plus two 10 px edges into 400, centred.
        SimpleMotionEvent fit = at(200, 150);
        assertEquals(400, fit.getX(), 3);
        assertEquals(200, fit.getY(), 3);
        // x = 4 lies inside the left edge's scaled width, so it maps to about frame x = 0.
        assertEquals(0, at(4, 52).getX(), 3);

        mView.toggleFitScale();
        // At one-to-one the screen centre still maps to the frame centre, and one screen pixel to
        // the right is one frame pixel to the right, hence 201 to 401.
        SimpleMotionEvent one = at(200, 150);
        assertEquals(400, one.getX(), 1);
        assertEquals(200, one.getY(), 1);
        assertEquals(401, at(201, 150).getX(), 1);
    }

    @Test
    public void inputEventResultArrivingWhileForwardingReleasesIt() {
        mView.setOnRemoteEventListener(new IOnRemoteEventListener() {
            @Override
            public void onInputEvent(SimpleMotionEvent offsetEvent, GestureInfo info) {
                // As RelayControlLoader answers at once when there is no input channel.
                mView.onSendInputEvent(offsetEvent, RelayControlLoader.ICallback.SEND_INPUT_FAILED);
            }

            @Override
            public void onPaintEvent(SimpleMotionEvent offsetEvent) {
            }

            @Override
            public void onPointEvent(SimpleMotionEvent offsetEvent) {
            }
        });
        SimpleMotionEvent event = at(200, 150);
        MotionEvent e1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // A fling from (0, 0) to (100, 0) over 50 ms.
        MotionEvent e2 = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 0, 0);
        mView.onInputEvent(event, new GestureInfo(GestureInfo.TYPE_FLING, e1, e2));
        // null means the view no longer holds the event, because the early failure result has
        // already released it.
        assertNull(mView.releaseOffsetEvent(event));
    }
}
