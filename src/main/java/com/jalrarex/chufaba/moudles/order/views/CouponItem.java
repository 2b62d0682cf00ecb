/*
 * Text row styled for a coupon amount, with a green bold value and a smaller subtitle. Its value
 * is the bound item's price as a double, or 0 when there is no price. It bypasses the base class's
 * empty-value prompt.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.jalrarex.chufaba.R;

public class CouponItem extends TextItem{

    public CouponItem(Context context) {
        super(context);
    }

    public CouponItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CouponItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        valueView.setTextColor(getResources().getColor(R.color.common_green));
        valueView.getPaint().setFakeBoldText(true);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public Object getValue() {
        // Reads the item instead of the value field, so setValue does not change what this
        // returns; setItem must have been called first.
        return item.getPrice() != null ? item.getPrice().doubleValue() : (double)0;
    }
}
