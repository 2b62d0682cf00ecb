/*
 * Date row for the order form, backed by a CalendarDialog. A chosen date is stored as a
 * zero-padded year-month-day string, and the raw DateSelection is sent to every registered
 * listener. Until a date is chosen, value holds the placeholder text, which getValue treats as
 * unset. A listener from createListener lets another row push a value in; a new value clears this
 * row's date and passes null on to its own listeners.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalrarex.chufaba.model.calendarInfo.CalendarInfo;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ToastUtils;

public class CalendarItem extends DatePickerItem {
    CalendarDialog calendarView;

    CalendarInfo info;

    String selectedDate = "";

    boolean dateChanged = false;

    public CalendarItem(Context context) {
        super(context);
    }

    public CalendarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        // The placeholder also marks the row as unset; getValue checks for this exact string.
        value = "请选择日期";
        valueView.setHint("请选择日期");
        if (calendarView == null) {
            calendarView = new CalendarDialog(getContext());
            calendarView.setOnDateSelectedListener(new CalendarDialog.OnDateSelectedListener() {
                @Override
                public void onDateSelected(CalendarDialog.DateSelection ds) {
                    LogUtils.warn("onChooseDayChange >", ds.year + "." + ds.month + "." + ds.day  + "  价格：" + ds.remark);
                    String month = ds.month;
                    // Single-digit parts get a leading zero: month "3" and day "7" become "03" and
                    // "07", while "12" stays as it is.
                    if (Integer.parseInt(ds.month) < 10) {
                        month = "0" + ds.month;
                    }
                    String day = ds.day;
                    if (Integer.parseInt(ds.day) < 10) {
                        day = "0" + ds.day;
                    }
                    setValue(ds.year + "-" + month + "-" + day);
                    // Listeners get the DateSelection object, not the formatted string.
                    for (ValueListener valueListener : listeners) {
                        valueListener.onValueChanged(ds);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public ValueListener createListener(int position) {
        final ValueListener valueListener = new PositionListener(position) {
            @Override
            public void onValueChanged(Object value) {
                // Repeating the last value while info is set counts as no change. Any other value,
                // including null, is recorded and resets the date.
                if (value != null && selectedDate.equals(value.toString()) && info != null) {
                    dateChanged = false;
                } else {
                    selectedDate = value == null ? "" : value.toString();
                    LogUtils.warn("onValueChange >", String.valueOf(value));
                    dateChanged = true;
                    // After this the value is "", not the placeholder, so getValue falls through
                    // to the base empty check instead of returning null.
                    setValue("");
                    for (ValueListener valueListener : listeners) {
                        // null is passed on so that rows depending on this date reset in turn.
                        valueListener.onValueChanged(null);
                    }
                    calendarView.setSelectedView(calendarView.getSelectedView());
                }
            }
        };
        return valueListener;
    }

    @Override
    public Object getValue() {
        // While still on the placeholder, getValue returns null after the prompt. Otherwise the
        // base check runs.
        if ("请选择日期".equals(value)) {
            ToastUtils.showMessage("请选择日期");
            return null;
        } else {
            return super.getValue();
        }
    }
}
