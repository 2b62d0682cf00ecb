package com.jalrarex.chufaba.common.view.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.StringUtils2;

import java.text.DecimalFormat;
import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Year, month and day picker bounded below by an optional minimum date. It opens on today unless a
 * date is set; the result is read through getSelectedDate as "yyyy-MM-dd". Dates are given as
 * "yyyy/MM/dd" (any of '/', '-', '.' between the parts) or as numbers, with months counted from 1.
 * An optional clear button tells the DatePickerClearListener that the date is to be removed.
 */
public class DatePicker extends Dialog {

    private static final int MAX_YEAR = 2100;

    public interface DatePickerClearListener {
        void onClear();
    }

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private TextView clearView;

    private int year;
    private int month;
    private int day;
    private int minYear = 1970;
    private int minMonth = 1;
    private int minDay = 1;
    private boolean clearVisible = false;

    private View.OnClickListener confirmListener;
    private DatePickerClearListener clearListener;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePicker.this.dismiss();
        }
    };

    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePicker.this.dismiss();
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
        }
    };

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePicker.this.dismiss();
            if (clearListener != null) {
                clearListener.onClear();
            }
        }
    };

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            year = yearPicker.getValue();
            month = monthPicker.getValue();
            day = dayPicker.getValue();
            syncPickers();
        }
    };

    public DatePicker(Context context) {
        super(context, R.style.CommonDialog);
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH) + 1;
        day = today.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_picker_dialog);
        setCanceledOnTouchOutside(false);

        yearPicker = (NumberPicker) findViewById(R.id.date_picker_year);
        monthPicker = (NumberPicker) findViewById(R.id.date_picker_month);
        dayPicker = (NumberPicker) findViewById(R.id.date_picker_day);
        for (NumberPicker picker : new NumberPicker[]{yearPicker, monthPicker, dayPicker}) {
            picker.setFocusable(false);
            picker.setWrapSelectorWheel(false);
            picker.setOnValueChangedListener(valueChangeListener);
        }
        monthPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
        dayPicker.setFormatter(NumberPicker.getTwoDigitFormatter());

        findViewById(R.id.date_picker_finish).setOnClickListener(finishClickListener);
        findViewById(R.id.date_picker_cancel).setOnClickListener(cancelClickListener);
        clearView = (TextView) findViewById(R.id.date_picker_clear);
        clearView.setOnClickListener(clearClickListener);
        clearView.setVisibility(clearVisible ? View.VISIBLE : View.GONE);
        syncPickers();
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setClearListener(DatePickerClearListener listener) {
        clearListener = listener;
    }

    public void setClearVisible(boolean visible) {
        clearVisible = visible;
        if (clearView != null) {
            clearView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The earliest date that can be picked; a date that can't be read leaves the bound as it was.
     */
    public void setMinDate(String date) {
        int[] parts = parseDate(date);
        if (parts != null) {
            minYear = parts[0];
            minMonth = parts[1];
            minDay = parts[2];
            syncPickers();
        }
    }

    /**
     * A date that can't be read leaves the picker where it is.
     */
    public void setDate(String date) {
        int[] parts = parseDate(date);
        if (parts != null) {
            setDate(parts[0], parts[1], parts[2]);
        }
    }

    /**
     * month counts from 1. A day below 1 (a month without a day) is taken as the 1st.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = Math.max(1, day);
        syncPickers();
    }

    public String getSelectedDate() {
        DecimalFormat twoDigits = new DecimalFormat("00");
        return year + "-" + twoDigits.format(month) + "-" + twoDigits.format(day);
    }

    /**
     * Returns year, month and day, or null when the text holds no three numbers.
     */
    private static int[] parseDate(String date) {
        if (StringUtils2.isBlank(date)) {
            return null;
        }
        String[] tokens = date.trim().split("[/\\-.\\s]+");
        if (tokens.length < 3) {
            return null;
        }
        try {
            return new int[]{Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keeps the date within the minimum date and the length of its month, then sets the ranges and
     * values of the three wheels (when they exist).
     */
    private void syncPickers() {
        year = Math.max(minYear, Math.min(MAX_YEAR, year));
        int firstMonth = year == minYear ? minMonth : 1;
        month = Math.max(firstMonth, Math.min(12, month));
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = (year == minYear && month == minMonth) ? Math.min(minDay, lastDay) : 1;
        day = Math.max(firstDay, Math.min(lastDay, day));
        if (yearPicker == null) {
            return;
        }
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(MAX_YEAR);
        yearPicker.setValue(year);
        monthPicker.setMinValue(firstMonth);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(month);
        dayPicker.setMinValue(firstDay);
        dayPicker.setMaxValue(lastDay);
        dayPicker.setValue(day);
    }
}
