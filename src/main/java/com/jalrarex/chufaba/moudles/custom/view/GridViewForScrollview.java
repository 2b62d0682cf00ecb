/*
 * A GridView that measures itself at its full content height, so that inside a ScrollView every
 * row is shown rather than one.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 嵌套在ScrollView中的表格ViewGroup
 * 用来处理Android GridView嵌套ScrollView 只显示一行
 */
public class GridViewForScrollview extends GridView {

    public GridViewForScrollview(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public GridViewForScrollview(Context ctx) {
        super(ctx);
    }

    public GridViewForScrollview(Context ctx, AttributeSet attrs, int n) {
        super(ctx, attrs, n);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to
        // fit in the remaining bits. AT_MOST with this size lets the grid take all the height its
        // rows need.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2,  // 使用最大值才能在 ScrollView 中正确展开
                View.MeasureSpec.AT_MOST
        );
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
