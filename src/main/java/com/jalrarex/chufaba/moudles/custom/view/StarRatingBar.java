/*
 * Draws five star outlines side by side and fills each from the left by the part of the rating
 * that falls on it. setRating clamps the value and asks for a redraw. onMeasure sizes the stars
 * from the height. onDraw rebuilds the one shared Path for each star and paints it twice, once
 * empty and once filled.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.jalrarex.chufaba.R;

/**
 * Five stars showing a rating from 0 to 5; part of a star is filled for a fraction, e.g. 3.5
 * fills three and a half stars. The stars are as tall as the view.
 */
public class StarRatingBar extends View {

    private static final int STAR_COUNT = 5;

    private float rating;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();

    public StarRatingBar(Context context) {
        this(context, null);
    }

    public StarRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.z1));
        emptyPaint.setColor(ContextCompat.getColor(context, R.color.b8));
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        // The value is clamped into 0..5, so 7 becomes 5 and -1 becomes 0.
        this.rating = Math.max(0, Math.min(STAR_COUNT, rating));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With no usable height, either unspecified or zero, the stars fall back to 12dp.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || height == 0) {
            height = (int) (12 * getResources().getDisplayMetrics().density);
        }
        // The gap is a quarter of the star size: height 40 gives a gap of 10 and a width of 5*40 +
        // 4*10 = 240 plus horizontal padding. Vertical padding is not taken off here, but onDraw
        // does take it off.
        int gap = height / 4;
        int width = STAR_COUNT * height + (STAR_COUNT - 1) * gap + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = getHeight() - getPaddingTop() - getPaddingBottom();
        if (size <= 0) {
            return;
        }
        int gap = size / 4;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        for (int i = 0; i < STAR_COUNT; i++) {
            buildStar(left, top, size);
            canvas.drawPath(starPath, emptyPaint);
            // This is the share of star i to fill: rating 3.5 gives 1 for stars 0 to 2, 0.5 for
            // star 3 and 0 for star 4.
            float fill = Math.max(0, Math.min(1, rating - i));
            if (fill > 0) {
                // The clip limits the fill colour to the left fraction of the star's square, and
                // restore removes the clip before the next star.
                canvas.save();
                canvas.clipRect(left, top, left + size * fill, top + size);
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
            left += size + gap;
        }
    }

    private void buildStar(float left, float top, float size) {
        starPath.reset();
        float cx = left + size / 2f;
        float cy = top + size / 2f;
        float outer = size / 2f;
        // Ten points are spaced 36 degrees apart, starting straight up, and alternate between the
        // tip radius and 0.4 of it; y is subtracted because screen y grows downward.
        float inner = outer * 0.4f;
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 2 + i * Math.PI / 5;
            float r = i % 2 == 0 ? outer : inner;
            float x = (float) (cx + r * Math.cos(angle));
            float y = (float) (cy - r * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }
}
