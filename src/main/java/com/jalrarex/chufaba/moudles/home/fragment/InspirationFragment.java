/*
 * Hosts four content tabs in a ViewPager with a sliding tab strip: featured (精选), custom (定制), hot
 * (热门) and following (关注). All four child fragments are created once and kept attached. The pager
 * opens on the page named by the activity intent's currentPager extra. A single scrollOffset, set
 * by the host, is pushed into each page as it is selected, so its header translation and list
 * scroll line up with the other pages; page changes are also forwarded to an optional
 * OnPageChangedListener.
 */
package com.jalrarex.chufaba.moudles.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.listener.OnPageChangedListener;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.custom.fragment.HomeFragment;
import com.jalrarex.chufaba.moudles.find.fragment.DiscoveryIndexFragmentV2;
import com.jalrarex.chufaba.moudles.find.fragment.FeedDiscoveryFragment;
import com.jalrarex.chufaba.moudles.find.fragment.FeedFollowFragment;
import com.jalrarex.common.wiget.SlidingTabLayout;

public class InspirationFragment extends BaseFragment implements FeedFollowFragment.FeedListener {

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private TextView remindPoint;

    private DiscoveryIndexFragmentV2 discoveryFragment; // 精选
    private FeedDiscoveryFragment feedDiscoveryFragment; // 热门
    private FeedFollowFragment feedFollowFragment; // 关注
    private HomeFragment customFragment; // 定制
    private OnPageChangedListener pageCallback;

    /**
     * Shared offset, set from outside through setScrollOffset and replayed onto whichever page
     * becomes selected.
     */
    private float scrollOffset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inspiration_fragment_layout, null);
        // layout is stored before initViews, which finds the tab strip through getViewById rather
        // than through v.
        layout = v;
        initViews(v);
        setupPager();
        return v;
    }

    private void initViews(View v) {
        // 初始化页签
        tabLayout = (SlidingTabLayout) getViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator_green, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        tabLayout.setDistributeEvenly(true);

        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        remindPoint = (TextView) v.findViewById(R.id.tab_layout_remind_point);
    }

    private void setupPager() {
        discoveryFragment = new DiscoveryIndexFragmentV2();
        feedDiscoveryFragment = new FeedDiscoveryFragment();
        feedFollowFragment = FeedFollowFragment.newInstance(102, false);
        feedFollowFragment.setFeedListener(this);
        customFragment = new HomeFragment();
        // A limit of 5 is more than the 4 pages, so every page stays attached while swiping.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                // Titles and getItem use the same order; changing one without the other would put
                // the wrong label on the content.
                return position == 0 ? "精选" : position == 1 ? "定制" : position == 2 ? "热门" : "关注";
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Fragment getItem(int i) {
                return i == 0 ? discoveryFragment : i == 1 ? customFragment : i == 2 ? feedDiscoveryFragment : feedFollowFragment;
            }
        });
        // A missing extra falls back to page 0. The jump is made without animation and before the
        // tab strip is attached.
        viewPager.setCurrentItem(getActivity().getIntent().getIntExtra("currentPager", 0), false);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (viewPager != null) {
                    // Selecting the hot tab, index 2, hides the remind dot.
                    if (position == 2) {
                        remindPoint.setVisibility(View.GONE);
                    }
                    if (pageCallback != null) {
                        pageCallback.onPageChanged(position);
                    }
                    // Each page exposes its own pair of methods, but all take the same offset:
                    // first the header is moved, then the list is scrolled by that amount. For
                    // example, an offset of 120 set earlier is applied to whichever tab is newly
                    // shown.
                    switch (position) {
                        case 0:
                            discoveryFragment.updateHeaderOffset(scrollOffset);
                            discoveryFragment.scrollListBy(scrollOffset);
                            break;
                        case 1:
                            customFragment.setTransaltion(scrollOffset);
                            customFragment.scrollRecycleView(scrollOffset);
                            break;
                        case 2:
                            feedDiscoveryFragment.applyTranslation(scrollOffset);
                            feedDiscoveryFragment.scrollListBy(scrollOffset);
                            break;
                        case 3:
                            feedFollowFragment.applyHeaderTranslation(scrollOffset);
                            feedFollowFragment.scrollContent(scrollOffset);
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void setPageCallback(OnPageChangedListener pageCallback) {
        this.pageCallback = pageCallback;
    }

    /**
     * Returns 0 before the view has been created.
     */
    public int getCurrentPage() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public float getScrollOffset() {
        return scrollOffset;
    }

}
