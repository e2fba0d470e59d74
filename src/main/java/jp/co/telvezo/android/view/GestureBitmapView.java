/*
 * Shows one bitmap on a SurfaceView and lets the user pan, fling, pinch-zoom and double-tap
 * between fit and natural size. mBitmapRect is the whole bitmap as drawing source, and mViewRect
 * is where it lands on the surface. Every move or zoom edits mViewRect and mViewScale, then
 * doInvalidate redraws at once by locking the surface canvas on the calling thread. Surface
 * callbacks keep mSurfaceFrame current and derive the fit scale and pinch limits from it. Touches
 * pass through a GestureDetector and a ScaleGestureDetector, and animated fling and zoom run as
 * Runnables reposted on the view's message queue.
 */
package jp.co.telvezo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;

public class GestureBitmapView extends SurfaceView {

    /**
     * Called on each redraw while the surface canvas is locked, once before and once after the
     * bitmap is drawn, so the listener can paint under or over it on the same canvas.
     */
    public interface DrawListener {
        void onPreDraw(Canvas canvas);
        void onPostDraw(Canvas canvas);
    }

    /**
     * onTouch receives every touch event with a SimpleMotionEvent built from the current view rect
     * origin and scale; onFling receives each detected fling even when flinging is disabled. The
     * return values of both are ignored.
     */
    public interface OnScaledTouchListener {
        boolean onTouch(MotionEvent event, SimpleMotionEvent convertedEvent);
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    /**
     * Delay between animation frames for fling and zoom; each frame's position comes from
     * wall-clock time, so a late frame catches up rather than stretching the animation.
     */
    private static final long ANIMATION_INTERVAL_MILLIS = 1;
    private static final long DEFAULT_ZOOM_SPAN = 200;
    /**
     * Flings whose gesture, from down to release, took this long or longer are not animated.
     */
    private static final long MAX_FLING_SPAN_THRESHOLD = 500;
    private static final float MIN_SCROLL_THRESHOLD = 2.0f;

    private GestureDetector mGestureDetector;
    private SurfaceHolder mHolder = null;
    private ScaleGestureDetector mScaleGestureDetector;
    private Paint mPaint = null;

    /**
     * Size of the current surface in pixels; empty while no surface exists, which blocks drawing.
     */
    private final Rect mSurfaceFrame = new Rect();
    private Bitmap mBitmap = null;
    /**
     * Source rect covering the whole bitmap, empty when no bitmap is set.
     */
    private Rect mBitmapRect = new Rect();
    private boolean mScrollable = true;
    private boolean mFlingable = true;
    private boolean mZoomable = true;
    /**
     * Scale at which the whole bitmap fits the surface; pinch zoom is clamped between a quarter of
     * it and eight times it.
     */
    private float mScaleBase = 0f;
    private float mScaleMin = 0f;
    private float mScaleMax = 0f;
    /**
     * Ratio of the mViewRect size to the bitmap size.
     */
    private float mViewScale = 1f;
    /**
     * Destination of the bitmap in surface pixels; it may extend past the surface when zoomed in.
     */
    private Rect mViewRect = new Rect();
    private DrawListener mDrawListener = null;
    private OnScaledTouchListener mOnScaledTouchListener = null;
    private boolean mSmoothDrawEnabled = true;

    private final FlingTask mFlingTask = new FlingTask();
    private final ZoomTask mZoomTask = new ZoomTask();

    public GestureBitmapView(Context context) {
        super(context);
        init(context);
    }

    public GestureBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureBitmapView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In a layout editor preview no detectors or surface callback are set up, so only the
        // paint exists.
        if (!isInEditMode()) {
            mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
            mGestureDetector = new GestureDetector(context, mGestureListener);
            mHolder = getHolder();
            mHolder.addCallback(mSurfaceCallback);
            // A clickable view returns true from the base onTouchEvent for the down event, so it
            // keeps receiving the rest of each gesture.
            setClickable(true);
        }
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Filtering smooths the bitmap when drawn scaled; getPaint drops this paint when smooth
        // drawing is off.
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
    }

