/*
 * Dialog with one number wheel whose value lives in dayNum. The wheel's change listener writes
 * each new value there, and setDayNum can set it before or after the dialog is shown. onCreate
 * builds the wheel from the stored value, so a value set before show() is the one it opens on.
 * Finish dismisses and then calls the confirm listener, which reads the result through getDayNum.
 * Cancel only dismisses, and dayNum keeps whatever the wheel last showed.
 */
package com.jalrarex.chufaba.common.view.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalrarex.chufaba.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Picker of a number of days, from MIN_DAYS to MAX_DAYS. The result is read through getDayNum.
 */
public class DayNumPicker extends Dialog {

    private static final int MIN_DAYS = 1;
    private static final int MAX_DAYS = 99;

    private NumberPicker picker;
    /**
     * Used as the opening value when setDayNum was never called.
     */
    private int dayNum = MIN_DAYS;
    private View.OnClickListener confirmListener;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DayNumPicker.this.dismiss();
        }
    };

    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener runs after dismiss; dayNum already holds the last wheel value because
            // the change listener stores every move.
            DayNumPicker.this.dismiss();
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
        }
    };

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            dayNum = newVal;
        }
    };

    public DayNumPicker(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.day_num_picker_dialog);
        setCanceledOnTouchOutside(false);
        // onCreate runs when the dialog is first shown, so picker stays null until then and
        // setDayNum checks for it.
        picker = (NumberPicker) findViewById(R.id.day_num_picker);
        picker.setFocusable(false);
        picker.setMinValue(MIN_DAYS);
        picker.setMaxValue(MAX_DAYS);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(valueChangeListener);
        // The range is set first, so the stored value, already within 1..99, is shown as it is.
        picker.setValue(dayNum);
        findViewById(R.id.date_picker_finish).setOnClickListener(finishClickListener);
        findViewById(R.id.date_picker_cancel).setOnClickListener(cancelClickListener);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    /**
     * Values outside MIN_DAYS..MAX_DAYS are brought to the nearest end.
     */
    public void setDayNum(int num) {
        // Example: 150 is stored as 99, and 0 or a negative number as 1.
        dayNum = Math.max(MIN_DAYS, Math.min(MAX_DAYS, num));
        // Before the dialog is created there is no wheel yet; the value is kept and applied in
        // onCreate.
        if (picker != null) {
            picker.setValue(dayNum);
        }
    }

    public int getDayNum() {
        return dayNum;
    }
}
