/*
 * Empty vertical LinearLayout; both constructors set the orientation so that any children added
 * stack from top to bottom.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Products section of a destination page.
 */
public class DestinationOrderView extends LinearLayout {

    public DestinationOrderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public DestinationOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
