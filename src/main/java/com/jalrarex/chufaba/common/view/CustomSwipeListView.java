/*
 * A ListView where a leftward drag slides a row's inner view (swipeViewId) until only its
 * rightmost swipeWidth pixels remain on screen. onInterceptTouchEvent takes almost every
 * ACTION_DOWN, so gestures reach onTouchEvent, which passes each action to the handleAction
 * methods. Down either closes the open row or picks the row and starts a VelocityTracker; move
 * drags the row with the finger; up opens or closes it by distance or fling speed. opened and
 * openedPosition change only in animation end callbacks, and dismissCallback is stored but the
 * interface declares no method.
 */
package com.jalrarex.chufaba.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

/**
 * 自定义SwipeListView
 */
@SuppressLint("ClickableViewAccessibility")
public class CustomSwipeListView extends ListView {

    private int touchSlop;              //滑动判定的距离
    private int flingThreshold;         //fling时的阈值
    private int maxFlingVelocity;       //fling时的最大速度
    private int screenWidth;            //屏幕的宽度
    protected long animationTime = 150; //动画执行时间

    private float downX;                //按下时的X坐标
    private float downY;                //按下时的Y坐标
    private int touchedPosition;        //触摸到的position
    /**
     * Adapter position of the open row, or INVALID_POSITION while closed.
     */
    private int openedPosition;         //执行了swipe操作的
    private View swipedView;            //被触摸到的view
    private boolean swiping;            //正在滑动
    /**
     * Row view width captured on down; it sets both the open target and the quarter-width open
     * distance.
     */
    private int swipeViewWidth;         //摸到的view的宽度
    private VelocityTracker velocityTracker;

    private OnDismissCallback dismissCallback;

    private boolean opened = false;
    private int swipeWidth = 50;
    private int swipeViewId = 0;

    //删除事件回调
    public interface OnDismissCallback {

    }

    public void setOnDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void setmAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public CustomSwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        // The fling threshold is eight times the system minimum fling velocity.
        flingThreshold = viewConfiguration.getScaledMinimumFlingVelocity() * 8;
        maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwipeListView);
        // Width in pixels of the part of the row left on screen when open; 50 px if the attribute
        // is absent.
        swipeWidth = a.getDimensionPixelOffset(R.styleable.CustomSwipeListView_swipeWidth, swipeWidth);
        swipeViewId = a.getResourceId(R.styleable.CustomSwipeListView_swipeViewId, 0);
        screenWidth = DisplayUtil.getScreenWidth();
        a.recycle();
    }

    public CustomSwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                touchedPosition = pointToPosition((int) downX, (int) downY);

                //只有按在已打开item的中间区域时才不拦截
                if (opened && touchedPosition == openedPosition
                        && downX < screenWidth - swipeWidth && downX > swipeWidth) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            }
            default:
                result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                result = handleActionDown(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                result = handleActionMove(ev);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The open or close decision runs first; the ListView still gets the up.
                handleActionUp(ev);
                result = super.onTouchEvent(ev);
                break;
            }
            default:
                result = super.onTouchEvent(ev);
        }
        return result;
    }

    private boolean handleActionDown(MotionEvent ev) {
        boolean result = true;
        // A down while a row is open only closes it; no new tracker is started, so later moves of
        // this gesture go to the ListView.
        if (swipedView != null && opened) {
            ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), 0).setDuration(animationTime);
            closeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The flags clear when the close animation ends, so a touch during the
                    // animation still sees the row as open.
                    opened = false;
                    openedPosition = AdapterView.INVALID_POSITION;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            closeAnimator.start();
        } else if (touchedPosition == AdapterView.INVALID_POSITION) {
            result = super.onTouchEvent(ev);
        } else {
            // The adapter position becomes a child index by subtracting the first visible
            // position; without a view carrying swipeViewId, swipedView is null and moves fall
            // through to the ListView.
            swipedView = getChildAt(touchedPosition - getFirstVisiblePosition()).findViewById(swipeViewId);
            if (swipedView != null) {
                swipeViewWidth = swipedView.getWidth();
            }
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(ev);
            result = super.onTouchEvent(ev);
        }
        return result;
    }

    @SuppressLint("Recycle")
    private boolean handleActionMove(MotionEvent ev) {
        boolean result = false;
        if (velocityTracker == null || swipedView == null) {
            result = super.onTouchEvent(ev);
        } else {
            velocityTracker.addMovement(ev);
            float deltaX = ev.getX() - downX; //判断滑动方向
            float deltaY = ev.getY() - downY;
            // Only a leftward drag past the slop, with vertical movement within it, starts a
            // swipe; the ListView then gets ACTION_CANCEL to drop its press state.
            if (deltaX < 0 && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < touchSlop) {
                swiping = true;
                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL | ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
            if (swiping) {
                result = true;
                // The row tracks the finger directly: down at 900 and now at 700 gives -200.
                // Rightward offsets are clamped to 0, but there is no left bound until release.
                if (deltaX > 0) {
                    deltaX = 0;
                }
                swipedView.setTranslationX(deltaX);
            } else {
                result = super.onTouchEvent(ev);
            }
        }
        return result;
    }

    private void handleActionUp(MotionEvent ev) {
        if (velocityTracker != null && swipedView != null && swiping) {
            float deltaX = ev.getX() - downX;
            velocityTracker.computeCurrentVelocity(1000);
            float velocityX = Math.abs(velocityTracker.getXVelocity());
            float velocityY = Math.abs(velocityTracker.getYVelocity());
            boolean isNeedSwipeFling;
            // With swipeViewWidth 1000, dragging more than 250 px (integer division) opens;
            // otherwise only a fast, mostly horizontal fling does. Either way the drag must point
            // left.
            if (Math.abs(deltaX) > swipeViewWidth / 4) {
                isNeedSwipeFling = true;
            } else
                isNeedSwipeFling = (flingThreshold <= velocityX && velocityX <= maxFlingVelocity && velocityY < velocityX);
            if (isNeedSwipeFling && deltaX < 0) {
                // With width 1000 and swipeWidth 150, the target is -850, leaving the row's
                // rightmost 150 px showing at the left edge.
                final int targetX = -swipeViewWidth + swipeWidth;
                ObjectAnimator openAnimator = ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), targetX).setDuration(animationTime);
                openAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        opened = true;
                        openedPosition = touchedPosition;
                    }
                });
                openAnimator.start();
            } else {
                ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), 0).setDuration(animationTime);
                closeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        opened = false;
                        openedPosition = AdapterView.INVALID_POSITION;
                    }
                });
                closeAnimator.start();
            }
            // The tracker and swiping flag are reset only on this swipe path; other ups leave them
            // as they are.
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            swiping = false;
        }
    }
}
