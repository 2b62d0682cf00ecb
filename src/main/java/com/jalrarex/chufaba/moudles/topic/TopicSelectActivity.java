/*
 * Lets the user pick one or more topics from a paged server list, search topics by keyword, or
 * create the typed keyword as a new topic, and returns the choice to the caller as a string extra.
 * The list shown always comes from topics, which holds either the paged topics or the latest
 * search results. allTopics keeps every loaded page so that leaving search mode can restore it.
 * The adapter reports selections through the TopicSelectionListener callbacks into selectedNames,
 * and the loaders and search results use that list to set check marks. finish and back first leave
 * search mode; finishWithResult closes the screen for real.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.common.listener.TopicSelectionListener;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.TopicApi;
import com.jalrarex.chufaba.connection.ResultCallback;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.topic.adapter.TopicSelectListAdapter;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题选择或创建页面
 */
public class TopicSelectActivity extends BaseActivity implements TopicSelectionListener {

    /**
     * Key of the result extra; its value is one name from a row tap or from creation, or all
     * selected names joined by single spaces from the confirm button.
     */
    public static final String EXTRA_TOPIC_NAME = TopicSelectActivity.class.getName() + "_extra_topic_name";

    /**
     * Row offering to create the typed keyword; showSearchEmpty and hideSearchEmpty switch it
     * together with the list's top padding.
     */
    private RelativeLayout createLayout;
    private TitleSearchView searchView;
    /**
     * True between enterSearchMode and exitSearchMode; it blocks paging, swaps the action bar view
     * and menu, and makes finish and back leave search mode instead of closing.
     */
    private boolean searching = false;

    private RecyclerView lastTopicList;
    private LinearLayoutManager layoutManager;
    private TopicSelectListAdapter adapter;

    private TextView netErrorTip;
    private TextView noMoreDataTip;
    /**
     * Set while a topic page request is in flight so onScrolled does not start a second loadMore;
     * each load callback clears it.
     */
    private boolean loading;

    private TextView createView;
    private TextView confirmView;

    /**
     * The list handed to the adapter and changed in place, so each change here is followed by
     * notifyDataSetChanged.
     */
    private List<TopicVO> topics = new ArrayList<>();
    private RequestHandle searchRequest;
    /**
     * Every page loaded so far, plus placeholders for selected names once paging has ended;
     * exitSearchMode copies it back into topics.
     */
    private List<TopicVO> allTopics = new ArrayList<>();
    /**
     * Staging copy of the latest search results before they replace the contents of topics.
     */
    private List<TopicVO> searchResults = new ArrayList<>();
    /**
     * Becomes false when a page returns zero items or a count that is not a multiple of ten, e.g.
     * 7; a page of exactly 10 keeps it true, so the next request may come back empty.
     */
    private boolean hasMore = true;
    /**
     * Keyword of the last search sent; searchTopics compares against it to skip repeats, and the
     * create button uses it as the new topic name.
     */
    private String searchKeyword = "";
    /**
     * Space-separated names passed in by the caller under
     * PoiCommentEditActivity.EXTRA_WRITE_TOPIC; stays null when that extra is absent.
     */
    private String initialTopics;

    /**
     * Names selected so far, in order; seeded from initialTopics and changed by the adapter
     * through onTopicSelected and onTopicDeselected.
     */
    private ArrayList<String> selectedNames = new ArrayList<>();

