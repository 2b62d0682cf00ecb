/*
 * Shows a tag as an image with a title and reports taps on the image to a caller-supplied string
 * callback, passing the tag's name. The setters store a name plus either an image URL or a
 * drawable resource id, and then refreshView pushes that state into the inflated views and turns
 * the image's click listener on or off. The callback is read only when the image is tapped, so it
 * may be set before or after the data.
 */
package com.jalrarex.chufaba.moudles.tag.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.callback.StringResultListener;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.TagVO;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.chufaba.util.StringUtils2;

public class TagWithTitleView extends RelativeLayout {

    private Context context;
    private String tagName;
    private String imageUrl;
    private int imageResId;

    private TextView titleView;
    private BaseSimpleDraweeView imageView;

    /**
     * Receives tagName when the image is tapped; while it is null, taps are ignored.
     */
    private StringResultListener clickCallback;

    public TagWithTitleView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public TagWithTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }


    /**
     * Inflates with attachToRoot true, so the title and image views become children of this view
     * and findViewById on this view finds them.
     */
    private void initView() {
        LayoutInflater.from(context).inflate(
                R.layout.tag_with_title_view_layout, this, true);
        titleView = (TextView) findViewById(R.id.tag_title);
        imageView = (BaseSimpleDraweeView) findViewById(R.id.tag_simple_drawee_view);
    }

    public void setNameAndUrl(String tagName, String url) {
        this.tagName = tagName;
        this.imageUrl = url;
        refreshView();
    }

    /**
     * The resource id is shown only while no image URL has been stored, because refreshView tries
     * the URL first.
     */
    public void setNameAndResId(String tagName, int resId,
                                StringResultListener clickCallback) {
        this.tagName = tagName;
        this.imageResId = resId;
        setTagClickCallback(clickCallback);
        refreshView();
    }

    /**
     * A null tag leaves the view exactly as it was.
     */
    public void setTagVO(TagVO tagVO) {
        if (tagVO != null) {
            setNameAndUrl(tagVO.name, tagVO.image);
        }
    }

    public void setTagWithCallback(TagVO tagVO, StringResultListener clickCallback) {
        setTagVO(tagVO);
        setTagClickCallback(clickCallback);
    }

    /**
     * A blank name keeps the previous title text. The URL takes priority over the resource id.
     * With neither (a blank URL and an id of 0 or below), the image loses its click listener, so
     * taps do nothing.
     */
    private void refreshView() {
        if (!StringUtils2.isBlank(tagName)) {
            titleView.setText(tagName);
        }
        if (!StringUtils2.isBlank(imageUrl)) {
            ImageUtils.displayUriImage(Uri.parse(imageUrl), imageView, null,
                    null);
            enableImageClick();
        } else if (imageResId > 0) {
            ImageUtils.displayResImage(imageResId, imageView);
            enableImageClick();
        } else {
            disableImageClick();
        }

    }

    private void enableImageClick() {
        imageView.setOnClickListener(clickListener);
    }

    private void disableImageClick() {
        imageView.setOnClickListener(null);
    }

    public void setTagClickCallback(StringResultListener clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * Created by the field initializer, which runs before the constructor body, so it already
     * exists when initView and refreshView run. It reacts only to the image's id and passes the
     * name held at tap time, not the name held when the listener was attached.
     */
    private View.OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tag_simple_drawee_view:
                    if (clickCallback != null) {
                        clickCallback.onStringResult(tagName);
                    }
                    break;

                default:
                    break;
            }
        }
    };

}
