/*
 * Draws touch feedback and fling-gesture marks on an overlay. Callers queue raw motion events
 * through drawInputPreview or recognized gestures through drawInputGesture, under a lock.
 * onDrawerDraw drains that queue one request per frame and advances every live animation by
 * wall-clock time. Each pointer id owns a MotionAnimation with separate down, move and up phases,
 * and at most one FlingAnimation exists at a time. Each frame clears the canvas, redraws all
 * animations, calls doDraw and drops finished animations; the loop ends when the queue is empty
 * and nothing is animating, or when a forced stop arrives, and then clears the overlay once more.
 */
package jp.co.telvezo.optia.widget.guest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.LinkedList;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;
import jp.co.telvezo.optia.R;

public class MouseGestureDrawer extends AbstractOverlayDrawer {
    private final Object mLockRequests = new Object();
    /**
     * Pending requests in arrival order; every add, poll and clear on this list happens while
     * holding mLockRequests.
     */
    private LinkedList<Request> mRequests = new LinkedList<Request>();

    /**
     * Keyed by the pointer id from the motion event, so each finger's feedback is created, updated
     * and removed independently.
     */
    private SparseArray<MotionAnimation> mMotionDrawers = new SparseArray<MotionAnimation>();
    /**
     * Null whenever no fling is animating; a new fling request replaces the current one.
     */
    private FlingAnimation mFlingDrawer = null;

    //DOWN,ACTION_DOWN
    private final long DOWN_DURATION;
    /**
     * These values are read once from resources in the constructor. Durations are used as
     * milliseconds, since the animations step by differences of System.currentTimeMillis.
     */
    private final float DOWN_START_RADIUS;
    private final float DOWN_END_RADIUS;
    private final int DOWN_START_ALPHA;
    private final int DOWN_END_ALPHA;
    private final int DOWN_COLOR;
    //UP,ACTION_UP
    private final long UP_DURATION;
    private final float UP_START_RADIUS;
    private final float UP_END_RADIUS;
    private final int UP_START_ALPHA;
    private final int UP_END_ALPHA;
    private final int UP_COLOR;
    //M,ACTION_MOVE
    private final long MOVE_DURATION;
    private final float MOVE_MIN_RADIUS;
    private final float MOVE_MAX_RADIUS;
    /**
     * Number of shrink-and-grow cycles the move ring runs after the latest move; each cycle takes
     * two MOVE_DURATION spans.
     */
    private final int MOVE_BLINK_CNT;
    private final int MOVE_COLOR;

    public MouseGestureDrawer(Context context, IOverlayOwner owner) {
        super(context, owner);

        Resources res = context.getResources();

        //DOWN,ACTION_DOWN
        DOWN_DURATION = res.getInteger(R.integer.down_duration);
        // Radii come from integer resources and are widened to float so that the per-millisecond
        // steps can be fractional.
        DOWN_START_RADIUS = res.getInteger(R.integer.down_start_radius);
        DOWN_END_RADIUS = res.getInteger(R.integer.down_end_radius);
        DOWN_START_ALPHA = res.getInteger(R.integer.down_start_alpha);
        DOWN_END_ALPHA = res .getInteger(R.integer.down_end_alpha);
        DOWN_COLOR = res.getColor(R.color.down_color);
        //UP,ACTION_UP
        UP_DURATION = res.getInteger(R.integer.up_duration);
        UP_START_RADIUS = res.getInteger(R.integer.up_start_radius);
        UP_END_RADIUS = res.getInteger(R.integer.up_end_radius);
        UP_START_ALPHA = res.getInteger(R.integer.up_start_alpha);
        UP_END_ALPHA = res .getInteger(R.integer.up_end_alpha);
        UP_COLOR = res.getColor(R.color.up_color);
        //MOVE,ACTION_MOVE
        MOVE_DURATION = res.getInteger(R.integer.move_duration);
        MOVE_MIN_RADIUS = res.getInteger(R.integer.move_min_radius);
        MOVE_MAX_RADIUS = res.getInteger(R.integer.move_max_radius);
        MOVE_BLINK_CNT = res.getInteger(R.integer.move_blink_cnt);
        MOVE_COLOR = res.getColor(R.color.move_color);
    }

