/*
 * Renders one place comment: the avatar with a VIP badge, the name, a star rating with a text
 * label, an optional description and a row of up to five thumbnails. setData fills the views from
 * a PoiCommentVO, and setImages rebuilds the thumbnail row. Every thumbnail made by
 * createImageView is recorded in imageViews, so each one gets a listener that opens
 * PhotoViewActivity over the comment's full image list. The avatar's tag holds the commenter's
 * user id, which avatarClickListener uses to open ProfileActivity.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.common.PhotoViewActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Description: 单条poi点评项
 */
public class LocationPoiCommentItemView extends LinearLayout {

    private Context context;
    BaseSimpleDraweeView avatar;
    private ImageView vipTag;
    TextView userName;
    TextView desc;
    RatingBar rating;
    TextView ratingText;
    FlowLayout imageList;
    /**
     * Last comment passed to setData; thumbnail listeners read it when tapped instead of capturing
     * the list.
     */
    private PoiCommentVO data;
    /**
     * Pixel size of each thumbnail cell, fixed once in initView from the screen width.
     */
    private int imageSize;
    private int imageSpacing;
    /**
     * Every thumbnail view built by createImageView for the current image list, in creation order;
     * setImages clears it together with the row.
     */
    private List<BaseSimpleDraweeView> imageViews = new ArrayList<>();

    /**
     * Put before the rating label only for ratings above zero.
     */
    private static String RATING_PREFIX = "觉得";
    
    public LocationPoiCommentItemView(Context context) {
        this(context, null);
    }
    
