/*
 * Draws a selection underline beneath a row of child tab views and slides it between tabs as
 * scrolling progresses. A caller passes the current tab index and a fraction toward the next tab
 * to setScrollPosition, and onDraw then interpolates the underline's edges and color between those
 * two tabs. The color comes from the caller's TabColorizer when one is set, and otherwise from a
 * built-in colorizer that cycles through an int array. A full-width bottom border is drawn after
 * the underline.
 */
package com.jalrarex.common.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private SlidingTabLayout.TabColorizer customColorizer;
    private final SimpleTabColorizer defaultColorizer;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final int selectedColor;
    private int selectedPosition;
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so this flag has to be cleared for the underline
        // to paint.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        // The border color is the theme foreground color with its RGB kept and alpha set to 0x26
        // (38 of 255).
        selectedColor = withAlpha(outValue.data, (byte) 0x26);
        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.setColors(0xff33b5e5);

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(selectedColor);

        // Converts 3 dp to whole pixels, truncating; at density 2.0 this gives 6 px.
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clearing the custom colorizer lets these colors take effect; the array is stored as passed,
     * not copied.
     */
    void setSelectedIndicatorColors(int... colors) {
        customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    /**
     * positionOffset is the weight given to the next tab in onDraw, so 0 draws the underline under
     * position alone.
     */
    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    /**
     * selectedPosition must be a valid child index whenever there are children, because getChildAt
     * would return null and the getLeft call would throw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null
                ? customColorizer
                : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The last tab has no next tab, so it is not interpolated.
            if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of both edges; for example, offset 0.25 with the current
                // tab spanning 0–100 and the next spanning 100–220 gives left 25 and right 130.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /**
     * Takes a per-channel weighted average, with ratio weighting color1; alpha is dropped, so the
     * result is opaque. For example, reds 200 and 0 at ratio 0.25 give 50.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Cycles through the colors, so with two colors position 3 uses index 1; colors must
            // be non-empty because the modulo divides by its length.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
