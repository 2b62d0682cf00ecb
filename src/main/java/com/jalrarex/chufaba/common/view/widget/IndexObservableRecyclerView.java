/*
 * Every constructor adds a scroll listener that reads computeVerticalScrollOffset after each
 * scroll and reports it with two flags. firstScroll is set on each touch down and cleared after
 * the first report; dragging runs from down to up or cancel. The direction of the latest scroll is
 * kept in scrollState and handed over when the finger lifts. Nothing is reported until
 * setScrollViewCallbacks has been called.
 */
package com.jalrarex.chufaba.common.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;

/**
 * BaseRecyclerView (headers, footers, load-more) of the home index pages that also reports its
 * vertical scroll position and the touches on it to ObservableScrollViewCallbacks, so the page can
 * move its header and bottom bar with the list.
 */
public class IndexObservableRecyclerView extends BaseRecyclerView {

    private ObservableScrollViewCallbacks callbacks;
    /**
     * The last reported offset, compared with the next one to get the direction.
     */
    private int prevScrollY = 0;
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState = ScrollState.STOP;

    public IndexObservableRecyclerView(Context context) {
        super(context);
        listenToScroll();
    }

    public IndexObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenToScroll();
    }

    public IndexObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listenToScroll();
    }

    private void listenToScroll() {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (callbacks == null) {
                    return;
                }
                // The offset comes from RecyclerView's own computation, not from adding up dy
                // values.
                int scrollY = computeVerticalScrollOffset();
                callbacks.onScrollChanged(scrollY, firstScroll, dragging);
                firstScroll = false;
                // Example: 100 then 140 gives UP, 140 then 120 gives DOWN; an equal offset keeps
                // the previous state.
                if (prevScrollY < scrollY) {
                    scrollState = ScrollState.UP;
                } else if (scrollY < prevScrollY) {
                    scrollState = ScrollState.DOWN;
                }
                prevScrollY = scrollY;
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = true;
            dragging = true;
            // Reset on each down so a touch that ends without scrolling reports STOP.
            scrollState = ScrollState.STOP;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            int action = ev.getActionMasked();
            // Ends the drag and hands over the direction of the last scroll during it.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                callbacks.onUpOrCancelMotionEvent(scrollState);
            }
        }
        return super.onTouchEvent(ev);
    }
}