    /**
     * The multiple flag decides whether secondary-pointer down and up events get any feedback; the
     * request is queued before draw() is called.
     */
    public void drawInputPreview(SimpleMotionEvent event, boolean isMultiple) {
        MotionEventInfo eventInfo = new MotionEventInfo();
        eventInfo.mIsMultiple = isMultiple;
        eventInfo.mMotionEvent = event;

        synchronized (mLockRequests) {
            mRequests.add(new Request(eventInfo));
        }

        draw();
    }

    /**
     * Gestures share the queue with motion events, so both kinds are handled strictly in the order
     * they were submitted.
     */
    public void drawInputGesture(GestureInfo gestureInfo) {
        synchronized (mLockRequests) {
            mRequests.add(new Request(gestureInfo));
        }

        draw();
    }

    @Override
    public void stop() {
        super.stop();

        // Pending requests are discarded so that a later draw pass does not replay stale input.
        synchronized(mLockRequests){
            mRequests.clear();
        }
    }

    @Override
    public void stopForced() {
        // The flag is raised before the queue is cleared and before the base class stops, so a
        // running onDrawerDraw loop breaks at its next check instead of taking more work.
        mStopRequest = true;
        synchronized(mLockRequests){
            mRequests.clear();
        }
        super.stopForced();
    }

    @Override
    void onDrawerDraw() {
        // Reset on entry so that a stop from an earlier pass does not cancel this one; only a
        // stopForced arriving during this pass ends it early.
        mStopRequest = false;

        // Starts false, so on entry the loop runs only if a request is already waiting.
        boolean isDrawContinue = false;

        while( true ) {
            Request req = getRequest();

            // Leaves only when the queue is empty and no animation was still alive after the
            // previous frame.
            if( (req != null || isDrawContinue) == false ) {
                break;
            }

            if( mStopRequest ) {
                break;
            }

            // At most one request is consumed per frame; others wait for later iterations while
            // the animations keep advancing.
            if( req != null ) {
                if (req.isEvent()) {
                    SimpleMotionEvent event = req.mEventInfo.mMotionEvent;
                    boolean isMultiple = req.mEventInfo.mIsMultiple;
                    int actionState = event.getActionMasked();
                    switch (actionState) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN: {
                            // A secondary-pointer down reads its coordinates at the action index
                            // and is ignored entirely when not in multiple mode; a primary down
                            // always uses pointer index 0. A repeated pointer id replaces the
                            // earlier animation.
                            if (actionState == MotionEvent.ACTION_POINTER_DOWN) {
                                if( isMultiple == false ) {
                                    break;
                                }

                                int pointerIndex = event.getActionIndex();
                                MotionAnimation motionDrawer = new MotionAnimation(actionState,
                                        event.getX(pointerIndex), event.getY(pointerIndex));
                                mMotionDrawers.put(event.getPointerId(pointerIndex), motionDrawer);
                            } else {
                                MotionAnimation motionDrawer = new MotionAnimation(actionState,
                                        event.getX(), event.getY());
                                mMotionDrawers.put(event.getPointerId(0), motionDrawer);
                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP: {
                            // An up only updates an animation that already exists for that pointer
                            // id; an up for an unknown id draws nothing.
                            if (actionState == MotionEvent.ACTION_POINTER_UP) {
                                if( isMultiple == false ) {
                                    break;
                                }

                                int pointerIndex = event.getActionIndex();
                                MotionAnimation motionDrawer = mMotionDrawers.get(event.getPointerId(pointerIndex));
                                if (motionDrawer != null) {
                                    motionDrawer.update(actionState, event.getX(pointerIndex), event.getY(pointerIndex));
                                }
                            } else {
                                MotionAnimation motionDrawer = mMotionDrawers.get(event.getPointerId(0));
                                if (motionDrawer != null) {
                                    motionDrawer.update(actionState, event.getX(), event.getY());
                                }
                            }
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            // Every pointer in the move event is visited. A pointer with no
                            // animation, such as one whose secondary down was ignored or whose
                            // animation had already ended, gets a new one that starts in the move
                            // phase.
                            for( int i = 0; i < event.getPointerCount(); ++i ) {
                                MotionAnimation motionDrawer = mMotionDrawers.get(event.getPointerId(i));
                                if( motionDrawer != null ) {
                                    motionDrawer.update(actionState, event.getX(i), event.getY(i));
                                } else {
                                    motionDrawer = new MotionAnimation(actionState, event.getX(i), event.getY(i));
                                    mMotionDrawers.put(event.getPointerId(i), motionDrawer);
                                }
                            }
                        }
                        break;
                    }
                } else {
                    GestureInfo gestueInfo = req.mGestureInfo;
                    // Only TYPE_FLING produces a drawing; other gesture types are consumed without
                    // effect.
                    switch( gestueInfo.mType ) {
                        case GestureInfo.TYPE_FLING:
                            mFlingDrawer = new FlingAnimation(req.mGestureInfo);
                            break;
                    }
                }
            }

            // アニメーションの進行
            for (int i = 0; i < mMotionDrawers.size(); ++i) {
                mMotionDrawers.valueAt(i).progress();
            }

            if( mFlingDrawer != null ) {
                mFlingDrawer.progress();
            }

            // 描画
            Canvas canvas = getCanvas();
            // When no canvas is available the drawing is skipped for this frame, but the
            // animations have still advanced and doDraw is still called.
            if (canvas != null) {
                // CLEAR mode wipes the previous frame to full transparency instead of blending
                // over it.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                for (int i = 0; i < mMotionDrawers.size(); ++i) {
                    mMotionDrawers.valueAt(i).draw(canvas);
                }

                if (mFlingDrawer != null) {
                    mFlingDrawer.draw(canvas);
                }
            }

            doDraw();

            // 終了したアニメーションを削除
            for (int i = 0; i < mMotionDrawers.size(); ) {
                MotionAnimation motionDrawer = mMotionDrawers.valueAt(i);
                if( motionDrawer.end() == true ) {
                    mMotionDrawers.removeAt(i);
                } else {
                    ++i;
                }
            }

            if( mFlingDrawer != null && mFlingDrawer.end() == true ) {
                mFlingDrawer = null;
            }

            // Decides whether the loop keeps running once the queue is empty.
            isDrawContinue = mMotionDrawers.size()>0 || mFlingDrawer != null;
        }

        // Clear the overlay when drawing finishes or is stopped
        Canvas canvas = getCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        doDraw();
    }

