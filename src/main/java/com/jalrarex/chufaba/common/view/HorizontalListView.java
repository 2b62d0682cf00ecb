/*
 * Lays all adapter items out in one row and moves them by a pixel offset rather than by scrolling
 * the view. Drags and flings change scrollOffset, and onLayout clamps it to 0..maxOffset before
 * placing each child by it. Children are rebuilt only after dataChanged is set, by setAdapter or
 * by the adapter's observer. The rebuild happens at the next measure or layout. A GestureDetector
 * sees every touch before the children do, so dragging works even over clickable items.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * List whose items stand side by side and scroll sideways. All items of the adapter are made as
 * children (the lists it shows are short); a tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Starts true so that the first measure builds the children.
     */
    private boolean dataChanged = true;
    /**
     * Pixels of the row that lie left of the padding edge. It can exceed maxOffset between
     * scrollTo and the next layout, which clamps it.
     */
    private int scrollOffset = 0;
    /**
     * Total child width minus visible width. It is computed only in onLayout, so it is 0 before
     * the first layout.
     */
    private int maxOffset = 0;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * Both a change and an invalidation only mark the children stale; the rebuild waits for the
     * requested layout.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling so the row stays under the finger.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once a drag starts, the parent may no longer intercept, so an enclosing scroller
                // does not take the gesture. distanceX is positive when the finger moves left,
                // which raises the offset and shows items further right.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollOffset = clamp(scrollOffset + (int) distanceX);
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling (negative velocity) must raise the
                // offset. The scroller's range 0..maxOffset keeps the end point inside the row,
                // and computeScroll applies each step.
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxOffset, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Hit rects and the event are both in this view's coordinates. Since every adapter
                // item is a child in adapter order, the child index is also the adapter position.
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        scrollOffset = 0;
        dataObserver.onChanged();
    }

    /**
     * No selection is kept, so there is no selected view and setSelection does nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Scrolls so that x pixels of the row lie left of the view; a value past the end (for
     * example Integer.MAX_VALUE) shows the end of the row.
     */
    public void scrollTo(int x) {
        // The fling is stopped first, or computeScroll would overwrite the new offset on the next
        // frame.
        scroller.forceFinished(true);
        scrollOffset = Math.max(0, x);
        requestLayout();
    }

    private int clamp(int offset) {
        return Math.max(0, Math.min(offset, maxOffset));
    }

    private void fillChildren() {
        if (!dataChanged) {
            return;
        }
        dataChanged = false;
        // Every child is discarded and each item is made anew with no convertView, so no views are
        // recycled.
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Items without params take their own width and the full height.
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        fillChildren();
        // Children get at most the height inside the padding, or no bound when the parent gives
        // none. A child with a fixed positive width or height is measured at exactly that size;
        // any other width is unbounded.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, heightSize), MeasureSpec.AT_MOST);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int widthSpec = params.width > 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : childHeightSpec;
            child.measure(widthSpec, heightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Example: AT_MOST 200 with 10px padding top and bottom and children 120 and 150 tall
        // gives 150 + 20 = 170. With a child 190 tall the sum is 210, which is cut to 200. The
        // width is always the size the parent offers.
        int height = heightMode == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : maxChildHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        fillChildren();
        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            totalWidth += getChildAt(i).getMeasuredWidth();
        }
        int visibleWidth = right - left - getPaddingLeft() - getPaddingRight();
        // Example: three children 120 wide with 300 visible give maxOffset 60. Clamping here also
        // covers a list or view that has shrunk since the offset was set.
        maxOffset = Math.max(0, totalWidth - visibleWidth);
        scrollOffset = clamp(scrollOffset);
        // Children start at the left padding, shifted left by the offset, and all sit at the top
        // padding.
        int x = getPaddingLeft() - scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(x, getPaddingTop(), x + width, getPaddingTop() + child.getMeasuredHeight());
            x += width;
        }
    }

    @Override
    public void computeScroll() {
        // Each fling step is applied by a relayout, and another frame is requested until the
        // scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollOffset = clamp(scroller.getCurrX());
            requestLayout();
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees the event before the children do. The event counts as handled if
        // either the children or the detector took it.
        boolean handled = gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }
}
