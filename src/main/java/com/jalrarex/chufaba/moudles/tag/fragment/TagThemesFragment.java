/*
 * Shows a tag's themes as a paged list backed by items and FindThemesAdapter. loadFirstPage
 * replaces the list from offset 0 and switches between the progress bar, the error tip and the
 * list. Reaching the bottom calls loadMore, which appends the page that starts at items.size().
 * totalThemes, set from each response, tells loadMore when to stop, while requesting and
 * loadingMore mark pending first-page and load-more requests. Tapping a row opens the theme detail
 * screen, and the error tip hands retries to an outside listener.
 */
package com.jalrarex.chufaba.moudles.tag.fragment;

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
import com.jalrarex.chufaba.connection.TagApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.TagDetailVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.adapter.FindThemesAdapter;
import com.jalrarex.chufaba.moudles.find.fragment.FindFragment;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists only a tag's themes. Every request is type 2. The first page starts at offset 0, and
 * later pages start at the number of items already held.
 */
public class TagThemesFragment extends BaseFragment {

    /**
     * Same key scheme as the routes tab: the Class object's toString plus a suffix, used for the
     * arguments and for the saved-state lookup.
     */
    public static final String ARG_TAG_NAME = TagThemesFragment.class + "_tag_name";

    private View contentView;
    private ListView listView;

    private String tagName;

    /**
     * Null unless setRetryListener is called. While it is null, tapping the error tip does
     * nothing.
     */
    private FindFragment.RefreshListener retryListener;

    private FindThemesAdapter adapter;
    /**
     * Shared with the adapter, so callbacks change it in place and then notify.
     */
    private List<IFindItemVO> items = new ArrayList<>();

    private TextView emptyText;
    private View emptyView;

    private TextView errorTipView;
    private ProgressBar progressBar;

    /**
     * Server-reported total. It starts at 0, so loadMore sends nothing until a first page has set
     * it above the held count.
     */
    private int totalThemes;

    /**
     * loadingMore stays true until the load-more callback runs, and onScroll checks it. requesting
     * guards loadFirstPage.
     */
    private boolean loadingMore = false;
    private boolean requesting = false;

    private View footerView;
    private ProgressBar loadMoreProgress;

