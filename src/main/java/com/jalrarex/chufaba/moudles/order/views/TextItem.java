/*
 * Order form row with title, value and subtitle text views. reset fills these from the bound Item.
 * The listener it creates shows or hides this row depending on the value another item reports.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

public class TextItem extends BaseOrderItemView {

    protected TextView titleView;
    protected TextView valueView;
    protected TextView subtitleView;

    public TextItem(Context context) {
        super(context);
    }

    public TextItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void reset() {
        setTitle(item.getTitle());
        // A missing default value or subtitle becomes an empty string.
        setValue(item.getDefaultValue() != null ? item.getDefaultValue() : "");
        subtitleView.setText(item.getSubtitle() != null ? item.getSubtitle() : "");
    }

    @Override
    protected void init() {
        setContentView(R.layout.order_item_txt_and_date_picker);
        bindViews();
    }

    protected void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        valueView = (TextView) findViewById(R.id.value);
        subtitleView = (TextView) findViewById(R.id.sub_title);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        titleView.setText(title);
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // A null value updates the base class but leaves the previous text in place.
        if (value != null) {
            valueView.setText("" + value);
        }
    }

    @Override
    public ValueListener createListener(int index) {
        return new PositionListener<Integer>(index) {
            @Override
            public void onValueChanged(Integer value) {
                try {
                    if (item.getDepends() != null && value == Integer.parseInt(item.getDepends().getValue())) {
                        setVisibility(View.VISIBLE);
                    } else {
                        setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setVisibility(View.GONE);
                }
            }
        };
    }
}
