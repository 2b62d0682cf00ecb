/*
 * Shows a swipeable set of comment pages with a circle indicator, one fragment for each non-blank
 * comment URL given to setComments. The constructor inflates the layout. setComments must run
 * after that, because it installs a fresh adapter over the current fragment list. When a drag or
 * settle begins on the pager, the current page is asked to reload its comments.
 */
package com.jalrarex.chufaba.common.view.datenav;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.viewpager.ViewPagerCircleIndicator;
import com.jalrarex.chufaba.moudles.comment.PcCommentFragment;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class CommentPagerView extends LinearLayout {

    private Context context;

    private ViewPagerCircleIndicator indicator;
    private ViewPager viewPager;
    private FragmentManager fragmentManager;

    /**
     * Each setComments call rebuilds this list, and the adapter reads it directly, so the
     * adapter's count follows it.
     */
    private final List<PcCommentFragment> commentFragments = new ArrayList<PcCommentFragment>(3);
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // Refreshes whichever page is current when dragging or settling begins.
            if (ViewPager.SCROLL_STATE_DRAGGING == i || ViewPager.SCROLL_STATE_SETTLING == i) {
                commentFragments.get(viewPager.getCurrentItem()).refreshComments();
            }
        }
    };

    private void init () {
        LayoutInflater.from(context).inflate(R.layout.daily_poi_comments_pager_layout, this, true);
        indicator = (ViewPagerCircleIndicator) findViewById(R.id.ViewPagerCircleIndicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The listener is attached through the indicator rather than directly to the pager.
        indicator.addPageChangeListener(pageListener);
    }

    public CommentPagerView(Context context, FragmentManager fragmentManager) {
        super(context);
        this.context = context;
        this.fragmentManager = fragmentManager;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);

        init();

    }

    /**
     * Blank entries are skipped, so page indices refer only to the kept URLs.
     */
    public void setComments(List<String> comments, int page) {
        commentFragments.clear();
        for (String comment : comments) {
            if (!StringUtils2.isBlank(comment)) {
                commentFragments.add(new PcCommentFragment.Builder()
                        .withCommentUrl(comment)
                        .withEditable(false)
                        .withAddComment(false)
                        .build());
            }
        }

        // Two pages on each side of the current one are kept alive.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int i) {
                return commentFragments.get(i);
            }

            @Override
            public int getCount() {
                return commentFragments.size();
            }
        });
        // Clamps page to the adapter's range: with three fragments, page 5 becomes 2 and -1
        // becomes 0.
        if (page < 0) {
            page = 0;
        } else if (page >= viewPager.getAdapter().getCount()){
            page = viewPager.getAdapter().getCount() - 1;
        }
        viewPager.setCurrentItem(page);
        // The indicator is bound after the adapter and the current item are set.
        indicator.setViewPager(viewPager);
    }
}
