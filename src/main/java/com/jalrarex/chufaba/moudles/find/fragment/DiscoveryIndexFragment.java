/*
 * Builds a discovery home screen from one index object fetched from the server, switching between
 * a loading spinner, a tappable error tip and the content container. onCreateView inflates the
 * layout, wires every view and listener in initViews, registers a local broadcast receiver, then
 * calls requestData or loadDataIfNeeded. The network callback stores the response in indexVO and
 * calls showContent, which binds the event banner, hot tags, shortcut badge, daily comment pager,
 * a three-slot collections block, and journal and theme rows inserted under their title headers.
 * indexVO is shared by both pager adapters, every click listener and the receiver, and isLoading
 * stops requestData from starting a second request while one is pending.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.discovery.ShortCutViewGroup;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.viewpager.ViewPagerCircleIndicator;
import com.jalrarex.chufaba.common.view.viewpager.loop.AutoScrollLoopViewPager;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryCollectionsVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryIndexVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.model.service.IEvent;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.comment.DailyPoiCommentsActivity;
import com.jalrarex.chufaba.moudles.find.FindEventActivity;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.find.FindRoutesActivity;
import com.jalrarex.chufaba.moudles.find.FindThemesActivity;
import com.jalrarex.chufaba.moudles.find.TrendsActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationNearMoreActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.tag.view.TagWithTitleViewGroup;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscoveryIndexFragment extends BaseFragment {

    /**
     * The spinner, error tip and content container are switched together by showLoading, showError
     * and showContent, so only one of the three is visible after each of those calls.
     */
    private ProgressBar loadingProgressBar;
    private TextView errorTip;
    private LinearLayout container;
    private AutoScrollLoopViewPager eventViewPager;
    private TagWithTitleViewGroup hotTagsContainer;
    private ShortCutViewGroup shortCutViewGroup;

    /**
     * Its current page is passed on as the starting page when the daily comment screen is opened.
     */
    private ViewPager dailyPcViewPager;

    private TextView collectionTitle;
    /**
     * These four lists are parallel: initViews fills each in slot order 0, 1, 2, and showContent
     * uses the collection item's position i as the index into all four, so one i always means one
     * on-screen slot.
     */
    private final List<TextView> collectionTitles = new ArrayList<>(3);
    private final List<TextView> collectionSubtitles = new ArrayList<>(3);
    private final List<BaseSimpleDraweeView> collectionDrawees = new ArrayList<>(3);
    private final List<ImageView> collectionSubtitleImages = new ArrayList<>(3);


    /**
     * Stays null until the first non-null response arrives; code that reads it before then either
     * checks for null or runs only after showContent has been reached.
     */
    private DiscoveryIndexVO indexVO;

    /**
     * Reacts only to the feeds-read action: it stops listening, then clears the new-feed count in
     * both the model and the shortcut badge.
     */
    private BroadcastReceiver feedCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.feedsReadAction.equals(intent.getAction())) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
                if (indexVO != null) {
                    // Zeroing the model as well as the badge makes the trends click and any later
                    // showContent pass 0 instead of the old count.
                    indexVO.mNewFeedCount = 0;
                }
                shortCutViewGroup.setNewFeedCount(0);
            }
        }
    };

    /**
     * Backs the event banner: the page count comes from indexVO.events, and each page is a drawee
     * tagged with its position so the click handler can look the event up again when tapped.
     */
    private PagerAdapter eventAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            // Reports no pages until data has loaded, which keeps the banner empty before the
            // first response.
            return indexVO == null ? 0 : indexVO.events.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a plain identity check
            // is enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseSimpleDraweeView drawee = (BaseSimpleDraweeView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.simple_drawee_view_layout, container, false);
            // The position travels in the tag because the listener is built per page but resolves
            // the event only when it is tapped.
            drawee.setTag(position);
            drawee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routing by event kind: an EventVO of type 1 opens FindEventActivity and type
                    // 2 opens FindEventCommentActivity, both carrying the object, while any other
                    // type does nothing; a TopicVO opens the topic screen by name. For example, a
                    // type 2 event at position 2 opens the comment screen with that event.
                    IEvent event = indexVO.events.get((int) v.getTag());
                    if (event != null) {
                        if (event instanceof EventVO) {
                            EventVO vo = (EventVO) event;
                            if (vo.type == 1) {
                                startActivity(new Intent(getActivity(), FindEventActivity.class)
                                        .putExtra("find_event_vo_object", vo));
                            } else if (vo.type == 2) {
                                startActivity(new Intent(getActivity(), FindEventCommentActivity.class)
                                        .putExtra("find_event_vo_object", vo));
                            }
                        } else if (event instanceof TopicVO) {
                            startActivity(new Intent(getActivity(), TopicDetailActivity.class)
                                    .putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, event.getName()));
                        }
                    }
                }
            });
            ImageUtils.displayImage(indexVO.events.get(position).getImage(), drawee);
            // The PagerAdapter contract requires the page to be added to the container here;
            // destroyItem removes it again when the pager drops the page.
            container.addView(drawee);
            return drawee;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    };

    private ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discovery_index_fragment, container, false);
        initViews(view);
        // Registered on every view creation and balanced by the unregister in onDestroyView, so
        // the receiver lives only as long as this view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedCountReceiver,
                new IntentFilter(BroadcastActions.feedsReadAction));
        // A restored fragment always starts a network request here. loadDataIfNeeded requests
        // data when indexVO is not set, or shows the content when it is.
        if (savedInstanceState != null) {
            requestData();
        } else {
            loadDataIfNeeded();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so getActivity is still the host when the manager is looked
        // up.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedCountReceiver);
        super.onDestroyView();
    }

    /**
     * Looks up every view, gives the two pagers screen-width sizes, attaches their adapters and
     * listeners, and fills the four collection lists. It must run before any show method, since
     * those methods use the fields set here.
     */
    private void initViews(View view) {
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        errorTip = (TextView) view.findViewById(R.id.error_tip);
        errorTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error tip retries; requestData ignores the tap if a request is
                // already pending.
                requestData();
            }
        });
        container = (LinearLayout) view.findViewById(R.id.container);

        container.findViewById(R.id.check_nearby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LocationNearMoreActivity.class));
            }
        });

        eventViewPager = (AutoScrollLoopViewPager) container.findViewById(R.id.event_viewpager);
        eventViewPager.setBoundaryCaching(true);
        LinearLayout.LayoutParams eventViewPagerLp = (LinearLayout.LayoutParams) eventViewPager.getLayoutParams();
        eventViewPagerLp.width = DisplayUtil.getScreenWidth();
        // The banner height is a fifth of the screen width, so a 1080 px wide screen gives a 216
        // px tall banner.
        eventViewPagerLp.height = (int) (eventViewPagerLp.width * 0.2f);
        eventViewPager.setLayoutParams(eventViewPagerLp);
        eventViewPager.setAdapter(eventAdapter);

        eventViewPager.setSmoothScrollDurationRatio(3.0f);
        // Auto scroll stays off until showContent finds at least one event and starts it.
        eventViewPager.stopAutoScroll();

        hotTagsContainer = (TagWithTitleViewGroup) container.findViewById(R.id.hot_tags_container);
        shortCutViewGroup = (ShortCutViewGroup) container.findViewById(R.id.discovery_short_cut_view_group);
        shortCutViewGroup.setTrendsItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current unread count, or 0 when nothing has loaded yet or after the
                // feeds-read broadcast has cleared it.
                startActivity(new Intent(getActivity(), TrendsActivity.class)
                        .putExtra(TrendsActivity.EXTRA_NEW_FEED_COUNT, indexVO == null ? 0 : indexVO.mNewFeedCount));
            }
        });
        shortCutViewGroup.setWriteJournalListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewPlan();
            }
        });
        dailyPcViewPager = (ViewPager) container.findViewById(R.id.daily_pc_view_pager);
        LinearLayout.LayoutParams pcLayoutParams = (LinearLayout.LayoutParams) dailyPcViewPager.getLayoutParams();
        pcLayoutParams.width = DisplayUtil.getScreenWidth();
        // The comment pager is 0.4 of the screen width tall, for example 432 px on a 1080 px wide
        // screen.
        pcLayoutParams.height = (int) (pcLayoutParams.width * 0.4f);
        dailyPcViewPager.setLayoutParams(pcLayoutParams);
        // Keeps up to two pages on each side of the current one alive instead of recreating their
        // fragments on every swipe.
        dailyPcViewPager.setOffscreenPageLimit(2);
        // FragmentPagerAdapter calls getItem only when the child fragment manager has no fragment
        // for a position yet, so a page's comment is fixed when its fragment is first created.
        dailyPcViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return createDailyPoiFragment(position);
            }

            @Override
            public int getCount() {
                // Reports zero pages before data has loaded, so getItem never runs while indexVO
                // is null.
                return indexVO == null ? 0 : indexVO.poiComments.size();
            }
        });

        ViewPagerCircleIndicator indicator = (ViewPagerCircleIndicator) container.findViewById(R.id.daily_pc_view_pager_indicator);
        // The indicator follows this pager's pages and current position.
        indicator.setViewPager(dailyPcViewPager);

        container.findViewById(R.id.collections_title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the event screen with the collection's URL, and only once the collection
                // block has loaded.
                if (indexVO != null && indexVO.discoveryCollectionsVO != null) {
                    startActivity(new Intent(getActivity(), FindEventActivity.class)
                            .putExtra(FindEventActivity.EXTRA_URL, indexVO.discoveryCollectionsVO.url));
                }
            }
        });

        collectionTitle = (TextView) container.findViewById(R.id.collection_title);

        // The order of these adds sets the slot index: the item at position 0 of the collection
        // list goes to the _0 views, and so on.
        collectionDrawees.add((BaseSimpleDraweeView) container.findViewById(R.id.collections_drawee_0));
        collectionDrawees.add((BaseSimpleDraweeView) container.findViewById(R.id.collections_drawee_1));
        collectionDrawees.add((BaseSimpleDraweeView) container.findViewById(R.id.collections_drawee_2));

        collectionTitles.add((TextView) container.findViewById(R.id.collections_title_0));
        collectionTitles.add((TextView) container.findViewById(R.id.collections_title_1));
        collectionTitles.add((TextView) container.findViewById(R.id.collections_title_2));

        collectionSubtitleImages.add((ImageView) container.findViewById(R.id.collections_subtitle_image_0));
        collectionSubtitleImages.add((ImageView) container.findViewById(R.id.collections_subtitle_image_1));
        collectionSubtitleImages.add((ImageView) container.findViewById(R.id.collections_subtitle_image_2));


        collectionSubtitles.add((TextView) container.findViewById(R.id.collections_subtitle_0));
        collectionSubtitles.add((TextView) container.findViewById(R.id.collections_subtitle_1));
        collectionSubtitles.add((TextView) container.findViewById(R.id.collections_subtitle_2));

        container.findViewById(R.id.routes_title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FindRoutesActivity.class));
            }
        });

        container.findViewById(R.id.themes_title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FindThemesActivity.class));
            }
        });
    }

    /**
     * Builds one page fragment for the comment at index, which the adapter guarantees is below the
     * list size. The fragment's click gathers the URLs of all non-null comments and opens the
     * daily comment screen with them, the device's current date formatted as year.month.day, and
     * the pager's current page as the starting page.
     */
    private EmbeddedDailyPoiCommentFragment createDailyPoiFragment(int index) {
        EmbeddedDailyPoiCommentFragment fragment = new EmbeddedDailyPoiCommentFragment();
        fragment.setPoiComment(indexVO.poiComments.get(index));
        fragment.setClickListener(new EmbeddedDailyPoiCommentFragment.PoiCommentClickListener() {
            @Override
            public void onClick(EmbeddedDailyPoiCommentFragment fragment) {
                if (indexVO != null) {
                    ArrayList<String> urlArrayList = new ArrayList<String>();
                    for (PoiCommentVO poiComment : indexVO.poiComments) {
                        if (poiComment != null) {
                            urlArrayList.add(poiComment.url);
                        }
                    }
                    // If every comment entry is null there is nothing to show, so no screen is
                    // opened.
                    if (urlArrayList.size() > 0) {
                        startActivity(new Intent(getActivity(), DailyPoiCommentsActivity.class)
                                .putExtra(DailyPoiCommentsActivity.EXTRA_PC_URLS, urlArrayList)
                                .putExtra(DailyPoiCommentsActivity.EXTRA_DATE, CommonUtils.formatDate(new Date(), "yyyy.MM.dd"))
                                .putExtra(DailyPoiCommentsActivity.EXTRA_DEF_PAGE, dailyPcViewPager.getCurrentItem()));
                    }
                }
            }
        });
        return fragment;
    }

    /**
     * Set just before the request starts and cleared in both callbacks; loadDataIfNeeded and
     * requestData both return early while it is set.
     */
    private boolean isLoading = false;

    /**
     * Either reuses data already held by showing it again, or fetches it when nothing has loaded
     * yet.
     */
    private void loadDataIfNeeded() {
        if (isLoading) {
            return;
        }
        if (indexVO == null) {
            requestData();
        } else {
            showContent();
        }
    }

    private void requestData() {
        if (isLoading) {
            return;
        } else {
            // Showing the spinner first hides any earlier error tip or content while the request
            // runs.
            showLoading();
            isLoading = true;
            ChufabaApi.getDiscoveryIndex(getActivity(), new ResultCallback<DiscoveryIndexVO>() {
                @Override
                public void onSuccess(int statusCode, DiscoveryIndexVO response) {
                    isLoading = false;
                    // A null body is treated like a failure, and indexVO keeps whatever it held
                    // before.
                    if (response == null) {
                        showError();
                    } else {
                        // The response is stored before showContent runs because every section
                        // reads its data from indexVO.
                        indexVO = response;
                        showContent();
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    // Clearing the flag here is what lets a tap on the error tip start a new
                    // request.
                    isLoading = false;
                    showError();
                }
            });
        }
    }

    private void showLoading() {
        loadingProgressBar.setVisibility(View.VISIBLE);
        errorTip.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
    }

    private void showError() {
        loadingProgressBar.setVisibility(View.GONE);
        errorTip.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
    }

    /**
     * Binds every section from indexVO in page order. Any exception thrown while binding is caught
     * and discarded, so sections after the failing step stay unbound while the container stays
     * visible.
     */
    private void showContent() {
        try {

            // Guards calls that reach here with no data, turning them into the error state instead
            // of an empty page.
            if (indexVO == null) {
                showError();
                return;
            }

            loadingProgressBar.setVisibility(View.GONE);
            errorTip.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            int eventCount = indexVO.events.size();
            if (eventCount > 0) {
                eventAdapter.notifyDataSetChanged();
                // A single event cannot be swiped, but auto scroll is still started for it.
                if (eventCount == 1) {
                    eventViewPager.setPagingEnabled(false);
                } else {
                    eventViewPager.setPagingEnabled(true);
                }
                eventViewPager.startAutoScroll();
            } else {
                // With no events, both the banner and the divider line above the daily comment
                // pager are hidden.
                eventViewPager.setVisibility(View.GONE);
                container.findViewById(R.id.discovery_index_frag_daily_pc_top_line).setVisibility(View.GONE);
            }

            // A null or empty tag list leaves the tag group as the layout defines it.
            if (indexVO.tags != null && indexVO.tags.size() > 0) {
                hotTagsContainer.setData(indexVO.tags);
            }

            // Shows the count that came with the response, unless the broadcast has already set it
            // to 0.
            shortCutViewGroup.setNewFeedCount(indexVO.mNewFeedCount);

            // With no comments, the pager, its indicator and the shared divider line are all
            // hidden.
            if (indexVO.poiComments.size() < 1) {
                dailyPcViewPager.setVisibility(View.GONE);
                container.findViewById(R.id.daily_pc_view_pager_indicator).setVisibility(View.GONE);
                container.findViewById(R.id.discovery_index_frag_daily_pc_top_line).setVisibility(View.GONE);
            } else {
                dailyPcViewPager.getAdapter().notifyDataSetChanged();
            }

            // 发现精选
            if (indexVO.discoveryCollectionsVO != null) {
                DiscoveryCollectionsVO temp = indexVO.discoveryCollectionsVO;
                if (!StringUtils2.isBlank(temp.name)) {
                    collectionTitle.setText(temp.name);
                }
                // The item count sets the loop range, and each position i is used directly as a
                // slot index into the four lists.
                final int size = temp.discoveryCollectionItems.size();
                for (int i = 0; i < size; i++) {
                    DiscoveryItemVO h = temp.discoveryCollectionItems.get(i);
                    if (h != null) {
                        // The tag carries the slot index, so the click reads the item again from
                        // indexVO at tap time.
                        collectionDrawees.get(i).setTag(i);
                        collectionDrawees.get(i).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Routes by item type: a route opens the route detail screen and a
                                // theme opens the theme detail screen, both with the item, while a
                                // journal opens the journal screen by URL; any other type does
                                // nothing.
                                DiscoveryItemVO temp = indexVO.discoveryCollectionsVO.discoveryCollectionItems
                                        .get((int) v.getTag());
                                if (temp.type == DiscoveryItemVO.ITEM_TYPE_ROUTE) {
                                    startActivity(new Intent(getActivity(), RoutesDetailActivity.class)
                                            .putExtra("find_item", temp));
                                } else if (temp.type == DiscoveryItemVO.ITEM_TYPE_THEME) {
                                    startActivity(new Intent(getActivity(), ThemesDetailActivity.class)
                                            .putExtra("find_item", temp));
                                } else if (temp.type == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                                    startActivity(new Intent(getActivity(), JournalDetailActivity.class)
                                            .putExtra("journal_url", temp.getUrl()));
                                }
                            }
                        });

                        // A blank title, like a blank destination below, leaves the text from the
                        // layout in place.
                        if (!StringUtils2.isBlank(h.title)) {
                            collectionTitles.get(i).setText(h.title);
                        }

                        // Only type 3 gets the journal icon; every other type, including 1, gets
                        // the route icon.
                        if (h.type == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                            collectionSubtitleImages.get(i).setImageResource(R.drawable.icon_collection_journal);
                        } else {
                            collectionSubtitleImages.get(i).setImageResource(R.drawable.icon_collection_route);
                        }

                        if (!StringUtils2.isBlank(h.destinations)) {
                            collectionSubtitles.get(i).setText(h.destinations);
                        }

                        // The slot's image comes from the item's background image.
                        ImageUtils.displayImage(h.background_image, collectionDrawees.get(i));
                    }
                }
            }

            // journal items are inserted right below the routes title
            int routesTitlePosition = container.indexOfChild(container.findViewById(R.id.routes_title_layout));
            // indexOfChild returns -1 when the routes title is not a direct child of the
            // container, and the check below then skips the journal rows.
            int size = indexVO.journals.size();
            if (routesTitlePosition >= 0 && size > 0) {
                for (int i = 0; i < size; i++) {
                    final DiscoveryItemVO h = indexVO.journals.get(i);
                    if (h != null) {
                        // Inflated with no parent, so the row gets its layout params when it is
                        // added to the container.
                        View itemView = View.inflate(getActivity(), R.layout.find_routes_fragment_item, null);
                        itemView.setTag(i);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A journal row opens the journal screen by URL; a row of any
                                // other type opens the route detail screen with the whole item.
                                final DiscoveryItemVO temp = indexVO.journals.get((int) v.getTag());
                                if (temp.type == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                                    Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
                                    intent.putExtra("journal_url", temp.getUrl());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(), RoutesDetailActivity.class);
                                    intent.putExtra("find_item", temp);
                                    startActivity(intent);
                                }
                            }
                        });
                        ImageUtils.displayImage(h.getImage(), (BaseSimpleDraweeView) itemView.findViewById(R.id.find_route_recommend_background));
                        if (!StringUtils2.isBlank(h.getTitle())) {
                            ((TextView) itemView.findViewById(R.id.find_route_recommend_title)).setText(h.getTitle());
                        }
                        TextView highlights = (TextView) itemView.findViewById(R.id.find_route_recommend_highlights);
                        if (h.type == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                            BaseSimpleDraweeView userDrawee =
                                    (BaseSimpleDraweeView) itemView.findViewById(R.id.find_route_user_image);
                            userDrawee.setVisibility(View.VISIBLE);
                            // The user id rides in the tag, and the click casts it back to int for
                            // the profile screen.
                            userDrawee.setTag(h.user_id);
                            userDrawee.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                    intent.putExtra(ProfileActivity.EXTRA_UID, (int) v.getTag());
                                    startActivity(intent);
                                }
                            });
                            // A blank avatar falls back to the bundled default avatar drawable.
                            if (!StringUtils2.isBlank(h.avatar)) {
                                ImageUtils.displayImage(h.avatar, userDrawee);
                            } else {
                                ImageUtils.displayResImage(R.drawable.user_avatar_default, userDrawee);
                            }
                            // bit 0 of journalHot marks an essence journal, bit 1 a special one
                            ImageView essenceImage = (ImageView) itemView.findViewById(R.id.find_route_recommend_essence_image);
                            if ((h.journalHot & 1) > 0) {
                                essenceImage.setVisibility(View.VISIBLE);
                            } else {
                                essenceImage.setVisibility(View.GONE);
                            }
                            ImageView specialImage = (ImageView) itemView.findViewById(R.id.find_route_recommend_special_image);
                            if ((h.journalHot & 2) > 0) {
                                specialImage.setVisibility(View.VISIBLE);
                            } else {
                                specialImage.setVisibility(View.GONE);
                            }
                            // Highlights are rebuilt from empty as: the departure date converted
                            // from yyyy/MM/dd to yyyy.MM.dd, a " / " only when a date was written,
                            // then the duration with the 天 suffix, " / " and the destinations.
                            // With no usable date, a duration of 5 and destinations X, this gives
                            // "5天 / X".
                            highlights.setText("");
                            if (!StringUtils2.isBlank(h.departure_date)) {
                                String departure_date = CommonUtils.reformatDate(h.departure_date, "yyyy/MM/dd", "yyyy.MM.dd");
                                if (!StringUtils2.isBlank(departure_date)) {
                                    highlights.append(departure_date);
                                }
                            }
                            if (highlights.getText().length() > 0) {
                                highlights.append(" / ");
                            }
                            highlights.append(String.valueOf(h.duration));
                            highlights.append("天");
                            highlights.append(" / ");
                            highlights.append(h.destinations);
                        } else {
                            // A row that is not a journal shows only its subtitle, and the user
                            // avatar view keeps its layout visibility.
                            highlights.setText(h.getSubTitle());
                        }
                        // The first row gets a -5 dp top margin so it sits closer to the title;
                        // later rows use the container's default params.
                        if (i == 0) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.topMargin = -DisplayUtil.dpToPx(5.0f);
                            // Row i goes to position title + i + 1, which keeps rows in list order
                            // under the title: with the title at position 5, rows go to 6, 7 and
                            // 8.
                            container.addView(itemView, routesTitlePosition + i + 1, layoutParams);
                        } else {
                            container.addView(itemView, routesTitlePosition + i + 1);
                        }
                    }
                }
            }

            // theme items are inserted right below the themes title
            View themesTitleLayout = container.findViewById(R.id.themes_title_layout);
            // Looked up only after the journal rows have been inserted, because those insertions
            // move the themes title further down the container.
            int themesTitlePosition = container.indexOfChild(themesTitleLayout);
            size = indexVO.themes.size();
            if (themesTitlePosition >= 0 && size > 0) {
                for (int i = 0; i < size; i++) {
                    DiscoveryItemVO h = indexVO.themes.get(i);
                    if (h != null) {
                        View itemView = View.inflate(getActivity(), R.layout.find_themes_fragment_item, null);
                        itemView.setTag(i);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the theme from indexVO using the tagged position and opens
                                // its detail screen with the whole item.
                                startActivity(new Intent(getActivity(), ThemesDetailActivity.class)
                                        .putExtra("find_item", indexVO.themes.get((int) v.getTag())));
                            }
                        });
                        ImageUtils.displayImage(h.getImage(), (BaseSimpleDraweeView) itemView.findViewById(R.id.theme_recommend_theme_image));
                        if (!StringUtils2.isBlank(h.getTitle())) {
                            ((TextView) itemView.findViewById(R.id.theme_recommend_theme_title)).setText(h.getTitle());
                        }
                        if (!StringUtils2.isBlank(h.getSubTitle())) {
                            ((TextView) itemView.findViewById(R.id.theme_recommend_theme_highlights)).setText("= " + h.getSubTitle() + " =");
                        }
                        // Same placement as the journal rows: the first theme row gets the -5 dp
                        // top margin, and row i goes directly below the title at offset i + 1.
                        if (i == 0) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.topMargin = -DisplayUtil.dpToPx(5.0f);
                            container.addView(itemView, themesTitlePosition + i + 1, layoutParams);
                        } else {
                            container.addView(itemView, themesTitlePosition + i + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
