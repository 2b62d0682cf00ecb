/*
 * A horizontally scrolling row of tab views, one per page of a ViewPager's adapter, held in a
 * SlidingTabStrip that draws the indicator. setViewPager clears the strip, moves the internal
 * listener from the previous pager to the new one and builds the tabs from the adapter's page
 * titles, so setCustomTabView and setDistributeEvenly only affect tabs built by a later
 * setViewPager. The internal listener moves the strip's indicator and scrolls this view as pages
 * scroll or are selected, marks the selected tab, and then passes each callback on to the listener
 * given to setOnPageChangeListener. Tapping a tab sets the pager's current item.
 */
package com.jalrarex.common.wiget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page with the page title, and an underline that follows
 * the pager as it scrolls (drawn by SlidingTabStrip). Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the underline colour of each tab.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Padding of a default tab in dp, turned into pixels by display density in
     * createDefaultTabView; at density 2.0 the 16 becomes 32 px on each side.
     */
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    /**
     * Text size of a default tab, applied in sp so it follows the user's font scale.
     */
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    /**
     * The only child of this scroll view; tabs are added in page order, so child index equals page
     * position in every lookup below.
     */
    private final SlidingTabStrip tabStrip;
    /**
     * Space in pixels kept to the left of the target tab when scrolling to it; 24 dp times
     * density, so 72 px at density 3.0.
     */
    private final int titleOffset;
    /**
     * Zero means no custom layout, and default TextView tabs are built; populateTabStrip and
     * titleViewAt both branch on this.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    /**
     * May be null; it is never registered on the pager itself, only called by the internal
     * listener after its own handling.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    /**
     * Kept so the next setViewPager can detach it from the pager it was added to.
     */
    private InternalViewPagerListener internalPageListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill viewport makes the strip at least as wide as this view, which is what lets weighted
        // tabs of width 0 share the full width.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // Converts 24 dp to pixels once; scrollToTab subtracts it from the tab's left edge.
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        // The strip fills the width and wraps its tabs' height.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Passed straight to the strip, which colours the indicator with them.
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Tabs share the width equally instead of taking the width of their titles.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only in populateTabStrip, so a change takes effect at the next setViewPager.
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Each tab is inflated from the layout; the title goes into its text view textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        // Like distributeEvenly, these are read only when tabs are built; a zero layout id falls
        // back to default tabs.
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Also told of the pager's page changes.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Receives events only while a pager is set through setViewPager, because the internal
        // listener is what calls it.
        viewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Tabs are cleared even when the new pager is null, leaving an empty strip.
        tabStrip.removeAllViews();
        if (this.viewPager != null && internalPageListener != null) {
            // Without this the previous pager would keep moving this strip's indicator and scroll
            // position.
            this.viewPager.removeOnPageChangeListener(internalPageListener);
        }
        this.viewPager = viewPager;
        // A null pager leaves no listener registered and no tabs.
        if (viewPager != null) {
            internalPageListener = new InternalViewPagerListener();
            viewPager.addOnPageChangeListener(internalPageListener);
            // populateTabStrip reads this.viewPager, so the field has to be assigned first.
            populateTabStrip();
        }
    }

    /**
     * Replaces the title shown on the tab at position.
     */
    public void setTabText(int position, CharSequence text) {
        // Out-of-range positions and tabs without a TextView title give null, and the call then
        // does nothing.
        TextView titleView = titleViewAt(position);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private TextView titleViewAt(int position) {
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return null;
        }
        View tabView = tabStrip.getChildAt(position);
        // With a custom layout the title is the child found by tabViewTextViewId; otherwise the
        // tab itself is the TextView.
        if (tabViewLayoutId != 0) {
            View titleView = tabView.findViewById(tabViewTextViewId);
            return titleView instanceof TextView ? (TextView) titleView : null;
        }
        return tabView instanceof TextView ? (TextView) tabView : null;
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        // With no adapter the strip stays empty, and nothing in this class builds tabs later when
        // an adapter is set.
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // One tab per page, in page order, so the click position and child index line up.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (tabViewLayoutId != 0) {
                // Inflated with attachToRoot false so it is added once, by tabStrip.addView below,
                // keeping the layout's LinearLayout params.
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // A missing id gives a null title, which is skipped below; a view there that is
                // not a TextView throws ClassCastException.
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                tabView = createDefaultTabView(getContext());
                titleView = (TextView) tabView;
            }
            if (distributeEvenly) {
                // Width 0 with weight 1 gives every tab an equal share: four tabs in a 1080 px
                // strip get 270 px each.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                tabView.setLayoutParams(params);
            }
            if (titleView != null) {
                // PagerAdapter's default getPageTitle returns null, which leaves the tab text
                // empty.
                titleView.setText(adapter.getPageTitle(i));
            }
            // A final copy of the loop index for the click listener to capture.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager then reports onPageSelected to the internal listener, which moves
                    // the selection and indicator.
                    viewPager.setCurrentItem(position);
                }
            });
            // The initially selected tab is set here because the pager reports no onPageSelected
            // for the page it already shows.
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        // Ignores positions with no tab, including every position when the strip is empty.
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        // positionOffset is in pixels; for tab 2 with left 400 and offset 0 the target is 400
        // before the title offset.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // Only the first tab at rest scrolls to its exact left edge; every other case keeps
        // titleOffset of space, so with 48 px of offset the example above scrolls to 352.
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state the pager reported; starts at 0, the value of SCROLL_STATE_IDLE.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the pair on screen and positionOffset the fraction, 0
            // to 1, of the way to the next page.
            if (position < tabStrip.getChildCount()) {
                tabStrip.setScrollPosition(position, positionOffset);
                View selectedTitle = tabStrip.getChildAt(position);
                // Turns that fraction into pixels of the current tab's width: 0.5 of a 200 px tab
                // gives 100 px, so scrolling glides between tab edges.
                int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
                scrollToTab(position, extraOffset);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored for onPageSelected, which needs to know whether onPageScrolled is already
            // moving the indicator.
            scrollState = state;
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only when idle is the indicator jumped straight to the page; during a drag or settle
            // onPageScrolled keeps it moving.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }
            // Exactly one tab, the selected page's, is left in the selected state.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }
}
