/*
 * Hosts two child fragments, routes and themes, in one container and switches between them with a
 * two-tab indicator, hiding one and showing the other instead of replacing them. The selected tab
 * index is saved under tab_mode and read back in onCreate. onCreateView sets up the indicator,
 * then reuses children found by tag or creates new ones, and commits a transaction for the
 * selected tab. Both children get one retry listener that refreshes both of them.
 */
package com.jalrarex.chufaba.moudles.find.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.viewpager.ViewPagerIndicator;
import com.jalrarex.chufaba.moudles.base.BaseFragment;

import java.util.ArrayList;

public class FindFragment extends BaseFragment {

    private View rootView;
    private ViewPagerIndicator indicator;
    /**
     * 0 selects routes and 1 themes; any other value matches no case in showSelectedTab, so an
     * empty transaction is committed.
     */
    private int selectedTab = 0;
    private FindRoutesFragment routesFragment = null;
    private FindThemesFragment themesFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start keeps tab 0; after recreation the saved tab is used if present.
        if (savedInstanceState == null) {
            // do nothing
        } else if (savedInstanceState.containsKey("tab_mode")) {
            selectedTab = savedInstanceState.getInt("tab_mode", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.find_fragment_layout, container, false);
        initIndicator();
        initChildFragments();
        return rootView;
    }

    private void initIndicator() {
        indicator = (ViewPagerIndicator) rootView.findViewById(R.id.find_fragment_indicator);
        indicator.setIndicatorClickListener(indicatorClickListener);
        ArrayList<CharSequence> tabs = new ArrayList<CharSequence>();
        tabs.add("行程");
        tabs.add("去处");
        indicator.setIndicatorTextAndPage(tabs, 16);
    }

    private void initChildFragments() {

        // Looking up by tag first reuses the children the child FragmentManager restored after
        // recreation, so they are not added twice; the tags must match those used in
        // showSelectedTab. The retry listener is set on found and new children alike.
        routesFragment = (FindRoutesFragment) getChildFragmentManager().findFragmentByTag("find_routes_fragment");
        if (routesFragment == null) {
            routesFragment = FindRoutesFragment.newInstance();
        }
        routesFragment.setErrorRetryListener(refreshListener);

        themesFragment = (FindThemesFragment) getChildFragmentManager().findFragmentByTag("find_themes_fragment");
        if (themesFragment == null) {
            themesFragment = FindThemesFragment.newInstance();
        }
        themesFragment.setErrorRetryListener(refreshListener);

        this.showSelectedTab();
    }

    private void showSelectedTab() {
        // Runs on every tab change as well as at creation, so a child already added is only shown
        // or hidden.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Both children are placed in the same container, and each one is added only if it is not
        // already added. Each case ends by showing the selected tab's fragment and hiding the
        // other one.
        switch (selectedTab) {
            case 0:
                if (!themesFragment.isAdded()) {
                    fragmentTransaction.add(R.id.find_fragment_content_layout, themesFragment, "find_themes_fragment");
                }
                if (!routesFragment.isAdded()) {
                    fragmentTransaction.add(R.id.find_fragment_content_layout, routesFragment, "find_routes_fragment");
                }
                fragmentTransaction.hide(themesFragment);
                fragmentTransaction.show(routesFragment);
                break;
            case 1:
                if (!routesFragment.isAdded()) {
                    fragmentTransaction.add(R.id.find_fragment_content_layout, routesFragment, "find_routes_fragment");
                }
                if (!themesFragment.isAdded()) {
                    fragmentTransaction.add(R.id.find_fragment_content_layout, themesFragment, "find_themes_fragment");
                }
                fragmentTransaction.hide(routesFragment);
                fragmentTransaction.show(themesFragment);
                break;
        }
        // commit schedules the transaction rather than running it at once.
        fragmentTransaction.commit();
    }

    public ViewPagerIndicator.IndicatorClickListener indicatorClickListener = new ViewPagerIndicator.IndicatorClickListener() {
        @Override
        public void onClick(int index) {
            // Tapping the current tab does nothing; otherwise the index, indicator and visible
            // child all change together.
            if (selectedTab != index) {
                selectedTab = index;
                indicator.setPage(selectedTab);
                showSelectedTab();
            }
        }
    };

    private RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void refreshChildren() {
            // A retry from either child refreshes both; the null checks cover a call made before
            // initChildFragments has run.
            if (routesFragment != null) {
                routesFragment.refresh();
            }
            if (themesFragment != null) {
                themesFragment.refresh();
            }
        }
    };

    /**
     * Passed to each child as its error retry listener.
     */
    public interface RefreshListener {
        public void refreshChildren();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the same tab is shown after recreation.
        outState.putInt("tab_mode", selectedTab);
    }
}
