package com.jalrarex.chufaba.moudles.find.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.impression.CreatePoiCommentSelectPoiActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;

/**
 * Two feed tabs in a ViewPager with custom tab headers. A badge on the second tab shows the count
 * passed to newInstance.
 */
public class TrendsFragment extends BaseFragment {

    private TextView titleOne;
    private View indicatorOne;
    private TextView titleTwo;
    private View indicatorTwo;
    private TextView notiBadge;

    private View tabOne;
    private View tabTwo;

    private ViewPager viewPager;
    private final ArrayList<FeedFragment> feeds = new ArrayList<>(2);

    /**
     * feedsCount drives the second tab's badge. A value of 0 or less hides it.
     */
    public static TrendsFragment newInstance(int feedsCount) {
        TrendsFragment fragment = new TrendsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("feeds_count", feedsCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.trends_fragment, null);
        setupViews(view);
        // Registered here and unregistered in onDestroyView, so each registration is paired with a
        // view's lifetime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedReceiver, new IntentFilter(BroadcastActions.feedsReadAction));
        return view;
    }

    private void setupViews(View root) {
        // Page 0 holds feed type 101 and page 1 holds feed type 102. onPageSelected relies on this
        // order.
        feeds.add(FeedFragment.newInstance(101, false));
        feeds.add(FeedFragment.newInstance(102, true));
        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return feeds.get(position);
            }

            @Override
            public int getCount() {
                return feeds.size();
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                FeedFragment fragment = feeds.get(position);
                // Only the 102 feed is refreshed on selection, and only when it is empty.
                if (fragment.getFeedType() == 102) {
                    fragment.refreshIfEmpty();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabOne = root.findViewById(R.id.tab0);
        titleOne = (TextView) root.findViewById(R.id.title0);
        indicatorOne = root.findViewById(R.id.indicator0);
        tabTwo = root.findViewById(R.id.tab1);
        titleTwo = (TextView) root.findViewById(R.id.title1);
        indicatorTwo = root.findViewById(R.id.indicator1);
        notiBadge = (TextView) root.findViewById(R.id.noti1);

        // The initial header state matches page 0, which the pager shows first.
        indicatorOne.setVisibility(View.VISIBLE);
        indicatorTwo.setVisibility(View.GONE);
        tabOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updates the header at once. onPageSelected calls selectTab again with the same
                // value, which changes nothing.
                selectTab(0);
                viewPager.setCurrentItem(0, true);
            }
        });
        tabTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
                viewPager.setCurrentItem(1, true);
            }
        });
        boolean showed = false;
        Bundle args = getArguments();
        if (args != null) {
            int feedsCount = args.getInt("feeds_count", 0);
            if (feedsCount > 0) {
                // For example, 150 shows "99+" and 42 shows "42".
                if (feedsCount > 99) {
                    notiBadge.setText("99+");
                    showed = true;
                } else {
                    notiBadge.setText(feedsCount + "");
                    showed = true;
                }
            }
        }
        // Hidden when there are no arguments or the count is 0 or less.
        if (!showed) {
            notiBadge.setVisibility(View.GONE);
        }
        root.findViewById(R.id.create_pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users see the login dialog first. The create screen opens only after
                // login succeeds, and cancelling does nothing.
                if (ChufabaApplication.getCurrentUser() == null) {
                    LoginDialog.createWithCallback(getActivity(), 1, new LoginDialog.LoginCallback() {
                        @Override
                        public void start(Object message) {}

                        @Override
                        public void success(Object message) {
                            startActivity(new Intent(getActivity(), CreatePoiCommentSelectPoiActivity.class));
                        }

                        @Override
                        public void cancel(Object message) {}
                    });
                } else {
                    startActivity(new Intent(getActivity(), CreatePoiCommentSelectPoiActivity.class));
                }

            }
        });
    }

    private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters on the first broadcast, so the badge is cleared at most once per
            // registration.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
            postAfterViewCreated(new Runnable() {
                @Override
                public void run() {
                    // notiBadge is null until setupViews has run.
                    if (notiBadge != null && notiBadge.getVisibility() == View.VISIBLE) {
                        notiBadge.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);
        super.onDestroyView();
    }

    /**
     * Only positions 0 and 1 change the header. Any other value leaves it unchanged.
     */
    private void selectTab(int position) {
        switch (position) {
            case 0:
                indicatorTwo.setVisibility(View.GONE);
                indicatorOne.setVisibility(View.VISIBLE);
                titleOne.setTextColor(DisplayUtil.getCachedColor(getResources(), R.color.common_green));
                titleTwo.setTextColor(DisplayUtil.getCachedColor(getResources(), R.color.common_black));
                break;
            case 1:
                indicatorTwo.setVisibility(View.VISIBLE);
                indicatorOne.setVisibility(View.GONE);
                titleOne.setTextColor(DisplayUtil.getCachedColor(getResources(), R.color.common_black));
                titleTwo.setTextColor(DisplayUtil.getCachedColor(getResources(), R.color.common_green));
                break;
        }
    }
}