    /**
     * Takes the head of the queue under the lock; poll returns null when the queue is empty.
     */
    private Request getRequest() {
        Request ans = null;
        synchronized (mLockRequests) {
            ans = mRequests.poll();
        }
        return ans;
    }

    /**
     * Per-frame contract shared by both animations: progress advances the state by elapsed time,
     * draw renders the current state, and end reports when the drawer may drop it.
     */
    private interface IGestureAnimation {
        public void progress();
        public void draw(Canvas canvas);
        public boolean end();
    }

    /**
     * Draws a half circle at the gesture's first point plus a bezier bulge whose tip stretches
     * outward, springs back and then fades. MODE_INIT moves the tip points B, C and D toward their
     * end positions over DURATION, MODE_REVERSE moves them back over another DURATION, and
     * MODE_FADEOUT lowers alpha over OUT_DURATION before end() turns true.
     */
    private class FlingAnimation implements IGestureAnimation {
        //定数
        private static final int START_ALPHA = 255;
        private static final int END_ALPHA = 0;
        private static final long DURATION = 300;
        private static final long OUT_DURATION = 300;
        /**
         * Alpha change per millisecond during fade-out: (0 - 255) / 300 = -0.85.
         */
        private static final float DIF_ALPHA = (END_ALPHA - START_ALPHA) / (float)DURATION;
        private static final int MODE_INIT = 0;
        private static final int MODE_REVERSE = 1;
        private static final int MODE_FADEOUT = 2;

        //アニメーション用
        private static final float RADIUS = 40.0f;

        //メンバ
        private final Paint mPaint = new Paint();
        private Path mPath;

        private final int COLOR = 0x81BCCA;
        private int mAlpha = START_ALPHA;
        private int mMode = MODE_INIT;

        private boolean mEnd = false;

        //移動用座標
        private final RectF CIRCLE_RECT;
        private final float START_ANGLE;
        private final PointF START_POINT;
        private final PointF END_POINT;

        private final PointF POINTA;
        private PointF mPointB;
        private PointF mPointC;
        private PointF mPointD;
        private final PointF POINTE;

