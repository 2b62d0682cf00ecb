/*
 * Inflates a like widget layout into this LinearLayout and keeps references to its like icon and
 * text; nothing here attaches click handling or sets their content.
 */
package com.jalrarex.chufaba.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

public class LikeCommentView extends LinearLayout {

    private Context context;
    private ImageView likeIcon;
    private TextView likeText;

    /**
     * Only the (Context, AttributeSet) constructor exists, which is the one used when the view is
     * inflated from XML.
     */
    public LikeCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // attachToRoot true adds the inflated children directly under this view, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.like_comment_widget_view, this, true);

        likeIcon = (ImageView) findViewById(R.id.like_image);
        likeText = (TextView) findViewById(R.id.like_text);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

}
