/*
 * An image view whose measured height or width is derived from the other side by a factor that
 * comes from XML or from setRatio. ImageView measures first and onMeasure then replaces one side
 * with the product, cut to an int; changing the factor at runtime asks for a new measure pass.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.CommonUtils;

public class RatioBasedImageView extends ImageView {

    protected int ratioMode; // 0不启用，1高度等于ratio*宽度，2宽度等于ratio*高度
    protected float ratio;

    /**
     * Built this way, ratioMode stays 0, so measuring behaves like a plain ImageView unless a
     * subclass sets the mode.
     */
    public RatioBasedImageView(Context context) {
        super(context);
    }

    public RatioBasedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioBasedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioBasedImageView, defStyle, 0);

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

    /**
     * Only the factor changes; with mode 0 the new value has no effect on size.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        // isInLayout only exists from API 18, so on older devices a layout is always requested.
        if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            // 布局过程中不再请求重新布局
            if (!isInLayout()) {
                requestLayout();
            }
        } else {
            requestLayout();
        }
    }
}
