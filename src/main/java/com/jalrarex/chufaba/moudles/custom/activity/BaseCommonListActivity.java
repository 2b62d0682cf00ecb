/*
 * Paged list screen built on BaseProgressActivity: initData starts the first requestData, and the
 * subclass reports each page back through requestComplete. The first page sends MSG_LOAD_FINISH,
 * whose handling inflates the layout and calls getViews and initActivity, which builds the
 * adapter; later pages are appended when scrolling reaches the bottom. Loading and no-more footers
 * are null entries in mRecyclerViewData, and their view type comes from the shared itemType field.
 * Whether more pages exist is inferred from the running item count not being a multiple of ten.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.graphics.Typeface;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.adapter.RecyclerCommonAdapter;
import com.jalrarex.chufaba.moudles.custom.adapter.RecyclerViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.BaseContentBean;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommonListActivity<T extends BaseContentBean> extends BaseProgressActivity {

    protected RecyclerView mRecyclerView;
    /**
     * True from the moment a loading footer is added until requestComplete reports the page, so
     * further scroll events do not start another request.
     */
    private boolean isLoading = false;
    /**
     * Cleared by notifyNoMoreData and never set back to true in this class, so once false no more
     * pages are requested.
     */
    private boolean hasMoreData = true;
    protected RecyclerCommonAdapter<T> contentAdapter;
    /**
     * Number of real items received so far, which is also the index where the next page begins.
     */
    private int lastRequestDataCount = 0;
    protected int currentPage = 1;
    protected boolean canLoadMore = true;
    /**
     * Set when the first page is short, because the adapter does not exist yet at that point;
     * initActivity adds the footer and clears the flag.
     */
    protected boolean showNoMoreLayout = false;
    /**
     * A subclass can set this false to stop scroll-triggered paging.
     */
    protected boolean isScroll = true;
    protected ArrayList<T> mRecyclerViewData = new ArrayList<>();
    private int itemLayoutResId;

    protected CollapsingToolbarLayout collapsingToolbar;

    private final int VIEW_TYPE_VALUE = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_NO_MORE = 2;

    /**
     * View type reported for null footer entries; every null entry in the list reports this same
     * current value.
     */
    protected int itemType;
    /**
     * Full page size used in the modulo checks; a page with fewer items ends paging.
     */
    private final int ITEM_COUNT_PER_PAGE = 10;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home_comment_list_layout;
    }

    @Override
    protected void getViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.content_list);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        navigationBar.setVisibility(View.GONE);
        initToolBar();
    }

    @Override
    protected void initActivity() {
        init();
        // Example: a first page of 7 items gives 7 % 10 = 7, so the no-more footer is queued here
        // and hasMoreData becomes false, which also applies the bottom padding below.
        if (showNoMoreLayout) {
            notifyNoMoreData(false);
            showNoMoreLayout = false;
        }
        initAdapter();
        final int loadingHeight = AndroidPlatformUtil.dpToPx(100);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The 56 dp bottom padding is applied only when paging already ended on the first page.
        if (!hasMoreData) {
            mRecyclerView.setPadding(0, 0, 0, AndroidPlatformUtil.dpToPx(56));
        }
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!isLoading && hasMoreData) {
                    // canScrollVertically(1) is false once the list cannot scroll any further
                    // down, that is, when the last item is reached.
                    if (!recyclerView.canScrollVertically(1) && isScroll) {
                        isLoading = true;
                        itemType = VIEW_TYPE_LOADING;
                        // null entry stands for the loading footer
                        mRecyclerViewData.add(null);
                        // The insert notification and the 100 dp scroll are posted so they run
                        // after the current scroll callback returns, outside the RecyclerView's
                        // own scroll pass.
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                contentAdapter.notifyItemInserted(mRecyclerViewData.size() - 1);
                                mRecyclerView.scrollBy(0, loadingHeight);
                            }
                        });
                        // The page number is advanced before requestData so the subclass reads the
                        // new page; notifyNoMoreData(true) rolls it back if that page comes back
                        // empty or fails.
                        currentPage++;
                        requestData();
                    }
                }
            }
        });

    }

    @Override
    protected void initData() {
        // Runs from BaseProgressActivity.onCreate before its flags are read, so the bar is set
        // floating over a transparent background, and the first request starts before any list
        // views exist.
        this.setNavigationBarFloating(true, true);
        navigationBar.setVisibility(View.GONE);
        requestData();
    }

    /**
     * Called by the subclass once per requestData; getData marks a successful page, and when it is
     * false isEmpty separates an empty result from a failure.
     */
    protected void requestComplete(List<T> data, boolean getData, boolean isEmpty) {
        // Removes the loading footer first; its index is captured before the new items are
        // appended below, so the posted removal still hits the footer.
        notifyLoadComplete();
        if (getData) {
            mRecyclerViewData.addAll(mRecyclerViewData.size(), data);
            // Example: after a first page of 10, a second page of 4 gives 14 % 10 = 4, so the
            // no-more footer is added; a second page of 10 gives 20 and paging continues.
            int totalItemSize = lastRequestDataCount + data.size();
            if (currentPage == 1) {
                if (totalItemSize % ITEM_COUNT_PER_PAGE != 0) {
                    showNoMoreLayout = true;
                }
                // MSG_LOAD_FINISH leads to initActivity, which builds the adapter over the already
                // filled list, so no insert notification is needed here.
                notifyLoadFinish(MSG_LOAD_FINISH);
            } else {
                if (totalItemSize % ITEM_COUNT_PER_PAGE != 0) {
                    notifyNoMoreData(false);
                }
                // insertStart is the old count of real items, e.g. 10 after one full page, so 4
                // new items are reported at positions 10 to 13 once the footer at index 10 has
                // been removed.
                final int insertStart = lastRequestDataCount;
                final int insertCount = data.size();
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        contentAdapter.notifyItemRangeInserted(insertStart, insertCount);
                        mRecyclerView.scrollToPosition(insertStart);
                    }
                });
            }
            lastRequestDataCount += data.size();
        } else {
            if (isEmpty) {
                if (currentPage == 1) {
                    // On the first page no content is shown yet, so the navigation bar reappears
                    // over the empty or failure view.
                    navigationBar.setVisibility(View.VISIBLE);
                    notifyLoadFinish(MSG_LOAD_EMPTY);
                } else {
                    // An empty later page ends paging with the footer and undoes the page
                    // increment made on scroll.
                    notifyNoMoreData(true);
                }
            } else {
                if (currentPage == 1) {
                    navigationBar.setVisibility(View.VISIBLE);
                    notifyLoadFinish(MSG_LOAD_FAILURE);
                } else {
                    notifyNoMoreData(true);
                }
            }
        }
    }

    private void notifyLoadComplete() {
        // Does nothing before the list and adapter exist or while the list is empty, which covers
        // the first page, where no footer was added.
        if (mRecyclerView != null && !ListUtils.isEmpty(mRecyclerViewData) && contentAdapter != null) {
            isLoading = false;
            final int removeIndex = mRecyclerViewData.size() - 1;
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerViewData.remove(removeIndex);
                    contentAdapter.notifyItemRemoved(removeIndex);
                }
            });
        }
    }

    private void notifyNoMoreData(boolean rollBackPage) {
        // Set even when canLoadMore is false; paging then stops without a visible footer.
        hasMoreData = false;
        if (canLoadMore && mRecyclerView != null) {
            itemType = VIEW_TYPE_NO_MORE;
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerViewData.add(null);
                    contentAdapter.notifyItemInserted(mRecyclerViewData.size() - 1);
                }
            });
        }
        // True for empty or failed pages, returning currentPage to the last page that actually
        // loaded.
        if (rollBackPage) {
            currentPage--;
        }
    }

    protected abstract void init();

    protected abstract void requestData();

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.nav_back_grey_icon);
        int textColor = getResources().getColor(R.color.b1);
        collapsingToolbar.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD);
        collapsingToolbar.setExpandedTitleColor(textColor);
        collapsingToolbar.setCollapsedTitleTypeface(Typeface.DEFAULT_BOLD);
        collapsingToolbar.setCollapsedTitleTextColor(textColor);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected void setToolbarTitle(String toolbarTitle) {
        collapsingToolbar.setTitle(toolbarTitle);
    }

    /**
     * Must be called before initActivity builds the adapter, for example from init, because the
     * resource id is passed only when the adapter is constructed.
     */
    protected void setItemLayout(int itemLayoutResId) {
        this.itemLayoutResId = itemLayoutResId;
    }

    private void initAdapter() {
        // On a later initActivity call the existing adapter is kept and only notified.
        if (contentAdapter == null) {
            contentAdapter = new RecyclerCommonAdapter<T>(this, mRecyclerViewData, itemLayoutResId) {

                @Override
                public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Types 0 to 2 are handled here; any other type comes from a non-null entry's
                    // own itemType and is delegated to createCustomViewHolder, which returns null
                    // unless overridden.
                    if (viewType == VIEW_TYPE_LOADING) {
                        return createBaseViewHolder(parent, R.layout.view_loading_more_layout);
                    } else if (viewType == VIEW_TYPE_NO_MORE) {
                        return createBaseViewHolder(parent, R.layout.view_no_more_layout);
                    } else if (viewType == VIEW_TYPE_VALUE) {
                        return super.onCreateViewHolder(parent, viewType);
                    } else {
                        return BaseCommonListActivity.this.createCustomViewHolder(parent);
                    }
                }

                @Override
                public int getItemViewType(int position) {
                    // Non-null entries carry their own itemType; null entries are footers and take
                    // the activity's shared itemType.
                    return mRecyclerViewData.get(position) != null ? mRecyclerViewData.get(position).itemType
                            : BaseCommonListActivity.this.itemType;
                }

                @Override
                public void convert(RecyclerViewHolder holder, T item, int position) {
                    int itemViewType = getItemViewType(position);
                    // Footers have no data to bind.
                    if (itemViewType == VIEW_TYPE_LOADING || itemViewType == VIEW_TYPE_NO_MORE) {
                        return;
                    }
                    if (itemViewType == VIEW_TYPE_VALUE) {
                        setContentAdapter(holder, item, position);
                    } else {
                        setCustomAdapter(holder);
                    }
                }

                @Override
                public void convertPayloads(RecyclerViewHolder holder, T item, int position, List<Object> payloads) {
                    // An empty payload list means a full rebind, as in RecyclerView's
                    // partial-update contract.
                    if (ListUtils.isEmpty(payloads) || payloads.isEmpty()) {
                        setContentAdapter(holder, item, position);
                    } else {
                        setContentAdapterPayloads(holder, item, position, payloads);
                    }
                }

            };
            mRecyclerView.setAdapter(contentAdapter);
        } else {
            contentAdapter.notifyDataSetChanged();
        }
    }

    protected RecyclerViewHolder createCustomViewHolder(ViewGroup parent) {
        return null;
    }

    protected abstract void setContentAdapter(RecyclerViewHolder holder, T item, int position);

    protected void setCustomAdapter(RecyclerViewHolder holder) {
    }

    public void setContentAdapterPayloads(RecyclerViewHolder holder, T item, int position, List<Object> payloads) {
    }
}
