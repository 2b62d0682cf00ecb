/*
 * Pull-to-refresh container that lets horizontally scrolling children keep sideways swipes. Once a
 * move exceeds the touch slop and its horizontal distance beats the vertical one, interception is
 * refused until the gesture ends.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private boolean mIsVpDragger;// true while a horizontal drag is in progress
    private float   startY;
    private float   startX;
    private final int mTouchSlop;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration conf = ViewConfiguration.get(context);
        // The platform touch slop is the minimum horizontal travel needed before a move counts as
        // a sideways drag.
        mTouchSlop = conf.getScaledTouchSlop();
    }

    /**
     * For example, a move of 30px sideways and 10px down past the slop returns false for that
     * event and for the rest of the gesture. A mainly vertical move still reaches the parent's
     * refresh handling. Up or cancel resets the flag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startX = ev.getX();
                mIsVpDragger = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsVpDragger) {
                    float endY = ev.getY();
                    float endX = ev.getX();
                    float distanceY = Math.abs(endY - startY);
                    float distanceX = Math.abs(endX - startX);
                    if(distanceX > mTouchSlop && distanceX > distanceY) {
                        mIsVpDragger = true;
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsVpDragger = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
