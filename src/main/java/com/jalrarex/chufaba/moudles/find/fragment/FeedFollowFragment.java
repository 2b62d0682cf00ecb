/*
 * Shows a paged, pull-to-refresh list of feed entries: place comments with like, comment, repost
 * and follow actions, rows of recommended users, and journal cards. onCreateView builds the list
 * and its listeners. loadFeeds asks ChufabaApi.getUserFeed for a first page (0), a refresh (1) or
 * an older page (-1), and handleFeedList writes the result into the shared static feedItems list
 * that the adapter reads. Holder clicks pass the bound position to two callback objects, which
 * call the user and comment APIs or start activities. Like and follow changes come back through a
 * local broadcast and a MainContext event, which patch the stored items and any visible holder.
 * Scroll callbacks slide the parent's top bar and tabs and record the offset in the parent
 * InspirationFragment.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.view.ImageGroupView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.common.view.widget.IndexObservableRecyclerView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedItemVO;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.model.enumType.FeedSubType;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.common.PhotoEditViewActivity;
import com.jalrarex.chufaba.moudles.find.adapter.FindPoiJournalHolder;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.home.fragment.InspirationFragment;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicLastActivity;
import com.jalrarex.chufaba.moudles.topic.view.TopicListView;
import com.jalrarex.chufaba.moudles.user.InviteFriendActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseTask;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment that must be hosted inside an InspirationFragment whose activity is a HomeActivity,
 * because onResume, loadFeeds and the scroll code cast getParentFragment() and getActivity() to
 * those types without checking.
 */
public class FeedFollowFragment extends BaseFragment implements ObservableScrollViewCallbacks {

    private static final String TAG = FeedFollowFragment.class.getSimpleName();

    /**
     * The list is static, so every instance of this fragment shares it and it outlives any single
     * fragment. onCreateView skips the automatic first load when it already holds items, so a
     * recreated fragment shows the cached entries at once. The adapter reads it directly by index,
     * and the capacity of 60 is only an initial size hint.
     */
    private static final List<FeedItemVO> feedItems = new ArrayList<FeedItemVO>(60);

    /**
     * Stores the feed type and lazy-load flag as arguments so they survive recreation; onCreate
     * reads them back. The "topic_name" key that onCreate also reads is not set here, so topicName
     * stays null unless a caller adds it.
     */
    public static FeedFollowFragment newInstance(int type, boolean lazyLoad) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("lazy_load", lazyLoad);
        FeedFollowFragment fragment = new FeedFollowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // 视图相关
    private LinearLayoutManager layoutManager;
    /**
     * An IndexObservableRecyclerView that supports header and footer views and a load-more footer;
     * all feed rows live in it and feedAdapter is attached in initViews.
     */
    private IndexObservableRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Hidden at the start of every load and shown again only when a first load (type 0) fails.
     */
    private TextView errorTip;
    /**
     * Created on the first repost click and then reused for later reposts; loginCallback reads
     * this field to finish a repost after the user logs in.
     */
    private RepostDialog repostDialog;
    /**
     * Assigned only when feedType is 102 in initViews. loadFeeds touches it only inside its 102
     * branch, and the login receiver is registered only for 102, so other feed types never read
     * the null value.
     */
    private View loginTipView;

    /**
     * Each time the fragment resumes it logs an analytics event and scrolls the list by the offset
     * the parent last stored through applyHeaderTranslation. This keeps the list position in line
     * with the shared header when the user switches tabs. It needs recyclerView, which
     * onCreateView has already set before any resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "user_feed");
        // The parent keeps the header offset as a float, so it is truncated to whole pixels here.
        // Example: an offset of -120.6 scrolls the list by -120.
        recyclerView.smoothScrollBy(0, (int) ((InspirationFragment) getParentFragment()).getScrollOffset());
    }

    // 参数
    private int feedType = 102;
    /**
     * When true, onCreateView does not start the first load, so someone else has to trigger
     * loading, for example through a pull to refresh.
     */
    private boolean lazyLoad = false;
    private String topicName;