    public void setBitmap(Bitmap bitmap) {
        // Stopping the fling keeps leftover momentum from moving the new bitmap.
        mFlingTask.stop();
        mBitmap = bitmap;
        if (bitmap == null) {
            mBitmapRect.set(0, 0, 0, 0);
        } else {
            mBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        // Starts at natural size at the surface origin, then recomputes the fit scale and jumps to
        // it with a zero span. If zooming is disabled or the fit scale is already 1, the bitmap
        // stays at natural size at the origin.
        mViewScale = 1f;
        mViewRect.set(mBitmapRect);
        onSizeChange();
        zoomImpl(0, mScaleBase);
    }

    public void setScrollable(boolean enabled) {
        mScrollable = enabled;
    }

    public void setFlingable(boolean enabled) {
        mFlingable = enabled;
    }

    public void setMovable(boolean enabled) {
        setScrollable(enabled);
        setFlingable(enabled);
    }

    public void setZoomable(boolean enabled) {
        mZoomable = enabled;
    }

    public void setSmoothDrawEnabled(boolean enabled) {
        mSmoothDrawEnabled = enabled;
    }

    public void setDrawListener(DrawListener listener) {
        mDrawListener = listener;
    }

    public void setOnScaledTouchListener(OnScaledTouchListener listener) {
        mOnScaledTouchListener = listener;
    }

    /**
     * Jumps at once to natural size centred on the surface; unlike pinching it ignores the zoom
     * switch and the pinch limits.
     */
    public boolean setScaleToOriginal() {
        if (!isReady()) {
            return false;
        }

        setScaleImpl(1f);

        return true;
    }

    /**
     * Like setScaleToOriginal but to the fit scale, so the whole bitmap is visible and centred.
     */
    public boolean setScaleToFit() {
        if (!isReady()) {
            return false;
        }

        setScaleImpl(mScaleBase);

        return true;
    }

    /**
     * Jumps without animation to the scale getToggledScale picks; returns false when that equals
     * the current scale, which happens when the fit scale is 1 and the view is already at 1.
     */
    public boolean toggleScaleMode() {
        if (!isReady()) {
            return false;
        }

        float scale = getToggledScale();

        if (scale != mViewScale) {
            setScaleImpl(scale);
            return true;
        }

        return false;
    }

    /**
     * Animates over span milliseconds, or jumps when span is 0; returns false when not ready,
     * zooming is off, the scale is already 1 or span is negative.
     */
    public boolean zoomToOriginal(long span) {
        return zoomImpl(span, 1f);
    }

    public boolean zoomToFit(long span) {
        return zoomImpl(span, mScaleBase);
    }

    /**
     * Redraws synchronously on the calling thread rather than scheduling a later draw.
     */
    @Override
    public void invalidate() {
        doInvalidate();
    }

    public boolean getViewRect(Rect dst) {
        if (dst == null) {
            return false;
        }

        dst.set(mViewRect);

        return true;
    }

    /**
     * Maps a rect in bitmap pixels to surface pixels, truncated to ints. Example: view rect left
     * 100, scale 2, src left 10 and width 30 give dst left 120 and right 180.
     */
    public boolean getViewRect(Rect dst, Rect src) {
        if (dst == null) {
            return false;
        }

        if (src == null) {
            return getViewRect(dst);
        }

        float left = mViewRect.left + src.left * mViewScale;
        float top = mViewRect.top + src.top * mViewScale;
        float right = left + src.width() * mViewScale;
        float bottom = top + src.height() * mViewScale;

        dst.set((int)left, (int)top, (int)right, (int)bottom);

        return true;
    }

    private void onSizeChange() {
        updateScaleBase();
        doInvalidate();
    }

    /**
     * Skipped while the surface frame is empty. The canvas is posted in finally so the surface is
     * unlocked even if a listener throws.
     */
    private void doInvalidate() {
        if (!canDraw()) {
            return;
        }

        Canvas canvas = mHolder.lockCanvas();
        try {
            if (mDrawListener != null) {
                mDrawListener.onPreDraw(canvas);
            }

            // A recycled bitmap can no longer be drawn, so it is skipped while the listeners still
            // run.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                canvas.drawBitmap(mBitmap, mBitmapRect, mViewRect, getPaint());
            }

            if (mDrawListener != null) {
                mDrawListener.onPostDraw(canvas);
            }
        } finally {
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    private Paint getPaint() {
        // A null paint makes drawBitmap scale without filtering.
        return (mSmoothDrawEnabled? mPaint: null);
    }

    private boolean canDraw() {
        return (mSurfaceFrame != null && !mSurfaceFrame.isEmpty());
    }

    /**
     * Resizes the view rect to the given scale and centres it on the surface, discarding any pan.
     * Example: surface 1080x1920, bitmap 2000x1000 and scale 0.54 give a 1080x540 rect at left 0,
     * top 690.
     */
    private void setScaleImpl(float scale) {
        PointF scaled = getScaledBitmapSize(scale);
        float left = (mSurfaceFrame.width() - scaled.x) / 2;
        float top = (mSurfaceFrame.height() - scaled.y) / 2;
        float right = left + scaled.x;
        float bottom = top + scaled.y;

        mViewScale = scale;
        mViewRect.set((int)left, (int)top, (int)right, (int)bottom);
        doInvalidate();
    }

    private boolean zoomImpl(long span, float scale) {
        if (!isReady() || !canZoom()) {
            return false;
        }

        if (mViewScale == scale) {
            return false;
        }

        return mZoomTask.start(span, scale);
    }

    /**
     * At the fit scale, unless that is 1, it picks natural size; at any other scale it picks the
     * fit scale. Example with fit 0.54: 0.54 gives 1, while 1 or 2.3 give 0.54.
     */
    private float getToggledScale() {
        return (mViewScale == mScaleBase && mScaleBase != 1f? 1f: mScaleBase);
    }

    /**
     * Needs a bitmap set and a view rect with some size.
     */
    private boolean isReady() {
        return !mBitmapRect.isEmpty() && !mViewRect.isEmpty();
    }

    private void updateScaleBase() {
        // Without a bitmap the previous scales are kept.
        if (mBitmap != null) {
            mScaleBase = getScaleBase();
            // Example: a fit scale of 0.5 allows pinching from 0.125 to 4.
            mScaleMin = mScaleBase * 0.25f;
            mScaleMax = mScaleBase * 8f;
        }
    }

    /**
     * Applies one pinch step: the new scale is clamped, the rect is resized around its own centre,
     * then shifted. Example on a 1000 wide surface: rect 0 to 1000 at scale 1, factor 1.2 and
     * focus x 800 give a 1200 wide rect at -100, then dx 60 moves it to -160, so bitmap x 800
     * stays under the focus. Returns false when nothing changed, and the caller then skips the
     * redraw.
     */
    private boolean updateScale(float scaleFactor, float focusX, float focusY) {
        if (!isReady()) {
            return false;
        }

        if (!canZoom()) {
            return false;
        }

        float scale = getClippedScale(scaleFactor);
        if (scale == mViewScale) {
            return false;
        }

        PointF scaled = getScaledBitmapSize(scale);

        float dw = mViewRect.width() - scaled.x;
        float dh = mViewRect.height() - scaled.y;

        float left = mViewRect.left + (dw / 2f);
        float top = mViewRect.top + (dh / 2f);
        float right = left + scaled.x;
        float bottom = top + scaled.y;

        // dx and dy read the old centre, so they must be computed before mViewRect is replaced.
        // Resizing moved the point under the focus by (focus - centre) * (scaleFactor - 1); the
        // shift, through the clamping scroll, takes it back under the focus.
        float scaleGrowth = scaleFactor - 1f;
        float dx = ((focusX - mViewRect.centerX()) * scaleGrowth);
        float dy = ((focusY - mViewRect.centerY()) * scaleGrowth);

        mViewRect.set((int)left, (int)top, (int)right, (int)bottom);
        scrollViewRectByOffset(dx, dy);
        mViewScale = scale;

        return true;
    }

    private PointF getScaledBitmapSize(float scale) {
        return new PointF(mBitmapRect.width() * scale, mBitmapRect.height() * scale);
    }

    /**
     * Example: scale 3.9 times factor 1.1 with a maximum of 4 gives 4.
     */
    private float getClippedScale(float scaleFactor) {
        float scale = mViewScale * scaleFactor;

        if (scale > mScaleMax) {
            scale = mScaleMax;
        } else if (scale < mScaleMin) {
            scale = mScaleMin;
        }

        return scale;
    }

    /**
     * Picks the axis that limits the fit. Example: a 2000x1000 bitmap (ratio 2) on a 1080x1920
     * surface (ratio 0.5625) fits horizontally at 1080 / 2000 = 0.54. With an empty surface the
     * ratio is NaN, the comparison is false, and the vertical branch returns 0.
     */
    private float getScaleBase() {
        final float bitmapAspectRatio = getAspectRatio(mBitmapRect);
        final float surfaceFrameAspectRatio = getAspectRatio(mSurfaceFrame);
        if (bitmapAspectRatio > surfaceFrameAspectRatio) {
            // fit horizontal
            return (float)mSurfaceFrame.width() / (float)mBitmapRect.width();
        } else {
            // fit vertical
            return (float)mSurfaceFrame.height() / (float)mBitmapRect.height();
        }
    }

    private float getAspectRatio(Rect rect) {
        return (float)rect.width() / (float)rect.height();
    }

    private boolean canScroll(float dx, float dy) {
        if (!mScrollable) {
            return false;
        }

        if (Math.abs(dx) >= MIN_SCROLL_THRESHOLD) {
            return true;
        }

        if (Math.abs(dy) >= MIN_SCROLL_THRESHOLD) {
            return true;
        }

        return false;
    }

    private boolean canFling() {
        return mFlingable;
    }

    private boolean canZoom() {
        return mZoomable;
    }

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Only the frame is stored here; the redraw waits for surfaceChanged, which Android
            // calls at least once after creation.
            mSurfaceFrame.set(holder.getSurfaceFrame());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // An empty frame makes canDraw false, so redraws are skipped until a new surface
            // arrives.
            mSurfaceFrame.set(0, 0, 0, 0);
            onSizeChange();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mSurfaceFrame.set(holder.getSurfaceFrame());
            onSizeChange();
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true in every case makes the detector report each factor relative to the
            // previous callback, which updateScale multiplies into the current scale.
            if (updateScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY())) {
                doInvalidate();
            }
            return true;
        }
    };

    /**
     * Passes the raw event together with the current on-screen origin and scale of the bitmap.
     */
    private SimpleMotionEvent createSimpleMotionEvent(MotionEvent event) {
        final float offsetX = mViewRect.left;
        final float offsetY = mViewRect.top;

        return new SimpleMotionEvent(event, offsetX, offsetY, mViewScale);
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Animates over DEFAULT_ZOOM_SPAN to the toggled scale; nothing happens when zooming
            // is off.
            zoomImpl(DEFAULT_ZOOM_SPAN, getToggledScale());
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch halts any running fling.
            mFlingTask.stop();
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The listener hears the fling before the switch and span checks, so it is told even
            // when no fling animation follows.
            if (mOnScaledTouchListener != null) {
                mOnScaledTouchListener.onFling(e1, e2, velocityX, velocityY);
            }

            if (!canFling()) {
                return false;
            }

            // Time from the first down to the final event; FlingTask ignores spans of
            // MAX_FLING_SPAN_THRESHOLD or more.
            long span = (e2.getEventTime()-e1.getEventTime());
            mFlingTask.start(span, velocityX, velocityY);

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so positive
            // values move the content left or up.
            if (!canScroll(distanceX, distanceY)) {
                return false;
            }

            // Dragging cancels any fling or zoom animation so they do not fight over the view
            // rect.
            mFlingTask.stop();
            mZoomTask.stop();
            scrollViewRectByOffset(distanceX, distanceY);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector is fed only events the gesture detector reports unhandled; the
        // listener's callbacks return false or the SimpleOnGestureListener result, which is false.
        if (!mGestureDetector.onTouchEvent(event)) {
            mScaleGestureDetector.onTouchEvent(event);
        }

        if (mOnScaledTouchListener != null) {
            // The listener sees every event whatever the detectors did.
            mOnScaledTouchListener.onTouch(event, createSimpleMotionEvent(event));
        }

        return super.onTouchEvent(event);

    }

    // Moves the view rect by the given offset, clamped so the bitmap stays within the surface bounds
    private boolean scrollViewRectByOffset(int dx, int dy) {
        // When the rect is wider than the surface, its edges may not come inside it. Example:
        // surface right 1080, rect right 1100 and dx 50 would leave the right edge at 1050; out is
        // 30, so dx becomes 20 and the edge lands on 1080.
        if (mViewRect.width() > mSurfaceFrame.width()) {
            if (dx < 0) {
                int out = mSurfaceFrame.left - (mViewRect.left - dx);
                if (out < 0) {
                    dx -= out;
                }
            } else if (dx > 0) {
                int out = mSurfaceFrame.right - (mViewRect.right - dx);
                if (out > 0) {
                    dx -= out;
                }
            }
        } else {
            // When the rect is no wider than the surface, it stays inside instead. Example: left
            // 100 and dx 150 would put left at -50; out is 50, so dx becomes 100 and left lands on
            // 0.
            if (dx < 0) {
                int out = mSurfaceFrame.right - (mViewRect.right - dx);
                if (out < 0) {
                    dx -= out;
                }
            } else if (dx > 0) {
                int out = mSurfaceFrame.left - (mViewRect.left - dx);
                if (out > 0) {
                    dx -= out;
                }
            }
        }

        // The vertical checks mirror the horizontal ones with top and bottom.
        if (mViewRect.height() > mSurfaceFrame.height()) {
            if (dy < 0) {
                int out = mSurfaceFrame.top - (mViewRect.top - dy);
                if (out < 0) {
                    dy -= out;
                }
            } else if (dy > 0) {
                int out = mSurfaceFrame.bottom - (mViewRect.bottom - dy);
                if (out > 0) {
                    dy -= out;
                }
            }
        } else {
            if (dy < 0) {
                int out = mSurfaceFrame.bottom - (mViewRect.bottom - dy);
                if (out < 0) {
                    dy -= out;
                }
            } else if (dy > 0) {
                int out = mSurfaceFrame.top - (mViewRect.top - dy);
                if (out > 0) {
                    dy -= out;
                }
            }
        }

        if (dx == 0 && dy == 0) {
            return false;
        }

        // Negated because dx and dy follow the GestureDetector scroll distance sign.
        mViewRect.offset(-dx, -dy);
        doInvalidate();

        return true;
    }

    private boolean scrollViewRectByOffset(float dx, float dy) {
        // Casting truncates toward zero, so a 2.7 pixel step moves 2 pixels and one below 1 moves
        // nothing.
        return scrollViewRectByOffset((int)dx, (int)dy);
    }

    /**
     * Replays a fling as a sine ease-out: the rect travels a quarter of the velocity, in pixels,
     * over four times the gesture duration. Example: velocityX 2000 after a 100 ms gesture moves
     * up to 500 pixels over 400 ms, fastest at the start.
     */
    private class FlingTask implements Runnable {
        private long mSpan = 0;
        private float mVelocityX = 0f;
        private float mVelocityY = 0f;
        private long mTimeBegin = 0;
        private float mElapsed = 0f;

        public boolean start(long span, float velocityX, float velocityY) {
            if (span >= MAX_FLING_SPAN_THRESHOLD) {
                return false;
            }

            mSpan = 4 * span;
            mVelocityX = velocityX / 4;
            mVelocityY = velocityY / 4;
            mTimeBegin = System.currentTimeMillis();
            mElapsed = 0f;

            return post(this);
        }

        public void stop() {
            removeCallbacks(this);
        }

        @Override
        public void run() {
            long currentTimeMillis = System.currentTimeMillis();

            // mElapsed holds the previous frame's fraction, so each frame moves by the rise of the
            // sine curve between the two fractions.
            float elapsed = getElapsed(currentTimeMillis);

            double rate0 = Math.sin(Math.PI * mElapsed / 2d);
            double rate1 = Math.sin(Math.PI * elapsed / 2d);

            // Previous minus current matches the scroll distance sign, so after negation the rect
            // moves in the direction of the velocity.
            int dx = (int)(mVelocityX * rate0 - mVelocityX * rate1);
            int dy = (int)(mVelocityY * rate0 - mVelocityY * rate1);

            scrollViewRectByOffset(dx, dy);
            mElapsed = elapsed;

            // Reposts itself until the fraction reaches 1; stop removes any queued frame.
            if (elapsed < 1f) {
                postDelayed(this, ANIMATION_INTERVAL_MILLIS);
            }
        }

        /**
         * Fraction of the span passed, capped at 1; a span of 0 finishes on the first frame.
         */
        private float getElapsed(long currentTimeMillis) {
            long elapsed = currentTimeMillis - mTimeBegin;
            return ((elapsed >= mSpan) ? 1f : (float)elapsed / (float)mSpan);
        }
    }

    /**
     * Animates the scale from a start to an end value along a sine ease-out, recentring the bitmap
     * on each frame. Example: 0.54 to 1 over 200 ms is at 0.54 + 0.707 * 0.46 = 0.865 after 100
     * ms.
     */
    private class ZoomTask implements Runnable {
        private long mSpan = 0;
        private float mScaleBegin = 0f;
        private float mScaleEnd = 0f;
        private long mTimeBegin = 0;

        public boolean start(long span, float scaleBegin, float scaleEnd) {
            // A negative span is rejected, and 0 applies the end scale at once without posting.
            if (span < 0) {
                return false;
            } else if (span == 0) {
                setScaleImpl(scaleEnd);
                doInvalidate();
                return true;
            }

            mSpan = span;
            mScaleBegin = scaleBegin;
            mScaleEnd = scaleEnd;
            mTimeBegin = System.currentTimeMillis();

            return post(this);
        }

        /**
         * Starts from the current scale.
         */
        public boolean start(long span, float scale) {
            return start(span, mViewScale, scale);
        }

        public void stop() {
            removeCallbacks(this);
        }

        @Override
        public void run() {
            float elapsed = getElapsed(System.currentTimeMillis());

            float scaleDiff = mScaleEnd - mScaleBegin;
            // The sine rises fast then flattens, so the zoom slows toward its end and lands
            // exactly on mScaleEnd when the fraction is 1.
            float rate = (float)Math.sin(Math.PI * elapsed / 2.0);
            float scale = mScaleBegin + rate * scaleDiff;

            setScaleImpl(scale);
            doInvalidate();

            if (elapsed < 1f) {
                postDelayed(this, ANIMATION_INTERVAL_MILLIS);
            }
        }

        private float getElapsed(long currentTimeMillis) {
            long elapsed = currentTimeMillis - mTimeBegin;
            return ((elapsed >= mSpan) ? 1f : (float)elapsed / (float)mSpan);
        }
    }

}
