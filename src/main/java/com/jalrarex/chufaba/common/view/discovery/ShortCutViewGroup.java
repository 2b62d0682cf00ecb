/*
 * Builds two equal shortcut cells in code and keeps no state beyond its views. The badge text is
 * set only through setNewFeedCount, and taps go to listeners that the screen supplies. The trends
 * cell is a frame so that the badge can lie over its top right corner.
 */
package com.jalrarex.chufaba.common.view.discovery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

/**
 * Row of shortcuts on the discovery page: the friends' trends, with the number of new feed items
 * on a badge, and writing a journal.
 */
public class ShortCutViewGroup extends LinearLayout {

    private TextView trendsView;
    private TextView countView;
    private TextView writeJournalView;

    public ShortCutViewGroup(Context context) {
        super(context);
        initViews(context);
    }

    public ShortCutViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        // Both cells are 48dp tall and share the width equally: each has width 0 and weight 1.
        int height = DisplayUtil.dpToPx(48);

        FrameLayout trendsLayout = new FrameLayout(context);
        trendsView = newItem(context, "好友动态");
        trendsLayout.addView(trendsView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        countView = new TextView(context);
        countView.setTextColor(Color.WHITE);
        countView.setTextSize(10);
        countView.setGravity(Gravity.CENTER);
        int badgePadding = DisplayUtil.dpToPx(4);
        countView.setPadding(badgePadding, 0, badgePadding, 0);
        // A badge 16dp tall with 8dp corners and at least 16dp wide is a circle for one digit and
        // a pill for two or three characters, as in "99+".
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(getResources().getColor(R.color.common_red));
        badge.setCornerRadius(DisplayUtil.dpToPx(8));
        countView.setBackgroundDrawable(badge);
        countView.setMinWidth(DisplayUtil.dpToPx(16));
        countView.setVisibility(GONE);
        // Pinned to the top right of the trends cell, 4dp down and 16dp in from its right edge.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPx(16), Gravity.TOP | Gravity.RIGHT);
        badgeParams.setMargins(0, DisplayUtil.dpToPx(4), DisplayUtil.dpToPx(16), 0);
        trendsLayout.addView(countView, badgeParams);
        addView(trendsLayout, new LayoutParams(0, height, 1));

        writeJournalView = newItem(context, "写游记");
        addView(writeJournalView, new LayoutParams(0, height, 1));
    }

    /**
     * Shared look of both shortcut cells: 14sp black text centered in the cell.
     */
    private TextView newItem(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(14);
        textView.setTextColor(getResources().getColor(R.color.common_black));
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * A count of 0 or less hides the badge; more than 99 shows "99+".
     */
    public void setNewFeedCount(int count) {
        // Hiding leaves the old text in place; it is rewritten before the badge shows again.
        if (count > 0) {
            countView.setText(count > 99 ? "99+" : String.valueOf(count));
            countView.setVisibility(VISIBLE);
        } else {
            countView.setVisibility(GONE);
        }
    }

    /**
     * The listener goes on the label, which fills the trends frame. The badge over it is not
     * clickable, so it does not catch the tap itself.
     */
    public void setTrendsItemClickListener(View.OnClickListener listener) {
        trendsView.setOnClickListener(listener);
    }

    public void setWriteJournalListener(View.OnClickListener listener) {
        writeJournalView.setOnClickListener(listener);
    }
}
