/*
 * Card showing one place comment: the author's avatar, the place name, and one of the comment's
 * images, or a default image for the place category when there are none. setData fills the views
 * and only then makes the card clickable. A click opens the impression detail screen, carrying the
 * stored comment.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class ImpressionItemView extends LinearLayout implements View.OnClickListener {

    private BaseSimpleDraweeView imageView;
    private SimpleDraweeView avatarView;
    private TextView nameView;
    private PoiCommentVO data;
    private RelativeLayout groupLayout;

    public ImpressionItemView(Context context) {
        super(context);
        initView(context);
    }

    public ImpressionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ImpressionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        // Inflating with attachToRoot set to true makes the layout's views children of this card,
        // so the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_impression_item, this, true);
        imageView = (BaseSimpleDraweeView)findViewById(R.id.view_impression_drawee);
        avatarView = (SimpleDraweeView)findViewById(R.id.view_impression_drawee_avatar);
        nameView = (TextView)findViewById(R.id.view_impression_txt_name);
        groupLayout = (RelativeLayout)findViewById(R.id.impress_group);
    }


    public void setData(PoiCommentVO commentVO) {
        data = commentVO;
        avatarView.setImageURI(Uri.parse(ImageUtils.toImageUrl(commentVO.avatar, true)));
        nameView.setText(commentVO.poi_name);
        List<String> imageUrls = commentVO.getImages();
        if (CommonUtils.isCollectionEmpty(imageUrls)) {
            CommonUtils.setCategoryDefaultImage(imageView, commentVO.poi_category);
        } else {
            // image_index picks which image to show and must be a valid index into that list, or
            // get throws.
            ImageUtils.displayImage(imageUrls.get(commentVO.image_index), imageView);
        }
        // A card that has no data yet has no listener, so tapping it does nothing.
        setOnClickListener(this);
    }

    public void setImageUri(String uri){
        imageView.setImageURI(Uri.parse(uri));
    }


    /**
     * This is an overload, not an override. Only calls whose argument is statically a
     * FrameLayout.LayoutParams land here, and they size the inner group instead of this card.
     */
    public void setLayoutParams(FrameLayout.LayoutParams params){
        groupLayout.setLayoutParams(params);
    }


    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), ImpressionDetailActivity.class);
        // The like-changed action string is used as an extra key set to true, alongside the
        // comment itself.
        intent.putExtra(BroadcastActions.pcLikeChangedAction, true);
        intent.putExtra(PcCommentActivity.EXTRA_COMMENT, data);
        getContext().startActivity(intent);
    }
}
