/*
 * Robolectric test that a two-finger spread scales GestureBitmapView's bitmap about the fingers'
 * midpoint. The view gets a fake 1000x1000 surface whose canvas is a real bitmap, so drawing works
 * without a device. The view's surface callbacks are then called by hand, a same-size bitmap is
 * set, and four touch events widen the fingers' span. getViewRect finally shows where one bitmap
 * pixel is drawn.
 */
package jp.co.telvezo.android.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GestureBitmapViewTest {

    /** Two fingers spread apart about (300, 300), away from the middle of a 1000x1000 view. */
    @Test
    public void pinchZoomsAboutTheFingers() {
        GestureBitmapView view = new GestureBitmapView(Robolectric.buildActivity(Activity.class).setup().get());
        // A 1000x1000 surface with a canvas to draw on.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        // The fake holder returns a fixed frame and the prepared canvas, so any drawing the view
        // does during the test has a real target.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 1000, 1000);
            }

            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        };
        // Replaces the view's field named mHolder with the fake holder, so the view reads the
        // fixed frame and canvas above.
        ReflectionHelpers.setField(view, "mHolder", holder);
        // Robolectric creates no real surface, so the callbacks the view registered are told by
        // hand that a 1000x1000 surface exists.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGB_565, 1000, 1000);
        }
        view.setBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));

        view.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, 100));
        // The pointer index 1 shifted into the index bits marks the second finger as the one that
        // went down.
        view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 100));
        // Spans go from 200 (fingers at 200 and 400) to 300 (150 and 450) and then to 600 (0 and
        // 600), with the midpoint always at (300, 300).
        view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, 150));
        view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, 300));

        // The bitmap's point that was under the fingers is still under them, at twice the size.
        Rect under = new Rect();
        // With a factor of two about (300, 300), bitmap x 300 stays at 300 and 301 moves to 302; y
        // behaves the same way, giving the expected 2x2 rect.
        view.getViewRect(under, new Rect(300, 300, 301, 301));
        assertEquals(new Rect(300, 300, 302, 302), under);
    }

    /** Fingers at (300 - half, 300) and, from the second on, (300 + half, 300). */
    private static MotionEvent fingers(int action, int count, int half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = (i == 0) ? 300 - half : 300 + half;
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event time is half, so the four events are timed 100, 100, 150 and 300 and never run
        // backwards; the precision arguments are 1 and every other value is 0.
        return MotionEvent.obtain(0, half, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
