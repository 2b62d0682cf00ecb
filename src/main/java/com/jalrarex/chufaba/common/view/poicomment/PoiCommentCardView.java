/*
 * Wraps the feed_pc_item layout in a RelativeLayout by inflating it as this view's child at
 * construction. The only constructor is the XML one, so the view is created from layouts.
 */
package com.jalrarex.chufaba.common.view.poicomment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.jalrarex.chufaba.R;

public class PoiCommentCardView extends RelativeLayout {
    private Context context;

    public PoiCommentCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.feed_pc_item, this, true);
    }

}
