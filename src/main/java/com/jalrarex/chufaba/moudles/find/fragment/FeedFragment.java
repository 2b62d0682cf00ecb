/*
 * Shows a scrolling feed of place comments and recommended-user cards in one of three modes chosen
 * by the type argument: 101 fetches general feeds together with topics, 102 fetches the
 * followed-users feed, and 103 fetches the list for a single topic. loadFeeds does all network
 * access and takes a mode value: 0 is a first load, 1 is a pull-to-refresh and -1 is load more.
 * Its callbacks end in onFeedsLoaded or onLoadFailed, which update the shared feedItems list that
 * the adapter reads. Card taps reach the fragment through two listener interfaces, and like and
 * follow changes come back through a local broadcast and an event controller, so every matching
 * card is repainted. Receivers and the event handler are registered in onCreateView and removed in
 * onDestroyView, and outstanding requests are canceled in onDestroy.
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

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.common.view.viewpager.PictureViewPager;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedItemVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedsVO;
import com.jalrarex.chufaba.model.VO.topic.TopicDetailListVO;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.model.enumType.FeedSubType;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.CreatePoiCommentSelectPoiActivity;
import com.jalrarex.chufaba.moudles.impression.MyPoiCommentsActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicLastActivity;
import com.jalrarex.chufaba.moudles.topic.view.TopicListView;
import com.jalrarex.chufaba.moudles.user.InviteFriendActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ImageUtil;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FeedFragment extends BaseFragment {

    /**
     * Used only as the log tag in the follow and profile tracing lines.
     */
    private static final String TAG = FeedFragment.class.getSimpleName();

    private BaseRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;

    /**
     * Holds only the most recent feed request, and each loadFeeds call overwrites it. Because the
     * loading flag blocks a second call until the first one finishes, normally at most one feed
     * request is outstanding, and onDestroy cancels it.
     */
    private RequestHandle feedRequest;

    // 101: feed with topics, 102: followed users' feed, 103: single topic feed
    private int feedType;
    /**
     * When true, onCreateView skips the automatic first load. Data then arrives only through
     * refreshIfEmpty, a pull-to-refresh or a login callback.
     */
    private boolean lazyLoad = false;
    /**
     * Read from the "topic_name" argument. In mode 103 it names the topic sent to getTopicDetail,
     * and it is passed to the create-impression and my-impressions screens. newInstance does not
     * set it, so it stays null unless the arguments carry it.
     */
    private String topicName;

    /**
     * Filled only on a first load while still empty, so later loads never change it. Only the
     * first element is read, by the headers, the header click and shareTopic.
     */
    private final List<TopicVO> topics = new ArrayList<>(3);

    /**
     * The single data source for the adapter. Every position handed to a listener callback is an
     * index into this list. It belongs to the fragment rather than the view, so it survives a view
     * being destroyed and recreated.
     */
    private final List<FeedItemVO> feedItems = new ArrayList<>(60);

    private TextView errorTip;
    /**
     * Exists only in mode 102, where it is added as a list footer prompting a login.
     */
    private View loginTipView;
    /**
     * Hides the login footer when the login-sync broadcast arrives. It is registered only in mode
     * 102, the only mode that creates loginTipView, so the field it touches is set whenever this
     * can run.
     */
    private BroadcastReceiver hideLoginTipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.loginSyncAction.equals(intent.getAction())) {
                loginTipView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Stores only the feed mode and the lazy-load switch. onCreate reads them back, and it must,
     * because a fragment recreated by the system keeps its arguments but not its fields.
     */
    public static FeedFragment newInstance(int type, boolean lazyLoad) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putBoolean("lazy_load", lazyLoad);
        FeedFragment fragment = new FeedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read before super.onCreate so that feedType is known when the
        // options-menu flag is set just below.
        Bundle bundle = getArguments();
        if (bundle != null) {
            feedType = bundle.getInt("type");
            lazyLoad = bundle.getBoolean("lazy_load", false);
            topicName = bundle.getString("topic_name");
        }

        // Only the single-topic mode gets the overflow menu, whose entries open more topics or
        // share the topic.
        if (feedType == 103) {
            setHasOptionsMenu(true);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from the container that
        // later holds it.
        View view = View.inflate(getActivity(), R.layout.feed_fragment, null);

        initViews(view);

        // The emptiness check lets a recreated view reuse items the fragment already holds instead
        // of fetching again. View.post queues the first load until the view is attached, so it
        // runs after onCreateView has returned.
        if (!lazyLoad && CommonUtils.isCollectionEmpty(feedItems)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadFeeds(0);
                }
            });
        }

        // The friend-list handler and the login-tip receiver matter only for the followed-users
        // feed. The like receiver is registered in every mode because like broadcasts may come
        // from this fragment's own like buttons or from any other sender of pcLikeChangedAction.
        if (feedType == 102) {
            MainContext.mainEventController.addHandler(friendListListener);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(hideLoginTipReceiver,
                    new IntentFilter(BroadcastActions.loginSyncAction));
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(likeChangedReceiver,
                new IntentFilter(BroadcastActions.pcLikeChangedAction));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes all three registrations regardless of mode, matching the registrations made in
        // onCreateView for each new view.
        MainContext.mainEventController.removeHandler(friendListListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(likeChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(hideLoginTipReceiver);
        super.onDestroyView();
    }

    /**
     * Connects pull-to-refresh, the list with its adapter and load-more callback, and the per-mode
     * bar above the list. It must run before any load, because loadFeeds and its callbacks use
     * swipeRefreshLayout, recyclerView and errorTip.
     */
    private void initViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        recyclerView = (BaseRecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        recyclerView.setLoadMoreEnabled(true);
        // Reaching the end of the list triggers a load-more, which uses the last item's time as
        // the cursor in loadFeeds.
        recyclerView.setLoadMoreCallback(new BaseRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadFeeds(-1);
            }
        });

        errorTip = (TextView) view.findViewById(R.id.error_tip);
        View participateTopicLayout = view.findViewById(R.id.participate_in_topic_layout);
        if (feedType == 102) {
            participateTopicLayout.setVisibility(View.GONE);
            // The login footer is inflated against recyclerView so that it gets fitting layout
            // params, but with attach set to false, because addFooterView does the attaching. A
            // successful login from the footer runs a first load, so the account's own feed
            // replaces what was fetched anonymously.
            loginTipView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.feed_login_tip, recyclerView, false);
            loginTipView.findViewById(R.id.feed_login_tip_text).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LoginDialog.createWithCallback(getActivity(), null,
                                    new LoginDialog.LoginCallback() {
                                        @Override
                                        public void start(Object param) {

                                        }

                                        @Override
                                        public void success(Object param) {
                                            loadFeeds(0);
                                        }

                                        @Override
                                        public void cancel(Object param) {

                                        }
                                    });
                        }
                    });
            recyclerView.addFooterView(loginTipView);
            // The footer starts hidden when someone is already logged in. Otherwise it stays until
            // the login-sync broadcast hides it.
            if (ChufabaApplication.getCurrentUser() != null) {
                loginTipView.setVisibility(View.GONE);
            }
        } else if (feedType == 101) {
            participateTopicLayout.setVisibility(View.GONE);
        } else if (feedType == 103) {
            // In the topic mode the join bar is shown. A logged-out user is first sent through the
            // login dialog, and the options open only after a successful login. A cancel leaves
            // nothing opened.
            participateTopicLayout.setVisibility(View.VISIBLE);
            participateTopicLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ChufabaApplication.getCurrentUser() == null) {
                        LoginDialog.createWithCallback(getActivity(), null, new LoginDialog.LoginCallback() {
                            @Override
                            public void start(Object param) {

                            }

                            @Override
                            public void success(Object param) {
                                showImpressionOptions();
                            }

                            @Override
                            public void cancel(Object param) {

                            }
                        });
                        return;
                    }
                    showImpressionOptions();
                }
            });
        }
    }

    /**
     * Offers two choices that are handled by index: 0 creates a new impression and 1 picks one of
     * the user's existing impressions. Both carry topicName, so the result is tied to this topic.
     * Any other index does nothing.
     */
    private void showImpressionOptions() {
        List<String> itemList = new ArrayList<>(2);
        itemList.add("添加新印象");
        itemList.add("从现有印象中选择");
        SlideUpListDialog.showItemsDialog(getActivity(), itemList, null, new SlideUpListDialog.OnItemClickListener() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case 0:
                        openCreatePoiComment();
                        break;
                    case 1:
                        openMyPoiComments();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void openCreatePoiComment() {
        getActivity().startActivity(new Intent(getActivity(), CreatePoiCommentSelectPoiActivity.class)
                .putExtra(CreatePoiCommentSelectPoiActivity.EXTRA_TOPIC_NAME, topicName));
    }

    private void openMyPoiComments() {
        getActivity().startActivity(new Intent(getActivity(), MyPoiCommentsActivity.class)
                .putExtra(MyPoiCommentsActivity.TOPIC_KEY, topicName));
    }

    /**
     * Lets the host tell which of the three modes this instance shows.
     */
    public int getFeedType() {
        return feedType;
    }

    /**
     * Starts a first load only when nothing has been loaded yet. This is the entry point for
     * fragments created with lazyLoad set to true, which skip the load in onCreateView. The
     * runnable is handed to postAfterViewCreated from BaseFragment rather than run directly.
     */
    public void refreshIfEmpty() {
        if (feedItems.size() <= 0) {
            postAfterViewCreated(new Runnable() {
                @Override
                public void run() {
                    loadFeeds(0);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_fragment_menu, menu);
    }

    /**
     * The overflow sheet maps index 0 to the latest-topics screen and index 1 to sharing this
     * topic. Returning true consumes the menu event, and any other menu item falls through to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.more:
                List<String> itemList = new ArrayList<>(2);
                itemList.add("更多话题");
                itemList.add("分享");
                SlideUpListDialog.showItemsDialog(getActivity(), itemList, null, new SlideUpListDialog.OnItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        switch (which) {
                            case 0:
                                startActivity(new Intent(getActivity(), TopicLastActivity.class));
                                break;
                            case 1:
                                shareTopic();
                                break;
                            default:
                                break;
                        }
                    }
                });
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void shareTopic() {
        // the topic is only known after the first load succeeded
        if (topics.isEmpty()) {
            return;
        }
        // The share callbacks are empty, so a share's result, error or cancel has no effect here.
        // The text, image and link all come from the first stored topic, and the link is the fixed
        // prefix followed by the topic's own path.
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
        String url = "http://app.example" + topic.mUrl;
        repostDialog.setUrl(url);
        repostDialog.setSite(url);
        repostDialog.setSiteUrl(url);
        repostDialog.setTitle(getString(R.string.app_name));
        repostDialog.setChatMessage(ChatMessage.fromTopic(topic));
        repostDialog.show();
    }

    /**
     * Adds the tappable topic header in mode 101. It is called only from the first-load path while
     * topics was still empty, so one load adds at most one header. The click handler reads
     * topics.get(0) at click time rather than capturing the topic.
     */
    private void addTopicHeader() {
        if (feedType != 101 || topics.size() < 1) {
            return;
        }
        TopicVO topic = topics.get(0);
        if (topic == null) {
            return;
        }
        View view = View.inflate(getActivity(), R.layout.topic_list_item, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), TopicDetailActivity.class)
                        .putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, topics.get(0).mName));
            }
        });
        BaseSimpleDraweeView drawee = (BaseSimpleDraweeView) view.findViewById(R.id.simple_drawee_view);
        TextView name = (TextView) view.findViewById(R.id.topic_name);
        recyclerView.addHeaderView(view);

        // Without an image, a stock cover is chosen from the topic name's length. For example, a
        // 4-character name calls getCoverResource(4), so the same name always gets the same cover.
        if (!StringUtils2.isBlank(topic.mImage)) {
            ImageUtil.displayImage(topic.mImage, drawee);
        } else {
            ImageUtil.displayImage(ImageUtil.UserImage.getCoverResource(topic.mName.length()),
                    drawee);
        }
        name.setText(topic.mName);
    }

    /**
     * Mode-103 counterpart of addTopicHeader. It adds a larger header with the topic description,
     * and the description view is hidden when the text is blank so no empty line is left.
     */
    private void addTopicDetailHeader() {
        if (feedType != 103 || topics.size() < 1) {
            return;
        }
        TopicVO topic = topics.get(0);
        if (topic == null) {
            return;
        }
        View view = View.inflate(getActivity(), R.layout.topic_detail_list_header, null);
        BaseSimpleDraweeView drawee = (BaseSimpleDraweeView) view.findViewById(R.id.simple_drawee_view);
        TextView nameView = (TextView) view.findViewById(R.id.topic_name);
        TextView descView = (TextView) view.findViewById(R.id.topic_desc);
        recyclerView.addHeaderView(view);

        if (!StringUtils2.isBlank(topic.mImage)) {
            ImageUtil.displayImage(topic.mImage, drawee);
        } else {
            ImageUtil.displayImage(ImageUtil.UserImage.getCoverResource(topic.mName.length()), drawee);
        }
        nameView.setText(topic.mName);
        if (!StringUtils2.isBlank(topic.mDesc)) {
            descView.setText(topic.mDesc);
            descView.setVisibility(View.VISIBLE);
        } else {
            descView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches feed items for the current mode. type 0 is a first load, 1 is a refresh and -1 is
     * load more. The loading flag makes overlapping calls return at once. Each path clears the
     * flag again in onFeedsLoaded or onLoadFailed, except the logged-out guard in mode 102, which
     * clears it itself. Without those resets every later refresh and load-more would be ignored.
     */
    private void loadFeeds(final int type) {
        if (loading) {
            return;
        }
        loading = true;

        // Builds the time cursor for modes 101 and 102. Take items whose times run from 500 at the
        // top down to 100 at the bottom: a refresh sends 500 to get newer items, and a load-more
        // sends 100 to get older ones. A first load, or any load on an empty list, sends -1.
        long since = -1;
        if (type == 1) { // to refresh
            if (feedItems.size() > 0) {
                since = feedItems.get(0).time;
            }
        } else if (type == -1) { // load more
            if (feedItems.size() > 0) {
                since = feedItems.get(feedItems.size() - 1).time;
            }
        }

        // The spinner state is set before the request so that the UI reflects the load even if the
        // callback arrives quickly.
        showLoadingState(type);

        if (feedType == 101) {
            feedRequest = ChufabaApi.getFeeds(getActivity(), type, since, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object result) {
                    handleFeedsResult(statusCode, (FeedsVO) result);
                }

                @Override
                public void onFailure(int statusCode, Throwable t) {
                    onLoadFailed(type);
                }

                private void handleFeedsResult(int statusCode, FeedsVO result) {
                    if (result == null) {
                        onLoadFailed(type);
                        return;
                    }

                    // Topics are taken only from a first load and only once, which keeps a second
                    // header from being added on later first loads.
                    if (type == 0 && topics.isEmpty()) {
                        topics.addAll(result.mTopics);
                        addTopicHeader();
                    }

                    onFeedsLoaded(type, result.mFeedItems);
                }
            });
        } else if (feedType == 102) {
            ResultCallback callback = new ResultCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(int statusCode, Object result) {
                    handleUserFeedsResult(statusCode, (List<FeedItemVO>) result);
                }

                @Override
                public void onFailure(int statusCode, Throwable t) {
                    onLoadFailed(type);
                }

                private void handleUserFeedsResult(int statusCode, List<FeedItemVO> result) {
                    // A first load of the followed feed sends feedsReadAction to any local
                    // listeners, before the items are applied.
                    if (type == 0) {
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(new Intent(BroadcastActions.feedsReadAction));
                    }
                    onFeedsLoaded(type, result);
                }
            };
            // Logged out, only a first load is allowed, and it goes out with a null token. A
            // refresh or load-more while logged out returns early, so it must undo the flag and
            // both spinners here, or the list would stay stuck in a loading state.
            if (type == 0 && ChufabaApplication.getCurrentUser() == null) {
                feedRequest = ChufabaApi.getUserFeed(getActivity(), 0, -1L, null, callback);
            } else {
                if (ChufabaApplication.getCurrentUser() == null) {
                    loading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    recyclerView.setLoadingMore(false);
                    return;
                }
                feedRequest = ChufabaApi.getUserFeed(getActivity(), type, since,
                        ChufabaApplication.getCurrentUser().auth_token, callback);
            }
        } else if (feedType == 103) {
            // The topic feed pages by comment creation time instead of the time cursor. It scans
            // back from the end for the last item that carries a comment. For example, with items
            // [comment A, card, comment B, card] the cursor is B's created_at. For types 0 and 1
            // until stays null, so a refresh fetches the first page again.
            String until = null;
            if (type == -1) {
                int i = feedItems.size() - 1;
                while (i >= 0 && until == null) {
                    FeedItemVO feedItem = feedItems.get(i);
                    if (feedItem != null && feedItem.poiCommentVO != null) {
                        until = feedItem.poiCommentVO.created_at;
                    }

                    --i;
                }
            }

            feedRequest = ChufabaApi.getTopicDetail(getActivity(), topicName, until, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object result) {
                    handleTopicDetailResult(statusCode, (TopicDetailListVO) result);
                }

                @Override
                public void onFailure(int statusCode, Throwable t) {
                    onLoadFailed(type);
                }

                private void handleTopicDetailResult(int statusCode, TopicDetailListVO result) {
                    if (result != null) {
                        // The topic itself is stored, and its header added, only on a first load
                        // that returned a topic while none was stored. A null result counts as a
                        // failure.
                        if (type == 0 && result.mTopicVO != null && topics.size() < 1) {
                            topics.add(result.mTopicVO);
                            addTopicDetailHeader();
                        }
                        onFeedsLoaded(type, result.mFeedList);
                    } else {
                        onLoadFailed(type);
                    }
                }
            });
        }
    }

    /**
     * Hides any earlier error tip. A first load and a refresh show the pull spinner, checking
     * first so that a spinner already started by the user's pull is left alone. A load-more turns
     * that spinner off, because load-more has its own indicator in BaseRecyclerView.
     */
    private void showLoadingState(int type) {
        errorTip.setVisibility(View.GONE);
        if (type == 0 || type == 1) {
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        } else if (type == -1) {
            // load more
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Always clears the loading flag and the pull spinner. The error tip is shown only when a
     * first load fails, so a failed refresh or load-more keeps the current list without a message.
     * Only load-more resets the bottom indicator.
     */
    private void onLoadFailed(int type) {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        errorTip.setVisibility(View.GONE);
        if (type == 0) {
            errorTip.setVisibility(View.VISIBLE);
        } else if (type == -1) {
            recyclerView.setLoadingMore(false);
        }
    }

    /**
     * Applies a successful result and resets every loading indicator no matter which kind of load
     * it was.
     */
    private void onFeedsLoaded(int type, List<FeedItemVO> resultFeeds) {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        errorTip.setVisibility(View.GONE);

        // An empty or null result changes no items. A first load still redraws so the adapter
        // reflects feedItems, and a refresh or load-more with nothing new just stops.
        if (CommonUtils.isCollectionEmpty(resultFeeds)) {
            if (type == 0) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // A first load replaces the whole list with the result. A refresh puts the newer items in
        // front, except in the topic feed, whose refresh fetches the first page again.
        if (type == 0 || (type == 1 && feedType == 103)) {
            feedItems.clear();
            feedItems.addAll(resultFeeds);
            adapter.notifyDataSetChanged();
        } else if (type == 1) {
            feedItems.addAll(0, resultFeeds);
            adapter.notifyDataSetChanged();
        } else if (type == -1) {
            // Appends at the end and notifies only the new range. For example, with 20 items held
            // and 10 returned, the call is notifyItemRangeInserted(20, 10), and existing holders
            // keep their bound positions.
            int oldSize = feedItems.size();
            feedItems.addAll(resultFeeds);
            adapter.notifyItemRangeInserted(oldSize, resultFeeds.size());
        }
    }

    /**
     * Given to the repost dialog for the case where reposting needs a login. After a successful
     * login it resumes the repost in the dialog that asked for it. A start or a cancel does
     * nothing.
     */
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object param) {

        }

        @Override
        public void success(Object param) {
            if (repostDialog != null) {
                repostDialog.repostToChufaba();
            }
        }

        @Override
        public void cancel(Object param) {

        }
    };

    /**
     * Created on the first share and then reused. Each share overwrites all of its resource, link,
     * text and image fields before show, so nothing from the previous item leaks through.
     */
    private RepostDialog repostDialog;
    /**
     * The handles in these two lists are kept only so that onDestroy can cancel them. They are
     * never removed, so the lists grow with each repost cancel or recommendation reload.
     */
    private final ArrayList<RequestHandle> repostRequests = new ArrayList<>();

    private final ArrayList<RequestHandle> feedRequests = new ArrayList<>();

    /**
     * Handles taps on recommended-user cards. Each position is an index into feedItems, and each
     * index selects a user within that item's users list.
     */
    private RecommendationViewHolder.RecommendationListener recommendationListener
            = new RecommendationViewHolder.RecommendationListener() {
        @Override
        public void onReloadClicked(int position) {
            // The click position is attached to the request as its tag. On success the users at
            // that position are replaced only if the result is non-empty and the item there is
            // still a user-recommendation item. An empty result or a failure keeps the current
            // users.
            RequestHandle request = ChufabaApi.getRecommendedUsers(getActivity(),
                    ChufabaApplication.getCurrentUser() == null ? null : ChufabaApplication.getCurrentUser().auth_token,
                    new TaggedResultCallback<List<UserVO>, Integer>(position) {
                        @Override
                        public void onTaggedSuccess(Integer tag, int statusCode, List<UserVO> result) {
                            FeedItemVO item = feedItems.get(tag);
                            if (!CommonUtils.isCollectionEmpty(result) && item.type == ResourceType.USER.value()) {
                                item.users.clear();
                                item.users.addAll(result);
                                adapter.notifyItemChanged(tag);
                            }
                        }

                        @Override
                        public void onTaggedFailure(Integer tag, int statusCode, Throwable t) {

                        }
                    });
            feedRequests.add(request);
        }

        @Override
        public void onFollowClicked(final int position, final int index) {
            LogUtils.error(TAG, "changeFollowState: " + position + ", " + index);
            // Logged out, the position and index go to the login dialog as its parameter and come
            // back in success. After login the code always calls followUser, without checking the
            // current flag. On success it flips the local flag, broadcasts the change and reloads
            // the first page.
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), new int[]{position, index}, new LoginDialog.LoginCallback() {
                    @Override
                    public void start(Object param) {

                    }

                    @Override
                    public void success(Object param) {
                        int positions[] = (int[]) param;

                        FeedItemVO item = feedItems.get(positions[0]);
                        if (!CommonUtils.isIndexOutOfBounds(positions[1], item.users)) {
                            UserVO userVO = item.users.get(positions[1]);
                            UserApi.followUser(getActivity(), userVO.id,
                                    ChufabaApplication.getCurrentUser().auth_token,
                                    new TaggedResultCallback<String, UserVO>(userVO) {
                                        @Override
                                        public void onTaggedSuccess(UserVO tag, int statusCode, String result) {
                                            tag.followed = !tag.followed;
                                            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, tag);
                                            loadFeeds(0);
                                        }

                                        @Override
                                        public void onTaggedFailure(UserVO tag, int statusCode, Throwable t) {

                                        }
                                    });
                        }
                    }

                    @Override
                    public void cancel(Object param) {

                    }
                });
                return;
            }

            // Logged in, the current flag decides between unfollow and follow. Only a success
            // flips the flag, and FRIEND_LIST_CHANGED then lets handlers such as
            // friendListListener repaint every card showing that user. An out-of-range index does
            // nothing.
            FeedItemVO item = feedItems.get(position);
            if (!CommonUtils.isIndexOutOfBounds(index, item.users)) {
                final UserVO userVO = item.users.get(index);
                TaggedResultCallback<String, UserVO> callback = new TaggedResultCallback<String, UserVO>(userVO) {
                    @Override
                    public void onTaggedSuccess(UserVO tag, int statusCode, String result) {
                        tag.followed = !tag.followed;
                        MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, tag);
                    }

                    @Override
                    public void onTaggedFailure(UserVO tag, int statusCode, Throwable t) {

                    }
                };
                if (userVO.followed) {
                    UserApi.unfollowUser(getActivity(), userVO.id,
                            ChufabaApplication.getCurrentUser().auth_token, callback);
                } else {
                    UserApi.followUser(getActivity(), userVO.id,
                            ChufabaApplication.getCurrentUser().auth_token, callback);
                }
            }
        }

        // Opens the profile of the tapped card's user. The index is bounds-checked against the
        // item's users, because a card view may exist without a matching user.
        @Override
        public void onUserProfileClicked(int position, int index) {
            LogUtils.error(TAG, "checkUserProfile: " + position + ", " + index);

            FeedItemVO item = feedItems.get(position);
            if (!CommonUtils.isIndexOutOfBounds(index, item.users)) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class)
                        .putExtra(ProfileActivity.EXTRA_UID, item.users.get(index).id);
                startActivity(intent);
            }
        }

        // The invite-friend screen needs a login. When logged out it opens only after the login
        // succeeds.
        @Override
        public void onSearchClicked() {
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, new LoginDialog.LoginCallback() {
                    @Override
                    public void start(Object param) {

                    }

                    @Override
                    public void success(Object param) {
                        startActivity(new Intent(getActivity(), InviteFriendActivity.class));
                    }

                    @Override
                    public void cancel(Object param) {

                    }
                });
                return;
            }

            startActivity(new Intent(getActivity(), InviteFriendActivity.class));
        }
    };

    /**
     * Reacts to follow changes raised anywhere in the app. Every user-recommendation item is
     * scanned, and each user with the same id gets the new flag and, if on screen, a repainted
     * button. A user recommended in two items is therefore updated in both. index and pos count
     * from -1 so that the first iteration gives 0.
     */
    private EventHandler friendListListener
            = new EventHandler(MainContext.MainEvent.FRIEND_LIST_CHANGED, "") {
        @Override
        public void handle(Object... objects) {
            UserVO userVO = (UserVO) objects[0];
            if (userVO != null) {
                int index = -1;
                for (FeedItemVO item : feedItems) {
                    ++index;
                    if (item.type == ResourceType.USER.value()) {
                        int pos = -1;
                        for (UserVO user : item.users) {
                            ++pos;
                            if (user.id == userVO.id) {
                                user.followed = userVO.followed;
                                updateFollowState(index, pos, userVO.followed);
                            }
                        }
                    }
                }
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull on an empty list does a first load, so the error tip and topic
                    // headers follow first-load rules. With items present, a pull asks only for
                    // newer items.
                    if (CommonUtils.isCollectionEmpty(feedItems)) {
                        loadFeeds(0);
                    } else {
                        loadFeeds(1);
                    }
                }
            };

    /**
     * Set on entry to loadFeeds and cleared on every way out of it. It is what keeps a pull and a
     * load-more from running together and corrupting the time cursor.
     */
    private boolean loading = false;

    /**
     * Handles the buttons on comment cards. Each callback gets the card's bound position and reads
     * feedItems at that index.
     */
    private PoiCommentViewHolder.PoiCommentListener itemActionListener
            = new PoiCommentViewHolder.PoiCommentListener() {

        @Override
        public void onUserNameClicked(int position) {
            // The name at the top of the card belongs to item.user, the account that liked or
            // reposted, while the avatar path below opens the comment author's profile by
            // poiCommentVO.user_id.
            FeedItemVO item = feedItems.get(position);
            if (item.user != null) {
                startActivity(new Intent(getActivity(), ProfileActivity.class)
                        .putExtra(ProfileActivity.EXTRA_UID, item.user.id));
            }
        }

        @Override
        public void onAvatarClicked(int position) {
            FeedItemVO item = feedItems.get(position);
            if (item.poiCommentVO != null) {
                startActivity(new Intent(getActivity(), ProfileActivity.class)
                        .putExtra(ProfileActivity.EXTRA_UID, item.poiCommentVO.user_id));
            }
        }

        @Override
        public void onPoiCommentClicked(int position) {
            FeedItemVO item = feedItems.get(position);
            if (item.poiCommentVO != null) {
                startActivity(new Intent(getActivity(), ImpressionDetailActivity.class)
                        .putExtra(PcCommentActivity.EXTRA_COMMENT, item.poiCommentVO));
            }
        }

        @Override
        public void onLikeClicked(int position) {
            // A logged-out tap shows the login dialog with no callback, so the like is not retried
            // after login and the user has to tap again.
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, null);
                return;
            }

            FeedItemVO item = feedItems.get(position);
            if (item.poiCommentVO != null) {
                // Nothing is changed locally here. A successful like or unlike sends
                // pcLikeChangedAction with the comment uuid, the new state and the server's count,
                // and likeChangedReceiver in this fragment and any other receiver update from
                // that. A failure leaves the card as it was.
                if (item.poiCommentVO.liked) {
                    PoiCommentApi.unlikePoiComment(getActivity(), item.poiCommentVO.uuid,
                            ChufabaApplication.getCurrentUser().auth_token,
                            new TaggedResultCallback<Integer, String>(item.poiCommentVO.uuid) {
                                @Override
                                public void onTaggedSuccess(String tag, int statusCode, Integer count) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                            new Intent(BroadcastActions.pcLikeChangedAction)
                                            .putExtra("pc_uuid", tag)
                                            .putExtra("like", false)
                                            .putExtra("count", count));
                                }

                                @Override
                                public void onTaggedFailure(String tag, int statusCode, Throwable t) {

                                }
                            });
                } else {
                    PoiCommentApi.likePoiComment(getActivity(), item.poiCommentVO.uuid,
                            ChufabaApplication.getCurrentUser().auth_token,
                            new TaggedResultCallback<Integer, String>(item.poiCommentVO.uuid) {
                                @Override
                                public void onTaggedSuccess(String tag, int statusCode, Integer count) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                            new Intent(BroadcastActions.pcLikeChangedAction)
                                            .putExtra("pc_uuid", tag)
                                            .putExtra("like", true)
                                            .putExtra("count", count));
                                }

                                @Override
                                public void onTaggedFailure(String tag, int statusCode, Throwable t) {

                                }
                            });
                }
            }
        }

        @Override
        public void onCommentClicked(int position) {
            FeedItemVO item = feedItems.get(position);
            if (item.poiCommentVO != null) {
                startActivity(new Intent(getActivity(), ImpressionDetailActivity.class)
                        .putExtra(PcCommentActivity.EXTRA_COMMENT, item.poiCommentVO)
                        .putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, true));
            }
        }

        @Override
        public void onShareClicked(int position) {
            FeedItemVO poiCommentItem = feedItems.get(position);
            if (poiCommentItem.poiCommentVO == null) {
                return;
            }

            if (repostDialog == null) {
                repostDialog = new RepostDialog(getActivity(), true, true);
            }
            // share
            repostDialog.setResourceId(poiCommentItem.poiCommentVO.id);
            repostDialog.setResourceUUID(poiCommentItem.poiCommentVO.uuid);
            repostDialog.setResourceType(ResourceType.POI_COMMENT);
            repostDialog.setUserLoginCallback(new SimpleActionListener() {
                @Override
                public void onAction() {
                    showLoginDialog(loginCallback);
                }
            });
            // The link is the app base address followed by the comment's own path. For example, a
            // path of "/c/12" gives the base plus "/c/12", and a blank path leaves the bare base.
            String url = getString(R.string.chufaba_url);
            if (!StringUtils2.isBlank(poiCommentItem.poiCommentVO.url)) {
                url += poiCommentItem.poiCommentVO.url;
            }
            repostDialog.setUrl(url);
            repostDialog.setChatMessage(ChatMessage.fromPoiComment(poiCommentItem.poiCommentVO));
            repostDialog.setSite(url);
            repostDialog.setSiteUrl(url);
            String desc = poiCommentItem.poiCommentVO.getDesc();
            // The text is prefixed with the formatted author-name line unless the logged-in
            // account is the comment's author. A logged-out user always gets the prefix.
            if (!(ChufabaApplication.getCurrentUser() != null
                    && ChufabaApplication.getCurrentUser().main_account == poiCommentItem.poiCommentVO.getUserId())) {
                desc = String.format(getString(R.string.common_repost_user_format), poiCommentItem.poiCommentVO.getUserName()) + desc;

            }
            repostDialog.setText(desc);
            repostDialog.setTitle(getString(R.string.app_name));
            // With no images, the app's share logo is used. Otherwise the first image becomes the
            // share image and every non-null entry is prefixed with the image host. For example,
            // ["a.jpg", "b.jpg"] gives host+"a.jpg" as imageUrl and [host+"a.jpg", host+"b.jpg"]
            // as the array.
            String imageUrl = getString(R.string.share_logo_url);
            List<String> images = poiCommentItem.poiCommentVO.getImages();
            String[] imageArray = null;
            if (!CommonUtils.isCollectionEmpty(images)) {
                imageUrl = ApiUrls.imageHost + images.get(0);
                imageArray = new String[images.size()];
                images.toArray(imageArray);
                for (int i = 0; i < imageArray.length; ++i) {
                    if (imageArray[i] != null) {
                        imageArray[i] = ApiUrls.imageHost + imageArray[i];
                    }
                }
            }
            repostDialog.setImageUrl(imageUrl);
            repostDialog.setImageArray(imageArray);
            repostDialog.show();
        }

        @Override
        public void onCancelRepostClicked(int position) {
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, null);
                return;
            }

            RequestHandle request = UserApi.cancelRepostFeed(getActivity(),
                    ChufabaApplication.getCurrentUser().auth_token, feedItems.get(position).id,
                    new TaggedResultCallback<Boolean, Integer>(feedItems.get(position).id) {
                        @Override
                        public void onTaggedSuccess(Integer tag, int statusCode, Boolean result) {
                            if (result) {
                                markActionCanceled(tag);
                            }
                        }

                        @Override
                        public void onTaggedFailure(Integer tag, int statusCode, Throwable t) {

                        }
                    });
            repostRequests.add(request);
        }

        @Override
        public void onJournalClicked(int position) {
            FeedItemVO item = feedItems.get(position);
            if (item.poiCommentVO != null && !StringUtils2.isBlank(item.poiCommentVO.journalUrl)) {
                startActivity(new Intent(getActivity(), JournalDetailActivity.class)
                        .putExtra("journal_url", item.poiCommentVO.journalUrl));

            }
        }
    };

    /**
     * Marks the feed item with that id as canceled, so later binds show the canceled tip. A card
     * already on screen is patched directly, because no adapter notification is sent. Together the
     * subtype checks leave only reposts made by the logged-in account in mode 102. An id no longer
     * in the list does nothing.
     */
    private void markActionCanceled(int id) {
        int position = indexOfFeed(id);
        if (position >= 0) {
            FeedItemVO feedItem = feedItems.get(position);
            feedItem.mHasCanceledUserAction = true;

            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForPosition(position);
            if (holder != null && holder instanceof PoiCommentViewHolder) {
                PoiCommentViewHolder poiCommentViewHolder = (PoiCommentViewHolder) holder;
                if (feedItem.user != null && ChufabaApplication.getCurrentUser() != null
                        && ChufabaApplication.getCurrentUser().main_account == feedItem.user.id
                        && (feedItem.subType == FeedSubType.SUB_TYPE_LIKE.value()
                        || feedItem.subType == FeedSubType.SUB_TYPE_REPOST.value())
                        && feedType == 102
                        && feedItem.subType != FeedSubType.SUB_TYPE_LIKE.value()) {
                    poiCommentViewHolder.actionTip.setVisibility(View.VISIBLE);
                    poiCommentViewHolder.actionTip.setText("已取消转发");
                    poiCommentViewHolder.actionTip.setOnClickListener(null);
                    poiCommentViewHolder.userActionTime.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Linear search that returns the first index whose id matches, or -1 when none does or the
     * list is empty.
     */
    private int indexOfFeed(int id) {
        int index = -1;
        for (FeedItemVO feedItem : feedItems) {
            ++index;
            if (feedItem.id == id) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Extra names must match those used in onLikeClicked. A missing count reads as 0, and a
     * missing uuid is rejected in updateLikeState.
     */
    private BroadcastReceiver likeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.pcLikeChangedAction.equals(intent.getAction())) {
                updateLikeState(intent.getStringExtra("pc_uuid"),
                        intent.getBooleanExtra("like", false), intent.getIntExtra("count", 0));
            }
        }
    };

    /**
     * Every item holding the comment with that uuid is updated, so a comment that appears twice,
     * for example as an original and as a repost, changes in both. Data is always updated. Only
     * cards on screen are repainted here, and the rest pick up the new data when next bound. A
     * null or empty uuid changes nothing.
     */
    private void updateLikeState(String uid, boolean liked, int likeCount) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        int itemCount = feedItems.size();
        for (int i = 0; i < itemCount; ++i) {
            FeedItemVO feedItem = feedItems.get(i);
            if (feedItem.poiCommentVO != null && uid.equals(feedItem.poiCommentVO.uuid)) {
                feedItem.poiCommentVO.liked = liked;
                feedItem.poiCommentVO.likes = likeCount;

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForPosition(i);
                if (holder != null && holder instanceof PoiCommentViewHolder) {
                    PoiCommentViewHolder poiCommentViewHolder = (PoiCommentViewHolder) holder;
                    // A count of 0 shows the like label instead of a number, so a card whose last
                    // like was removed is not left showing "0".
                    if (likeCount > 0) {
                        poiCommentViewHolder.likeText.setText("" + likeCount);
                    } else {
                        poiCommentViewHolder.likeText.setText("赞");
                    }
                    // True only for the followed feed's own like entries, meaning a like by the
                    // logged-in account. For those, unliking shows the canceled tip and liking
                    // again restores the action time, and mHasCanceledUserAction is kept in step
                    // so rebinds agree.
                    boolean isFriendLikeFeed = false;
                    if (feedType == 102 && feedItem.user != null
                            && feedItem.subType == FeedSubType.SUB_TYPE_LIKE.value()
                            && ChufabaApplication.getCurrentUser() != null
                            && ChufabaApplication.getCurrentUser().main_account == feedItem.user.id) {
                        isFriendLikeFeed = true;
                    }
                    if (liked) {
                        CommonUtils.setDrawableLeft(getActivity(), poiCommentViewHolder.likeText,
                                R.drawable.impression_usefull_checked);
                        if (isFriendLikeFeed) {
                            feedItem.mHasCanceledUserAction = false;
                            poiCommentViewHolder.actionTip.setVisibility(View.GONE);
                            poiCommentViewHolder.actionTip.setOnClickListener(null);
                            poiCommentViewHolder.userActionTime.setVisibility(View.VISIBLE);
                            poiCommentViewHolder.userActionTime.setText(StringUtils2.formatRelativeDate(new Date(feedItem.time)));
                        }
                    } else {
                        CommonUtils.setDrawableLeft(getActivity(), poiCommentViewHolder.likeText,
                                R.drawable.pc_card_unlike);
                        if (isFriendLikeFeed) {
                            feedItem.mHasCanceledUserAction = true;
                            poiCommentViewHolder.actionTip.setVisibility(View.VISIBLE);
                            poiCommentViewHolder.actionTip.setText("已取消赞");
                            poiCommentViewHolder.actionTip.setOnClickListener(null);
                            poiCommentViewHolder.userActionTime.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Repaints one follow button on a recommendation card that is on screen. The caller has
     * already stored the new flag in the UserVO, so an off-screen card gets the right state at its
     * next bind. An index beyond the card's buttons is ignored.
     */
    private void updateFollowState(int position, int index, boolean followed) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForPosition(position);
        if (holder != null && holder instanceof RecommendationViewHolder) {
            RecommendationViewHolder recommendationViewHolder = (RecommendationViewHolder) holder;
            if (!CommonUtils.isIndexOutOfBounds(index, recommendationViewHolder.followLayouts)) {
                if (followed) {
                    recommendationViewHolder.followLayouts.get(index).setBackgroundResource(R.drawable.shape_green_solid);
                    recommendationViewHolder.followTexts.get(index).setTextColor(
                            getActivity().getResources().getColor(R.color.common_white));
                    recommendationViewHolder.followTexts.get(index).setText("已关注");
                    recommendationViewHolder.followImages.get(index).setImageResource(
                            R.drawable.followed);
                } else {
                    recommendationViewHolder.followLayouts.get(index).setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    recommendationViewHolder.followTexts.get(index).setTextColor(
                            getActivity().getResources().getColor(R.color.common_green));
                    recommendationViewHolder.followTexts.get(index).setText("关注");
                    recommendationViewHolder.followImages.get(index).setImageResource(
                            R.drawable.follow);
                }
            }
        }
    }

    private RecyclerView.Adapter<FeedViewHolder> adapter = new RecyclerView.Adapter() {

        @Override
        public int getItemViewType(int position) {
            // Comment items use view type 1 and get PoiCommentViewHolder. Every other item type
            // falls to 2, the recommendation card, so any new item type needs its own branch here.
            return feedItems.get(position).type == ResourceType.POI_COMMENT.value() ? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((FeedViewHolder) viewHolder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleItemViewHolder((FeedViewHolder) holder);
        }

        @Override
        public int getItemCount() {
            return feedItems.size();
        }

        public FeedViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new PoiCommentViewHolder(LayoutInflater.from(getActivity())
                        .inflate(R.layout.feed_pc_item, parent, false),
                        itemActionListener, feedType);
            }
            return new RecommendationViewHolder(LayoutInflater.from(getActivity())
                    .inflate(R.layout.feed_recommendation_item, parent, false), recommendationListener);
        }

        public void bindItem(FeedViewHolder holder, int position) {
            holder.bind(position, feedItems.get(position));
        }

        // Lets the holder release its pictures before the base class finishes recycling.
        public void recycleItemViewHolder(FeedViewHolder holder) {
            holder.recycle();
            super.onViewRecycled(holder);
        }
    };

    /**
     * Shared base for both card kinds. bind records the adapter position before delegating, and
     * the click listeners report that stored value. It stays correct because a prepend or a clear
     * redraws every card, while load-more only adds after the existing ones.
     */
    private static abstract class FeedViewHolder
            extends RecyclerView.ViewHolder {

        int position;

        public FeedViewHolder(View itemView) {
            super(itemView);
        }

        public final void bind(int position, FeedItemVO feedItem) {
            this.position = position;
            bindFeedItem(feedItem);
        }

        public abstract void bindFeedItem(FeedItemVO feedItem);

        public abstract void recycle();
    }

    /**
     * Comment card. The top strip shows who liked or reposted, followed by the author, pictures,
     * rating, place, text, topics, and the like, comment and plan buttons. Clicks are forwarded to
     * the listener with the bound position.
     */
    private static class PoiCommentViewHolder
            extends FeedViewHolder {

        private View userInfoLayout;
        private TextView userActionTime;
        private TextView actionTip;
        private View userLayout;
        private TextView userNameText;
        private TextView userActionText;
        private BaseSimpleDraweeView postUserAvatar;
        private View pcLayout;
        private TextView postUserName;
        private TextView userIntro;
        private TextView publishedTime;
        private ImageView hotTag;
        private PictureViewPager pictureViewPager;
        private RatingBar ratingBar;
        private TextView ratingLevelText;
        private TextView poiName;
        private TextView descText;
        private TopicListView topicList;
        private TextView planNameText;
        private TextView likeText;
        private TextView commentText;

        private PoiCommentListener listener;
        private int feedType;

        /**
         * Finds each view once and wires its click, so binding only sets content. Several areas,
         * including the author, the card body, the rating and the text, all lead to the same
         * comment detail.
         */
        public PoiCommentViewHolder(View itemView, PoiCommentListener listener, int feedType) {
            super(itemView);
            this.listener = listener;
            this.feedType = feedType;

            userInfoLayout = itemView.findViewById(R.id.user_info_layout);
            userActionTime = (TextView) itemView.findViewById(R.id.user_action_time);
            actionTip = (TextView) itemView.findViewById(R.id.action_tip);
            userLayout = itemView.findViewById(R.id.user_layout);
            userNameText = (TextView) itemView.findViewById(R.id.user_name_text);
            userNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onUserNameClicked(position);
                    }
                }
            });
            userActionText = (TextView) itemView.findViewById(R.id.user_action_text);

            postUserAvatar = (BaseSimpleDraweeView) itemView.findViewById(R.id.post_user_avatar);
            pcLayout = itemView.findViewById(R.id.pc_layout);
            postUserName = (TextView) itemView.findViewById(R.id.post_user_name);
            View.OnClickListener avatarClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onAvatarClicked(position);
                    }
                }
            };
            postUserAvatar.setOnClickListener(avatarClickListener);
            postUserName.setOnClickListener(avatarClickListener);
            pcLayout.setOnClickListener(avatarClickListener);
            userIntro = (TextView) itemView.findViewById(R.id.pc_user_selfintro);
            publishedTime = (TextView) itemView.findViewById(R.id.pc_published_time);
            // The published time is used only by the followed feed, so other modes hide it once
            // here and bind never touches it again.
            if (this.feedType != 102) {
                publishedTime.setVisibility(View.GONE);
            }
            hotTag = (ImageView) itemView.findViewById(R.id.hot_tag);
            pictureViewPager = (PictureViewPager) itemView.findViewById(R.id.picture_view_pager);
            pictureViewPager.setOnItemClickListener(new PictureViewPager.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onPoiCommentClicked(PoiCommentViewHolder.this.position);
                    }
                }
            });
            // Makes the pictures 4:5 of the screen width minus 16dp. For example, a 1080px screen
            // at density 3 gives (1080 - 48) * 4 / 5 = 825px with integer division.
            ViewGroup.LayoutParams params = pictureViewPager.getLayoutParams();
            int screenWidth = DisplayUtil.getScreenWidth();
            int dp16 = DisplayUtil.dpToPx(16.0F);
            params.height = (screenWidth - dp16) * 4 / 5;
            pictureViewPager.setLayoutParams(params);
            itemView.findViewById(R.id.rating_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onPoiCommentClicked(position);
                    }
                }
            });
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            ratingLevelText = (TextView) itemView.findViewById(R.id.rating_level_text);
            poiName = (TextView) itemView.findViewById(R.id.poi_name);
            descText = (TextView) itemView.findViewById(R.id.desc);
            descText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onPoiCommentClicked(position);
                    }
                }
            });
            topicList = (TopicListView) itemView.findViewById(R.id.pc_topics);
            planNameText = (TextView) itemView.findViewById(R.id.impression_my_item_plan_name);

            View.OnClickListener likeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onLikeClicked(position);
                    }

                }
            };
            likeText = (TextView) itemView.findViewById(R.id.like_text);
            likeText.setOnClickListener(likeClickListener);

            View.OnClickListener commentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onCommentClicked(position);
                    }
                }
            };
            commentText = (TextView) itemView.findViewById(R.id.comment_text);
            commentText.setOnClickListener(commentClickListener);

            View.OnClickListener shareClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onShareClicked(position);
                    }
                }
            };
            planNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PoiCommentViewHolder.this.listener != null) {
                        PoiCommentViewHolder.this.listener.onJournalClicked(position);
                    }
                }
            });
        }

        /**
         * Attached to the action tip only while the logged-in account's own repost has not been
         * canceled. Every other state sets the tip's listener to null, so a recycled card cannot
         * keep an old cancel action.
         */
        private View.OnClickListener cancelRepostClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PoiCommentViewHolder.this.listener != null) {
                    PoiCommentViewHolder.this.listener.onCancelRepostClicked(position);
                }
            }
        };

        /**
         * Binds one comment item. Each branch sets visibility both ways, because holders are
         * reused and state from a previous item would otherwise remain.
         */
        @Override
        public void bindFeedItem(FeedItemVO feedItem) {
            // The actor strip appears only for like or repost entries that have an acting user.
            // For the logged-in account's own entries in the followed feed it shows a cancel
            // option or a canceled tip instead of only the time. Other modes hide both time and
            // tip.
            if (feedItem.user != null
                    && (feedItem.subType == FeedSubType.SUB_TYPE_LIKE.value()
                    || feedItem.subType == FeedSubType.SUB_TYPE_REPOST.value())) {
                userInfoLayout.setVisibility(View.VISIBLE);
                userNameText.setText(feedItem.user.name);
                userActionText.setText(feedItem.subType == FeedSubType.SUB_TYPE_LIKE.value() ? "赞了" : "转发了");
                if (feedType == 102) {
                    if (ChufabaApplication.getCurrentUser() != null
                            && ChufabaApplication.getCurrentUser().main_account == feedItem.user.id) {
                        if (feedItem.subType == FeedSubType.SUB_TYPE_LIKE.value()) {
                            if (feedItem.mHasCanceledUserAction) {
                                actionTip.setVisibility(View.VISIBLE);
                                actionTip.setText("已取消赞");
                                actionTip.setOnClickListener(null);
                                userActionTime.setVisibility(View.GONE);
                            } else {
                                actionTip.setVisibility(View.GONE);
                                actionTip.setOnClickListener(null);
                                userActionTime.setVisibility(View.VISIBLE);
                                userActionTime.setText(StringUtils2.formatRelativeDate(new Date(feedItem.time)));
                            }
                        } else { // 转发
                            actionTip.setVisibility(View.VISIBLE);
                            if (feedItem.mHasCanceledUserAction) {
                                actionTip.setText("已取消转发");
                                actionTip.setOnClickListener(null);
                                userActionTime.setVisibility(View.GONE);
                            } else {
                                actionTip.setText("[取消转发]");
                                actionTip.setOnClickListener(cancelRepostClickListener);
                                userActionTime.setVisibility(View.VISIBLE);
                                userActionTime.setText(StringUtils2.formatRelativeDate(new Date(feedItem.time)));
                            }
                        }
                    } else {
                        actionTip.setVisibility(View.GONE);
                        actionTip.setOnClickListener(null);
                        userActionTime.setVisibility(View.VISIBLE);
                        userActionTime.setText(StringUtils2.formatRelativeDate(new Date(feedItem.time)));
                    }
                } else {
                    userActionTime.setVisibility(View.GONE);
                    actionTip.setVisibility(View.GONE);
                }
            } else {
                userInfoLayout.setVisibility(View.GONE);
            }
            // Every comment item routed to this holder is expected to carry poiCommentVO, since
            // everything from here on reads it without a null check.
            ImageUtil.displayAvatar(feedItem.poiCommentVO.avatar, postUserAvatar);
            postUserName.setText(feedItem.poiCommentVO.username);
            if (!StringUtils2.isBlank(feedItem.poiCommentVO.userIntro)) {
                userIntro.setVisibility(View.VISIBLE);
                userIntro.setText(feedItem.poiCommentVO.userIntro);
            } else {
                userIntro.setVisibility(View.GONE);
            }

            // The followed feed shows the comment's update time as a relative date. The topic feed
            // shows the hot mark instead.
            if (feedType == 102) {
                String datetime = StringUtils2.formatRelativeDate(
                        CommonUtils.parseDate(feedItem.poiCommentVO.updated_at, "yyyy-MM-dd HH:mm:ss"));
                publishedTime.setText(datetime);
            } else if (feedType == 103) {
                if (feedItem.poiCommentVO.hot) {
                    hotTag.setVisibility(View.VISIBLE);
                } else {
                    hotTag.setVisibility(View.GONE);
                }
            }

            List<String> imagesList = feedItem.poiCommentVO.getImages();
            // Without images, the pager is hidden and its data cleared. Otherwise it loads from
            // the first photo.
            if (CommonUtils.isCollectionEmpty(imagesList)) {
                pictureViewPager.setVisibility(View.GONE);
                pictureViewPager.setData(null);
            } else {
                pictureViewPager.setVisibility(View.VISIBLE);
                pictureViewPager.loadPhotosAt(imagesList, 0, false, false);
            }

            ratingBar.setRating(feedItem.poiCommentVO.rating);
            // A rating of 0 or less means no stars were given and gets the no-rating label. A
            // positive rating gets its named level.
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

            if (!StringUtils2.isBlank(feedItem.poiCommentVO.topics)) {
                topicList.setVisibility(View.VISIBLE);
                topicList.setData(feedItem.poiCommentVO.topics);
            } else {
                topicList.setVisibility(View.GONE);
            }
            // A count of 0 leaves the like and comment texts empty, so only the icon shows.
            if (feedItem.poiCommentVO.liked) {
                likeText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.impression_usefull_checked, 0, 0, 0);
                likeText.setTextColor(ChufabaApplication.getContext().getResources().getColor(R.color.common_green));
            } else {
                likeText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.impression_usefull_unchecked, 0, 0, 0);
                likeText.setTextColor(ChufabaApplication.getContext().getResources().getColor(R.color.common_gray));
            }
            if (feedItem.poiCommentVO.likes > 0) {
                likeText.setText(String.valueOf(feedItem.poiCommentVO.likes));
            } else {
                likeText.setText("");
            }
            if (feedItem.poiCommentVO.comments > 0) {
                commentText.setText(String.valueOf(feedItem.poiCommentVO.comments));
            } else {
                commentText.setText("");
            }
            if (feedItem.poiCommentVO.plan_name != null) {
                planNameText.setText(feedItem.poiCommentVO.plan_name);
            } else {
                planNameText.setText("");
            }
        }

        /**
         * Clears the pager's data when the card leaves the screen, so a reused card does not keep
         * pictures from the previous item.
         */
        @Override
        public void recycle() {
            pictureViewPager.setData(null);
        }

        /**
         * Every index passed here is the card's bound position in feedItems.
         */
        interface PoiCommentListener {
            void onUserNameClicked(int index);

            void onAvatarClicked(int index);

            void onPoiCommentClicked(int index);

            void onLikeClicked(int index);

            void onCommentClicked(int index);

            void onShareClicked(int index);

            void onCancelRepostClicked(int index);

            void onJournalClicked(int index);
        }
    }

    /**
     * Recommended-user card. Three user cards come from the layout, and bind inflates more when an
     * item has more users. All per-card lists stay index-aligned, so entry i of each list belongs
     * to card i.
     */
    private static class RecommendationViewHolder extends FeedViewHolder {

        private LinearLayout container;

        /**
         * The lists keep growing across binds and never shrink. Extra cards stay in place and are
         * only hidden when a later item has fewer users.
         */
        private final ArrayList<View> userCards = new ArrayList<>(3);
        private final ArrayList<BaseSimpleDraweeView> avatars = new ArrayList<>(3);
        private final ArrayList<ImageView> vipTags = new ArrayList<>(3);
        private final ArrayList<TextView> nameViews = new ArrayList<>(3);
        private final ArrayList<TextView> descViews = new ArrayList<>(3);
        private final ArrayList<View> followLayouts = new ArrayList<>(3);
        private final ArrayList<TextView> followTexts = new ArrayList<>(3);
        private final ArrayList<ImageView> followImages = new ArrayList<>(3);
        private final ArrayList<Boolean> followStates = new ArrayList<>(3);
        private RecommendationListener listener;

        public RecommendationViewHolder(View itemView, RecommendationListener listener) {
            super(itemView);
            this.listener = listener;

            container = (LinearLayout) itemView.findViewById(R.id.recommendation_container);
            itemView.findViewById(R.id.recommendation_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (RecommendationViewHolder.this.listener != null) {
                        RecommendationViewHolder.this.listener.onReloadClicked(position);
                    }
                }
            });

            // All three built-in cards are registered in the same order so that userCards.indexOf
            // and followLayouts.indexOf give the same index for one user.
            View user0 = itemView.findViewById(R.id.recommendation_user_0);
            userCards.add(user0);
            avatars.add((BaseSimpleDraweeView) user0.findViewById(R.id.following_item_avatar));
            vipTags.add((ImageView) user0.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) user0.findViewById(R.id.following_item_name));
            descViews.add((TextView) user0.findViewById(R.id.following_item_user_desc));
            View follow0 = user0.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(follow0);
            followImages.add((ImageView) follow0.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTexts.add((TextView) follow0.findViewById(R.id.following_item_follow_text));

            View user1 = itemView.findViewById(R.id.recommendation_user_1);
            userCards.add(user1);
            avatars.add((BaseSimpleDraweeView) user1.findViewById(R.id.following_item_avatar));
            vipTags.add((ImageView) user1.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) user1.findViewById(R.id.following_item_name));
            descViews.add((TextView) user1.findViewById(R.id.following_item_user_desc));
            View follow1 = user1.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(follow1);
            followImages.add((ImageView) follow1.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTexts.add((TextView) follow1.findViewById(R.id.following_item_follow_text));

            View user2 = itemView.findViewById(R.id.recommendation_user_2);
            userCards.add(user2);
            avatars.add((BaseSimpleDraweeView) user2.findViewById(R.id.following_item_avatar));
            vipTags.add((ImageView) user2.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) user2.findViewById(R.id.following_item_name));
            descViews.add((TextView) user2.findViewById(R.id.following_item_user_desc));
            View follow2 = user2.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(follow2);
            followImages.add((ImageView) follow2.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTexts.add((TextView) follow2.findViewById(R.id.following_item_follow_text));

            for (View userCard : userCards) {
                userCard.setOnClickListener(cardClickListener);
            }

            for (View followLayout : followLayouts) {
                followLayout.setOnClickListener(followClickListener);
            }

            itemView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (RecommendationViewHolder.this.listener != null) {
                        RecommendationViewHolder.this.listener.onSearchClicked();
                    }
                }
            });
        }

        /**
         * One shared listener serves every card. The card is identified by its place in userCards,
         * which also covers cards added later in bind.
         */
        private View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RecommendationViewHolder.this.listener != null) {
                    RecommendationViewHolder.this.listener.onUserProfileClicked(
                            position, userCards.indexOf(view)
                    );
                }
            }
        };

        private View.OnClickListener followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RecommendationViewHolder.this.listener != null) {
                    RecommendationViewHolder.this.listener.onFollowClicked(
                            position, followLayouts.indexOf(view)
                    );
                }
            }
        };

        /**
         * The first loop fills existing cards up to the item's user count. The second inflates and
         * wires one new card per extra user. The last hides any leftover cards. For example, 5
         * users on a fresh holder fill cards 0-2 and add 3-4, and a later item with 2 users on
         * that holder hides cards 2 to 4.
         */
        @Override
        public void bindFeedItem(FeedItemVO feedItem) {
            int size = feedItem.users.size();
            int i = 0;
            for (; i < size && i < userCards.size(); ++i) {
                userCards.get(i).setVisibility(View.VISIBLE);
                UserVO user = feedItem.users.get(i);

                ImageUtil.displayAvatar(user.avatar, avatars.get(i));
                vipTags.get(i).setVisibility(user.vip ? View.VISIBLE : View.GONE);
                nameViews.get(i).setText(user.name);
                TextView desc = descViews.get(i);
                desc.setText("");
                // Builds the summary from the journal and impression counts. A zero count is left
                // out, the comma appears only when both are positive, and with both at zero the
                // text stays empty.
                if (user.journals > 0) {
                    desc.setText(user.journals + "个行程");
                }
                if (user.poi_comments > 0) {
                    if (user.journals > 0) {
                        desc.append(", ");
                    }
                    desc.append(user.poi_comments + "个印象");
                }
                updateFollowState(i, user.followed);
            }
            for (; i < size; ++i) {
                View itemView = LayoutInflater.from(ChufabaApplication.getContext())
                        .inflate(R.layout.user_list_item_layout, container, false);
                // A new card is added to every parallel list in the same order as in the
                // constructor, keeping the indexes aligned before the user is bound at index i.
                userCards.add(itemView);
                container.addView(itemView);
                itemView.setOnClickListener(cardClickListener);
                avatars.add((BaseSimpleDraweeView) itemView.findViewById(R.id.following_item_avatar));
                vipTags.add((ImageView) itemView.findViewById(R.id.user_list_item_vip_tag));
                nameViews.add((TextView) itemView.findViewById(R.id.following_item_name));
                descViews.add((TextView) itemView.findViewById(R.id.following_item_user_desc));
                View follow = itemView.findViewById(R.id.following_item_follow_layout);
                followLayouts.add(follow);
                followImages.add((ImageView) follow.findViewById(R.id.following_item_follow_image));
                followStates.add(false);
                followTexts.add((TextView) follow.findViewById(R.id.following_item_follow_text));

                follow.setOnClickListener(followClickListener);

                UserVO user = feedItem.users.get(i);
                ImageUtil.displayAvatar(user.avatar, avatars.get(i));
                vipTags.get(i).setVisibility(user.vip ? View.VISIBLE : View.GONE);
                nameViews.get(i).setText(user.name);
                TextView desc = descViews.get(i);
                desc.setText("");
                if (user.journals > 0) {
                    desc.setText(user.journals + "个行程");
                }
                if (user.poi_comments > 0) {
                    if (user.journals > 0) {
                        desc.append(", ");
                    }
                    desc.append(user.poi_comments + "个印象");
                }
                updateFollowState(i, user.followed);
            }
            for (; i < userCards.size(); ++i) {
                userCards.get(i).setVisibility(View.GONE);
            }
        }

        /**
         * Records the flag and repaints the button as followed (solid green, white text) or not
         * followed (green border). An index outside the stored states is ignored.
         */
        private void updateFollowState(int index, boolean followed) {
            if (!CommonUtils.isIndexOutOfBounds(index, followStates)) {
                followStates.set(index, followed);
                if (followed) {
                    followLayouts.get(index).setBackgroundResource(R.drawable.shape_green_solid);
                    TextView followText = followTexts.get(index);
                    followText.setTextColor(DisplayUtil.getCachedColor(
                            followText.getResources(), R.color.common_white));
                    followText.setText("已关注");
                    followImages.get(index).setImageResource(R.drawable.followed);
                } else {
                    followLayouts.get(index).setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    TextView followText = followTexts.get(index);
                    followText.setTextColor(DisplayUtil.getCachedColor(
                            followText.getResources(), R.color.common_green));
                    followText.setText("关注");
                    followImages.get(index).setImageResource(R.drawable.follow);
                }
            }
        }

        /**
         * Nothing needs to be released for recommendation cards.
         */
        @Override
        public void recycle() {
        }

        /**
         * position is the card's index in feedItems, and index is the user's place within that
         * item's users list.
         */
        interface RecommendationListener {
            void onSearchClicked();

            void onReloadClicked(int position);

            void onFollowClicked(int position, int index);

            void onUserProfileClicked(int position, int index);
        }
    }

    /**
     * Cancels the current feed request and every tracked reload and cancel-repost request when the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        ApiBase.cancel(feedRequest);
        for (RequestHandle request : feedRequests) {
            ApiBase.cancel(request);
        }
        for (RequestHandle request : repostRequests) {
            ApiBase.cancel(request);
        }
        super.onDestroy();
    }
}
