/*
 * Banner-style picture pager. A ViewPager that always reports it can scroll horizontally is
 * overlaid with a bottom strip of dot indicators. Style attributes set the indicator margin,
 * drawables, edit flag and strip background before the views are built. loadPhotosAt fills a
 * ViewPagerAdapter with up to 8 URLs, jumps to a position and rebuilds the dots; the page listener
 * then moves the selected dot. currentIndex is shared by the dots, the item-click callback and
 * getPagePosition.
 */
package com.jalrarex.chufaba.common.view.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.common.adapter.common.ViewPagerAdapter;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.List;

public class PictureViewPager extends RelativeLayout {

    private Context context;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private LinearLayout indicatorLayout;
    /**
     * Index of the selected page. Written by the page listener, loadPhotosAt and setImageIndex.
     */
    private int currentIndex = 0;
    /**
     * One dot per adapter page, rebuilt by refreshIndicators.
     */
    private ImageView[] indicators;
    private boolean editable = false;
    private OnItemClickListener itemClickListener;
    private boolean showFilterBackground = true;

    // attribute
    private int indicatorMargin;
    private int selectedIndicatorRes;
    private int unselectedIndicatorRes;


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PictureViewPager(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public PictureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The attributes are read before initViews because it uses indicatorMargin and
        // showFilterBackground. The one-argument constructor leaves them at 0 and true.
        TypedArray a = null;

        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.PictureViewPager);
            // The margin is an integer that initViews treats as dp. The drawable ids default to 0
            // when not set.
            indicatorMargin = a.getInteger(R.styleable.PictureViewPager_indicatorMargin, 0);
            selectedIndicatorRes = a.getResourceId(R.styleable.PictureViewPager_selectedIndicator, 0);
            unselectedIndicatorRes = a.getResourceId(R.styleable.PictureViewPager_unselectedIndicator, 0);
            editable = a.getBoolean(R.styleable.PictureViewPager_editable, false);
            showFilterBackground = a.getBoolean(R.styleable.PictureViewPager_showFilterBackground, true);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        initViews();
    }

    private void initViews() {
        if (!(this.isInEditMode())) {
            viewPager = new AlwaysCanScrollHorizontallyViewPager(getContext());
            viewPager.setOnPageChangeListener(new PageChangeHandler());
            RelativeLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(viewPager, params);


            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(40.0F));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The strip is 40dp tall at the bottom, lifted by indicatorMargin dp; for example, 10
            // lifts it by dpToPx(10).
            if (indicatorMargin != 0) {
                params.setMargins(0, 0, 0, DisplayUtil.dpToPx(indicatorMargin));
            }
            indicatorLayout = new LinearLayout(context);
            if (showFilterBackground) {
                // setBackground exists only from Jelly Bean onwards, so older versions use the
                // older setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    indicatorLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.picture_view_pager_filter_bg));
                } else {
                    indicatorLayout.setBackground(context.getResources().getDrawable(R.drawable.picture_view_pager_filter_bg));
                }
            }
            indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
            indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            addView(indicatorLayout, params);
        }
    }


    public void setData(List<String> urlList) {
        loadPhotos(urlList, 0, false);
    }

    public void loadPhotos(List<String> urlList, int position, boolean updateAtOnce) {
        // updateAtOnce is also passed as canAdd, so the two always match through this overload.
        loadPhotosAt(urlList, position, updateAtOnce, updateAtOnce);
    }

    public void loadPhotosAt(List<String> urlList, int position, boolean updateAtOnce, boolean canAdd) {
        // A new adapter is built for a non-empty list or when none exists yet. An empty list
        // reuses the current adapter.
        if (adapter == null || !CommonUtils.isCollectionEmpty(urlList)) {
            adapter = new ViewPagerAdapter(context, pageClickListener, editable);
        }

        // show at most 8 pictures
        if ((!CommonUtils.isCollectionEmpty(urlList)) && urlList.size() > 8) {
            urlList = urlList.subList(0, 8);
        }
        adapter.setData(urlList, updateAtOnce, canAdd);
        // The position is not range-checked here. setCurrentItem is called after setAdapter, so it
        // applies to the new pages.
        currentIndex = position;
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);

        refreshIndicators();
    }

    public void setImageIndex(int index) {
        // Out-of-range indices are ignored, and the dots are not updated here; the page listener
        // does that on selection.
        if (index >= 0 && index < adapter.getCount()) {
            viewPager.setCurrentItem(index);
            currentIndex = index;
        }
    }

    public void setDefault(String type) {
        int defaultImageRes;
        String SCENIC_SPOT = "景点";
        String HOTEL = "住宿";
        String FOOD = "美食";
        // Maps the type string to one of three placeholder drawables, and any other value to the
        // fallback one.
        defaultImageRes = SCENIC_SPOT.equals(type) ? R.drawable.location_default_sight :
                HOTEL.equals(type) ? R.drawable.location_default_hotel :
                        FOOD.equals(type) ? R.drawable.location_default_food :
                                R.drawable.location_default_more;
        adapter = new ViewPagerAdapter(context, pageClickListener, editable, defaultImageRes);
        viewPager.setAdapter(adapter);
        // The strip is hidden, and later loads do not make it visible again.
        indicatorLayout.setVisibility(GONE);
    }

    private class PageChangeHandler implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (indicatorLayout != null) {
                if (position >= 0 && position < adapter.getCount()) {
                    // The old dot is looked up through currentIndex before currentIndex is
                    // overwritten below, so moving from page 1 to page 2 lights dot 2 and clears
                    // dot 1.
                    if (indicators != null && currentIndex < indicators.length) {
                        indicators[position].setImageResource(selectedIndicatorRes);
                        indicators[currentIndex].setImageResource(unselectedIndicatorRes);
                    }
                }
                // currentIndex is still updated when the index falls outside the bounds checked
                // above.
                currentIndex = position;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private void refreshIndicators() {
        int pagerCount = adapter.getCount();
        indicators = new ImageView[pagerCount];
        indicatorLayout.removeAllViews();
        // The dot matching currentIndex starts selected. The padding is 4 raw pixels on each side.
        for (int i = 0; i < pagerCount; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setPadding(4, 0, 4, 0);
            if (currentIndex == i) {
                imageView.setImageResource(selectedIndicatorRes);
            } else {
                imageView.setImageResource(unselectedIndicatorRes);
            }
            indicators[i] = imageView;

            indicatorLayout.addView(imageView);
        }
        // With 0 or 1 pages no dots are shown, though the indicators array still holds them.
        if (pagerCount <= 1) {
            indicatorLayout.removeAllViews();
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private OnClickListener pageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Reports the whole view and the selected index, not the tapped child view.
                itemClickListener.onItemClick(PictureViewPager.this, currentIndex);
            }
        }
    };

    /**
     * For 0 or 1 pages returns 2. Otherwise the first page gives -1, the last gives 1 and any
     * other page gives 0. With 3 pages, index 0, 1 and 2 give -1, 0 and 1.
     */
    public int getPagePosition(){
        int size = adapter.getCount();
        if(size==0||size==1)
            return 2;
        else if(currentIndex==0)
            return -1;
        else if(currentIndex==size-1)
            return 1;
        else
            return 0;
    }
}
