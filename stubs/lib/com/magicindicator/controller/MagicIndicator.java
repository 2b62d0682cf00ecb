/*
 * Stand-in for MagicIndicator, the ViewPager tab indicator library (in the customised
 * com.magicindicator form the app was written against; Maven Central does not serve it). This is
 * a small horizontally scrolling row of title tabs over the platform's own views: one
 * TextView per title, the tab of the shown page selected and drawn with an underline, a tap on
 * a tab turns the pager to it. NavigatorHelper fills it from a title list and a ViewPager.
 */
package com.magicindicator.controller;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import java.util.List;

public class MagicIndicator extends HorizontalScrollView {

    private final LinearLayout tabs;
    private ViewPager viewPager;

    public MagicIndicator(Context context) {
        this(context, null);
    }

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows one tab per title and keeps the selected tab on the pager's page. */
    public void setTitles(List<String> titles, ViewPager pager) {
        this.viewPager = pager;
        tabs.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            final int index = i;
            SimplePagerTitleView tab = new SimplePagerTitleView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            int padding = Math.round(12 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(index);
                    }
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        if (pager != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    select(position);
                }
            });
            select(pager.getCurrentItem());
        }
    }

    private void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            SimplePagerTitleView tab = (SimplePagerTitleView) tabs.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setPaintFlags(selected ? tab.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
                    : tab.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            if (selected) {
                smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
            }
        }
    }
}
