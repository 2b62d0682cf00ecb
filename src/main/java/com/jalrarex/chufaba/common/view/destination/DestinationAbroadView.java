/*
 * A single-line text cell, 48dp tall and as wide as its parent, that switches between two color
 * pairs. It never changes state by itself, so the list must call showSelected or showUnselected as
 * the selection moves. setData only replaces the country name.
 */
package com.jalrarex.chufaba.common.view.destination;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.DetailAbroad.Country;
import com.jalrarex.chufaba.util.DisplayUtil;

/**
 * One country in the country column of the abroad list. The selected country is shown in green on
 * white, the others in gray.
 */
public class DestinationAbroadView extends TextView {

    public DestinationAbroadView(Context context) {
        super(context);
        init();
    }

    public DestinationAbroadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Starts in the unselected look, so a new cell is gray until the list selects it.
     */
    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(48)));
        setGravity(Gravity.CENTER);
        setTextSize(14);
        setSingleLine(true);
        showUnselected();
    }

    public void setData(Country country) {
        setText(country.getName());
    }

    public void showSelected() {
        setTextColor(getResources().getColor(R.color.common_green));
        setBackgroundColor(getResources().getColor(R.color.common_white));
    }

    public void showUnselected() {
        setTextColor(getResources().getColor(R.color.common_dark_gray));
        setBackgroundColor(getResources().getColor(R.color.b4));
    }
}
