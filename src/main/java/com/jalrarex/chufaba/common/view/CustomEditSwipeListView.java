/*
 * A ListView whose rows each hold an inner view (found by swipeViewId) that the user drags left by
 * up to swipeWidth pixels to open an edit strip, with at most one row tracked as open through
 * openedPosition. On ACTION_DOWN, onInterceptTouchEvent records the down point and row and calls
 * handleActionDown to pick the row view and start a VelocityTracker. onTouchEvent then sends each
 * action to handleTouchActionDown, handleActionMove or handleActionUp, which move the row through
 * translationX and decide on release whether it stays open. All of these share downX/downY,
 * touchedPosition, swipedView, swiping, editMode, opened and openedPosition. resetSwipe and
 * closeOpenedItem close a row from outside, and dismissItem collapses a row's height before
 * reporting its position to OnDismissCallback.
 */
package com.jalrarex.chufaba.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.DisplayUtil;

/**
 * 自定义SwipeListView
 */
public class CustomEditSwipeListView extends ListView {

    private int touchSlop;              //滑动判定的距离
    private int flingThreshold;         //fling时的阈值
    private int maxFlingVelocity;       //fling时的最大速度
    private int screenWidth;            //屏幕的宽度
    protected long animationTime = 150; //动画执行时间

    private float downX;                //按下时的X坐标
    private float downY;                //按下时的Y坐标
    private int touchedPosition;        //触摸到的position
    private int openedPosition;         //执行了swipe操作的
    private View swipedView;            //被触摸到的view
    private boolean swiping;            //正在滑动
    private VelocityTracker velocityTracker;

    private OnDismissCallback dismissCallback;

    /**
     * True while a row is being dragged or is open; it is public, so other code can read or clear
     * it directly, bypassing resetSwipe.
     */
    public boolean editMode = false;

    private boolean opened = false;
    private int swipeWidth = 50;
    private int swipeViewId = 0;

    //删除事件回调
    public interface OnDismissCallback {
        /**
         * Receives the adapter position passed to dismissItem, once the collapse animation has
         * ended.
         */
        void dismiss(int position);
    }

    public void setOnDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void setmAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public CustomEditSwipeListView(Context context) {
        this(context, null);
    }

