/*
 * Grid divider. getItemOffsets reserves room for the divider under every cell and to the right of
 * every cell not in the last column. onDraw paints the drawable into that room, then reports the
 * row height taken from the first visible child. The span count comes from a GridLayoutManager, or
 * is 1 for any other layout manager, so a plain list gets only bottom spacing.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider drawable below and to the right of each cell of a grid, and tells the listener
 * the height one row takes (cell plus divider) whenever that height changes.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

    public interface OnHeightChangeListener {
        void onHeightChanged(int height);
    }

    private final Drawable divider;
    private OnHeightChangeListener listener;
    /**
     * Last height reported. It starts at -1 so the first measured frame always reports.
     */
    private int rowHeight = -1;

    public DividerGridItemDecoration(Context context, int dividerRes) {
        divider = ContextCompat.getDrawable(context, dividerRes);
    }

    public void setListener(OnHeightChangeListener listener) {
        this.listener = listener;
    }

    private int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    private int dividerHeight() {
        // A drawable without an intrinsic size returns -1, which is clamped to 0 so it adds no
        // offset.
        return divider == null ? 0 : Math.max(divider.getIntrinsicHeight(), 0);
    }

    private int dividerWidth() {
        return divider == null ? 0 : Math.max(divider.getIntrinsicWidth(), 0);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 3 spans, positions 2, 5 and 8 give (position + 1) % 3 == 0 and get no right offset;
        // with one span every cell counts as last.
        boolean lastColumn = (position + 1) % spanCount(parent) == 0;
        outRect.set(0, 0, lastColumn ? 0 : dividerWidth(), dividerHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (divider != null) {
                // below the cell
                int left = child.getLeft() - params.leftMargin;
                // Extended by the divider width so the bottom line also fills the corner where it
                // meets the right-hand divider.
                int right = child.getRight() + params.rightMargin + dividerWidth();
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(left, top, right, top + dividerHeight());
                divider.draw(c);
                // right of the cell
                int rightTop = child.getTop() - params.topMargin;
                int rightBottom = child.getBottom() + params.bottomMargin;
                int rightLeft = child.getRight() + params.rightMargin;
                divider.setBounds(rightLeft, rightTop, rightLeft + dividerWidth(), rightBottom);
                divider.draw(c);
            }
        }
        if (childCount > 0) {
            View first = parent.getChildAt(0);
            int height = first.getHeight() + dividerHeight();
            // Skips children not yet measured (height 0). Example: a 120 px cell with a 2 px
            // divider reports 122 once, and later frames with the same height report nothing.
            if (height != rowHeight && first.getHeight() > 0) {
                rowHeight = height;
                if (listener != null) {
                    listener.onHeightChanged(height);
                }
            }
        }
    }
}
