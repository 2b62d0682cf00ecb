package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of recently viewed destinations: a label as its first child, then one entry per destination.
 */
public class HistoryLinearLayout extends LinearLayout {

    public HistoryLinearLayout(Context context) {
        super(context);
    }

    public HistoryLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
