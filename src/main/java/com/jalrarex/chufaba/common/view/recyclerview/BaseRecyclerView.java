/*
 * Wraps a caller's adapter in an inner adapter that puts header views before its rows and footer
 * views after them, so callers keep using the inner adapter's positions while the RecyclerView
 * sees the combined list. Changes from the inner adapter reach the RecyclerView through
 * dataObserver, which shifts each position by the header count, and nearly every change clears
 * cachedItemCount so the total is recounted. An optional load-more footer, kept as the last
 * footer, holds a spinner that scrollListener shows, calling LoadMoreListener, when the last row
 * scrolls into view. Scroll listeners set from outside are stored and called from scrollListener
 * rather than replacing it.
 */
package com.jalrarex.chufaba.common.view.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jalrarex.chufaba.util.LogUtils;

import java.util.ArrayList;

public class BaseRecyclerView extends RecyclerView {

    protected LoadMoreListener loadMoreListener;
    protected FrameLayout loadMoreView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * The caller's adapter; rows of wrapperAdapter between the headers and the footers map to it.
     */
    protected RecyclerView.Adapter adapter;
    /**
     * Set through setOnScrollListener; scrollListener calls it before its own load-more check, so
     * an outside listener never displaces that check.
     */
    protected RecyclerView.OnScrollListener externalScrollListener;

    /**
     * A pool owned by this view and installed in init; setRecyclerPoolSize sets its cap per view
     * type.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool() {
        @Override
        public void clear() {
            super.clear();
        }

        @Override
        public void setMaxRecycledViews(int viewType, int max) {
            super.setMaxRecycledViews(viewType, max);
        }

        @Override
        public RecyclerView.ViewHolder getRecycledView(int viewType) {
            return super.getRecycledView(viewType);
        }

        @Override
        public void putRecycledView(RecyclerView.ViewHolder scrap) {
            super.putRecycledView(scrap);
        }

    };

    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (externalScrollListener != null)
                externalScrollListener.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (externalScrollListener != null)
                externalScrollListener.onScrolled(recyclerView, dx, dy);

            // Runs only once the row count is known, load-more is on and a layout manager was set
            // through setLayoutManager. While the last row (the spinner footer when load-more is
            // on) is not laid out, loadMorePending is set; the first scroll that finds it laid out
            // clears the flag and, unless the spinner already shows, shows it and calls the
            // listener once. Scrolling it out and back in arms the next call.
            if (cachedItemCount > 0 && loadMoreEnabled && layoutManager != null) {
                if (layoutManager.findViewByPosition(cachedItemCount - 1) == null)
                    loadMorePending = true;
                else if (loadMorePending) {
                    loadMorePending = false;
                    if (loadMoreView.getVisibility() != VISIBLE) {
                        loadMoreView.setVisibility(VISIBLE);
                        if (loadMoreListener != null)
                            loadMoreListener.onLoadMore();
                    }
                }
            }
        }
    };

    /**
     * Total rows of wrapperAdapter, with 0 meaning not yet counted; header, footer and
     * inner-adapter changes set it back to 0.
     */
    protected int cachedItemCount = 0;
    protected boolean loadMoreEnabled = false;
    /**
     * Starts true, so a last row already laid out on the first scroll triggers a load.
     */
    protected boolean loadMorePending = true;

    /**
     * List order is row order; the header at index i gets view type Integer.MIN_VALUE + i and
     * footers count down from Integer.MAX_VALUE, so holders are keyed by these indexes.
     */
    protected final ArrayList<View> headerViews = new ArrayList<>();
    protected final ArrayList<View> footerViews = new ArrayList<>();

    public BaseRecyclerView(Context context) {
        super(context);
        init();
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Installs the pool and the wrapper through the super methods, skipping this class's
     * setAdapter observer handling, and makes scrollListener the listener the RecyclerView itself
     * calls; the overridden setOnScrollListener only stores outside listeners.
     */
    protected void init() {
        setRecyclerPoolSize(2);
        setRecycledViewPool(recycledViewPool);
        super.setAdapter(wrapperAdapter);
        super.setOnScrollListener(scrollListener);
    }

    /**
     * Sets the cap to size for the view type of each current row; a repeated type just gets the
     * same cap again.
     */
    public void setRecyclerPoolSize(int size) {
        int itemCount = wrapperAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++)
            recycledViewPool.setMaxRecycledViews(wrapperAdapter.getItemViewType(i), size);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // Kept so scrollListener can ask whether the last row is laid out.
        layoutManager = layout;
        super.setLayoutManager(layout);
    }

