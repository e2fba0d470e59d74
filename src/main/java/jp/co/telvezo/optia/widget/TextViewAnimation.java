/*
 * Makes a TextView blink until it is told to stop. start() builds an animation set holding a
 * fade-in and a later fade-out, then starts a Handler loop that replays the set on the view every
 * 2000 ms. stop() clears isAttached and the view's animation. The next loop tick then sees the
 * cleared flag, ends the loop and clears isCalled, after which start() works again. setTextView
 * must be called before start(), because the loop uses the view directly.
 */
package jp.co.telvezo.optia.widget;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

public class TextViewAnimation {
    TextView textView;

    final int fTime = 2000;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates this object, and the ticks run on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isAttached == true) {
                textView.startAnimation(as);
                this.sendEmptyMessageDelayed(0, fTime);
            } else {
                // Clearing isCalled here, and not in stop(), means a start() made after stop() but
                // before this tick runs finds isCalled still true and does nothing.
                isCalled = false;
            }
        } // handleMessage end

    }; // Handler end

    AnimationSet as = new AnimationSet(false);
    boolean isAttached = false;
    boolean isCalled = false;

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void start() {
        // isCalled blocks a second call to start() from launching a second loop while one is
        // running.
        if (isCalled == false) {
            AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);

            aa.setInterpolator(new AccelerateInterpolator());
            aa.setDuration(1000);

            AlphaAnimation ba = new AlphaAnimation(1.0f, 0.1f);
            ba.setInterpolator(new AccelerateInterpolator());
            ba.setDuration(1000);
            // The fade-in covers 0 to 1000 ms and the fade-out covers 1000 to 2000 ms, which
            // matches the 2000 ms repeat interval.
            ba.setStartOffset(1000);

            as = new AnimationSet(false);
            as.setFillEnabled(true);
            as.setFillAfter(true);
            as.addAnimation(ba);
            as.addAnimation(aa);

            isAttached = true;
            isCalled = true;
            // A delay of 0 queues the first tick rather than running it now, so the first
            // animation starts on the handler's thread.
            handler.sendEmptyMessageDelayed(0, 0);
        }
    }

    public void stop() {
        isAttached = false;
        textView.clearAnimation();
    }
}
