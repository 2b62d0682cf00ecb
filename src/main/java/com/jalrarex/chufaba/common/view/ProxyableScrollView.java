/*
 * Extends ScrollView so an outside TouchEventProxy can veto event dispatch, interception and touch
 * handling, and so a ScrollListener hears scroll changes and overscrolls after the base class
 * handles them. Each event reaching onTouchEvent is also fed to a GestureDetector, whose listener
 * ignores every gesture, and to a VelocityTracker. The tracker is obtained at construction,
 * recycled on detach and obtained again on reattach.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ScrollView;

import com.jalrarex.chufaba.common.logic.TouchEventProxy;

/**
 * 可代理事件的ScrollView， 代理类从外部可控制
 */

public class ProxyableScrollView extends ScrollView {
    private static final String TAG = ProxyableScrollView.class.getSimpleName();

    private TouchEventProxy touchEventProxy; // 上层事件处理代理类
    private ScrollListener scrollListener; // scrollview滑动变化监听器
    private GestureDetector gestureDetector;
    private VelocityTracker velocityTracker;

    public ProxyableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTracking();
    }

    private void initTracking() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Every callback does nothing and returns false, so the detector never consumes or reports a
     * gesture.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setTouchEventProxy(TouchEventProxy touchEventProxy) {
        this.touchEventProxy = touchEventProxy;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (this.scrollListener != null) {
            this.scrollListener.onOverScrolled2(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first, so the listener receives offsets the view has already scrolled to,
        // with the previous ones for comparison.
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            this.scrollListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detached view has released its tracker, so attaching it again needs a fresh one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Setting the field to null after recycling lets onTouchEvent skip the tracker and
        // onAttachedToWindow know to obtain a new one.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the proxy answers true, ScrollView's dispatch is skipped entirely: neither this
        // view nor its children see the event, and the parent is told it was not handled.
        if (this.touchEventProxy != null) {
            if (this.touchEventProxy.disableDispatchTouchEvent(ev)) {
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true from the proxy keeps this view from taking the gesture away from its children,
        // whatever ScrollView would decide.
        if (this.touchEventProxy != null) {
            if (this.touchEventProxy.disableInterceptTouchEvent(ev)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector and tracker are fed before the proxy check, so they record events even when
        // the proxy then blocks scrolling.
        gestureDetector.onTouchEvent(ev);
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        if (this.touchEventProxy != null) {
            if (this.touchEventProxy.disableTouchEvent(ev)) {
                return false;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * ScrollView / ScrollView滚动事件监听器
     */
    public interface ScrollListener {
        void onScrollChanged2(int l, int t, int oldl, int oldt);

        void onOverScrolled2(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}
