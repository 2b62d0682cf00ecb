/*
 * A text row whose value field opens a date dialog when tapped; on confirm, the selected date
 * string becomes the row's value and is passed to every registered listener, which is how
 * DateDoubleItem learns of each pick.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.util.DatePicker;

/**
 * Date选择
 */
public class DatePickerItem extends TextItem implements View.OnClickListener {

    private DatePicker dialog;

    public DatePickerItem(Context context) {
        super(context);
    }

    public DatePickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePickerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        setContentView(R.layout.order_item_txt_and_date_picker);
        bindViews();

        valueView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is built on the first tap and reused afterwards, so its confirm listener is
        // registered only once.
        if (dialog == null) {
            dialog = new DatePicker(getContext());
            dialog.setOnConfirmListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String date = dialog.getSelectedDate();
                    // The value is shown before listeners run, so a listener can overwrite it, as
                    // DateDoubleItem does when it rejects a date.
                    setValue(date);

                    for (ValueListener listener : listeners) {
                        listener.onValueChanged(date);
                    }
                }
            });
        }

        dialog.show();
    }

}
