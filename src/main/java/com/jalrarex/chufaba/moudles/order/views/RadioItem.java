/*
 * A single-choice row that adds one radio_option view per option string and highlights one at a
 * time. Each OptionClickListener records its index. If its radio is not the highlighted one, it
 * swaps images and text colours and sends the new index to each listener. setOptions selects
 * option 0 while it builds the rows. reset then applies the item's default index, falling back to
 * the current selectedIndex.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

import java.util.ArrayList;
import java.util.List;

public class RadioItem extends BaseOrderItemView {

    private LinearLayout optionsLayout;
    protected List<OptionClickListener> optionListeners;
    private TextView titleView;
    private ImageView selectedRadio;
    private TextView selectedValueView;
    /**
     * getValue returns this directly; it starts at 0 before any option is clicked.
     */
    private int selectedIndex = 0;

    public RadioItem(Context context) {
        super(context);
    }

    public RadioItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        setContentView(R.layout.order_item_radio);
        titleView = (TextView) findView(R.id.title);
        optionsLayout = (LinearLayout) findView(R.id.options);
        // Both lists are created here, so listeners can be added before reset builds the options.
        listeners = new ArrayList<>();
        optionListeners = new ArrayList<>();
    }

    public void setOptions(List<String> options) {
        for (int i = 0; i < options.size(); i++) {
            View view = View.inflate(getContext(), R.layout.radio_option, null);
            ((TextView) view.findViewById(R.id.value)).setText(options.get(i));
            OptionClickListener listener = new OptionClickListener(i);
            view.setOnClickListener(listener);
            optionListeners.add(listener);
            if (i == 0) {
                // The first option is selected before it is added to the layout, and listeners
                // receive 0.
                listener.onClick(view);
            }
            optionsLayout.addView(view);
        }
    }

    @Override
    public void reset() {
        setTitle(item.getTitle());
        setOptions(item.getOptions());
        titleView.setText(item.getTitle());
        try {
            // A null default becomes "null" and fails to parse, so the catch reuses selectedIndex.
            // Example: default 2 with three options selects option 2, and listeners get 2.
            setDefaultValue(Integer.parseInt("" + item.getDefaultValue()));
        } catch (Exception e) {
            e.printStackTrace();
            setDefaultValue(selectedIndex);
        }
    }

    @Override
    public Object getValue() {
        return selectedIndex;
    }

    public void setDefaultValue(int position) {
        // A position outside the listener list is ignored, and the current selection stays.
        if (optionListeners.size() > position) {
            optionListeners.get(position).onClick(optionsLayout.getChildAt(position));
        }
    }

    private class OptionClickListener implements OnClickListener {

        private int index;

        public OptionClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            ImageView radio = (ImageView) view.findViewById(R.id.radio);
            TextView valueView = (TextView) view.findViewById(R.id.value);
            selectedIndex = index;
            // Clicking the option that is already highlighted only sets the same index again and
            // sends no event.
            if (selectedRadio != radio) {
                radio.setImageResource(R.drawable.center_green_cycle);
                valueView.setTextColor(getResources().getColor(R.color.common_green));
                if (selectedRadio != null) selectedRadio.setImageResource(R.drawable.dack_gray_cycle);
                if (selectedValueView != null) {
                    selectedValueView.setTextColor(getResources().getColor(R.color.common_dark_gray));
                }
                selectedRadio = radio;
                selectedValueView = valueView;
                for (ValueListener listener : listeners) {
                    listener.onValueChanged(index);
                }
            }
        }
    }
}
