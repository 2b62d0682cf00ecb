/*
 * A LinearLayout subtype with no behaviour of its own, built only from XML attributes.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ImpressionRatingView extends LinearLayout {
    public ImpressionRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
