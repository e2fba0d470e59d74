/*
 * Shows a remote-desktop bitmap that can be zoomed and panned, stacking two surfaces: one draws
 * the bitmap scaled from mBaseRect (bitmap pixels) into mCurrentRect (view pixels), and a
 * transparent one on top draws gesture, paint and point previews. RemoteTouchListener calls back
 * into onMove, onFling, onScale and toggleFitScale to change mCurrentScale and mCurrentRect, and
 * each change ends in a redraw of the base layer. Touch events are turned into offset events that
 * stay in a pending map until a send-result callback such as onSendInputEvent releases them. Those
 * callbacks draw a preview on the overlay only when the send succeeded and the matching mode is
 * active. The move thread and the UI thread share the rects, so every rect read or write goes
 * through the lock helpers at the end of the class.
 */
package jp.co.telvezo.optia.widget.guest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.HashMap;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.loader.RelayControlLoader;

/**
 * リモート操作用 キャンバス View
 */
public class RemoteView
        extends FrameLayout
        implements ISupportMode, RemoteTouchListener.IOnAdjustListener {

    private static final String TAG = RemoteView.class.getSimpleName();

    /**
     * Surface size in pixels, set by the base layer's surface callbacks; the float copies feed the
     * scale and centering math.
     */
    private int _iWidth;
    private float _fWidth;

    private int _iHeight;

    private float _fHeight;

    /**
     * Compared with MODE_INPUT, MODE_PAINT and MODE_POINT in the send-result callbacks to decide
     * which overlay preview, if any, is drawn.
     */
    private int mMode = MODE_NONE;

    private RemoteTouchListener mTouchListener;

    private RemoteDesktop mBaseLayer;

    private IOnRemoteEventListener mRemoteEventListener;

    private OverlayView mOverlay;

    private Object mLockOffsetEvents = new Object();

    /**
     * Pending offset events mapped to their gesture info; an entry holds null from
     * createOffsetEvent until onInputEvent stores the info, and is removed by releaseOffsetEvent.
     */
    private HashMap<SimpleMotionEvent, GestureInfo> mOffsetEvents
            = new HashMap<SimpleMotionEvent, GestureInfo>();

    /**
     * Scale at which the whole bitmap plus an EDGE_WIDTH margin on each side fits the view;
     * panning and flinging are ignored at or below it.
     */
    private float mBaseScale;

    /**
     * Current zoom, clamped by onScale to the MIN_SCALE..MAX_SCALE range.
     */
    private float mCurrentScale;

    /**
     * Set by setBaseScale to three times the base scale, while MIN_SCALE equals the base scale, so
     * zooming out never goes below the fitted size.
     */
    private float MAX_SCALE;

    private float MIN_SCALE;

    /**
     * Must be set with setBitmap before any drawing; isDrawable treats null or recycled as nothing
     * to draw.
     */
    private Bitmap mBitmap = null;

    private final int MP = LayoutParams.MATCH_PARENT;

    private Object mLockBaseRect = new Object();

    private Object mLockCurrentRect = new Object();

    /**
     * Source rect in bitmap pixels, normally (0, 0, width, height) of the current bitmap.
     */
    private Rect mBaseRect = new Rect();

    /**
     * Destination rect in view pixels where the bitmap is drawn; its left/top and mCurrentScale
     * also map touches to bitmap coordinates.
     */
    private Rect mCurrentRect = new Rect();

    private Thread mMoveThread;

    /**
     * Loop condition of the fling animation; set before the thread starts and cleared by stopMove
     * or when the animation time runs out.
     */
    private boolean mOnMoving;

    public RemoteView(final Context context) {
        super(context);
        init(context);
    }

    public RemoteView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RemoteView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        mTouchListener = new RemoteTouchListener(context, this);

        mBaseLayer = new RemoteDesktop(context);
        addView(mBaseLayer, new FrameLayout.LayoutParams(MP, MP));

        mOverlay = new OverlayView(context);
        mOverlay.setZOrderOnTop(true);
        mOverlay.setZOrderMediaOverlay(true);
        mOverlay.getHolder().setFormat(PixelFormat.TRANSPARENT);
        addView(mOverlay, new FrameLayout.LayoutParams(MP, MP));
    }

    /**
     * Pan steps smaller than this on both axes are dropped in onMove.
     */
    private final float MIN_DIF_MOVE = 2.0F;

    /**
     * Scale factors within this distance of 1.0 are dropped in onScale, so tiny pinch jitter does
     * not redraw.
     */
    private final float MIN_DIF_SCALE = 0.05F;

    /**
     * Fling animation run on mMoveThread: it moves mCurrentRect by a per-millisecond velocity that
     * is multiplied by FRICTION on each loop pass, and redraws after every step.
     */
    private class MoveAnimation
            implements Runnable {

        private static final float FRICTION = 0.9F;

        private long MOVE_TIME;

        private long m_startTime;

        private long m_preTime;

        private long m_endTime;

        private float m_fX;

        private float m_fY;

        /**
         * The animation lasts three times the gesture time and the start velocity is distance
         * times the accel scale over that duration; e.g. difTime 100 gives MOVE_TIME 300 and accel
         * 2, so the speed is fDstX * 2 / 300 pixels per millisecond.
         */
        public MoveAnimation(long difTime, final float fDstX, final float fDstY) {
            MOVE_TIME = 3 * difTime;

            int iAccelScale = getAccelScale(difTime);

            m_startTime = System.currentTimeMillis();
            m_preTime = m_startTime;
            m_endTime = m_startTime + MOVE_TIME;
            m_fX = (fDstX != 0.0F) ? (fDstX * ((float) iAccelScale) / MOVE_TIME) : 0.0F;
            m_fY = (fDstY != 0.0F) ? (fDstY * ((float) iAccelScale) / MOVE_TIME) : 0.0F;
        }

        /**
         * Faster gestures get a larger multiplier: below 37 ms gives 8, 37 to 73 gives 4, 74 to
         * 147 gives 2, and 148 ms or more gives 1, because the border doubles from 300 >> 3 as the
         * count drops.
         */
        private int getAccelScale(long difTime) {
            int iCnt = 3;
            long lBorderTime = 300 >> iCnt;
            while ((iCnt > 0) && (difTime >= lBorderTime)) {
                lBorderTime <<= 1;
                --iCnt;
            }
            return 1 << iCnt;
        }

        @Override
        public void run() {
            while (mOnMoving) {
                long nowTime = System.currentTimeMillis();
                long difTime;
                // Once the end time has passed, the last step only covers the time up to m_endTime
                // and the loop stops after it.
                if (nowTime > m_endTime) {
                    mOnMoving = false;
                    difTime = (m_endTime - m_preTime);
                } else {
                    difTime = (nowTime - m_preTime);
                    m_preTime = System.currentTimeMillis();
                }
                offsetCurrentRect((int) (m_fX * difTime), (int) (m_fY * difTime));
                // Friction is applied once per loop pass, not per millisecond, so the slowdown
                // depends on how often the loop runs.
                m_fX *= FRICTION;
                m_fY *= FRICTION;

                // doDraw clamps the moved rect with fitEdge, so a fling cannot carry the image
                // past the view edges.
                mBaseLayer.doDraw();
            }
        }
    }

    /**
     * Gestures slower than this, in milliseconds, do not start a fling.
     */
    private static final long MAX_FLICK_TIME = 300L;

    @Override
    public void onMove(final float distanceX, final float distanceY) {
        // Panning only works when zoomed beyond the fitted scale; at the fitted scale fitEdge
        // would center the image anyway.
        if ((Math.abs(distanceX) < MIN_DIF_MOVE && Math.abs(distanceY) < MIN_DIF_MOVE) ||
                (mCurrentScale <= mBaseScale)) {
            return;
        }
        offsetCurrentRect((int) -distanceX, (int) -distanceY);
        mBaseLayer.doDraw();
    }

    private boolean moveThreadIsAlive() {
        return (mMoveThread != null) ? mMoveThread.isAlive() : false;
    }

    /**
     * A new fling starts only if the previous animation thread has finished; stopMove ends a
     * running one by clearing mOnMoving.
     */
    @Override
    public void onFling(final long difTime, final float velocityX, final float velocityY) {
        if (difTime <= MAX_FLICK_TIME
                && mCurrentScale > mBaseScale
                && !moveThreadIsAlive()) {
            mOnMoving = true;
            mMoveThread = new Thread(new MoveAnimation(difTime, velocityX, velocityY));
            mMoveThread.start();
        }
    }

    @Override
    public void stopMove() {
        mOnMoving = false;
    }

    @Override
    public void onScale(final float scaleFactor,
                        final float focusX,
                        final float focusY) {
        // Scale factors very close to 1.0 are ignored before any clamping or rect work.
        if (Math.abs(1.0F - scaleFactor) < MIN_DIF_SCALE) {
            return;
        }

        float currentScale = mCurrentScale;
        Rect baseRect = getBaseRect();
        Rect currentRect = getCurrentRect();
        // Clamped to the range set by setBaseScale; if the clamped value equals the current scale
        // nothing changes and no redraw happens.
        float fUpdateScale = currentScale * scaleFactor;
        if (fUpdateScale > MAX_SCALE) {
            fUpdateScale = MAX_SCALE;
        } else if (fUpdateScale < MIN_SCALE) {
            fUpdateScale = MIN_SCALE;
        }

        if (fUpdateScale != currentScale) {
            // 拡大・縮小の基準点とする座標
            currentScale = fUpdateScale;
            // The new size is centered on the old rect: e.g. an old width of 1000 and a new width
            // of 1200 give fDifWidth -200, so left moves 100 to the left.
            float fDifWidth
                    = (float) currentRect.width() - (baseRect.width() * currentScale);
            float fDifHeight
                    = (float) currentRect.height() - (baseRect.height() * currentScale);
            float fLeft = (float) currentRect.left + (fDifWidth / 2.0F);
            float fTop = (float) currentRect.top + (fDifHeight / 2.0F);
            float fRight = fLeft + (float) baseRect.width() * currentScale;
            float fBottom = fTop + (float) baseRect.height() * currentScale;

            // 基準点から現在座標へのオフセット
            float fOffsetX = (focusX - currentRect.centerX()) * (1.0F - scaleFactor);
            float fOffsetY = (focusY - currentRect.centerY()) * (1.0F - scaleFactor);

            mCurrentScale = currentScale;
            // After re-centering, the rect is shifted so the pinch focus stays roughly in place:
            // factor 1.2 with the focus 100 px right of center gives an offset of -20.
            setCurrentRect((int) fLeft, (int) fTop,
                    (int) fRight, (int) fBottom,
                    (int) fOffsetX, (int) fOffsetY);

            mBaseLayer.doDraw();
        }
    }

    /**
     * Switches between the fitted scale and 1:1; 1:1 is chosen only when the view is already at
     * the fitted scale and that scale is below 1, otherwise it goes back to the fitted scale, e.g.
     * fitted 0.5 goes to 1.0 and back on the next call.
     */
    @Override
    public void toggleFitScale() {
        float baseScale = mBaseScale;
        float currentScale = mCurrentScale;
        Rect baseRect = getBaseRect();
        float fUpdateScale;
        if (currentScale == baseScale
                && baseScale < 1.0F) {
            fUpdateScale = 1.0F;
        } else {
            fUpdateScale = baseScale;
        }

        // 描画するサイズ
        float fScaleWidth = baseRect.width() * fUpdateScale;
        float fScaleHeight = baseRect.height() * fUpdateScale;

        // View 内で中央寄せに配置する座標
        float fLeft = (_fWidth - fScaleWidth) / 2.0F;
        float fTop = (_fHeight - fScaleHeight) / 2.0F;
        float fRight = fLeft + fScaleWidth;
        float fBottom = fTop + fScaleHeight;

        // When called from setBitmap for the first bitmap, mCurrentScale is still 0, so the fitted
        // scale is chosen here.
        mCurrentScale = fUpdateScale;
        setCurrentRect((int) fLeft, (int) fTop,
                       (int) fRight, (int) fBottom,
                       0, 0);
        // Overlay previews were drawn for the old rect, so they are cleared before the redraw.
        mOverlay.reset();
        mBaseLayer.doDraw();
    }

    /**
     * Margin in view pixels kept around the image, used both when fitting the scale and when
     * clamping in fitEdge.
     */
    private static final int EDGE_WIDTH = 10;

    private static final float SHADOW_RADIUS = 10.0F;

    /**
     * Black paint with a shadow layer, drawn under the bitmap rect so the image has a shadow
     * against the grey background.
     */
    private Paint mShadowPaint = new Paint();

    /**
     * Bottom surface that draws the bitmap and reports the surface size back to the outer view.
     */
    private class RemoteDesktop
            extends SurfaceView
            implements SurfaceHolder.Callback {

        private final Paint mPaint = new Paint();

        private boolean mIsDestroyed;

        public RemoteDesktop(final Context context) {
            super(context);
            mShadowPaint.setColor(Color.BLACK);
            mShadowPaint.setShadowLayer(SHADOW_RADIUS, 0.0F, 0.0F, Color.BLACK);
            getHolder().addCallback(this);
            boolean aa = OrePreference.getInstance(context).getRemoteAntiAlias();
            mPaint.setAntiAlias(aa);
            mPaint.setFilterBitmap(aa);
            mPaint.setDither(aa);
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            Rect rect = holder.getSurfaceFrame();
            _iWidth = rect.width();
            _fWidth = _iWidth;
            _iHeight = rect.height();
            _fHeight = _iHeight;
            // Touches are handled only while the surface exists; surfaceDestroyed removes the
            // listener again.
            setOnTouchListener(mTouchListener);
            mIsDestroyed = false;
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format,
                final int width, final int height) {
            Rect rect = holder.getSurfaceFrame();
            _iWidth = rect.width();
            _fWidth = _iWidth;
            _iHeight = rect.height();
            _fHeight = _iHeight;
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            mIsDestroyed = true;
            setOnTouchListener(null);
        }

        @Override
        protected void onLayout(final boolean changed
                , final int left, final int top
                , final int right, final int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (!changed && mBitmap != null) {
                setBaseScale();
            }
        }

        /**
         * The flags are changed between lockCanvas and unlockCanvasAndPost, the same window in
         * which doDraw uses mPaint; the canvas is posted without drawing.
         */
        public void updatePaint(final boolean aa) {
            if (!mIsDestroyed) {
                SurfaceHolder holder = getHolder();
	            Canvas c = holder.lockCanvas();
                mPaint.setAntiAlias(aa);
                mPaint.setFilterBitmap(aa);
                mPaint.setDither(aa);
	            if (c != null) {
	                holder.unlockCanvasAndPost(c);
	            }
            }
        }

        /**
         * Called from the UI thread and from the fling thread; fitEdge runs under the rect lock
         * before mCurrentRect is used for drawing.
         */
        public void doDraw() {
            synchronized (mLockCurrentRect) {
                fitEdge();
            }
            if (isDrawable() && !mIsDestroyed) {
                SurfaceHolder holder = getHolder();
	            Canvas c = holder.lockCanvas();
	            if (c != null) {
	                // Each frame repaints the whole surface: grey background, then shadow, then
	                // the bitmap from mBaseRect scaled into mCurrentRect.
	                c.drawColor(Color.argb(0xFF, 0xA0, 0xA0, 0xA0));
                    c.drawRect(mCurrentRect, mShadowPaint);
	                c.drawBitmap(mBitmap, mBaseRect, mCurrentRect, mPaint);
	                holder.unlockCanvasAndPost(c);
	            }
            }
        }

        /**
         * Clamps mCurrentRect on each axis without changing its size: it centers the rect if rect
         * plus both margins fits the view, otherwise it pulls a gap wider than EDGE_WIDTH closed,
         * e.g. view 1000 and rect 1200 with left -300 gives right 900, so left shifts by 90 to
         * -210.
         */
        private void fitEdge() {
            int iWidth = mCurrentRect.width();
            int iOffset;
            if ((iWidth + EDGE_WIDTH * 2) <= _iWidth) {
                mCurrentRect.left = (_iWidth - iWidth) / 2;
            } else {
                if (mCurrentRect.left > EDGE_WIDTH) {
                    mCurrentRect.left = EDGE_WIDTH;
                } else {
                    iOffset = _iWidth - mCurrentRect.right - EDGE_WIDTH;
                    if (iOffset > 0) {
                        mCurrentRect.left += iOffset;
                    }
                }
            }
            int iHeight = mCurrentRect.height();
            if ((iHeight + EDGE_WIDTH * 2) <= _iHeight) {
                mCurrentRect.top = (_iHeight - iHeight) / 2;
            } else {
                if (mCurrentRect.top > EDGE_WIDTH) {
                    mCurrentRect.top = EDGE_WIDTH;
                } else {
                    iOffset = _iHeight - mCurrentRect.bottom - EDGE_WIDTH;
                    if (iOffset > 0) {
                        mCurrentRect.top += iOffset;
                    }
                }
            }
            // Right and bottom are rebuilt from the saved width and height, because only left and
            // top were changed above.
            mCurrentRect.right = mCurrentRect.left + iWidth;
            mCurrentRect.bottom = mCurrentRect.top + iHeight;
        }
    }

    /**
     * The offset event is built from the raw event plus the rect origin and current scale, and is
     * registered with null info so the send-result callback can later release it.
     */
    @Override
    @SuppressLint("Recycle")
    public SimpleMotionEvent createOffsetEvent(final MotionEvent event) {
        Rect currentRect = getCurrentRect();
        SimpleMotionEvent offsetEvent = new SimpleMotionEvent(event
                                                              , currentRect.left
                                                              , currentRect.top
                                                              , mCurrentScale);
        synchronized (mLockOffsetEvents) {
            mOffsetEvents.put(offsetEvent, null);
        }
        return offsetEvent;
    }

    @Override
    public GestureInfo releaseOffsetEvent(final SimpleMotionEvent offsetEvent) {
        GestureInfo info;
        synchronized (mLockOffsetEvents) {
            info = mOffsetEvents.remove(offsetEvent);
        }
        return info;
    }

    @Override
    public void onInputEvent(final SimpleMotionEvent offsetEvent,
                             final GestureInfo info) {
        // The info is stored before forwarding, so the send-result callback can find it through
        // releaseOffsetEvent.
        synchronized (mLockOffsetEvents) {
            mOffsetEvents.put(offsetEvent, info);
        }
        mRemoteEventListener.onInputEvent(offsetEvent, info);
    }

    @Override
    public void onPaintEvent(final SimpleMotionEvent offsetEvent) {
        mRemoteEventListener.onPaintEvent(offsetEvent);
    }

    @Override
    public void onPointEvent(final SimpleMotionEvent offsetEvent) {
        mRemoteEventListener.onPointEvent(offsetEvent);
    }

    /**
     * The bitmap must not be null. A bitmap with the same size as the last one keeps the current
     * zoom and pan; a new size resets the source rect and fits the image to the view.
     */
    public void setBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
        setBaseScale();
        int iWidth = mBitmap.getWidth();
        int iHeight = mBitmap.getHeight();
        Rect baseRect = getBaseRect();
        if (baseRect.width() == iWidth
                && baseRect.height() == iHeight) {
            mBaseLayer.doDraw();
        } else {
            setBaseRect(0, 0, iWidth, iHeight);
            toggleFitScale();
        }
    }

    public void setOnRemoteEventListener(final IOnRemoteEventListener listener) {
        mRemoteEventListener = listener;
    }

    /**
     * Drops the event listener, so remote events must not arrive after this call.
     */
    public void onBeforeDestroy() {
        mRemoteEventListener = null;
        mOverlay.reset();
    }

    /**
     * Drops all pending offset events; later releases for them return null.
     */
    public void releaseCacheMotionEvent() {
        synchronized (mLockOffsetEvents) {
            mOffsetEvents.clear();
        }
    }

    /**
     * Transparent top surface for previews: drawers get a locked canvas from getOverlayCanvas and
     * post it with doDraw, so each drawer call has to pair the two.
     */
    public class OverlayView
            extends SurfaceView
            implements SurfaceHolder.Callback,
                    AbstractOverlayDrawer.IOverlayOwner {

        private final MouseGestureDrawer mMouseDrawer;

        private final PaintPreviewDrawer mPaintDrawer;

        private final PointPreviewDrawer mPointDrawer;

        private boolean mIsDestroyed;

        public OverlayView(final Context context) {
            super(context);
            getHolder().addCallback(this);
            getHolder().setFormat(PixelFormat.TRANSPARENT);
            mMouseDrawer = new MouseGestureDrawer(context, this);
            mPaintDrawer = new PaintPreviewDrawer(context, this);
            mPointDrawer = new PointPreviewDrawer(context, this);
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            mIsDestroyed = false;
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format,
                final int width, final int height) {
            reset();
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            mIsDestroyed = true;
            reset();
        }

        private Canvas mLockedCanvas = null;

        @Override
        public Canvas getOverlayCanvas() {
            if (isDrawable() && !mIsDestroyed) {
                Canvas c = null;
                // The canvas stays locked in mLockedCanvas until doDraw posts it. The translate
                // and scale let drawers use bitmap coordinates, matching how the base layer maps
                // mBaseRect into mCurrentRect.
                mLockedCanvas = getHolder().lockCanvas();
                if (mLockedCanvas != null) {
                    c = mLockedCanvas;
                    c.translate(mCurrentRect.left, mCurrentRect.top);
                    c.scale(mCurrentScale, mCurrentScale);
                }
                return c;
            }
            return null;
        }

        @Override
        public void doDraw() {
            if (mLockedCanvas != null && !mIsDestroyed) {
                try {
                    getHolder().unlockCanvasAndPost(mLockedCanvas);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "unlockCanvasAndPost() failed.");
                }
            }
        }

        @Override
        public Rect getBaseRect() {
            return RemoteView.this.getBaseRect();
        }

        /**
         * Stops all three drawers first so none of them draws again right after the clear.
         */
        public void reset() {
            mMouseDrawer.stopForced();
            mPaintDrawer.stopForced();
            mPointDrawer.stopForced();
            if (!mIsDestroyed) {
                Canvas c;
                c = getHolder().lockCanvas();
                if (c != null) {
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    getHolder().unlockCanvasAndPost(c);
                }
                // A second lock, clear and post round is done because the next lock may hand out a
                // different buffer of the surface than the first.
                c = getHolder().lockCanvas();
                if (c != null) {
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    getHolder().unlockCanvasAndPost(c);
                }
            }
        }

        public void onSendInputEvent(final GestureInfo info) {
            if (!mIsDestroyed) {
                mMouseDrawer.drawInputGesture(info);
            }
        }

        public void onSendInputEvent(final SimpleMotionEvent offsetEvent,
                final boolean asMultiple) {
            if (!mIsDestroyed) {
                mMouseDrawer.drawInputPreview(offsetEvent, asMultiple);
            }
        }

        public void onSendPaintEvent(final SimpleMotionEvent offsetEvent) {
            if (!mIsDestroyed) {
                mPaintDrawer.drawPaintPreview(offsetEvent);
            }
        }

        public void onSendPointEvent(final SimpleMotionEvent offsetEvent) {
            if (!mIsDestroyed) {
                mPointDrawer.drawPointPreview(offsetEvent);
            }
        }
    }

    public void onChangeAntialies(final boolean aa) {
        mBaseLayer.updatePaint(aa);
    }

    /**
     * The pending entry is released whatever the result, so the map does not keep failed sends.
     * Gesture info, when present, is drawn before the per-event preview, and SEND_INPUT_AS_TOUCH
     * marks the preview as multiple.
     */
    public void onSendInputEvent(final SimpleMotionEvent offsetEvent, final int resultType) {
        GestureInfo info = releaseOffsetEvent(offsetEvent);
        boolean success = (resultType != RelayControlLoader.ICallback.SEND_INPUT_FAILED);
        if (success && isDrawable() && mMode == MODE_INPUT) {
            if (info != null) {
                mOverlay.onSendInputEvent(info);
            }
            boolean asMultiple = (resultType == RelayControlLoader.ICallback.SEND_INPUT_AS_TOUCH);
            mOverlay.onSendInputEvent(offsetEvent, asMultiple);
        }
    }

    /**
     * Unlike input results, the entry is released after drawing, since paint previews do not use
     * the stored gesture info.
     */
    public void onSendPaintEvent(final SimpleMotionEvent offsetEvent, final boolean success) {
        if (success && isDrawable() && mMode == MODE_PAINT) {
            mOverlay.onSendPaintEvent(offsetEvent);
        }
        releaseOffsetEvent(offsetEvent);
    }

    public void onSendPointEvent(final SimpleMotionEvent offsetEvent, final boolean success) {
        if (success && isDrawable() && mMode == MODE_POINT) {
            mOverlay.onSendPointEvent(offsetEvent);
        }
        releaseOffsetEvent(offsetEvent);
    }

    /**
     * Previews of the old mode are cleared before the touch listener and the mode field switch.
     */
    @Override
    public void setMode(final int mode) {
        mOverlay.reset();
        mTouchListener.setMode(mode);
        mMode = mode;
    }

    /**
     * Synchronized on the view itself, separate from the rect locks.
     */
    private synchronized boolean isDrawable() {
        return (mBitmap != null && !mBitmap.isRecycled());
    }

    /**
     * Fits the bitmap plus margins along its limiting axis: a 1920x1080 bitmap in a 1000x800 view
     * is wider in ratio, so the base scale is 1000 / 1940, about 0.515. It needs a bitmap and a
     * known surface size.
     */
    private void setBaseScale() {
        float fImgRatio = ((float) mBitmap.getWidth()) / ((float) mBitmap.getHeight());
        float fViewRatio = _fWidth / _fHeight;
        if (fImgRatio > fViewRatio) {
            // 横長向き
            mBaseScale = _fWidth / (float) (mBitmap.getWidth() + EDGE_WIDTH * 2);
        } else {
            // 縦長 または 同じ比率
            mBaseScale = _fHeight / (float) (mBitmap.getHeight() + EDGE_WIDTH * 2);
        }
        MAX_SCALE = mBaseScale * 3.0f;
        MIN_SCALE = mBaseScale * 1.0f;
    }

    /**
     * Previews are drawn in the old bitmap coordinates, so the overlay is cleared whenever the
     * source rect changes.
     */
    private void setBaseRect(final int left, final int top, final int right, final int bottom) {
        synchronized (mLockBaseRect) {
            mBaseRect.set(left, top, right, bottom);
        }
        mOverlay.reset();
    }

    /**
     * Returns a copy, so callers can read all four sides consistently without holding the lock.
     */
    private Rect getBaseRect() {
        synchronized (mLockBaseRect) {
            return new Rect(mBaseRect);
        }
    }

    /**
     * Setting and offsetting happen under one lock, so the fling thread never sees the rect
     * between the two steps.
     */
    private void setCurrentRect(final int left, final int top
                              , final int right, final int bottom
                              , final int dx, final int dy) {
        synchronized (mLockCurrentRect) {
            mCurrentRect.set(left, top, right, bottom);
            mCurrentRect.offset(dx, dy);
        }
    }

    private void offsetCurrentRect(final int dx, final int dy) {
        synchronized (mLockCurrentRect) {
            mCurrentRect.offset(dx, dy);
        }
    }

    private Rect getCurrentRect() {
        synchronized (mLockCurrentRect) {
            return new Rect(mCurrentRect);
        }
    }
}
