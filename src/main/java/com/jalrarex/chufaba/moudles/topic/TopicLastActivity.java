/*
 * Lists the newest topics page by page and, in search mode, topics that match a query typed in the
 * action bar. Requests go through the app's task queue with code 1000 or 1001, and onSuccess tells
 * them apart by that code. Code 1000 covers the first page and search results, which replace the
 * adapter data; code 1001 covers a later page, which is appended. The loading flag is set before
 * paging and typed-search requests and cleared in onSuccess and onFail; while it is set, scrolling
 * and typing send no new requests. Search mode is entered from the menu or from an intent extra,
 * and leaving it reloads the first page.
 */
package com.jalrarex.chufaba.moudles.topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.model.SerchTopics.SerchTopics;
import com.jalrarex.chufaba.model.SerchTopics.Topic;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.topic.adapter.TopicLastListAdapter;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 最新话题列表
 * 聚合搜索话题列表
 */
public class TopicLastActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private TextView netErrorTip;
    private TextView noMoreDataTip;
    private TopicLastListAdapter adapter;
    private boolean loading;
    private LinearLayoutManager layoutManager;
    private TitleSearchView searchView;
    /**
     * Starts true, and scroll paging stops whenever it is false.
     */
    private boolean hasMore;

    private boolean searchMode;
    private String searchText;

    /**
     * Defaults to paging allowed, not searching and an empty query.
     */
    public TopicLastActivity() {
        super();
        hasMore = true;
        searchMode = false;
        searchText = "";
    }

    private TitleSearchView.SearchCallback searchCallback = new TitleSearchView.SearchCallback() {

        @Override
        public void searchValueClear() {
            exitSearch();
        }

        // The latest text is always stored, but no request is sent while another one is pending,
        // so a quick edit may stay unsearched until the next change. Blank text falls back to the
        // first page of newest topics.
        @Override
        public void searchValueChanged(String value) {
            searchText = value;
            if (loading) {
                return;
            }
            if (!StringUtils2.isBlank(value)) {
                loading = true;
                searchTopics();
            } else {
                loadTopics(0);
            }
        }

        @Override
        public void searchSubmit(String value) {
            if (StringUtils2.isBlank(value)) {
                return;
            }
        }
    };

    /**
     * Topics whose name contains the literal "印象@" also carry their URL and the city flag, so the
     * detail screen fetches them by URL. All other topics are fetched by name.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            if (position >= 0 && position < adapter.getItemCount()) {
                Topic topic = adapter.getItem(position);
                if (topic != null) {
                    Intent intent = new Intent(TopicLastActivity.this,
                            TopicDetailActivity.class);
                    intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME,
                            topic.getName());

                    if (topic.getName().indexOf("印象@") >= 0) {
                        intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_URL,
                                topic.getUrl());
                        intent.putExtra(TopicDetailActivity.EXTRA_CITY_TOPIC, true);
                    }
                    startActivity(intent);
                }
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Any change of scroll state hides the search field's keyboard.
            if (searchView != null) {
                searchView.hideKeyboard();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int position = layoutManager.findLastVisibleItemPosition();
            int count = layoutManager.getItemCount();
            int currentDataCount = adapter.getItemCount();
            LogUtils.warn("onscroll", "position:" + position + " count:" + count + " currentDataCount:" + currentDataCount);
            // No paging while a request is pending, when hasMore is false, or while results for a
            // non-blank search are shown.
            if (loading || !hasMore || (searchMode && !StringUtils2.isBlank(searchText))) {
                return;
            }
            // Pages only when the item count is a multiple of 10, and only on downward scrolls
            // near the end. Example: with 20 items and last visible position 16, 20 < 21, so
            // loadMore runs; with 23 items nothing is requested.
            if (currentDataCount % 10 == 0) {
                if (dy > 0) {
                    if (count < position + 5) {
                        loadMore();
                        LogUtils.warn("onscroll", "loadMore>>>>>>>>>>>>>>>>>>>>");
                    }
                }
            }
        }
    };
    /**
     * The network-error tip also works as a retry button that reloads the first page.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadTopics(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_list_view_layout);

        searchMode = getIntent().getBooleanExtra("TopicLastActivity_SERCH_MODEL", false);

        setTitle(R.string.topic_last_title);

        initViews();

        if (!searchMode) {
            loadTopics(0);
        }
    }

    /**
     * Rebuilt after each invalidateOptionsMenu call; the search item appears only outside search
     * mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (!searchMode)
            getMenuInflater().inflate(R.menu.search_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_search:
                enterSearch();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Outside search mode the title view sits right-aligned at its own width; in search mode the
     * search view fills the whole bar.
     */
    private void updateActionBar() {
        if (!searchMode) {
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
            getSupportActionBar().setCustomView(mTitleView, params);
        } else {

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
            getSupportActionBar()
                    .setCustomView(searchView.getView(), params);
        }
    }

    /**
     * The mode flag has to change before updateActionBar and the menu rebuild read it. The first
     * page is then reloaded to replace the search results.
     */
    private void exitSearch() {
        searchView.hideKeyboard();
        searchView.clearText();
        searchMode = false;
        updateActionBar();
        invalidateOptionsMenu();
        loadTopics(0);
    }

    /**
     * Sends no request; searching starts with the first change of text.
     */
    private void enterSearch() {
        searchMode = true;
        updateActionBar();
        invalidateOptionsMenu();
        searchView.getFocus();
    }

    private void initViews() {
        // Built before the search-mode branch below, because updateActionBar puts this view into
        // the bar.
        searchView = new TitleSearchView(TopicLastActivity.this);
        searchView.setSearchCallBack(searchCallback);
        searchView.setHintText("搜索话题");
        recyclerView = (RecyclerView) findViewById(R.id.topic_last_list_recycler_view);
        netErrorTip = (TextView) findViewById(R.id.topic_last_list_net_error_tip);
        noMoreDataTip = (TextView) findViewById(R.id.topic_last_list_no_more_data);

        netErrorTip.setOnClickListener(retryClickListener);

        getViewById(R.id.topic_list_view_txt_confirm).setVisibility(View.GONE);

        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TopicLastListAdapter(null);
        adapter.setItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);


        recyclerView.setOnScrollListener(scrollListener);
        // In search mode the query comes from the intent extra and is searched at once.
        if (searchMode) {
            updateActionBar();
            searchText = getIntent().getStringExtra("TopicLastActivity_SERCH_TXT");
            searchView.setQueryText(searchText);
            searchTopics();
        } else {
            loadTopics(0);
        }
    }

    /**
     * Uses code 1000, so the results replace the list rather than being appended.
     */
    private void searchTopics() {
        try {
            String searchWord = URLEncoder.encode(searchText, "utf-8");
            HttpTask httpTask = HttpTask.obtain(1000, "httpGet", SerchTopics.class,
                    taskListener, "https://api.tripplanner.example/v2/search/topic?name=" + searchWord);
            ChufabaApplication.app.addTask(httpTask);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(BaseTask remoteTask, Object t) {
        loading = false;
        hideLoadingBar();
        switch (remoteTask.code) {
            case 1000: {
                SerchTopics searchTopics = (SerchTopics) t;
                // Takes the list from getTopics() when it has items and otherwise from getData(),
                // so either response shape fills the adapter.
                List<Topic> topics = searchTopics.getTopics() != null && searchTopics.getTopics().size() != 0 ? searchTopics.getTopics() : searchTopics.getData();

                adapter.setTopics(topics);
                break;
            }
            case 1001: {
                SerchTopics searchTopics = (SerchTopics) t;
                List<Topic> topics = searchTopics.getTopics() != null && searchTopics.getTopics().size() != 0 ? searchTopics.getTopics() : searchTopics.getData();

                adapter.addTopics(topics);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onFail(BaseTask remoteTask, Exception e) {
        // Clears loading so that scrolling and typing can send requests again; the base class
        // handles the failure itself.
        loading = false;
        super.onFail(remoteTask, e);
    }

    /**
     * An id of 0 requests the newest page with code 1000. A positive id (from loadMore, the last
     * shown topic's id) goes into the URL and is sent with code 1001, so the result is appended.
     */
    private void loadTopics(int id) {
        if (NetworkUtils.isNetworkConnected()) {
            loading = true;
            netErrorTip.setVisibility(View.GONE);
            showLoadingBar();
            String url = String.format(
                    "https://api.tripplanner.example//topic/last/%s.json",
                    "" + id);
            HttpTask httpTask = HttpTask.obtain(
                    id > 0 ? 1001 : 1000, "httpGet",
                    SerchTopics.class, taskListener, url);
            ChufabaApplication.app.addTask(httpTask);
        } else {
            // When offline, only the retry tip is shown and loading stays unchanged.
            showNetError();
        }
    }

    public void showNetError() {
        netErrorTip.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when offline. The id comes from the last item in the list, and an empty list or
     * an id of 0 or below sends no request.
     */
    private void loadMore() {
        if (NetworkUtils.isNetworkConnected()) {
            int id = 0;
            if (adapter != null && adapter.getItemCount() > 0) {
                Topic topic = adapter.getItem(adapter.getItemCount() - 1);
                id = topic.getId();
            }

            if (id > 0) {
                loadTopics(id);
            }
        }
    }

}
