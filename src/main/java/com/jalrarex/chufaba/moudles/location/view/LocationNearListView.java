/*
 * Shows places near a position in a RecyclerView and pages through a nearby search, which the size
 * checks treat as ten results per page. setSearchParams stores the position, mode and keyword and
 * loads the first page, which replaces the list. Scrolling down near the end loads further pages
 * at offset locations.size() and appends them. The loading and hasMore flags are shared by both
 * loaders and the scroll listener; they stop requests from overlapping and end paging after a
 * short page. Tapping a row opens LocationDetailActivity for that place, and tapping the error tip
 * reloads the first page.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.location.adapter.LocationNearListAdapter;
import com.jalrarex.chufaba.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationNearListView extends FrameLayout {

    private Context context;
    private RecyclerView recyclerView;
    private LocationNearListAdapter adapter;
    private List<LocationVO> locations = new ArrayList<LocationVO>();
    private TextView errorTipView;
    private TextView noMoreDataView;

    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;

    private PositionVO position;
    private int searchMode;
    private String keyword;

    /**
     * Cleared when a page comes back empty or with a count that is not a multiple of 10. It is
     * set true at construction and when new search parameters are set.
     */
    private boolean hasMore = true;
    private boolean loading;

    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // The adapter reports positions that index locations; rows whose entry or inner
            // location is null do nothing.
            if (position >= 0 && position < locations.size()) {
                LocationVO location = locations.get(position);
                if (location != null && location.location != null) {
                    Intent intent = new Intent(getContext(), LocationDetailActivity.class);
                    // Passes the inner location object under "location_entity" for the detail
                    // screen.
                    intent.putExtra("location_entity", location.location);
                    getContext().startActivity(intent);
                }
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // 处理上拉加载更多数据的情况，预先加载数据
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            int totalItems = layoutManager.getItemCount();
            int dataSize = locations.size();
            // 确定是向上滑动加载更多还是向下滑动
            if (!loading && hasMore && dataSize % 10 == 0 && dy > 0) {
                // Loads when the last visible row is within four of the end. With 20 items,
                // lastVisible 16 gives 20 < 21 and loads, while lastVisible 15 gives 20 < 20 and
                // waits. The dataSize % 10 check also stops paging once a short page has been
                // appended.
                if (totalItems < (lastVisible + 5)) {
                    loadNextPage();
                }
            }
        }
    };

    public LocationNearListView(Context context) {
        this(context, null);
    }

    public LocationNearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(this.context).inflate(R.layout.location_near_list_view_layout, this, true);
        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.location_near_list_recycler_view);

        errorTipView = (TextView) findViewById(R.id.location_near_list_net_error_tip);
        noMoreDataView = (TextView) findViewById(R.id.location_near_list_no_more_data);
        errorTipView.setOnClickListener(retryClickListener);
        progressBar = (ProgressBar) findViewById(R.id.location_near_list_progressbar);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new LocationNearListAdapter(locations);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        // setOnScrollListener holds a single listener and replaces any listener set before.
        recyclerView.setOnScrollListener(scrollListener);
    }

    public void setData(PositionVO position) {
        // Plain position search with mode 0 and no keyword.
        setSearchParams(position, 0, null);
    }

    public void setSearchParams(PositionVO position, int searchMode, String keyword) {
        // A null position is ignored, and the previous search and list stay as they are.
        if (position != null) {
            this.position = position;
            this.searchMode = searchMode;
            this.keyword = keyword;
            // Reset so that a new search can page again after an earlier one ran out.
            this.hasMore = true;

            loadFirstPage();
        }
    }

    private void loadFirstPage() {
        // Without a network only the error tip is shown; the current list stays and loading is not
        // set.
        if (NetworkUtils.isNetworkConnected()) {
            loading = true;
            showProgress();

            // The first page always starts at offset 0.
            PoiRequests.searchNearbyWithCategory(getContext(), position, searchMode, 0, keyword, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object content) {
                    // content must be a List; the element type is not checked at this cast.
                    handleLocations(statusCode, (List<LocationVO>) content);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    loading = false;
                    hideProgress();
                    showNetError();
                }

                public void handleLocations(int statusCode, List<LocationVO> locations) {
                    loading = false;
                    hideProgress();
                    hideNetError();
                    if (locations != null) {
                        // A page of 10 (or 20, 30 and so on) keeps hasMore; a page of 0 or, say, 7
                        // results ends paging.
                        if (locations.size() == 0 || locations.size() % 10 != 0) {
                            hasMore = false;
                        }
                        if (locations.size() > 0) {
                            hideNoMoreData();
                        } else {
                            showNoMoreData();
                        }
                        // Replaces the list instead of appending, since this request always starts
                        // at offset 0.
                        LocationNearListView.this.locations.clear();
                        LocationNearListView.this.locations.addAll(locations);
                        adapter.notifyDataSetChanged();
                    } else {
                        // A null result shows the no-more-data view but keeps the old list.
                        showNoMoreData();
                    }
                }
            });
        } else {
            showNetError();
        }
    }

    private void loadNextPage() {
        if (NetworkUtils.isNetworkConnected()) {
            loading = true;

            // The offset is the number of places already loaded, for example 20 after two full
            // pages.
            PoiRequests.searchNearbyWithCategory(getContext(), position, searchMode, locations.size(), keyword, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object content) {
                    handleLocations(statusCode, (List<LocationVO>) content);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    // A failed page only clears loading, so the next downward scroll requests the
                    // same offset again.
                    loading = false;
                }

                public void handleLocations(int statusCode, List<LocationVO> locations) {
                    loading = false;
                    if (locations != null) {
                        if (locations.size() == 0 || locations.size() % 10 != 0) {
                            hasMore = false;
                        }
                        // Appends without touching the no-more-data view, which only the first
                        // page sets.
                        LocationNearListView.this.locations.addAll(locations);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void showNetError() {
        errorTipView.setVisibility(View.VISIBLE);
    }

    public void hideNetError() {
        errorTipView.setVisibility(View.GONE);
    }

    private OnClickListener retryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A retry reloads from offset 0 and replaces whatever was loaded.
            loadFirstPage();
        }
    };

    public void showNoMoreData() {
        noMoreDataView.setVisibility(View.VISIBLE);
    }

    public void hideNoMoreData() {
        noMoreDataView.setVisibility(View.GONE);
    }
}
