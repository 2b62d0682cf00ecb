/*
 * Supplies the pages of an image pager from a list of image URLs, with one placeholder page using
 * a default drawable when the list is empty. Each page is a clickable image with the rounding
 * flags from setData; with the shade option on, it sits above a shorter strip showing the same
 * image through a blurring postprocessor. ShadeImageView keeps a cropped, blurred bitmap per
 * position in bitmapCache and shows it mirrored on the UI thread.
 */
package com.jalrarex.chufaba.moudles.common.adapter.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.util.BitmapBlur;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ReflectionBlurPostprocessor;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private Context context;
    private View.OnClickListener clickListener;
    /**
     * The adapter's own copy of the URLs from setData, so later changes to the caller's list are
     * not seen.
     */
    private final List<String> items = new ArrayList<String>(8);
    /**
     * Blurred bitmaps keyed by page position, filled and read by ShadeImageView.
     */
    private final SparseArray<Bitmap> bitmapCache = new SparseArray<>();
    private boolean showShade;
    private int imageHeight;
    private int shadeHeight;
    private int defaultImageResId = R.drawable.location_default_more;
    private boolean roundTop;
    private boolean roundBottom;

    /**
     * The image strip is 200dp tall and the shade strip 60dp, converted to pixels once here.
     */
    public ViewPagerAdapter(Context context, View.OnClickListener clickListener, boolean showShade, int defaultImageResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.showShade = showShade;
        this.imageHeight = DisplayUtil.dpToPx(200.0F);
        this.shadeHeight = DisplayUtil.dpToPx(60.0F);
        this.defaultImageResId = defaultImageResId;
    }

    public ViewPagerAdapter(Context context, View.OnClickListener clickListener, boolean showShade) {
        this(context, clickListener, showShade, R.drawable.location_default_more);
    }

    /**
     * Replaces the URLs and rounding flags without notifying the pager, so pages already built
     * keep their old content; a null list leaves it empty and gives one placeholder page.
     */
    public void setData(List<String> data, boolean roundTop, boolean roundBottom) {
        this.roundTop = roundTop;
        this.roundBottom = roundBottom;
        this.items.clear();
        if (data != null) {
            this.items.addAll(data);
        }
    }

    @Override
    public int getCount() {
        // An empty list still yields one page so the default drawable shows instead of a blank
        // pager.
        if (items == null || items.size() == 0) {
            return 1;
        }
        return items.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The shade view only carries this id when showShade built the two-strip layout.
        View shadeView = view.findViewById(R.id.viewpager_shade_image);
        if (shadeView != null && shadeView instanceof ShadeImageView) {
            ((ShadeImageView) shadeView).setImageBitmap(null);
        }
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        return v == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView shadeImageView = new SimpleDraweeView(context);
        BaseSimpleDraweeView imageView = new BaseSimpleDraweeView(context);
        imageView.setHierarchy(ImageUtils.createHierarchy(context.getResources(), roundTop, roundBottom));
        imageView.setOnClickListener(clickListener);
        View view = null;
        // The shade view is created and loaded in both branches but only becomes part of the page
        // here.
        if (showShade) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            shadeImageView.setId(R.id.viewpager_shade_image);
            layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight));
            layout.addView(shadeImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, shadeHeight));
            view = layout;
        } else {
            view = imageView;
        }
        // position indexes items directly; with an empty list getCount gives only position 0,
        // which gets the default drawable.
        if (items != null && items.size() > 0) {
            ImageUtils.displayImage(items.get(position), imageView);
            loadRemoteImage(items.get(position), shadeImageView);
        } else {
            ImageUtils.displayResImage(defaultImageResId, imageView);
            loadLocalImage(defaultImageResId, shadeImageView);
        }
        container.addView(view);
        return view;
    }

    private void loadRemoteImage(String url, SimpleDraweeView view) {
        if (Fresco.newDraweeControllerBuilder() == null) {
            return;
        }
        // The blur postprocessor runs on the decoded image before display, and setOldController
        // lets Fresco reuse the view's current controller.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ImageUtils.toImageUrl(url, true)))
                .setPostprocessor(new ReflectionBlurPostprocessor(context, 25, 25)).build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(view.getController()).build();
        view.setController(controller);
    }

    private void loadLocalImage(int resId, SimpleDraweeView view) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("res://com.jalrarex.chufaba/" + resId))
                .setPostprocessor(new ReflectionBlurPostprocessor(context, 25, 25)).build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(view.getController()).build();
        view.setController(controller);
    }

    private static class ShadeImageView extends ImageView implements ImageUtils.LoadCallback, Runnable {

        private WeakReference<ViewPagerAdapter> adapterRef;
        private int position;

        protected ShadeImageView() {
            super(null);
        }

        @Override
        public void onSuccess(Object uri, Bitmap bitmap) {
            ViewPagerAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            // If this position already has a blurred bitmap, crop and blur are skipped and only
            // the display step is posted.
            if (adapter.bitmapCache.indexOfKey(position) >= 0) {
                post(this);
                return;
            }
            try {
                // The crop may return the input itself; only a new crop is passed to blur with
                // recycle true, so the loader's bitmap is not marked for recycling.
                Bitmap crop = CommonUtils.cropBitmap(bitmap, false, 200, 60, 180);
                boolean recycle = false;
                if (crop != bitmap) {
                    recycle = true;
                }
                Bitmap scale = BitmapBlur.getInstance().blur(crop, 25.0F, recycle);
                adapter.bitmapCache.put(position, scale);
                // post runs run() on the UI thread; any Throwable from crop or blur is caught,
                // leaving nothing cached or posted.
                post(this);
            } catch (Throwable e) {
            }
        }

        @Override
        public void onFail(Object uri) {
        }

        @Override
        public void run() {
            ViewPagerAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            // mirror the cached bitmap horizontally
            Matrix matrix = new Matrix();
            matrix.postScale(-1, 1);
            Bitmap origin = adapter.bitmapCache.get(position);
            // Each run makes a new flipped copy while the cache keeps the unflipped bitmap; a
            // missing entry clears the image.
            setImageBitmap(origin != null ? Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true) : null);
        }
    };

}