        /**
         * Positions the tip points reach at the end of MODE_INIT.
         */
        private final PointF POINTC_END;
        private final PointF POINTB_END;
        private final PointF POINTD_END;

        /**
         * Per-millisecond offsets for B, C and D; they are negated for MODE_REVERSE and zeroed for
         * the fade-out.
         */
        private float DIFB_X;
        private float DIFB_Y;
        private float DIFC_X;
        private float DIFC_Y;
        private float DIFD_X;
        private float DIFD_Y;

        //時間
        private long mStartTime;
        private long mPreTime;
        private long mEndTime;

        //定数
        private static final float STRECH_SCALE = 2.2f;

        public FlingAnimation(GestureInfo gesture) {
            // Alpha is set after setColor because setColor replaces the alpha channel as well.
            mPaint.setColor(COLOR);
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setAlpha(mAlpha);

            //描画用の座標を計算

            CIRCLE_RECT = new RectF(gesture.mP1.x - RADIUS,
                                    gesture.mP1.y - RADIUS,
                                    gesture.mP1.x + RADIUS,
                                    gesture.mP1.y + RADIUS);
            // Arc start angle: the gesture's mDegree plus 90; draw sweeps 180 degrees from here.
            START_ANGLE = (float) gesture.mDegree + 90;
            START_POINT = gesture.getPointFromP1(90, RADIUS, true);
            END_POINT = gesture.getPointFromP1(-90, RADIUS, true);

            final double ANGLE_A = 60;
            final double ANGLE_B = 30;
            final double ANGLE_C = 0;
            final double ANGLE_D = -ANGLE_B;
            final double ANGLE_E = -ANGLE_A;
            // Outer control points use a radius enlarged by 1 / cos(15°): 40 / 0.9659 ≈ 41.41.
            // Only C sits at RADIUS itself.
            final float RADIUS_A = RADIUS / (float) Math.cos(Math.toRadians(120D / 8D));
            POINTA = gesture.getPointFromP1(ANGLE_A, RADIUS_A, true);
            mPointB = gesture.getPointFromP1(ANGLE_B, RADIUS_A, true);
            mPointC = gesture.getPointFromP1(ANGLE_C, RADIUS, true);
            mPointD = gesture.getPointFromP1(ANGLE_D, RADIUS_A, true);
            POINTE = gesture.getPointFromP1(ANGLE_E, RADIUS_A, true);

            // The tip C stretches to RADIUS * STRECH_SCALE = 40 * 2.2 = 88 at angle 0.
            POINTC_END = gesture.getPointFromP1(0., (RADIUS * STRECH_SCALE), true);

            final float DIF_MOVE_C_X = POINTC_END.x - mPointC.x;
            final float DIF_MOVE_C_Y = POINTC_END.y - mPointC.y;

            // B and D get the same displacement as C, so the three tip points shift together.
            POINTB_END = new PointF((mPointB.x + DIF_MOVE_C_X), (mPointB.y + DIF_MOVE_C_Y));
            POINTD_END = new PointF((mPointD.x + DIF_MOVE_C_X), (mPointD.y + DIF_MOVE_C_Y));

            //差分の計算
            DIFB_X = (POINTB_END.x - mPointB.x) / (float)DURATION;
            DIFB_Y = (POINTB_END.y - mPointB.y) / (float)DURATION;
            DIFC_X = (POINTC_END.x - mPointC.x) / (float)DURATION;
            DIFC_Y = (POINTC_END.y - mPointC.y) / (float)DURATION;
            DIFD_X = (POINTD_END.x - mPointD.x) / (float)DURATION;
            DIFD_Y = (POINTD_END.y - mPointD.y) / (float)DURATION;

            //時間
            mStartTime = System.currentTimeMillis();
            mPreTime = mStartTime;
            mEndTime = mStartTime + DURATION;
        }

