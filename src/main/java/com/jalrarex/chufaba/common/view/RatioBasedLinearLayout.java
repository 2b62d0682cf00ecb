/*
 * Makes a linear layout's measured size keep one side proportional to the other, using a mode and
 * factor fixed at inflation. LinearLayout measures and places its children first; onMeasure then
 * overwrites only the layout's own height or width, so the children are not measured again for the
 * new size.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;

public class RatioBasedLinearLayout extends LinearLayout {

    private final int ratioMode; // 0不启用，1高度等于ratio*宽度，2宽度等于ratio*高度
    private final float ratio;

    public RatioBasedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioBasedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioBasedLinearLayout, defStyle, 0);

        // Both read as 0 when absent; the fields are final, so the proportion cannot change after
        // construction.
        ratioMode = a.getInteger(R.styleable.RatioBasedLinearLayout_ratioMode, 0);
        ratio = a.getFloat(R.styleable.RatioBasedLinearLayout_ratio, 0);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measureWidth = getMeasuredWidth();
        int measureHeight = getMeasuredHeight();

        switch (ratioMode) {
            case 0:
                break;
            case 1:
                measureHeight = (int) (ratio * measureWidth);
                break;
            case 2:
                // Example: height 400 with ratio 1.5 gives width 600.
                measureWidth = (int) (ratio * measureHeight);
                break;
            default:
                break;
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }
}
