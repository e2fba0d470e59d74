/*
 * Shows a FloatingIconView whose icon and balloon come from the app's layouts. It then sends a
 * touch-down at (5, 5) to the balloon view, where the icon sits in its own window, and checks that
 * the Runnable given to the view has not run.
 */
package jp.co.telvezo.ore1.host.widget;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.optia.R;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconViewTest {
    /** A touch at the balloon's top left, where the icon sits in its own window, is not on the icon. */
    @Test
    public void touchOnBalloonLeavesIcon() {
        Application app = RuntimeEnvironment.getApplication();
        // Records whether the Runnable handed to the view has been run.
        final boolean[] resumed = { false };
        FloatingIconView view = new FloatingIconView(
                new FloatingViewManager((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)), app,
                new Runnable() {
                    public void run() {
                        resumed[0] = true;
                    }
                },
                new FloatingIconView.Params(R.layout.floating_icon, R.layout.floating_balloon,
                        R.id.image_view_icon, R.id.text_view_baloon));
        view.show();
        // Running the main looper carries out the work that show() posts, so the views exist
        // before the touch.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        ((View) getField(view, "mViewFloatingBalloon")).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(resumed[0]);
    }
}
