/*
 * Computes each cell's outer offsets from its column, so every column ends up the same width and
 * every gap the same size.
 */
package com.jalrarex.chufaba.moudles.custom.adapter;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid (or the rows of a list): horizontalSpace between columns,
 * verticalSpace between rows, and the same around the grid when includeEdge is set.
 */
public class UniversalItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpace;
    private final int verticalSpace;
    private final boolean includeEdge;

    public UniversalItemDecoration(int horizontalSpace, int verticalSpace, boolean includeEdge) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view being removed has no adapter position and gets no offsets.
        if (position < 0) {
            return;
        }
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        // The column comes from the position alone, so every item is taken to fill one span. A
        // layout manager that is not a GridLayoutManager counts as one column.
        int column = position % spanCount;
        if (includeEdge) {
            // With spanCount 3 and horizontalSpace 30, the columns get left/right of 30/10, 20/20
            // and 10/30. The edges are then 30, each gap is 10+20 = 30, and each cell gives up 40.
            outRect.left = horizontalSpace - column * horizontalSpace / spanCount;
            outRect.right = (column + 1) * horizontalSpace / spanCount;
            if (position < spanCount) {
                outRect.top = verticalSpace;
            }
            outRect.bottom = verticalSpace;
        } else {
            // The same numbers without edges give 0/20, 10/10 and 20/0. Gaps are 20+10 = 30, the
            // outer edges 0, and each cell gives up 20.
            outRect.left = column * horizontalSpace / spanCount;
            outRect.right = horizontalSpace - (column + 1) * horizontalSpace / spanCount;
            // Only rows after the first get a top offset, so nothing is added above or below the
            // grid.
            if (position >= spanCount) {
                outRect.top = verticalSpace;
            }
        }
    }
}
