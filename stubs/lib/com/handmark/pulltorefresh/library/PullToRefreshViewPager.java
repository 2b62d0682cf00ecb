/*
 * Part of the PullToRefresh stand-in (see PullToRefreshBase): a MyViewPager that can be pulled
 * sideways past its first or last page. Letting go of a pull far enough calls the
 * OnReleaseCompleteListener (the app opens a full list with it), then any refresh listener.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

public class PullToRefreshViewPager extends PullToRefreshBase<MyViewPager> {

    public interface OnReleaseCompleteListener {
        void onReleaseComplete();
    }

    private OnReleaseCompleteListener releaseCompleteListener;

    public PullToRefreshViewPager(Context context) {
        super(context);
    }

    public PullToRefreshViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnReleaseCompleteListener(OnReleaseCompleteListener listener) {
        this.releaseCompleteListener = listener;
    }

    @Override
    protected int getPullOrientation() {
        return HORIZONTAL;
    }

    @Override
    protected MyViewPager createRefreshableView(Context context, AttributeSet attrs) {
        return new MyViewPager(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getCurrentItem() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        PagerAdapter adapter = getRefreshableView().getAdapter();
        return adapter != null && getRefreshableView().getCurrentItem() == adapter.getCount() - 1;
    }

    @Override
    protected void onPullReleased(boolean fromStart) {
        if (releaseCompleteListener != null) {
            releaseCompleteListener.onReleaseComplete();
        }
        super.onPullReleased(fromStart);
        onRefreshComplete();
    }
}
