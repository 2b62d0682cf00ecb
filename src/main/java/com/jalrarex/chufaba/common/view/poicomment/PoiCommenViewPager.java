/*
 * Shows comment cards as horizontal pages, one PoiCommentHotCardView per page, and sizes its own
 * height from its first child unless the parent fixes it. setData copies the list into a field
 * that the adapter reads from, then installs a new PagerAdapter. The adapter builds a card when a
 * page is instantiated and removes it when the page is destroyed. onMeasure measures the first
 * child again so that resolveHeight can use that child's measured height.
 */
package com.jalrarex.chufaba.common.view.poicomment;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class PoiCommenViewPager extends ViewPager {

    /**
     * The adapter reads its count and items from this copy, so it changes only when setData gets a
     * non-empty list.
     */
    private final List<PoiCommentVO> poiComments = new ArrayList<>();

    /**
     * Kept so the adapter can build card views with the pager's context.
     */
    private Context context;

    public PoiCommenViewPager(Context context) {
        this(context, null);
    }

    public PoiCommenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        // Gap between adjacent pages: 8 dp converted to pixels.
        setPageMargin(DisplayUtil.dpToPx(8));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base pass runs first so the width and child list are set. After it, only the first
        // child is measured again, and its height alone decides the pager's height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final View firstChild = getChildAt(0);
        if (firstChild != null) {
            firstChild.measure(widthMeasureSpec - DisplayUtil.dpToPx(32), heightMeasureSpec);
        }
        setMeasuredDimension(getMeasuredWidth(), resolveHeight(heightMeasureSpec, firstChild));
    }

    /**
     * EXACTLY keeps the parent's size. AT_MOST caps the first child's height at the parent's
     * limit, so a 300 px child with a 250 px limit gives 250. UNSPECIFIED uses the child's height
     * as is. With no child, both non-exact modes give 0.
     */
    private int resolveHeight(int heightMeasureSpec, View firstChild) {
        int h = 0;
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = View.MeasureSpec.getSize(heightMeasureSpec);

        if (hMode != MeasureSpec.EXACTLY) {
            if (firstChild != null) {
                h = firstChild.getMeasuredHeight();
            }

            if (hMode == MeasureSpec.AT_MOST) {
                hSize = Math.min(h, hSize);
            } else {
                hSize = h;
            }
        }
        return hSize;
    }

    /**
     * A null or empty list is ignored and the current pages stay. Otherwise the data is copied and
     * a new adapter replaces the old one.
     */
    public void setData(List<PoiCommentVO> data) {
        if (data != null && data.size() > 0) {
            poiComments.clear();
            poiComments.addAll(data);
            // Keeps up to two pages on each side of the current one alive instead of destroying
            // them.
            setOffscreenPageLimit(2);
            setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return poiComments.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // The key object for each page is the card view itself, as returned by
                    // instantiateItem.
                    return view == object;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // A new card is built every time a page is instantiated; no card is reused for
                    // another position.
                    PoiCommentHotCardView child = new PoiCommentHotCardView(context);
                    PoiCommentVO poiCommentVO = poiComments.get(position);
                    child.setData(poiCommentVO);
                    container.addView(child);
                    return child;
                }
            });
        }
    }
}
