/*
 * Makes a ViewPager report that it can always scroll horizontally, even when its pages do not fill
 * the screen. The constructors register one internal listener with the superclass. The overridden
 * setOnPageChangeListener only stores the caller's listener, and the internal listener forwards
 * each scroll, selection and state callback to it when one is set.
 */
package com.jalrarex.chufaba.common.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 无论屏幕内容是否填充满，都可以滚动
 */
public class AlwaysCanScrollHorizontallyViewPager extends ViewPager {

    public AlwaysCanScrollHorizontallyViewPager(final Context context) {
        super(context);
        init();
    }

    public AlwaysCanScrollHorizontallyViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Calls super directly because the override below only stores a field.
        // internalPageListener is already assigned here, since field initializers run before the
        // constructor body.
        super.setOnPageChangeListener(internalPageListener);
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        return true;
    }

    private OnPageChangeListener pageChangeListener;

    @Override
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        // Replaces any earlier listener. Passing null stops the forwarding, while the internal
        // listener stays registered with the superclass.
        pageChangeListener = listener;
    }

    private OnPageChangeListener internalPageListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(final int position) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

}
