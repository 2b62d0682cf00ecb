/*
 * Shows a scrolling, paged feed for one topic, loaded through ChufabaApi.getTopic, with two kinds
 * of row: comment cards drawn by PcViewHolder and recommended-user cards drawn by
 * RecommendationViewHolder. feedItems is the single model list shared by the adapter,
 * pcItemListener, recommendationListener and the sync code; holders report clicks only as an
 * adapter index, and the listeners look that index up in feedItems. Like changes come back as a
 * local broadcast that feedReceiver hands to updatePcLikeState. Follow changes come back as a
 * FRIEND_LIST_CHANGED event that friendListHandler hands to updateFollowState, so every item
 * holding the same comment or user is kept in step. The receiver and the handler are registered in
 * onCreateView and removed in onDestroyView, while pending requests are cancelled in onDestroy.
 * The loading flag keeps at most one page request running at a time.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.common.view.viewpager.PictureViewPager;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedItemVO;
import com.jalrarex.chufaba.model.VO.topic.TopicDetailListVO;
import com.jalrarex.chufaba.model.enumType.FeedSubType;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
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
import java.util.List;

/**
 * Create instances through newInstance so that onCreate finds the type and topic arguments;
 * without them feedType stays 0 and topicName stays null when the first page is requested.
 */
public class FeedDataFragment extends BaseFragment {

    private static final String TAG = FeedDataFragment.class.getSimpleName();

    /**
     * Read from the "type" argument; loadFeeds compares it with 102 to choose the boolean flag
     * passed to getTopic, and it is handed to each PcViewHolder.
     */
    private int feedType;
    private String topicName;
    private BaseRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Final, so the adapter and listeners always see the same list object; reloads clear and
     * refill it rather than replacing it. The capacity of 60 only presizes the backing array.
     */
    private final List<FeedItemVO> feedItems = new ArrayList<>(60);
    /**
     * Set before a page request starts and reset only in onLoadSuccess or onLoadFailed; while
     * true, loadFeeds returns without doing anything.
     */
    private boolean loading = false;
    /**
     * Holds only the most recent page request, which onDestroy cancels; earlier page handles are
     * overwritten.
     */
    private RequestHandle requestHandle;
    /**
     * Called after every load outcome, success or failure, so an owner can update its own views
     * such as a refresh indicator.
     */
    private OnDataChangedListener dataChangedListener;
    /**
     * Positions map directly onto feedItems indexes; any change to feedItems must be followed by
     * the matching notify call so the RecyclerView does not bind a stale index.
     */
    private RecyclerView.Adapter<FeedViewHolder> adapter = new RecyclerView.Adapter<FeedViewHolder>() {

        @Override
        public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFeedViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(FeedViewHolder holder, int position) {
            bindFeedViewHolder(holder, position);
        }

        @Override
        public void onViewRecycled(FeedViewHolder holder) {
            recycleFeedViewHolder(holder);
        }

        public FeedViewHolder createFeedViewHolder(ViewGroup parent, int viewType) {
            // View type 1 comes from getItemViewType for POI_COMMENT items; every other value gets
            // a recommendation card.
            if (viewType == 1) {
                return new PcViewHolder(
                        LayoutInflater.from(getActivity()).inflate(R.layout.feed_pc_item, parent, false),
                        pcItemListener, feedType);
            } else {
                return new RecommendationViewHolder(
                        LayoutInflater.from(getActivity()).inflate(R.layout.feed_recommendation_item, parent, false),
                        recommendationListener);
            }
        }

        public void bindFeedViewHolder(FeedViewHolder holder, int position) {
            // bind stores the position in the holder before drawing, so the holder's click
            // listeners report the index of the item currently shown.
            holder.bind(position, feedItems.get(position));
        }

        public void recycleFeedViewHolder(FeedViewHolder holder) {
            // The holder releases its own content first (the comment holder empties its picture
            // pager), then the base adapter handling runs.
            holder.recycle();
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemViewType(int position) {
            FeedItemVO vo = feedItems.get(position);
            // Example: an item whose type equals ResourceType.POI_COMMENT.value() maps to 1 and is
            // drawn by PcViewHolder; a ResourceType.USER item maps to 2.
            return vo.type == ResourceType.POI_COMMENT.value() ? 1 : 2;
        }

        @Override
        public int getItemCount() {
            return feedItems.size();
        }
    };
    /**
     * Each callback receives the holder's stored position, reads feedItems at that index, and does
     * nothing when the sub-object it needs is null.
     */
    private PcViewHolder.PcItemListener pcItemListener = new PcViewHolder.PcItemListener() {

        @Override
        public void onUserClick(int position) {
            // vo.user is the actor shown in the like or repost header. Its profile opens here,
            // while onAvatarClick opens the comment author's profile through poiCommentVO.user_id.
            FeedItemVO vo = feedItems.get(position);
            if (vo.user != null) {
                startActivity(new Intent(getActivity(), ProfileActivity.class)
                        .putExtra(ProfileActivity.EXTRA_UID, vo.user.id));
            }
        }

        @Override
        public void onAvatarClick(int position) {
            FeedItemVO vo = feedItems.get(position);
            if (vo.poiCommentVO != null) {
                startActivity(new Intent(getActivity(), ProfileActivity.class)
                        .putExtra(ProfileActivity.EXTRA_UID, vo.poiCommentVO.user_id));
            }
        }

        @Override
        public void onContentClick(int position) {
            FeedItemVO vo = feedItems.get(position);
            if (vo.poiCommentVO != null) {
                // The comment object itself travels as the extra under PcCommentActivity's key,
                // even though the detail screen opened is ImpressionDetailActivity.
                startActivity(new Intent(getActivity(), ImpressionDetailActivity.class)
                        .putExtra(PcCommentActivity.EXTRA_COMMENT, vo.poiCommentVO));
            }
        }

        @Override
        public void onLikeClick(final int position) {
            // A signed-out user gets only the login dialog, with no data and no callback, so the
            // like is not sent after logging in.
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, null);
            } else {
                FeedItemVO vo = feedItems.get(position);
                if (vo.poiCommentVO != null) {
                    // The current liked flag chooses between unlike and like. The model is not
                    // changed here; it changes only when the success broadcast comes back through
                    // feedReceiver.
                    if (vo.poiCommentVO.liked) {
                        // The comment uuid is passed as the callback tag, so the success handler
                        // names the right comment even if feedItems has been reloaded in the
                        // meantime.
                        PoiCommentApi.unlikePoiComment(getActivity(), vo.poiCommentVO.uuid, ChufabaApplication.getCurrentUser().auth_token,
                                new TaggedResultCallback<Integer, String>(vo.poiCommentVO.uuid) {

                                    // A failed request leaves the model and the row unchanged.
                                    @Override
                                    public void onTaggedFailure(String tag, int statusCode, Throwable e) {

                                    }

                                    @Override
                                    public void onTaggedSuccess(String tag, int statusCode, Integer data) {
                                        // Broadcasting instead of editing the row directly updates
                                        // every receiver registered for this action, including
                                        // this fragment through feedReceiver. The extras are
                                        // pc_uuid, like = false and count = the Integer the server
                                        // returned.
                                        LocalBroadcastManager.getInstance(getActivity())
                                                .sendBroadcast(new Intent(BroadcastActions.pcLikeChangedAction)
                                                                .putExtra("pc_uuid", tag)
                                                                .putExtra("like", false)
                                                                .putExtra("count", data));
                                    }
                                });
                    } else {
                        PoiCommentApi.likePoiComment(getActivity(), vo.poiCommentVO.uuid, ChufabaApplication.getCurrentUser().auth_token,
                                new TaggedResultCallback<Integer, String>(vo.poiCommentVO.uuid) {

                                    @Override
                                    public void onTaggedFailure(String tag, int statusCode, Throwable e) {

                                    }

                                    @Override
                                    public void onTaggedSuccess(String tag, int statusCode, Integer data) {
                                        // Same broadcast as the unlike path, with like = true and
                                        // the new count from the server.
                                        LocalBroadcastManager.getInstance(getActivity())
                                                .sendBroadcast(new Intent(BroadcastActions.pcLikeChangedAction)
                                                        .putExtra("pc_uuid", tag)
                                                        .putExtra("like", true)
                                                        .putExtra("count", data));
                                    }
                                });
                    }
                }
            }
        }

