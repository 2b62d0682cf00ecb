/*
 * Container that lays out its first two children side by side, each a third of the screen width
 * and the container's full height, and leaves any further children unplaced. Children are measured
 * without constraints, and the container's own size comes from the default measuring.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;

public class LocationEditContainerView extends ViewGroup {

    public LocationEditContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LogUtils.debug("", "widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec" + heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // Spec 0 is an UNSPECIFIED spec of size 0, so each child reports its natural size; the
            // parent's specs are not passed on.
            view.measure(0, 0);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int botom) {
        LogUtils.debug("", "changed = " + changed + " left = " + left + " top = " + top + " right = " + right + " botom = " + botom);
        System.out.println(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setVisibility(VISIBLE);
            LogUtils.debug("", "view.getMeasuredWidth():" + view.getMeasuredWidth());
            LogUtils.debug("", "view.getMeasuredHeight():" + view.getMeasuredHeight());
            LogUtils.debug("", "view.getWidth():" + view.getWidth());
            LogUtils.debug("", "view.getHeight():" + view.getHeight());
            //手动对前两个子view进行布局
            if (i == 0) {
                // Positions come from the screen width, not this view's width. On a 1080px screen
                // the first child spans 0 to 360 and the second 361 to 720.
                view.layout(0, 0, DisplayUtil.getScreenWidth() / 3, botom);
            }
            else if (i == 1) {
                view.layout(DisplayUtil.getScreenWidth() / 3 + 1, 0,
                        DisplayUtil.getScreenWidth() * 2 / 3, botom);
            }
        }
    }

}
