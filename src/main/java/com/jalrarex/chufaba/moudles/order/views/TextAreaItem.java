/*
 * Multi-line text field row with its own layout and TextItem's view binding; reset sets only the
 * title, and getValue returns the typed text.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;

import com.jalrarex.chufaba.R;

public class TextAreaItem extends TextItem {

    public TextAreaItem(Context context) {
        super(context);
    }

    public TextAreaItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAreaItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        setContentView(R.layout.order_text_area_item);
        bindViews();
    }

    @Override
    public void reset() {
        setTitle(item.getTitle());
    }

    @Override
    public Object getValue() {
        // Copies the current text into value first, so super.getValue returns what was typed
        // rather than an earlier value.
        value = valueView.getText().toString();
        return super.getValue();
    }
}
