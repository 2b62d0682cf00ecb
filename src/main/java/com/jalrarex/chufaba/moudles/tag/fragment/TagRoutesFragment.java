/*
 * Shows, for one tag, a paged list that holds the tag's routes first and then its themes, fetched
 * through TagApi.searchTags with request type 1 or 3. loadFirstPage fills the list and switches
 * between the progress bar, the error tip and the list. Scrolling to the bottom calls loadMore,
 * which appends the next page. getRequestType and getOffset work out the next request from the
 * shared counters totalRoutes and totalThemes, their loaded flags and the size of items, and both
 * callbacks update those counters. Tapping an item opens a journal or route detail screen, and the
 * error tip hands retries to an outside listener.
 */
package com.jalrarex.chufaba.moudles.tag.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.TagApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.TagDetailVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.fragment.FindFragment;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.tag.adapter.FindItemAdapter;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TagRoutesFragment extends BaseFragment {

    /**
     * The key is the Class object's toString plus a suffix, so it reads as "class " followed by
     * the full class name and "_tag_name". It serves as both the arguments key and the saved-state
     * key.
     */
    public static final String ARG_TAG_NAME = TagRoutesFragment.class + "_tag_name";

    private View contentView;
    private StickyListHeadersListView listView;

    /**
     * Search term for every request. It comes from the arguments, or from saved state when the
     * arguments give a blank value.
     */
    private String tagName;

    /**
     * Set from outside through setRetryListener. Tapping the error tip does nothing while it is
     * null.
     */
    private FindFragment.RefreshListener retryListener;

    private FindItemAdapter adapter;
    /**
     * Backing list shared with the adapter: the first totalRoutes entries are routes, followed by
     * themes. Callbacks change it in place and then notify the adapter.
     */
    private ArrayList<IFindItemVO> items = new ArrayList<>();

    private TextView emptyText;
    private View emptyView;

    private ProgressBar progressBar;
    private TextView errorTipView;

    /**
     * Totals reported by the server for each kind. Together with the loaded flags, they tell
     * getRequestType whether routes or themes come next and tell loadMore when to stop.
     */
    private int totalRoutes;
    private boolean routesLoaded;
    private int totalThemes;
    private boolean themesLoaded;

    /**
     * True from sending a load-more request until its callback runs. onScroll skips loadMore
     * meanwhile, and the footer spinner follows this flag.
     */
    private boolean loadingMore;
    /**
     * Guards loadFirstPage so only one first-page request runs; a call made while it is true is
     * ignored.
     */
    private boolean requesting = false;

    private ProgressBar loadMoreProgress;
    private View headerView;
    private View footerView;

    /**
     * Stores the tag name in the arguments. onCreateView reads getArguments() without a null
     * check, so instances need to come from here.
     */
    public static TagRoutesFragment newInstance(String tagName) {
        TagRoutesFragment fragment = new TagRoutesFragment();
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
        // Saved state is consulted only when the arguments yield a blank name.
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
        contentView = inflater.inflate(R.layout.tag_routes_fragment_layout, container, false);
        headerView = inflater.inflate(R.layout.view_header, null);
        footerView = inflater.inflate(R.layout.view_footer, null);
        // initViews must run before loadFirstPage, which uses progressBar, errorTipView, listView
        // and the adapter that initViews sets up.
        initViews();
        loadFirstPage();

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same key that onCreate and onCreateView read back when the arguments
        // give a blank name.
        outState.putString(ARG_TAG_NAME, tagName);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        loadMoreProgress = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        listView = (StickyListHeadersListView) contentView.findViewById(R.id.tag_routes_fragment_listview);
        emptyView = contentView.findViewById(R.id.tag_routes_empty_view);
        emptyText = (TextView) contentView.findViewById(R.id.routes_empty_text);
        // The empty view starts with no text, so an empty list during loading shows nothing. The
        // no-data message is set only when themes come back with a total of zero.
        emptyText.setText("");
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(scrollListener);
        // The footer holds the load-more spinner and sits after the last item, so its click
        // position falls outside the range the click handler accepts.
        listView.addFooterView(footerView);
        adapter = new FindItemAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        errorTipView = (TextView) contentView.findViewById(R.id.tag_routes_fragment_net_error_tip_tv);
        errorTipView.setOnClickListener(retryClickListener);
        progressBar = (ProgressBar) contentView.findViewById(R.id.tag_routes_fragment_progressbar);
    }

    private void loadFirstPage() {
        // Hides the list and error tip and shows the progress bar while a request is pending.
        // Without a connection it goes straight to the error tip and clears requesting, so a later
        // call can try again.
        if (!requesting) {
            requesting = true;
            progressBar.setVisibility(View.VISIBLE);
            errorTipView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            if (NetworkUtils.isNetworkConnected()) {
                // getRequestType and getOffset are evaluated when the request is sent. On a fresh
                // fragment (no items, zero totals, both flags false) they give type 1 and offset
                // 0.
                TagApi.searchTags(getActivity(), tagName, getRequestType(), getOffset(), new ResultCallback(){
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
                        if (vo != null) {
                            // The type is recomputed here from the current counters rather than
                            // carried over from the request.
                            if (getRequestType() == 1) {
                                totalRoutes = vo.total;
                                routesLoaded = true;
                                if (totalRoutes > 0) {
                                    // A first page replaces the list rather than appending to it,
                                    // so rows are not duplicated after reload.
                                    items.clear();
                                    items.addAll(vo.items);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // With no routes, the state now reads 0 items, totalRoutes 0,
                                    // routesLoaded true and themesLoaded false, so this second
                                    // call requests type 3 at offset 0. requesting was cleared
                                    // above, which lets the nested call pass its guard.
                                    loadFirstPage();
                                }
                            } else if (getRequestType() == 3) {
                                totalThemes = vo.total;
                                themesLoaded = true;
                                if (totalThemes > 0) {
                                    items.clear();
                                    items.addAll(vo.items);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // Themes are requested as a first page only after routes
                                    // reported a total of zero, so this message appears only when
                                    // both kinds came back empty.
                                    emptyText.setText(getString(R.string.find_tag_routes_no_data));
                                }
                            }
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

    // Routes (1) are requested until all are loaded, then themes (3).
    private int getRequestType() {
        int requestType = 1;
        // Example: 25 routes and 20 items give type 1. At 25 items, with routes loaded and themes
        // not yet, the result is type 3. With totalThemes 12 and 30 items, 30 − 25 = 5 < 12 still
        // gives type 3. At 37 items no branch matches and the default 1 is returned.
        if (items.size() < totalRoutes) {
                requestType = 1;
        } else if (items.size() == totalRoutes && routesLoaded && !themesLoaded) {
            requestType = 3;
        } else if (items.size() - totalRoutes < totalThemes) {
            requestType = 3;
        }
        return requestType;
    }

    private int getOffset() {
        int offset = 1;
        if (getRequestType() == 1) {
            // Route offsets count every held item, since all items so far are routes.
            offset = items.size();
        } else if (getRequestType() == 3) {
            // Theme offsets skip the routes: with 25 routes and 30 items, the next theme page
            // starts at 5.
            offset = items.size() - totalRoutes;
        }
        return offset;
    }

    public void reload() {
        // All counters and flags return to their initial values, so getRequestType yields 1 and
        // getOffset yields 0 again. The list is emptied and the adapter notified before the
        // request starts.
        items.clear();
        adapter.notifyDataSetChanged();
        totalRoutes = 0;
        routesLoaded = false;
        totalThemes = 0;
        themesLoaded = false;
        loadFirstPage();
    }

    public void setRetryListener(FindFragment.RefreshListener listener) {
        retryListener = listener;
    }

    private void loadMore() {
        // Stops once both kinds are loaded and the held items reach the combined total. Before the
        // first response both flags are false, so this check does not stop a request.
        if (totalRoutes + totalThemes <= items.size() && themesLoaded && routesLoaded) {
            return;
        }

        if (NetworkUtils.isNetworkConnected()) {
            // Set before the request, so repeated onScroll calls made while it is pending skip
            // loadMore.
            loadingMore = true;
            updateLoadMoreView();
            TagApi.searchTags(getActivity(), tagName, getRequestType(), getOffset(), new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object obj) {
                    bindMoreTagDetail(statusCode, (TagDetailVO) obj);
                }

                public void bindMoreTagDetail(int statusCode, TagDetailVO vo) {
                    loadingMore = false;
                    updateLoadMoreView();
                    if (vo != null) {
                        // Updates whichever total matches the current type. Once the last route
                        // page lands, items equal totalRoutes while themesLoaded is still false,
                        // so the next getRequestType call switches to themes.
                        if (getRequestType() == 1) {
                            totalRoutes = vo.total;
                            routesLoaded = true;
                        } else if (getRequestType() == 3) {
                            totalThemes = vo.total;
                            themesLoaded = true;
                        }
                        // Later pages are appended. The adapter shares items, so notifying it is
                        // enough.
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
            // scroll event can try again.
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

    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Retry is delegated: the tip only calls refreshChildren on the listener and never
            // calls loadFirstPage itself.
            switch (view.getId()) {
                case R.id.tag_routes_fragment_net_error_tip_tv:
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
            // totalItemCount includes the footer, so this holds once the footer or last row is on
            // screen.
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
            // Positions include header rows, so the header count is subtracted. The footer
            // position maps to items.size() and fails the range check.
            int index = position - listView.getHeaderViewsCount();
            if (index >= 0 && index < items.size()) {
                IFindItemVO item = items.get(index);
                if (item != null) {
                    // Journals open by URL. Every other type passes the whole item under
                    // "find_item".
                    if (item.getType() == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                        Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
                        intent.putExtra("journal_url", item.getUrl());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), RoutesDetailActivity.class);
                        intent.putExtra("find_item", item);
                        startActivity(intent);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pending searches were started with getActivity() as their first argument, and the same
        // activity is passed to ApiBase.cancel here before the fragment is torn down.
        ApiBase.cancel(getActivity());
        super.onDestroy();
    }
}
