/*
 * Runs a search screen: while the query is empty it shows hot keywords and saved history in a
 * sticky-header list; as the user types it fetches suggestions; on submit or a tap it fetches full
 * results and builds a sectioned result view. Query events from TitleSearchView store the text in
 * keyword and queue a message on SearchHandler, which removes any earlier pending one, so only the
 * latest edit reaches performSearch. performSearch cancels the running request and sends either a
 * suggestion request or a full search, steered by suppressSearch and the message type. The
 * callbacks swap which of the history list, suggestion list, progress bar, empty tip and result
 * scroll view is visible. Result rows carry type and index tags that searchResultClickListener
 * resolves against the cached searchResult.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.CustomScrollView;
import com.jalrarex.chufaba.common.view.StrategyView;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.HomeSearchResultVO;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.suggest.Suggest;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.SearchActivity;
import com.jalrarex.chufaba.moudles.find.SubSearchActivity;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ImageUtil;
import com.loopj.android.http.RequestHandle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 通用搜索界面：热门搜索、搜索记录、联想词及搜索结果
 */
public class SearchFragment extends BaseFragment implements TitleSearchView.SearchCallback {
    private TitleSearchView searchView;

    /**
     * Shows the hot keyword block as its first row and the search history below it; it is the view
     * visible whenever the query is empty.
     */
    private StickyListHeadersListView resultList;
    private StickyListHeadersAdapter resultAdapter;
    /**
     * Shown only after a suggestion request succeeds; hidden again when results render or the
     * query is cleared.
     */
    private ListView        suggestListView;
    private SuggestAdapter  suggestAdapter;
    /**
     * Built in code, not inflated, and handed to HistoryAdapter as its fixed first row;
     * renderHotKeywords appends the keyword rows to it.
     */
    private LinearLayout    hotKeyContainer;
    /**
     * Holds the dynamically inflated result sections inside resultScrollView; emptied before every
     * render and on reset.
     */
    private LinearLayout    resultContainer;
    private CustomScrollView resultScrollView;
    /**
     * Shows either the no-results text or the network error text; in the network case it also acts
     * as the retry button.
     */
    private TextView        emptyResultTip;
    private ProgressBar     progressBar;

    private boolean suppressSearch;     // 是否跳过联想词，直接搜索
    private String  selectedSuggest;

    private RequestHandle  searchRequest;       // 正在执行的搜索请求
    private HomeSearchResultVO searchResult;    // 最近一次的查询结果缓存

    private final List<String> hotKeywords = new ArrayList<>();
    /**
     * Created with the fragment, so scheduleSearch can be called as soon as a query event arrives.
     */
    private final SearchHandler searchHandler = new SearchHandler(this);

