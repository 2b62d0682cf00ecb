/*
 * Shows two swipeable tabs for one destination, a place list and a route list, set up from the
 * extras of the launching intent. onCreate reads the tab type, destination id and title, then
 * setupViews styles the tab strip, builds both fragments with the same id argument and binds the
 * pager to the strip. createFragments has to run before the adapter is attached, because the
 * adapter hands out the fragment fields as they stand when it is asked.
 */
package com.jalrarex.chufaba.moudles.destination.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.common.wiget.SlidingTabLayout;

public class DestinationMoreActivity extends BaseActivity {

    public final static String EXTRA_DESTINATION_TYPE = DestinationMoreActivity.class.getSimpleName() + "_destination_type";

    public final static String EXTRA_DESTINATION_ID = DestinationMoreActivity.class.getSimpleName() + "_destination_id";

    public final static String EXTRA_DESTINATION_TITLE = DestinationMoreActivity.class.getSimpleName() + "_destination_title";

    private ViewPager viewPager;
    /**
     * The default of 1000 leaves the pager on the first tab; only 1100 moves it to the route tab.
     */
    private int initialTab = 1000;

    private SlidingTabLayout tabLayout;

    private PlaceMoreFragment placeFragment;

    private RouteFragment routeFragment;

    private int destinationId;

    private String destinationTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_more);
        // getExtras() is not checked, so the activity must be started with an extras bundle; a
        // missing id reads as 0 through Bundle.getInt.
        initialTab = getIntent().getExtras().getInt(EXTRA_DESTINATION_TYPE, 1000);
        destinationId = getIntent().getExtras().getInt(EXTRA_DESTINATION_ID);
        destinationTitle = getIntent().getExtras().getString(EXTRA_DESTINATION_TITLE);
        setTitle(destinationTitle);
        setupViews();
    }

    private void setupViews() {
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator_green, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        tabLayout.setDistributeEvenly(true);
        // Runs before setAdapter because getItem returns these fields directly and would hand out
        // null if they were not yet built.
        createFragments();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // type 1100 opens on the route tab
        if (initialTab == 1100) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * getCount fixes the pager at two pages, so position is only ever 0 or 1: 0 maps to the place
     * list and its title, 1 to the route list and its title.
     */
    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? placeFragment : routeFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.destination_more_place) : getString(R.string.destination_more_route);
        }
    };

    private void createFragments() {

        // One bundle serves as the arguments of both fragments; each reads only the destination id
        // from it.
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_DESTINATION_ID, destinationId);

        placeFragment = new PlaceMoreFragment();
        placeFragment.setArguments(extras);
        routeFragment = new RouteFragment();
        routeFragment.setArguments(extras);
    }


}
