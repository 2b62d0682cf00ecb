/*
 * Shows a paged list of discovery items from ChufabaApi.getDiscoveryRoutes and lets the list be
 * filtered into routes or journals by tab. onCreateView inflates the layout and footer, wires the
 * list in initViews, then calls loadData to fetch the page at offset 0 and rebuild the three
 * lists. Reaching the bottom of the list calls loadMore, which fetches from offset items.size()
 * while total is larger and appends the new items. During loadMore the adapter is fed only the
 * items that match currentTab, and selectTab switches which list the adapter shows. On a failed
 * request the list is hidden and a tip is shown, and tapping the tip hands the retry to the
 * parent's refresh listener.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryRouteVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.adapter.FindRoutesAdapter;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FindRoutesFragment extends BaseFragment {

    private View contentView;
    private View footerView;
    private ProgressBar loadingMoreBar;
    private ListView listView;
    private TextView netErrorTip;
    private ProgressBar progressBar;

    private FindRoutesAdapter adapter;
    /**
     * Item count reported by the server; only loadData sets it, and loadMore compares it with
     * items.size() to decide whether another page exists.
     */
    private int total;
    // 发现行程数据
    private final ArrayList<IFindItemVO> items = new ArrayList<>();
    // 游记数据
    private final List<IFindItemVO> journalItems = new ArrayList<>();
    // 景点路线数据
    private final List<IFindItemVO> routeItems = new ArrayList<>();

    /**
     * True while a page request is in flight, so the repeated onScroll callbacks at the bottom
     * start only one request.
     */
    private boolean loadingMore;
    /**
     * Stops overlapping first-page requests; every outcome clears it, including the offline
     * branch.
     */
    private boolean requesting = false;

    /**
     * Set by the parent through setErrorRetryListener; while it is null, tapping the error tip
     * does nothing.
     */
    private FindFragment.RefreshListener errorRetryListener;

    // 网络连接错误的点击事件监听
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.find_routes_fragment_net_error_tip_tv:
                    if (errorRetryListener != null) {
                        errorRetryListener.refreshChildren();
                    }
                    break;
            }
        }
    };

    // 列表滚动监听
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 滚动到了底部
            if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore) {
                // totalItemCount includes the footer row: with 10 first, 6 visible and 16 total,
                // 10 + 6 == 16 triggers. A short list that fits on screen also matches at once,
                // and loadMore then returns if nothing is left.
                loadMore();
            }
        }
    };

    // 列表点击监听
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Removing the header offset makes position an index into the data lists; the footer
            // row lands at index == list size, which the range checks below reject.
            position = position - listView.getHeaderViewsCount();
            IFindItemVO vo = null;
            // The list chosen must match the one the adapter currently shows, or the tapped row
            // would resolve to a different item; -1 and any other value fall through to the full
            // list.
            if (currentTab == 0) {
                if (position >=0 && position < routeItems.size()) {
                    vo = routeItems.get(position);
                }
            } else if (currentTab == 1) {
                if (position >=0 && position < journalItems.size()) {
                    vo = journalItems.get(position);
                }
            } else {
                if (position >=0 && position < items.size()) {
                    vo = items.get(position);
                }
            }
            if (vo != null) {
                // Journals are opened by URL alone, and every other type passes the whole item to
                // the route detail screen.
                if (vo.getType() == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                    Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
                    intent.putExtra("journal_url", vo.getUrl());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), RoutesDetailActivity.class);
                    intent.putExtra("find_item", vo);
                    startActivity(intent);
                }
            }
        }
    };

    // 当前显示的分类: -1 全部, 0 路线, 1 游记
    private int currentTab = -1;

    public static FindRoutesFragment newInstance() {
        return new FindRoutesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer is inflated with no parent because ListView.addFooterView attaches it later.
        contentView = inflater.inflate(R.layout.find_routes_fragment_layout, container, false);
        footerView = inflater.inflate(R.layout.view_footer, null);
        // initViews must run first, because loadData changes the visibility of progressBar,
        // netErrorTip and listView.
        initViews();
        // Runs each time the view is created, so a recreated view fetches page 0 again and
        // replaces the cached lists.
        loadData();
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        loadingMoreBar = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        listView = (ListView) contentView.findViewById(R.id.find_routes_fragment_listview);
        View emptyView = contentView.findViewById(R.id.find_routes_empty_view);
        TextView emptyText = (TextView) contentView.findViewById(R.id.routes_empty_text);
        // Clearing the text leaves the empty view blank when no items come back.
        emptyText.setText("");
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(scrollListener);
        // Adding the footer before setAdapter is needed on platform versions before API 19, where
        // ListView requires that order.
        listView.addFooterView(footerView);
        // The adapter starts on the full list, matching the default currentTab of -1.
        adapter = new FindRoutesAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        netErrorTip = (TextView) contentView.findViewById(R.id.find_routes_fragment_net_error_tip_tv);
        netErrorTip.setOnClickListener(errorClickListener);
        progressBar = (ProgressBar) contentView.findViewById(R.id.find_routes_fragment_progressbar);
    }

    // 第一次加载数据
    private void loadData() {
        if (requesting) {
            return;
        }
        requesting = true;
        // Only the spinner is visible while the first page loads; the response handlers restore
        // the list or the tip.
        progressBar.setVisibility(View.VISIBLE);
        netErrorTip.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        if (NetworkUtils.isNetworkConnected()) {
            // Offset 0 asks for the first page; loadMore passes the current item count instead.
            ChufabaApi.getDiscoveryRoutes(getActivity(), 0, new ApiCallbacks.ResultCallback<DiscoveryRouteVO>() {
                // 第一次响应数据
                @Override
                public void onSuccess(int statusCode, DiscoveryRouteVO routeVO) {
                    requesting = false;
                    progressBar.setVisibility(View.GONE);
                    netErrorTip.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // A null body still shows the list, which keeps its previous contents or shows
                    // the empty view.
                    if (routeVO != null) {
                        total = routeVO.total;
                        // Clearing before refilling keeps a refresh from duplicating items; null
                        // entries are skipped.
                        items.clear();
                        routeItems.clear();
                        journalItems.clear();
                        if (routeVO.routes != null) {
                            for (IFindItemVO item: routeVO.routes) {
                                if (item != null) {
                                    items.add(item);
                                    // Anything not typed as a journal counts as a route, so every
                                    // kept item lands in exactly one of the two filtered lists.
                                    if (item.getType() == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                                        journalItems.add(item);
                                    } else {
                                        routeItems.add(item);
                                    }
                                }
                            }
                        }
                        // Re-selecting the list for currentTab keeps the filter in place when a
                        // refresh arrives while a tab is active.
                        adapter.replaceItems(currentTab == 0 ? routeItems : currentTab == 1 ? journalItems : items);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    requesting = false;
                    progressBar.setVisibility(View.GONE);
                    netErrorTip.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            });
        } else {
            requesting = false;
            progressBar.setVisibility(View.GONE);
            netErrorTip.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    // 刷新
    public void refresh() {
        // Ignored while a first-page request is still in progress, because loadData checks
        // requesting.
        loadData();
    }

    public void setErrorRetryListener(FindFragment.RefreshListener errorRetryListener) {
        this.errorRetryListener = errorRetryListener;
    }

    // 加载更多
    private void loadMore() {
        // With total 45 and 40 items loaded, a request starts at offset 40; once 45 are loaded
        // nothing more is asked. If loadData never succeeded, total is 0 and nothing is requested.
        if (total > items.size()) {
            if (NetworkUtils.isNetworkConnected()) {
                // Set before the request so scroll callbacks that arrive while it is pending skip
                // loadMore.
                loadingMore = true;
                updateLoadingMore();
                // The offset counts all items, whatever tab is shown, because paging runs over the
                // unfiltered feed.
                ChufabaApi.getDiscoveryRoutes(getActivity(), items.size(), new ApiCallbacks.ResultCallback<DiscoveryRouteVO>() {
                    // 响应更多
                    @Override
                    public void onSuccess(int statusCode, DiscoveryRouteVO routeVO) {
                        loadingMore = false;
                        updateLoadingMore();
                        if (routeVO != null) {
                            if (routeVO.routes != null) {
                                for (IFindItemVO item : routeVO.routes) {
                                    if (item != null) {
                                        items.add(item);
                                        // The three lists always receive every new item so a later
                                        // selectTab can show them, but the adapter only gets the
                                        // items that belong to the visible tab.
                                        if (currentTab == -1) {
                                            adapter.addItem(item);
                                        }
                                        if (item.getType() == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                                            journalItems.add(item);
                                            if (currentTab == 1) {
                                                adapter.addItem(item);
                                            }
                                        } else {
                                            routeItems.add(item);
                                            if (currentTab == 0) {
                                                adapter.addItem(item);
                                            }
                                        }
                                    }
                                }
                            }
                            // Notified even when the page is empty, so the footer change and any
                            // additions are redrawn together.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                        loadingMore  = false;
                        updateLoadingMore();
                    }
                });
            } else {
                // loadingMore stays false here, so the next scroll to the bottom tries again.
                ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
            }
        }
    }

    private void updateLoadingMore() {
        if (loadingMore) {
            loadingMoreBar.setVisibility(View.VISIBLE);
        } else {
            loadingMoreBar.setVisibility(View.GONE);
        }
    }

    /**
     * Tab 0 shows routes, 1 shows journals and any other value shows everything; choosing the
     * current tab again does nothing, and a change scrolls back to the top.
     */
    public void selectTab(int tab) {
        if (tab != currentTab) {
            currentTab = tab;
            if (tab == 0) {
                adapter.replaceItems(routeItems);
            } else if (tab == 1) {
                adapter.replaceItems(journalItems);
            } else {
                adapter.replaceItems(items);
            }
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
        }
    }

    @Override
    public void onDestroy() {
        // Requests were started with the host activity as context, so that same activity is passed
        // to ApiBase.cancel before the fragment goes away.
        ApiBase.cancel(getActivity());
        super.onDestroy();
    }
}
