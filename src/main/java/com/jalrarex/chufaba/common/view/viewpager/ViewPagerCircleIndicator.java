/*
 * Shows one small dot per adapter page in a centred row, plus a separate foreground dot that
 * slides over the dot of the selected page. setViewPager must run after the pager has an adapter.
 * It takes over the pager's single page-change listener and forwards every callback to the
 * listeners added through addPageChangeListener. An adapter DataSetObserver and refreshIndicators
 * keep the dot count equal to the page count. After layout, a one-shot global layout listener
 * measures where the first dot sits; setCurrentIndicator then animates the moving dot's left
 * margin from that offset.
 */
package com.jalrarex.chufaba.common.view.viewpager;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于ViewPager中圆圈区域
 */
public class ViewPagerCircleIndicator extends FrameLayout {

    // 放圆圈区域的布局
    private LinearLayout container;
    // 移动的小圆圈
    private View movingIndicator;
    /**
     * Shared by the layout listener and the animator, which both write leftMargin and reapply it
     * to movingIndicator.
     */
    private FrameLayout.LayoutParams indicatorParams;

    private ViewPager viewPager;
    /**
     * Starts at -1 and is set to the clamped index each time the moving dot is animated.
     */
    private int currentIndex;

    private ValueAnimator animator;
    // 圆圈大小及间距
    private int indicatorSize;
    /**
     * Step between dot centres is indicatorSize + indicatorSpacing, so this must match the width
     * of the divider drawable placed between dots.
     */
    private int indicatorSpacing;
    // 移动起始位移
    private int startOffset;
    private final List<ViewPager.OnPageChangeListener> pageListeners = new ArrayList<ViewPager.OnPageChangeListener>();


    public ViewPagerCircleIndicator(Context context) {
        super(context);
        currentIndex = -1;
        init();
    }

