/*
 * ViewPager that fixes one side of its size from the other side and a ratio read from style
 * attributes. It measures normally first, then overrides its reported width or height according to
 * aspectMode.
 */
package com.jalrarex.chufaba.common.view.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.jalrarex.chufaba.R;

public class RatioBasedViewPager extends ViewPager {

    /**
     * 1 derives height from width, 2 derives width from height, and any other value keeps the
     * normal measurement.
     */
    protected int aspectMode;
    protected float aspectRatio;

    public RatioBasedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioBasedViewPager);
        aspectMode = a.getInteger(R.styleable.RatioBasedViewPager_aspectMode, 0);
        aspectRatio = a.getFloat(R.styleable.RatioBasedViewPager_aspectRatio, 0.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured here with the original specs, so they keep those sizes; only this
        // view's reported size changes afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childWidth = getMeasuredWidth();
        int childHeight = getMeasuredHeight();

        switch (aspectMode) {
            case 1:
                //以宽为参考，调整高
                childHeight = (int) (aspectRatio * childWidth);
                break;
            case 2:
                //以高为参考，调整宽
                childWidth = (int) (aspectRatio * childHeight);
                break;
        }

        setMeasuredDimension(childWidth, childHeight);
    }
}
