/*
 * Destination tile whose views are built in code: the image fills the tile inside a 2 dp inset,
 * and a vertical text column sits along the bottom edge. setData fills the image and both names
 * and keeps the Guide for the click handler.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.moudles.destination.DestinationInfoActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

/**
 * Destination tile: the guide's picture with its Chinese and English names over the bottom. A tap
 * opens the destination's page.
 */
public class DestinationItemView extends FrameLayout implements View.OnClickListener {

    private BaseSimpleDraweeView imageView;
    private TextView nameView;
    private TextView nameEnView;
    private Guide guide;

    public DestinationItemView(Context context) {
        super(context);
        initViews(context);
    }

    public DestinationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // The 2 dp padding on every side leaves a gap between tiles placed next to each other in a
        // grid.
        int padding = DisplayUtil.dpToPx(2);
        setPadding(padding, padding, padding, padding);
        imageView = new BaseSimpleDraweeView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int textPadding = DisplayUtil.dpToPx(6);
        textLayout.setPadding(textPadding, textPadding, textPadding, textPadding);
        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        // setTextSize with a bare number is in sp, so the text follows the user's font scale.
        nameView.setTextSize(15);
        nameView.setSingleLine(true);
        textLayout.addView(nameView);
        nameEnView = new TextView(context);
        nameEnView.setTextColor(Color.WHITE);
        nameEnView.setTextSize(11);
        nameEnView.setSingleLine(true);
        textLayout.addView(nameEnView);
        addView(textLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setOnClickListener(this);
    }

    public void setData(Guide guide) {
        this.guide = guide;
        // guide must not be null here, because its fields are read straight away.
        ImageUtils.displayImage(guide.getImg(), imageView);
        nameView.setText(guide.getName());
        nameEnView.setText(guide.getNameEn());
    }

    @Override
    public void onClick(View v) {
        // Taps before setData are ignored.
        if (guide == null) {
            return;
        }
        Intent intent = new Intent(getContext(), DestinationInfoActivity.class);
        // The id extra is added only when the guide has an id. Otherwise the page receives only
        // the name.
        if (guide.getId() != null) {
            intent.putExtra(DestinationInfoActivity.EXTRA_DESTINATION_ID, guide.getId().intValue());
        }
        intent.putExtra(DestinationInfoActivity.EXTRA_DESTINATION_NAME, guide.getName());
        getContext().startActivity(intent);
    }
}
