/*
 * Shows notifications (通知) and private messages (私信) as two tabs in a ViewPager with a sliding tab
 * strip. References to the two child fragments are captured as the pager instantiates them, so
 * refreshFragments can tell whichever of them exist to clear their unread state.
 */
package com.jalrarex.chufaba.moudles.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.chat.fragment.ChatAllHistoryFragment;
import com.jalrarex.chufaba.moudles.common.notification.NotificationListFragment;
import com.jalrarex.common.wiget.SlidingTabLayout;

public class MessageFragment extends BaseFragment {

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    private NotificationListFragment notificationFragment;
    private ChatAllHistoryFragment chatFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_view_pager_layout, null);
        initViews(v);
        setupPager();
        return v;
    }

    private void initViews(View v) {
        tabLayout = (SlidingTabLayout) v.findViewById(R.id.tab_layout);
        tabLayout.setCustomTabView(R.layout.tab_indicator_green, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        tabLayout.setDistributeEvenly(true);

        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
    }

    private void setupPager() {
        // The references are cleared each time the view is created and refilled only by
        // instantiateItem, so they do not point at fragments from an earlier view.
        notificationFragment = null;
        chatFragment = null;
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "通知" : "私信";
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int i) {
                // FragmentPagerAdapter calls getItem only when its child manager has no fragment
                // for that position, so the new instance made here is not always the one shown.
                return i == 0 ? NotificationListFragment.newInstance() : ChatAllHistoryFragment.newInstance();
            }

            // Captures the fragment the adapter actually uses, whether getItem just created it or
            // it was reattached from the child fragment manager. Any position other than 0 is
            // treated as the chat page.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment f = (Fragment) super.instantiateItem(container, position);
                if (position == 0) {
                    notificationFragment = (NotificationListFragment) f;
                } else {
                    chatFragment = (ChatAllHistoryFragment) f;
                }
                return f;
            }
        });
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(pageChangeListener);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (viewPager != null) {
                // Keeps the pager on the position the tab strip reports as selected.
                viewPager.setCurrentItem(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Public entry point for "read all": marks the notifications and the chat conversations as
     * read. Each child is updated only if it has been created.
     */
    public void refreshFragments() {
        refreshChildFragments();
    }

    private void refreshChildFragments() {
        if (notificationFragment != null) {
            notificationFragment.markAllAsRead();
        }
        if (chatFragment != null) {
            chatFragment.resetUnreadCounts();
        }
    }
}