    @Override
    public void setOnScrollListener(RecyclerView.OnScrollListener l) {
        externalScrollListener = l;
    }

    public void setLoadMoreCallback(LoadMoreListener callback) {
        loadMoreListener = callback;
    }

    /**
     * The spinner footer is built once, centered and hidden, then reused. Enabling appends it as
     * the last footer and reports its row: 1 header, 10 items and no other footer give 12 rows and
     * an insert at 11. Disabling removes it and reports the old last index, 11 here, since the
     * count has already dropped to 11. cachedItemCount is cleared first so getItemCount includes
     * the change.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        if (loadMoreEnabled != enabled) {
            if (loadMoreView == null) {
                loadMoreView = new FrameLayout(getContext());
                loadMoreView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ProgressBar bar = new ProgressBar(getContext());
                FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                barLp.gravity = Gravity.CENTER;
                loadMoreView.addView(bar, barLp);
                loadMoreView.setVisibility(View.GONE);
            }
            loadMoreEnabled = enabled;
            cachedItemCount = 0;
            if (loadMoreEnabled) {
                footerViews.add(loadMoreView);
                wrapperAdapter.notifyItemInserted(wrapperAdapter.getItemCount() - 1);
            } else {
                footerViews.remove(loadMoreView);
                wrapperAdapter.notifyItemRemoved(wrapperAdapter.getItemCount());
            }
        }
    }

    /**
     * Only shows or hides the spinner; hiding it after a load lets the next arrival of the last
     * row call the listener again.
     */
    public void setLoadingMore(boolean loadingMore) {
        if (!loadMoreEnabled)
            LogUtils.error("BaseRecyclerView", "load-more is disabled");
        else
            loadMoreView.setVisibility(loadingMore ? VISIBLE : GONE);
    }

    /**
     * Duplicates are ignored; refreshWrapper re-sets the adapter so header view types are assigned
     * again.
     */
    public void addHeaderView(View view) {
        if (view == null)
            LogUtils.error("BaseRecyclerView", "header cannot be null");
        else if (!headerViews.contains(view)) {
            headerViews.add(view);
            refreshWrapper();
        }
    }

    public void addHeaderView(int position, View view) {
        if (view == null)
            LogUtils.error("BaseRecyclerView", "header cannot be null");
        else if (!headerViews.contains(view)) {
            // ArrayList.add throws IndexOutOfBoundsException for a position outside 0 to the
            // header count.
            headerViews.add(position, view);
            refreshWrapper();
        }
    }

    public boolean removeHeaderView(View view) {
        // The wrapper is refreshed even when the view was not present.
        boolean res = headerViews.remove(view);
        refreshWrapper();
        return res;
    }

    public void addFooterView(View view) {
        if (view == null)
            LogUtils.error("BaseRecyclerView", "footer cannot be null");
        else if (!footerViews.contains(view)) {
            // Inserted just before the spinner so the spinner stays the last footer and the last
            // row.
            if (loadMoreEnabled)
                footerViews.add(footerViews.size() - 1, view);
            else
                footerViews.add(view);
            refreshWrapper();
        }
    }

    public boolean hasFooterView(View view) {
        return footerViews.contains(view);
    }

    public boolean removeFooterView(View view) {
        boolean res = footerViews.remove(view);
        refreshWrapper();
        return res;
    }

    /**
     * Recounts the rows and re-sets the wrapper, which also clears the recycled pool so holders
     * keyed by header or footer index are not reused for other views.
     */
    private void refreshWrapper() {
        cachedItemCount = 0;
        super.setAdapter(wrapperAdapter);
    }

    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    public int getFooterViewsCount() {
        // The spinner footer is not counted.
        return loadMoreEnabled ? footerViews.size() - 1 : footerViews.size();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Moves dataObserver from the old adapter to the new one, so only the current adapter
        // notifies the wrapper.
        if (this.adapter != null)
            this.adapter.unregisterAdapterDataObserver(dataObserver);
        this.adapter = adapter;
        if (this.adapter != null)
            this.adapter.registerAdapterDataObserver(dataObserver);
        refreshWrapper();
    }