    /**
     * Replaced wholesale by refreshHistory and cleared in place by the clear dialog;
     * HistoryAdapter reads it at position - 1.
     */
    private List<String> searchHistory = new ArrayList<>();
    /**
     * Current query text; every request is tagged with it, and result failures are dropped when
     * their tag no longer equals it.
     */
    private String keyword = "";
    /**
     * Kept as a fallback Context for renderHotKeywords when getActivity() already returns null.
     */
    private Activity hostActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);
        // Views must exist before resetSearchView and before any search callback touches
        // progressBar or the lists.
        initViews(rootView);
        resetSearchView();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    // 初始化当前 VIEW
    private void initViews(View rootView) {

        // In SearchActivity the fragment builds its own search box and puts it into the action bar
        // as a full-width custom view sized to the action bar height.
        if (getActivity() instanceof SearchActivity) {
            searchView = new TitleSearchView(getActivity());
            searchView.setSearchCallBack(this);
            searchView.setHintText(getString(R.string.home_search_title_query_hint));

            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
            ActionBar.LayoutParams actionBarParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, baseActivity.getActionBarSize());
            baseActivity.getSupportActionBar().setCustomView(searchView, actionBarParams);
        } else if (getActivity() instanceof HomeActivity) {
            // In HomeActivity no box is created here; an already existing searchView is only
            // re-bound to this fragment's callbacks.
            if (null != searchView) {
                searchView.setSearchCallBack(this);
            }
        }

        hotKeyContainer = new LinearLayout(getActivity());
        hotKeyContainer.setOrientation(LinearLayout.VERTICAL);
        // 16dp padding on all sides; the 8dp divider drawable is drawn only between keyword rows,
        // not before the first or after the last.
        int padding = DisplayUtil.dpToPx(16.0F);
        hotKeyContainer.setPadding(padding, padding, padding, padding);
        hotKeyContainer.setDividerDrawable(getResources().getDrawable(R.drawable.common_divider_8dp));
        hotKeyContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        suggestListView = (ListView) rootView.findViewById(R.id.search_suggest_list_view);
        suggestListView.setOnItemClickListener(suggestItemClickListener);
        suggestListView.setOnScrollListener(suggestScrollListener);

        resultList = (StickyListHeadersListView) rootView.findViewById(R.id.list_view);
        resultList.setOnItemClickListener(historyItemClickListener);
        // Scrolling the history list hides the soft keyboard so more of the list is visible.
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (null != searchView) {
                    searchView.hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The adapter reads searchHistory live, so later changes only need notifyDataSetChanged.
        resultAdapter = new HistoryAdapter();
        resultList.setAdapter(resultAdapter);

        resultContainer = (LinearLayout) rootView.findViewById(R.id.search_result_container);
        resultScrollView = (CustomScrollView) rootView.findViewById(R.id.search_result_scroll_view);
        resultScrollView.setOnScrollListener(scrollListener);
        emptyResultTip = (TextView) rootView.findViewById(R.id.search_empty_result_tip_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.search_progress_bar);

        // Start with only the history list visible; the other views are shown by the search
        // callbacks.
        resultScrollView.setVisibility(View.GONE);
        emptyResultTip.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Either fetches keywords or re-renders the cached ones into the freshly created
        // container.
        loadHotKeywords();
    }

    /**
     * Raises the keyboard on the search box when there is one; nothing happens before the box
     * exists or after onDestroyView cleared it.
     */
    public void resetSearchView() {
        if (searchView != null) {
            searchView.showKeyboard();
        }
    }

    // 加载热门搜索项
    private void loadHotKeywords() {
        // The list survives view recreation, so the network is asked only while it is empty. A
        // failed fetch is ignored and leaves the block empty until the next view creation.
        if (hotKeywords.size() == 0) {
            ChufabaApi.getSearchKeywords(getActivity(), new ResultCallback<List<String>>() {
                @Override
                public void onFailure(int statusCode, Throwable error) {

                }

                @Override
                public void onSuccess(int statusCode, List<String> strings) {
                    onHotKeywordsLoaded(statusCode, strings);
                }

                public void onHotKeywordsLoaded(int statusCode, List<String> strings) {
                    // A null or empty reply keeps whatever list was there, so the block is never
                    // wiped by an empty answer.
                    if (strings != null && strings.size() > 0) {
                        hotKeywords.clear();
                        hotKeywords.addAll(strings);
                        renderHotKeywords();
                    }
                }
            });
        } else {
            renderHotKeywords();
        }
    }

    /**
     * Lays keywords out three per row: i % 3 picks text0, text1 or text2, and after text2 the row
     * reference is dropped so the next keyword inflates a new row. Example: 7 keywords give rows
     * holding 3, 3 and 1, and the last row's text1 and text2 are left as the layout defines them.
     */
    private void renderHotKeywords() {
        // 如果 活动被移除 context 调不出来
        Context context = (getActivity() != null ? getActivity() :
                (hostActivity != null ? hostActivity :
                        (ChufabaApplication.getContext() != null ? ChufabaApplication.getContext() : null)));
        // Rows are appended without clearing, so calling this twice on the same container would
        // repeat the keywords; each onCreateView supplies a new container.
        int len = hotKeywords.size();
        LinearLayout currentRow = null;
        for (int i = 0; i < len; ++i) {
            if (currentRow == null) {
                currentRow = (LinearLayout) View.inflate(context, R.layout.search_fragment_hot_key_words_row_layout, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hotKeyContainer.addView(currentRow, params);
            }
            int index = i % 3;
            TextView textView;
            if (index == 0) {
                textView = (TextView) currentRow.findViewById(R.id.text0);
            } else if (index == 1) {
                textView = (TextView) currentRow.findViewById(R.id.text1);
            } else {
                textView = (TextView) currentRow.findViewById(R.id.text2);
                currentRow = null;
            }
            textView.setText(hotKeywords.get(i));
            textView.setBackgroundResource(R.drawable.shape_round_corner_black_10_border);
            textView.setOnClickListener(hotKeyClickListener);
        }
    }

    /**
     * Stores the current keyword through the application helper and takes back the list it
     * returns. The adapter refresh is posted 300ms later on the search box, and is skipped
     * entirely when no search box exists.
     */
    private void refreshHistory() {
        searchHistory = ChufabaApplication.saveAndGetSearchHistory(keyword);
        if (searchView != null) {
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((BaseAdapter) resultAdapter).notifyDataSetChanged();
                }
            }, 300);
        }
    }

    /**
     * Only appends to the cached list; the new words show up when loadHotKeywords next runs, and
     * their presence also stops that call from fetching from the network.
     */
    public void addHotKeywords(List<String> hotKeywords) {
        if (hotKeywords != null) {
            this.hotKeywords.addAll(hotKeywords);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so HistoryAdapter already has entries on its first layout.
        loadHistory();
    }

    private void loadHistory() {
        // Asked with an empty keyword; a null or empty reply leaves searchHistory unchanged.
        List<String> history = ChufabaApplication.saveAndGetSearchHistory("");
        if (history == null || history.size() < 1) {
            return;
        }
        searchHistory.addAll(history);
    }

    /**
     * Clears both the stored histories and the in-memory list only after the user confirms, then
     * redraws so just the hot keyword row remains.
     */
    private void confirmClearHistory() {
        CommonDialog2 dialog = new CommonDialog2(getActivity());
        dialog.setShowTitle(false).setMessage("清除所有搜索记录？")
                .setCancelText("取消").setConfirmText("清除")
                .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object callback) {
                        ChufabaApplication.clearAllHistories();
                        searchHistory.clear();
                        ((BaseAdapter) resultAdapter).notifyDataSetChanged();
                    }
                })
                .show();
    }

    /**
     * Debounce: every pending message is removed first, so a burst of edits yields one search, run
     * searchDelay ms after the last edit. Example: after a first search has set the delay to 300,
     * typing three letters 100ms apart fires once, 300ms after the third letter.
     */
    private void scheduleSearch(int what) {
        searchHandler.removeCallbacksAndMessages(null);
        searchHandler.sendEmptyMessageDelayed(what, searchDelay);
    }
    @Override
    public void searchValueClear() {
        // Only resets the text; no search is queued, so the views stay as they were until the next
        // query event.
        keyword = "";
    }

    @Override
    public void searchValueChanged(final String text) {
        LogUtils.debug("TAG", "searchValueChanged");
        keyword = text;
        scheduleSearch(SearchHandler.WHAT_NORMAL_SEARCH);
    }

    @Override
    public void searchSubmit(final String text) {
        LogUtils.debug("TAG", "searchSubmit");
        keyword = text;
        // A submit resets the delay to 0, so the full search is queued without waiting.
        searchDelay = 0;
        // The SUBMIT type makes performSearch go straight to the full search, skipping
        // suggestions.
        scheduleSearch(SearchHandler.WHAT_SUBMIT_SEARCH);
    }

    /**
     * Starts at 0, is raised to 300 by each performSearch, and is reset to 0 by submit, hot
     * keyword and history taps, retry and back press, so those paths queue their search without
     * delay.
     */
    private long searchDelay = 0L; // 默认延迟时间

    private void performSearch(int searchType) {
        searchDelay = 300;      // 相同的查询总是最少相隔300ms
        // The earlier request is cancelled on a separate thread, and the handle is dropped at once
        // so later code never sees it.
        if (searchRequest != null) {
            new CancelSearchThread(searchRequest).start();
            searchRequest = null;
        }

        // An empty query cancels nothing further and returns to the hot keyword and history view.
        if (TextUtils.isEmpty(keyword)) {
            resetResultViews();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyResultTip.setVisibility(View.GONE);
            resultList.setVisibility(View.GONE);
            String originSearch = keyword;
            // The tag is set before the request starts, so the callback can tell whether a failure
            // still belongs to the current keyword.
            searchResultCallback.setTag(originSearch);
            // 输入过程中先请求联想词，提交或点击时直接搜索
            if (searchType == SearchHandler.WHAT_NORMAL_SEARCH && !suppressSearch) {
                searchRequest = ChufabaApi.getSearchSuggest(getActivity(), originSearch, suggestCallback);
            } else {
                searchRequest = ChufabaApi.searchHome(getActivity(), originSearch, searchResultCallback);
            }
            // The flag lasts for a single search, so the next typed edit again asks for
            // suggestions first.
            suppressSearch = false;
        }
    }

    /**
     * Returns to the idle state: drops the cached result so stale rows cannot be clicked, hides
     * every result and suggestion view and shows the history list again.
     */
    private void resetResultViews() {
        resultContainer.removeAllViews();
        resultScrollView.setVisibility(View.GONE);
        emptyResultTip.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        suggestListView.setVisibility(View.GONE);
        searchResult = null;
        resultList.setVisibility(View.VISIBLE);
        if (searchView != null) {
            searchView.hideKeyboard();
        }
    }

    // 点击热词后搜索
    private View.OnClickListener hotKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof TextView) {
                searchDelay = 0;
                CharSequence searchValue = ((TextView) view).getText();
                if (searchView != null) {
                    suppressSearch = true;
                    searchView.setQueryText(searchValue);
                    searchView.hideKeyboard();
                }
                refreshHistory();
            }
        }
    };

    // 历史条目
    private AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof HistoryViewHolder)) {
                return;
            }
            searchDelay = 0;
            CharSequence searchValue = ((HistoryViewHolder) tag).textView.getText();
            if (searchView != null) {
                suppressSearch = true;
                searchView.setQueryText(searchValue);
                searchView.hideKeyboard();
            }
            refreshHistory();
        }
    };

    private AdapterView.OnItemClickListener suggestItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (searchView != null) {
                searchView.hideKeyboard();
            }
            progressBar.setVisibility(View.VISIBLE);
            // Reads the text from the adapter's own list by the tapped position.
            String text = suggestAdapter.getSuggestion(position);
            // A suggestion tap searches at once without the handler, so no delay applies and no
            // pending message is cleared. The tag and keyword both follow the tapped text.
            keyword = text;
            searchResultCallback.setTag(text);
            selectedSuggest = text;
            searchRequest = ChufabaApi.searchHome(getActivity(), text, searchResultCallback);
        }
    };

    /**
     * Any scroll state change in the suggestion list hides the keyboard.
     */
    private AbsListView.OnScrollListener suggestScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (searchView != null) {
                searchView.hideKeyboard();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    // 点击结果条目的处理
    private View.OnClickListener searchResultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LogUtils.debug("TAG", "mSearchResultClickListener");
            // Any result tap first saves the current keyword into history.
            refreshHistory();
            int type = (Integer) view.getTag(R.id.result_type);
            int position = (Integer) view.getTag(R.id.result_position);
            // For a "more" row the total count is passed along so the sub-search screen knows how
            // many items exist. Types 1, 2, 3 and 6 pick their own counts; any other type, such as
            // 4, uses poiCount.
            if (position == -11) {      // 查看更多
                Intent intent = new Intent(getActivity(), SubSearchActivity.class);
                intent.putExtra(SubSearchActivity.EXTRA_TYPE, type);
                intent.putExtra(SubSearchActivity.EXTRA_KEYWORD, keyword);
                int subSearchSize = 0;
                if (type == 1) {
                    subSearchSize = searchResult.journalCount;
                } else if (type == 2) {
                    subSearchSize = searchResult.themeCount;
                } else if (type == 3) {
                    subSearchSize = searchResult.userCount;
                } else if (type == 6) {
                    subSearchSize = searchResult.serchProducts.getTotal();
                } else {
                    subSearchSize = searchResult.poiCount;
                }
                intent.putExtra(SubSearchActivity.EXTRA_MAX, subSearchSize);
                startActivity(intent);
            } else if (type == 1) {      // 行程
                // The tag holds the index in the original list, so this lookup lands on the tapped
                // entry even if null entries were skipped while rendering.
                DiscoveryItemVO item = searchResult.journalList.get(position);
                if (item != null) {
                    // Journal entries of type 2 open by URL; any other type opens the route detail
                    // screen with the whole item.
                    if (item.type == 2) {
                        Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
                        intent.putExtra("journal_url", item.getUrl());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), RoutesDetailActivity.class);
                        intent.putExtra("find_item", item);
                        startActivity(intent);
                    }
                }
            } else if (type == 2) {     // 主题
                DiscoveryItemVO item = searchResult.themeList.get(position);
                if (item != null) {
                    Intent intent = new Intent(getActivity(), ThemesDetailActivity.class);
                    intent.putExtra("find_item", item);
                    startActivity(intent);
                }
            } else if (type == 3) {     // 用户
                UserVO user = searchResult.userList.get(position);
                if (user != null) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra(ProfileActivity.EXTRA_UID, user.id);
                    startActivity(intent);
                }
            } else if (type == 4) {     // 地点
                Location location = searchResult.poiList.get(position);
                if (location != null) {
                    Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
                    intent.putExtra("location_entity", location);
                    // A mode of -1 is passed along with the place entity for the detail screen to
                    // read.
                    intent.putExtra("location_mode_type", -1);
                    startActivity(intent);
                }
            }
        }
    };

    // 点击重试
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retries the current keyword at once as a full search, even if the failed request was
            // for suggestions.
            searchDelay = 0;
            scheduleSearch(SearchHandler.WHAT_SUBMIT_SEARCH);
        }
    };

    @Override
    public boolean onBackPressed() {
        if (searchView != null) {
            searchView.hideKeyboard();
        }
        // While a query is present, back clears it with no delay and consumes the event; only an
        // empty query lets the default back handling run.
        boolean handled = false;
        if (!TextUtils.isEmpty(keyword) && searchView != null) {
            searchDelay = 0;
            searchView.setQueryText("");
            handled = true;
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }

    @Override
    public void onPause() {
        if (searchView != null) {
            searchView.hideKeyboard();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (searchView != null) {
            searchView.hideKeyboard();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (searchView != null) {
            searchView.hideKeyboard();
        }
        super.onDestroyView();
        // Dropped so no callback keeps the old view; every use of searchView checks for null
        // first.
        searchView = null;
    }

    /**
     * Carries one request handle and cancels it when started, letting the cancel run off the
     * thread that called performSearch.
     */
    private static class CancelSearchThread extends Thread {
        private RequestHandle request;

        private CancelSearchThread(RequestHandle handle) {
            super("CancelSearchThread");
            request = handle;
        }

        @Override
        public void run() {
            if (request != null) {
                request.cancel(true);
            }
        }
    }

    /**
     * Holds the fragment weakly, so queued searches do not keep it alive; once it has been
     * collected, pending messages are simply dropped.
     */
    private static class SearchHandler extends Handler {
        private static final int WHAT_NORMAL_SEARCH = 1;
        private static final int WHAT_SUBMIT_SEARCH = 2;

        private WeakReference<SearchFragment> fragmentRef;

        private SearchHandler(SearchFragment fragment) {
            fragmentRef = new WeakReference<SearchFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // msg.what is passed through as the search type: 1 asks for suggestions unless
                // suppressSearch is raised, 2 always runs the full search.
                fragment.performSearch(msg.what);
            }
        }
    }

    // 展示搜索结果
    private void showSearchResults(String searchText) {
        // A result can arrive after the fragment has been detached; with no activity there is
        // nothing to inflate into.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        HomeSearchResultVO data = searchResult;
        resultContainer.removeAllViews();
        resultList.setVisibility(View.GONE);
        suggestListView.setVisibility(View.GONE);
        // The screen counts as empty only when the result is null or the journal, theme, user and
        // place counts are all below 1.
        if (data == null || (data.journalCount < 1 && data.themeCount < 1 && data.userCount < 1 && data.poiCount < 1)) {      // 没有搜索结果
            emptyResultTip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            resultScrollView.setVisibility(View.GONE);
            return;
        }

        emptyResultTip.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        resultScrollView.setVisibility(View.VISIBLE);
        resultContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // show 目的地
        if (data.guideList.size() != 0) {
            View header = inflater.inflate(R.layout.routes_item_header, null, false);
            ((TextView) header.findViewById(R.id.location_recommend_route_header_name)).setText("目的地");
            resultContainer.addView(header);

            int len = data.guideList.size();
            for (int i = 0; i < len; i++) {
                StrategyView view = new StrategyView(getActivity());
                view.applyTextColors();
                view.setData(data.guideList.get(i));
                resultContainer.addView(view);
            }

            View moreView = inflater.inflate(R.layout.home_search_result_more_layout, null, false);
            // The destination section's "more" row is always hidden, so it only adds spacing.
            moreView.findViewById(R.id.home_search_result_more_layout).setVisibility(View.GONE);
            resultContainer.addView(moreView);
        }

        // show 行程
        if (data.journalList.size() != 0) {
            View header = inflater.inflate(R.layout.routes_item_header, null, false);
            ((TextView) header.findViewById(R.id.location_recommend_route_header_name)).setText("行程");
            resultContainer.addView(header);

            // The index is advanced before the null check so position tags match the list indices.
            // Example: entries [A, null, C] give rows tagged 0 and 2.
            int index = -1;
            for (DiscoveryItemVO dvo : data.journalList) {
                ++index;
                if (dvo == null) {
                    continue;
                }
                View itemView = inflater.inflate(R.layout.home_search_result_journal_item, null, false);
                BaseSimpleDraweeView imageView = (BaseSimpleDraweeView) itemView.findViewById(R.id.favourite_list_item_category_image);
                ImageUtil.displayImage(dvo.background_image, imageView);

                TextView title = (TextView) itemView.findViewById(R.id.favourite_list_item_title);
                title.setText(String.valueOf(dvo.title));
                TextView subTitle = (TextView) itemView.findViewById(R.id.favourite_list_item_subtitle);
                subTitle.setText(String.valueOf(dvo.highlights));

                itemView.setTag(R.id.result_type, 1);
                itemView.setTag(R.id.result_position, index);
                itemView.setOnClickListener(searchResultClickListener);
                resultContainer.addView(itemView);
            }

            View moreView = inflater.inflate(R.layout.home_search_result_more_layout, null, false);
            // The "more" row is clickable only when the total count exceeds 3; otherwise its inner
            // layout is hidden and the row stays inert.
            if (data.journalCount > 3) {
                TextView more = (TextView) moreView.findViewById(R.id.home_search_result_more);
                more.setText("查看更多行程 (" + data.journalCount + ")");
                moreView.setTag(R.id.result_type, 1);
                moreView.setTag(R.id.result_position, -11);
                moreView.setOnClickListener(searchResultClickListener);
            } else {
                moreView.findViewById(R.id.home_search_result_more_layout).setVisibility(View.GONE);
            }
            resultContainer.addView(moreView);
        }

        // show 去处
        if (data.themeList.size() != 0) {
            View header = inflater.inflate(R.layout.routes_item_header, null, false);
            ((TextView) header.findViewById(R.id.location_recommend_route_header_name)).setText(getString(R.string.common_theme));
            resultContainer.addView(header);

            int index = -1;
            for (DiscoveryItemVO dvo : data.themeList) {
                ++index;
                if (dvo == null) {
                    continue;
                }
                View itemView = inflater.inflate(R.layout.home_search_result_journal_item, null, false);
                BaseSimpleDraweeView imageView = (BaseSimpleDraweeView) itemView.findViewById(R.id.favourite_list_item_category_image);
                ImageUtil.displayImage(dvo.background_image, imageView);

                TextView title = (TextView) itemView.findViewById(R.id.favourite_list_item_title);
                title.setText(String.valueOf(dvo.title));
                TextView subTitle = (TextView) itemView.findViewById(R.id.favourite_list_item_subtitle);
                subTitle.setText(String.valueOf(dvo.highlights));

                itemView.setTag(R.id.result_type, 2);
                itemView.setTag(R.id.result_position, index);
                itemView.setOnClickListener(searchResultClickListener);
                resultContainer.addView(itemView);
            }

            View moreView = inflater.inflate(R.layout.home_search_result_more_layout, null, false);
            if (data.themeCount > 3) {
                TextView more = (TextView) moreView.findViewById(R.id.home_search_result_more);
                more.setText("查看更多去处 (" + data.themeCount + ")");
                moreView.setTag(R.id.result_type, 2);
                moreView.setTag(R.id.result_position, -11);
                moreView.setOnClickListener(searchResultClickListener);
            } else {
                moreView.findViewById(R.id.home_search_result_more_layout).setVisibility(View.GONE);
            }
            resultContainer.addView(moreView);
        }

        // show 地点
        if (data.poiList.size() != 0) {
            View header = inflater.inflate(R.layout.routes_item_header, null, false);
            ((TextView) header.findViewById(R.id.location_recommend_route_header_name)).setText(R.string.common_location);
            resultContainer.addView(header);

            int index = -1;
            for (Location location : data.poiList) {
                ++index;
                if (location == null) {
                    continue;
                }
                View itemView = inflater.inflate(R.layout.home_search_result_journal_item, null, false);
                TextView title = (TextView) itemView.findViewById(R.id.favourite_list_item_title);
                title.setText(location.getName());
                TextView subTitle = (TextView) itemView.findViewById(R.id.favourite_list_item_subtitle);
                subTitle.setText(location.city + " " + location.country);

                // poiImage is read at the same index as poiList, so both lists must line up entry
                // for entry.
                String imageUrl = data.poiImage.get(index);
                if (!TextUtils.isEmpty(imageUrl)) {
                    BaseSimpleDraweeView imageView = (BaseSimpleDraweeView) itemView.findViewById(R.id.favourite_list_item_category_image);
                    ImageUtil.displayImage(imageUrl, imageView);
                } else {
                    BaseSimpleDraweeView imageView = (BaseSimpleDraweeView) itemView.findViewById(R.id.favourite_list_item_category_image);
                    // Without an image URL, a bundled icon is chosen from the category string:
                    // sight, lodging, food, or a general icon for anything else.
                    int iconRes = "景点".equals(location.category) ? R.drawable.location_category_sight_rec_v2 :
                            ("住宿".equals(location.category) ? R.drawable.location_category_hotel_rec_v2 :
                                    ("美食".equals(location.category) ? R.drawable.location_category_food_rec_v2 :
                                            R.drawable.location_category_more_rec_v2));
                    ImageUtil.displayResImage(iconRes, imageView);
                }

                itemView.setTag(R.id.result_type, 4);
                itemView.setTag(R.id.result_position, index);
                itemView.setOnClickListener(searchResultClickListener);
                resultContainer.addView(itemView);
            }

            View moreView = inflater.inflate(R.layout.home_search_result_more_layout, null, false);
            if (data.poiCount > 3) {
                TextView more = (TextView) moreView.findViewById(R.id.home_search_result_more);
                more.setText("查看更多地点 (" + data.poiCount + ")");
                moreView.setTag(R.id.result_type, 4);
                moreView.setTag(R.id.result_position, -11);
                moreView.setOnClickListener(searchResultClickListener);
            } else {
                moreView.findViewById(R.id.home_search_result_more_layout).setVisibility(View.GONE);
            }
            resultContainer.addView(moreView);
        }

        // show 用户
        if (data.userList.size() != 0) {
            View header = inflater.inflate(R.layout.routes_item_header, null, false);
            ((TextView) header.findViewById(R.id.location_recommend_route_header_name)).setText(R.string.common_user);
            resultContainer.addView(header);

            int index = -1;
            for (UserVO user : data.userList) {
                ++index;
                if (user == null) {
                    continue;
                }
                View itemView = inflater.inflate(R.layout.user_list_item_layout, null, false);
                ImageUtil.displayAvatar(user.avatar, (BaseSimpleDraweeView) itemView.findViewById(R.id.following_item_avatar));

                // 隐藏用户的关注按钮
                itemView.findViewById(R.id.following_item_follow_layout).setVisibility(View.GONE);

                ((TextView) itemView.findViewById(R.id.following_item_name)).setText(String.valueOf(user.name));
                ((TextView) itemView.findViewById(R.id.following_item_user_desc)).setText(user.journals + "篇行程，" + user.poi_comments + "篇印象");
                ImageView genderIcon = (ImageView) itemView.findViewById(R.id.following_item_gender);
                // Gender 2 shows the female icon, 1 the male icon; any other value hides the icon.
                if (user.gender == 2) {
                    genderIcon.setImageResource(R.drawable.female);
                } else if (user.gender == 1) {
                    genderIcon.setImageResource(R.drawable.male);
                } else {
                    genderIcon.setVisibility(View.GONE);
                }

                // The VIP tag is set both ways because its visibility depends only on this user.
                if (user.vip) {
                    itemView.findViewById(R.id.user_list_item_vip_tag).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.user_list_item_vip_tag).setVisibility(View.GONE);
                }

                itemView.setTag(R.id.result_type, 3);
                itemView.setTag(R.id.result_position, index);
                itemView.setOnClickListener(searchResultClickListener);
                resultContainer.addView(itemView);
            }

            View moreView = inflater.inflate(R.layout.home_search_result_more_layout, null, false);
            if (data.userCount > 3) {
                TextView more = (TextView) moreView.findViewById(R.id.home_search_result_more);
                more.setText("查看更多用户 (" + data.userCount + ")");
                moreView.setTag(R.id.result_type, 3);
                moreView.setTag(R.id.result_position, -11);
                moreView.setOnClickListener(searchResultClickListener);
            } else {
                moreView.findViewById(R.id.home_search_result_more_layout).setVisibility(View.GONE);
            }
            resultContainer.addView(moreView);
        }
    }

    /**
     * Handles the suggestion requests sent while typing; a failure is shown only while the
     * fragment is attached and offers a retry that runs the full search.
     */
    private ResultCallback<Suggest> suggestCallback = new ResultCallback<Suggest>() {
        @Override
        public void onFailure(int statusCode, Throwable error) {
            if (SearchFragment.this.isAdded()) {
                progressBar.setVisibility(View.GONE);
                emptyResultTip.setVisibility(View.VISIBLE);
                emptyResultTip.setText(getString(R.string.error_network_unavailable_tip));
                emptyResultTip.setOnClickListener(retryClickListener);
            }
        }

        @Override
        public void onSuccess(int statusCode, Suggest object) {
            onSuggestLoaded(statusCode, object);
        }

        public void onSuggestLoaded(int statusCode, Suggest suggest) {
            showSuggestions();
            // The adapter is built on the first reply and then reused: its list is cleared and
            // refilled, and it is set on the list again each time.
            if (suggestAdapter == null) {
                suggestAdapter = new SuggestAdapter(getActivity(), R.layout.search_fragment_history_list_item_view, suggest.getKeywords());
            } else {
                suggestAdapter.clear();
                suggestAdapter.addAll(suggest.getKeywords());
                suggestAdapter.notifyDataSetChanged();
            }
            suggestListView.setAdapter(suggestAdapter);
        }
    };

    /**
     * Leaves only the suggestion list visible, hiding progress, tip, history and results.
     */
    private void showSuggestions() {
        emptyResultTip.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        resultScrollView.setVisibility(View.GONE);
        suggestListView.setVisibility(View.VISIBLE);
    }

    // 搜索结果回调
    private TaggedResultCallback<HomeSearchResultVO, String> searchResultCallback = new TaggedResultCallback<HomeSearchResultVO, String>("") {

        @Override
        public void onTaggedFailure(String key, int statusCode, Throwable error) {
            // Failures are applied only while their tag still equals the current keyword and the
            // fragment is attached, so a stale failure cannot overwrite newer views.
            if (keyword.equals(key) && SearchFragment.this.isAdded()) {
                searchRequest = null;
                progressBar.setVisibility(View.GONE);
                emptyResultTip.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                // A status code of 0 is shown as a network failure with a tap to retry; any other
                // code shows the empty-search text, and tapping does nothing.
                if (statusCode == 0) {
                    emptyResultTip.setText(getString(R.string.error_network_unavailable_tip));
                    emptyResultTip.setOnClickListener(retryClickListener);
                } else {
                    emptyResultTip.setText(getString(R.string.error_search_empty));
                    emptyResultTip.setOnClickListener(null);
                }
            }
        }

        @Override
        public void onTaggedSuccess(String key, int statusCode, HomeSearchResultVO object) {
            // The result is cached before rendering because the click listener later reads its
            // lists and counts.
            searchRequest = null;
            searchResult = object;
            showSearchResults(key);
        }
    };

    /**
     * Row 0 is always the hot keyword block under header 0; rows 1 and up are history entries at
     * position - 1 under header 1. The count is history size + 1, so with no history the hot
     * keywords still show.
     */
    private class HistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.search_fragment_sticky_header, null);
                holder = new HeaderViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                holder.actionText = (TextView) convertView.findViewById(R.id.text2);
                // The click listener is attached once when the header view is created; it opens
                // the clear confirmation.
                holder.actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmClearHistory();
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // Only the history header shows the clear action; the hot keyword header hides it.
            if (getHeaderId(position) == 0) {     // hot keys
                holder.titleText.setText("热门搜索");
                holder.actionText.setVisibility(View.GONE);
            } else {
                holder.titleText.setText("搜索记录");
                holder.actionText.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getCount() {
            return searchHistory.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? "" : searchHistory.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View type 0 occurs only at position 0, so a recycled view for it can only be the hot
            // keyword container, which is returned as it is.
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = hotKeyContainer;
                }
            } else {
                HistoryViewHolder holder;
                if (convertView == null) {
                    // The holder tag is what historyItemClickListener checks to tell history rows
                    // apart.
                    convertView = View.inflate(getActivity(), R.layout.search_fragment_history_list_item_view, null);
                    holder = new HistoryViewHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.search_frag_history_text);
                    convertView.setTag(holder);
                } else {
                    holder = (HistoryViewHolder) convertView.getTag();
                }
                holder.textView.setText(searchHistory.get(position - 1));
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    private static class HeaderViewHolder {
        private TextView titleText, actionText;
    }

    private static class HistoryViewHolder {
        private TextView textView;
    }

    /**
     * The list given to the constructor is kept, and getView and getSuggestion read from it
     * instead of getItem.
     */
    private class SuggestAdapter extends ArrayAdapter<String> {
        private List<String> suggestions;

        public SuggestAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.suggestions = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SuggestViewHolder holder;
            if (convertView == null) {
                holder = new SuggestViewHolder();
                // Suggestion rows reuse the history row layout and its text view.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_fragment_history_list_item_view, null);
                holder.textView = (TextView) convertView.findViewById(R.id.search_frag_history_text);
                convertView.setTag(holder);
            } else {
                holder = (SuggestViewHolder) convertView.getTag();
            }

            holder.textView.setText(suggestions.get(position));
            return convertView;
        }

        public String getSuggestion(int position) {
            return suggestions.get(position);
        }

        class SuggestViewHolder {
            TextView textView;
        }
    }

    /**
     * Scrolling the result view hides the keyboard, as the list listeners do.
     */
    CustomScrollView.OnScrollListener scrollListener = new CustomScrollView.OnScrollListener() {
        @Override
        public void onScrollChanged(int scrollY) {
            if (searchView != null) {
                searchView.hideKeyboard();
            }
        }
    };

}
