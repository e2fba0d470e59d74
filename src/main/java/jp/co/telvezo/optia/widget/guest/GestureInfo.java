/*
 * Records a gesture's start point and optional end point from MotionEvents, along with the elapsed
 * time, displacement and direction between them; without an end event all of these stay zero.
 * adjustOffset moves the recorded points to another event's position, and getPointFromP1 projects
 * new points from the start point.
 */
package jp.co.telvezo.optia.widget.guest;

import android.graphics.PointF;
import android.view.MotionEvent;

import jp.co.telvezo.android.userinput.SimpleMotionEvent;

public class GestureInfo {
    public static final int TYPE_FLING = 1;
    
    public final int mType;
    public PointF mP1;
    public PointF mP2 = null;
    public final long mDifTime;
    public final float mDifX;
    public final float mDifY;
    public final double mRadian;
    public final double mDegree;
    
    public GestureInfo(int type, MotionEvent e1, MotionEvent e2){
        mType = type;
        mP1 = new PointF(e1.getX(), e1.getY());
        
        if(e2 != null){
            mP2 = new PointF(e2.getX(), e2.getY());
            mDifTime = e2.getEventTime() - e1.getEventTime();
            mDifX = mP2.x - mP1.x;
            mDifY = mP2.y - mP1.y;
            // atan2 gives a value in -π..π; with Android's downward y axis, a move straight down
            // gives 90 degrees.
            mRadian = Math.atan2(mDifY, mDifX);
            mDegree = Math.toDegrees(mRadian);  
        }else{
            mDifTime = 0;
            mDifX = 0f;
            mDifY = 0f;
            mRadian = 0;
            mDegree = 0;
        }
        
    }
    
    public void adjustOffset(SimpleMotionEvent offsetEvent){
        // Both points shift by the same amount, so the later point lands on offsetEvent and the
        // gesture vector is kept; for example, P2 (10,10) and an event at (30,20) move both points
        // by (20,10).
        final PointF pTarget = mP2 == null ? mP1 : mP2;
        final float dx = offsetEvent.getX() - pTarget.x;
        final float dy = offsetEvent.getY() - pTarget.y;
        
        mP1.offset(dx, dy);
        if(mP2 != null){
            mP2.offset(dx, dy);
        }
    }
    
    public PointF getPointFromP1(double difDegree, double length, boolean withDirection){
        PointF target = new PointF();
        
        // With withDirection the angle is measured from the gesture's own direction, so difDegree
        // 0 and length 10 give a point 10 units along the swipe from P1.
        final double difRadian = Math.toRadians(withDirection ?  difDegree + mDegree : difDegree);
        final double x = length * Math.cos(difRadian);
        final double y = length * Math.sin(difRadian);
        
        target.x = mP1.x + (float)x;
        target.y = mP1.y + (float)y;
        
        return target;
    }
}
