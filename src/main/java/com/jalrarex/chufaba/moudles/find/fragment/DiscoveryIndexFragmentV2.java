/*
 * Shows a discovery feed: a 16:9 banner pager sits in a header above a paged list of items, with
 * loading, error and content states. onCreateView builds the views, then loads data through
 * loadInitialData (preload cache first) or loadData (network page at offset 0). Both paths end in
 * showContent, which refreshes the banners and replaces the shared items list. Scrolling further
 * pages appends at offset items.size(). The loading flag is shared by all three request paths, so
 * only one request runs at a time. List scrolling also slides the host activity's home bar and the
 * parent InspirationFragment's tabs, and the parent stores the offset for later reapplication.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.common.view.viewpager.loop.AutoScrollLoopViewPager;
import com.jalrarex.chufaba.common.view.widget.IndexObservableRecyclerView;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryIndexVOV2;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.service.IEvent;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.common.adapter.discovery.DiscoveryAdapter;
import com.jalrarex.chufaba.moudles.find.FindEventActivity;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.find.view.LooperIndexView;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.home.fragment.InspirationFragment;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.preload.DiscoveryIndexCache;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryIndexFragmentV2 extends BaseFragment implements ObservableScrollViewCallbacks {

    private ProgressBar progressBar;
    private TextView errorTip;
    private SwipeRefreshLayout swipeRefreshLayout;
    private IndexObservableRecyclerView recyclerView;
    private RelativeLayout headerLayout;
    private AutoScrollLoopViewPager bannerPager;
    private LooperIndexView looperIndex;
    private DiscoveryAdapter adapter;
    private DiscoveryIndexVOV2 discoveryIndex;
    private List<IFindItemVO> items = new ArrayList<IFindItemVO>();

    /**
     * Registered in onCreateView for feedsReadAction only; when that action arrives it unregisters
     * itself and does nothing else shown here.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.feedsReadAction.equals(intent.getAction())) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.discovery_index_fragment_v2, container, false);
        initViews(rootView);
        // Paired with the unregister call in onDestroyView, so each created view holds exactly one
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, new IntentFilter(BroadcastActions.feedsReadAction));
        // After recreation from saved state the cache is skipped and the first page is fetched
        // from the network; a fresh start tries the preload cache first.
        if (savedInstanceState != null) {
            loadData();
        } else {
            loadInitialData();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the offset the parent stored in updateHeaderOffset; the cast assumes the
        // parent is always an InspirationFragment.
        recyclerView.smoothScrollBy(0, (int)((InspirationFragment)getParentFragment()).getScrollOffset());
    }

    /**
     * The value is negated before scrollBy, so a positive y moves the list back toward its top by
     * y pixels.
     */
    public void scrollListBy(float y) {
        recyclerView.scrollBy(0, (int) (-y));
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    private void initViews(View rootView) {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        errorTip = (TextView) rootView.findViewById(R.id.error_tip);
        recyclerView = (IndexObservableRecyclerView) rootView.findViewById(R.id.discovery_recycler_view);
        errorTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        // Must run before the lines below, because initHeader creates both bannerPager and
        // headerLayout; otherwise they would be null here.
        initHeader();
        bannerPager.setBoundaryCaching(true);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.setSmoothScrollDurationRatio(3f);
        // Called after setAdapter so the looping pager is prepared with its adapter in place.
        bannerPager.prepare();

        // Spacer matching the action bar height above the banner header
        View headerStandView = new View(getActivity());
        //noinspection ResourceType
        headerStandView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material)));

        // The spacer and banner are wrapped in one vertical layout added as header 0, so both
        // scroll with the list instead of staying fixed.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(headerStandView);
        linearLayout.addView(headerLayout);
        recyclerView.addHeaderView(0, linearLayout);
        recyclerView.setScrollViewCallbacks(this);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // Places the refresh spinner's travel between 10dp and 184dp from the top, below the
        // overlaid bars and banner.
        swipeRefreshLayout.setProgressViewOffset(false, DisplayUtil.dpToPx(10f), DisplayUtil.dpToPx(184f));
        recyclerView.setLoadMoreCallback(loadMoreListener);
        recyclerView.setLoadMoreEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter holds this same items instance, and showContent and load-more mutate it
        // before calling notifyDataSetChanged. Reassigning the field would disconnect the adapter
        // from later data.
        adapter = new DiscoveryAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
    }

    private void initHeader() {
        headerLayout = new RelativeLayout(getActivity());
        // Height is width * 9 / 16 in integer math, e.g. a 1080 px screen gives 9720 / 16 = 607
        // px. The same params are reused for the pager so it fills the header.
        ViewGroup.LayoutParams headerParams = new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenWidth() * 9 / 16);
        headerLayout.setLayoutParams(headerParams);
        bannerPager = new AutoScrollLoopViewPager(getActivity());
        bannerPager.setLayoutParams(headerParams);
        headerLayout.addView(bannerPager);
        looperIndex = new LooperIndexView(getActivity());
        RelativeLayout.LayoutParams indexParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indexParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indexParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indexParams.bottomMargin = DisplayUtil.dpToPx(8f);
        looperIndex.setLayoutParams(indexParams);
        headerLayout.addView(looperIndex);
        // Keeps the dot indicator in step with the page that is showing.
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                looperIndex.selectIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Fetches the first page (offset 0). If a request is already running, it only stops the
     * pull-to-refresh spinner. The full-screen progress state is shown only when the spinner is
     * not already visible.
     */
    private void loadData() {
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            if (!swipeRefreshLayout.isRefreshing()) {
                showLoading();
            }
            loading = true;
            ChufabaApi.getDiscoveryIndexV2(getActivity(), 0, new ResultCallback() {

                @Override
                public void onSuccess(int httpStatus, Object result) {
                    handleSuccess(httpStatus, (DiscoveryIndexVOV2) result);
                }

                // A null result shows the error state. Otherwise the index is replaced and
                // showContent rebuilds banners and items from it.
                public void handleSuccess(int httpStatus, DiscoveryIndexVOV2 r) {
                    loading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    if (r == null) {
                        showError();
                    } else {
                        discoveryIndex = r;
                        showContent();
                    }
                }

                // Clears loading so a tap on the error tip or a pull can retry.
                @Override
                public void onFailure(int errorCode, Throwable t) {
                    swipeRefreshLayout.setRefreshing(false);
                    loading = false;
                    showError();
                }
            });
        }
    }

    /**
     * Tries the preload cache. A null result or failure falls back to loadData. If discoveryIndex
     * survived while only the view was rebuilt, it is shown without any request.
     */
    private void loadInitialData() {
        if (!loading) {
            loading = true;
            if (discoveryIndex == null) {
                showLoading();
                DiscoveryIndexCache.request(new DiscoveryIndexCache.DiscoveryCallback() {
                    @Override
                    public void onSuccess(int httpStatus, DiscoveryIndexVOV2 r) {
                        // loading must be cleared before calling loadData, because loadData only
                        // stops the spinner while loading is true.
                        loading = false;
                        if (r == null) {
                            loadData();
                        } else {
                            discoveryIndex = r;
                            showContent();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, Throwable t) {
                        loading = false;
                        loadData();
                    }
                });
            } else {
                // No request is made on this branch, so the flag is released immediately.
                loading = false;
                showContent();
            }
        }
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorTip.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showError() {
        progressBar.setVisibility(View.GONE);
        errorTip.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * A null index falls back to the error state. Otherwise it switches to the list, configures
     * the banner pager from the banner count and replaces the items.
     */
    private void showContent() {
        if (discoveryIndex == null) {
            showError();
        } else {
            progressBar.setVisibility(View.GONE);
            errorTip.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            int count = discoveryIndex.banners.size();
            if (count > 0) {
                bannerPager.setVisibility(View.VISIBLE);
                // A single banner disables swiping. No banners hides the pager, while the header
                // itself stays in the list.
                if (count == 1) {
                    bannerPager.setPagingEnabled(false);
                } else {
                    bannerPager.setPagingEnabled(true);
                }
                bannerPager.refresh();
            } else {
                bannerPager.setVisibility(View.GONE);
            }
            looperIndex.setCount(count);
            // Items are cleared rather than appended, so a fresh first page drops every page
            // loaded by earlier load-more calls.
            items.clear();
            items.addAll(discoveryIndex.items);
            adapter.notifyDataSetChanged();
            // Restores the parent's stored header offset so the list position matches the bars
            // after new content arrives.
            if (getParentFragment() != null) {
                recyclerView.smoothScrollBy(0, (int)(((InspirationFragment)getParentFragment()).getScrollOffset()));
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Single flag guarding loadData, loadInitialData and onLoadMore. It is set before a request
     * starts and cleared in every callback, including failures.
     */
    private boolean loading = false;
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Keeps the spinner visible so loadData skips the full-screen progress state.
            swipeRefreshLayout.setRefreshing(true);
            loadData();
        }
    };

    /**
     * Requests the next page at offset items.size(), e.g. 20 loaded items request offset 20. Only
     * r.items is appended; banners in later pages are ignored. Nothing is done while another
     * request is running.
     */
    private BaseRecyclerView.LoadMoreListener loadMoreListener = new BaseRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (!loading) {
                loading = true;
                recyclerView.setLoadingMore(true);
                ChufabaApi.getDiscoveryIndexV2(getActivity(), items.size(), new ResultCallback() {

                    @Override
                    public void onSuccess(int httpStatus, Object result) {
                        handleSuccess(httpStatus, (DiscoveryIndexVOV2) result);
                    }

                    public void handleSuccess(int httpStatus, DiscoveryIndexVOV2 r) {
                        loading = false;
                        recyclerView.setLoadingMore(false);
                        if (r != null) {
                            items.addAll(r.items);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // A failed page leaves the items unchanged and only ends the footer indicator,
                    // so the next scroll to the end retries the same offset.
                    @Override
                    public void onFailure(int errorCode, Throwable t) {
                        loading = false;
                        recyclerView.setLoadingMore(false);
                    }
                });
            }
        }
    };

    private PagerAdapter bannerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // Returns 0 until an index with a banner list is loaded, so the pager shows nothing
            // before the first showContent.
            return (discoveryIndex != null && discoveryIndex.banners != null) ? discoveryIndex.banners.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            BaseSimpleDraweeView view = (BaseSimpleDraweeView)LayoutInflater.from(getActivity()).inflate(R.layout.simple_drawee_view_layout, container, false);
            // The position is stored on the view so the click handler looks up the banner by index
            // in the current discoveryIndex when the click happens.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a screen chosen by the banner's runtime type. EventVO types 1 and 2
                    // open two different event screens, and DiscoveryItemVO is split by journal,
                    // route or theme. Any other type or subtype does nothing.
                    IEvent event = discoveryIndex.banners.get((Integer)v.getTag());
                    if (event != null) {
                        if (event instanceof EventVO) {
                            EventVO eventVO = (EventVO) event;
                            if (eventVO.type == 1) {
                                startActivity(new Intent(getActivity(), FindEventActivity.class).putExtra("find_event_vo_object", eventVO));
                            } else if (eventVO.type == 2) {
                                startActivity(new Intent(getActivity(), FindEventCommentActivity.class).putExtra("find_event_vo_object", eventVO));
                            }
                        } else if (event instanceof TopicVO) {
                            startActivity(new Intent(getActivity(), TopicDetailActivity.class).putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, event.getName()));
                        } else if (event instanceof DiscoveryItemVO) {
                            DiscoveryItemVO vo = (DiscoveryItemVO) event;
                            if (vo.getType() == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                                startActivity(new Intent(getActivity(), JournalDetailActivity.class).putExtra("journal_url", vo.getUrl()));
                            } else if (vo.getType() == DiscoveryItemVO.ITEM_TYPE_ROUTE) {
                                startActivity(new Intent(getActivity(), RoutesDetailActivity.class).putExtra("find_item", vo));
                            } else if (vo.getType() == DiscoveryItemVO.ITEM_TYPE_THEME) {
                                startActivity(new Intent(getActivity(), ThemesDetailActivity.class).putExtra("find_item", vo));
                            }
                        } else if (event instanceof Product) {
                            Product product = (Product) event;
                            Intent intent = new Intent(getActivity(), ProductDetailAcrivity.class);
                            intent.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, product);
                            getActivity().startActivity(intent);
                        }
                    }
                }
            });
            // The image URI comes from the banner at this position, so the list must not be empty
            // for a created page.
            view.setImageURI(Uri.parse(discoveryIndex.banners.get(position).getImage()));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches only views, matching instantiateItem returning the view itself as the page
            // key.
            if (object instanceof View) {
                container.removeView((View)object);
            }
        }
    };

    /**
     * Gesture state for onScrollChanged. scrollStart and lastScrollY record list positions, and
     * translationY is how far up the home bar already was when the gesture began.
     */
    int scrollStart = 0;
    float translationY = 0;
    int lastScrollY = 0;

    // Moves the home bar and tabs along with the list and toggles the bottom bar by scroll direction
    @Override
    public void onScrollChanged(int y, boolean first, boolean dragging) {
        // Any exception in this block is printed and the scroll event is dropped. A null activity
        // from getActivity() is one such case.
        try {
            View rootView = getActivity().findViewById(R.id.home_bar_group);
            // The first event of a gesture sets the baseline. Without it, offsets would be
            // measured from an older gesture.
            if (first) {
                scrollStart = y;
                lastScrollY = y;
                translationY = -com.nineoldandroids.view.ViewHelper.getTranslationY(rootView);
                LogUtils.warn("translationy >", "translationy:" + translationY);
            } else {
                // A decreasing y means scrolling toward the top, which shows the bottom bar; an
                // equal or increasing y hides it.
                if (y < lastScrollY) {
                    ((HomeActivity)getActivity()).showBottomBar();
                } else {
                    ((HomeActivity)getActivity()).hideBottomBar();
                }
                lastScrollY = y;
                // Example: bar height 150, gesture starts at y=100 with the bar already 30 px up.
                // At y=200, 100 + 30 = 130 moves the bar to -130. At y=300, 230 is clamped to 150.
                // At y=50, -50 + 30 = -20 is clamped to 0, so the bar is fully shown.
                int offset = y - scrollStart;
                int maxSize = rootView.getHeight();
                float dimension = offset + translationY;
                if (dimension > maxSize) dimension = maxSize;
                dimension = dimension < 0 ? 0 : dimension;
                updateHeaderOffset(-dimension);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the parent's sliding tabs and the activity's home bar by the same offset, then stores
     * it in the parent so onResume and showContent can reapply it. Skipped when the fragment is
     * detached.
     */
    public void updateHeaderOffset(float offset) {
        if (getActivity() != null) {
            View rootView = getActivity().findViewById(R.id.home_bar_group);
            com.nineoldandroids.view.ViewHelper.setTranslationY(getParentFragment().getView().findViewById(R.id.sliding_tabs), offset);
            com.nineoldandroids.view.ViewHelper.setTranslationY(rootView, offset);
            ((InspirationFragment)getParentFragment()).setScrollOffset(offset);
        }
    }
}
