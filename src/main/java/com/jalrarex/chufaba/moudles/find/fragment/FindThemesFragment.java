/*
 * Shows a paged list of discovery themes from ChufabaApi.getDiscoveryThemes. onCreateView wires
 * the views, then loadData fetches the page at offset 0 and replaces themes. Scrolling to the
 * bottom calls loadMore, which appends the next page at offset themes.size() while total is
 * larger. Tapping a row opens ThemesDetailActivity with that theme. On a failure the list is
 * hidden behind a tip whose tap asks the parent's refresh listener to reload.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryThemeVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.adapter.FindThemesAdapter;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FindThemesFragment extends BaseFragment {

    private View contentView;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView netErrorTip;

    private View footerView;
    private ProgressBar loadingMoreBar;
    private FindThemesAdapter adapter;
    private View emptyView;
    private TextView emptyText;

    /**
     * Server-reported count, updated on the first page and on each non-empty later page; loadMore
     * stops once themes.size() reaches it.
     */
    private int total;
    /**
     * The list handed to the adapter; it is changed in place and followed by notifyDataSetChanged,
     * and the field is never reassigned.
     */
    private List<IFindItemVO> themes = new ArrayList<>();
    /**
     * Guards against starting a second page request while one is pending.
     */
    private boolean loadingMore = false;
    /**
     * Keeps loadData from overlapping itself and is cleared on success, failure and when offline.
     */
    private boolean requesting = false;
    private FindFragment.RefreshListener errorRetryListener;

    // 网络连接错误提示点击事件监听
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.find_themes_fragment_net_error_tip_tv:
                    if (errorRetryListener != null){
                        errorRetryListener.refreshChildren();
                    }
                    break;
            }
        }
    };
    // 列表滚动监听,用于自动加载更多
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The total includes the footer row, so this matches once the footer is on screen,
            // including at once when the list is shorter than the screen.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (!loadingMore){
                    loadMore();
                }
            }
        }
    };

    // 列表点击事件监听
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            LogUtils.debug("test", "onItemClick: position = " + position);
            // After removing headers, the footer row maps to themes.size(), which the bounds check
            // excludes.
            position = position - listView.getHeaderViewsCount();
            if (position >= 0 && position < themes.size()){
                Intent intent = new Intent(getActivity(), ThemesDetailActivity.class);
                // The cast picks the Parcelable overload of putExtra for the interface-typed item.
                intent.putExtra("find_item", (Parcelable)themes.get(position));
                startActivity(intent);
            }
        }
    };


    public static FindThemesFragment newInstance() {
        return new FindThemesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.find_themes_fragment_layout, container, false);
        footerView = inflater.inflate(R.layout.view_footer, null);
        initViews();
        // loadData runs after initViews because it changes the visibility of the views found
        // there, and it runs again whenever the view is recreated.
        loadData();
        return contentView;
    }

    private void initViews(){
        loadingMoreBar = (ProgressBar) footerView.findViewById(R.id.loading_more_view);

        listView = (ListView) contentView.findViewById(R.id.find_themes_fragment_list);

        emptyView = contentView.findViewById(R.id.find_themes_empty_view);
        emptyText = (TextView) contentView.findViewById(R.id.themes_empty_text);
        // Leaves the empty view without text when the list has no themes.
        emptyText.setText("");
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(scrollListener);
        // The footer is added before setAdapter below, the order ListView requires on platform
        // versions before API 19.
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(itemClickListener);

        adapter = new FindThemesAdapter(getActivity(), themes);
        listView.setAdapter(adapter);
        netErrorTip = (TextView) contentView.findViewById(R.id.find_themes_fragment_net_error_tip_tv);
        netErrorTip.setOnClickListener(errorClickListener);
        progressBar = (ProgressBar) contentView.findViewById(R.id.find_themes_fragment_progressbar);
    }

    private void loadData() {
        if (requesting){
            return;
        }
        requesting = true;
        progressBar.setVisibility(View.VISIBLE);
        netErrorTip.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        if (NetworkUtils.isNetworkConnected()) {
            // Offset 0 starts from the first theme; the result replaces the whole list.
            ChufabaApi.getDiscoveryThemes(getActivity(), 0, new ApiCallbacks.ResultCallback<DiscoveryThemeVO>() {
                // 第一次加载数据
                @Override
                public void onSuccess(int statusCode, DiscoveryThemeVO themeVO) {
                    requesting = false;
                    progressBar.setVisibility(View.GONE);
                    netErrorTip.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // A null body still shows the list, with its earlier contents or the empty
                    // view.
                    if (themeVO != null) {
                        total = themeVO.total;
                        themes.clear();
                        themes.addAll(themeVO.themes);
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
        loadData();
    }

    public void setErrorRetryListener(FindFragment.RefreshListener errorRetryListener) {
        this.errorRetryListener = errorRetryListener;
    }

    // 更多
    private void loadMore() {
        // With total 30 and 20 themes, the next request starts at 20; at 30 scrolling no longer
        // fetches. total is 0 until a first page succeeds.
        if (total > themes.size()){
            if (NetworkUtils.isNetworkConnected()){
                loadingMore = true;
                updateLoadingMore();
                // The offset is the number of themes held so far, so pages follow on from one
                // another.
                ChufabaApi.getDiscoveryThemes(getActivity(), themes.size(), new ApiCallbacks.ResultCallback<DiscoveryThemeVO>() {
                    // 更多响应
                    @Override
                    public void onSuccess(int statusCode, DiscoveryThemeVO themeVO) {
                        loadingMore = false;
                        updateLoadingMore();
                        // An empty page leaves total and the list unchanged.
                        if (themeVO != null && themeVO.themes.size() > 0) {
                            total = themeVO.total;
                            themes.addAll(themeVO.themes);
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
                // loadingMore was not set, so scrolling to the bottom again retries once the
                // network is back.
                ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
            }
        }
    }

    private void updateLoadingMore(){
        if (loadingMore){
            loadingMoreBar.setVisibility(View.VISIBLE);
        } else {
            loadingMoreBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Cancels using the host activity, the same context each request was started with.
        ApiBase.cancel(getActivity());
        super.onDestroy();
    }
}
