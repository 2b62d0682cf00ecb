/*
 * A voucher row that lists the item's vouchers usable at the current order amount. setPrice
 * rebuilds that list, keeping vouchers whose limit is present and not above the price and whose
 * category is valid. It then reapplies the earlier choice or clears it and redraws. setPosition
 * records a chosen index and shows its amount as a deduction; getPrice and getValue give that
 * voucher's amount and id. Tapping the value sends 0 to each listener.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Voucher.Quan;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;

import java.util.ArrayList;
import java.util.List;

public class QuanItem extends TextItem {

    /**
     * −1 means no voucher is chosen.
     */
    private int selectedPosition = -1;
    private double selectedPrice = 0;
    private List<Quan> quans = new ArrayList<>();

    public QuanItem(Context context) {
        super(context);
    }

    public QuanItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuanItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void setItem(Item item) {
        super.setItem(item);
    }

    @Override
    public void reset() {
        setTitle(item.getTitle());
        if (quans.size() > 0) {
            valueView.setTextColor(getResources().getColor(R.color.common_green));
            valueView.setText(quans.size() + "张代金券可用");
        } else {
            valueView.setOnClickListener(null);
            valueView.setTextColor(getResources().getColor(R.color.common_6c));
            valueView.setText("暂无可用代金券");
        }
        // Set after either branch, so tapping the value notifies listeners with 0 even when no
        // voucher is usable.
        valueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listeners != null && listeners.size() > 0) {
                    for (ValueListener listener : listeners) {
                        listener.onValueChanged(0);
                    }
                }
            }
        });
    }

    public double getPrice() {
        double price = 0;
        if (selectedPosition >= 0 && quans.size() > selectedPosition) {
            if (quans.get(selectedPosition).getAmount() != null) {
                // intValue drops any fraction, so an amount of 5.5 gives 5.0.
                price = quans.get(selectedPosition).getAmount().intValue();
            }
        }
        return price;
    }

    @Override
    public Object getValue() {
        // Returns null when nothing is chosen. Otherwise the id goes into the inherited value
        // field and is read back through the superclass. An index past the list end gives null.
        if (selectedPosition >= 0) {
            if (quans.size() > selectedPosition) {
                value = quans.get(selectedPosition).getId();
            } else {
                value = null;
            }
            return super.getValue();
        }
        return null;
    }

    public void setPosition(int position) {
        this.selectedPosition = position;
        // An index past the list end falls back to reset's count text but keeps selectedPosition,
        // so getPrice then returns 0.
        if (quans.size() > position) {
            valueView.setTextColor(getResources().getColor(R.color.common_green));
            valueView.setText("-¥" + quans.get(position).getAmount());
        } else {
            reset();
        }
    }

    public void setPrice(double price) {
        this.selectedPrice = price;
        // The choice is captured before clearing, so indexOf can find it in the rebuilt list.
        Quan selected = selectedPosition >= 0 && quans.size() > selectedPosition ? quans.get(selectedPosition) : null;
        quans.clear();
        if (item.getQuans() != null && item.getQuans().size() > 0) {
            for (Quan quan : item.getQuans()) {
                // Example at price 80 with vouchers limited to 50 and 100: only the 50 voucher is
                // kept.
                if (quan.getLimit() != null && quan.getLimit().intValue() <= price && quan.getCategoryValid()) {
                    quans.add(quan);
                }
            }
        }
        // The chosen voucher is looked up in the rebuilt list and reapplied at its new index when
        // it is still there. Otherwise the selection is cleared.
        int newPosition = selected != null ? quans.indexOf(selected) : -1;
        if (newPosition >= 0) {
            Quan quan = quans.get(newPosition);
            if (quan.getLimit() != null && price >= quan.getLimit().intValue() && quan.getCategoryValid()) {
                setPosition(newPosition);
                return;
            }
        }
        selectedPosition = -1;
        reset();
    }
}
