/*
 * Shows up to eight images as equal squares in a flow layout, four to a row, with an optional add
 * button after them. setImages reuses existing image views where it can and reloads only those
 * whose URL changed, then trims extra views and re-adds the add button if there is room. Each
 * image view stores its position as its tag, and the shared click listener passes that position to
 * the registered callback. The add button reports through the same callback and is built only
 * outside the layout editor.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class ImageGroupView extends FlowLayout {

    public ImageGroupView(Context context) {
        super(context);
        init();
    }

    public ImageGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private ImageClickCallback imageClickCallback;

    private View addButton;

    private void init() {
        // In the layout editor nothing is built, so addButton stays null.
        if (!isInEditMode()) {
            setPadding(DisplayUtil.dpToPx(16), 0, 0, 0);
            // Four items share the screen width less 60dp. If dpToPx(60) is 180px on a 1080px
            // screen, each item is (1080 - 180) / 4 = 225px. The 16dp left padding and four 4dp
            // right margins take 32dp of those 60dp, so four items fit on a row.
            itemSize = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(60)) / 4;
            itemMargin = DisplayUtil.dpToPx(4);
            // 添加按钮
            addButton = new View(getContext());
            addButton.setBackgroundResource(R.drawable.image_group_add_btn_bg);
            addButton.setOnClickListener(addClickListener);
            addButton.setLayoutParams(createLayoutParams());
            addView(addButton);
        }
    }

    public void setImages(List<String> images) {
        setImages(images, false);
    }

    public void setImages(List<String> images, boolean showAddBtn) {
        // A null or empty list removes all children, then adds the add button back when showAddBtn
        // is true.
        if (CommonUtils.isCollectionEmpty(images)) {
            // 移除之前所有的view
            while (getChildCount() > 0) {
                removeViewAt(0);
            }
            if (showAddBtn) {
                addView(addButton);
            }
            return;
        }
        // Taking the add button out first leaves only image views as children, so the casts below
        // hold. It also lets the button be re-added last, so it always follows the images.
        int needCount = images.size();
        // 移除加号按钮
        removeView(addButton);
        if (getChildCount() > 0) {
            //最多8张图
            int count = 0;
            while (count < needCount && count < 8) {
                BaseSimpleDraweeView itemView;
                //已经有数据，需要复用
                if (count < getChildCount()) {
                    itemView = (BaseSimpleDraweeView) getChildAt(count);
                } else {
                    itemView = createImageView();
                }
                // The plain tag holds the position that imageClickListener reads back as the image
                // index.
                itemView.setTag(count);
                Object shownUrl = itemView.getTag(R.id.pc_comment_activity_image_url);
                // A view already showing this URL is left alone, so reused views don't reload
                // their image. A new view has no URL tag and always loads.
                if (!(shownUrl != null && shownUrl.equals(images.get(count)))) {
                    itemView.setTag(R.id.pc_comment_activity_image_url, images.get(count));
                    ImageUtils.displayImage(images.get(count), itemView);
                }
                count++;
            }
            // 移除多余的view
            while (count < getChildCount()) {
                // Removing at count shifts later children down, so this drops every view past the
                // last image. For example, 5 old views and 2 images leave views 0 and 1.
                removeViewAt(count);
            }
        } else {
            BaseSimpleDraweeView itemView;
            //最多8张图
            for (int i = 0; i < needCount && i < 8; i++) {
                itemView = createImageView();
                itemView.setTag(i);
                itemView.setTag(R.id.pc_comment_activity_image_url, images.get(i));
                ImageUtils.displayImage(images.get(i), itemView);
            }
        }
        // The add button appears only while there is room: 3 images give 3 views plus the button,
        // and 10 images give 8 views and no button.
        if (showAddBtn && getChildCount() < 8) {
            addView(addButton);
        }
    }

    private BaseSimpleDraweeView createImageView() {
        BaseSimpleDraweeView itemView = new BaseSimpleDraweeView(getContext());
        itemView.setHierarchy(ImageUtils.createHierarchy(getResources(), false, false));
        itemView.setOnClickListener(imageClickListener);
        addView(itemView, createLayoutParams());
        return itemView;
    }

    private int itemSize;//单个item的大小

    private int itemMargin;// 水平和上下的间距

    private FlowLayout.LayoutParams createLayoutParams() {
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(itemSize, itemSize);
        layoutParams.bottomMargin = itemMargin;
        layoutParams.rightMargin = itemMargin;
        return layoutParams;
    }

    public interface ImageClickCallback {

        void onImageClick(View imageView, int imageIndex);

        /**
         * 新增按钮
         */
        void onAddClick();

    }

    public void setImageClickCallback(ImageClickCallback imageClickCallback) {
        this.imageClickCallback = imageClickCallback;
    }

    //单个图片的点击回调
    private OnClickListener imageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imageClickCallback != null) {
                // The tag set in setImages gives the position; the callback receives this group
                // view and that index.
                int imageIndex = (Integer) v.getTag();
                imageClickCallback.onImageClick(ImageGroupView.this, imageIndex);
            }
        }
    };

    //新增按钮
    private OnClickListener addClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imageClickCallback != null) {
                imageClickCallback.onAddClick();
            }
        }
    };



    public Bitmap getFirstImageBitmap() {
        // Returns a bitmap only when the first child is an ImageView holding a BitmapDrawable. An
        // empty group, or the add button in first place, gives null.
        if (getChildCount() < 1) {
            return null;
        }
        View imageView = getChildAt(0);
        if (imageView != null && imageView instanceof ImageView) {
            Drawable drawable = ((ImageView)imageView).getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable)drawable).getBitmap();
            }
        }
        return null;
    }
}