    public CustomEditSwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomEditSwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        // The fling threshold is eight times the system minimum, so a release counts as a fling
        // only when it is much faster than an ordinary fling.
        flingThreshold = viewConfiguration.getScaledMinimumFlingVelocity() * 8;
        maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwipeListView);
        // The attribute is read as pixels; without it the default of 50 is taken as 50 px.
        swipeWidth = a.getDimensionPixelOffset(R.styleable.CustomSwipeListView_swipeWidth, swipeWidth);
        swipeViewId = a.getResourceId(R.styleable.CustomSwipeListView_swipeViewId, 0);
        // Compared with view-relative x values to find the rightmost swipeWidth strip, where the
        // open row's edit area sits.
        screenWidth = DisplayUtil.getScreenWidth();
        a.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                LogUtils.debug("listview_InterceptTouchEvent_down", "X = " + ev.getX() + ",Y = " + ev.getY());
                downX = ev.getX();
                downY = ev.getY();
                touchedPosition = pointToPosition((int) downX, (int) downY);
                result = handleActionDown(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                LogUtils.debug("listview_InterceptTouchEvent_move", "X = " + ev.getX() + ",Y = " + ev.getY());

                // With screenWidth 1080 and swipeWidth 150, a down at x=1000 on the open row is
                // over 930, so the move is not intercepted and the row's revealed children get it.
                if (editMode && touchedPosition == openedPosition && downX > screenWidth - swipeWidth) {
                    break;
                }
                float dx = ev.getX() - downX; //判断滑动方向
                float dy = ev.getY() - downY;
                // While a row is in edit mode, every other move is taken by the list so that it
                // can close the row.
                if (swipedView != null && editMode) {
                    result = true;
                } else if (Math.abs(dx) > touchSlop && Math.abs(dy) < touchSlop) {
                    result = true;
                } else {
                    result = super.onInterceptTouchEvent(ev);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                LogUtils.debug("listview_InterceptTouchEvent_up", "X = " + ev.getX() + ",Y = " + ev.getY());

                // Outside the protected strip there is no break, so control falls into default and
                // the ListView decides about interception.
                if (editMode && touchedPosition == openedPosition && downX > screenWidth - swipeWidth) {
                    break;
                }

            }
            default:
                result = super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                LogUtils.debug("listview_TouchEvent_down", "X = " + ev.getX() + ",Y = " + ev.getY());
                result = handleTouchActionDown(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                LogUtils.debug("listview_TouchEvent_move", "X = " + ev.getX() + ",Y = " + ev.getY());
                result = handleActionMove(ev);
                break;
            }
            case MotionEvent.ACTION_UP: {
                LogUtils.debug("listview_TouchEvent_up", "X = " + ev.getX() + ",Y = " + ev.getY());
                result = handleActionUp(ev);
                break;
            }
            default:
                result = super.onTouchEvent(ev);
        }

        return result;
    }

    /**
     * Returns whether to intercept the ACTION_DOWN; a fresh tracker is started for every gesture,
     * recycling the previous one.
     */
    private boolean handleActionDown(MotionEvent ev) {
        boolean result = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        // A down in the open row's right strip is left to the children, as in
        // onInterceptTouchEvent.
        if (editMode && touchedPosition == openedPosition && downX > screenWidth - swipeWidth) {
            result = false;
        } else if (swipedView != null && editMode) {
            result = true;
        } else if (touchedPosition != AdapterView.INVALID_POSITION) {
            // Subtracting the first visible position turns the adapter position into a child
            // index; swipedView is null when that row has no view with swipeViewId.
            swipedView = getChildAt(touchedPosition - getFirstVisiblePosition()).findViewById(swipeViewId);
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }
    /**
     * A new down while a row is in edit mode slides it back to 0 and consumes the event; the flags
     * are cleared later by the first branch of handleActionUp, because swiping is still false
     * then.
     */
    private boolean handleTouchActionDown(MotionEvent ev) {
        boolean result = false;
        if (swipedView != null && editMode) {
            result = true;
            ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), 0).setDuration(animationTime).start();
        } else {
            result = super.onTouchEvent(ev);
        }
        return result;
    }

    @SuppressLint("Recycle")
    private boolean handleActionMove(MotionEvent ev) {
        boolean result = true;
        if (velocityTracker != null && swipedView != null) {
            velocityTracker.addMovement(ev);
            if (swipedView == null || !opened) {
                float dx = ev.getX() - downX; //判断滑动方向
                float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dy) < touchSlop) {
                    swiping = true;
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    // A copy of the event is sent as ACTION_CANCEL, keeping the pointer index
                    // bits, so the ListView drops its pressed and click state once a swipe starts.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL | ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    result = true;
                    editMode = true;
                    LogUtils.debug("deltaX", String.valueOf(dx));
                    // dx is clamped to [-swipeWidth, 0]: with swipeWidth 150, dx -200 becomes -150
                    // and dx 30 becomes 0. Reaching the full width stores false under
                    // "guide_user_first_edit".
                    if (dx < -swipeWidth) {
                        dx = -swipeWidth;
                        ChufabaApplication.save("guide_user_first_edit", false);
                    }
                    if (dx > 0) {
                        dx = 0;
                    }
                    if (dx != 0) {
                        LogUtils.debug("deltaX", String.valueOf(dx));
                        // Each move starts a short animation from the current translation to dx;
                        // once the row is already at full width, it is just pinned there.
                        if (Math.abs(swipedView.getTranslationX()) < swipeWidth) {
                            ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), dx).setDuration(animationTime).start();
                        } else {
                            swipedView.setTranslationX(-swipeWidth);
                        }
                    }
                } else {
                    result = super.onTouchEvent(ev);
                }
            }

        } else {
            result = super.onTouchEvent(ev);
        }
        return result;
    }

    /**
     * Snaps the row to 0 without animation and clears all open state, but keeps the swipedView
     * reference.
     */
    public void resetSwipe() {
        if (swipedView != null) {
            swipedView.setTranslationX(0);
        }
        editMode = false;
        opened = false;
        openedPosition = AdapterView.INVALID_POSITION;
    }

    private boolean handleActionUp(MotionEvent ev) {
        boolean result = true;
        // A tap with no drag while in edit mode: the row was already animated back on down, so
        // only the state and the row reference are dropped here.
        if (swipedView != null && editMode && !swiping) {
            editMode = false;
            openedPosition = AdapterView.INVALID_POSITION;
            swipedView = null;
            opened = false;
            LogUtils.debug("editMode", String.valueOf(editMode));
            LogUtils.debug("mOpenedPosition", String.valueOf(openedPosition));
        } else if (velocityTracker != null && swipedView != null && swiping) {
            float deltaX = ev.getX() - downX;
            // Velocities are in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);
            float velocityX = Math.abs(velocityTracker.getXVelocity());
            float velocityY = Math.abs(velocityTracker.getYVelocity());
            boolean isNeedSwipeFling;
            // With swipeWidth 150, a leftward drag past 75 px opens the row. A shorter leftward
            // drag opens only as a fling whose x speed lies between flingThreshold and the maximum
            // and exceeds the y speed.
            if (deltaX < 0 && Math.abs(deltaX) > swipeWidth / 2) {
                isNeedSwipeFling = true;
            } else
                isNeedSwipeFling = deltaX < 0 && (flingThreshold <= velocityX && velocityX <= maxFlingVelocity && velocityY < velocityX);

            if (isNeedSwipeFling) {
                opened = true;
                editMode = true;
                // Recording the row lets the interception checks spare its right strip on later
                // touches.
                openedPosition = touchedPosition;
                ChufabaApplication.save("guide_user_first_edit", false);
                // Opening slides the row to -swipeWidth.
                if (Math.abs(swipedView.getTranslationX()) < swipeWidth) {
                    ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), -swipeWidth).setDuration(animationTime).start();
                } else {
                    swipedView.setTranslationX(-swipeWidth);
                }

            } else {
                opened = false;
                editMode = false;
                openedPosition = AdapterView.INVALID_POSITION;
                ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), 0).setDuration(animationTime).start();
            }
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            swiping = false;
            // The ListView still receives the up after the swipe has been resolved.
            result = super.onTouchEvent(ev);
        } else {
            result = super.onTouchEvent(ev);
        }
        return result;
    }

    /**
     * Acts only when a row is open in edit mode; resetSwipe already zeroes the translation and
     * flags, and dropping swipedView makes the next down pick a fresh row.
     */
    public void closeOpenedItem() {
        if (editMode && openedPosition != AdapterView.INVALID_POSITION) {
            resetSwipe();
            ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), 0).setDuration(animationTime).start();
            swipedView = null;
        }
    }

    public void dismissItem(final int position) {
        // Header views are added because child indices count headers while the position does not;
        // an index outside the range returns silently.
        int childIndex = position - getFirstVisiblePosition() + getHeaderViewsCount();
        if (childIndex < 0 || childIndex > getChildCount()) {
            return;
        }
        final View child = getChildAt(childIndex);
        if (child != null) {
            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            final int originHeight = child.getHeight();
            // The height runs from its measured value down to 0 over animationTime, and the update
            // listener writes each value into the child's layout params.
            ValueAnimator animator = ValueAnimator.ofInt(originHeight, 0).setDuration(animationTime);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end, and only while a row view is tracked, the callback gets the
                    // position, the row slides back, and the original height is restored so the
                    // child, which the ListView may reuse, is full size again.
                    if (swipedView != null) {
                        if (dismissCallback != null) {
                            dismissCallback.dismiss(position);
                        }
                        ObjectAnimator.ofFloat(swipedView, "translationX", swipedView.getTranslationX(), 0).setDuration(animationTime).start();
                        editMode = false;
                        openedPosition = AdapterView.INVALID_POSITION;
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        layoutParams.height = originHeight;
                        child.setLayoutParams(layoutParams);
                    }
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    lp.height = (Integer) animation.getAnimatedValue();
                    child.setLayoutParams(lp);
                }
            });
        }
    }
}