    @Override
    public ViewHolder findViewHolderForPosition(int position) {
        // Takes an inner-adapter position and shifts it past the headers.
        return super.findViewHolderForPosition(headerViews.size() + position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        super.smoothScrollToPosition(position);
    }

    /**
     * Each callback shifts inner positions by the current header count, so with 2 headers an
     * insert at 0 is reported at 2. Every callback but the move clears cachedItemCount; a move
     * leaves the count unchanged.
     */
    protected RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Sets the pool cap again for the types of all rows after a full change.
            setRecyclerPoolSize(2);
            cachedItemCount = 0;
            wrapperAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            cachedItemCount = 0;
            wrapperAdapter.notifyItemRangeChanged(headerViews.size() + positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            cachedItemCount = 0;
            wrapperAdapter.notifyItemRangeInserted(headerViews.size() + positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            cachedItemCount = 0;
            wrapperAdapter.notifyItemRangeRemoved(headerViews.size() + positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            for (int i = 0; i < itemCount; i++)
                wrapperAdapter.notifyItemMoved(headerViews.size() + fromPosition, headerViews.size() + toPosition);
        }
    };

    /**
     * Maps each combined row to a header, an inner-adapter row or a footer, and forwards holder
     * callbacks to the inner adapter only for inner rows.
     */
    protected final Adapter wrapperAdapter = new Adapter() {

        @Override
        public int getItemViewType(int position) {
            // With 2 headers, 5 items and 1 footer, rows 0 and 1 get MIN_VALUE and MIN_VALUE + 1,
            // rows 2 to 6 the inner adapter's types, and row 7 MAX_VALUE; inner types must stay
            // clear of both ends of the int range.
            int numHeaders = headerViews.size();
            if (position < numHeaders)
                return Integer.MIN_VALUE + position;

            final int adjPosition = position - numHeaders;
            int adapterCount = adapter != null ? adapter.getItemCount() : 0;
            if (adjPosition < adapterCount)
                return adapter.getItemViewType(adjPosition);

            if (adjPosition - adapterCount < footerViews.size())
                return Integer.MAX_VALUE - (adjPosition - adapterCount);
            // Rows past the last footer get the default type.
            return super.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header and footer types get a holder around their stored view; all other types are
            // built by the inner adapter.
            ViewHolder vh = createHeaderFooterHolder(viewType);
            if (vh != null)
                return vh;
            return (adapter != null ? adapter.onCreateViewHolder(parent, viewType) : vh);
        }

        private ViewHolder createHeaderFooterHolder(int viewType) {
            // Inverts getItemViewType: with 2 headers, types below MIN_VALUE + 2 are headers at
            // index viewType - MIN_VALUE; with 2 footers, types above MAX_VALUE - 2 are footers at
            // index MAX_VALUE - viewType.
            if (viewType < headerViews.size() + Integer.MIN_VALUE) {
                View view = headerViews.get(viewType - Integer.MIN_VALUE);
                return new InnerHeaderFooterViewHolder(view);
            } else if (viewType > Integer.MAX_VALUE - footerViews.size()) {
                View view = footerViews.get(Integer.MAX_VALUE - viewType);
                return new InnerHeaderFooterViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Header and footer rows hold ready-made views, so only inner rows are bound, at their
            // position minus the header count.
            if (adapter != null && position >= headerViews.size() &&
                    position < headerViews.size() + adapter.getItemCount())
                adapter.onBindViewHolder(holder, position - headerViews.size());
        }

        @Override
        public int getItemCount() {
            // A count of 0 is never kept, so an empty list is recounted on each call.
            if (cachedItemCount > 0)
                return cachedItemCount;

            cachedItemCount = headerViews.size() + footerViews.size();
            if (adapter != null)
                cachedItemCount += adapter.getItemCount();
            return cachedItemCount;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Header and footer holders were not made by the inner adapter, so its callbacks never
            // see them.
            if (adapter != null && !(holder instanceof InnerHeaderFooterViewHolder))
                adapter.onViewRecycled(holder);
        }

        @Override
        public void setHasStableIds(boolean hasStableIds) {
            super.setHasStableIds(hasStableIds);
        }

        @Override
        public long getItemId(int position) {
            // Header and footer rows fall back to the default id.
            int adjPosition = position - headerViews.size();
            if (adapter != null && adjPosition >= 0 && adjPosition < adapter.getItemCount())
                return adapter.getItemId(adjPosition);
            return super.getItemId(position);
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            if (adapter != null && !(holder instanceof InnerHeaderFooterViewHolder))
                adapter.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            if (adapter != null && !(holder instanceof InnerHeaderFooterViewHolder))
                adapter.onViewDetachedFromWindow(holder);
        }

        @Override
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            super.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            super.unregisterAdapterDataObserver(observer);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            if (adapter != null)
                adapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            if (adapter != null)
                adapter.onDetachedFromRecyclerView(recyclerView);
        }

    };

    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * Marks header and footer rows so the wrapper's callbacks can tell them from inner-adapter
     * holders.
     */
    protected static class InnerHeaderFooterViewHolder extends ViewHolder {
        public InnerHeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }

}
