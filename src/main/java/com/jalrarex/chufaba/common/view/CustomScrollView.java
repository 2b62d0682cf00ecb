/*
 * A ScrollView that reports its scroll offset to an OnScrollListener on each touch event, and
 * keeps reporting after the finger lifts until the offset stops changing. On ACTION_UP,
 * onTouchEvent measures vertical velocity to set flinging, recycles the tracker and posts a
 * message to scrollHandler. The handler then polls getScrollY against lastScrollY, reposting
 * itself while the value changes, and on a stable value marks scrollIdle, and also stopped if the
 * release was a fling. onInterceptTouchEvent separately reports the raw screen coordinates of each
 * down to an OnDownEventListener.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * Custom ScrollView that can observe scroll state and return a value
 */
public class CustomScrollView extends ScrollView {

    /**
     * Public copy of the offset taken at each handler poll.
     */
    public int currentScrollY;
    private int lastScrollY;
    /**
     * Set true when a poll finds the offset unchanged; stopped is set as well only if the release
     * counted as a fling.
     */
    private boolean scrollIdle;
    private boolean flinging = true;
    private boolean stopped;
    private OnScrollListener scrollListener;
    private OnDownEventListener downListener;
    private VelocityTracker velocityTracker;

    /**
     * Interface to throw the observed data out
     */
    public interface OnScrollListener {
        public void onScrollChanged(int l);
    }

    /**
     * Interface to throw the onDown event data out
     */
    public interface OnDownEventListener {
        public void onDown(int x, int y);
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set listener
     *
     * @param listener The listener that give us
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnDownEventListener(OnDownEventListener listener) {
        this.downListener = listener;
    }

    /**
     * Observe more details than super class
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (scrollListener != null) {
            lastScrollY = getScrollY();
            scrollListener.onScrollChanged(lastScrollY);
        }
        // The tracker is created lazily and recycled on up, so each gesture starts with empty
        // movement data.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                flinging = true;
                scrollIdle = false;
                stopped = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                final VelocityTracker vt = velocityTracker;
                vt.computeCurrentVelocity(1000,
                        ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity());

                // Speeds are capped at the scaled maximum; a y velocity at or below the scaled
                // minimum fling velocity marks the release as not a fling.
                if ((int) vt.getYVelocity(ev.getPointerId(0)) <= ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity())
                    flinging = false;
                else
                    flinging = true;
                vt.recycle();
                velocityTracker = null;
                // The first poll comes 30 ms after release, giving any fling time to move the
                // offset.
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 30);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                scrollIdle = false;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && downListener != null)
            downListener.onDown((int) ev.getRawX(), (int) ev.getRawY());
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Built without a Looper argument, the handler uses the looper of the thread that creates the
     * view.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            currentScrollY = getScrollY();
            if (lastScrollY != currentScrollY) {
                lastScrollY = currentScrollY;
                scrollIdle = false;
                // While the offset still changes, the next poll comes after 5 ms; the listener is
                // called on every poll either way.
                scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 5);
            } else {
                if (flinging)
                    stopped = true;
                scrollIdle = true;
            }
            if (scrollListener != null) {
                scrollListener.onScrollChanged(currentScrollY);
            }
        }
    };
}
