/*
 * ViewPager that can decline to intercept horizontal drags, depending on which child item the
 * caller says is current, so that those touches reach the child views. The caller keeps
 * currChildItem current through setCurrChildItem. The down event records the start x, and each
 * move is compared against it.
 */
package com.jalrarex.chufaba.common.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HomeViewPager extends ViewPager {

    private int currChildItem = 0;
    private int touchStartX;
    /**
     * When false, every event goes straight to the superclass logic without the direction checks.
     */
    private boolean interceptTouch = true;

    public HomeViewPager(Context context) {
        super(context);
    }

    public HomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrChildItem(int index) {
        currChildItem = index;
    }

    public void setIsInterceptTouchEvent(boolean intercept) {
        interceptTouch = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptTouch) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = (int) ev.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int currX = (int) ev.getX();
                    int deltaX = currX - touchStartX;
                    // With currChildItem 0 or 1, a leftward drag (start 200, now 170, deltaX -30)
                    // is not intercepted; with 1 or 2, a rightward drag is not. At 1 any nonzero
                    // drag is passed on, and values outside 0 to 2 always reach super.
                    if (currChildItem >= 0 && currChildItem < 2 && deltaX < 0) {
                        return false;
                    }
                    if (currChildItem <= 2 && currChildItem > 0 && deltaX > 0) {
                        return false;
                    }
                    break;
            }
            return super.onInterceptTouchEvent(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

}
