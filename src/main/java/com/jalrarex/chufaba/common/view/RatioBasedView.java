/*
 * A blank view whose measured height or width is a multiple of the other side, configured either
 * in code or from XML. View measures first from its layout params and measure specs, then
 * onMeasure overwrites one side.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.jalrarex.chufaba.R;

public class RatioBasedView extends View {

    protected int ratioMode;
    protected float ratio;

    /**
     * For views created in code: ratioMode 1 ties height to width, 2 ties width to height; any
     * other value keeps the standard size.
     */
    public RatioBasedView(Context context, int ratioMode, float ratio) {
        super(context);
        this.ratioMode = ratioMode;
        this.ratio = ratio;
    }

    public RatioBasedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioBasedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioBasedView, defStyle, 0);

        ratioMode = a.getInteger(R.styleable.RatioBasedView_ratioMode, 0);
        ratio = a.getFloat(R.styleable.RatioBasedView_ratio, 0);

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
                // Example: height 200 with ratio 2.5 gives width 500.
                measureWidth = (int) (ratio * measureHeight);
                break;
            default:
                break;
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }
}