    /**
     * The arguments are read before super.onCreate. When there are no arguments the field defaults
     * stay: feed type 102, no lazy load and no topic name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if(arguments != null){
            feedType = arguments.getInt("type");
            lazyLoad = arguments.getBoolean("lazy_load", false);
            topicName = arguments.getString("topic_name");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFail(BaseTask task, Exception exception) {
        super.onFail(task, exception);
    }

    /**
     * Inflates without a parent and builds the list in initViews. It then registers listeners that
     * onDestroyView removes again: the friend-list handler and the login and logout receivers only
     * for feed type 102, and the like receiver for every type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.feed_fragment, null);

        initViews(root);

        // The first load is posted to the root view so it runs only after the view is attached and
        // initViews has finished. It is skipped when lazy loading was requested, or when the
        // shared static list already holds items from an earlier instance.
        if (!lazyLoad && CommonUtils.isCollectionEmpty(feedItems)) {
            root.post(new Runnable() {
                public void run() {
                    loadFeeds(0);
                }
            });
        }

        // Only feed type 102 follows login state and follow changes. Logging in or out triggers a
        // fresh first load, and follow events restyle recommended-user rows.
        if (feedType == 102) {
            MainContext.mainEventController.addHandler(friendListHandler);
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(loginSyncReceiver, new IntentFilter(BroadcastActions.loginSyncAction));
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(logoutReceiver, new IntentFilter(BroadcastActions.logoutAction));
        }

        // Every feed type listens for like changes, because onLikeClick updates the UI only
        // through this broadcast and never directly.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(pcLikeReceiver, new IntentFilter(BroadcastActions.pcLikeChangedAction));

        return root;
    }

    /**
     * Removes everything onCreateView may have added. The handler and the login and logout
     * receivers are removed whatever the feed type, so the removal calls also run for listeners
     * that were never added for other types.
     */
    @Override
    public void onDestroyView() {
        MainContext.mainEventController.removeHandler(friendListHandler);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(pcLikeReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(loginSyncReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(logoutReceiver);

        super.onDestroyView();
    }

    /**
     * Wires the list in a fixed order: the refresh listener, the layout manager, a header spacer,
     * the scroll callbacks, the adapter and load-more, then footers depending on the feed type and
     * login state. Headers and footers are added once per view creation and never removed.
     */
    private void initViews(View root) {
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // The refresh spinner starts at 10dp and stops at 184dp, so it appears below the header
        // that overlays the top of the list instead of being hidden behind it.
        swipeRefreshLayout.setProgressViewOffset(false, DisplayUtil.dpToPx(10.0F), DisplayUtil.dpToPx(184.0F));

        recyclerView = (IndexObservableRecyclerView) root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);

        // The empty header is one action-bar height tall. This leaves room for the top bar, which
        // floats over the list, so the first feed entry starts below it; onScrollChanged later
        // slides that bar away.
        View actionBarSpaceView = new View(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
        actionBarSpaceView.setLayoutParams(params);
        LinearLayout spaceLayout = new LinearLayout(getActivity());
        spaceLayout.setOrientation(LinearLayout.VERTICAL);
        spaceLayout.addView(actionBarSpaceView);
        recyclerView.addHeaderView(spaceLayout);

        // This fragment receives onScrollChanged to hide or show the header and the bottom bar
        // while the list scrolls.
        recyclerView.setScrollViewCallbacks(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.setLoadMoreEnabled(true);
        // Reaching the end requests older entries with type -1. loadFeeds drops the request while
        // another load is running.
        recyclerView.setLoadMoreCallback(new BaseRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadFeeds(-1);
            }
        });

        errorTip = (TextView) root.findViewById(R.id.error_tip);
        View participateInTopicLayout = root.findViewById(R.id.participate_in_topic_layout);
        // Feed type 102 hides the "participate in topic" area and adds a login prompt footer. The
        // footer stays hidden until a load result shows a guest who is online.
        if (feedType == 102) {
            participateInTopicLayout.setVisibility(View.GONE);

            View feedLoginTip = LayoutInflater.from(getActivity()).inflate(R.layout.feed_login_tip, recyclerView, false);
            loginTipView = feedLoginTip.findViewById(R.id.feed_login_tip_text);
            loginTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No data is passed to the dialog. A successful login reloads the feed from
                    // scratch as a first load, so the logged-in user's entries replace the guest
                    // entries.
                    LoginDialog.createWithCallback(getActivity(), null, new LoginDialog.LoginCallback() {
                        @Override
                        public void start(Object data) {

                        }

                        @Override
                        public void success(Object data) {
                            loadFeeds(0);
                        }

                        @Override
                        public void cancel(Object data) {

                        }
                    });
                }
            });
            recyclerView.addFooterView(feedLoginTip);
        }

        // Only a guest gets a 200dp blank footer. The choice is made once, when the view is
        // created, so logging in later does not remove the footer until the view is built again.
        if (ChufabaApplication.getCurrentUser() == null) {
            View bottomSpaceView = new View(getActivity());
            ViewGroup.LayoutParams bottomLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(200.0F));
            bottomSpaceView.setLayoutParams(bottomLayoutParams);
            recyclerView.addFooterView(bottomSpaceView);
        }
    }

    /**
     * Stored through setFeedListener but not called anywhere in this class; FeedListener declares
     * no methods.
     */
    private FeedListener feedListener;

    public void setFeedListener(FeedListener feedListener) {
        this.feedListener = feedListener;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the fragment's menu, whose "more" item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.feed_fragment_menu, menu);
    }

    /**
     * The "more" item opens a two-row slide-up list whose indexes follow the order of menuTexts: 0
     * opens the latest-topics screen and 1 shares a topic. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        if (itemId == R.id.more) {
            consumed = true;

            List<String> menuTexts = new ArrayList<String>(2);
            menuTexts.add("更多话题");
            menuTexts.add("分享");
            SlideUpListDialog.showItemsDialog(getActivity(), menuTexts, null, new SlideUpListDialog.OnItemClickListener() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case 0:
                            startActivity(new Intent(getActivity(), TopicLastActivity.class));
                            break;
                        case 1:
                            shareTopic();
                            break;
                    }
                }
            });
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Shares only the first entry of topics. The local RepostDialog hides the field of the same
     * name, so loginCallback never sees this dialog. The share callbacks are empty, so success,
     * error and cancel all end silently.
     */
    private void shareTopic() {
        // nothing to share while no topic is loaded
        if (topics.isEmpty()) {
            return;
        }

        RepostDialog repostDialog = new RepostDialog(getActivity(), false, true);
        repostDialog.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });

        TopicVO topic = topics.get(0);
        repostDialog.setText("这个话题有意思：" + topic.mName);
        repostDialog.setImageUrl(topic.mImage);

        // The share link is a fixed host prefix joined to the topic's relative mUrl. The same
        // string is used as the url, the site and the site url.
        String url = "http://app.example" + topic.mUrl;
        repostDialog.setUrl(url);
        repostDialog.setSite(url);
        repostDialog.setSiteUrl(url);
        repostDialog.setTitle(getString(R.string.app_name));
        repostDialog.setChatMessage(ChatMessage.fromTopic(topic));
        repostDialog.show();
    }

    /**
     * True while a feed request is running. It is cleared only in handleFeedList, in onLoadFailed
     * and in the guest path of loadFeeds that sends no request.
     */
    private boolean loading = false;

    // type: 0 = first load, 1 = pull to refresh, -1 = load more
    private void loadFeeds(final int type) {
        // A first load (type 0) always goes ahead even while another load is running, so login,
        // logout and retries can replace stale state. A refresh or a load-more is dropped while a
        // request is still open, which stops duplicate pages.
        if (loading && type != 0) {
            return;
        }

        loading = true;

        // The timestamp is the boundary for the server, and -1 means no boundary. A refresh sends
        // the newest entry's time (index 0) and a load-more sends the oldest (the last index).
        // Example: entry times [500, 400, 300] give 500 for a refresh and 300 for a load-more. A
        // refresh on an empty list would send -1, but refreshListener sends type 0 in that case.
        long timestamp = -1;
        if (type == 1) {
            if (feedItems.size() > 0) {
                timestamp = feedItems.get(0).time;
            }
        } else if (type == -1 && feedItems.size() > 0) {
            timestamp = feedItems.get(feedItems.size() - 1).time;
        }

        // The spinners change before the request starts, so the user sees progress at once, and
        // any old error text is hidden.
        updateLoadingState(type);

        if (feedType == 102) {
            // The callback captures the type, so the result is handled as the kind of load that
            // started it, even if another load starts meanwhile.
            ResultCallback loadCallback = new ResultCallback() {
                @Override
                public void onSuccess(int code, Object data) {
                    // The cast relies on getUserFeed returning a list of FeedItemVO as its data.
                    onFeedsLoaded(code, (List<FeedItemVO>) data);
                }

                @Override
                public void onFailure(int code, Throwable error) {
                    onLoadFailed(type);
                }

                public void onFeedsLoaded(int code, List<FeedItemVO> data) {
                    if (type == 0) {
                        // Only a first load announces that the feed has been read. Refreshes and
                        // older pages send no broadcast.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastActions.feedsReadAction));
                    }
                    handleFeedList(type, data);

                    // The login prompt appears only for a guest with a working network, so an
                    // offline guest is not asked to log in.
                    if (ChufabaApplication.getCurrentUser() == null && NetworkUtils.isNetworkConnected()) {
                        loginTipView.setVisibility(View.VISIBLE);
                    } else {
                        loginTipView.setVisibility(View.GONE);
                    }
                }
            };

            // There are three cases. A guest's first load asks for type 0 with no boundary and no
            // token. A guest's refresh or load-more sends nothing and only clears the loading flag
            // and both spinners. A logged-in user's load sends the real type, the boundary and the
            // auth token. feedRequest keeps the handle so onDestroy can cancel it.
            if (type == 0 && ChufabaApplication.getCurrentUser() == null) {
                feedRequest = ChufabaApi.getUserFeed(getActivity(), 0, -1L, null, loadCallback);
            } else if (ChufabaApplication.getCurrentUser() == null) {
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                recyclerView.setLoadingMore(false);
            } else {
                feedRequest = ChufabaApi.getUserFeed(getActivity(), type, timestamp, ChufabaApplication.getCurrentUser().auth_token, loadCallback);
            }
        }

        // Runs right after the request starts, not after the response. It scrolls the list by the
        // parent's stored header offset, as onResume does.
        recyclerView.smoothScrollBy(0, (int) ((InspirationFragment) getParentFragment()).getScrollOffset());
    }

    /**
     * A first load or a refresh shows the pull spinner, turning it on only if it is off. A
     * load-more turns that spinner off, because the load-more footer shows progress instead.
     */
    private void updateLoadingState(int type) {
        errorTip.setVisibility(View.GONE);
        if (type == 1 || type == 0) {
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        } else if (type == -1) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * After a failure every load is marked finished. Only a failed first load shows the error
     * text. A failed refresh keeps the current entries, and a failed load-more just stops the
     * footer spinner.
     */
    private void onLoadFailed(int type) {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        errorTip.setVisibility(View.GONE);

        if (type == 0) {
            errorTip.setVisibility(View.VISIBLE);
        } else if (type == 1) {

        } else if (type == -1) {
            recyclerView.setLoadingMore(false);
        }
    }

    /**
     * Ends the load and applies the page. An empty page changes nothing, and a first load only
     * redraws. A first load or a refresh replaces the whole shared list rather than adding to the
     * front. A load-more appends and reports only the new range. Example: 20 entries plus a page
     * of 10 reports an insert of 10 rows starting at 20.
     */
    private void handleFeedList(int type, List<FeedItemVO> items) {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        errorTip.setVisibility(View.GONE);

        if (CommonUtils.isCollectionEmpty(items)) {
            if (type == 0) {
                feedAdapter.notifyDataSetChanged();
            }
        } else {
            if (type == 1 || type == 0) {
                feedItems.clear();
                feedItems.addAll(items);
                feedAdapter.notifyDataSetChanged();
            } else if (type == -1) {
                int from = feedItems.size();
                feedItems.addAll(items);
                feedAdapter.notifyItemRangeInserted(from, items.size());
            }
        }
    }

    /**
     * Called when the server confirms a repost was cancelled. The flag is set on the stored item
     * first, so a later bind shows the cancelled state even if the row is off screen now. The
     * visible row changes at once only for the current user's own repost in feed type 102; own
     * like entries pass the subtype check but are not changed here.
     */
    private void markRepostCanceled(int feedId) {
        int position = findFeedPosition(feedId);
        if (position < 0) {
            return;
        }

        FeedItemVO feedItemVO = feedItems.get(position);
        feedItemVO.mHasCanceledUserAction = true;

        // Returns null for a row that is not laid out or has been recycled; bindItem then reads
        // the flag when the row scrolls back into view.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForPosition(position);
        if (viewHolder == null || !(viewHolder instanceof FeedItemHolder)) {
            return;
        }

        FeedItemHolder holder = (FeedItemHolder) viewHolder;
        if (feedItemVO.user == null || ChufabaApplication.getCurrentUser() == null
                || ChufabaApplication.getCurrentUser().main_account != feedItemVO.user.id) {
            return;
        }

        if (feedItemVO.subType != FeedSubType.SUB_TYPE_LIKE.value()
                && feedItemVO.subType != FeedSubType.SUB_TYPE_REPOST.value()) {
            return;
        }

        if (feedType != 102) {
            return;
        }

        if (feedItemVO.subType != FeedSubType.SUB_TYPE_LIKE.value()) {
            holder.actionTip.setVisibility(View.VISIBLE);
            holder.actionTip.setText("已取消转发");
            holder.actionTip.setOnClickListener(null);
            holder.actionTime.setVisibility(View.GONE);
        }
    }

    /**
     * A linear search that returns the index of the first entry with the given feed id, or -1 when
     * none matches, for example after a refresh removed it.
     */
    private int findFeedPosition(int feedId) {
        int position = -1;
        for (FeedItemVO feedItemVO : feedItems) {
            position++;
            if (feedItemVO.id == feedId) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Applies a like change to every entry whose place comment has this uuid. The same comment can
     * appear more than once, for example as one entry for a like and one for a repost. An empty
     * uuid is ignored. The stored item is always updated; its row changes only if it is visible.
     */
    private void updateLikeState(String uuid, boolean liked, int likeCount) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        int count = feedItems.size();
        for (int i = 0; i < count; ++i) {
            FeedItemVO feedItemVO = feedItems.get(i);
            if (feedItemVO.poiCommentVO != null && uuid.equals(feedItemVO.poiCommentVO.uuid)) {
                feedItemVO.poiCommentVO.liked = liked;
                feedItemVO.poiCommentVO.likes = likeCount;

                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForPosition(i);
                if (viewHolder != null && viewHolder instanceof FeedItemHolder) {
                    FeedItemHolder holder = (FeedItemHolder) viewHolder;
                    // This path shows the raw count, or the "like" label when the count is zero.
                    // bindItem caps the count at "99+" and leaves the text empty at zero, so a
                    // rebind switches to that format.
                    if (likeCount > 0) {
                        holder.likeText.setText(likeCount + "");
                    } else {
                        holder.likeText.setText("赞");
                    }

                    // True only for the current user's own like entry in feed type 102. Only such
                    // rows switch between the "like cancelled" tip and the action time when the
                    // like state changes.
                    boolean myLikeEntry = false;
                    if (feedType == 102 && feedItemVO.user != null) {
                        myLikeEntry = feedItemVO.subType == FeedSubType.SUB_TYPE_LIKE.value()
                                && ChufabaApplication.getCurrentUser() != null
                                && ChufabaApplication.getCurrentUser().main_account == feedItemVO.user.id;
                    }

                    if (liked) {
                        holder.likeImage.setImageResource(R.drawable.impression_usefull_checked);

                        // Liking again brings back the normal look of the user's own like entry.
                        // The flag is cleared so later binds agree with what is shown.
                        if (myLikeEntry) {
                            feedItemVO.mHasCanceledUserAction = false;
                            holder.actionTip.setVisibility(View.GONE);
                            holder.actionTip.setOnClickListener(null);
                            holder.actionTime.setVisibility(View.VISIBLE);
                            holder.actionTime.setText(StringUtils2.formatRelativeDate(new Date(feedItemVO.time)));
                        }
                    } else {
                        holder.likeImage.setImageResource(R.drawable.pc_card_unlike);

                        // Unliking marks the user's own like entry as cancelled. bindItem draws
                        // the same tip from mHasCanceledUserAction after recycling.
                        if (myLikeEntry) {
                            feedItemVO.mHasCanceledUserAction = true;
                            holder.actionTip.setVisibility(View.VISIBLE);
                            holder.actionTip.setText("已取消赞");
                            holder.actionTip.setOnClickListener(null);
                            holder.actionTime.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the topics shareTopic reads. Only index 0 is used, and sharing does nothing while the
     * list is empty.
     */
    private final List<TopicVO> topics = new ArrayList<TopicVO>(3);

    /**
     * After a login sync the prompt is hidden at once and the feed is reloaded as a first load, so
     * the entries match the new account.
     */
    private BroadcastReceiver loginSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.loginSyncAction.equals(intent.getAction())) {
                loginTipView.setVisibility(View.GONE);
                loadFeeds(0);
            }
        }
    };

    /**
     * After a logout the feed is reloaded as a first load. loadFeeds then takes the guest path,
     * with no token and no boundary.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.logoutAction.equals(intent.getAction())) {
                loadFeeds(0);
            }
        }
    };

    /**
     * A pull on an empty list does a first load, which shows the error text if it fails; otherwise
     * it is a refresh from the newest timestamp.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        public void onRefresh() {
            if (CommonUtils.isCollectionEmpty(feedItems)) {
                loadFeeds(0);
            } else {
                loadFeeds(1);
            }
        }
    };

    /**
     * Reads feedItems directly, so any change to the list has to be followed by a notify call. The
     * view type is the entry's type field, and it chooses the holder kind in createHolder.
     */
    private RecyclerView.Adapter<FeedViewHolder> feedAdapter = new RecyclerView.Adapter<FeedViewHolder>() {
        @Override
        public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(FeedViewHolder viewHolder, int position) {
            bindHolder(viewHolder, position);
        }

        @Override
        public int getItemViewType(int position) {
            return feedItems.get(position).type;
        }

        @Override
        public void onViewRecycled(FeedViewHolder holder) {
            recycleHolder(holder);
        }

        @Override
        public int getItemCount() {
            return feedItems.size();
        }

        // Place comments get a FeedItemHolder and recommended-user rows get a
        // RecommendationHolder. Every other type, journals included, gets a FindPoiJournalHolder,
        // which receives the view type itself.
        public FeedViewHolder createHolder(ViewGroup parent, int viewType) {
            if (viewType == ResourceType.POI_COMMENT.value()) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.feed_follow_pc_item, parent, false);
                return new FeedItemHolder(view, feedItemCallback, feedType);
            } else if (viewType == ResourceType.USER.value()) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.feed_recommendation_item, parent, false);
                return new RecommendationHolder(view, recommendationCallback);
            } else {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.feed_journal_item, parent, false);
                return new FindPoiJournalHolder(getActivity(), view, viewType);
            }
        }

        // Passes the list index along with the item so that the holder's click listeners can
        // report which entry was tapped.
        public void bindHolder(FeedViewHolder holder, int position) {
            holder.bind(position, feedItems.get(position));
        }

        // Lets the holder release its resources, such as FeedItemHolder's images, before the
        // adapter's own recycling.
        public void recycleHolder(FeedViewHolder holder) {
            holder.release();
            super.onViewRecycled(holder);
        }
    };

    /**
     * Base holder for every feed row. The position field is the list index given at the last bind,
     * and the click listeners read it when a tap happens. It is updated only when the row is bound
     * again.
     */
    public static abstract class FeedViewHolder extends RecyclerView.ViewHolder {
        int position;

        public FeedViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Final, so that every subclass records the position before its own bindItem runs.
         */
        public final void bind(int position, FeedItemVO feedItem) {
            this.position = position;
            bindItem(feedItem);
        }

        public abstract void bindItem(FeedItemVO feedItem);
        public abstract void release();
    }

    /**
     * Shows a row of recommended users. All the lists are index-aligned: entry i in each list
     * belongs to the same user row. The first three rows come from the layout, and bindItem
     * appends more when an item has more users.
     */
    private static class RecommendationHolder extends FeedViewHolder {

        private final ArrayList<View> userViews = new ArrayList<View>(3);
        private final ArrayList<BaseSimpleDraweeView> avatarViews = new ArrayList<BaseSimpleDraweeView>(3);
        private final ArrayList<ImageView> vipTags = new ArrayList<>(3);
        private final ArrayList<TextView> nameViews = new ArrayList<TextView>(3);
        private final ArrayList<TextView> descViews = new ArrayList<TextView>(3);
        private final ArrayList<View> followLayouts = new ArrayList<View>(3);
        private final ArrayList<TextView> followTexts = new ArrayList<TextView>(3);
        private final ArrayList<ImageView> followImages = new ArrayList<ImageView>(3);
        private final ArrayList<Boolean> followStates = new ArrayList<Boolean>(3);

        /**
         * Implemented by recommendationCallback. Each method gets the holder's bound position and,
         * where a user is involved, that user's row index.
         */
        interface RecommendationCallback {
            void onReloadClick(int position);
            void onFollowClick(int position, int userIndex);
            void onUserClick(int position, int userIndex);
            void onSearchClick();
        }

        private RecommendationCallback callback;

        private LinearLayout recommendationContainer;

        /**
         * The three layout rows are added in the same order to every list, which keeps the lists
         * index-aligned. Each row starts in the "not followed" state. The listeners set after the
         * rows use the field initializers below; those are already assigned, because field
         * initializers run before the constructor body.
         */
        public RecommendationHolder(View itemView, RecommendationCallback callback) {
            super(itemView);
            this.callback = callback;
            recommendationContainer = (LinearLayout) itemView.findViewById(R.id.recommendation_container);
            itemView.findViewById(R.id.recommendation_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RecommendationHolder.this.callback != null) {
                        RecommendationHolder.this.callback.onReloadClick(RecommendationHolder.this.position);
                    }
                }
            });

            View stub1 = itemView.findViewById(R.id.recommendation_user_0);
            userViews.add(stub1);
            avatarViews.add((BaseSimpleDraweeView) stub1.findViewById(R.id.following_item_avatar));
            vipTags.add((ImageView) stub1.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) stub1.findViewById(R.id.following_item_name));
            descViews.add((TextView) stub1.findViewById(R.id.following_item_user_desc));
            View followLayout1 = stub1.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(followLayout1);
            followImages.add((ImageView) followLayout1.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTexts.add((TextView) followLayout1.findViewById(R.id.following_item_follow_text));

            View stub2 = itemView.findViewById(R.id.recommendation_user_1);
            userViews.add(stub2);
            avatarViews.add((BaseSimpleDraweeView) stub2.findViewById(R.id.following_item_avatar));
            vipTags.add((ImageView) stub2.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) stub2.findViewById(R.id.following_item_name));
            descViews.add((TextView) stub2.findViewById(R.id.following_item_user_desc));
            View followLayout2 = stub2.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(followLayout2);
            followImages.add((ImageView) followLayout2.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTexts.add((TextView) followLayout2.findViewById(R.id.following_item_follow_text));

            View stub3 = itemView.findViewById(R.id.recommendation_user_2);
            userViews.add(stub3);
            avatarViews.add((BaseSimpleDraweeView) stub3.findViewById(R.id.following_item_avatar));
            vipTags.add((ImageView) stub3.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) stub3.findViewById(R.id.following_item_name));
            descViews.add((TextView) stub3.findViewById(R.id.following_item_user_desc));
            View followLayout3 = stub3.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(followLayout3);
            followImages.add((ImageView) followLayout3.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTexts.add((TextView) followLayout3.findViewById(R.id.following_item_follow_text));

            for (View user : userViews) {
                user.setOnClickListener(userClickListener);
            }

            for (View followLayout : followLayouts) {
                followLayout.setOnClickListener(followClickListener);
            }

            itemView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (RecommendationHolder.this.callback != null) {
                        RecommendationHolder.this.callback.onSearchClick();
                    }
                }
            });
        }

        /**
         * The user index comes from indexOf on the tapped row and is -1 for a view not in the
         * list. The callback checks that index against the item's users.
         */
        private View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onUserClick(position, userViews.indexOf(v));
                }
            }
        };

        /**
         * Works like userClickListener, but looks the tapped view up in followLayouts, so the
         * index is the index of the follow button's row.
         */
        private View.OnClickListener followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onFollowClick(position, followLayouts.indexOf(v));
                }
            }
        };

        /**
         * Binds in three passes with one shared index. First it fills the existing rows, then it
         * inflates rows for extra users, and then it hides any rows left over. Example: with 3
         * rows and 5 users, rows 0 to 2 are filled and rows 3 and 4 are added. A later bind with 2
         * users fills rows 0 and 1 and hides rows 2 to 4. Rows are only added, never removed, and
         * feedItem.users must not be null.
         */
        @Override
        public void bindItem(FeedItemVO feedItem) {
            int userSize = feedItem.users.size();

            int i = 0;
            for (; i < userSize && i < userViews.size(); ++i) {
                userViews.get(i).setVisibility(View.VISIBLE);

                UserVO user = feedItem.users.get(i);
                ImageUtils.displayAvatar(user.avatar, avatarViews.get(i));
                vipTags.get(i).setVisibility(user.vip ? View.VISIBLE : View.GONE);
                nameViews.get(i).setText(user.name);
                TextView descText = descViews.get(i);
                // The text is cleared first because the row may be reused. The journal count comes
                // first, with ", " added only when both counts are present. Example: 2 journals
                // and 5 comments give "2个行程, 5个印象"; two zero counts leave it empty.
                descText.setText("");
                if (user.journals > 0) {
                    descText.setText(user.journals + "个行程");
                }
                if (user.poi_comments > 0) {
                    if (user.journals > 0) {
                        descText.append(", ");
                    }
                    descText.append(user.poi_comments + "个印象");
                }
                setFollowState(i, user.followed);
            }

            // 创建新的用户视图
            for (; i < userSize; ++i) {
                // New rows are inflated with the application context into the container and get
                // the same listeners. They are appended to every list in the same order as the
                // constructor's rows, so the lists stay index-aligned.
                View userListItem = LayoutInflater.from(ChufabaApplication.getContext()).inflate(R.layout.user_list_item_layout, recommendationContainer, false);

                recommendationContainer.addView(userListItem);
                userViews.add(userListItem);
                userListItem.setOnClickListener(userClickListener);
                avatarViews.add((BaseSimpleDraweeView) userListItem.findViewById(R.id.following_item_avatar));
                vipTags.add((ImageView) userListItem.findViewById(R.id.user_list_item_vip_tag));
                nameViews.add((TextView) userListItem.findViewById(R.id.following_item_name));
                descViews.add((TextView) userListItem.findViewById(R.id.following_item_user_desc));
                View followLayout = userListItem.findViewById(R.id.following_item_follow_layout);
                followLayouts.add(followLayout);
                followImages.add((ImageView) followLayout.findViewById(R.id.following_item_follow_image));
                followStates.add(false);
                followTexts.add((TextView) followLayout.findViewById(R.id.following_item_follow_text));

                followLayout.setOnClickListener(followClickListener);

                UserVO user = feedItem.users.get(i);
                ImageUtils.displayAvatar(user.avatar, avatarViews.get(i));
                vipTags.get(i).setVisibility(user.vip ? View.VISIBLE : View.GONE);
                nameViews.get(i).setText(user.name);
                TextView descText = descViews.get(i);
                descText.setText("");
                if (user.journals > 0) {
                    descText.setText(user.journals + "个行程");
                }
                if (user.poi_comments > 0) {
                    if (user.journals > 0) {
                        descText.append(", ");
                    }
                    descText.append(user.poi_comments + "个印象");
                }
                setFollowState(i, user.followed);
            }

            // Hides the rows beyond the current user count. They stay in the container for later
            // binds with more users.
            for (; i < userViews.size(); ++i) {
                userViews.get(i).setVisibility(View.GONE);
            }
        }

        @Override
        public void release() {

        }

        /**
         * An index outside the rows is ignored. A followed user gets a solid red background, white
         * text and the "followed" icon; otherwise the row shows a red border with red text. The
         * state is also stored in followStates.
         */
        private void setFollowState(int index, boolean followed) {
            if (CommonUtils.isIndexOutOfBounds(index, followStates)) {
                return;
            }

            followStates.set(index, followed);
            if (followed) {
                followLayouts.get(index).setBackgroundResource(R.drawable.shape_material_red_solid);
                TextView text = followTexts.get(index);
                text.setTextColor(DisplayUtil.getCachedColor(text.getResources(), R.color.common_white));
                text.setText("已关注");
                followImages.get(index).setImageResource(R.drawable.followed);
            } else {
                followLayouts.get(index).setBackgroundResource(R.drawable.shape_material_red_border_bg);
                TextView text = followTexts.get(index);
                text.setTextColor(DisplayUtil.getCachedColor(text.getResources(), R.color.material_red));
                text.setText("关注");
                followImages.get(index).setImageResource(R.drawable.follow);
            }
        }
    }

    /**
     * Shows one place-comment entry. The optional header names who liked or reposted it. The body
     * holds the author, topics, images, rating, place, description, journal, and the like and
     * comment counts. Every tap is passed to FeedItemCallback with the bound position.
     */
    private static class FeedItemHolder extends FeedViewHolder {

        /**
         * Implemented by feedItemCallback. onImageClick takes the entry's position and the index
         * of the tapped image.
         */
        interface FeedItemCallback {
            void onUserClick(int position);
            void onPostUserClick(int position);
            void onPcClick(int position);
            void onFollowClick(int position);
            void onLikeClick(int position);
            void onCommentClick(int position);
            void onRepostClick(int position);
            void onJournalClick(int position);
            void onCancelRepostClick(int position);
            void onLocationClick(int position);
            void onImageClick(int pcPosition, int position);
        }


        private FeedItemCallback callback;
        private int feedType;
        private TopicListView topicListView;
        private View userInfoLayout;
        private View userLayout;
        private TextView actionTime;
        private TextView userNameText;
        private TextView actionText;
        private TextView actionTip;

        private BaseSimpleDraweeView avatar;
        private View pcLayout;
        private TextView postUserName;
        private TextView publishedTime;
        private TextView followButton;
        private TextView userIntro;
        private LinearLayout poiLayout;
        private ImageGroupView imagesView;
        private TextView descText;
        private ImageView likeImage;
        private TextView likeText;
        private TextView commentText;
        private ImageView hotTag;
        private TextView journalName;

        private RatingBar ratingBar;
        private TextView poiName;
        private TextView ratingLevelText;

        /**
         * Looks up each view once and attaches listeners that read the position field only when
         * tapped, so one holder can serve any entry it is bound to. A tap is ignored when no
         * callback was given.
         */
        public FeedItemHolder(View itemView, FeedItemCallback callback, int feedType) {
            super(itemView);
            this.callback = callback;
            this.feedType = feedType;

            // 行为提示
            userInfoLayout = itemView.findViewById(R.id.user_info_layout);
            actionTime = (TextView) itemView.findViewById(R.id.user_action_time);
            actionTip = (TextView) itemView.findViewById(R.id.action_tip);
            userLayout = itemView.findViewById(R.id.user_layout);
            userNameText = (TextView) itemView.findViewById(R.id.user_name_text);
            userNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onUserClick(position);
                    }
                }
            });
            actionText = (TextView) itemView.findViewById(R.id.user_action_text);

            // 话题标签
            topicListView = (TopicListView) itemView.findViewById(R.id.pc_topics);

            avatar = (BaseSimpleDraweeView) itemView.findViewById(R.id.post_user_avatar);
            pcLayout = itemView.findViewById(R.id.pc_layout);
            postUserName = (TextView) itemView.findViewById(R.id.post_user_name);
            View.OnClickListener postUserClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onPostUserClick(position);
                    }
                }
            };
            // The avatar, the comment area and the author name all open the comment author's
            // profile.
            avatar.setOnClickListener(postUserClickListener);
            pcLayout.setOnClickListener(postUserClickListener);
            postUserName.setOnClickListener(postUserClickListener);

            userIntro = (TextView) itemView.findViewById(R.id.pc_user_selfintro);
            publishedTime = (TextView) itemView.findViewById(R.id.pc_published_time);
            // The published time appears only in feed type 102, and bindItem sets its text only
            // for that type.
            if (feedType != 102) {
                publishedTime.setVisibility(View.GONE);
            }
            hotTag = (ImageView) itemView.findViewById(R.id.hot_tag);
            followButton = (TextView) itemView.findViewById(R.id.follow_btn);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onFollowClick(position);
                    }
                }
            });
            imagesView = (ImageGroupView) itemView.findViewById(R.id.picture_view_pager);
            imagesView.setImageClickCallback(new ImageGroupView.ImageClickCallback() {
                @Override
                public void onImageClick(View view, int index) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onImageClick(position, index);
                    }
                }

                @Override
                public void onAddClick() {

                }
            });

            // The rating area and the description both open the comment detail screen.
            itemView.findViewById(R.id.rating_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onPcClick(position);
                    }
                }
            });
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            ratingLevelText = (TextView) itemView.findViewById(R.id.rating_level_text);
            poiName = (TextView) itemView.findViewById(R.id.poi_name);
            poiLayout = (LinearLayout) itemView.findViewById(R.id.linear_poi_feed_follow);
            poiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onLocationClick(position);
                    }
                }
            });
            descText = (TextView) itemView.findViewById(R.id.desc);
            descText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onPcClick(position);
                    }
                }
            });
            View.OnClickListener likeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onLikeClick(position);
                    }
                }
            };
            likeImage = (ImageView) itemView.findViewById(R.id.like_image);
            likeText = (TextView) itemView.findViewById(R.id.like_text);
            likeImage.setOnClickListener(likeClickListener);
            likeText.setOnClickListener(likeClickListener);

            View.OnClickListener commentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onCommentClick(position);
                    }
                }
            };
            commentText = (TextView) itemView.findViewById(R.id.comment_text);
            commentText.setOnClickListener(commentClickListener);

            View.OnClickListener repostClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onRepostClick(position);
                    }
                }
            };

            journalName = (TextView) itemView.findViewById(R.id.pc_journal_name);
            journalName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FeedItemHolder.this.callback != null) {
                        FeedItemHolder.this.callback.onJournalClick(position);
                    }
                }
            });
        }

        /**
         * The header row appears only for like or repost entries that have a user. For feed type
         * 102 the current user's own entries have four states. A like shows either "like
         * cancelled" or the time. A repost shows either "repost cancelled" or a clickable "[cancel
         * repost]" tip next to the time. Other users' entries show only the time; other feed types
         * hide both.
         */
        @Override
        public void bindItem(FeedItemVO feedItem) {
            if (feedItem.user == null || (!(feedItem.subType == FeedSubType.SUB_TYPE_LIKE.value() || feedItem.subType == FeedSubType.SUB_TYPE_REPOST.value()))) {
                userInfoLayout.setVisibility(View.GONE);
            } else {
                userInfoLayout.setVisibility(View.VISIBLE);
                userNameText.setText(feedItem.user.name);
                actionText.setText(feedItem.subType == FeedSubType.SUB_TYPE_LIKE.value() ? "赞了" : "转发了");
                if (feedType == 102) {
                    if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == feedItem.user.id) {
                        if (feedItem.subType == FeedSubType.SUB_TYPE_LIKE.value()) {
                            if (feedItem.mHasCanceledUserAction) {
                                actionTip.setVisibility(View.VISIBLE);
                                actionTip.setText("已取消赞");
                                actionTip.setOnClickListener(null);
                                actionTime.setVisibility(View.GONE);
                            } else {
                                actionTip.setVisibility(View.GONE);
                                actionTip.setOnClickListener(null);
                                actionTime.setVisibility(View.VISIBLE);
                                // The entry time is a millisecond timestamp, shown as a relative
                                // date.
                                actionTime.setText(StringUtils2.formatRelativeDate(new Date(feedItem.time)));
                            }
                        } else {
                            // For the user's own repost the tip is always visible; only its text
                            // and click target depend on whether the repost was cancelled.
                            actionTip.setVisibility(View.VISIBLE);
                            if (feedItem.mHasCanceledUserAction) {
                                actionTip.setText("已取消转发");
                                actionTip.setOnClickListener(null);
                                actionTime.setVisibility(View.GONE);
                            } else {
                                actionTip.setText("[取消转发]");
                                // Only an uncancelled own repost gets the cancel listener. Every
                                // other branch clears it, so a recycled row cannot keep an old
                                // listener.
                                actionTip.setOnClickListener(cancelRepostListener);
                                actionTime.setVisibility(View.VISIBLE);
                                actionTime.setText(StringUtils2.formatRelativeDate(new Date(feedItem.time)));
                            }
                        }
                    } else {
                        actionTip.setVisibility(View.GONE);
                        actionTip.setOnClickListener(null);
                        actionTime.setVisibility(View.VISIBLE);
                        actionTime.setText(StringUtils2.formatRelativeDate(new Date(feedItem.time)));
                    }
                } else {
                    actionTime.setVisibility(View.GONE);
                    actionTip.setVisibility(View.GONE);
                }
            }

            // The follow button is hidden when the author is already followed or is the current
            // user. A guest counts as user id 0, so the button stays visible unless the comment's
            // user_id is also 0.
            if (feedItem.poiCommentVO != null) {
                int myUserId = ChufabaApplication.getCurrentUser() == null ? 0 : ChufabaApplication.getCurrentUser().main_account;
                if (feedItem.poiCommentVO.followed || myUserId == feedItem.poiCommentVO.user_id) {
                    followButton.setVisibility(View.GONE);
                } else {
                    followButton.setVisibility(View.VISIBLE);
                }

                // Topic tags show only when the comment's topic string is not blank.
                if ((!StringUtils2.isBlank(feedItem.poiCommentVO.topics))) {
                    topicListView.setVisibility(View.VISIBLE);
                    topicListView.setData(feedItem.poiCommentVO.topics);
                } else {
                    topicListView.setVisibility(View.GONE);
                }
            }

            // Entries without a place comment have nothing more to bind.
            if (feedItem.poiCommentVO == null) {
                return;
            }
            ImageUtils.displayAvatar(feedItem.poiCommentVO.avatar, avatar);
            postUserName.setText(feedItem.poiCommentVO.username);
            if (StringUtils2.isBlank(feedItem.poiCommentVO.userIntro)) {
                userIntro.setVisibility(View.GONE);
            } else {
                userIntro.setVisibility(View.VISIBLE);
                userIntro.setText(feedItem.poiCommentVO.userIntro);
            }
            if (feedType == 102) {
                // updated_at is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and shown as a
                // relative date; this happens only when the published-time view is visible.
                publishedTime.setText(StringUtils2.formatRelativeDate(CommonUtils.parseDate(feedItem.poiCommentVO.updated_at, "yyyy-MM-dd HH:mm:ss")));
            }
            // With no images the image group is hidden; otherwise it gets the comment's image
            // list.
            List<String> images = feedItem.poiCommentVO.getImages();
            if (CommonUtils.isCollectionEmpty(images)) {
                imagesView.setVisibility(View.GONE);
            } else {
                imagesView.setVisibility(View.VISIBLE);
                imagesView.setImages(images);
            }
            // A rating above zero shows a label from CommonUtils.getRatingLabel; zero shows the
            // "not yet rated" text.
            ratingBar.setRating(feedItem.poiCommentVO.rating);
            if (feedItem.poiCommentVO.rating > 0) {
                ratingLevelText.setText("觉得" + CommonUtils.getRatingLabel(feedItem.poiCommentVO.rating));
            } else {
                ratingLevelText.setText("暂未评星");
            }
            poiName.setText(feedItem.poiCommentVO.poi_name);
            if (StringUtils2.isBlank(feedItem.poiCommentVO.desc)) {
                descText.setVisibility(View.GONE);
            } else {
                descText.setVisibility(View.VISIBLE);
                descText.setText(feedItem.poiCommentVO.desc);
            }
            if (feedItem.poiCommentVO.liked) {
                likeImage.setImageResource(R.drawable.impression_usefull_checked);
            } else {
                likeImage.setImageResource(R.drawable.pc_card_unlike);
            }
            // Counts above 99 are capped. Example: 150 likes show "99+", 42 show "42", and 0 shows
            // empty text. The comment count below follows the same rule.
            if (feedItem.poiCommentVO.likes > 0) {
                if (feedItem.poiCommentVO.likes > 99) {
                    likeText.setText("99+");
                } else {
                    likeText.setText(String.valueOf(feedItem.poiCommentVO.likes));
                }
            } else {
                likeText.setText("");
            }
            // An empty string is set when there is no plan name, so a recycled row does not keep
            // another entry's journal name.
            if (!StringUtils2.isBlank(feedItem.poiCommentVO.plan_name)) {
                journalName.setText(feedItem.poiCommentVO.plan_name);
            } else {
                journalName.setText("");
            }
            if (feedItem.poiCommentVO.comments > 0) {
                if (feedItem.poiCommentVO.comments > 99) {
                    commentText.setText("99+");
                } else {
                    commentText.setText(String.valueOf(feedItem.poiCommentVO.comments));
                }
            } else {
                commentText.setText("");
            }
        }

        /**
         * Attached only to the tip of the current user's uncancelled repost; the tap passes the
         * bound position to onCancelRepostClick.
         */
        private View.OnClickListener cancelRepostListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancelRepostClick(position);
                }
            }
        };

        @Override
        public void release() {
            // Clears the images when the row is recycled. The cast picks the List overload of
            // setImages.
            imagesView.setImages((List<String>) null);
        }
    }

    /**
     * Used when the repost dialog asks for a login. After a successful login the repost continues
     * on the shared repostDialog field; start and cancel do nothing.
     */
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object data) {

        }

        @Override
        public void success(Object data) {
            if (repostDialog != null) {
                repostDialog.repostToChufaba();
            }
        }

        @Override
        public void cancel(Object data) {

        }
    };

    /**
     * Holds only the most recent feed request, because each call to loadFeeds overwrites it;
     * onDestroy cancels that one.
     */
    private RequestHandle feedRequest;

    /**
     * These lists only grow while the fragment lives; onDestroy cancels every handle in them.
     */
    private final ArrayList<RequestHandle> recommendRequests = new ArrayList<RequestHandle>();
    private final ArrayList<RequestHandle> cancelRepostRequests = new ArrayList<RequestHandle>();

    private RecommendationHolder.RecommendationCallback recommendationCallback = new RecommendationHolder.RecommendationCallback() {
        @Override
        public void onReloadClick(final int position) {
            // The request is tagged with the position that was tapped. On success the index must
            // still exist, the entry there must still be a user-recommendation row, and the answer
            // must not be empty. The list may have been replaced meanwhile. Then the users are
            // swapped in place and that one row is redrawn. Failures are ignored.
            RequestHandle handle = ChufabaApi.getRecommendedUsers(getActivity(), ChufabaApplication.getCurrentUser() == null ? null : ChufabaApplication.getCurrentUser().auth_token,
                    new TaggedResultCallback<List<UserVO>, Integer>(position) {
                        @Override
                        public void onTaggedFailure(Integer tag, int code, Throwable error) {

                        }

                        @Override
                        public void onTaggedSuccess(Integer tag, int code, List<UserVO> data) {
                            if (CommonUtils.isIndexOutOfBounds(tag.intValue(), feedItems)) {
                                return;
                            }
                            FeedItemVO feedItem = feedItems.get(tag.intValue());
                            if (CommonUtils.isCollectionEmpty(data) || !(feedItem.type == ResourceType.USER.value())) {
                                return;
                            }
                            feedItem.users.clear();
                            feedItem.users.addAll(data);
                            feedAdapter.notifyItemChanged(tag);
                        }
                    });
            recommendRequests.add(handle);
        }

        // A guest must log in first. After login the user is always followed, not toggled, and
        // then the whole feed is reloaded. A logged-in user toggles between follow and unfollow.
        // On success the callbacks flip followed and send FRIEND_LIST_CHANGED, and
        // friendListHandler restyles the rows from that event. Failures change nothing.
        @Override
        public void onFollowClick(int position, int userIndex) {
            LogUtils.info(TAG, "changeFollowState: " + position + ", " + userIndex);
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(),
                        new int[]{position, userIndex},
                        new LoginDialog.LoginCallback() {
                            @Override
                            public void start(Object data) {

                            }

                            @Override
                            public void success(Object data) {
                                // The dialog hands back the int pair it was given: the entry
                                // position first and then the user index.
                                int[] args = (int[]) data;
                                FeedItemVO feedItem = feedItems.get(args[0]);
                                if (CommonUtils.isIndexOutOfBounds(args[1], feedItem.users)) {
                                    return;
                                }

                                final UserVO user = feedItem.users.get(args[1]);
                                UserApi.followUser(getActivity(), user.id, ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<String, UserVO>(user) {
                                    @Override
                                    public void onTaggedFailure(UserVO tag, int code, Throwable error) {

                                    }

                                    @Override
                                    public void onTaggedSuccess(UserVO tag, int status, String data) {
                                        // followed is flipped only after the server accepts, so
                                        // the local state follows the server's answer.
                                        tag.followed = !tag.followed;
                                        MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, tag);

                                        // The whole feed reloads because the login changed the
                                        // account whose feed is shown.
                                        loadFeeds(0);
                                    }
                                });
                            }

                            @Override
                            public void cancel(Object data) {

                            }
                        });
            } else {
                FeedItemVO feedItem = feedItems.get(position);
                if (CommonUtils.isIndexOutOfBounds(userIndex, feedItem.users)) {
                    return;
                }

                final UserVO user = feedItem.users.get(userIndex);
                TaggedResultCallback<String, UserVO> followCallback = new TaggedResultCallback<String, UserVO>(user) {
                    @Override
                    public void onTaggedFailure(UserVO tag, int code, Throwable error) {

                    }

                    @Override
                    public void onTaggedSuccess(UserVO tag, int status, String data) {
                        tag.followed = !tag.followed;
                        MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, tag);
                    }
                };
                // Follow or unfollow is chosen from the user's current followed flag, and the same
                // callback flips that flag when either request succeeds.
                if (user.followed) {
                    UserApi.unfollowUser(getActivity(), user.id, ChufabaApplication.getCurrentUser().auth_token, followCallback);
                } else {
                    UserApi.followUser(getActivity(), user.id, ChufabaApplication.getCurrentUser().auth_token, followCallback);
                }
            }
        }

        // Opens the profile of the tapped recommended user. An out-of-range row index is ignored.
        @Override
        public void onUserClick(int position, int userIndex) {
            LogUtils.info(TAG, "checkUserProfile: " + position + ", " + userIndex);
            FeedItemVO feedItem = feedItems.get(position);
            if (CommonUtils.isIndexOutOfBounds(userIndex, feedItem.users)) {
                return;
            }

            startActivity(new Intent(getActivity(),
                    ProfileActivity.class).putExtra(ProfileActivity.EXTRA_UID, feedItem.users.get(userIndex).id));
        }

        // Opens the invite-friends screen, after a login when the user is a guest. If the login is
        // cancelled, nothing opens.
        @Override
        public void onSearchClick() {
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, new LoginDialog.LoginCallback() {
                    @Override
                    public void start(Object data) {

                    }

                    @Override
                    public void success(Object data) {
                        startActivity(new Intent(getActivity(),
                                InviteFriendActivity.class));
                    }

                    @Override
                    public void cancel(Object data) {

                    }
                });
            } else {
                startActivity(new Intent(getActivity(),
                        InviteFriendActivity.class));
            }
        }
    };

    /**
     * Handles FRIEND_LIST_CHANGED, whose first argument must be a UserVO; null is ignored. Every
     * recommendation entry is scanned, and every copy of that user gets the new followed state,
     * with its visible row restyled. The same user can appear in several entries. Only feed type
     * 102 adds this handler.
     */
    private EventHandler friendListHandler = new EventHandler(MainContext.MainEvent.FRIEND_LIST_CHANGED, "") {
        @Override
        public void handle(Object... args) {
            final UserVO tag = (UserVO) args[0];
            if (tag == null) {
                return;
            }
            // 推荐用户
            int feedPosition = -1;
            for (FeedItemVO feedItem : feedItems) {
                ++feedPosition;
                if (feedItem.type != ResourceType.USER.value()) {
                    continue;
                }
                int userPosition = -1;
                for (UserVO user : feedItem.users) {
                    ++userPosition;
                    if (user.id != tag.id) {
                        continue;
                    }

                    user.followed = tag.followed;
                    updateFollowState(feedPosition, userPosition, tag.followed);
                }
            }
        }
    };

    /**
     * Reads "pc_uuid", "like" and "count", which default to false and 0 when missing. onLikeClick
     * in this fragment also sends it, so the fragment's own likes reach the UI only through this
     * receiver.
     */
    private BroadcastReceiver pcLikeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.pcLikeChangedAction.equals(intent.getAction())) {
                updateLikeState(intent.getStringExtra("pc_uuid"),
                        intent.getBooleanExtra("like", false),
                        intent.getIntExtra("count", 0));
            }
        }
    };

    /**
     * Answers taps from place-comment rows. Every method reads feedItems at the position the row
     * was last bound with, and most do nothing when the entry has no place comment.
     */
    private FeedItemHolder.FeedItemCallback feedItemCallback = new FeedItemHolder.FeedItemCallback() {
        @Override
        public void onUserClick(int position) {
            // Opens the profile of the user who liked or reposted the entry. Entries without that
            // user are ignored.
            FeedItemVO feedItemVO = feedItems.get(position);
            if (feedItemVO.user != null) {
                startActivity(new Intent(getActivity(),
                        ProfileActivity.class).putExtra(ProfileActivity.EXTRA_UID, feedItemVO.user.id));
            }
        }

        @Override
        public void onPostUserClick(int position) {
            FeedItemVO feedItemVO = feedItems.get(position);
            if (feedItemVO.poiCommentVO != null) {
                startActivity(new Intent(getActivity(),
                        ProfileActivity.class).putExtra(ProfileActivity.EXTRA_UID, feedItemVO.poiCommentVO.user_id));
            }
        }

        @Override
        public void onPcClick(int position) {
            FeedItemVO feedItemVO = feedItems.get(position);
            if (feedItemVO.poiCommentVO != null) {
                // The detail screen gets the whole comment object under PcCommentActivity's extra
                // key.
                Intent intent = new Intent(getActivity(), ImpressionDetailActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT, feedItemVO.poiCommentVO);
                startActivity(intent);
            }
        }

        // A guest gets a login dialog without a callback, so the follow is not retried after
        // login. Only an author not yet followed is followed; this path never unfollows. Failure
        // shows an error toast.
        @Override
        public void onFollowClick(final int position) {
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, null);
                return;
            }
            final FeedItemVO feedItemVO = feedItems.get(position);
            if (feedItemVO.poiCommentVO != null && !feedItemVO.poiCommentVO.followed) {
                UserApi.followUser(getActivity(), feedItemVO.poiCommentVO.user_id, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
                    @Override
                    public void onSuccess(int code, Object data) {
                        onFollowed(code, (String) data);
                    }

                    @Override
                    public void onFailure(int code, Throwable error) {
                        ToastUtils.showMessage("出错了");
                    }

                    // Stops when the fragment has no activity any more. The item captured at tap
                    // time is marked followed. It is redrawn only if it is still in the list;
                    // after a refresh it may have been replaced.
                    public void onFollowed(int code, String data) {
                        if (getActivity() == null) {
                            return;
                        }
                        // Uses the item captured at click time and looks up its current position.
                        feedItemVO.poiCommentVO.followed = true;
                        int currentPosition = feedItems.indexOf(feedItemVO);
                        if (currentPosition >= 0) {
                            feedAdapter.notifyItemChanged(currentPosition);
                        }
                    }
                });
            }
        }

        // Guests get a login dialog. Otherwise the current liked flag picks like or unlike, tagged
        // with the comment uuid. Success sends a pcLikeChangedAction broadcast with the server's
        // count rather than changing the row, and pcLikeReceiver then updates every matching
        // entry. Failures are ignored.
        @Override
        public void onLikeClick(int position) {
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, null);
            } else {
                FeedItemVO feedItemVO = feedItems.get(position);
                if (feedItemVO.poiCommentVO != null) {
                    if (feedItemVO.poiCommentVO.liked) {
                        PoiCommentApi.unlikePoiComment(getActivity(), feedItemVO.poiCommentVO.uuid, ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<Integer, String>(feedItemVO.poiCommentVO.uuid) {
                            @Override
                            public void onTaggedFailure(String tag, int code, Throwable error) {

                            }

                            @Override
                            public void onTaggedSuccess(String tag, int code, Integer count) {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastActions.pcLikeChangedAction).putExtra("pc_uuid", tag).putExtra("like", false).putExtra("count", count));
                            }
                        });
                    } else {
                        PoiCommentApi.likePoiComment(getActivity(), feedItemVO.poiCommentVO.uuid, ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<Integer, String>(feedItemVO.poiCommentVO.uuid) {
                            @Override
                            public void onTaggedFailure(String tag, int code, Throwable error) {

                            }

                            @Override
                            public void onTaggedSuccess(String tag, int code, Integer count) {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastActions.pcLikeChangedAction).putExtra("pc_uuid", tag).putExtra("like", true).putExtra("count", count));
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onCommentClick(int position) {
            FeedItemVO feedItemVO = feedItems.get(position);
            if (feedItemVO.poiCommentVO != null) {
                // Opens the same detail screen as a tap on the comment, with an extra flag that
                // asks it to start adding a comment.
                startActivity(new Intent(getActivity(),
                        ImpressionDetailActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT, feedItemVO.poiCommentVO).putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, true));
            }
        }

        // Fills the shared dialog for the tapped comment and shows it. The link is the app's base
        // URL, plus the comment's path when there is one. When the viewer is not the author, the
        // text starts with a formatted repost line naming the author. Logging in from the dialog
        // goes through loginCallback.
        @Override
        public void onRepostClick(int position) {
            FeedItemVO feedItemVO = feedItems.get(position);
            if (feedItemVO.poiCommentVO != null) {
                if (repostDialog == null) {
                    repostDialog = new RepostDialog(getActivity(), true, true);
                }

                repostDialog.setResourceId(feedItemVO.poiCommentVO.id);
                repostDialog.setResourceUUID(feedItemVO.poiCommentVO.uuid);
                repostDialog.setResourceType(ResourceType.POI_COMMENT);

                repostDialog.setUserLoginCallback(new SimpleActionListener() {
                    @Override
                    public void onAction() {
                        showLoginDialog(loginCallback);
                    }
                });

                String url = getString(R.string.chufaba_url);
                if (!StringUtils2.isBlank(feedItemVO.poiCommentVO.url)) {
                    url += feedItemVO.poiCommentVO.url;
                }
                repostDialog.setUrl(url);
                repostDialog.setChatMessage(ChatMessage.fromPoiComment(feedItemVO.poiCommentVO));
                repostDialog.setSite(url);
                repostDialog.setSiteUrl(url);

                String text = feedItemVO.poiCommentVO.getDesc();

                if (ChufabaApplication.getCurrentUser() == null ||
                        ChufabaApplication.getCurrentUser().main_account != feedItemVO.poiCommentVO.getUserId()) {
                    text = String.format(getString(R.string.common_repost_user_format), feedItemVO.poiCommentVO.getUserName()) + text;
                }
                repostDialog.setText(text);
                repostDialog.setTitle(getString(R.string.app_name));

                // The first image, with the image host prefix, is the cover, and all images get
                // the same prefix. Example: ["a.jpg", "b.jpg"] gives a cover of host + "a.jpg" and
                // an array of both with the prefix; null entries stay null. With no images the
                // share logo is the cover and the array is null.
                List<String> images = feedItemVO.poiCommentVO.getImages();
                String imagePath = null;
                String[] imageArray = null;
                if (!CommonUtils.isCollectionEmpty(images)) {
                    imagePath = ApiUrls.imageHost + images.get(0);
                    imageArray = images.toArray(new String[images.size()]);
                    for (int i = 0; i < imageArray.length; i++) {
                        if (imageArray[i] != null) {
                            imageArray[i] = ApiUrls.imageHost + imageArray[i];
                        }
                    }
                } else {
                    imagePath = getString(R.string.share_logo_url);
                }
                repostDialog.setImageUrl(imagePath);
                repostDialog.setImageArray(imageArray);
                repostDialog.show();
            }
        }

        // Opens the journal only when the comment has a non-blank journal URL.
        @Override
        public void onJournalClick(int position) {
            FeedItemVO feedItemVO = feedItems.get(position);
            if (feedItemVO.poiCommentVO != null && !StringUtils2.isBlank(feedItemVO.poiCommentVO.journalUrl)) {
                Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
                intent.putExtra("journal_url", feedItemVO.poiCommentVO.journalUrl);
                startActivity(intent);
            }
        }

        // Guests get a login dialog without a retry. The request is tagged with the feed id rather
        // than the position, so markRepostCanceled finds the entry by id even if the list moved.
        // The UI changes only when the server returns true.
        @Override
        public void onCancelRepostClick(final int position) {
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, null);
            } else {
                RequestHandle handle = UserApi.cancelRepostFeed(getActivity(), ChufabaApplication.getCurrentUser().auth_token, feedItems.get(position).id,
                        new TaggedResultCallback<Boolean, Integer>(feedItems.get(position).id) {
                            @Override
                            public void onTaggedFailure(Integer tag, int code, Throwable error) {

                            }

                            @Override
                            public void onTaggedSuccess(Integer tag, int code, Boolean data) {
                                if (data) {
                                    markRepostCanceled(tag);
                                }
                            }
                        });
                cancelRepostRequests.add(handle);
            }
        }

        // Chooses the target in order: a positive poi_id, then a non-blank location_uuid, then a
        // location entity built from the comment by CustomPoiService when its uuid is present. If
        // none applies, nothing opens. The place name is sent only when it is not empty. The
        // comment must not be null.
        @Override
        public void onLocationClick(int position) {
            Intent locationIntent = new Intent(getActivity(), LocationDetailActivity.class);
            PoiCommentVO comment = feedItems.get(position).poiCommentVO;
            if (comment.poi_name != null && comment.poi_name.length() > 0) {
                locationIntent.putExtra("location_name", comment.poi_name);
            }
            if (comment.poi_id > 0) {
                Log.w("poi_id", comment.poi_id + " ");
                locationIntent.putExtra("location_id", comment.poi_id + "");
                startActivity(locationIntent);
            } else if (!StringUtils2.isBlank(comment.location_uuid)) {
                Log.w("location_uuid", comment.location_uuid + " ");
                locationIntent.putExtra("location_id", comment.location_uuid);
                startActivity(locationIntent);
            } else if (!StringUtils2.isBlank(comment.uuid)) {
                Log.w("uuid", comment.uuid + " ");
                locationIntent.putExtra("location_entity", new CustomPoiService().toLocation(comment));
                startActivity(locationIntent);
            }
        }

        // An image index outside the list falls back to 0. Example: tapping index 5 of 3 images
        // opens the first one. Comments without images are ignored. The viewer gets a copy of the
        // image list, the start index, extra_info and the whole comment.
        @Override
        public void onImageClick(int pcPosition, int position) {
            PoiCommentVO comment = feedItems.get(pcPosition).poiCommentVO;
            if (comment == null || comment.getImages() == null || comment.getImages().size() <= 0) {
                return;
            }
            List<String> images = comment.getImages();
            if (position < 0 || position >= images.size()) {
                position = 0;
            }
            Intent intent = new Intent(getActivity(), PhotoEditViewActivity.class);
            intent.putStringArrayListExtra(PhotoEditViewActivity.EXTRA_PHOTOS, new ArrayList<String>(comment.getImages()));
            intent.putExtra(PhotoEditViewActivity.EXTRA_CURRENT_INDEX, position);
            intent.putExtra(PhotoEditViewActivity.EXTRA_INFO, comment.extra_info);
            intent.putExtra(PhotoEditViewActivity.EXTRA_POI_INFO, comment);
            startActivity(intent);
        }
    };

    /**
     * Restyles one row of a visible recommendation holder after a follow event; the caller has
     * already updated the model. A row that is off screen or out of range is skipped, and the next
     * bind styles it with setFollowState. This path uses green backgrounds and colors.
     */
    private void updateFollowState(int feedPosition, int userPosition, boolean followed) {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForPosition(feedPosition);
        if (viewHolder == null || !(viewHolder instanceof RecommendationHolder)) {
            return;
        }

        RecommendationHolder recommendationHolder = (RecommendationHolder) viewHolder;
        if (CommonUtils.isIndexOutOfBounds(userPosition, recommendationHolder.followLayouts)) {
            return;
        }

        if (followed) {
            recommendationHolder.followLayouts.get(userPosition).setBackgroundResource(R.drawable.shape_green_solid);
            recommendationHolder.followTexts.get(userPosition).setTextColor(getActivity().getResources().getColor(R.color.common_white));
            recommendationHolder.followTexts.get(userPosition).setText("已关注");
            recommendationHolder.followImages.get(userPosition).setImageResource(R.drawable.followed);
        } else {
            recommendationHolder.followLayouts.get(userPosition).setBackgroundResource(R.drawable.shape_green_border_white_solid);
            recommendationHolder.followTexts.get(userPosition).setTextColor(getActivity().getResources().getColor(R.color.common_green));
            recommendationHolder.followTexts.get(userPosition).setText("关注");
            recommendationHolder.followImages.get(userPosition).setImageResource(R.drawable.follow);
        }
    }

    /**
     * Cancels the last feed request and every tracked recommendation and cancel-repost request, so
     * their callbacks do not run against a destroyed fragment. Like and follow requests are not
     * tracked here.
     */
    @Override
    public void onDestroy() {
        ApiBase.cancel(feedRequest);
        for (RequestHandle handle : recommendRequests) {
            ApiBase.cancel(handle);
        }
        for (RequestHandle handle : cancelRepostRequests) {
            ApiBase.cancel(handle);
        }
        super.onDestroy();
    }

    /**
     * No methods; it only serves as the type of feedListener.
     */
    public interface FeedListener {

    }

    /**
     * scrollBaseY is the scroll position when a gesture starts. initialTranslationY is how far, in
     * positive pixels, the top bar was already hidden then. lastScrollY is the previous position,
     * used to tell the scroll direction.
     */
    private int scrollBaseY = 0;
    private float initialTranslationY = 0;
    private int lastScrollY = 0;

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * The first event of a gesture records the baseline and the bar's current hidden amount. Later
     * events show the bottom bar when scrolling up and hide it otherwise. They then hide the
     * header by the distance scrolled plus the starting amount, clamped between zero and the bar's
     * height. Example: height 150, start hidden 40, and a scroll from 1000 to 1080 give 120;
     * scrolling on to 1200 clamps to 150, and scrolling back to 950 gives 0. Any exception, such
     * as a missing activity, is printed and ignored.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        try {
            View topbarView = getActivity().findViewById(R.id.home_bar_group);

            if (firstScroll) {
                lastScrollY = scrollY;
                scrollBaseY = scrollY;
                initialTranslationY = -com.nineoldandroids.view.ViewHelper.getTranslationY(topbarView);

                LogUtils.warn("translationy >", "translationy:" + initialTranslationY);
            } else {
                // 显示、隐藏底部导航
                if (scrollY < lastScrollY) {
                    ((HomeActivity) getActivity()).showBottomBar();
                } else {
                    ((HomeActivity) getActivity()).hideBottomBar();
                }
                lastScrollY = scrollY;

                int scrollDistance = scrollY - scrollBaseY;
                int height = topbarView.getHeight();
                float translationY = scrollDistance + initialTranslationY;
                if (translationY > height) {
                    translationY = height;
                }
                if (translationY < 0) {
                    translationY = 0;
                }
                applyHeaderTranslation(-translationY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * 滚动时动画改变内容itemView
     */
    public void scrollContent(float dy) {
        // Scrolls the list against the given delta, so a positive dy moves content up by |dy|
        // pixels scrolled backward. Before the view exists it does nothing.
        if (recyclerView != null) {
            recyclerView.scrollBy(0, (int) -dy);
        }
    }

    /**
     * 滚动时动画改变头部
     */
    public void applyHeaderTranslation(float y) {
        // Moves the parent's sliding tabs and the activity's top bar by the same offset, then
        // stores it in the parent. onResume and loadFeeds read it back to align this list. Any
        // failure, for example no parent view or no activity, is printed and ignored.
        try {
            View topbarViw = getActivity().findViewById(R.id.home_bar_group);
            final View fragmentView = getParentFragment().getView();
            com.nineoldandroids.view.ViewHelper.setTranslationY(fragmentView.findViewById(R.id.sliding_tabs), y);
            com.nineoldandroids.view.ViewHelper.setTranslationY(topbarViw, y);
            ((InspirationFragment) getParentFragment()).setScrollOffset(y);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
