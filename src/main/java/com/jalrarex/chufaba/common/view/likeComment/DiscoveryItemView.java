/*
 * Row view that shows one discovery item as an image, a title and a highlights line, and opens a
 * detail screen when tapped. The constructors inflate the row layout into this view and look up
 * its children. setData then stores the item, loads its background image and installs the click
 * listener, which picks the target activity from the stored item's type and user id.
 */
package com.jalrarex.chufaba.common.view.likeComment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class DiscoveryItemView extends LinearLayout {

    private Context context;
    private BaseSimpleDraweeView image;
    private TextView title;
    private TextView subtitle;
    public DiscoveryItemVO data;

    public DiscoveryItemView(Context context) {
        super(context, null);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.home_search_result_journal_item, this, true);
        initViews();
    }

    public DiscoveryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.home_search_result_journal_item, this, true);
        initViews();
    }

    /**
     * These lookups must run after the inflate call in the constructors, because the ids only
     * exist once the row layout has been added to this view.
     */
    private void initViews() {
        image = (BaseSimpleDraweeView) findViewById(R.id.favourite_list_item_category_image);
        title = (TextView) findViewById(R.id.favourite_list_item_title);
        subtitle = (TextView) findViewById(R.id.favourite_list_item_subtitle);
        // set layout params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setOrientation(LinearLayout.VERTICAL);

    }

    /**
     * A null item leaves the row as it was, with no click listener if none had been set.
     * String.valueOf turns a null title or highlights value into the text "null".
     */
    public void setData(DiscoveryItemVO data) {
        if (data != null) {
            this.data = data;
            ImageUtils.displayImage(data.background_image, image);
            title.setText(String.valueOf(data.title));
            subtitle.setText(String.valueOf(data.highlights));
            setOnClickListener(itemClickListener);
        }
    }


    /**
     * Routing: a blank url does nothing, and type 2 with a positive user_id opens the journal
     * screen with only the url. Type 1 opens the route screen, and anything else opens the theme
     * screen, including type 2 with user_id 0. The last two pass the whole item, so
     * DiscoveryItemVO must be Serializable or Parcelable for putExtra to accept it.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (data != null) {
                if (StringUtils2.isBlank(data.getUrl())) {
                    return;
                }
                if (data.type == 2 && data.user_id > 0) {
                    //go to user's journal
                    Intent intent = new Intent(context, JournalDetailActivity.class);
                    intent.putExtra("journal_url", data.getUrl());
                    context.startActivity(intent);
                } else if (data.type == 1) {
                    //route detail
                    Intent intent = new Intent(context, RoutesDetailActivity.class);
                    intent.putExtra("find_item", data);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ThemesDetailActivity.class);
                    intent.putExtra("find_item", data);
                    context.startActivity(intent);
                }
            }
        }
    };

}
