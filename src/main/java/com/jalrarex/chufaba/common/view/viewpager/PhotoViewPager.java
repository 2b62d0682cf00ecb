/*
 * Full-screen photo browser. It wraps an inner ViewPager over a list of photo URLs and shows a
 * centered "n/total" indicator. setPhotos copies the URLs, refreshes the adapter and jumps to a
 * page. The page listener updates the indicator, notifies the caller and resets zoom on the page
 * just left. In edit mode a delete button opens a confirm dialog; confirming removes the current
 * photo, records its index and finishes the hosting activity once no photos remain.
 */
package com.jalrarex.chufaba.common.view.viewpager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.photoview.DraweePhotoView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewPager extends FrameLayout {

    /**
     * The adapter reads this list directly, so after every change to it notifyDataSetChanged must
     * be called.
     */
    private final List<String> photoUrls = new ArrayList<>();
    private boolean isEdit = false;
    /**
     * Indices are recorded relative to the list at the time of each deletion, not the original
     * list. Deleting the first photo of [a,b,c] twice records 0, 0.
     */
    public List<Integer> deletedPositions = new ArrayList<>();

    private PhotoPager pager;
    private PhotoAdapter adapter;
    private TextView indicatorText;
    private OnSingleTapListener singleTapListener;
    private OnPageChangeListener pageChangeListener;

    private View deleteButton;
    private CommonDialog2 deleteDialog;

    private CommonDialog2.OnDialogButtonClickListener deleteConfirmListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object which) {

            // The bounds check skips removal if the current item no longer maps to a URL. The
            // finish check below still runs.
            if (photoUrls.size() > pager.getCurrentItem()) {
                deletedPositions.add(pager.getCurrentItem());
                photoUrls.remove(pager.getCurrentItem());
                adapter.notifyDataSetChanged();
                if (photoUrls.size() > 0) {
                    // The current item is read after the refresh. So deleting the last of 3 photos
                    // at index 2 shows whatever index the pager now reports, over a total of 2.
                    indicatorText.setText((pager.getCurrentItem() + 1) + "/" + photoUrls.size());
                }
            }
            // The context is cast to Activity here, so this view must be created with an activity
            // context whenever deletion can empty the list.
            if (photoUrls.size() <= 0) {
                ((Activity) getContext()).finish();
            }
        }
    };


    public PhotoViewPager(Context context) {
        super(context);
        initViews();
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhotoViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // In the layout editor no pager, indicator or adapter is created, so those fields stay
        // null.
        if (!(this.isInEditMode())) {
            // black background behind the photos
            setBackgroundColor(Color.BLACK);

            pager = new PhotoPager(getContext());
            // Full width with wrap-content height, centered vertically inside the black frame.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(pager, lp);


            indicatorText = new TextView(getContext());
            indicatorText.setTextSize(DisplayUtil.spToTextSize(8));
            indicatorText.setTextColor(getContext().getResources().getColor(R.color.common_white));

            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM|Gravity.CENTER;
            lp.bottomMargin = DisplayUtil.dpToPx(16.0F);
            addView(indicatorText, lp);

            adapter = new PhotoAdapter();
            pager.setAdapter(adapter);
            // pageListener is already set here, because field initializers run before the
            // constructor calls initViews.
            pager.setOnPageChangeListener(pageListener);
        }
    }

    /**
     * Each call with true adds another delete container, and calling with false removes nothing
     * already added.
     */
    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;

        if (isEdit) {

            LinearLayout linearLayout = new LinearLayout(getContext());
            // The 50dp container is the touch target; the 15x20dp icon sits in its bottom-right
            // corner with margins.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(50.0F),
                    DisplayUtil.dpToPx(50.0F));
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            deleteButton = new View(getContext());
            deleteButton.setBackgroundResource(R.drawable.location_list_item_delete);
            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(DisplayUtil.dpToPx(15.0F),
                    DisplayUtil.dpToPx(20.0F));
            params.gravity =  Gravity.BOTTOM | Gravity.RIGHT;
            params.bottomMargin = DisplayUtil.dpToPx(18.0F);
            params.rightMargin = DisplayUtil.dpToPx(16.0F);
            linearLayout.addView(deleteButton, params);
            addView(linearLayout, lp);

            linearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built on the first tap and reused afterwards, and a second tap
                    // while it is showing does nothing.
                    if (deleteDialog == null) {
                        deleteDialog = new CommonDialog2(getContext());
                        deleteDialog.setShowTitle(false);
                        deleteDialog.setMessage("确定删除此图片？");
                        deleteDialog.setConfirmText(getResources().getString(R.string.common_delete));
                        deleteDialog.setConfirmListener(deleteConfirmListener);
                    }
                    if (!deleteDialog.isShowing()) {
                        deleteDialog.show();
                    }
                }
            });
        }
    }

    public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public void setPageChangeListener(OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void setIndicatorVisible(boolean visible) {
        if (visible) {
            indicatorText.setVisibility(View.VISIBLE);
        } else {
            indicatorText.setVisibility(View.GONE);
        }
    }

    /**
     * The incoming list is copied, so later changes to the caller's list have no effect. A null
     * list leaves the pager empty.
     */
    public void setPhotos(List<String> photoUrls, int position) {
        this.photoUrls.clear();
        if (photoUrls != null) {
            this.photoUrls.addAll(photoUrls);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // An out-of-range position, such as the -1 from clearPhotos, leaves the current item and
        // the indicator text unchanged.
        if (position >= 0 && position < this.photoUrls.size()) {
            // false jumps without a smooth scroll animation.
            pager.setCurrentItem(position, false);
            if (this.photoUrls.size() > 1) {
                // With 5 photos and position 2 the text is "3/5". A single photo shows blank text.
                indicatorText.setText((position + 1) + "/" + this.photoUrls.size());
            } else {
                indicatorText.setText("");
            }
        }
    }

    public void clearPhotos() {
        setPhotos(null, -1);
    }

    //
    // PhotoPager
    //

    private class PhotoPager extends ViewPager {

        public PhotoPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // An IllegalArgumentException from the superclass is caught, and the event is then
            // reported as not intercepted.
            boolean result = false;
            try {
                result = super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException ignore) {
                // ignore
            }
            return result;
        }
    }

    //
    // PhotoAdapter
    //

    private class PhotoAdapter extends PagerAdapter {

        /**
         * Maps adapter position to the live page view so the page listener can reset zoom on a
         * page that has been left.
         */
        private final SparseArray<View> pages = new SparseArray<>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = createPage(container, position);
            pages.put(position, page);
            return page;
        }

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        public View createPage(ViewGroup container, int position) {
            DraweePhotoView photoView = new DraweePhotoView(container.getContext());
            // single tap listener
            photoView.setSingleClickListener(photoTapListener);
            // Positions outside the URL list get the default drawable instead of a remote image.
            if (position >= 0 && position < photoUrls.size()) {
                ImageUtil.setPhotoImage(photoUrls.get(position), photoView);
            } else {
                ImageUtil.setPhotoResImage(R.drawable.image_default, photoView);
            }
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The entry is only removed when it still holds this object, so a newer page stored at
            // the same position is kept.
            if (pages.get(position) == object) {
                pages.remove(position);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Set by notifyDataSetChanged and counted down by getItemPosition.
         */
        private int pendingRefreshCount;

        @Override
        public int getItemPosition(Object object) {
            // after notifyDataSetChanged, report POSITION_NONE so the pages get recreated
            if (pendingRefreshCount > 0) {
                pendingRefreshCount--; // consume a refresh count
                return POSITION_NONE;
            }
            // The superclass returns POSITION_UNCHANGED, which keeps existing pages once the
            // pending count is used up.
            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            // This reads the pager's children, one per instantiated page. That many of the
            // following getItemPosition calls return POSITION_NONE, which forces those pages to be
            // rebuilt.
            pendingRefreshCount = pager.getChildCount();
            super.notifyDataSetChanged();
        }
    }

    private DraweePhotoView.PhotoSingleClickListener photoTapListener = new DraweePhotoView.PhotoSingleClickListener() {
        @Override
        public void onSingleClick(DraweePhotoView view) {
            if (singleTapListener != null) {
                singleTapListener.onSingleTap();
            }
        }
    };

    //
    // OnSingleTapListener
    //

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        // lastPosition is the page whose zoom was last settled; currentPosition is the most
        // recently selected page.
        private int lastPosition = 0;
        private int currentPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            currentPosition = position;

            // A single photo keeps whatever text setPhotos set, so no "1/1" appears.
            if (photoUrls.size() > 1) {
                indicatorText.setText((position + 1) + "/" + photoUrls.size());
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(position);
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling settles on a different page, the zoom on the page just left is reset.
            // The page is looked up by adapter position, and a null or non-photo page is skipped.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (lastPosition != currentPosition) {
                    // Pages already destroyed by the adapter are missing from the sparse array and
                    // are skipped by the null check.
                    View lastItem = adapter.pages.get(lastPosition);
                    if (lastItem != null && lastItem instanceof DraweePhotoView) {
                        DraweePhotoView lastItemPhotoView = (DraweePhotoView) lastItem;
                        lastItemPhotoView.resetZoom(false);
                    }
                }
                // Updated on every idle state, so a drag that returns to the same page resets
                // nothing.
                lastPosition = currentPosition;
            }

        }
    };

    public interface OnPageChangeListener {
        void onPageChanged(int position);
    }
}
