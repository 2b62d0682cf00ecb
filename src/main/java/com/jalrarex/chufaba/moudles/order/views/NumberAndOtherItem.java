/*
 * A quantity row that adds a subtitle, a price and a unit to the minus/plus counter it inherits
 * from NumberItem. setItem saves the item's starting price. reset redraws the title, counter,
 * subtitle, price with a yen sign, and unit, and then calls the onBindExtras hook. The listener
 * from createListener reacts to a CalendarDialog date selection: if a specification's id equals
 * this item's name, the item takes that specification's min, max and price, the row is redrawn,
 * and listeners receive the count. A null value puts back the saved price.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.calendarInfo.Specification;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

public class NumberAndOtherItem extends NumberItem {

    protected TextView priceView;
    protected TextView unitView;
    protected LinearLayout priceAndUnitLayout;
    protected TextView canReturnView;
    protected TextView subTitleView;

    public NumberAndOtherItem(Context context) {
        super(context);
    }

    public NumberAndOtherItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberAndOtherItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        subTitleView = (TextView) findView(R.id.sub_title);
        canReturnView = (TextView) findView(R.id.can_return);
        priceView = (TextView) findView(R.id.price);
        unitView = (TextView) findView(R.id.unit);
        priceAndUnitLayout = (LinearLayout) findView(R.id.price_and_unit);
    }

    /**
     * Price read in setItem. A null value from the date listener restores it after a specification
     * has overwritten the item's price.
     */
    Double itemPrice;

    @Override
    public void setItem(Item item) {
        super.setItem(item);
        itemPrice = item.getPrice();
    }

    public void setSubTitle(String text) {
        subTitleView.setVisibility(View.VISIBLE);
        subTitleView.setText(text);
    }

    public void setPrice(String text) {
        // setPrice and setUnit both reveal the shared price_and_unit layout, so either call on its
        // own makes the pair visible.
        priceAndUnitLayout.setVisibility(View.VISIBLE);
        priceView.setText(text);
    }

    public void setUnit(String text) {
        priceAndUnitLayout.setVisibility(View.VISIBLE);
        unitView.setText(text);
    }

    @Override
    public BaseOrderItemView.ValueListener createListener(int position) {
        return new BaseOrderItemView.PositionListener(position) {
            @Override
            public void onValueChanged(Object value) {
                if (value instanceof CalendarDialog.DateSelection) {
                    List<Specification> specifications = ((CalendarDialog.DateSelection) value).specifications;
                    for (Specification specification : specifications) {
                        // The match compares the specification id with the item name. The return
                        // after the first match means later matching specifications are ignored.
                        if (specification.getSpecificationId().equals(item.getName())) {
                            item.setMinValue(specification.getMinNum());
                            item.setMaxValue(specification.getMaxNum());
                            // If the price text fails to parse, the error is printed and the old
                            // price stays. The new min and max still apply, and the row still
                            // resets.
                            try {
                                item.setPrice(Double.parseDouble(specification.getPrice()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // reset goes through NumberItem.reset, which sets num to the default,
                            // so the count sent here is that default.
                            reset();
                            notifyListeners(num);
                            return;
                        }
                    }
                } else if (value == null) {
                    // With no selection, min and max keep whatever the last matching specification
                    // set; only the price goes back.
                    item.setPrice(itemPrice);
                    reset();
                    notifyListeners(num);
                }
            }
        };
    }

    /**
     * Empty hook, called last in reset after subtitle, price and unit are set. A subclass can
     * override it to fill extra views.
     */
    public void onBindExtras() {

    }

    @Override
    public void reset() {
        super.reset();
        // An empty subtitle or unit leaves that view's current visibility and text as they were.
        if (!StringUtils.isEmpty(item.getSubtitle())) {
            setSubTitle(item.getSubtitle());
        }
        if (!StringUtils.isEmpty(item.getPrice() + "")) {
            setPrice("¥" + item.getPrice());
        }
        if (!StringUtils.isEmpty(item.getUnit())) {
            setUnit(item.getUnit());
        }
        onBindExtras();
    }

    @Override
    public Object getValue() {
        return super.getValue();
    }
}
