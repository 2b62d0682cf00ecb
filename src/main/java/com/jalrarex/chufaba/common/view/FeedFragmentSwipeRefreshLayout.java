/*
 * Adds no behaviour of its own: both constructors pass straight to SwipeRefreshLayout, so it
 * refreshes and draws exactly as the support widget does.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh container of the feed-style list screens.
 */
public class FeedFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

    public FeedFragmentSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FeedFragmentSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
