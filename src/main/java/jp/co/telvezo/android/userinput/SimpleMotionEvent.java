package jp.co.telvezo.android.userinput;

import android.view.MotionEvent;

/**
 * 最低限用意した MotionEvent 相当のクラス
 * 
 */
public class SimpleMotionEvent {
    /**
     * All values are copied at construction, so the object does not depend on the source
     * MotionEvent afterwards and never changes.
     */
    private final int mAction;
    private final int mActionMasked;
    private final int mActionIndex;
    private final Pointer[] mPointers;

    /**
     * 最低限の用意
     * @param e MotionEvent
     */
    public SimpleMotionEvent(MotionEvent e) {
        // Zero offset and scale 1 keep the raw coordinates.
        this(e, 0.0f, 0.0f, 1.0f);
    }

    /**
     * 最低限の用意
     * @param e MotionEvent
     * @param offsetX X offset
     * @param offsetY Y offset
     * @param scale Scale multiplier
     */
    public SimpleMotionEvent(MotionEvent e, float offsetX, float offsetY, float scale) {
        mAction = e.getAction();
        mActionMasked = e.getActionMasked();
        mActionIndex = e.getActionIndex();
        mPointers = new Pointer[e.getPointerCount()];
        for (int i = 0; i < mPointers.length; ++i) {
            int id = e.getPointerId(i);
            // Raw coordinates are shifted by the offset, then divided by the scale. Example: raw x
            // 250 with offsetX 50 and scale 2 gives 100. A scale of 0 yields infinite or NaN
            // values.
            float x = (e.getX(i) - offsetX) / scale;
            float y = (e.getY(i) - offsetY) / scale;
            mPointers[i] = new Pointer(id, x, y);
        }
    }

    /**
     * @return Action
     */
    public int getAction() {
        return mAction;
    }

    /**
     * @return Masked action
     */
    public int getActionMasked() {
        return mActionMasked;
    }

    /**
     * @return Action index
     */
    public int getActionIndex() {
        return mActionIndex;
    }

    /**
     * @return Pointer が複数なら true
     */
    public boolean hasMultiplePointers() {
        return getPointerCount() > 1;
    }

    /**
     * @return Pointer count
     */
    public int getPointerCount() {
        return mPointers.length;
    }

    /**
     * @param pointerIndex Index
     * @return Pointer ID
     */
    public int getPointerId(int pointerIndex) {
        // pointerIndex is the array position, not the pointer ID; an index out of range throws
        // ArrayIndexOutOfBoundsException.
        return mPointers[pointerIndex].id;
    }

    /**
     * @param pointerIndex Index
     * @return X
     */
    public float getX(int pointerIndex) {
        return mPointers[pointerIndex].x;
    }

    /**
     * @param pointerIndex Index
     * @return Y
     */
    public float getY(int pointerIndex) {
        return mPointers[pointerIndex].y;
    }

    /**
     * @return X of the first pointer
     */
    public float getX() {
        // Pointer 0 is the first pointer of the source event, not necessarily pointer ID 0.
        return getX(0);
    }

    /**
     * @return Y of the first pointer
     */
    public float getY() {
        return getY(0);
    }

    private class Pointer {
        public final int id;
        public final float x;
        public final float y;

        public Pointer(int id, float x, float y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }
    }
}
