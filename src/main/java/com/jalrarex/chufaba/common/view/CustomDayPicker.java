/*
 * Horizontal day strip in which each item is one third of the screen width. When the view spans
 * the screen, three items fit and the selected one sits in the middle. populateItems fills the
 * inner container with a blank leading spacer, an "all" item, one DayPickerItemView per day and a
 * blank trailing spacer, and tags each child with its own index. A tap, the end of a fast fling,
 * or a lift without one all go through selectItem. selectItem scrolls the chosen child to the
 * middle, recolors the new and old items, and reports both to the listener with indices shifted
 * down by one. currentIndex holds the selected child index and starts at 1, the all item.
 */
package com.jalrarex.chufaba.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.DayVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;

import java.util.List;

public class CustomDayPicker extends HorizontalScrollView {

    /**
     * Looked up by id inside this view. If the constructor finds nothing, populateItems looks it
     * up again.
     */
    private LinearLayout container;
    /**
     * Number of children in the container: the days plus the two spacers and the all item, which
     * is days.size() + 3.
     */
    private int itemCount = 0;
    private int itemWidth = 0;
    private Context context;
    /**
     * Set by a fast fling and cleared once the scroll settles, so ACTION_UP does not snap while a
     * fling is still moving.
     */
    private boolean flinging;
    private int currentIndex = 1;

    private OnDayChangedListener dayChangedListener;

    public interface OnDayChangedListener {
        void onDayChanged(int currentIndex, int previousIndex);
    }

    public CustomDayPicker(Context context) {
        super(context);
        this.context = context;
        setupLayout();
    }

