/*
 * RecyclerView for a plan's detail list with three extra behaviours. Vertical drags animate the
 * base class's scroll fraction. A row whose SwipeScrollView (scroll_layout) is swiped open gets
 * closed when the user presses a different row. Rows can also be collapsed with an animation
 * before a callback is told to remove them. onInterceptTouchEvent tracks the pressed row and may
 * claim a gesture, and onTouchEvent reads the drag direction. The swiping flag links the two so
 * that the rest of a claimed gesture is swallowed.
 */
package com.jalrarex.chufaba.moudles.plan.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.SwipeScrollView;
import com.jalrarex.chufaba.common.view.base.IndexableRecyclerView;

public class PlanDetailRecyclerView extends IndexableRecyclerView {
    private DismissCallback dismissCallback;
    /**
     * Child index (not adapter position) of the row pressed last; -1 when none, and reset to -1
     * when a claimed gesture ends.
     */
    private int pressedIndex = -1;
    private float downX, downY;
    /**
     * Set by an upward drag and cleared by a downward one; the swipe listener forwards row scroll
     * progress to setScrollFraction only while this is true.
     */
    private boolean expanded = false;
    private int touchSlop;
    private boolean swiping;
    private View currentChild;
    private Context context;

    /**
     * Used only by dismissItem; animateSwipe uses its own fixed 200 ms.
     */
    protected long animDuration = 300;

    /**
     * Blocks new swipe animations until an update frame reports the value 1.
     */
    private boolean animating = false;
    private ValueAnimator animator = null;

    private SwipeScrollView.OnSwipeScrollListener swipeListener = new SwipeScrollView.OnSwipeScrollListener() {
        @Override
        public void onScrollProgress(float progress, float velocity) {
            if (expanded) {
                setScrollFraction(progress);
            }
        }
    };

    public PlanDetailRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public PlanDetailRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanDetailRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Row tracking runs only after setInterceptEnabled(false); with the default true this
        // method defers straight to the base class.
        if (!interceptEnabled) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();

                    // Take the previously pressed row's swipe layout before currentChild is
                    // overwritten with the row under the finger.
                    SwipeScrollView layout = null;
                    if (currentChild != null) {
                        layout = (SwipeScrollView) currentChild.findViewById(R.id.scroll_layout);
                    }
                    currentChild = findChildViewUnder(e.getX(), e.getY());
                    if (currentChild != null) {
                        int index = indexOfChild(currentChild);
                        // Example: row 2 is scrolled open and the press lands on row 5. Row 2
                        // scrolls back to its start, and returning true claims the gesture, so row
                        // 5 gets no press and the later events are consumed in onTouchEvent.
                        if (layout != null && layout.isScrolled() && pressedIndex != -1 && pressedIndex != index) {
                            swiping = true;
                            layout.scrollToStart();
                            return true;
                        }
                        pressedIndex = index;
                        // Each pressed row gets the shared swipeListener, so its swipe progress
                        // can drive the scroll fraction while the list is expanded.
                        if (currentChild != null && currentChild.findViewById(R.id.scroll_layout) != null) {
                            ((SwipeScrollView) currentChild.findViewById(R.id.scroll_layout)).setOnSwipeScrollListener(swipeListener);
                        }
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    private boolean interceptEnabled = true;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While a gesture is claimed, the down event is consumed instead of resetting the
                // start point.
                if (!swiping) {
                    downX = e.getX();
                    downY = e.getY();
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The end of a claimed gesture clears swiping, pressedIndex and expanded and
                // consumes the event.
                if (swiping) {
                    swiping = false;
                    pressedIndex = -1;
                    expanded = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping) {
                    // A move counts as vertical when the vertical distance exceeds the horizontal
                    // one, and as upward when downY is greater than y. Example: down at (100,500)
                    // and move to (110,440) gives 10 < 60 and 500 - 440 > 0, so the expand
                    // animation starts once. The start point is then reset here so the reverse
                    // test measures from this point.
                    if (Math.abs(e.getX() - downX) < Math.abs(e.getY() - downY) &&
                            downY - e.getY() > 0) {
                        if (!expanded) {
                            animateSwipe(true);
                            downX = e.getX();
                            downY = e.getY();
                            expanded = true;
                        }
                    } else if (Math.abs(e.getX() - downX) < Math.abs(e.getY() - downY) &&
                            e.getY() - downY > 0) {
                        // A downward vertical drag collapses only if currently expanded, again
                        // resetting the start point.
                        if (expanded) {
                            animateSwipe(false);
                            downX = e.getX();
                            downY = e.getY();
                            expanded = false;
                        }
                    }
                } else {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    private void animateSwipe(final boolean expand) {
        // Expanding drives the fraction from 1 to 0 and collapsing drives it from 0 to 1. Each is
        // skipped when the index bar already sits at that target (start or end) or another swipe
        // animation is running.
        if (animating ||
                expand && isIndexBarAtStart() ||
                !expand && isIndexBarAtEnd()) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1)
                .setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated Float is read back through its string form.
                float value = Float.valueOf(animation.getAnimatedValue().toString());

                if (value == 1) {
                    animating = false;
                }
                if (expand) {
                    setScrollFraction(1 - value);
                } else {
                    setScrollFraction(value);
                }
            }
        });
        animator.start();
        animating = true;
    }

    public interface DismissCallback {
        void onItemDismissed(int position);
    }

    /**
     * Shrinks the row at this adapter position to zero height while fading it, then notifies the
     * dismiss callback. It returns silently when no view holder exists for the position, for
     * example when the row is off-screen.
     */
    public void dismissItem(final int position) {
        ViewHolder holder = findViewHolderForPosition(position);
        if (holder == null || holder.itemView == null) {
            return;
        }

        final View view = holder.itemView;
        if (null == view) {
            return;
        }

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        final int startHeight = view.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, 0).setDuration(animDuration);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator arg0) {
                if (view != null) {
                    if (PlanDetailRecyclerView.this.dismissCallback != null) {
                        PlanDetailRecyclerView.this.dismissCallback.onItemDismissed(position);
                    }
                    // Restores the original height and full alpha after the callback, so the view
                    // is not left collapsed or transparent if it is reused.
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = startHeight;
                    view.setLayoutParams(lp);
                    view.setAlpha(1f);
                }
            }

        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator arg0) {
                layoutParams.height = (int) arg0.getAnimatedValue();
                view.setLayoutParams(layoutParams);
                // Alpha follows the height ratio: a 200 px row at 50 px is drawn at 0.25.
                float alpha = (float) (int) arg0.getAnimatedValue() / startHeight;
                view.setAlpha(alpha);
            }
        });
    }

    public void setOnDismissCallback(DismissCallback callback) {
        dismissCallback = callback;
    }

    /**
     * Passing false turns on the pressed-row tracking in onInterceptTouchEvent.
     */
    public void setInterceptEnabled(boolean enable) {
        interceptEnabled = enable;
    }
}
