/*
 * Hosts a two-page pager of domestic and abroad destination lists under a SlidingTabLayout with a
 * green indicator; onCreate reads the requested tab from the intent and initTabs builds both
 * fragments, attaches the adapter and selects the starting page.
 */
package com.jalrarex.chufaba.moudles.destination;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.common.wiget.SlidingTabLayout;

public class DetinationDetailActivity extends BaseActivity {
    /**
     * The key becomes "DetinationDetailActivity_table_index"; getExtras() must be non-null, and a
     * missing value reads as 0.
     */
    public static final String EXTRA_TABLE_INDEX = DetinationDetailActivity.class.getSimpleName() + "_table_index";
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private DomesticFragment domesticFragment;
    private AbroadFragment abroadFragment;

    private int tableIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detination_detail);


        tableIndex = getIntent().getExtras().getInt(EXTRA_TABLE_INDEX);
        setTitle(getString(R.string.destination_detail_title));
        initTabs();

    }

    private void initTabs() {
        tabLayout = (SlidingTabLayout) getViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator_green, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        tabLayout.setDistributeEvenly(true);

        // The fragments must exist before the pager asks the adapter for pages, since getItem
        // returns these fields.
        initFragments();

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        viewPager.setAdapter(pagerAdapter);

        // setViewPager comes after setAdapter so the tabs are built from the adapter's two page
        // titles.
        tabLayout.setViewPager(viewPager);

        // The index is inverted: tableIndex 0 opens page 1 (abroad), and any other value opens
        // page 0 (domestic).
        viewPager.setCurrentItem(tableIndex == 0? 1:0);

    }

    private void initFragments() {
        domesticFragment = new DomesticFragment();
        abroadFragment = new AbroadFragment();
    }


    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int i) {
            // Page 0 is domestic and page 1 is abroad; getPageTitle follows the same order.
            return i == 0 ? domesticFragment : abroadFragment ;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.destination_domestic) : getString(R.string.destination_abroad);
        }
    };
}
