/*
 * A quantity row, inflated from order_item_num, that keeps a count num between minNum and maxNum.
 * Clicks on the key areas step num by one and clamp it. They set the button images to "normal" at
 * a bound and "press" when there is room to move. When the count really changed, they write it to
 * the value view and pass it to each listener. reset loads max, default and min from the item,
 * with 99, 1 and 1 when absent, and a max of 0 means 999.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalrarex.chufaba.R;

public class NumberItem extends TextItem implements View.OnClickListener {
    protected ImageView subButton;
    protected ImageView addButton;
    /**
     * These defaults hold only until reset or the setters replace them.
     */
    protected int maxNum = 99;
    protected int minNum = 1;
    protected int num = 1;

    public NumberItem(Context context) {
        super(context);
    }

    public NumberItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // The layout must be inflated before bindViews runs, so that its findView calls, and those
        // in subclasses, find the counter views.
        setContentView(R.layout.order_item_num);
        bindViews();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        subButton = (ImageView) findView(R.id.button_sub);
        addButton = (ImageView) findView(R.id.button_add);
        // Clicks are taken on the separate *_key views; the ImageViews only change their
        // drawables.
        findView(R.id.button_sub_key).setOnClickListener(this);
        findView(R.id.button_add_key).setOnClickListener(this);
    }

    public void setMinNum(int min) {
        this.minNum = min;
        // The value view is set to min here, so callers that want another number shown must call
        // setValue afterwards.
        valueView.setText("" + min);
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        // A max of 0 is taken as no real limit and becomes 999.
        if (maxNum == 0) {
            this.maxNum = 999;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_sub_key:
                // Example with minNum 1: from num 2 the count becomes 1, listeners get 1, and
                // minus turns normal. A second press makes 0, which is below 1, so num clamps back
                // to 1 and nobody is notified.
                num--;
                if (num < minNum) {
                    num = minNum;
                    subButton.setImageResource(R.drawable.helpme_sub_normal);
                } else {
                    applyNum();
                    if (num <= minNum) {
                        subButton.setImageResource(R.drawable.helpme_sub_normal);
                        addButton.setImageResource(R.drawable.helpme_add_press);
                        num = minNum;
                    } else {
                        subButton.setImageResource(R.drawable.helpme_sub_press);
                        addButton.setImageResource(R.drawable.helpme_add_press);
                    }
                }
                break;
            case R.id.button_add_key:
                // Example with maxNum 3: from num 3 the count becomes 4, which is above 3, so num
                // clamps to 3, plus shows normal, and no listener is called.
                num++;
                if (num > maxNum) {
                    num = maxNum;
                    addButton.setImageResource(R.drawable.helpme_add_normal);
                } else {
                    applyNum();
                    if (num >= maxNum) {
                        num = maxNum;
                        addButton.setImageResource(R.drawable.helpme_add_normal);
                        subButton.setImageResource(R.drawable.helpme_sub_press);
                    } else {
                        subButton.setImageResource(R.drawable.helpme_sub_press);
                        addButton.setImageResource(R.drawable.helpme_add_press);
                    }
                }
                break;
        }
    }

    protected void applyNum() {
        // The value view is updated before listeners run, so a listener that reads the view sees
        // the new count.
        setValue(num);
        notifyListeners(num);
    }

    public void notifyListeners(int value) {
        for (BaseOrderItemView.ValueListener listener : listeners) {
            listener.onValueChanged(value);
        }
    }

    /**
     * Neither clamps nor notifies. Button images only change to normal at a bound; they are not
     * set back to pressed here.
     */
    public void setNum(int num) {
        this.num = num;
        setValue(num);
        if (num <= minNum) {
            subButton.setImageResource(R.drawable.helpme_sub_normal);
        }
        if (num >= maxNum) {
            addButton.setImageResource(R.drawable.helpme_add_normal);
        }
    }

    public int getNum() {
        return num;
    }

    @Override
    public void reset() {
        setTitle(item.getTitle());
        try {
            // Each value is passed through a string to parseInt, so text that is not an integer
            // jumps to the catch. The catch shows "1" without changing num or notifying anyone.
            int maxValue = Integer.parseInt(item.getMaxValue() != null ? "" + item.getMaxValue() : "99");
            maxValue = maxValue == 0 ? 999 : maxValue;
            int defaultValue = Integer.parseInt(item.getDefaultValue() != null ? "" + item.getDefaultValue() : "1");
            int minValue = Integer.parseInt(item.getMinValue() != null ? "" + item.getMinValue() : "1");
            if (defaultValue > maxValue) {
                subButton.setImageResource(R.drawable.helpme_sub_press);
            }
            // Order matters: setMinNum writes the min into the view, so setValue(default) must
            // follow to show the default. Example with all three absent: max 99, default 1, min 1;
            // the view shows 1 and listeners get 1.
            num = defaultValue;
            setMinNum(minValue);
            setValue(defaultValue);
            setMaxNum(maxValue);
            notifyListeners(defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            setValue("1");
        }
    }
}
