/*
 * Keeps a second ViewPager in step with the pager this listener is attached to. While the source
 * pager scrolls, the follower is moved to the same horizontal offset. Once scrolling settles, the
 * follower is set to the page the source last selected.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.support.v4.view.ViewPager;

/**
 * 联动viewpager滑动监听器
 */
public class LinkagePagerChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ViewPager linkageViewPager;
    private int currentPosition;

    public LinkagePagerChangeListener(ViewPager viewPager, ViewPager linkageViewPager) {
        this.viewPager = viewPager;
        this.linkageViewPager = linkageViewPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        linkageViewPager.scrollTo(viewPager.getScrollX(), 0);
    }

    @Override
    public void onPageSelected(int position) {
        // Stored here so the follower can be synced later, when the scroll state returns to idle.
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE)
            linkageViewPager.setCurrentItem(currentPosition);
    }
}
