/*
 * Section view built in code: a padded title above a horizontal RecyclerView of impression cards.
 * setTopicInfo adds a fixed suffix to the destination name for the title. setData builds a new
 * ImpressionItemAdapter from the comment list each time it is called.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.destination.adapter.ImpressionItemAdapter;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.List;

/**
 * Impressions section of a destination page: a title naming the destination and a row of
 * impression cards scrolling sideways.
 */
public class DestinationimpressionView extends LinearLayout {

    private TextView titleView;
    private RecyclerView recyclerView;

    public DestinationimpressionView(Context context) {
        super(context);
        initViews(context);
    }

    public DestinationimpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setTextColor(getResources().getColor(R.color.common_black));
        int padding = DisplayUtil.dpToPx(15);
        titleView.setPadding(padding, padding, padding, DisplayUtil.dpToPx(10));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Its height wraps the cards, so the section is as tall as one card plus the title.
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * name is the destination's name.
     */
    public void setTopicInfo(String name) {
        titleView.setText(name + "印象");
    }

    public void setData(List<PoiCommentVO> comments) {
        // A new adapter replaces the old one, so each call shows only the list it is given.
        recyclerView.setAdapter(new ImpressionItemAdapter(getContext(), comments));
    }
}
