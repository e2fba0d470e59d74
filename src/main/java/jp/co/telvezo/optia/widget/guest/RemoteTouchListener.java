/*
 * Routes a view's touch events by the mode set through setMode. In adjust mode a gesture detector
 * turns them into stop, move, fling and fit-toggle calls, and events it does not handle go to a
 * scale detector for zoom. In input mode each event is converted with createOffsetEvent, checked
 * for a fling, and forwarded with any GestureInfo. Paint and point modes forward converted events
 * only for selected actions. mGestureInfo is shared between dispatchInputEvent and the input fling
 * callback, which the detector runs synchronously inside onTouchEvent.
 */
package jp.co.telvezo.optia.widget.guest;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;

/**
 *
 * 画面操作時のタッチイベントをIOnAdjustListenerに送信する
 *
 */
public class RemoteTouchListener implements ISupportMode, View.OnTouchListener {

    /**
     * Receives every result of this class; each forwarded event is first converted by
     * createOffsetEvent.
     */
    public interface IOnAdjustListener extends IOnRemoteEventListener {
        void onScale(float scale, float foocusX, float foocusY);
        void onMove(float distanceX, float distanceY);
        void onFling(long duration, float velocityX, float velocityY);
        void stopMove();
        void toggleFitScale();
        SimpleMotionEvent createOffsetEvent(MotionEvent e);
        GestureInfo releaseOffsetEvent(SimpleMotionEvent e);
    }

    //送り先クラス
    private final IOnAdjustListener mAdjustListener;

    /**
     * Only fed in adjust mode, and only events the gesture detector reports unhandled.
     */
    private final ScaleGestureDetector mAdjustScaleDetector;
    /**
     * MODE_NONE matches no case, so touches are not consumed until setMode is called.
     */
    private int mTouchMode = MODE_NONE;

    /**
     * Non-null only between a fling callback and the end of the same dispatchInputEvent call.
     */
    private GestureInfo mGestureInfo;

    /**
     * The listener fields below are initialised before this body runs, so the detectors get
     * non-null listeners.
     */
    public RemoteTouchListener(Context context, IOnAdjustListener listener) {
        mAdjustListener = listener;
        mAdjustScaleDetector = new ScaleGestureDetector(context, mAdjustScaleListener);
        mAdjustGestureDetector = new GestureDetector(context, mAdjustGestureListener);
        mInputGestureDetector = new GestureDetector(context, mInputGestureListener);
    }

    @Override
    public void setMode(int mode) {
        mTouchMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {

        // Returning true consumes the event so the view keeps getting the rest of the gesture.
        switch (mTouchMode) {
            case MODE_ADJUST: //調整
                //GestureDetectorで処理されなければScaleGestureDetectorに渡す
                if (!mAdjustGestureDetector.onTouchEvent(e)) {
                    // onDown returns the default false, so a DOWN not otherwise handled also
                    // reaches the scale detector.
                    return mAdjustScaleDetector.onTouchEvent(e);
                }
                return true;
            case MODE_INPUT: //入力
                dispatchInputEvent(e);
                return true;
            case MODE_PAINT: //ペイント
                dispatchPaintEvent(e);
                return true;
            case MODE_POINT: //ポイント
                dispatchPointEvent(e);
                return true;
            default:
                break;
        }
        return false;
    }

    private void dispatchInputEvent(MotionEvent e) {

        //タッチ位置の変換
        SimpleMotionEvent simple = mAdjustListener.createOffsetEvent(e);

        //追加で処理があるか解析
        mGestureInfo = null;
        // Cleared just before, so only a fling detected on this event is passed on.
        mInputGestureDetector.onTouchEvent(e);
        if (mGestureInfo != null) {
            //位置の基準座標をフリックからとりなおす
            mGestureInfo.adjustOffset(simple);
        }
        // GestureInfo is null for every event that completes no fling.
        mAdjustListener.onInputEvent(simple, mGestureInfo);
    }

    private void dispatchPaintEvent(MotionEvent e) {

        // getAction keeps pointer-index bits, so CANCEL and multi-touch pointer events are
        // dropped.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                mAdjustListener.onPaintEvent(mAdjustListener.createOffsetEvent(e));
                break;
            default:
                break;
        }

    }

    private void dispatchPointEvent(MotionEvent e) {

        // UP is not forwarded, so the last marker stays where the finger last moved.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mAdjustListener.onPointEvent(mAdjustListener.createOffsetEvent(e));
                break;
            default:
                break;
        }
    }

    private ScaleGestureDetector.SimpleOnScaleGestureListener mAdjustScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, not to the gesture start.
            mAdjustListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    };

    private final GestureDetector mAdjustGestureDetector;
    private GestureDetector.SimpleOnGestureListener mAdjustGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            mAdjustListener.stopMove();
            // Returns the default false, leaving DOWN unconsumed by this listener.
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mAdjustListener.toggleFitScale();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Distances are previous minus current position, so dragging right gives a negative
            // distanceX.
            mAdjustListener.onMove(distanceX, distanceY);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Time in milliseconds from the gesture's DOWN to the UP that ended the fling.
            long difTime = e2.getEventTime() - e1.getEventTime();
            mAdjustListener.onFling(difTime, velocityX, velocityY);
            return true;
        }
    };

    private final GestureDetector mInputGestureDetector;
    /**
     * Only flings produce GestureInfo here; other input gestures forward a null.
     */
    private GestureDetector.SimpleOnGestureListener mInputGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            //フリック
            mGestureInfo = new GestureInfo(GestureInfo.TYPE_FLING, e1, e2);
            return true;
        }
    };
}
