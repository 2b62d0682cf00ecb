/*
 * Lets the user choose an hour and a minute on two NumberPickers and returns the result as a
 * two-digit "HH:mm" string from getTime(). The hour and minute fields mirror the wheels: each
 * change listener reads both wheels into the fields, then writes them back through syncPickers.
 * onCreate sets the hour range, clamps the starting time to the upper bound and narrows the minute
 * range at the boundary hours. show() first parses timeText, when it is set, as "h:m", and then
 * syncs the wheels. Tapping finish dismisses the dialog and then calls the confirm listener.
 */
package com.jalrarex.chufaba.common.view.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.StringUtils2;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

import net.simonvt.numberpicker.NumberPicker;

public class TimePickerDialog extends Dialog {
    private Context context;
    private TextView finishView;
    private TextView cancelView;
    /**
     * Set to -1 when timeText cannot be parsed; that value stops syncPickers and makes getTime
     * return "".
     */
    private int hour;
    /**
     * Read only in show(); when blank, the current hour and minute are kept.
     */
    private String timeText;
    private int minute;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    /**
     * Lower bound of the hour wheel; minMinute applies only while hour equals minHour.
     */
    private int minHour;
    private int minMinute;
    /**
     * Upper bound of the hour wheel; a value of 0 is treated as 23 in onCreate.
     */
    private int maxHour = 23;
    private int maxMinute = 59;

    private View.OnClickListener confirmListener;

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            hourPicker.finishEditing();
            minutePicker.finishEditing();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TimePickerDialog.this.dismiss();
        }
    };

    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissed before the callback, so the listener reads getTime() from a closed dialog.
            TimePickerDialog.this.dismiss();
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
        }
    };
    private NumberPicker.OnValueChangeListener hourChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            hour = newVal;
            // Only the hour arrives with this event, so the minute is read from its own wheel to
            // keep both fields current.
            minute = minutePicker.getValue();
            syncPickers();
        }
    };
    private NumberPicker.OnValueChangeListener minuteChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            hour = hourPicker.getValue();
            minute = newVal;
            syncPickers();
        }
    };

    public TimePickerDialog(Context context) {
        super(context, R.style.CommonDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_picker_dialog);
        // A touch outside the dialog does not close it.
        setCanceledOnTouchOutside(false);

        hourPicker = (NumberPicker) findViewById(R.id.time_picker_hour);
        minutePicker = (NumberPicker) findViewById(R.id.time_picker_minute);

        if (minHour != 0) {
            hourPicker.setMinValue(minHour);
        } else {
            hourPicker.setMinValue(0);
        }

        // A maxHour of 0 falls back to the full range, so the wheel never ends at hour 0.
        if (maxHour != 0) {
            hourPicker.setMaxValue(maxHour);
        } else {
            hourPicker.setMaxValue(23);
        }

        hourPicker.setOnValueChangedListener(hourChangeListener);
        hourPicker.setFocusable(false);
        hourPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
        hourPicker.setFocusableInTouchMode(false);
        // Wrapping lets 23 roll over to 0 on the hour wheel and 59 to 0 on the minute wheel.
        hourPicker.setWrapSelectorWheel(true);
        hourPicker.setInputAble(false);

        minutePicker.setFocusable(true);
        minutePicker.setFormatter(NumberPicker.getTwoDigitFormatter());
        minutePicker.setFocusableInTouchMode(true);
        minutePicker.setOnValueChangedListener(minuteChangeListener);
        minutePicker.setInputAble(false);
        minutePicker.setWrapSelectorWheel(true);

        finishView = (TextView) findViewById(R.id.date_picker_finish);
        finishView.setOnClickListener(finishClickListener);

        cancelView = (TextView) findViewById(R.id.date_picker_cancel);
        cancelView.setOnClickListener(cancelClickListener);

        // Clamps the starting time to the upper bound, for example with maxHour 20 and maxMinute
        // 30, 22:45 becomes 20:30, while 22:10 becomes 20:10.
        if (maxHour != 0 && hour >= maxHour) {
            hour = maxHour;
            if (minute >= maxMinute) {
                minute = maxMinute;
            }
        }
        // The minute range is set from the clamped hour before either wheel gets its value.
        updateMinuteRange();
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        setOnDismissListener(dismissListener);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    private void updateMinuteRange() {
        // With minHour 8 and minMinute 15, hour 8 allows minutes 15..59; hour maxHour allows
        // 0..maxMinute; other hours allow 0..59. If minHour equals maxHour, the first branch wins.
        if (hour == minHour) {
            minutePicker.setMinValue(minMinute);
            minutePicker.setMaxValue(59);
        } else if (hour == maxHour) {
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(maxMinute);
        } else {
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(59);
        }
    }

    public String getTime() {
        if (hour >= 0 && minute >= 0) {
            // For example hour 7 and minute 5 give "07:05".
            return formatTwoDigits(hour) + ":" + formatTwoDigits(minute);
        }
        return "";
    }

    public String formatTwoDigits(int digit) {
        // The "00" pattern pads values below 10 with a leading zero.
        DecimalFormat mFormat = new DecimalFormat("00");
        return mFormat.format(digit);
    }

    @Override
    public void show() {
        // On first display super.show() runs onCreate, so the wheels exist before parsing and
        // syncing.
        super.show();
        if (!StringUtils2.isBlank(timeText) && hourPicker != null) {
            StringTokenizer tokenizer = new StringTokenizer(timeText, ":");
            // "9:5" gives hour 9 and minute 5; extra tokens are ignored, and with fewer than two
            // tokens the fields stay unchanged.
            if (tokenizer.countTokens() >= 2) {
                try {
                    hour = Integer.valueOf(tokenizer.nextToken());
                    minute = Integer.valueOf(tokenizer.nextToken());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    hour = -1;
                    minute = -1;
                }
            }
        }
        syncPickers();
    }

    private void syncPickers() {
        // When either field holds the -1 sentinel, the wheels keep their previous values.
        if (hour >= 0 && minute >= 0) {
            hourPicker.setValue(hour);
            minutePicker.setValue(minute);
        }
    }
}
