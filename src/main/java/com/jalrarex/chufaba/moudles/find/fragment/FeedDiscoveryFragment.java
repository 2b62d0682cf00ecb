/*
 * Shows a swipe-refreshable, paged feed of discovery items in a recycler view whose header holds a
 * spacer and a topic header, and moves the home bottom bar and tab strip as the list scrolls.
 * loadFeeds drives paging: the refresh, swipe and load-more paths call it with a position type,
 * and the result either replaces or extends feedItems. A refresh also reloads the topic list and
 * the header. Building the header starts a location lookup, and the city it finds (cached for half
 * an hour) goes to a city-topic request that sets the header's hot city. Local broadcasts for
 * login state, comment likes and POI stars either reload the feed or patch items in place; they
 * are registered in onCreateView and unregistered in onDestroyView.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.common.view.widget.IndexObservableRecyclerView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.GeocodeApi;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.SerchTopicCity.SerchTopicCity;
import com.jalrarex.chufaba.model.SerchTopics.Topic;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedDiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedsDiscoveryVO;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.common.adapter.discovery.DiscoveryPoiCommentAdapter;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.home.fragment.InspirationFragment;
import com.jalrarex.chufaba.moudles.location.AddToPlanDialog;
import com.jalrarex.chufaba.moudles.topic.view.DiscoveryTopicHeaderView;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LocationUtil2;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.loopj.android.http.RequestHandle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the scroll callbacks so it can slide the bottom bar and tabs. The isLoading flag lets
 * a refresh start while a request is pending but drops a second page request.
 */
