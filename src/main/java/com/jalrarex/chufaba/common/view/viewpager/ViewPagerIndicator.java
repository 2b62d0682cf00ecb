/*
 * Builds a row of equal-width text tabs with a 1px bottom separator and a highlight bar along the
 * bottom edge, painted in onDraw. The setIndicatorText variants add to the stored tab texts, then
 * post buildTabs to the view queue, so the widget's width and height are measured when tabs are
 * created. buildTabs makes one TextView per text, sizes the bar to one tab, and colours the
 * current tab. setPage fades text colours between the old and new tab and slides the bar by
 * animating its left edge. Tab clicks only report their index through IndicatorClickListener;
 * changing the page is left to the listener.
 */
package com.jalrarex.chufaba.common.view.viewpager;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用于ViewPager中，上面的文字标签区域
 */
public class ViewPagerIndicator extends RelativeLayout {

    /**
     * Receives the index of a tapped tab, taken from the tag buildTabs stored on it.
     */
    public static interface IndicatorClickListener {
        void onClick(int position);
    }

    private final String tag = ViewPagerIndicator.class.getSimpleName();

    private LinearLayout tabContainer;
    private final ArrayList<CharSequence> tabTexts = new ArrayList<CharSequence>();
    /**
     * The view width divided by the tab count, using integer division; the bar is this wide.
     */
    private int tabWidth;

    private RectF indicatorRect;
    /**
     * The bottom strip the bar can occupy; slide updates invalidate only this area.
     */
    private Rect clipRect;
    private Paint indicatorPaint;
    private int indicatorHeight;

    private IndicatorClickListener clickListener;
    /**
     * Colour of the bar paint.
     */
    private int highlightColor;
    private int primaryTextColor;
    private int dividerColor;
    //暗灰色的字体颜色
    private int secondaryTextColor;

    /**
     * Index of the tab shown as selected; setPage moves the bar and colours from here.
     */
    private int currentIndex;
    private int previousIndex;

    private ValueAnimator previousTextAnimator;
    private ValueAnimator currentTextAnimator;
    private ValueAnimator slideAnimator;

    private Context context;

    public ViewPagerIndicator(Context context) {
        super(context);
        this.context = context;
        currentIndex = 0;
        init();
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        currentIndex = 0;
        init();
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        currentIndex = 0;
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }
        // Clears any children from inflation, so the container is child 0 and the separator is
        // drawn over it.
        removeAllViews();
        // A layout skips onDraw unless told otherwise, and onDraw paints the indicator bar.
        setWillNotDraw(false);
        highlightColor = getResources().getColor(R.color.common_green);
        primaryTextColor = getResources().getColor(R.color.common_black);
        dividerColor = getResources().getColor(R.color.common_black_20);
        //暗灰色的字体的颜色
        secondaryTextColor = getResources().getColor(R.color.common_black_60);
        indicatorHeight = DisplayUtil.dpToPx(4.0F);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(highlightColor);

        tabContainer = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(tabContainer, params);

