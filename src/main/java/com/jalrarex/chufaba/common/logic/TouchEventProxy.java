package com.jalrarex.chufaba.common.logic;

import android.view.MotionEvent;

/**
 * Lets an outer handler stop a view from dispatching, intercepting or handling a touch event.
 * Returning true blocks that step for the event.
 */
public interface TouchEventProxy {
    boolean disableDispatchTouchEvent(MotionEvent ev);

    boolean disableInterceptTouchEvent(MotionEvent ev);

    boolean disableTouchEvent(MotionEvent ev);
}
