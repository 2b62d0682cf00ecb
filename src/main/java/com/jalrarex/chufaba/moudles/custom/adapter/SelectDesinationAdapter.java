/*
 * Pages a ViewPager through a list of fragments given by the caller, one fragment per position.
 */
package com.jalrarex.chufaba.moudles.custom.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 目的地选择页的分页: 每个区域一页
 */
public class SelectDesinationAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public SelectDesinationAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for a fragment only the first time its page is needed and
        // keeps it in the manager after that. Replacing list entries later therefore does not
        // replace pages already made.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }
}