    public ViewPagerCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentIndex = -1;
        init();
    }

    public ViewPagerCircleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        currentIndex = -1;
        init();
    }

    private void init() {
        // In the layout editor no child views are created, so container and movingIndicator stay
        // null there.
        if (isInEditMode()) {
            return;
        }
        container = new LinearLayout(getContext());
        container.setGravity(Gravity.CENTER);
        container.setDividerDrawable(getContext().getResources().getDrawable(R.drawable.common_divider_8dp));
        // Dividers only between dots keep the row's spacing uniform, so dot i starts at first dot
        // left + i * (size + spacing).
        container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        indicatorSize = DisplayUtil.dpToPx(6.0F);
        indicatorSpacing = DisplayUtil.dpToPx(8.0F);
        movingIndicator = new View(getContext());
        movingIndicator.setBackgroundResource(R.drawable.shape_circle_no_border_green_solid);
        indicatorParams = new FrameLayout.LayoutParams(indicatorSize, indicatorSize);
        indicatorParams.gravity = Gravity.CENTER_VERTICAL;
        // Added after the container, so it is drawn on top of the background dots.
        addView(movingIndicator, indicatorParams);
    }

    // 控制没有选中的圆圈背景 -- 相当于底盘
    private int backIndicatorDrawable = R.drawable.shape_circle_no_border_white_10_solid;

    public void setBackIndicatorDrawable(int drawableResId) {
        this.backIndicatorDrawable = drawableResId;
        // Repaints existing dots with the new drawable. This has no effect before setViewPager,
        // because refreshIndicators returns early while viewPager is null.
        refreshIndicators();
    }

    public void setForegroundIndicatorDrawable(int drawableResId) {
        movingIndicator.setBackgroundResource(drawableResId);
    }

    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null) {
            throw new NullPointerException("ViewPager is null");
        }
        if (viewPager.getAdapter() == null) {
            throw new NullPointerException("should set PagerAdapter for ViewPager before call setViewPager");
        }

        this.viewPager = viewPager;
        // setOnPageChangeListener holds a single listener, so any listener set on the pager
        // earlier is replaced; others must register through addPageChangeListener.
        this.viewPager.setOnPageChangeListener(pageChangeListener);

        // DataSetObserver:连接 ViewPagerCircleIndicator 和 ViewPager
        this.viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshIndicators();
            }
        });
        refreshIndicators();
    }

    public void refreshIndicators() {
        if (viewPager == null) {
            return;
        }
        // 页数与圆圈数量之差
        int diff = viewPager.getAdapter().getCount() - container.getChildCount();
        for (; diff > 0; diff--) {
            // 向容器中添加圆圈
            addIndicatorDot();
        }
        for (; diff < 0; diff++) {
            // 从容器中移除圆圈
            container.removeViewAt(0);
        }

        // 设置圆圈的背景
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = container.getChildAt(i);
            if (v != null) {
                v.setBackgroundResource(backIndicatorDrawable);
            }
        }
        // Positions are only known after layout, so the moving dot is placed by layoutListener
        // once the first dot is laid out.
        if (count > 0) {
            container.getChildAt(0).getViewTreeObserver().
                    addOnGlobalLayoutListener(layoutListener);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Removes itself first so it runs once per registration.
                    CommonUtils.removeGlobalLayoutListener(container.getChildAt(0), this);
                    // Dots are centred inside the container, so the first dot's left is relative
                    // to the container and the container's own left must be added.
                    startOffset = container.getLeft() + container.getChildAt(0).getLeft();
                    indicatorParams.leftMargin = startOffset +
                            viewPager.getCurrentItem() * (indicatorSize + indicatorSpacing);
                    movingIndicator.setLayoutParams(indicatorParams);
                    movingIndicator.setVisibility(VISIBLE);
                }
            };

    private void addIndicatorDot() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
        View v = new View(getContext());
        v.setBackgroundResource(backIndicatorDrawable);
        // 设置点击事件
        v.setOnClickListener(dotClickListener);
        container.addView(v, params);
    }

    // 设置当前索引下圆圈的变换
    private void setCurrentIndicator(int index) {
        if (startOffset > 0 && container.getChildCount() > 0) {
            movingIndicator.setVisibility(VISIBLE);
            // Clamps to the dot range. With 4 dots, index 7 becomes 3 and -1 becomes 0.
            index = (index < 0) ? 0 :
                    (index >= container.getChildCount() ? (container.getChildCount() - 1) : index);
            if (animator != null) {
                // Cancelling first stops a running animation from overwriting leftMargin after the
                // new one starts. The new animation starts from wherever the dot currently is.
                animator.cancel();
            }
            // 移动距离 = startOffset + (indicatorSize + indicatorSpacing) * index
            int start = startOffset + (indicatorSize + indicatorSpacing) * index;
            animator = ValueAnimator.ofInt(indicatorParams.leftMargin, start);
            animator.setDuration(100); //持续时间、动画时长
            animator.addUpdateListener(animationUpdateListener);
            animator.addListener(animatorListener);
            animator.start();
            currentIndex = index;
        } else {
            movingIndicator.setVisibility(GONE);
        }
    }

    // 点击事件
    private OnClickListener dotClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = container.indexOfChild(v);
            if (index >= 0 && index < viewPager.getAdapter().getCount()) {
                // The pager then reports onPageSelected, which moves the indicator, so the dot is
                // not moved here directly.
                viewPager.setCurrentItem(index, true);
            }
        }
    };

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    private ValueAnimator.AnimatorUpdateListener animationUpdateListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // 由动画值更新 indicatorParams.leftMargin
                    indicatorParams.leftMargin = (Integer) animation.getAnimatedValue();
                    movingIndicator.setLayoutParams(indicatorParams);
                }
            };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 接口方法的实现
            for (ViewPager.OnPageChangeListener listener : pageListeners) {
                if (listener != null) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (ViewPager.OnPageChangeListener listener : pageListeners) {
                // 当索引改变时通知发生变化 [重要]
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
            // Listeners are notified before the moving dot starts animating.
            setCurrentIndicator(position);
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {
            // 通知监听者scrollState的状态
            for (ViewPager.OnPageChangeListener listener : pageListeners) {
                if (listener != null) {
                    listener.onPageScrollStateChanged(scrollState);
                }
            }
        }
    };

    public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListeners.add(listener);
    }
}
