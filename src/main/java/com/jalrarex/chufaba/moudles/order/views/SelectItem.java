/*
 * A pick-one row whose value view opens a SlideUpListDialog of the item's options; taps do nothing
 * when the item is named "sale". Picking an option shows its text, sets value from the matching
 * values entry or from the option text, and sends the index to listeners. createListener returns a
 * listener that shows this row only when another item reports an index equal to this row's
 * position, and hides it otherwise.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.util.LogUtils;

public class SelectItem extends TextItem implements View.OnClickListener {

    SlideUpListDialog optionDialog;

    public SelectItem(Context context) {
        super(context);
    }

    public SelectItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        valueView.setOnClickListener(this);
    }

    @Override
    public ValueListener createListener(final int position) {
        // Example with position 1: a report of 1 makes the row visible, and 0 or 2 sets it to
        // GONE.
        return new PositionListener<Integer>(position) {
            @Override
            public void onValueChanged(Integer data) {
                if (data == position) {
                    LogUtils.warn("onValueChange>", "option" + position);
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (!item.getName().equals("sale")) {
            // The dialog is built once and reused; its items are the options as they were when it
            // was first opened.
            if (optionDialog == null) {
                optionDialog = new SlideUpListDialog(getContext());
                optionDialog.setItemClickListener(new SlideUpListDialog.OnItemClickListener() {
                    @Override
                    public void onClick(int position) {
                        LogUtils.warn("OnItemClick>", "index:" + position);
                        setValue(item.getOptions().get(position));
                        notifyOption(position);
                    }
                });
                optionDialog = optionDialog.setItems(item.getOptions());
            }
            optionDialog.show();
        }
    }

    private void notifyOption(int position) {
        // The value is values[position] when such an entry exists, and otherwise the option text.
        // With 2 values and 3 options, position 2 keeps the option text. Listeners get the index.
        if (item.getValues() != null && item.getValues().size() > position) {
            value = item.getValues().get(position);
        } else {
            value = item.getOptions().get(position);
        }
        if (listeners != null) {
            for (ValueListener listener : listeners) {
                listener.onValueChanged(position);
            }
        }
    }

    @Override
    public Object getValue() {
        // Returns the field set by notifyOption, which may come from values rather than the text
        // on screen.
        return value;
    }

    @Override
    public void reset() {
        super.reset();
        try {
            // A missing or non-numeric default falls back to option 0.
            setDefaultValue(Integer.parseInt("" + item.getDefaultValue()));
        } catch (Exception e) {
            setDefaultValue(0);
        }
    }

    public void setDefaultValue(int position) {
        // A position outside the options changes nothing and notifies nobody.
        if (item.getOptions() != null && item.getOptions().size() > position) {
            setValue(item.getOptions().get(position));
            notifyOption(position);
        }
    }

}
