/*
 * Shows a topic's feed as a pager of two FeedDataFragment pages, latest and hot, under a header
 * filled from the topic info, with pull-to-refresh and entry points for adding an impression and
 * for sharing the topic. The topic name comes from the newInstance arguments in onCreate, while
 * setTopicInfo supplies the header, the similar topics, the name and whether the hot page exists.
 * onViewCreated runs initViews to bind views and listeners, then initTabs, which builds both pages
 * and the adapter and picks the start page. The indicator and the pager follow each other through
 * their listeners. A swipe refreshes whichever page is current, and the spinner stops when either
 * page reports changed data.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.poicomment.PoiCommentPublishView;
import com.jalrarex.chufaba.common.view.viewpager.ViewPagerIndicator;
import com.jalrarex.chufaba.model.GetTopicCity.GetTopicCity;
import com.jalrarex.chufaba.model.GetTopicCity.Similar;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.impression.CreatePoiCommentSelectPoiActivity;
import com.jalrarex.chufaba.moudles.impression.MyPoiCommentsActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.topic.TopicLastActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Topic feed screen with a "最新" (latest) tab and, when the topic's getHasHot() is true or no
 * topic info was set, a second "精选" tab. setTopicInfo should be called before the view is
 * created; without it the topic header and similar topics are not shown.
 */
public class FeedTabFragment extends BaseFragment {

    private static final String TAG = FeedTabFragment.class.getSimpleName();

    private ViewPagerIndicator indicator;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Both pages are always created in initTabs, even when only one is reachable; the adapter
     * hands them out by position and the swipe listener refreshes them directly.
     */
    private FeedDataFragment latestFragment;
    private FeedDataFragment hotFragment;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView errorTipView;
    // topic info
    private BaseSimpleDraweeView coverImageView;
    private TextView topicNameView;
    private TextView topicDescView;

    /**
     * Set by setTopicInfo and again from the arguments in onCreate, so whichever runs last wins;
     * this value is passed to both feed pages, the impression editor and the impressions list.
     */
    private String topicName;
    private boolean isCityTopic;
    private PoiCommentPublishView poiCommentPublishView;

