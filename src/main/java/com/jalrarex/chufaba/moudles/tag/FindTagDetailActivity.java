/*
 * Shows one tag's content in two swipeable tabs, routes first and themes second, under a title
 * taken from the tag name. The name comes from the launching intent's EXTRA_TAG_NAME and, if blank
 * there, from the saved state written by onSaveInstanceState. onCreate must set the layout and
 * look up the pager and tab bar before initContent builds both fragments and wires up the adapter,
 * tabs and retry listener. The pager adapter shares the two fragment fields and may swap in
 * fragments the fragment manager already holds, and the shared refresh listener reloads whichever
 * of them exist.
 */
package com.jalrarex.chufaba.moudles.tag;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.find.fragment.FindFragment;
import com.jalrarex.chufaba.moudles.tag.fragment.TagRoutesFragment;
import com.jalrarex.chufaba.moudles.tag.fragment.TagThemesFragment;
import com.jalrarex.chufaba.util.StringUtils2;

public class FindTagDetailActivity extends BaseActivity {
    /**
     * Key for both the intent extra and the saved-state bundle; the class-name prefix keeps it
     * apart from other extras.
     */
    public static final String EXTRA_TAG_NAME = FindTagDetailActivity.class.getName() + "_tag_name";

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TagRoutesFragment routesFragment = null;
    private TagThemesFragment themesFragment = null;
    private String tagName;

    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            // Position 0 is routes and every other position is themes. FragmentPagerAdapter calls
            // this only when the fragment manager has no fragment for the position yet.
            return position == 0 ? routesFragment : themesFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the manager already holds for this position, or
            // else one from getItem. The fields are then pointed at the instance actually shown,
            // and it is given the retry listener again.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof TagRoutesFragment) {
                routesFragment = (TagRoutesFragment) fragment;
                routesFragment.setRetryListener(refreshListener);
            } else if (fragment instanceof TagThemesFragment) {
                themesFragment = (TagThemesFragment) fragment;
                themesFragment.setRetryListener(refreshListener);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Titles follow getItem's order: journal for the routes tab at 0, theme for
                    // the rest.
                    return getString(R.string.common_journal);
                default:
                    return getString(R.string.common_theme);
            }
        }
    };

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab != null && viewPager != null) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagName = getIntent().getStringExtra(EXTRA_TAG_NAME);
        // The intent value wins; the saved one is read only when the intent carries a blank name.
        if (StringUtils2.isBlank(tagName) && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_TAG_NAME)) {
            tagName = savedInstanceState.getString(EXTRA_TAG_NAME);
        }
        setContentView(R.layout.find_tags_detail_activity);
        // initViews must run first, because initContent uses viewPager and tabLayout directly.
        initViews();
        initContent();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    }

    private void initContent() {
        if (!StringUtils2.isBlank(tagName)) {
            setTitle(tagName);
        } else {
            setTitle(R.string.find_tag_page_title);
        }
        // Both fragments get the same tag name, which may be blank. They are built before the
        // adapter is set so that getItem has them to return.
        routesFragment = TagRoutesFragment.newInstance(tagName);
        routesFragment.setRetryListener(refreshListener);
        themesFragment = TagThemesFragment.newInstance(tagName);
        themesFragment.setRetryListener(refreshListener);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(tabSelectedListener);
    }

    /**
     * Field initializers run at construction, so this is non-null by onCreate despite its
     * position. A retry in either fragment reloads both, skipping any not yet created.
     */
    private FindFragment.RefreshListener refreshListener = new FindFragment.RefreshListener() {
        @Override
        public void refreshChildren() {
            if (routesFragment != null) {
                routesFragment.reload();
            }
            if (themesFragment != null) {
                themesFragment.reload();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the resolved name, including one that came from an earlier saved state, so a
        // further recreation still finds it.
        outState.putString(EXTRA_TAG_NAME, tagName);
    }
}
