/*
 * Section heading row using the title layout. A tap on its value text calls every registered
 * listener with 0, which is how listeners added through ItemSection.setTitleListener are notified.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalrarex.chufaba.R;

public class TitleItem extends TextItem implements View.OnClickListener{
    public TitleItem(Context context) {
        super(context);
    }

    public TitleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        setContentView(R.layout.order_item_title);
        bindViews();
        valueView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The value passed is always 0, so listeners learn only that a tap happened.
        for (ValueListener listener : listeners) {
            listener.onValueChanged(0);
        }
    }
}
