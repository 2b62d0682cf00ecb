/*
 * Stacks two date pickers so the user picks a start date and an end date, and keeps the end on or
 * after the start plus the minimum day count minus one. setItem builds one sub-item per picker,
 * fills both defaults from today's date and then attaches the listeners. Each listener either
 * rolls its picker back on a rejected date, or stores the date and calls notifyDateChanged.
 * startDate and endDate are shared by both listeners, reset and getValue, and the one calendar
 * field is reused for every day shift. Listeners receive a two-element list: start first, then
 * end.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;

import com.jalrarex.chufaba.model.orderWriteInfo.Item;
import com.jalrarex.chufaba.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 组合两个DATEPICKERITEM
 */
public class DateDoubleItem extends BaseOrderItemView {
    DatePickerItem startPicker; // 出发时间
    DatePickerItem endPicker; // 结束时间
    String startDate; // 出发日期
    String endDate; // 结束日期
    String todayDate; // 今天日期
    /**
     * Shared scratch calendar; every use sets its time before adding days, so no earlier shift
     * carries over.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Minimum trip length in days: the end must be at least start plus dayLimit minus one, so 1
     * allows a same-day trip.
     */
    int dayLimit = 1; // 最少游玩天数,默认1天
    /**
     * Once the dashes are removed, yyyy-MM-dd strings become eight-digit numbers in year-month-day
     * order, so comparing those integers orders the dates.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public DateDoubleItem(Context context) {
        super(context);
    }

    public DateDoubleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateDoubleItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        listeners = new ArrayList<ValueListener>();
        setOrientation(VERTICAL);

        startPicker = new DatePickerItem(getContext());
        endPicker = new DatePickerItem(getContext());
        addView(startPicker);
        addView(endPicker);
    }

    @Override
    public void setItem(Item item) {
        super.setItem(item);

        // Each picker gets its own item that carries the parent's name, with title1 for the start
        // and title2 for the end.
        Item startItem = new Item(); // 为STARTPICKER设置参数
        startItem.setTitle(getItem().getTitle1());
        startItem.setName(item.getName());

        // todayDate is captured once here, and the listeners and reset compare against this stored
        // value rather than a fresh clock reading.
        Date today = new Date(System.currentTimeMillis());
        todayDate = dateFormat.format(today);

        startItem.setDefaultValue(todayDate); // 默认今天
        Item endItem = new Item(); // 为ENDPICKER设置参数
        endItem.setTitle(getItem().getTitle2());
        endItem.setName(item.getName());
        startDate = todayDate; // 设置出发时间
        endDate = todayDate; // 设置结束时间

        // 设置出发时间
        calendar.setTime(today);
        if (item.getLimit() != null) {
            dayLimit = item.getLimit(); // 设置游玩天数
            // With a limit of 3, the end default is today plus 2 days, a three-day span counting
            // both ends.
            calendar.add(Calendar.DATE, (dayLimit - 1));

            String end = dateFormat.format(calendar.getTime());
            endItem.setDefaultValue(end);
            endDate = end;
        } else {
            // Without a limit, dayLimit keeps whatever value it already holds and the end default
            // is today.
            endItem.setDefaultValue(todayDate);
        }

        startPicker.setItem(startItem);
        endPicker.setItem(endItem);

        // Listeners are attached only after both pickers have received their items.
        bindFirstPicker();
        bindSecondPicker();
    }

    /**
     * 绑定第一个DATEPICKER
     */
    private void bindFirstPicker() {
        // Rejects a start before today; otherwise stores it and moves the end date forward only if
        // the end would fall short of the minimum span.
        startPicker.addListener(new PositionListener<String>(0) {
            @Override
            public void onValueChanged(String t) {
                try {
                    // 判断输入是否小于今天的日期
                    int inputDate = Integer.parseInt(t.replaceAll("-", ""));
                    int todayDateValue = Integer.parseInt(todayDate.replaceAll("-", ""));
                    if (todayDateValue > inputDate) {
                        // 小于重置为开始日期
                        ToastUtils.showMessage("不能选择更早的日期");
                        // Puts the picker back to the last accepted start date; listeners are not
                        // notified on rejection.
                        startPicker.setValue(startDate);
                        return;
                    }
                    // 设置第一个默认值
                    startDate = t;

                    // 默认设置第二个默认值
                    Date date = dateFormat.parse(startDate);
                    calendar.setTime(date);
                    calendar.add(Calendar.DATE, dayLimit - 1);
                    Date date1 = calendar.getTime();
                    String s = dateFormat.format(date1);
                    int endDateValue = Integer.parseInt(s.replaceAll("-", ""));
                    int currentEndDate = Integer.parseInt(endDate.replaceAll("-", ""));
                    // The end only moves later, never earlier. With dayLimit 3, a start that needs
                    // an end two days past it replaces an end that falls before that day; an end
                    // already beyond it stays.
                    if (currentEndDate < endDateValue) {
                        // 第二个默认改为出发日期加游玩天数-1
                        endPicker.setValue(s);
                        endDate = s;
                    }
                    notifyDateChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 绑定第二个DATEPICKER
     */
    private void bindSecondPicker() {
        // Accepts t only if it is on or after startDate plus dayLimit minus one.
        endPicker.addListener(new PositionListener<String>(0) {
            @Override
            public void onValueChanged(String t) {
                try {
                    // 结束日期不能早于出发日期加游玩天数-1，否则重置
                    int inputDateValue = Integer.parseInt(t.replaceAll("-", ""));
                    Date date = dateFormat.parse(startDate);
                    calendar.setTime(date);
                    calendar.add(Calendar.DATE, dayLimit - 1);
                    Date date1 = calendar.getTime();
                    String newEndDate = dateFormat.format(date1);
                    int endDateValue = Integer.parseInt(newEndDate.replaceAll("-", ""));
                    // With dayLimit 2, the earliest end is the day after start; picking the start
                    // day itself fails this test, and the picker reverts to the previous endDate.
                    if (endDateValue > inputDateValue) {
                        ToastUtils.showMessage("不能选择更早的日期");
                        endPicker.setValue(endDate);
                        return;
                    }
                    endDate = t;
                    notifyDateChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 通知日期变化
     */
    final void notifyDateChanged() {
        // A new list is built on each call, so a later notification never alters a list that an
        // earlier listener received.
        List<String> values = new ArrayList<String>();

        values.add(startDate);
        values.add(endDate);

        for (ValueListener listener : listeners) {
            listener.onValueChanged(values);
        }
    }

    @Override
    public void reset() {
        // The pickers reset first, then the fields return to the same defaults that setItem
        // computes: start today, end today plus dayLimit minus one.
        super.reset();
        startPicker.reset();
        endPicker.reset();
        startDate = todayDate; // 恢复默认出发日期
        endDate = todayDate; // 恢复默认结束日期
        try {
            // Parses the stored todayDate rather than reading the clock, so reset matches the
            // setItem defaults.
            calendar.setTime(dateFormat.parse(todayDate));
            calendar.add(Calendar.DATE, dayLimit - 1);
            endDate = dateFormat.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners hear the restored dates even though the user changed nothing.
        notifyDateChanged();
    }

    @Override
    public Object getValue() {
        // Same two-element shape, start then end, that notifyDateChanged sends.
        List<String> values = new ArrayList<String>();
        values.add(startDate);
        values.add(endDate);
        return values;
    }
}