        public void progress() {
            final long NOW_TIME = System.currentTimeMillis();

            // After a span's end time passes, only the time left from the previous step up to
            // mEndTime is applied, so the points are not stepped past the span's end before the
            // direction changes.
            if( NOW_TIME > mEndTime ) {
                final long DIF_TIME = mEndTime - mPreTime;

                switch( mMode ) {
                    case MODE_INIT:
                        updatePath(DIF_TIME);

                        //計算しなおし
                        DIFB_X = -DIFB_X;
                        DIFB_Y = -DIFB_Y;
                        DIFC_X = -DIFC_X;
                        DIFC_Y = -DIFC_Y;
                        DIFD_X = -DIFD_X;
                        DIFD_Y = -DIFD_Y;

                        // The next span is timed from now, not from the previous end time.
                        mEndTime = NOW_TIME + DURATION;
                        mMode = MODE_REVERSE;
                        break;
                    case MODE_REVERSE:
                        updatePath(DIF_TIME);

                        //計算しなおし
                        DIFB_X = 0;
                        DIFB_Y = 0;
                        DIFC_X = 0;
                        DIFC_Y = 0;
                        DIFD_X = 0;
                        DIFD_Y = 0;

                        mEndTime = NOW_TIME + OUT_DURATION;
                        mMode = MODE_FADEOUT;
                        break;
                    case MODE_FADEOUT:
                        // Fade-out is over: alpha is forced to 0 and end() now reports true.
                        mPaint.setAlpha(0);
                        mEnd = true;
                        break;
                }
            } else {
                // Within a span each step uses the time since the previous progress call.
                final long DIF_TIME = NOW_TIME - mPreTime;

                if( mMode == MODE_FADEOUT ) {
                    updateAlpha(DIF_TIME);
                } else {
                    updatePath(DIF_TIME);
                }
            }

            // mPreTime is read again after the update instead of reusing NOW_TIME.
            mPreTime = System.currentTimeMillis();
        }

        public void draw(Canvas canvas) {
            // The 180-degree arc is drawn without lines to the center; the path runs from
            // START_POINT through the tip to END_POINT.
            canvas.drawArc(CIRCLE_RECT, START_ANGLE, 180 , false, mPaint);
            canvas.drawPath(mPath, mPaint);
        }

        public boolean end() {
            return mEnd;
        }

        private void updatePath(long difTime) {
            mPointB.offset( (DIFB_X * difTime), (DIFB_Y * difTime) );
            mPointC.offset( (DIFC_X * difTime), (DIFC_Y * difTime) );
            mPointD.offset( (DIFD_X * difTime), (DIFD_Y * difTime) );

            // The path is rebuilt from scratch on each step; A, E and both end points stay fixed,
            // only B, C and D move.
            mPath = new Path();
            mPath.moveTo(START_POINT.x, START_POINT.y);
            mPath.cubicTo(POINTA.x, POINTA.y, mPointB.x, mPointB.y, mPointC.x, mPointC.y);
            mPath.cubicTo(mPointD.x, mPointD.y, POINTE.x, POINTE.y, END_POINT.x, END_POINT.y);
        }

        private void updateAlpha(long difTime) {
            // The compound assignment truncates to int: with mAlpha 255 and difTime 16, 255 +
            // (-13.6) = 241.4 gives 241.
            mAlpha += (DIF_ALPHA * difTime);
            mPaint.setAlpha(mAlpha);
        }
    }

    /**
     * Feedback for one pointer, made of three phases: down (two concentric circles), move (a
     * pulsing circle) and up (one circle). Each phase has its own center, radius, alpha, paint and
     * timing. A phase counts as started once its start time is non-zero and as live until its end
     * flag is set, so phases can overlap, for example a down ripple still shrinking while the move
     * ring pulses.
     */
    private class MotionAnimation implements IGestureAnimation {
        //DOWN,ACTION_DOWN
        private final Paint mDownPaint = new Paint();
        private float mDownRadius;
        private float mDownDifRadius;
        private int mDownAlpha;
        private float mDownDifAlpha;
        private PointF mDownCenter;
        private long mDownStartTime;
        private long mDownEndTime;
        private boolean mDownEnd;
        //UP,ACTION_UP
        private final Paint mUpPaint = new Paint();
        private float mUpRadius;
        private float mUpDifRadius;
        private int mUpAlpha;
        private float mUpDifAlpha;
        private PointF mUpCenter;
        private long mUpStartTime;
        private long mUpEndTime;
        private boolean mUpEnd;
        //M,ACTION_MOVE
        private final Paint mMovePaint = new Paint();
        private float mMoveRadius;
        private float mMoveDifRadius;
        private int mMoveAlpha;
        private float mMoveDifAlpha;
        private PointF mMoveCenter;
        private long mMoveStartTime;
        private long mMoveEndTime;
        private boolean mMoveEnd;
        //共通
        private long mPreTime;
        /**
         * Action last passed to setActionState; update compares against it to decide between
         * restarting a phase and moving it.
         */
        private int mActionState;

