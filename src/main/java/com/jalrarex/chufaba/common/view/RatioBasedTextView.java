/*
 * A text view whose measured size keeps one side tied to the other by a factor, which can be
 * changed later through setRatio. TextView measures its text first and onMeasure then replaces the
 * height or width with the product, truncated to an int.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.CommonUtils;

public class RatioBasedTextView extends TextView {

    protected int ratioMode; // 0不启用，1高度等于ratio*宽度，2宽度等于ratio*高度
    protected float ratio;

    /**
     * Without attributes ratioMode stays 0 and the view measures like a plain TextView.
     */
    public RatioBasedTextView(Context context) {
        super(context);
    }

    public RatioBasedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioBasedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioBasedImageView, defStyle, 0);

        // An absent ratio reads as 0, so mode 2 alone would give a width of 0.
        ratioMode = a.getInteger(R.styleable.RatioBasedImageView_ratioMode, 0);
        ratio = a.getFloat(R.styleable.RatioBasedImageView_ratio, 0);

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
                measureWidth = (int) (ratio * measureHeight);
                break;
            default:
                break;
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }

    public void setRatio(float ratio) {
        // The mode is left untouched, so the factor only matters once mode 1 or 2 is set.
        this.ratio = ratio;
        // Skipping the request while layout is running avoids asking for another pass from inside
        // the current one; isInLayout needs API 18, hence the version check.
        if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            if (!isInLayout()) {
                requestLayout();
            }
        } else {
            requestLayout();
        }
    }
}