    /**
     * Stores the tag name in the arguments. onCreateView reads getArguments() without a null
     * check, so instances need to come from here.
     */
    public static TagThemesFragment newInstance(String tagName) {
        TagThemesFragment fragment = new TagThemesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAG_NAME, tagName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tagName = getArguments().getString(ARG_TAG_NAME);
        }
        // Saved state is read only when the arguments yield a blank name.
        if (StringUtils2.isBlank(tagName) && savedInstanceState != null && savedInstanceState.containsKey(ARG_TAG_NAME)) {
            tagName = savedInstanceState.getString(ARG_TAG_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tagName = getArguments().getString(ARG_TAG_NAME);
        if (StringUtils2.isBlank(tagName) && savedInstanceState != null && savedInstanceState.containsKey(ARG_TAG_NAME)) {
            tagName = savedInstanceState.getString(ARG_TAG_NAME);
        }
        contentView = inflater.inflate(R.layout.find_themes_fragment_layout, container, false);
        footerView = inflater.inflate(R.layout.view_footer, null);
        // initViews runs first because loadFirstPage uses the views and adapter it sets up.
        initViews();
        loadFirstPage();

        return contentView;
    }

    private void initViews() {
        loadMoreProgress = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        listView = (ListView) contentView.findViewById(R.id.find_themes_fragment_list);
        emptyView = contentView.findViewById(R.id.find_themes_empty_view);
        emptyText = (TextView) contentView.findViewById(R.id.themes_empty_text);
        // Blank until a response reports no themes, so the empty view shows nothing while loading.
        emptyText.setText("");
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(scrollListener);
        // The footer holds the load-more spinner and sits after the last item, so the click
        // handler's range check ignores it.
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(itemClickListener);
        adapter = new FindThemesAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        errorTipView = (TextView) contentView.findViewById(R.id.find_themes_fragment_net_error_tip_tv);
        errorTipView.setOnClickListener(retryClickListener);
        progressBar = (ProgressBar) contentView.findViewById(R.id.find_themes_fragment_progressbar);
    }

    private void loadFirstPage() {
        if (!requesting) {
            requesting = true;
            // Shows only the progress bar while waiting. Without a connection it shows the error
            // tip and clears requesting, so a later reload can try again.
            progressBar.setVisibility(View.VISIBLE);
            errorTipView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            if (NetworkUtils.isNetworkConnected()) {
                // The first page always starts at offset 0, because its result replaces the list.
                TagApi.searchTags(getActivity(), tagName, 2, 0, new ResultCallback(){
                    @Override
                    public void onSuccess(int statusCode, Object obj) {
                        bindTagDetail(statusCode, (TagDetailVO) obj);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        requesting = false;
                        progressBar.setVisibility(View.GONE);
                        errorTipView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    public void bindTagDetail(int statusCode, TagDetailVO vo) {
                        requesting = false;
                        progressBar.setVisibility(View.GONE);
                        errorTipView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // A null result and a zero total both end in the no-data text. The list
                        // stays visible so its empty view appears.
                        if (vo != null) {
                            totalThemes = vo.total;
                            if (totalThemes > 0) {
                                // Replacing the list keeps a reload from duplicating rows.
                                items.clear();
                                items.addAll(vo.items);
                                adapter.notifyDataSetChanged();
                            } else {
                                emptyText.setText(getString(R.string.find_tag_themes_no_data));
                            }
                        } else {
                            emptyText.setText(getString(R.string.find_tag_themes_no_data));
                        }
                    }

                });
            } else {
                requesting = false;
                progressBar.setVisibility(View.GONE);
                errorTipView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    public void reload() {
        // No counters are reset here. loadFirstPage asks for offset 0 and replaces the list when
        // the result is non-empty, and it ignores the call while a first-page request is pending.
        loadFirstPage();
    }

    public void setRetryListener(FindFragment.RefreshListener listener) {
        retryListener = listener;
    }

    private void loadMore() {
        // Example: a total of 45 with 20 items held goes on to request offset 20, and at 45 items
        // held it returns. Before any first page both values are 0, so it returns too.
        if (totalThemes <= items.size()) {
            return;
        }

        if (NetworkUtils.isNetworkConnected()) {
            // Set before sending, so onScroll skips loadMore until the callback clears it.
            loadingMore = true;
            updateLoadMoreView();
            // The offset is the number of themes already held: with 20 items, the next page starts
            // at 20.
            TagApi.searchTags(getActivity(), tagName, 2, items.size(), new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object obj) {
                    bindMoreTagDetail(statusCode, (TagDetailVO) obj);
                }

                public void bindMoreTagDetail(int statusCode, TagDetailVO vo) {
                    loadingMore = false;
                    updateLoadMoreView();
                    // An empty page changes nothing, so totalThemes keeps its previous value.
                    if (vo != null && vo.items.size() > 0) {
                        totalThemes = vo.total;
                        items.addAll(vo.items);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    loadingMore = false;
                    updateLoadMoreView();
                }
            });
        } else {
            // Without a connection only a toast appears and loadingMore stays false, so the next
            // scroll can try again.
            ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
        }
    }

    private void updateLoadMoreView() {
        if (loadingMore) {
            loadMoreProgress.setVisibility(View.VISIBLE);
        } else {
            loadMoreProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the base state is saved. tagName comes back from the arguments, which the framework
        // keeps with the fragment.
        super.onSaveInstanceState(outState);
    }

    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Retry goes through the listener's refreshChildren; the tip itself never calls
            // loadFirstPage.
            switch (view.getId()) {
                case R.id.find_themes_fragment_net_error_tip_tv:
                    if (retryListener != null) {
                        retryListener.refreshChildren();
                    }
                    break;
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer, so this fires once the footer or last row is
            // visible.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (!loadingMore) {
                    loadMore();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.debug("test", "onItemClick: position = " + position);
            // Header rows are subtracted. The footer position maps to items.size() and fails the
            // range check.
            int index = position - listView.getHeaderViewsCount();
            if (index >= 0 && index < items.size()) {
                Intent intent = new Intent(getActivity(), ThemesDetailActivity.class);
                // The cast selects the Parcelable overload of putExtra, so each theme item must
                // implement Parcelable.
                intent.putExtra("find_item", (Parcelable) items.get(index));
                startActivity(intent);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pending searches were started with getActivity() as their first argument, and the same
        // activity is passed to ApiBase.cancel before teardown.
        ApiBase.cancel(getActivity());
        super.onDestroy();
    }
}