    public CustomDayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupLayout();
    }

    private void setupLayout() {
        // Integer division, so a 1080-pixel screen gives 360 and a 1081-pixel screen also gives
        // 360.
        itemWidth = DisplayUtil.getScreenWidth() / 3;
        container = (LinearLayout) findViewById(R.id.day_picker_container);
    }

    public void setItems(List<DayVO> days) {
        // Selection starts on child 1, the all item.
        setDays(days, 1);
    }

    public void setDays(List<DayVO> days, int currentIndex) {
        // Example: 4 days give 7 children, with tags 0 to 6.
        itemCount = days.size() + 3;
        populateItems(days, itemWidth);
        // Scrolling has to wait for layout, because the new children have no width until then.
        scrollWhenLaidOut(currentIndex);
    }

    /**
     * 布局载入完成后才可改变滚动
     */
    public void scrollWhenLaidOut(final int currentIndex) {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself straight away, so later layouts do not scroll back
                // to this index.
                CommonUtils.removeGlobalLayoutListener(CustomDayPicker.this, this);
                // For index 1 the target would be 0, so no scroll is requested. A larger index
                // puts that child in the middle; for example, index 3 with 360-pixel items scrolls
                // to 720.
                if (currentIndex > 1) {
                    smoothScrollTo((currentIndex - 1) * itemWidth, 0);
                }
                // More than three children means at least one day exists. Unlike selectItem, this
                // neither calls the listener nor recolors the old item.
                if (container.getChildCount() > 3) {
                    View child = container.getChildAt(currentIndex);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextColor(context.getResources().getColor(R.color.common_green));
                    } else if (child instanceof DayPickerItemView) {
                        ((DayPickerItemView) child).setSelectedColor();
                    }
                    CustomDayPicker.this.currentIndex = currentIndex;
                }
            }
        });
    }

    private void populateItems(List<DayVO> days, int itemWidth) {
        if (container == null) {
            container = (LinearLayout) findViewById(R.id.day_picker_container);
        }
        container.removeAllViews();
        if (days != null) {
            TextView leadingSpacer = new TextView(context);
            leadingSpacer.setWidth(itemWidth);
            FrameLayout.LayoutParams leadingParams = new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            leadingSpacer.setLayoutParams(leadingParams);
            leadingSpacer.setGravity(Gravity.CENTER);
            // selectItem rejects tag 0, so a tap on the leading spacer does nothing.
            leadingSpacer.setTag(0);
            leadingSpacer.setOnClickListener(itemClickListener);
            container.addView(leadingSpacer);

            TextView allDaysView = new TextView(context);
            allDaysView.setWidth(itemWidth);
            FrameLayout.LayoutParams allDaysParams = new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            allDaysView.setLayoutParams(allDaysParams);
            allDaysView.setText("全部");
            allDaysView.setTextSize(18);
            allDaysView.setGravity(Gravity.CENTER);
            allDaysView.setTextColor(context.getResources().getColor(R.color.common_dark_gray));
            allDaysView.setTag(1);
            allDaysView.setOnClickListener(itemClickListener);
            container.addView(allDaysView);

            for (int i = 0; i < days.size(); i++) {
                DayPickerItemView child = new DayPickerItemView(context);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                child.setLayoutParams(llp);
                child.setData(days.get(i).dayName, days.get(i).locationName);
                // Days take tags from 2 upward, so each tag matches the child's index.
                child.setTag(i + 2);
                child.setOnClickListener(itemClickListener);
                container.addView(child);
            }

            TextView trailingSpacer = new TextView(context);
            trailingSpacer.setWidth(itemWidth);
            FrameLayout.LayoutParams trailingParams = new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            trailingSpacer.setLayoutParams(trailingParams);
            trailingSpacer.setGravity(Gravity.CENTER);
            // The child count before this add is days.size() + 2, which is itemCount - 1, so
            // selectItem rejects this tag too.
            trailingSpacer.setTag(container.getChildCount());
            trailingSpacer.setOnClickListener(itemClickListener);
            container.addView(trailingSpacer);
        }
    }

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cast relies on every child carrying its index as an Integer tag.
            selectItem((Integer) v.getTag());
        }
    };

    // 滚动到指定的子项
    private void selectItem(int index) {
        // Only the all item and the days can be selected, indices 1 to itemCount - 2. With 4 days,
        // itemCount is 7, so indices 1 to 5 pass, while the spacers at 0 and 6 fail.
        if (index > 0 && index < itemCount - 1) {
            // This scrolls even when the index is unchanged, which re-centres the strip after a
            // partial drag.
            smoothScrollTo((index - 1) * itemWidth, 0);
            // Without a listener set, the colors stay as they are and only currentIndex changes.
            if (dayChangedListener != null && index != currentIndex) {
                View child = container.getChildAt(index);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(context.getResources().getColor(R.color.common_green));
                } else if (child instanceof DayPickerItemView) {
                    ((DayPickerItemView) child).setSelectedColor();
                }

                View oldChild = container.getChildAt(currentIndex);
                if (oldChild instanceof TextView) {
                    ((TextView) oldChild).setTextColor(context.getResources().getColor(R.color.common_dark_gray));
                } else if (oldChild instanceof DayPickerItemView) {
                    ((DayPickerItemView) oldChild).setNormalColor();
                }

                // Child index i is reported as i - 1, so 0 means the all item and the first day is
                // reported as 1.
                dayChangedListener.onDayChanged(index - 1, currentIndex - 1);
            }
            currentIndex = index;
        }
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        // Only a fling faster than 300 pixels per second sets flinging. Slower flings are snapped
        // on ACTION_UP instead.
        if (Math.abs(velocityX) > 300) {
            flinging = true;
        }
        LogUtils.debug("fling", "fling:" + flinging);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // During a fling, snap once movement nearly stops (under 2 px per step), the scroll
        // reaches its right end (the strip's width less the view's), or it returns to 0.
        if (flinging && ((Math.abs(l - oldl) < 2) || l >= container.getWidth() - getWidth() || l == 0)) {
            snapToNearestItem();
            // Cleared after snapping, so further scroll steps, including the snap's own smooth
            // scroll, do not snap again.
            flinging = false;
        }
    }

    private void snapToNearestItem() {
        int offset = getScrollX();
        int index = offset / itemWidth;
        LogUtils.debug("moveItem", "index:" + index + "offset:" + offset);
        // Example with 360-pixel items: an offset of 900 gives index 2 and a remainder of 180,
        // which is not above 180, so child 3 is selected and scrolled to 720. An offset of 920
        // leaves a remainder of 200 and selects child 4 at 1080.
        if (offset % itemWidth > itemWidth / 2) {
            selectItem(index + 2);
        } else {
            selectItem(index + 1);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first because, on ACTION_UP, the scroll view can call fling, which sets
        // flinging before the check below. A fast swipe is therefore not snapped while it is still
        // moving.
        super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                LogUtils.debug("action_up", "fling:" + flinging);
                if (!flinging) {
                    snapToNearestItem();
                }
                break;
        }
        return false;
    }

    public void setOnDayChangedListener(OnDayChangedListener dayChangedListener) {
        this.dayChangedListener = dayChangedListener;
    }

}