    /**
     * Null unless setTopicInfo was called; a null value counts as having a hot page and hides the
     * similar-topics block.
     */
    private GetTopicCity topicInfo;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FeedTabFragment.
     */
    public static FeedTabFragment newInstance(String topic, boolean isCityTopic) {
        // The two arguments are read back in onCreate; topic must not be null because indexOf is
        // called on it.
        Bundle args = new Bundle();
        args.putString("topic_name", topic);
        //topic names containing the impression marker are always city topics
        isCityTopic = isCityTopic || (topic.indexOf("印象@") >= 0);
        args.putBoolean("city_topic", isCityTopic);
        FeedTabFragment fragment = new FeedTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * topicInfo must be non-null, since its name is read at once.
     */
    public void setTopicInfo(GetTopicCity topicInfo) {
        this.topicInfo = topicInfo;
        this.topicName = topicInfo.getName();
    }

    private ViewPagerIndicator.IndicatorClickListener indicatorClickListener = new ViewPagerIndicator.IndicatorClickListener() {
        @Override
        public void onClick(int index) {
            // Only moves the pager, with a smooth scroll; onPageSelected then updates the
            // indicator, so taps and swipes both end with the indicator on the shown page.
            viewPager.setCurrentItem(index, true);
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            indicator.setPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private FeedDataFragment.OnDataChangedListener refreshDoneListener = new FeedDataFragment.OnDataChangedListener() {

        @Override
        public void onDataChanged() {
            // Shared by both pages, so a data change from either one ends the spinner; the null
            // check guards calls made before initViews has bound the layout.
            if (swipeRefreshLayout != null) {swipeRefreshLayout.setRefreshing(false);}
        }
    };

    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Position 0 is the latest page and any other position the hot page, the same split
            // getItem uses.
            if (viewPager.getCurrentItem() == 0) {
                latestFragment.refresh();
            } else {
                hotFragment.refresh();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            topicName = args.getString("topic_name");
            isCityTopic = args.getBoolean("city_topic");
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent view, so the root's XML layout params are not applied; the view
        // is kept in the inherited layout field and passed to initViews.
        layout = View.inflate(getActivity(), R.layout.feed_tab_fragment, null);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first: initTabs uses the indicator and pager it binds, and
        // refreshTopicHeader returns early until the header views are set.
        initViews(layout);
        initTabs();
    }

    private void initViews(View view) {
        if (topicInfo != null) {
            // The block is filled only with at least three similar topics, and only the first
            // three are shown, each title wrapped in # marks, so a name Beach shows as #Beach#;
            // with fewer than three, the block's visibility stays as the layout sets it.
            if (null != topicInfo.getSimilar() && topicInfo.getSimilar().size() >= 3) {
                getViewById(R.id.city_topic).setVisibility(View.VISIBLE);
                Similar similar1 = (Similar) topicInfo.getSimilar().get(0);
                Similar similar2 = (Similar) topicInfo.getSimilar().get(1);
                Similar similar3 = (Similar) topicInfo.getSimilar().get(2);
                ((TextView) getViewById(R.id.title1)).setText("#" + similar1.getName() + "#");
                ((TextView) getViewById(R.id.title2)).setText("#" + similar2.getName() + "#");
                ((TextView) getViewById(R.id.title3)).setText("#" + similar3.getName() + "#");
                // An image is requested only for a non-empty URL, so an empty one leaves that view
                // at its default.
                if (!TextUtils.isEmpty(similar1.getImage())) {
                    ImageUtil.callIntendForNeedPic(similar1.getImage(), (BaseSimpleDraweeView) getViewById(R.id.image1));
                }
                if (!TextUtils.isEmpty(similar2.getImage())) {
                    ImageUtil.callIntendForNeedPic(similar2.getImage(), (BaseSimpleDraweeView) getViewById(R.id.image2));
                }
                if (!TextUtils.isEmpty(similar3.getImage())) {
                    ImageUtil.callIntendForNeedPic(similar3.getImage(), (BaseSimpleDraweeView) getViewById(R.id.image3));
                }
            }
        } else {
            getViewById(R.id.city_topic).setVisibility(View.GONE);
        }
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(swipeRefreshListener);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.id_stickynavlayout_indicator);
        indicator.setIndicatorClickListener(indicatorClickListener);
        //不存在精选
        if (topicInfo != null && !topicInfo.getHasHot()) {
            // With no hot page the tab bar is hidden, matching the adapter's count of 1.
            indicator.setVisibility(View.GONE);
        }
        viewPager = (ViewPager) view.findViewById(R.id.id_stickynavlayout_viewpager);
        poiCommentPublishView = (PoiCommentPublishView) view.findViewById(R.id.topic_poi_comment_publish);

        coverImageView = (BaseSimpleDraweeView) view.findViewById(R.id.simple_drawee_view);
        topicNameView = (TextView) view.findViewById(R.id.topic_name);
        topicDescView = (TextView) view.findViewById(R.id.topic_desc);
        errorTipView = (TextView) view.findViewById(R.id.error_tip);

        View participateTopicLayout = view.findViewById(R.id.participate_in_topic_layout);
        // Always shown; a tap leads to the impression source dialog.
        participateTopicLayout.setVisibility(View.VISIBLE);
        participateTopicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no logged-in user, login is asked for first and the dialog opens only on
                // login success; start and cancel do nothing.
                if (ChufabaApplication.getCurrentUser() == null) {
                    LoginDialog.createWithCallback(getActivity(), null, new LoginDialog.LoginCallback() {
                        @Override
                        public void start(Object param) {
                        }

                        @Override
                        public void success(Object param) {
                            showImpressionSourceDialog();
                        }

                        @Override
                        public void cancel(Object param) {
                        }
                    });
                } else {
                    showImpressionSourceDialog();
                }
            }
        });
    }

    private void initTabs() {

        // Both labels are set even when only one page exists; the indicator is hidden in that
        // case.
        indicator.setIndicatorText("最新", "精选");
        // 101: latest feed, 102: hot feed
        latestFragment = FeedDataFragment.newInstance(101, topicName);
        hotFragment = FeedDataFragment.newInstance(102, topicName);

        latestFragment.setOnDataChangedListener(refreshDoneListener);
        hotFragment.setOnDataChangedListener(refreshDoneListener);
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // Same rule as hiding the indicator: 2 pages when topicInfo is null or has hot
                // content, otherwise 1, so the hot page can't be reached without hot content.
                return (topicInfo == null || topicInfo.getHasHot()) ? 2 : 1;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? latestFragment : hotFragment;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Called here, after initViews has bound the header views it needs.
        refreshTopicHeader();

        // With a hot page the screen opens on the hot tab, otherwise on latest; the indicator
        // update is posted to its message queue, so it runs after this method returns instead of
        // at once.
        if (topicInfo == null || topicInfo.getHasHot()) {
            indicator.post(new Runnable() {
                @Override
                public void run() {
                    indicator.setPage(1);
                }
            });
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    private void showImpressionSourceDialog() {
        // The list order fixes the positions handled in the switch: 0 opens the editor, 1 opens
        // the user's existing impressions.
        List<String> items = new ArrayList<String>(2);
        items.add("添加新印象");
        items.add("从现有印象中选择");
        SlideUpListDialog.showItemsDialog(getActivity(), items, null, new SlideUpListDialog.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                switch (position) {
                    case 0:
                        openPoiCommentEditor();
                        break;
                    case 1:
                        openMyImpressions();
                        break;
                }
            }
        });
    }

    private void openPoiCommentEditor() {
        Intent intent = new Intent(getActivity(), PoiCommentEditActivity.class);
        intent.putExtra(PoiCommentEditActivity.EXTRA_WRITE_IMPRESSION, true);
        intent.putExtra(CreatePoiCommentSelectPoiActivity.EXTRA_TOPIC_NAME, topicName);
        // Request code 100 is the one onActivityResult checks before reading the editor's result.
        startActivityForResult(intent, 100);
    }

    private void openMyImpressions() {
        // Started from the activity rather than for a result, so nothing returns to
        // onActivityResult from this screen.
        getActivity().startActivity(new Intent(getActivity(), MyPoiCommentsActivity.class).putExtra(MyPoiCommentsActivity.TOPIC_KEY, topicName));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the more item is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.more) {
            List<String> items = new ArrayList<String>(2);
            items.add("更多话题");
            items.add("分享");
            SlideUpListDialog.showItemsDialog(getActivity(), items, null, new SlideUpListDialog.OnItemClickListener() {
                @Override
                public void onClick(int position) {
                    switch (position) {
                        case 0:
                            // Opens the topic list with no extras.
                            startActivity(new Intent(getActivity(), TopicLastActivity.class));
                            break;
                        case 1:
                            shareTopic();
                            break;
                    }
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void shareTopic() {
        // Every field of the share comes from topicInfo, so setTopicInfo must have been called
        // before sharing. The analytics event is sent only when a share completes; errors and
        // cancels are ignored.
        RepostDialog dialog = new RepostDialog(getActivity(), false, true);
        dialog.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "topic_share");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });

        dialog.setText("这个话题有意思：" + topicInfo.getName());
        dialog.setImageUrl(topicInfo.getImage());
        // The link is the topic's relative url prefixed with a fixed host and is used as url, site
        // and site url alike; the chat message below keeps the relative url.
        String url = "http://travel.example" + topicInfo.getUrl();
        dialog.setUrl(url);
        dialog.setSite(url);
        dialog.setSiteUrl(url);
        dialog.setTitle(getString(R.string.app_name));

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setTitle(topicInfo.getName());
        chatMessage.setSubTitle("");
        chatMessage.setResourceType(ResourceType.TOPIC);
        chatMessage.setUrl(topicInfo.getUrl());
        chatMessage.setImage(topicInfo.getImage());
        dialog.setChatMessage(chatMessage);
        dialog.show();
    }

    private void refreshTopicHeader() {
        // Returns early when no topic info was set, or when the header views are not bound yet.
        if (topicInfo == null || coverImageView == null) return;
        if (!StringUtils2.isBlank(topicInfo.getImage())) {
            ImageUtil.callIntendForNeedPic(topicInfo.getImage(), coverImageView);
        } else {
            // With a blank image, a built-in cover is chosen by getCoverResource from the length
            // of the name.
            ImageUtil.callIntendForNeedPic(ImageUtil.UserImage.getCoverResource(topicInfo.getName().length()), coverImageView);
        }

        topicNameView.setText(topicInfo.getName());
        // The description line is hidden when the text is blank, so no empty row is left.
        if (!StringUtils2.isBlank(topicInfo.getDesc())) {
            topicDescView.setVisibility(View.VISIBLE);
            topicDescView.setText(topicInfo.getDesc());
        } else {
            topicDescView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null result intent is ignored, and resultCode is not checked. The comment is published
        // only when the editor sets EXTRA_POI_CMT_RESULT to true.
        if (data != null) {
            if (requestCode == 100) {
                boolean result = data.getBooleanExtra(PoiCommentEditActivity.EXTRA_POI_CMT_RESULT, false);
                // The comment is read every time but used only when result is true.
                PoiComment poiComment = data.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);
                if (result) {
                    poiCommentPublishView.setPoiComment(poiComment);
                    poiCommentPublishView.startShowing();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Adds nothing beyond the superclass.
        super.onDestroy();
    }

}
