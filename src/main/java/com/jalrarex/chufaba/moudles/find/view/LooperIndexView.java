/*
 * Draws a row of small dots that mark which page of a looping view is showing. setCount rebuilds
 * the dots and highlights the first one. selectIndex then moves the highlight by swapping
 * backgrounds on the old and new dot.
 */
package com.jalrarex.chufaba.moudles.find.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class LooperIndexView extends LinearLayout{

    private List<View> dots = new ArrayList<View>();
    private int count;
    private View selectedDot;

    public LooperIndexView(Context context) {
        super(context);
    }

    public LooperIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LooperIndexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each dot is 6dp square with an 8dp right gap, and all dots share one params object.
     * selectIndex(0) runs on the first pass, right after the first dot is added, so any earlier
     * highlight is cleared and dot 0 is lit.
     */
    public void setCount(int count){
        this.count = count;
        dots.clear();
        removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(6), DisplayUtil.dpToPx(6));
        params.rightMargin = DisplayUtil.dpToPx(8);
        for (int i = count; i > 0; i--){
            View view = new View(getContext());
            view.setBackgroundResource(R.drawable.shape_oval_white_40_solid);
            view.setLayoutParams(params);
            addView(view);
            dots.add(view);
            if (i == count) {
                selectIndex(0);
            }
        }
    }

    /**
     * An index at or past the dot count, or the dot already selected, is ignored. The index must
     * not be negative.
     */
    public void selectIndex(int index){
        if (index < dots.size() && dots.get(index) != selectedDot) {
            if (selectedDot != null) {
                selectedDot.setBackgroundResource(R.drawable.shape_oval_white_40_solid);
            }
            View view = dots.get(index);
            view.setBackgroundResource(R.drawable.shape_oval_white_solid);
            selectedDot = view;
        }
    }
}