    public LocationPoiCommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        // Five cells share the screen width minus 48dp. On a 1080px screen where 48dp is 144px,
        // each cell is (1080 - 144) / 5 = 187px, with the 4dp right margin applied in
        // createImageParams.
        imageSize = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(48.0F)) / 5;
        imageSpacing = DisplayUtil.dpToPx(4.0F);
        LayoutInflater.from(context).inflate(R.layout.location_poi_comment_item_view_layout, this, true);
        avatar = (BaseSimpleDraweeView) findViewById(R.id.location_detail_poi_comment_avatar);
        avatar.setOnClickListener(avatarClickListener);
        vipTag = (ImageView) findViewById(R.id.location_detail_poi_comment_avatar_vip_tag);
        rating = (RatingBar) findViewById(R.id.location_detail_poi_comment_rating);
        userName = (TextView) findViewById(R.id.location_detail_poi_comment_name);
        ratingText = (TextView) findViewById(R.id.location_detail_poi_comment_rating_text);
        desc = (TextView) findViewById(R.id.location_detail_poi_comment_desc);
        imageList= (FlowLayout) findViewById(R.id.impression_my_image_list_group);
    }
    
    public void setData(PoiCommentVO data) {
        // A null comment is ignored, and the views keep whatever an earlier call set.
        if (data != null) {
            this.data = data;
            ImageUtils.displayAvatar(data.avatar, avatar);
            // avatarClickListener reads this tag and acts only when it is an Integer.
            avatar.setTag(data.user_id);
            rating.setRating(data.rating);
            userName.setText(data.username);
            vipTag.setVisibility(data.vipUser ? View.VISIBLE : View.GONE);
            setRatingText(ratingText, data.rating);
            if (!StringUtils2.isBlank(data.desc)) {
                desc.setText(data.desc);
                desc.setVisibility(VISIBLE);
            } else {
                desc.setVisibility(GONE);
            }
            // 图片
            if (data.getImages() != null && data.getImages().size() > 0) {
                imageList.setVisibility(VISIBLE);
                setImages(data.getImages());
            } else {
                imageList.setVisibility(GONE);
            }
        }
    }

    private void setRatingText(TextView textView, int rating) {
        // A zero or negative rating gets the bare label from CommonUtils; a positive one gets
        // RATING_PREFIX in front.
        if (rating <= 0) {
            textView.setText(CommonUtils.getRatingLabel(rating));
        } else {
            textView.setText(RATING_PREFIX + CommonUtils.getRatingLabel(rating));
        }
    }
    
    private void setImages(List<String> imageUrls) {
        // Both the row and imageViews are cleared so that positions in imageViews start at zero
        // for this list.
        imageList.removeAllViews();
        imageViews.clear();
        int i = 0;
        // This loop adds at most four plain thumbnails, so afterwards i is 4 only when there are
        // at least four images.
        for(i = 0; i < imageUrls.size() && i < 4; i++){
            BaseSimpleDraweeView imageView = createImageView();
            imageView.setTag(i);
            imageView.setTag(R.id.pc_comment_activity_image_url, imageUrls.get(i));
            ImageUtils.displayImageResized(imageUrls.get(i), imageView, DisplayUtil.dpToPx(50.0F), DisplayUtil.dpToPx(50.0F), null, null);
            imageList.addView(imageView, createImageParams());
        }

        // With more than five images, the fifth cell shows image index 4 under a black_60 layer
        // with the total count; for example, 8 images show "8P". That view still goes through
        // createImageView, so it gets a listener at index 4 like the others.
        if (i == 4 && imageUrls.size() > 5) {
            FrameLayout frameLayoutView = new FrameLayout(context);
            frameLayoutView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            BaseSimpleDraweeView imageView = createImageView();
            imageView.setTag(i);
            imageView.setTag(R.id.pc_comment_activity_image_url, imageUrls.get(i));
            ImageUtils.displayImageResized(imageUrls.get(i), imageView, DisplayUtil.dpToPx(50.0F), DisplayUtil.dpToPx(50.0F), null, null);
            frameLayoutView.addView(imageView);

            ImageView backImageView = new ImageView(context);
            FlowLayout.LayoutParams flParam1 = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.MATCH_PARENT);
            backImageView.setBackgroundColor(getResources().getColor(R.color.black_60));
            flParam1.setGravity(Gravity.CENTER);
            frameLayoutView.addView(backImageView);
            TextView textView = new TextView(context);
            textView.setTextColor(getResources().getColor(R.color.common_white));
            FrameLayout.LayoutParams  flParam2 = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textView.setGravity(Gravity.CENTER);
            textView.setText(imageUrls.size() + "P");
            textView.setLayoutParams(flParam2);
            flParam2.gravity = Gravity.CENTER;
            frameLayoutView.addView(textView);
            imageList.addView(frameLayoutView, createImageParams());
        } else if (i == 4 && imageUrls.size() == 5) {
            BaseSimpleDraweeView imageView = createImageView();
            imageView.setTag(i);
            imageView.setTag(R.id.pc_comment_activity_image_url, imageUrls.get(i));
            ImageUtils.displayImageResized(imageUrls.get(i), imageView, DisplayUtil.dpToPx(50.0F), DisplayUtil.dpToPx(50.0F), null, null);
            imageList.addView(imageView, createImageParams());
        }

        // index is the view's position in imageViews, which holds every view createImageView has
        // made for the current image list. A position outside the current image list opens the
        // first photo.
        for (i = 0; i < imageViews.size(); i++) {
            final int index = i;
            imageViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PoiCommentVO poiCommentVO = data;
                    if (poiCommentVO != null && poiCommentVO.getImages() != null
                            && poiCommentVO.getImages().size() > 0) {
                        List<String> images = poiCommentVO.getImages();
                        int position = index;
                        if (position < 0 || position >= images.size()) {
                            position = 0;
                        }
                        Intent intent = new Intent(context, PhotoViewActivity.class);
                        intent.putExtra(PhotoViewActivity.EXTRA_CURRENT_INDEX, position);
                        // The whole image list is passed, not only the shown thumbnails, so the
                        // viewer can page past the fifth image.
                        intent.putExtra(PhotoViewActivity.EXTRA_PHOTOS, new ArrayList<>(poiCommentVO.getImages()));
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    private BaseSimpleDraweeView createImageView() {
        BaseSimpleDraweeView imageView = new BaseSimpleDraweeView(getContext());
        // Adding the view to imageViews here is how the click loop in setImages finds it.
        imageView.setHierarchy(ImageUtils.createHierarchy(getResources(), false, false));
        imageViews.add(imageView);
        return imageView;
    }

    private FlowLayout.LayoutParams createImageParams() {
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(imageSize, imageSize);
        params.rightMargin = imageSpacing;
        return params;
    }

    private OnClickListener avatarClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj != null && obj instanceof Integer) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_UID, ((Integer) obj).intValue());
                context.startActivity(intent);
            }
        }
    };

}
