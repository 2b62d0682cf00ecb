/*
 * Shows the followings and followers of a user in two ViewPager tabs, each a
 * SocialRelationListFragment built from the uid in the intent. The counts passed in label the
 * tabs. The following tab's label is updated whenever its fragment reports a new count. On finish
 * the activity returns RESULT_OK with the following fragment's getFollowingCount value under
 * EXTRA_FOLLOW_CHANGE.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.user.fragment.SocialRelationListFragment;
import com.jalrarex.common.wiget.SlidingTabLayout;

/**
 * 关注和粉丝：two tabs of SocialRelationListFragment for the user EXTRA_UID. The counts in
 * EXTRA_FOLLOWING / EXTRA_FOLLOWER are shown on the tabs (-1 when unknown). The change in the
 * following count made here goes back to the caller as EXTRA_FOLLOW_CHANGE.
 */
public class SocialRelationListActivity extends BaseActivity {

    public static final String EXTRA_UID = SocialRelationListActivity.class.getName() + "_uid";
    public static final String EXTRA_FOLLOWER = SocialRelationListActivity.class.getName() + "_follower";
    public static final String EXTRA_FOLLOWING = SocialRelationListActivity.class.getName() + "_following";
    public static final String EXTRA_FOLLOW_CHANGE = SocialRelationListActivity.class.getName() + "_follow_change";

    private SlidingTabLayout slidingTabs;
    private SocialRelationListFragment followingFragment;
    private SocialRelationListFragment followerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_relation_list_activity);
        // The uid defaults to -1 when absent; the title depends on whether it equals the current
        // user's main_account.
        int uid = getIntent().getIntExtra(EXTRA_UID, -1);
        final int followings = getIntent().getIntExtra(EXTRA_FOLLOWING, -1);
        final int followers = getIntent().getIntExtra(EXTRA_FOLLOWER, -1);
        boolean isSelf = ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == uid;
        setTitle(isSelf ? "我的关注和粉丝" : "TA的关注和粉丝");

        // An unknown total lets the list page on until the server returns an empty page.
        followingFragment = SocialRelationListFragment.newInstance(uid, followings < 0 ? Integer.MAX_VALUE / 2 : followings, 1);
        followerFragment = SocialRelationListFragment.newInstance(uid, followers < 0 ? Integer.MAX_VALUE / 2 : followers, 0);
        // Only the following tab is relabelled as its count changes; the follower tab keeps the
        // count from the intent. slidingTabs is read only when the callback runs, after onCreate
        // has assigned it.
        followingFragment.setCountListener(new SocialRelationListFragment.CountListener() {
            @Override
            public void onCountChanged(int count) {
                slidingTabs.setTabText(0, tabText("关注", count));
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.social_relation_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? followingFragment : followerFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Initial labels come from the intent counts.
                return position == 0 ? tabText("关注", followings) : tabText("粉丝", followers);
            }
        });

        slidingTabs = (SlidingTabLayout) findViewById(R.id.social_relation_tabs);
        slidingTabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        slidingTabs.setDistributeEvenly(true);
        slidingTabs.setViewPager(viewPager);
    }

    /**
     * A negative count means unknown and gives the bare label; ("关注", 12) gives "关注 12", while
     * ("关注", -1) gives "关注".
     */
    private static String tabText(String label, int count) {
        return count >= 0 ? label + " " + count : label;
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Sends 0 when no fragment was built; the result is set on every call to finish, including
        // a back press.
        data.putExtra(EXTRA_FOLLOW_CHANGE, followingFragment == null ? 0 : followingFragment.getFollowingCount());
        setResult(RESULT_OK, data);
        super.finish();
    }
}
