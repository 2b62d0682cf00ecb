/*
 * Renders one place entry of an itinerary list as a swipeable row. Construction inflates
 * location_list_item, caches its views and fixes the content width. setData shows the Location's
 * name and green category icon and disables swiping for read-only entries. Three setters attach
 * tagged click handlers to the content, navigate and delete areas.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.SwipeScrollView;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;

public class LocationView extends LinearLayout {

    LinearLayout contentLayout;
    LinearLayout navigateLayout;
    LinearLayout deleteLayout;
    LinearLayout offsetLayout;
    SwipeScrollView scrollView;
    RelativeLayout nameLayout;
    TextView nameView;
    ImageView categoryView;
    View memoTipView;

    private Context context;


    public LocationView(Context context) {
        this(context, null);
    }

    public LocationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.location_list_item, this, true);

        nameView = (TextView) findViewById(R.id.location_list_item_name);
        categoryView = (ImageView) findViewById(R.id.location_list_item_category);
        scrollView = (SwipeScrollView) findViewById(R.id.scroll_layout);
        offsetLayout = (LinearLayout) findViewById(R.id.plan_detail_item_offset_layout);
        nameLayout = (RelativeLayout) findViewById(R.id.plan_detail_item_name_layout);
        memoTipView = findViewById(R.id.plan_detail_item_memo_show_tip);
        navigateLayout = (LinearLayout) findViewById(R.id.plan_detail_item_navigate);
        deleteLayout = (LinearLayout) findViewById(R.id.plan_detail_item_delete);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // Content width is fixed to the screen width minus 80dp in pixels, a wider margin than the
        // transport row's 32dp.
        params.width = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(80.0F);
        contentLayout.setLayoutParams(params);

    }

    public void setData(Location location) {

        // Nothing is reset on null, so the view keeps its previous binding.
        if (location != null) {
            nameView.setText(location.getName());
            // The location's category value selects the green icon drawn into categoryView.
            CommonUtils.setCategoryGreenIcon(location.category, categoryView);
            // Swiping is disabled for read-only locations and enabled for all others.
            scrollView.setScrollDisabled(location.isReadOnly());
        }
    }

    /**
     * Each setter stores the tag on the same view it registers the listener on, so the handler
     * recovers which item was tapped from v.getTag().
     */
    public void setDeleteClickListener(Object Tag, OnClickListener clickListener) {
        deleteLayout.setTag(Tag);
        deleteLayout.setOnClickListener(clickListener);
    }

    public void setContentClickListener(Object Tag, OnClickListener clickListener) {
        contentLayout.setTag(Tag);
        contentLayout.setOnClickListener(clickListener);
    }

    public void setNavigateClickListener(Object Tag, OnClickListener clickListener) {
        navigateLayout.setTag(Tag);
        navigateLayout.setOnClickListener(clickListener);
    }
}
