/*
 * Shows a scrolling list of month grids, from the start of the first date range in a CalendarInfo
 * to the end of the last one. setCalendarInfo sets the first year and month and the month count.
 * Until it runs, the count is zero and nothing is drawn. getCount lazily creates one MonthAdapter
 * per row; getView fetches it by position, points it at that month and attaches it to the row's
 * GridView. Taps from every month pass through one shared listener that clears the selection in
 * all months before forwarding, so only one date stays highlighted across the list.
 */
package com.jalrarex.chufaba.moudles.order.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.calendarInfo.CalendarInfo;
import com.jalrarex.chufaba.model.calendarInfo.Datum;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.base.SimpleListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAdapter<T> extends SimpleListAdapter<T> {

    /**
     * Scratch calendar that holds the parsed start date inside setCalendarInfo.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Year and month of the first shown month; month is zero-based, as Calendar.MONTH returns it.
     */
    private int year = 0;
    private int month = 0;
    /**
     * Kept across getView calls so each month's selection survives row recycling; the list index
     * equals the row position.
     */
    private List<MonthAdapter> monthAdapters = new ArrayList<>();
    private int monthCount = 0;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private CalendarInfo calendarInfo;
    private MonthAdapter.DateSelectListener listener;
    /**
     * Shared by every MonthAdapter; clearing all months before forwarding keeps a single
     * highlighted date.
     */
    private MonthAdapter.DateSelectListener dateClickListener = new MonthAdapter.DateSelectListener() {
        @Override
        public void onDateSelected(String dateTime, Datum datum) {
            //clear selection
            for (MonthAdapter adapter : monthAdapters) {
                adapter.clearSelection();
            }
            if (listener != null) {
                listener.onDateSelected(dateTime, datum);
            }
        }
    };
    private int todayYear;
    private int todayMonth;
    private int todayDay;

    public CalendarAdapter(List<T> data, Context context) {
        super(data, context);
        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        todayYear = calendar.get(Calendar.YEAR);
        // Made 1-based to match the month that MonthAdapter compares against today.
        todayMonth = calendar.get(Calendar.MONTH) + 1;
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public int getCount() {
        // The list only grows, so getView can always index it by any position below monthCount.
        if (monthAdapters.size() < monthCount) {
            int missing = monthCount - monthAdapters.size();
            for (int i = 0; i < missing; i++) {
                // A new adapter has zero cells until getView passes it a calendar.
                MonthAdapter adapter = new MonthAdapter(new ArrayList(), context);
                adapter.setListener(dateClickListener);
                adapter.setToday(todayYear, todayMonth, todayDay);
                monthAdapters.add(adapter);
            }
        }
        return monthCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.month_item, null);
        }
        TextView yearAndMonthTextView = (TextView) findView(R.id.year_and_month, convertView);
        GridView gridView = (GridView) findView(R.id.gridview, convertView);
        Calendar calendar = Calendar.getInstance();
        int y = year;
        // Carries whole years: with month 10 and position 3, m becomes 13, then y goes up by one
        // and m becomes 1.
        int m = month + position;
        while (m >= 12) {
            y += 1;
            m -= 12;
        }
        // Shows the year and a two-digit 1-based month, so a zero-based m of 1 prints as 02.
        yearAndMonthTextView.setText("- " + y + "." + ((m + 1) >= 10 ? (m + 1) : ("0" +(m + 1))) + " -");
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Relies on getCount having created adapters up to this position.
        MonthAdapter adapter = monthAdapters.get(position);
        adapter.setCalendar(calendar);

        // grid height: number of week rows times the cell width
        final int monthFirstDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        final int monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        final int monthLastDayOffset = monthFirstDayOffset + monthDays;
        int monthRow = monthLastDayOffset / 7 + (monthLastDayOffset % 7 == 0 ? 0 : 1);
        // Cells are square, each one seventh of the screen width less 32dp, the same width
        // MonthAdapter uses for its cell height.
        int height = monthRow * ((DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32.0F)) / 7);
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        layoutParams.height = height;
        gridView.setLayoutParams(layoutParams);
        if (calendarInfo != null) {
            adapter.setCalendarInfo(calendarInfo);
        }
        // Setting the adapter on every bind makes the grid redraw for the month just assigned.
        gridView.setAdapter(adapter);

        return convertView;
    }

    /**
     * Any parse failure is caught and printed, leaving year, month and count as they were and
     * skipping the refresh.
     */
    public void setCalendarInfo(CalendarInfo calendarInfo) {
        this.calendarInfo = calendarInfo;
        try {
            this.calendarInfo = calendarInfo;
            String startDate = "2016-01-01";
            String endDate = "2016-01-01";
            // Takes the first entry's start and the last entry's end, so the span assumes entries
            // are sorted by date; an empty or null list keeps the single default month.
            if (calendarInfo.getData() != null && calendarInfo.getData().size() > 0) {
                startDate = calendarInfo.getData().get(0).getStartDate();
                endDate = calendarInfo.getData().get(calendarInfo.getData().size() - 1).getEndDate();
            }
            Calendar endCalendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(startDate));
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            endCalendar.setTime(dateFormat.parse(endDate));
            // Example: a start in zero-based month 10 and an end in month 1 of the next year give
            // 12 + 1 - 10 = 3, so four months are shown.
            int vary = (endCalendar.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)) * 12
                    + endCalendar.get(Calendar.MONTH) - calendar.get(Calendar.MONTH);
            monthCount = vary == 0 ?  1 : Math.abs(vary) + 1;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnDateSelectedListener(MonthAdapter.DateSelectListener listener) {
        this.listener = listener;
    }

}
