/*
 * Builds a vertical footer that lists albums as tappable rows under a fixed "all" button. The
 * constructors inflate the footer layout into this view and wire the button. setData then rebuilds
 * the rows in the inner container from a list of AlbumVO. Each row stores its album url as its
 * view tag. The shared item listener reads that tag back to open FindEventActivity, while the
 * button opens AlbumListActivity.
 */
package com.jalrarex.chufaba.moudles.find.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.AlbumVO;
import com.jalrarex.chufaba.moudles.album.AlbumListActivity;
import com.jalrarex.chufaba.moudles.find.FindEventActivity;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class FindEventFooterView extends LinearLayout{

    private Context context;

    private TextView allButton;

    private LinearLayout container;

    /**
     * Shared by every row added in setData. The url comes from the view tag set there, so a row
     * opens the right event only after setData has tagged it.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = v.getTag().toString();
            Intent intent = new Intent(context, FindEventActivity.class);
            intent.putExtra(FindEventActivity.EXTRA_URL, url);
            context.startActivity(intent);
        }
    };

    private View.OnClickListener allClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the all button gets this listener in initView, so the switch has just that one
            // case.
            switch (v.getId()) {
                case R.id.event_activity_all:
                    // 发现全部活动
                    Intent intent = new Intent(context, AlbumListActivity.class);
                    context.startActivity(intent);
                    break;
            }
        }
    };

    public FindEventFooterView(Context context) {
        this(context, null);
    }

    /**
     * Both constructors end here, so the footer layout is inflated and its views are looked up
     * once, before any setData call.
     */
    public FindEventFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }


    private void initView() {
        setOrientation(VERTICAL);
        // Attaching to this (third argument true) makes the inflated layout children of this
        // LinearLayout. That is why findViewById on this view finds the button and container on
        // the next lines.
        LayoutInflater.from(context).inflate(R.layout.event_activity_footer_view, this, true);
        allButton = (TextView) findViewById(R.id.event_activity_all);
        container = (LinearLayout) findViewById(R.id.container);

        allButton.setOnClickListener(allClickListener);
    }

    /**
     * Clears and refills the container with one inflated row per album, in list order. themes must
     * not be null, and an empty list leaves the footer with no rows.
     */
    public void setData(List<AlbumVO> themes) {
        container.removeAllViews();
        if (themes.size() > 0){
            for (AlbumVO theme : themes){
                // Inflated with no parent, so the row's root layout params from XML are not
                // applied; addView below gives it the container's defaults.
                View view = LayoutInflater.from(context).inflate(R.layout.favourite_fragment_item, null);
                BaseSimpleDraweeView imageView = (BaseSimpleDraweeView) view.findViewById(R.id.favourite_list_item_category_image);
                TextView title = (TextView) view.findViewById(R.id.favourite_list_item_title);
                TextView subtitle = (TextView) view.findViewById(R.id.favourite_list_item_subtitle);
                subtitle.setTextColor(getResources().getColor(R.color.common_dark_gray));
                ImageUtils.displayImage(theme.image, imageView);
                title.setText(theme.title);
                // The subtitle joins the non-zero counts: routes 3 and themes 2 give "journal x3 ·
                // theme x2", routes 0 and themes 2 give "theme x2", and both zero leave it empty.
                StringBuilder builder = new StringBuilder();
                if (theme.routes_count > 0){
                    builder.append(context.getString(R.string.common_journal)).append(" x").append(theme.routes_count);
                }
                if (builder.length() > 0 && theme.themes_count > 0){
                    builder.append(" · ").append(context.getString(R.string.common_theme)).append(" x").append(theme.themes_count);
                } else if (builder.length() == 0 && theme.themes_count > 0){
                    builder.append(context.getString(R.string.common_theme)).append(" x").append(theme.themes_count);
                }
                subtitle.setText(builder.toString());
                view.setTag(theme.url);
                view.setOnClickListener(itemClickListener);
                container.addView(view);
            }
        }
    }
}