        public MotionAnimation(int actionState, float x, float y) {
            setActionState(actionState, x, y);
        }

        public void update(int actionState, float x, float y) {
            // A different action starts or restarts that action's phase; a repeat of the same
            // action only moves its center.
            if( mActionState != actionState ) {
                setActionState(actionState, x, y);
                return;
            }

            switch ( actionState ) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mDownCenter = new PointF(x, y);
                }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    mUpCenter = new PointF(x, y);
                }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    mMoveCenter = new PointF(x, y);
                    // Each move pushes the end time out again, so the ring keeps blinking while
                    // the pointer moves and stops MOVE_BLINK_CNT cycles after the last move.
                    mMoveEndTime = System.currentTimeMillis() + (MOVE_DURATION * (MOVE_BLINK_CNT << 1));
                }
                    break;
            }
        }

        public void progress() {
            final long NOW_TIME = System.currentTimeMillis();
            final long DIF_TIME = NOW_TIME - mPreTime;

            // Down steps linearly per millisecond until its end time passes, then takes the exact
            // end radius and alpha.
            if( onDown() ) {
                if( NOW_TIME > mDownEndTime ) {
                    mDownEnd = true;
                    mDownRadius = DOWN_END_RADIUS;
                    mDownAlpha = DOWN_END_ALPHA;
                } else {
                    mDownRadius += (mDownDifRadius * DIF_TIME);
                    // The int alpha is truncated on each step: alpha 200 with a step of -2.5
                    // becomes 197, not 197.5.
                    mDownAlpha += (mDownDifAlpha * DIF_TIME);
                }
                mDownPaint.setAlpha(mDownAlpha);
            }

            if( onMove() ) {
                if( NOW_TIME > mMoveEndTime ) {
                    // The radius is still updated in this call; the phase stops drawing because
                    // onMove turns false.
                    mMoveEnd = true;
                }

                // The radius bounces between the bounds by reversing the step at either one.
                // Example: max 30, min 10, duration 200 gives a step of -0.1 per ms, which reaches
                // 10 after 200 ms and then grows back.
                mMoveRadius += (mMoveDifRadius * DIF_TIME);

                if( mMoveRadius <= MOVE_MIN_RADIUS ) {
                    mMoveRadius = MOVE_MIN_RADIUS;
                    mMoveDifRadius = -mMoveDifRadius;
                } else if( mMoveRadius >= MOVE_MAX_RADIUS ) {
                    mMoveRadius = MOVE_MAX_RADIUS;
                    mMoveDifRadius = -mMoveDifRadius;
                }
            }

            if( onUp() ) {
                if( NOW_TIME > mUpEndTime ) {
                    mUpEnd = true;
                    mUpRadius = UP_END_RADIUS;
                    mUpAlpha = UP_END_ALPHA;
                } else {
                    mUpRadius += (mUpDifRadius * DIF_TIME);
                    mUpAlpha += (mUpDifAlpha * DIF_TIME);
                    // Keeps alpha from passing UP_END_ALPHA while the step is negative.
                    if( mUpAlpha < UP_END_ALPHA ) {
                        mUpAlpha = UP_END_ALPHA;
                    }
                }
                mUpPaint.setAlpha(mUpAlpha);
            }

            mPreTime = System.currentTimeMillis();
        }

        public void draw(Canvas canvas) {
            if( onDown() ) {
                float rad;
                // Radii are multiplied by the canvas scale; the centers are used as given.
                rad = mDownRadius*getCanvasScale();
                canvas.drawCircle(mDownCenter.x, mDownCenter.y, rad, mDownPaint);
                canvas.drawCircle(mDownCenter.x, mDownCenter.y, (float) (rad*0.7), mDownPaint);
            }

            if( onMove() ) {
                float rad;
                rad = mMoveRadius*getCanvasScale();
                canvas.drawCircle(mMoveCenter.x, mMoveCenter.y, rad, mMovePaint);
            }

            if( onUp() ) {
                float rad;
                rad = mUpRadius*getCanvasScale();
                canvas.drawCircle(mUpCenter.x, mUpCenter.y, rad, mUpPaint);
            }
        }

        public boolean end() {
            boolean ans = true;
            // Every started phase must have ended; a phase that never started is ignored, so an
            // animation with no started phase reports ended at once.
            if( mDownStartTime != 0 ) {
                ans = ans & mDownEnd;
            }
            if( mMoveStartTime != 0 ) {
                ans = ans & mMoveEnd;
            }
            if( mUpStartTime != 0 ) {
                ans = ans & mUpEnd;
            }
            return ans;
        }

        private void setActionState(int actionState, float x, float y) {
            // Resetting mPreTime means the next progress step, for all phases, is measured from
            // now.
            mPreTime = System.currentTimeMillis();

            switch ( actionState ) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mDownCenter = new PointF(x, y);
                    mDownRadius = DOWN_START_RADIUS;
                    mDownAlpha = DOWN_START_ALPHA;
                    // Example: radius 10 to 50 over 200 ms gives a step of 0.2 px per ms.
                    mDownDifRadius = (DOWN_END_RADIUS - DOWN_START_RADIUS) / DOWN_DURATION;
                    mDownDifAlpha = (DOWN_END_ALPHA - DOWN_START_ALPHA) / (float) DOWN_DURATION;
                    mDownPaint.setColor(DOWN_COLOR);
                    mDownPaint.setAlpha(mDownAlpha);
                    mDownPaint.setAntiAlias(true);
                    mDownStartTime = mPreTime;
                    mDownEndTime = mDownStartTime + DOWN_DURATION;
                }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    // An up ends the move blink at once, leaving only the rest of the down ripple
                    // and the new up ripple.
                    mMoveEnd = true;
                    mUpCenter = new PointF(x, y);
                    mUpRadius = UP_START_RADIUS;
                    mUpAlpha = UP_START_ALPHA;
                    mUpDifRadius = (UP_END_RADIUS - UP_START_RADIUS) / UP_DURATION;
                    mUpDifAlpha = (UP_END_ALPHA - UP_START_ALPHA) / (float) UP_DURATION;
                    mUpPaint.setColor(UP_COLOR);
                    mUpPaint.setAlpha(mUpAlpha);
                    mUpPaint.setAntiAlias(true);
                    mUpStartTime = mPreTime;
                    mUpEndTime = mUpStartTime + UP_DURATION;
                }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    mMoveCenter = new PointF(x, y);
                    // The move ring starts at its largest size and shrinks first.
                    mMoveRadius = MOVE_MAX_RADIUS;
                    mMoveDifRadius = (MOVE_MIN_RADIUS - MOVE_MAX_RADIUS) / MOVE_DURATION;
                    mMovePaint.setColor(MOVE_COLOR);
                    mMovePaint.setAntiAlias(true);
                    mMoveStartTime = mPreTime;
                    // Example: duration 150 and blink count 3 give 150 * (3 << 1) = 900 ms.
                    mMoveEndTime = mMoveStartTime + (MOVE_DURATION * (MOVE_BLINK_CNT << 1));
                }
                    break;
            }

            mActionState = actionState;
        }

        /**
         * True while the down phase has started and not yet finished; the move and up checks below
         * follow the same rule.
         */
        private boolean onDown() {
            return mDownStartTime != 0 && mDownEnd == false;
        }

        private boolean onMove() {
            return mMoveStartTime != 0 && mMoveEnd == false;
        }

        private boolean onUp() {
            return mUpStartTime != 0 && mUpEnd == false;
        }

    }

    /**
     * Exactly one of the two payloads is set, depending on which constructor built it.
     */
    private static class Request {
        private final MotionEventInfo mEventInfo;
        private final GestureInfo mGestureInfo;

        public Request(MotionEventInfo eventInfo) {
            mEventInfo = eventInfo;
            mGestureInfo = null;
        }

        public Request(GestureInfo gesture) {
            mEventInfo = null;
            mGestureInfo = gesture;
        }

        public boolean isEvent() {
            // True for motion-event requests, since only gesture requests carry gesture info.
            return (mGestureInfo==null);
        }
    }

    private static class MotionEventInfo {
        /**
         * When false, secondary-pointer down and up events are ignored by onDrawerDraw.
         */
        private boolean mIsMultiple;
        private SimpleMotionEvent mMotionEvent;
    }
}