        @Override
        public void onCommentClick(int position) {
            FeedItemVO vo = feedItems.get(position);
            if (vo.poiCommentVO != null) {
                // Same screen as onContentClick, with EXTRA_ADD_COMMENT set to true as well.
                startActivity(new Intent(getActivity(), ImpressionDetailActivity.class)
                        .putExtra(PcCommentActivity.EXTRA_COMMENT, vo.poiCommentVO)
                        .putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, true));
            }
        }

        @Override
        public void onShareClick(int position) {

        }

        @Override
        public void onMoreClick(int position) {

        }

        @Override
        public void onJournalClick(int position) {
            FeedItemVO vo = feedItems.get(position);
            // Only a comment with a non-blank journalUrl opens the journal screen; the URL goes in
            // the "journal_url" extra.
            if (vo.poiCommentVO != null && !StringUtils2.isBlank(vo.poiCommentVO.journalUrl)) {
                startActivity(new Intent(getActivity(), JournalDetailActivity.class)
                        .putExtra("journal_url", vo.poiCommentVO.journalUrl));
            }
        }
    };
    /**
     * Handles from every recommendation reload; the list only grows, and onDestroy cancels each
     * entry.
     */
    private final ArrayList<RequestHandle> recommendRequests = new ArrayList<>();
    /**
     * Handles from every follow or unfollow request; the list only grows, and onDestroy cancels
     * each entry.
     */
    private final ArrayList<RequestHandle> followRequests = new ArrayList<>();
    /**
     * Receives the feed item index together with the index of the user card inside that item, both
     * taken from the clicked view's position in the holder's lists.
     */
    private RecommendationViewHolder.RecommendationListener recommendationListener
            = new RecommendationViewHolder.RecommendationListener() {

        @Override
        public void onFollowClick(final int position, final int subPosition) {
            // Logged at error level under TAG for every follow click.
            LogUtils.error(TAG, "changeFollowState: " + position + ", " + subPosition);
            if (ChufabaApplication.getCurrentUser() == null) {
                // The pair {position, subPosition} is the dialog's data object. It comes back in
                // success, so after login the follow targets the card that was clicked.
                LoginDialog.createWithCallback(getActivity(), new int[]{position, subPosition}, new LoginDialog.LoginCallback() {
                    @Override
                    public void start(Object object) {

                    }

                    @Override
                    public void success(Object object) {
                        // On this path the request is always a follow, never an unfollow, and its
                        // success also reloads the feed from the first page.
                        int[] data = (int[]) object;
                        FeedItemVO vo = feedItems.get(data[0]);
                        if (!CommonUtils.isIndexOutOfBounds(data[1], vo.users)) {
                            UserVO user = vo.users.get(data[1]);
                            followRequests.add(UserApi.followUser(getActivity(), user.id, ChufabaApplication.getCurrentUser().auth_token,
                                    new TaggedResultCallback<String, UserVO>(user) {

                                        @Override
                                        public void onTaggedFailure(UserVO tag, int statusCode, Throwable e) {

                                        }

                                        @Override
                                        public void onTaggedSuccess(UserVO tag, int statusCode, String data) {
                                            // The tag is the same UserVO stored in vo.users, so
                                            // flipping it changes the model in place. The event
                                            // then lets friendListHandler copy the state to every
                                            // item listing this user id and redraw the visible
                                            // buttons.
                                            tag.followed = !tag.followed;
                                            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, tag);
                                            loadFeeds(0);
                                        }
                                    }));
                        }
                    }

                    @Override
                    public void cancel(Object object) {

                    }
                });
            } else {
                FeedItemVO vo = feedItems.get(position);
                // isIndexOutOfBounds also catches a -1 from indexOf, so a click that cannot be
                // matched to a user does nothing.
                if (!CommonUtils.isIndexOutOfBounds(subPosition, vo.users)) {
                    final UserVO user = vo.users.get(subPosition);
                    TaggedResultCallback<String, UserVO> followCallback = new TaggedResultCallback<String, UserVO>(user) {

                        @Override
                        public void onTaggedFailure(UserVO tag, int statusCode, Throwable e) {

                        }

                        @Override
                        public void onTaggedSuccess(UserVO tag, int statusCode, String data) {
                            // Unlike the post-login path, success here only syncs the follow state
                            // through the event and does not reload the feed.
                            tag.followed = !tag.followed;
                            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, tag);
                        }
                    };
                    // user.followed decides whether this is an unfollow or a follow. Both requests
                    // share followCallback, and the handle is kept so onDestroy can cancel it.
                    followRequests.add(user.followed
                            ? UserApi.unfollowUser(getActivity(), user.id, ChufabaApplication.getCurrentUser().auth_token, followCallback)
                            : UserApi.followUser(getActivity(), user.id, ChufabaApplication.getCurrentUser().auth_token, followCallback));
                }
            }
        }

        @Override
        public void onUserClick(int position, int subPosition) {
            // Logged at error level under TAG for every user card click.
            LogUtils.error(TAG, "checkUserProfile: " + position + ", " + subPosition);
            FeedItemVO vo = feedItems.get(position);
            if (!CommonUtils.isIndexOutOfBounds(subPosition, vo.users)) {
                startActivity(new Intent(getActivity(), ProfileActivity.class)
                        .putExtra(ProfileActivity.EXTRA_UID, vo.users.get(subPosition).id));
            }
        }

        @Override
        public void onReloadClick(final int position) {
            // Signed-out users request recommendations with a null token.
            RequestHandle requestHandle = ChufabaApi.getRecommendedUsers(getActivity(),
                    ChufabaApplication.getCurrentUser() == null ? null : ChufabaApplication.getCurrentUser().auth_token,
                    new TaggedResultCallback<List<UserVO>, Integer>(position) {

                        @Override
                        public void onTaggedFailure(Integer tag, int statusCode, Throwable e) {

                        }

                        @Override
                        public void onTaggedSuccess(Integer tag, int statusCode, List<UserVO> data) {
                            if (CommonUtils.isIndexOutOfBounds(tag, feedItems)) {
                                return;
                            }
                            FeedItemVO vo = feedItems.get(tag);
                            // The users are replaced only for a non-empty result, and only if the
                            // item at that index is still a USER item; otherwise the reply is
                            // dropped.
                            if (!CommonUtils.isCollectionEmpty(data)
                                    && vo.type == ResourceType.USER.value()) {
                                vo.users.clear();
                                vo.users.addAll(data);
                                // Rebinding the row lets bindItem inflate extra cards when the new
                                // list is longer than the cards that already exist.
                                adapter.notifyItemChanged(tag);
                            }
                        }
                    });
            recommendRequests.add(requestHandle);
        }

        @Override
        public void onSearchClick() {
            // The invite screen requires a signed-in user. When signed out, it opens only from the
            // login dialog's success callback.
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getActivity(), null, new LoginDialog.LoginCallback() {
                    @Override
                    public void start(Object object) {

                    }

                    @Override
                    public void success(Object object) {
                        startActivity(new Intent(getActivity(), InviteFriendActivity.class));
                    }

                    @Override
                    public void cancel(Object object) {

                    }
                });
            } else {
                startActivity(new Intent(getActivity(), InviteFriendActivity.class));
            }
        }
    };
    /**
     * Walks every USER item and matches users by id. Each match gets the event's followed value
     * copied into its model and has its button redrawn if the row is laid out.
     */
    private EventHandler friendListHandler = new EventHandler(MainContext.MainEvent.FRIEND_LIST_CHANGED, "") {

        @Override
        public void handle(Object... data) {
            UserVO user = (UserVO) data[0];
            if (user != null) {
                // Both counters start at -1 and are incremented before use, so each equals the
                // index of the current element; for example, the third feed item gives
                // itemPosition 2.
                int itemPosition = -1;
                for (FeedItemVO vo : feedItems) {
                    itemPosition++;
                    if (vo.type == ResourceType.USER.value()) {
                        int subItemPosition = -1;
                        for (UserVO userVO : vo.users) {
                            subItemPosition++;
                            // The same user can appear in several recommendation items or cards,
                            // and every match is updated, not only the first.
                            if (userVO.id == user.id) {
                                userVO.followed = user.followed;
                                updateFollowState(itemPosition, subItemPosition, user.followed);
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Reads pc_uuid, like (default false) and count (default 0), the extras sent by the like and
     * unlike callbacks.
     */
    private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.pcLikeChangedAction.equals(action)) {
                String uuid = intent.getStringExtra("pc_uuid");
                boolean liked = intent.getBooleanExtra("like", false);
                int likeCount = intent.getIntExtra("count", 0);
                updatePcLikeState(uuid, liked, likeCount);
            }
        }
    };

    /**
     * The arguments bundle survives fragment re-creation, which is why onCreate reads type and
     * topic from it rather than from fields.
     */
    public static FeedDataFragment newInstance(int type, String topicName) {
        Bundle bundle = new Bundle();
        bundle.putString("topic_name", topicName);
        bundle.putInt("type", type);
        FeedDataFragment fragment = new FeedDataFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are copied into fields before super.onCreate; with no arguments, feedType
        // keeps 0 and topicName keeps null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            feedType = bundle.getInt("type");
            topicName = bundle.getString("topic_name");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here; the fragment machinery
        // attaches the returned view.
        View view = View.inflate(getActivity(), R.layout.feed_tab_data_fragment, null);
        bindViews(view);
        // The first page is loaded only when feedItems is empty. If the view is rebuilt while this
        // instance and its list survive, the rows are shown again without a request.
        if (CommonUtils.isCollectionEmpty(feedItems)) {
            // Posting delays the load until the view's message queue runs, after bindViews has set
            // recyclerView, which the load callbacks use.
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadFeeds(0);
                }
            });
        }
        // Each registration here is paired with a removal in onDestroyView, so repeated view
        // creation does not add duplicate handlers or receivers.
        MainContext.mainEventController.addHandler(friendListHandler);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedReceiver, new IntentFilter(BroadcastActions.pcLikeChangedAction));
        return view;
    }

    @Override
    public void onDestroyView() {
        MainContext.mainEventController.removeHandler(friendListHandler);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);
        super.onDestroyView();
    }

    private void bindViews(View view) {
        // The inner scrolling view in this layout must be a BaseRecyclerView; it provides the
        // load-more hooks used below.
        recyclerView = (BaseRecyclerView) view.findViewById(R.id.id_stickynavlayout_innerscrollview);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreEnabled(true);
        // Reaching the end of the list requests the next page with type -1, which appends rather
        // than replaces.
        recyclerView.setLoadMoreCallback(new BaseRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadFeeds(-1);
            }
        });
    }

    /**
     * Reloads from the first page; the call is ignored while another load is running.
     */
    public void refresh() {
        loadFeeds(0);
    }

    // type 0 reloads the list, -1 appends the page after the last loaded comment
    private void loadFeeds(final int type) {
        // A call made while a request is in flight is dropped, not queued.
        if (!loading) {
            loading = true;
            String lastTime = null;
            // For load-more, scans backward for the last item that has a comment and uses its
            // created_at as the page cursor, skipping recommendation items. Example: with [comment
            // A, comment B, users] the cursor is B's created_at; with no comment items the cursor
            // stays null, the same as a first-page request.
            if (type == -1) {
                for (int i = feedItems.size() - 1; i >= 0 && lastTime == null; i--) {
                    FeedItemVO vo = feedItems.get(i);
                    if (vo != null && vo.poiCommentVO != null)
                        lastTime = vo.poiCommentVO.created_at;
                }
            }
            // The flag is true only when feedType equals 102; lastTime is null for a reload.
            requestHandle = ChufabaApi.getTopic(getActivity(), topicName, feedType == 102, lastTime, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object data) {
                    onTopicLoaded(statusCode, (TopicDetailListVO) data);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    // type is passed through so the failure handler knows whether a load-more
                    // indicator is showing and must be stopped.
                    FeedDataFragment.this.onLoadFailed(type);
                }

                public void onTopicLoaded(int statusCode, TopicDetailListVO detailVO) {
                    // A null body is treated the same as a failed request.
                    if (detailVO != null) {
                        FeedDataFragment.this.onLoadSuccess(type, detailVO.mFeedList);
                    } else {
                        FeedDataFragment.this.onLoadFailed(type);
                    }
                }
            });
        }
    }

    /**
     * On failure the current list is kept as it is; only a load-more attempt turns off the
     * load-more indicator, and the listener is still notified.
     */
    private void onLoadFailed(int type) {
        loading = false;
        if (type == -1) {
            recyclerView.setLoadingMore(false);
        }
        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged();
        }
    }

    /**
     * type 0 or 1 replaces the list and -1 appends to it. An empty result never clears existing
     * items: a reload only redraws, and a load-more adds nothing.
     */
    private void onLoadSuccess(int type, List<FeedItemVO> items) {
        loading = false;
        recyclerView.setLoadingMore(false);
        if (CommonUtils.isCollectionEmpty(items)) {
            if (type == 0) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (type == 0 || type == 1) {
                feedItems.clear();
                feedItems.addAll(items);
                adapter.notifyDataSetChanged();
            } else if (type == -1) {
                // The size is taken before addAll so the inserted range starts at the old end.
                // Example: 20 items plus a page of 10 gives notifyItemRangeInserted(20, 10).
                int start = feedItems.size();
                feedItems.addAll(items);
                adapter.notifyItemRangeInserted(start, items.size());
            }
        }
        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged();
        }
    }

    /**
     * An empty uuid is ignored. Every item holding this comment gets its liked flag and like
     * count set. Only a holder that is currently laid out is redrawn here; other rows pick them
     * up from the model when they are next bound.
     */
    private void updatePcLikeState(String uuid, boolean liked, int likeCount) {
        if (!TextUtils.isEmpty(uuid)) {
            int length = feedItems.size();
            for (int i = 0; i < length; i++) {
                FeedItemVO vo = feedItems.get(i);
                if (vo.poiCommentVO != null && uuid.equals(vo.poiCommentVO.uuid)) {
                    vo.poiCommentVO.liked = liked;
                    vo.poiCommentVO.likes = likeCount;
                    // Returns null for rows that are not currently laid out, and those rows are
                    // skipped here.
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForPosition(i);
                    if (holder != null && holder instanceof PcViewHolder) {
                        PcViewHolder pcHolder = (PcViewHolder) holder;
                        // A positive count is shown as a number; zero or less shows the fixed text
                        // label.
                        if (likeCount > 0) {
                            pcHolder.likeTextView.setText(likeCount + "");
                        } else {
                            pcHolder.likeTextView.setText("赞");
                        }
                        if (liked) {
                            CommonUtils.setDrawableLeft(getActivity(), pcHolder.likeTextView, R.drawable.impression_usefull_checked);
                            // The liked branch clears mHasCanceledUserAction in the model, hides
                            // the tip and shows the action time; the unliked branch sets the flag
                            // and shows the tip instead of the time.
                            vo.mHasCanceledUserAction = false;
                            pcHolder.actionTipView.setVisibility(View.GONE);
                            pcHolder.actionTipView.setOnClickListener(null);
                            pcHolder.actionTimeView.setVisibility(View.VISIBLE);
                            // vo.time is passed to Date as epoch milliseconds and formatted as a
                            // relative date.
                            pcHolder.actionTimeView.setText(StringUtils2.formatRelativeDate(new Date(vo.time)));
                        } else {
                            CommonUtils.setDrawableLeft(getActivity(), pcHolder.likeTextView, R.drawable.pc_card_unlike);
                            vo.mHasCanceledUserAction = true;
                            pcHolder.actionTipView.setVisibility(View.VISIBLE);
                            pcHolder.actionTipView.setText("已取消赞");
                            pcHolder.actionTipView.setOnClickListener(null);
                            pcHolder.actionTimeView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws one follow button of a visible recommendation row without touching the holder's
     * followStates. The model was already updated by friendListHandler, so a later rebind draws
     * the same state.
     */
    private void updateFollowState(int itemPosition, int subItemPosition, boolean follwed) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForPosition(itemPosition);
        if (holder != null && holder instanceof RecommendationViewHolder) {
            RecommendationViewHolder rvHolder = (RecommendationViewHolder) holder;
            // The bounds check uses followLayouts, which can hold more than three entries once
            // extra cards have been inflated.
            if (!CommonUtils.isIndexOutOfBounds(subItemPosition, rvHolder.followLayouts)) {
                if (follwed) {
                    rvHolder.followLayouts.get(subItemPosition).setBackgroundResource(R.drawable.shape_green_solid);
                    rvHolder.followTextViews.get(subItemPosition).setTextColor(getActivity().getResources().getColor(R.color.common_white));
                    rvHolder.followTextViews.get(subItemPosition).setText("已关注");
                    rvHolder.followImageViews.get(subItemPosition).setImageResource(R.drawable.followed);
                } else {
                    rvHolder.followLayouts.get(subItemPosition).setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    rvHolder.followTextViews.get(subItemPosition).setTextColor(getActivity().getResources().getColor(R.color.common_green));
                    rvHolder.followTextViews.get(subItemPosition).setText("关注");
                    rvHolder.followImageViews.get(subItemPosition).setImageResource(R.drawable.follow);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the last page request and every recorded recommendation and follow request, so
        // no callback runs against this fragment after it is gone.
        ApiBase.cancel(requestHandle);
        for (RequestHandle handle : recommendRequests) {
            ApiBase.cancel(handle);
        }
        for (RequestHandle handle : followRequests) {
            ApiBase.cancel(handle);
        }
        super.onDestroy();
    }

    /**
     * Holds a single listener; a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setOnDataChangedListener(OnDataChangedListener listener) {
        dataChangedListener = listener;
    }

    public interface OnDataChangedListener {

        public void onDataChanged();
    }

    /**
     * bind is final so the position is always stored before a subclass draws the item.
     */
    private static abstract class FeedViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read by the click listeners at click time, so it always reflects the index of the most
         * recent bind.
         */
        int position;

        public FeedViewHolder(View itemView) {
            super(itemView);
        }

        public final void bind(int position, FeedItemVO vo) {
            this.position = position;
            this.bindItem(vo);
        }

        public abstract void bindItem(FeedItemVO vo);

        public abstract void recycle();
    }

    /**
     * Starts with three cards from the layout and inflates more into container when an item has
     * more users. Cards are never removed, only hidden.
     */
    private static class RecommendationViewHolder extends FeedViewHolder {

        /**
         * All nine lists grow together, one entry per card, so index i in each list refers to the
         * same card; any new card must be added to every list.
         */
        private final ArrayList<View> cardViews = new ArrayList<>(3);
        private final ArrayList<BaseSimpleDraweeView> avatarViews = new ArrayList<>(3);
        private final ArrayList<ImageView> vipTagViews = new ArrayList<>(3);
        private final ArrayList<TextView> nameViews = new ArrayList<>(3);
        private final ArrayList<TextView> descViews = new ArrayList<>(3);
        private final ArrayList<View> followLayouts = new ArrayList<>(3);
        private final ArrayList<TextView> followTextViews = new ArrayList<>(3);
        private final ArrayList<ImageView> followImageViews = new ArrayList<>(3);
        /**
         * Records the follow state last drawn on each card; written only by updateFollowState.
         */
        private final ArrayList<Boolean> followStates = new ArrayList<>(3);

        private RecommendationListener listener;
        private LinearLayout container;
        /**
         * indexOf maps the clicked card view back to its user index in the bound item.
         */
        private View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClick(position, cardViews.indexOf(v));
                }
            }
        };
        private View.OnClickListener followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFollowClick(position, followLayouts.indexOf(v));
                }
            }
        };

        public RecommendationViewHolder(View itemView, RecommendationListener listener) {
            super(itemView);
            this.listener = listener;
            container = (LinearLayout) itemView.findViewById(R.id.recommendation_container);
            // The reload button reports this row's position so the fragment can replace this
            // item's users.
            itemView.findViewById(R.id.recommendation_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RecommendationViewHolder.this.listener != null) {
                        RecommendationViewHolder.this.listener.onReloadClick(position);
                    }
                }
            });
            // Each of the three built-in cards is located by its own id, then its children are
            // found inside that card, because every card reuses the same child ids.
            View cardView = itemView.findViewById(R.id.recommendation_user_0);
            cardViews.add(cardView);
            avatarViews.add((BaseSimpleDraweeView) cardView.findViewById(R.id.following_item_avatar));
            vipTagViews.add((ImageView) cardView.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) cardView.findViewById(R.id.following_item_name));
            descViews.add((TextView) cardView.findViewById(R.id.following_item_user_desc));
            View followLayout = cardView.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(followLayout);
            followImageViews.add((ImageView) followLayout.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTextViews.add((TextView) followLayout.findViewById(R.id.following_item_follow_text));

            cardView = itemView.findViewById(R.id.recommendation_user_1);
            cardViews.add(cardView);
            avatarViews.add((BaseSimpleDraweeView) cardView.findViewById(R.id.following_item_avatar));
            vipTagViews.add((ImageView) cardView.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) cardView.findViewById(R.id.following_item_name));
            descViews.add((TextView) cardView.findViewById(R.id.following_item_user_desc));
            followLayout = cardView.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(followLayout);
            followImageViews.add((ImageView) followLayout.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTextViews.add((TextView) followLayout.findViewById(R.id.following_item_follow_text));

            cardView = itemView.findViewById(R.id.recommendation_user_2);
            cardViews.add(cardView);
            avatarViews.add((BaseSimpleDraweeView) cardView.findViewById(R.id.following_item_avatar));
            vipTagViews.add((ImageView) cardView.findViewById(R.id.user_list_item_vip_tag));
            nameViews.add((TextView) cardView.findViewById(R.id.following_item_name));
            descViews.add((TextView) cardView.findViewById(R.id.following_item_user_desc));
            followLayout = cardView.findViewById(R.id.following_item_follow_layout);
            followLayouts.add(followLayout);
            followImageViews.add((ImageView) followLayout.findViewById(R.id.following_item_follow_image));
            followStates.add(false);
            followTextViews.add((TextView) followLayout.findViewById(R.id.following_item_follow_text));

            // Wires the three built-in cards; cards inflated later in bindItem wire their own
            // listeners.
            for (View vw : cardViews) {
                vw.setOnClickListener(cardClickListener);
            }
            for (View vw : followLayouts) {
                vw.setOnClickListener(followClickListener);
            }
            itemView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RecommendationViewHolder.this.listener != null) {
                        RecommendationViewHolder.this.listener.onSearchClick();
                    }
                }
            });
        }

        @Override
        public void bindItem(FeedItemVO vo) {
            // Works in three passes: fill existing cards, inflate cards for the remaining users,
            // and hide unused cards. Example: 5 users and 3 cards fills 0 to 2 and inflates cards
            // 3 and 4; a later bind with 2 users fills 0 and 1 and hides cards 2 to 4.
            int size = vo.users.size();
            int i = 0;
            for (; i < size && i < cardViews.size(); i++) {
                cardViews.get(i).setVisibility(View.VISIBLE);
                UserVO user = vo.users.get(i);
                ImageUtil.displayAvatar(user.avatar, avatarViews.get(i));
                vipTagViews.get(i).setVisibility(user.vip ? View.VISIBLE : View.GONE);
                nameViews.get(i).setText(user.name);
                TextView descView = descViews.get(i);
                // Cleared first so a reused card does not keep the previous user's text. Example:
                // journals 2 and poi_comments 5 gives "2个行程, 5个印象"; journals 0 and poi_comments 5
                // gives "5个印象".
                descView.setText("");
                if (user.journals > 0) {
                    descView.setText(user.journals + "个行程");
                }
                if (user.poi_comments > 0) {
                    if (user.journals > 0) {
                        descView.append(", ");
                    }
                    descView.append(user.poi_comments + "个印象");
                }
                updateFollowState(i, user.followed);
            }
            for (; i < size; i++) {
                // Inflated with the application context and attachToRoot false, then added to
                // container explicitly after its views have been recorded.
                View view = LayoutInflater.from(ChufabaApplication.getContext()).inflate(R.layout.user_list_item_layout, container, false);
                cardViews.add(view);
                view.setOnClickListener(cardClickListener);
                avatarViews.add((BaseSimpleDraweeView) view.findViewById(R.id.following_item_avatar));
                vipTagViews.add((ImageView) view.findViewById(R.id.user_list_item_vip_tag));
                nameViews.add((TextView) view.findViewById(R.id.following_item_name));
                descViews.add((TextView) view.findViewById(R.id.following_item_user_desc));
                View followLayout = view.findViewById(R.id.following_item_follow_layout);
                followLayouts.add(followLayout);
                followImageViews.add((ImageView) followLayout.findViewById(R.id.following_item_follow_image));
                followStates.add(false);
                followTextViews.add((TextView) followLayout.findViewById(R.id.following_item_follow_text));
                followLayout.setOnClickListener(followClickListener);
                container.addView(view);

                UserVO user = vo.users.get(i);
                ImageUtil.displayAvatar(user.avatar, avatarViews.get(i));
                vipTagViews.get(i).setVisibility(user.vip ? View.VISIBLE : View.GONE);
                nameViews.get(i).setText(user.name);
                TextView descView = descViews.get(i);
                descView.setText("");
                if (user.journals > 0) {
                    descView.setText(user.journals + "个行程");
                }
                if (user.poi_comments > 0) {
                    if (user.journals > 0) {
                        descView.append(", ");
                    }
                    descView.append(user.poi_comments + "个印象");
                }
                updateFollowState(i, user.followed);
            }
            for (; i < cardViews.size(); i++) {
                cardViews.get(i).setVisibility(View.GONE);
            }
        }

        @Override
        public void recycle() {

        }

        private void updateFollowState(int position, boolean followed) {
            // The bounds check uses followStates, which always has the same length as the other
            // card lists.
            if (!CommonUtils.isIndexOutOfBounds(position, followStates)) {
                followStates.set(position, followed);
                if (followed) {
                    followLayouts.get(position).setBackgroundResource(R.drawable.shape_green_solid);
                    TextView textView = followTextViews.get(position);
                    textView.setTextColor(DisplayUtil.getCachedColor(textView.getResources(), R.color.common_white));
                    textView.setText("已关注");
                    followImageViews.get(position).setImageResource(R.drawable.followed);
                } else {
                    followLayouts.get(position).setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    TextView textView = followTextViews.get(position);
                    textView.setTextColor(DisplayUtil.getCachedColor(textView.getResources(), R.color.common_green));
                    textView.setText("关注");
                    followImageViews.get(position).setImageResource(R.drawable.follow);
                }
            }
        }

        interface RecommendationListener {

            public void onUserClick(int itemIndex, int userIndex);

            public void onFollowClick(int itemIndex, int userIndex);

            public void onReloadClick(int itemIndex);

            public void onSearchClick();
        }
    }

    /**
     * Draws one comment item. Every tap area reports the stored position through itemListener, and
     * the fragment decides what to open.
     */
    private static class PcViewHolder extends FeedViewHolder {

        private int feedType;
        private PcItemListener itemListener;
        private View userInfoLayout;
        private TextView actionTipView;
        private TextView actionTimeView;
        private View userLayout;
        private TextView userNameView;
        private TextView userActionView;
        private BaseSimpleDraweeView avatarView;
        private View pcLayout;
        private TextView postUserNameView;
        private TextView userIntroView;
        private TextView publishedTimeView;
        private ImageView hotTagView;
        private PictureViewPager pictureViewPager;
        private RatingBar ratingBar;
        private TextView ratingLevelView;
        private TextView poiNameView;
        private TextView descView;
        private TopicListView topicListView;
        private TextView planNameView;
        private TextView likeTextView;
        private TextView commentTextView;
        private View.OnClickListener moreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onMoreClick(position);
                }
            }
        };

        /**
         * The avatar, the comment layout and the author name share one listener, so a tap on any
         * of them opens the author's profile.
         */
        public PcViewHolder(View itemView, PcItemListener listener, int feedType) {
            super(itemView);
            itemListener = listener;
            this.feedType = feedType;
            userInfoLayout = itemView.findViewById(R.id.user_info_layout);
            actionTimeView = (TextView) itemView.findViewById(R.id.user_action_time);
            actionTipView = (TextView) itemView.findViewById(R.id.action_tip);
            userLayout = itemView.findViewById(R.id.user_layout);
            userNameView = (TextView) itemView.findViewById(R.id.user_name_text);
            userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onUserClick(position);
                    }
                }
            });
            userActionView = (TextView) itemView.findViewById(R.id.user_action_text);
            avatarView = (BaseSimpleDraweeView) itemView.findViewById(R.id.post_user_avatar);
            pcLayout = itemView.findViewById(R.id.pc_layout);
            postUserNameView = (TextView) itemView.findViewById(R.id.post_user_name);
            View.OnClickListener onAvatarClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onAvatarClick(position);
                    }
                }
            };
            avatarView.setOnClickListener(onAvatarClickListener);
            pcLayout.setOnClickListener(onAvatarClickListener);
            postUserNameView.setOnClickListener(onAvatarClickListener);
            userIntroView = (TextView) itemView.findViewById(R.id.pc_user_selfintro);
            publishedTimeView = (TextView) itemView.findViewById(R.id.pc_published_time);
            hotTagView = (ImageView) itemView.findViewById(R.id.hot_tag);
            pictureViewPager = (PictureViewPager) itemView.findViewById(R.id.picture_view_pager);
            pictureViewPager.setOnItemClickListener(new PictureViewPager.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (itemListener != null) {
                        // Qualified with the holder class because the callback's own position
                        // parameter shadows the holder field.
                        itemListener.onContentClick(FeedDataFragment.PcViewHolder.this.position);
                    }
                }
            });
            ViewGroup.LayoutParams layoutParams = pictureViewPager.getLayoutParams();
            // Height = (screen width - 16dp) * 4 / 5 using integer division. Example: a 1080 px
            // screen with dpToPx(16) giving 48 yields 1032 * 4 / 5 = 825 px.
            layoutParams.height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16.0F)) * 4 / 5;
            pictureViewPager.setLayoutParams(layoutParams);
            itemView.findViewById(R.id.rating_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onContentClick(position);
                    }
                }
            });
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            ratingLevelView = (TextView) itemView.findViewById(R.id.rating_level_text);
            poiNameView = (TextView) itemView.findViewById(R.id.poi_name);
            descView = (TextView) itemView.findViewById(R.id.desc);
            descView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onContentClick(position);
                    }
                }
            });
            topicListView = (TopicListView) itemView.findViewById(R.id.pc_topics);
            planNameView = (TextView) itemView.findViewById(R.id.impression_my_item_plan_name);
            View.OnClickListener onLikeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onLikeClick(position);
                    }
                }
            };
            likeTextView = (TextView) itemView.findViewById(R.id.like_text);
            likeTextView.setOnClickListener(onLikeClickListener);
            View.OnClickListener onCommentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onCommentClick(position);
                    }
                }
            };
            commentTextView = (TextView) itemView.findViewById(R.id.comment_text);
            commentTextView.setOnClickListener(onCommentClickListener);
            View.OnClickListener onShareClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onShareClick(position);
                    }
                }
            };
            planNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onJournalClick(position);
                    }
                }
            });
        }

        @Override
        public void bindItem(FeedItemVO vo) {
            // The actor header appears only when the item has a user and its subtype is like or
            // repost; the label text depends on which of the two it is.
            if (vo.user != null
                    && (vo.subType == FeedSubType.SUB_TYPE_LIKE.value() || vo.subType == FeedSubType.SUB_TYPE_REPOST.value())) {
                userInfoLayout.setVisibility(View.VISIBLE);
                userNameView.setText(vo.user.name);
                userActionView.setText(vo.subType == FeedSubType.SUB_TYPE_LIKE.value() ? "赞了" : "转发了");
                // The action time and tip start hidden on each bind; updatePcLikeState shows one
                // of them when a like changes on a visible row.
                actionTimeView.setVisibility(View.GONE);
                actionTipView.setVisibility(View.GONE);
            } else {
                userInfoLayout.setVisibility(View.GONE);
            }
            // Expects a comment item with non-null poiCommentVO, which the view type mapping
            // provides, and parses updated_at with the pattern "yyyy-MM-dd HH:mm:ss".
            publishedTimeView.setText(StringUtils2.formatRelativeDate(CommonUtils.parseDate(vo.poiCommentVO.updated_at,
                    "yyyy-MM-dd HH:mm:ss")));
            ImageUtil.displayAvatar(vo.poiCommentVO.avatar, avatarView);
            postUserNameView.setText(vo.poiCommentVO.username);
            if (StringUtils2.isBlank(vo.poiCommentVO.userIntro)) {
                userIntroView.setVisibility(View.GONE);
            } else {
                userIntroView.setVisibility(View.VISIBLE);
                userIntroView.setText(vo.poiCommentVO.userIntro);
            }
            if (vo.poiCommentVO.hot) {
                hotTagView.setVisibility(View.VISIBLE);
            } else {
                hotTagView.setVisibility(View.GONE);
            }

            List<String> images = vo.poiCommentVO.getImages();
            if (CommonUtils.isCollectionEmpty(images)) {
                pictureViewPager.setVisibility(View.GONE);
                // Clearing the pager's data as well as hiding it keeps a reused holder from
                // keeping the previous item's photos.
                pictureViewPager.setData(null);
            } else {
                pictureViewPager.setVisibility(View.VISIBLE);
                pictureViewPager.loadPhotosAt(images, 0, false, false);
            }
            ratingBar.setRating(vo.poiCommentVO.rating);
            // A positive rating gets a label from CommonUtils.getRatingLabel; zero or less shows
            // the fixed text for no rating.
            if (vo.poiCommentVO.rating > 0) {
                ratingLevelView.setText("觉得" + CommonUtils.getRatingLabel(vo.poiCommentVO.rating));
            } else {
                ratingLevelView.setText("暂未评星");
            }
            poiNameView.setText(vo.poiCommentVO.poi_name);
            if (StringUtils2.isBlank(vo.poiCommentVO.desc)) {
                descView.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.VISIBLE);
                descView.setText(vo.poiCommentVO.desc);
            }

            if (!StringUtils2.isBlank(vo.poiCommentVO.topics)) {
                topicListView.setVisibility(View.VISIBLE);
                topicListView.setData(vo.poiCommentVO.topics);
            } else {
                topicListView.setVisibility(View.GONE);
            }

            // The liked flag chooses both the icon and the text color; the count text is set
            // separately below.
            if (vo.poiCommentVO.liked) {
                likeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_checked, 0, 0, 0);
                likeTextView.setTextColor(ChufabaApplication.getContext().getResources().getColor(R.color.common_green));
            } else {
                likeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_unchecked, 0, 0, 0);
                likeTextView.setTextColor(ChufabaApplication.getContext().getResources().getColor(R.color.common_gray));
            }
            if (vo.poiCommentVO.likes > 0) {
                likeTextView.setText(String.valueOf(vo.poiCommentVO.likes));
            } else {
                likeTextView.setText("");
            }
            if (vo.poiCommentVO.comments > 0) {
                commentTextView.setText(String.valueOf(vo.poiCommentVO.comments));
            } else {
                commentTextView.setText("");
            }
            // When the comment has a plan name, the published time text is emptied and the plan
            // name is shown instead.
            if (vo.poiCommentVO.plan_name != null && !StringUtils2.isBlank(vo.poiCommentVO.plan_name)) {
                publishedTimeView.setText("");
                planNameView.setText(vo.poiCommentVO.plan_name);
            } else {
                planNameView.setText("");
            }
        }

        @Override
        public void recycle() {
            // Empties the picture pager when the row is recycled, the same way a bind with no
            // images does.
            pictureViewPager.setData(null);
        }

        interface PcItemListener {

            public void onUserClick(int position);

            public void onAvatarClick(int position);

            public void onContentClick(int position);

            public void onLikeClick(int position);

            public void onCommentClick(int position);

            public void onShareClick(int position);

            public void onMoreClick(int position);

            public void onJournalClick(int position);
        }
    }
}
