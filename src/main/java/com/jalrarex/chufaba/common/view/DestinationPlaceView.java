/*
 * Section view built in code: a title, a container that gets one DiscoveryItemView per item, and a
 * fixed 44 dp "more" row. setData records whether the section lists places or routes, together
 * with the destination name. The click handler sends that choice, the name and this view's own id
 * to DestinationMoreActivity.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.likeComment.DiscoveryItemView;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.destination.more.DestinationMoreActivity;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.List;

/**
 * Places-to-play or routes section of a destination page: a title, the items, and a row that opens
 * the full list of the destination whose id is this view's id.
 */
public class DestinationPlaceView extends LinearLayout implements View.OnClickListener {

    /**
     * These two values are what DestinationMoreActivity receives as its type, chosen by the place
     * flag.
     */
    private static final int TYPE_PLACE = 1000;
    private static final int TYPE_ROUTE = 1100;

    private TextView titleView;
    private LinearLayout itemsLayout;
    private TextView moreView;
    private boolean place;
    private String destinationName;

    public DestinationPlaceView(Context context) {
        super(context);
        initViews(context);
    }

    public DestinationPlaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        int padding = DisplayUtil.dpToPx(15);
        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setTextColor(getResources().getColor(R.color.common_black));
        titleView.setPadding(padding, padding, padding, DisplayUtil.dpToPx(10));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        moreView = new TextView(context);
        moreView.setGravity(Gravity.CENTER);
        moreView.setTextSize(14);
        moreView.setTextColor(getResources().getColor(R.color.common_green));
        moreView.setText("查看更多");
        moreView.setOnClickListener(this);
        addView(moreView, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(44)));
    }

    /**
     * @param place true for places to play, false for routes
     * @param name the destination's name
     */
    public void setData(boolean place, String name, List<DiscoveryItemVO> items) {
        this.place = place;
        this.destinationName = name;
        titleView.setText(getResources().getString(place ? R.string.destination_more_place : R.string.destination_more_route));
        // Old rows are removed first, so calling setData again replaces the list instead of adding
        // to it. items must not be null.
        itemsLayout.removeAllViews();
        for (DiscoveryItemVO item : items) {
            DiscoveryItemView itemView = new DiscoveryItemView(getContext());
            itemView.setData(item);
            itemsLayout.addView(itemView);
        }
        // Shown here, so a caller can keep the section hidden until there is data.
        setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), DestinationMoreActivity.class);
        intent.putExtra(DestinationMoreActivity.EXTRA_DESTINATION_TYPE, place ? TYPE_PLACE : TYPE_ROUTE);
        // The destination id is read from the view id, so the caller must set it with setId before
        // a tap; otherwise View.NO_ID is sent.
        intent.putExtra(DestinationMoreActivity.EXTRA_DESTINATION_ID, getId());
        intent.putExtra(DestinationMoreActivity.EXTRA_DESTINATION_TITLE, destinationName);
        getContext().startActivity(intent);
    }
}
