/*
 * Detects a horizontal flick on a view and runs the matching callback. Note that the constructor
 * takes the right-swipe action first.
 */
package app.pdfview;

import android.view.MotionEvent;
import android.view.View;

/** Small horizontal flick detector that recognizes only intentional gestures and never steals normal vertical scrolling. */
public final class SwipeTouchListener implements View.OnTouchListener {
    public final Runnable onSwipeLeft,onSwipeRight; public float downX,downY,max; public long downTime; public boolean cancelled;
    public SwipeTouchListener(Runnable right, Runnable left){onSwipeRight=right;onSwipeLeft=left;}
    /**
     * A swipe counts only if the touch starts more than 24dp from either edge, the view cannot
     * scroll horizontally, and a single pointer is used. It must also last 0–650ms, move at least
     * 80dp horizontally and at least twice its vertical distance, and drift no more than 45dp
     * vertically. At density 2 that means 160px. Moving left runs onSwipeLeft. On success the view
     * receives a synthetic ACTION_CANCEL.
     */
    public boolean onTouch(View v, MotionEvent e){float dp=v.getResources().getDisplayMetrics().density;switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:downX=e.getX();downY=e.getY();max=0;downTime=e.getEventTime();cancelled=downX<24*dp||downX>v.getWidth()-24*dp||v.canScrollHorizontally(-1)||v.canScrollHorizontally(1);break;case MotionEvent.ACTION_MOVE:if(e.getPointerCount()!=1)cancelled=true;max=Math.max(max,Math.abs(e.getY()-downY));break;case MotionEvent.ACTION_CANCEL:case MotionEvent.ACTION_POINTER_DOWN:cancelled=true;break;case MotionEvent.ACTION_UP:float dx=e.getX()-downX,dy=e.getY()-downY,vert=max;long dt=e.getEventTime()-downTime;int dir=0;if(!cancelled&&dt<=650&&dt>=0&&!(Math.abs(dx)<80*dp)&&!(Math.abs(dx)<Math.abs(dy)*2)&&!(vert>45*dp))dir=dx<0?1:-1;cancelled=true;if(dir!=0){MotionEvent c=MotionEvent.obtain(e);c.setAction(MotionEvent.ACTION_CANCEL);v.onTouchEvent(c);c.recycle();(dir>0?onSwipeLeft:onSwipeRight).run();return true;}}return false;
    }
}
