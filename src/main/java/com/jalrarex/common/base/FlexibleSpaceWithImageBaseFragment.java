/*
 * Base for fragments with a stretchable image header: scroll callbacks from an observable scroll
 * view are forwarded to applyScrollY, which subclasses implement to move the header. The fragment
 * can also be told to scroll its own view with id scroll, and can store a scroll position in its
 * arguments.
 */
package com.jalrarex.common.base;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

/**
 * 带图片头部的可伸缩Fragment的父类
 */
public abstract class FlexibleSpaceWithImageBaseFragment<S extends com.github.ksoichiro.android.observablescrollview.Scrollable>
        extends com.jalrarex.chufaba.moudles.base.BaseFragment
        implements com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks {

    /**
     * Default header height of 220 dp, converted to pixels; setHeaderHeight replaces it.
     */
    protected int headerHeight = DisplayUtil.dpToPx(220f); // 图片高度

    public void setHeaderHeight(int v){
        this.headerHeight = v;
    }

    /**
     * 保存上次的滚动位置
     *
     * @param scrollY
     */
    public void saveScrollY(int scrollY) {
        // Negative positions are ignored; otherwise the whole arguments Bundle is replaced by one
        // holding only ARG_SCROLL_Y.
        if (scrollY >= 0) {
            Bundle args = new Bundle();
            args.putInt("ARG_SCROLL_Y", scrollY);
            setArguments(args);
        }
    }

    /**
     * 重新设置fragment的scrollY
     * @param scrollY
     * @param threshold 只用于日志输出
     */
    public void setScrollY(int scrollY, int threshold) {
        Log.w("setScrollY", "scrollY:" + scrollY + "   threshold:" + threshold);
        final View view = getView();
        if (view != null) {
            final S s = (S) view.findViewById(R.id.scroll);
            if (s != null) {
                s.scrollVerticallyTo(scrollY);
            }
        }
    }

    public void updateScrollY(int scrollY) {
        applyScrollY(scrollY, getView());
    }

    @Override
    public final void onDownMotionEvent() {

    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Skips scroll events that arrive while the fragment has no view, since applyScrollY is
        // given that view.
        if (getView() != null) {
            Log.i("onScrollChanged", "scrollY:" + scrollY + "  firstScroll:" + firstScroll
                    + " dragging:" + dragging);
            applyScrollY(scrollY, getView());
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    protected abstract void applyScrollY(int scrollY, View view);
}
