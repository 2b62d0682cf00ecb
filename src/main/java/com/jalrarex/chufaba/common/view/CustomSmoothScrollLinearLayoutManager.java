/*
 * smoothScrollToPosition first lets LinearLayoutManager start its usual animated scroll, then at
 * once starts EmptySmoothScroller for the same position. Because startSmoothScroll stops a running
 * scroller before starting a new one, the default animation is replaced by one whose callbacks
 * request no movement.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CustomSmoothScrollLinearLayoutManager extends LinearLayoutManager {

    public CustomSmoothScrollLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        super.smoothScrollToPosition(recyclerView, state, position);
        RecyclerView.SmoothScroller smoothScroller = new EmptySmoothScroller();
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    // 不做任何滚动处理的SmoothScroller
    private class EmptySmoothScroller extends RecyclerView.SmoothScroller {

        @Override
        protected void onStart() {

        }

        @Override
        protected void onStop() {

        }

        @Override
        protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, Action action) {
        }

        @Override
        protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {

        }
    }
}