    private TitleSearchView.SearchCallback searchListener = new TitleSearchView.SearchCallback() {
        @Override
        public void searchValueChanged(String newValue) {
            // Spaces and '#' are stripped before searching, so " #trip " searches "trip"; input
            // made only of those characters counts as blank and clears the list.
            String keyword = newValue.replaceAll(" ", "").replaceAll("#", "");
            if (!StringUtils2.isBlank(keyword)) {
                searchTopics(keyword);
            } else {
                // Resetting the keyword lets the same word be searched again later, since
                // searchTopics ignores a keyword equal to the last one.
                searchKeyword = "";
                clearTopics();
                hideSearchEmpty();
            }
        }

        @Override
        public void searchValueClear() {
            // Empties the list and hides the create row but leaves searchKeyword unchanged.
            clearTopics();
            hideSearchEmpty();
        }

        @Override
        public void searchSubmit(String value) {
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.topic_create_view:
                    // Creation needs a keyword from a search; with a blank keyword the tap does
                    // nothing.
                    if (!StringUtils2.isBlank(searchKeyword)) {
                        String loginToken = null;
                        // The create request goes out only for a logged-in user, and with a null
                        // callback, so its outcome is not observed here.
                        if (ChufabaApplication.getCurrentUser() != null) {
                            loginToken = ChufabaApplication.getCurrentUser().auth_token;
                            TopicApi.createTopic(ChufabaApplication.getContext(), searchKeyword, loginToken, null);
                        }
                        // 无论有没有创建成功直接给界面返回数据
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_TOPIC_NAME, searchKeyword);
                        setResult(RESULT_OK, intent);
                        // finishWithResult calls super.finish directly, bypassing the overridden
                        // finish that would only leave search mode.
                        finishWithResult();
                    }
                    break;
                case R.id.topic_list_view_txt_confirm: {
                    // Joins the selected names with single spaces in selection order, e.g.
                    // ["food","city"] gives "food city"; with nothing selected, an empty string is
                    // returned with RESULT_OK.
                    String topic = "";
                    for (int i = 0; i < selectedNames.size(); i++) {
                        if (i == 0) {
                            topic += selectedNames.get(i);
                        } else {
                            topic += " " + selectedNames.get(i);
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_TOPIC_NAME, topic);
                    setResult(RESULT_OK, intent);
                    finishWithResult();
                }
                break;
            }
        }
    };

    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Ignores positions outside topics, e.g. a click that arrives after a new search has
            // cleared the list.
            if (position < 0 || position >= topics.size()) {
                return;
            }
            // A row tap returns just that row's name and ignores the selection held in
            // selectedNames.
            TopicVO topicVO = topics.get(position);
            if (topicVO != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_TOPIC_NAME, topicVO.mName);
                setResult(RESULT_OK, intent);
                finishWithResult();
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any change of scroll state hides the soft keyboard so it does not cover the list.
            if (searchView != null) {
                searchView.hideKeyboard();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // 通过判断最后一个显示的item的index值来判断是否加载更多数据
            int visibleItemCount = layoutManager.findLastVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();
            int curCount = topics.size();
            // Paging runs outside search, with no request pending, while more pages are expected,
            // on downward scrolls, and when topics holds whole pages of 10: for example, 20 topics
            // pass this check and 23 do not.
            if (!searching && !loading && hasMore && (curCount % 10 == 0) && dy > 0) {
                // Loads when fewer than five rows remain past the last visible one, e.g. 20 items
                // with last visible position 16 gives 20 < 21.
                if (totalItemCount < (visibleItemCount + 5)) {
                    TopicSelectActivity.this.loadMore();
                }
            }
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Retry reloads from the first page, which replaces both lists.
            loadTopics();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_list_view_layout);
        if (getIntent() != null && getIntent().getExtras() != null) {
            // The caller's current topics are read before initViews, so selectedNames already
            // holds them when the adapter is built.
            initialTopics = getIntent().getExtras().getString(PoiCommentEditActivity.EXTRA_WRITE_TOPIC);
            parseInitialTopics();
        }
        setTitle(R.string.topic_select_title);
        initViews();
        loadTopics();
    }

    private void initViews() {
        lastTopicList = (RecyclerView) findViewById(R.id.topic_last_list_recycler_view);
        netErrorTip = (TextView) findViewById(R.id.topic_last_list_net_error_tip);
        noMoreDataTip = (TextView) findViewById(R.id.topic_last_list_no_more_data);
        netErrorTip.setOnClickListener(retryClickListener);

        // 初始化搜索布局
        searchView = new TitleSearchView(this);
        searchView.setHintColor(getResources().getColor(R.color.common_gray));
        searchView.setHintText("话题名称");
        searchView.setSearchCallBack(searchListener);

        // 初始化创建布局
        createLayout = (RelativeLayout) findViewById(R.id.topic_create_layout);
        createView = (TextView) findViewById(R.id.topic_create_view);
        createView.setOnClickListener(TopicSelectActivity.this.clickListener);

        confirmView = (TextView) findViewById(R.id.topic_list_view_txt_confirm);
        confirmView.setOnClickListener(TopicSelectActivity.this.clickListener);

        lastTopicList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        lastTopicList.setLayoutManager(layoutManager);
        // The adapter gets the topics list itself and the count of preselected names.
        adapter = new TopicSelectListAdapter(topics, selectedNames.size());
        adapter.setSelectionListener(this);
        adapter.setItemClickListener(itemClickListener);
        lastTopicList.setAdapter(adapter);
        lastTopicList.setOnScrollListener(scrollListener);
    }

    private void parseInitialTopics() {
        if (StringUtils2.isBlank(initialTopics)) {
            return;
        }
        // Names are split on single spaces, e.g. "food city" becomes two selected names.
        String[] split = initialTopics.split(" ");
        for (String topic : split) {
            selectedNames.add(topic);
        }
    }

    private void loadTopics() {
        if (NetworkUtils.isNetworkConnected()) {
            loading = true;
            showLoadingBar();
            // Offset 0 asks for the first page; loadMore passes the last row's id instead.
            TopicApi.listTopics(this, 0, new ResultCallback() {
                @Override
                public void onSuccess(int code, Object result) {
                    onTopicsLoaded(code, (List<TopicVO>) result);
                }

                @Override
                public void onFailure(int code, Throwable error) {
                    loading = false;
                    hideLoadingBar();
                    // Only a first-page failure shows the retry tip; loadMore failures just clear
                    // the loading flag.
                    showNetworkError();
                }

                public void onTopicsLoaded(int code, List<TopicVO> list) {
                    loading = false;
                    hideLoadingBar();
                    hideNetworkError();
                    if (list == null) {
                        showEmptyTip();
                    } else {
                        // Same page-size rule as in loadMore.
                        if (list.size() == 0 || list.size() % 10 != 0) {
                            hasMore = false;
                        }
                        if (list.size() > 0) {
                            hideEmptyTip();
                        } else {
                            showEmptyTip();
                        }
                        // The first page replaces both lists instead of appending, so a retry does
                        // not duplicate rows.
                        allTopics.clear();
                        allTopics.addAll(list);
                        topics.clear();
                        topics.addAll(list);
                        // Marks rows named in the caller's original string; other names in
                        // selectedNames are marked here only through appendSelectedToTopics once
                        // paging has ended.
                        markInitialChecked();
                        adapter.notifyDataSetChanged();
                        if (!hasMore) {
                            // When the first page is also the last, selected names missing from it
                            // are appended as checked placeholder rows so they stay visible.
                            appendSelectedToTopics();
                        }
                    }
                }
            });
        } else {
            showNetworkError();
        }
    }

    /**
     * 切换actionbar的自定义视图
     */
    private void updateActionBar() {
        if (!searching) {
            // The title view wraps its content on the right, while the search view fills the bar.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.RIGHT;
            // mTitleView is a BaseActivity field, restored when search mode ends.
            getSupportActionBar().setCustomView(mTitleView, layoutParams);
        } else {
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.RIGHT;
            getSupportActionBar().setCustomView(searchView.getView(), layoutParams);
        }
    }

    /**
     * Sets hasCheck on each row whose name is in selectedNames; it never clears a mark.
     */
    private void checkSelected(List<TopicVO> list) {
        // 重新更新check选中状态
        for (int i = 0; i < selectedNames.size(); i++) {
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).getName().equals(selectedNames.get(i))) {
                    list.get(j).setHasCheck(true);
                }
            }
        }
    }

    private void uncheckAll() {
        for (int i = 0; i < allTopics.size(); i++) {
            allTopics.get(i).setHasCheck(false);
        }
    }

    private void syncSelectedToAllTopics() {
        // Clearing every mark first drops names deselected during search before the loop marks the
        // current selection again.
        uncheckAll();
        // 退出搜索的时候重新checked选中topic
        for (int i = 0; i < selectedNames.size(); i++) {
            boolean exist = false;
            for (int j = 0; j < allTopics.size(); j++) {
                if (allTopics.get(j).getName().equals(selectedNames.get(i))) {
                    allTopics.get(j).setHasCheck(true);
                    exist = true;
                }
            }
            // Placeholders are added only after paging has ended; before that, a missing name is
            // left out and may still arrive in a later page.
            if (!exist && !hasMore) {
                // 已选中但不在列表中的topic
                TopicVO topicVO = new TopicVO();
                topicVO.mName = selectedNames.get(i);
                topicVO.setHasCheck(true);
                allTopics.add(topicVO);
            }
        }
    }

    private void markInitialChecked() {
        if (StringUtils2.isBlank(initialTopics)) {
            return;
        }
        // Uses the caller's string, not selectedNames, so this pass matches the state the screen
        // was opened with.
        String[] initialTopicNames = initialTopics.split(" ");
        for (int i = 0; i < initialTopicNames.length; i++) {
            for (int j = 0; j < topics.size(); j++) {
                if (topics.get(j).getName().equals(initialTopicNames[i])) {
                    topics.get(j).setHasCheck(true);
                }
            }
        }
    }

    /**
     * Also marks rows already present; the new placeholder rows carry only a name and a check
     * mark.
     */
    private void appendSelectedToTopics() {
        // 把没有被包含在topics列表中的数据添加进去
        for (int i = 0; i < selectedNames.size(); i++) {
            boolean exist = false;
            for (int j = 0; j < topics.size(); j++) {
                if (topics.get(j).getName().equals(selectedNames.get(i))) {
                    topics.get(j).setHasCheck(true);
                    exist = true;
                }
            }
            if (!exist) {
                // 已选中但不在列表中的topic
                TopicVO topicVO = new TopicVO();
                topicVO.mName = selectedNames.get(i);
                topicVO.setHasCheck(true);
                topics.add(topicVO);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void showNetworkError() {
        // The error tip also works as the retry button, through retryClickListener.
        netErrorTip.setVisibility(View.VISIBLE);
    }

    public void hideNetworkError() {
        netErrorTip.setVisibility(View.GONE);
    }

    public void showEmptyTip() {
        // Shown as the empty-list tip when the first page has no items.
        noMoreDataTip.setVisibility(View.VISIBLE);
    }

    public void hideEmptyTip() {
        noMoreDataTip.setVisibility(View.GONE);
    }

    /**
     * 加载更多
     */
    private void loadMore() {
        if (NetworkUtils.isNetworkConnected()) {
            loading = true;
            int lastTopicId = 0;
            if (topics != null && topics.size() > 0) {
                // The last row's id is the paging cursor; when it is not positive, no request is
                // sent.
                lastTopicId = topics.get(topics.size() - 1).mId;
            }
            if (lastTopicId > 0) {
                TopicApi.listTopics(this, lastTopicId, new ResultCallback() {
                    @Override
                    public void onSuccess(int code, Object result) {
                        onTopicsLoaded(code, (List<TopicVO>) result);
                    }

                    @Override
                    public void onFailure(int code, Throwable error) {
                        loading = false;
                    }

                    public void onTopicsLoaded(int code, List<TopicVO> list) {
                        loading = false;
                        if (list != null) {
                            if (list.size() == 0 || list.size() % 10 != 0) {
                                hasMore = false;
                            }
                            // New rows are marked from selectedNames before being appended, so
                            // earlier choices show on later pages.
                            checkSelected(list);
                            // Appends the page to both lists, which keeps them equal outside
                            // search mode.
                            allTopics.addAll(list);
                            topics.addAll(list);
                            adapter.notifyDataSetChanged();
                            if (!hasMore) {
                                appendSelectedToTopics();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on each invalidateOptionsMenu; the search item is inflated only outside search
        // mode.
        menu.clear();
        if (!searching) {
            // 如果不是在搜索状态
            getMenuInflater().inflate(R.menu.search_menu, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_search:
                enterSearchMode();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void searchTopics(String newText) {
        // A keyword equal to the last one sends nothing, so an edit that changes only spaces or
        // '#' causes no request.
        if (StringUtils2.isBlank(newText) || searchKeyword.equals(newText)) {
            return;
        }
        if (searchRequest != null) {
            // Any earlier search still in flight is cancelled before the new one starts.
            ApiBase.cancel(searchRequest);
        }
        searchKeyword = newText;
        hideNetworkError();
        if (NetworkUtils.isNetworkConnected()) {
            searchRequest = TopicApi.searchTopics(this, searchKeyword, new ResultCallback() {
                @Override
                public void onSuccess(int code, Object result) {
                    onSearchResult(code, (List<TopicVO>) result);
                }

                public void onSearchResult(int code, List<TopicVO> list) {
                    hideNetworkError();
                    if (list != null && list.size() > 0) {
                        TopicVO nearestTopic = list.get(0);
                        // The create row is hidden when the top result contains the keyword, e.g.
                        // "city" against "citywalk"; otherwise it is shown next to the results.
                        if (nearestTopic != null && nearestTopic.getName().contains(searchKeyword)) {
                            hideSearchEmpty();
                        } else {
                            showSearchEmpty();
                        }
                        // Results are marked from selectedNames so that topics already chosen
                        // appear checked.
                        checkSelected(list);
                        searchResults.clear();
                        searchResults.addAll(list);
                        topics.clear();
                        topics.addAll(searchResults);
                        adapter.notifyDataSetChanged();
                    } else {
                        // With no results, the list is emptied and the create row is offered.
                        clearTopics();
                        showSearchEmpty();
                    }
                }

                @Override
                public void onFailure(int code, Throwable error) {
                    // Search failures show the error tip, whose click reloads the first page, not
                    // the search.
                    showNetworkError();
                }
            });
        } else {
            showNetworkError();
        }
    }

    private void showSearchEmpty() {
        createLayout.setVisibility(View.VISIBLE);
        // Shifts the list down 48dp while the create row is visible.
        lastTopicList.setPadding(0, DisplayUtil.dpToPx(48f), 0, 0);
    }

    private void hideSearchEmpty() {
        createLayout.setVisibility(View.GONE);
        lastTopicList.setPadding(0, 0, 0, 0);
    }

    private void clearTopics() {
        topics.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Entering search empties the visible list but keeps allTopics, and hides the confirm button
     * until search ends.
     */
    private void enterSearchMode() {
        confirmView.setVisibility(View.GONE);
        searching = true;
        updateActionBar();
        invalidateOptionsMenu();
        searchView.getFocus();
        topics.clear();
        adapter.notifyDataSetChanged();
    }

    private void exitSearchMode() {
        confirmView.setVisibility(View.VISIBLE);
        if (searchRequest != null) {
            ApiBase.cancel(searchRequest);
            searchRequest = null;
        }
        // Text, keyboard, flag and keyword are reset before the list is rebuilt.
        searchView.clearText();
        searchView.hideKeyboard();
        searching = false;
        updateActionBar();
        searchKeyword = "";
        hideSearchEmpty();
        invalidateOptionsMenu();
        // Re-marking allTopics before copying it back makes the restored list reflect selections
        // changed during search.
        syncSelectedToAllTopics();
        topics.clear();
        topics.addAll(allTopics);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        if (searchView != null) {
            searchView.hideKeyboard();
        }
        if (searching) {
            exitSearchMode();
        } else {
            super.finish();
        }
    }

    public void finishWithResult() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back in search mode returns to the full list instead of leaving the screen.
        if (searching) {
            exitSearchMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchRequest = null;
        // Asks ApiBase to cancel requests made with this activity so their callbacks do not touch
        // destroyed views.
        ApiBase.cancel(this);
    }

    @Override
    public void onTopicSelected(String topic) {
        // Appends the name; onTopicDeselected removes the first equal entry, as
        // List.remove(Object) does.
        selectedNames.add(topic);
    }

    @Override
    public void onTopicDeselected(String topic) {
        selectedNames.remove(topic);
    }
}