public class FeedDiscoveryFragment extends BaseFragment implements ObservableScrollViewCallbacks {
    private static final String TAG = FeedDiscoveryFragment.class.getSimpleName();
    private Activity mActivity;
    private SwipeRefreshLayout refreshLayout;
    private IndexObservableRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView errorTip;
    private DiscoveryPoiCommentAdapter adapter;
    private AddToPlanDialog locationPicker;
    private Location selectedLocation;
    private LinearLayout headerContainer;
    private Topic topic;
    private DiscoveryTopicHeaderView topicHeaderView;
    private RequestHandle requestHandle;
    /**
     * Topic list from the latest refresh only; it is cleared and refilled just before
     * setupTopicHeader pushes it to the header.
     */
    private final List<TopicVO> topics = new ArrayList<TopicVO>();
    /**
     * The adapter is built on this same list in initViews, so it is mutated in place and each
     * change is followed by a notify call rather than a new list.
     */
    private final List<FeedDiscoveryItemVO> feedItems = new ArrayList<FeedDiscoveryItemVO>();
    /**
     * Registered for the logout and login-sync actions; it reloads from the start so the feed
     * matches the new user state.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFeeds(0);
        }
    };
    /**
     * Each fix is reverse geocoded into a city through cityCallback, and the position is cached
     * under "location_". A null position only logs.
     */
    private MapLocationManager.LocationChangeCallBack locationCallback = new MapLocationManager.LocationChangeCallBack() {
        @Override
        public void onLocationChange(PositionVO position) {
            LogUtils.debug(TAG, "onLocationChange: " + position);

            if (position == null) {
                LogUtils.error(TAG, "onLocationChange: null PositionVO");
                return;
            } else {
                // The coordinates are narrowed to float for the geocode call, while the cached
                // PositionVO keeps the double values.
                GeocodeApi.decodeGeolocation(getActivity(), (float) position.latitude, (float) position.longitude, cityCallback);
                PositionVO vo = new PositionVO(position.latitude, position.longitude);
                ChufabaApplication.app.caches.put("location_", vo);

            }
        }

        @Override
        public void onLocateFail() {
            LogUtils.error(TAG, "onLocateFail");
        }
    };
    /**
     * Failures are ignored, so the header keeps whatever hot city it already had.
     */
    private ApiCallbacks.ResultCallback<String> cityCallback = new ApiCallbacks.ResultCallback() {
        @Override
        public void onSuccess(int statusCode, Object response) {
            handleCity(statusCode, (String) response);
        }

        @Override
        public void onFailure(int statusCode, Throwable e) {
        }

        // A blank city stops here. Otherwise the city and the current time are cached, and
        // requestCurrentLocation reads both to skip a new lookup for 30 minutes. If URL encoding
        // throws, the unencoded city is used in the query.
        public void handleCity(int statusCode, String city) {
            if (StringUtils2.isBlank(city)) {
                return;
            }
            LogUtils.warn(TAG, city);
            long time = System.currentTimeMillis();
            LogUtils.warn(TAG, "获取地理位置成功，城市：" + city + "   开始缓存，时间：" + time);
            ChufabaApplication.app.caches.put("cache_city", city);
            ChufabaApplication.app.caches.put("cache_city_time", time);
            try {
                city = URLEncoder.encode(city, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Class<SerchTopicCity> mapper = SerchTopicCity.class;
            final String url = String.format("https://api.travel.example/v2/search/city_topic?city=%s", city);
            // The task carries SerchTopicCity as its mapper, which is the type onSuccess casts the
            // response to.
            HttpTask task = new HttpTask(1000, "httpGet", mapper, taskListener, url);
            ChufabaApplication.app.addTask(task);
        }
    };
    private DiscoveryPoiCommentAdapter.CommentActionListener commentListener = new DiscoveryPoiCommentAdapter.CommentActionListener() {

        @Override
        public void onCommentClicked(int position) {
            // Guards against stale adapter positions; an index outside feedItems, or an item
            // without a poi, does nothing.
            if (position < 0 || position >= feedItems.size()) {
                return;
            }
            FeedDiscoveryItemVO item = feedItems.get(position);
            if (item == null || item.poi == null) {
                return;
            }
            // Kept in a field because onPlanSelected adds this location once the user chooses a
            // plan.
            selectedLocation = LocationUtil2.toLocation(item.poi);
            showPlanDialog(selectedLocation);
        }

        @Override
        public void onLoginRequired() {
            showLoginDialog(null);
        }
    };
    /**
     * Ignores a guest user or a non-positive plan id. Otherwise it adds the location stored by
     * onCommentClicked to the last day of the chosen plan.
     */
    private AddToPlanDialog.LocationPickListener locationPickListener = new AddToPlanDialog.LocationPickListener() {
        @Override
        public void onPlanSelected(int planId) {
            if (ChufabaApplication.getCurrentUser() == null || planId <= 0) {
                return;
            }
            locationPicker.dismiss();
            PlanService planService = new PlanService();
            planService.addLocationToLastDay(planId, selectedLocation, ChufabaApplication.getCurrentUser());
            ToastUtils.showMessage(getString(R.string.common_success_append_plan));
        }
    };
    /**
     * A swipe is always a full refresh, type 0.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadFeeds(0);
        }
    };
    /**
     * Set by loadFeeds and cleared only by showLoadError or updateFeedList, so every request path
     * must end in one of them.
     */
    private boolean isLoading = false;
    /**
     * Copies the liked flag and like count from the broadcast onto the matching comment; missing
     * extras become false and 0.
     */
    private BroadcastReceiver likeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.warn("mPcLikeChangedReceiver", "action:" + BroadcastActions.pcLikeChangedAction + " like:" + intent.getBooleanExtra("like", false));
            if (BroadcastActions.pcLikeChangedAction.equals(intent.getAction())) {
                updateCommentLike(intent.getStringExtra("pc_uuid"),
                        intent.getBooleanExtra("like", false),
                        intent.getIntExtra("count", 0));
            }

        }
    };
    /**
     * Adjusts the favourite count of the POI whose url matches the broadcast.
     */
    private BroadcastReceiver starReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.poiStarChangedAction.equals(intent.getAction())) {
                updateFavState(intent.getStringExtra("poi_url"), intent.getBooleanExtra("stared", false));
            }
        }
    };
    /**
     * Scroll bookkeeping for onScrollChanged. anchorScrollY and translationY hold the scroll
     * position and the bar offset (as a positive value) at the start of a gesture; lastScrollY
     * holds the previous position, which tells the direction.
     */
    int anchorScrollY = 0;
    float translationY = 0;
    int lastScrollY = 0;

    /**
     * Restores the topic so that, while the cached city is still fresh, requestCurrentLocation can
     * reuse it instead of locating again.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TOPIC")) {
                topic = savedInstanceState.getParcelable("TOPIC");
            }
        }
    }

    /**
     * The topic is saved only when one was found, so onCreate checks for the key before reading
     * it.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (topic != null) {
            outState.putParcelable("TOPIC", topic);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        // Inflated without a parent, so the root's layout params come from the layout file alone.
        View view = View.inflate(getActivity(), R.layout.feed_discovery_fragment, null);
        initViews(view);
        // feedItems is a field and outlives the view, so a recreated view with items already
        // loaded does not reload. The initial load is posted so it runs after onCreateView
        // returns.
        if (CommonUtils.isCollectionEmpty(feedItems)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadFeeds(0);
                }
            });
        }
        LogUtils.warn("regist reciver", BroadcastActions.pcLikeChangedAction);
        // A single filter covers both logout and login sync, because both reload the feed.
        IntentFilter filter = new IntentFilter(BroadcastActions.logoutAction);
        filter.addAction(BroadcastActions.loginSyncAction);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(likeReceiver, new IntentFilter(BroadcastActions.pcLikeChangedAction));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(starReceiver, new IntentFilter(BroadcastActions.poiStarChangedAction));
        return view;
    }

    /**
     * Keeps the activity as a fallback context for setupTopicHeader when getActivity() returns
     * null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }


    /**
     * Mirrors the three registrations in onCreateView, so each view lifetime registers and
     * unregisters each receiver once.
     */
    @Override
    public void onDestroyView() {
        LogUtils.warn("unregist reciver", BroadcastActions.pcLikeChangedAction);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(likeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(starReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    private void initViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        // The refresh spinner starts 10dp down and settles 184dp down, below the header area.
        refreshLayout.setProgressViewOffset(false, DisplayUtil.dpToPx(10.0F), DisplayUtil.dpToPx(184.0F));

        recyclerView = (IndexObservableRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setScrollViewCallbacks(this);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DiscoveryPoiCommentAdapter(getActivity(), feedItems);
        adapter.setActionListener(commentListener);

        // The spacer is one action bar tall, so the first row starts below the overlaid bar.
        View spacerView = new View(getActivity());
        spacerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDimension(R.dimen.abc_action_bar_default_height_material))));

        headerContainer = new LinearLayout(getActivity());
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.addView(spacerView);

        // The container sits at header index 0. setupTopicHeader later appends the topic header
        // under the spacer.
        recyclerView.addHeaderView(0, headerContainer);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreEnabled(true);
        // Reaching the end asks for older items, type -1.
        recyclerView.setLoadMoreCallback(new BaseRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadFeeds(-1);
            }
        });

        errorTip = (TextView) view.findViewById(R.id.error_tip);
    }

    /**
     * Reports an analytics event. It then scrolls the list by the offset the parent fragment
     * holds, the value applyTranslation last saved there.
     */
    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "public_feed");
        recyclerView.smoothScrollBy(0, (int) (((InspirationFragment) getParentFragment()).getScrollOffset()));
    }

    /**
     * Example: a city cached 10 minutes ago with a topic known only updates the header. The same
     * city cached 40 minutes ago (over 1,800,000 ms) starts a new lookup. A fresh city with no
     * topic, or no cached city at all, also starts a lookup.
     */
    private void requestCurrentLocation() {
        if (ChufabaApplication.app.caches.containsKey("cache_city")) {
            long cacheTime = (long) ChufabaApplication.app.caches.get("cache_city_time");
            if (System.currentTimeMillis() - cacheTime <= 1800 * 1000) {
                if (topic != null) {
                    // 已经获得了topic信息
                    topicHeaderView.setHotCity(topic);
                } else {
                    LogUtils.warn(TAG, "开始获取地理位置信息....");
                    ChufabaApplication.getMapLocationManager().requestLocationOnce(locationCallback);
                }
            } else {
                LogUtils.warn(TAG, "开始获取地理位置信息....");
                ChufabaApplication.getMapLocationManager().requestLocationOnce(locationCallback);
            }
        } else {
            LogUtils.warn(TAG, "开始获取地理位置信息....");
            ChufabaApplication.getMapLocationManager().requestLocationOnce(locationCallback);
        }
    }


    /**
     * Casts the response to SerchTopicCity before the null check, so the logged value may be
     * "null".
     */
    @Override
    public void onSuccess(BaseTask task, Object response) {
        SerchTopicCity serchTopicCity = (SerchTopicCity) response;
        LogUtils.warn(TAG, String.valueOf(serchTopicCity));
        // The header changes only when the city has a topic and the response marks it as existing;
        // otherwise the previous topic stays.
        if (response != null && serchTopicCity.getExists() && serchTopicCity.getTopic() != null) {
            topic = serchTopicCity.getTopic();
            topicHeaderView.setHotCity(topic);
        }
    }

    /**
     * The dialog is created once and reused. A signed-in user sees the plans of the main account,
     * and a guest sees plans for account 0.
     */
    private void showPlanDialog(Location selectedLocation) {
        if (selectedLocation == null) {
            return;
        }
        if (locationPicker == null) {
            locationPicker = new AddToPlanDialog(getActivity());
        }
        PlanService planService = new PlanService();
        List<Plan> plans;
        if (ChufabaApplication.getCurrentUser() != null) {
            plans = planService.getPlans(ChufabaApplication.getCurrentUser().main_account);
        } else {
            plans = planService.getPlans(0);
        }
        locationPicker.showWithPlans(locationPickListener, plans);
    }

    /**
     * The header view is created and added only once; later calls just push the new topics. The
     * context falls back from getActivity() to the attached activity to the application context.
     * Each call also triggers a location check.
     */
    private void setupTopicHeader() {
        if (topicHeaderView == null) {
            if (getActivity() != null) {
                topicHeaderView = new DiscoveryTopicHeaderView(getActivity());
            } else if (mActivity != null) {
                topicHeaderView = new DiscoveryTopicHeaderView(mActivity);
            } else {
                topicHeaderView = new DiscoveryTopicHeaderView(ChufabaApplication.getContext());
            }
            headerContainer.addView(topicHeaderView);
        }
        topicHeaderView.setData(topics);
        requestCurrentLocation();
    }

    // positionType: 0 refreshes, 1 loads from the first item's time, -1 loads more from the last item's time
    private void loadFeeds(final int positionType) {
        // A refresh (type 0) always proceeds, even while loading, but types 1 and -1 are dropped
        // while a request is pending. Example: with item times [500, ..., 120], type -1 sends 120,
        // type 1 sends 500, and type 0 or an empty list sends -1.
        if (isLoading && positionType != 0) {
            return;
        }
        isLoading = true;
        long timestamp = -1;
        if (positionType == 1) {
            if (feedItems.size() > 0) {
                timestamp = feedItems.get(0).time;
            }
        } else if (positionType == -1) {
            if (feedItems.size() > 0) {
                timestamp = feedItems.get(feedItems.size() - 1).time;
            }
        }
        // Updates the spinner before the request so a fast response cannot be overwritten by it.
        showLoading(positionType);
        // Only the latest handle is kept; onDestroy cancels that one.
        requestHandle = ChufabaApi.getDiscoveryFeeds(getActivity(), positionType, timestamp, new ApiCallbacks.ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                handleFeedsResult(statusCode, (FeedsDiscoveryVO) response);
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
                showLoadError(positionType);
            }

            // A null result counts as an error. Only a refresh replaces the topics and rebuilds
            // the header, and it does so before the feed list changes.
            public void handleFeedsResult(int statusCode, FeedsDiscoveryVO result) {
                if (result == null) {
                    showLoadError(positionType);
                    return;
                }
                if (positionType == 0) {
                    topics.clear();
                    topics.addAll(result.mTopics);
                    setupTopicHeader();
                }
                updateFeedList(positionType, result.mFeedItems);
            }
        });
    }

    /**
     * Hides any earlier error tip. Types 0 and 1 show the top spinner, while load-more (-1) turns
     * it off.
     */
    private void showLoading(int positionType) {
        errorTip.setVisibility(View.GONE);
        if (positionType == 0 ||
                positionType == 1) {
            if (!refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            }
        } else if (positionType == -1) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Releases isLoading and stops the spinner. A failed refresh shows the error tip, a failed
     * load-more ends the footer state, and type 1 only stops the spinner.
     */
    private void showLoadError(int positionType) {
        isLoading = false;
        refreshLayout.setRefreshing(false);
        errorTip.setVisibility(View.GONE);
        if (positionType == 0) {
            errorTip.setVisibility(View.VISIBLE);
        } else if (positionType == -1) {
            recyclerView.setLoadingMore(false);
        }
    }

    /**
     * Clears every loading indicator. An empty result leaves feedItems as they were; a refresh
     * just notifies. Types 0 and 1 replace the list. Type -1 appends: with 20 items and 10 new
     * ones, offset is 20 and rows 20 to 29 are reported as inserted.
     */
    private void updateFeedList(int positionType, List<FeedDiscoveryItemVO> items) {
        isLoading = false;
        refreshLayout.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        errorTip.setVisibility(View.GONE);
        if (CommonUtils.isCollectionEmpty(items)) {
            if (positionType == 0) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        if (positionType == 0 || positionType == 1) {
            feedItems.clear();
            feedItems.addAll(items);
            adapter.notifyDataSetChanged();
        } else if (positionType == -1) {
            int offset = feedItems.size();
            feedItems.addAll(items);
            adapter.notifyItemRangeInserted(offset, items.size());
        }
    }

    /**
     * Only the first item whose poi url matches changes, by one in either direction; later items
     * with the same url are left as they are.
     */
    private void updateFavState(final String poiUrl, final boolean stared) {
        if (StringUtils2.isBlank(poiUrl)) {
            return;
        }
        int count = feedItems.size();
        for (int i = 0; i < count; i++) {
            final FeedDiscoveryItemVO feedItemVO = feedItems.get(i);
            if (feedItemVO.poi != null && feedItemVO.poi.getUrl().equals(poiUrl)) {
                if (stared) {
                    feedItemVO.poi.favs++;
                } else {
                    feedItemVO.poi.favs--;
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Stops at the first comment whose UUID matches, across all items. Items with no comments are
     * skipped.
     */
    private void updateCommentLike(String pcUUid, boolean like, int count) {
        if (TextUtils.isEmpty(pcUUid)) {
            return;
        }
        int itemCount = feedItems.size();
        for (int i = 0; i < itemCount; i++) {
            final FeedDiscoveryItemVO itemVO = feedItems.get(i);
            if (itemVO.poiCommentList == null || itemVO.poiCommentList.size() <= 0) {
                continue;
            }
            for (PoiCommentVO commentVO : itemVO.poiCommentList) {
                if (commentVO.getUUID().equals(pcUUid)) {
                    commentVO.liked = like;
                    commentVO.likes = count;
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the last feed request so its callback does not run against a destroyed fragment.
        ApiBase.cancel(requestHandle);
        super.onDestroy();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        try {
            View bottomBarGroup = getActivity().findViewById(R.id.home_bar_group);
            if (firstScroll) {
                lastScrollY = scrollY;
                anchorScrollY = scrollY;
                translationY = -com.nineoldandroids.view.ViewHelper.getTranslationY(bottomBarGroup);
                LogUtils.warn("translationy >", "translationy:" + translationY);
            } else {
                if (scrollY < lastScrollY) {
                    ((HomeActivity) getActivity()).showBottomBar();
                } else {
                    ((HomeActivity) getActivity()).hideBottomBar();
                }
                lastScrollY = scrollY;

                int deltaY = scrollY - anchorScrollY;
                int height = bottomBarGroup.getHeight();
                // Example: scrolling back to 250 from the same anchor gives delta -50, so 40 - 50
                // = -10, which clamps to 0 and fully restores the bar.
                float tran = translationY + deltaY > height ? height : translationY + deltaY;
                tran = tran < 0 ? 0 : tran;
                tran = -tran;
                applyTranslation(tran);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Moves the tab strip and the bottom bar by the same negative offset and stores it in the
     * parent fragment, which onResume reads back. Any failure, such as a missing view, is printed
     * and ignored.
     */
    public void applyTranslation(float translationY) {
        try {
            View bottomBarGroup = getActivity().findViewById(R.id.home_bar_group);
            View tabHost = getParentFragment().getView().findViewById(R.id.sliding_tabs);
            com.nineoldandroids.view.ViewHelper.setTranslationY(tabHost, translationY);
            com.nineoldandroids.view.ViewHelper.setTranslationY(bottomBarGroup, translationY);
            ((InspirationFragment) getParentFragment()).setScrollOffset(translationY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls the list by the opposite of dy; the call is skipped before initViews has run.
     */
    public void scrollListBy(float dy) {
        if (recyclerView != null) {
            recyclerView.scrollBy(0, (int) (-dy));
        }
    }

}
