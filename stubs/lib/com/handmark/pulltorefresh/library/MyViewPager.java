/*
 * Part of the PullToRefresh stand-in (see PullToRefreshBase): the pager the app's customised
 * library held. It is the support library's ViewPager with one more setting: a fling slower than
 * the velocity limit (pixels per second) does not turn the page; 0 (the default) means no limit.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class MyViewPager extends ViewPager {

    private int velocityLimit;
    private VelocityTracker velocityTracker;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVelocityLimit(int velocityLimit) {
        this.velocityLimit = velocityLimit;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityLimit <= 0) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = Math.abs(velocityTracker.getXVelocity());
            velocityTracker.recycle();
            velocityTracker = null;
            if (velocity < velocityLimit) {
                // Too slow for a page turn: settle on the page that is shown now.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                boolean handled = super.onTouchEvent(cancel);
                cancel.recycle();
                return handled;
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        return super.onTouchEvent(event);
    }
}
