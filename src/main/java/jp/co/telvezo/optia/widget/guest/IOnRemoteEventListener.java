/*
 * Callback contract for paint, input and point events delivered as SimpleMotionEvents, where input
 * events also carry a GestureInfo.
 */
package jp.co.telvezo.optia.widget.guest;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;

public interface IOnRemoteEventListener {
    public void onPaintEvent(SimpleMotionEvent event);
    public void onInputEvent(SimpleMotionEvent event, GestureInfo gestureInfo);
    public void onPointEvent(SimpleMotionEvent event);
}