        View separator = new View(context);
        separator.setBackgroundColor(dividerColor);
        // 底部分隔线
        params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(separator, params);
    }

    public void setIndicatorText(List<CharSequence> tabTexts) {
        // Null or empty input clears the stored texts but leaves the existing tab views in place
        // until the next build.
        if (tabTexts == null || tabTexts.size() < 1) {
            this.tabTexts.clear();
            return;
        }
        // Adds to the stored list rather than replacing it; the next build creates one tab per
        // stored entry.
        this.tabTexts.addAll(tabTexts);
        tabContainer.post(new Runnable() {
            @Override
            public void run() {
                refreshTabs();
            }
        });
    }

    public void setIndicatorTextAndPage(List<CharSequence> tabTexts, final int textSize) {
        if (tabTexts == null || tabTexts.size() < 1) {
            this.tabTexts.clear();
            return;
        }
        this.tabTexts.addAll(tabTexts);
        // Posted so that buildTabs reads measured getWidth and getHeight for the tab width and bar
        // position.
        tabContainer.post(new Runnable() {
            @Override
            public void run() {
                buildTabs(textSize);
            }
        });
    }

    public void setIndicatorText(CharSequence... tabs) {
        if (tabs == null || tabs.length < 1) {
            tabTexts.clear();
            return;
        }
        Collections.addAll(tabTexts, tabs);
        tabContainer.post(new Runnable() {
            @Override
            public void run() {
                refreshTabs();
            }
        });
    }

    public void setIndicatorClickListener(IndicatorClickListener listener) {
        clickListener = listener;
    }

    public void setPage(int index) {
        // Having tabs implies buildTabs has run, which also guarantees indicatorRect exists for
        // the slide below.
        if (tabContainer == null || tabContainer.getChildCount() < 1) {
            return;
        }
        // Clamps to the tab range. With 3 tabs, 5 becomes 2 and -2 becomes 0.
        index = Math.min(Math.max(0, index), tabContainer.getChildCount() - 1);
        if (index != currentIndex) {
            // color animation
            if (previousTextAnimator != null) {
                previousTextAnimator.cancel();
                getTabView(previousIndex).setTextColor(primaryTextColor);
            }
            if (currentTextAnimator != null) {
                currentTextAnimator.cancel();
                getTabView(currentIndex).setTextColor(highlightColor);
            }
            if (slideAnimator != null) {
                slideAnimator.cancel();
            }

            // The tab being left fades from the primary to the secondary colour, and the new tab
            // fades the other way, over the same 300ms curve.
            TextView tv = getTabView(currentIndex);
            if (tv != null) {
                ValueAnimator fadeOutAnimator = ObjectAnimator.ofInt(tv, "textColor",
                        new int[]{primaryTextColor, secondaryTextColor});
                fadeOutAnimator.setDuration(animDuration);
                fadeOutAnimator.setInterpolator(interpolator);
                fadeOutAnimator.setEvaluator(new ArgbEvaluator());
                fadeOutAnimator.start();

                tv = getTabView(index);
                if (tv != null) {
                    ValueAnimator fadeInAnimator = ObjectAnimator.ofInt(tv, "textColor",
                            new int[]{secondaryTextColor, primaryTextColor});
                    fadeInAnimator.setDuration(animDuration);
                    fadeInAnimator.setInterpolator(interpolator);
                    fadeInAnimator.setEvaluator(new ArgbEvaluator());
                    fadeInAnimator.start();

                    if (slideAnimator != null) {
                        slideAnimator.cancel();
                    }
                    // Slides from the bar's current left to the new tab's left. With tabWidth 360
                    // and index 2 the target is 720.
                    slideAnimator = ValueAnimator.ofFloat(indicatorRect.left, tabWidth * index);
                    slideAnimator.setDuration(animDuration);
                    slideAnimator.setInterpolator(interpolator);
                    slideAnimator.start();
                    slideAnimator.addUpdateListener(slideUpdateListener);

                    // Indices change only once both tabs exist and the animations have started.
                    previousIndex = currentIndex;
                    currentIndex = index;
                }
            }
        }
    }

    private TextView getTabView(int index) {
        return (TextView) tabContainer.getChildAt(index);
    }

    private final int animDuration = 300;
    private final Interpolator interpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            // Eases out: quarter sine, so 0.5 of the time gives about 0.707 of the distance.
            return (float) Math.sin(input * Math.PI / 2);
        }
    };
    private ValueAnimator.AnimatorUpdateListener slideUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float left = (Float) animation.getAnimatedValue();
            indicatorRect.left = left;
            // Both edges move together, so the bar keeps one tab's width.
            indicatorRect.right = left + tabWidth;
            invalidate(clipRect);
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // Each tab's tag was set to its position in buildTabs.
                clickListener.onClick((Integer) v.getTag());
            }
        }
    };

    private void buildTabs(int textSize) {
        tabContainer.removeAllViews();
        TextView tv;
        int index = 0;
        for (CharSequence item : tabTexts) {
            tv = new TextView(context);
            tv.setTextColor(secondaryTextColor);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tv.setGravity(Gravity.CENTER);
            if (item != null) {
                tv.setText(item);
            }
            // Zero width with weight 1 splits the row evenly, matching tabWidth.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            tv.setTag(index);
            tv.setOnClickListener(tabClickListener);
            tabContainer.addView(tv, lp);
            index ++;
        }
        // Example: width 1080 with 4 tabs gives 270; no tabs gives 0.
        tabWidth = tabTexts.size() < 1 ? 0 : (getWidth() / tabTexts.size());
        // The rectangle is created only on the first build. Later builds keep its height and
        // position until setPage slides it.
        if (indicatorRect == null) {
            indicatorRect = new RectF(0, getHeight() - indicatorHeight, tabWidth, getHeight());
            clipRect = new Rect(0, getHeight() - indicatorHeight, getWidth(), getHeight());
        }
        // Texts reset with fewer tabs keep the current index on the last tab; with no tabs there
        // is none to colour.
        currentIndex = Math.min(currentIndex, Math.max(0, tabTexts.size() - 1));
        TextView current = getTabView(currentIndex);
        if (current != null) {
            current.setTextColor(primaryTextColor);
        }
    }


    public void refreshTabs() {
        // Default text size in sp.
        buildTabs(14);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is painted until the first buildTabs.
        if (indicatorRect != null) {
            canvas.drawRect(indicatorRect, indicatorPaint);
        }
    }
}
