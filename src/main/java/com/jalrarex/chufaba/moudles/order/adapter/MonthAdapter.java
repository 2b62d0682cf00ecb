/*
 * Fills one month's grid of day cells, starting with blank cells for the weekdays before the first
 * day. setCalendar must run before the grid asks for its count. setCalendarInfo must run before
 * day cells are bound, since each cell looks up its Datum there by a yyyyMMdd number. Cells whose
 * Datum has specifications show the default specification's price and become clickable; a tap
 * reports the date to the listener, then highlights the cell and records it in selectedPosition
 * and selectedView. clearSelection undoes that highlight, and the owning CalendarAdapter calls it
 * on every month before forwarding a tap.
 */
package com.jalrarex.chufaba.moudles.order.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.calendarInfo.CalendarInfo;
import com.jalrarex.chufaba.model.calendarInfo.Datum;
import com.jalrarex.chufaba.model.calendarInfo.Specification;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.base.SimpleListAdapter;

import java.util.Calendar;
import java.util.List;

public class MonthAdapter extends SimpleListAdapter {
    private CalendarInfo calendarInfo;
    /**
     * Set to the first of the shown month by setCalendar; initDates changes the passed instance
     * itself.
     */
    Calendar calendar;
    int daysInMonth = 0;
    /**
     * Leading blanks plus days; getCount returns it, so it is zero before setCalendar runs.
     */
    int cellCount = 0;
    /**
     * Number of blank cells before day 1: 0 when the month starts on Sunday, 6 when it starts on
     * Saturday.
     */
    int firstDayOffset;
    private DateSelectListener listener;
    private int currentYear, currentMonth;
    // No cell is selected until one is tapped (-1 matches no cell position).
    private int selectedPosition = -1;
    private View selectedView;
    /**
     * Cell height is set to this width so cells come out square.
     */
    int cellWidth = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32.0F)) / 7;
    private int todayYear, todayMonth, todayDay;

    public MonthAdapter(List data, Context context) {
        super(data, context);
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    void initDates() {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Example: a 30-day month starting on Saturday has DAY_OF_WEEK 7, so offset 6 and 36
        // cells.
        firstDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (firstDayOffset < 0) {
            firstDayOffset = 0;
        }
        cellCount = daysInMonth + firstDayOffset;
    }

    @Override
    public int getCount() {
        return cellCount;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
        initDates();
    }

    public void setToday(int todayYear, int todayMonth, int todayDay) {
        this.todayYear = todayYear;
        this.todayMonth = todayMonth;
        this.todayDay = todayDay;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.calendar_cube, null);
        }
        // Height equal to cellWidth keeps cells square and matches the grid height CalendarAdapter
        // computes.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellWidth));
        final TextView dayText = (TextView) findView(R.id.day_of_month, convertView);
        final TextView priceText = (TextView) findView(R.id.price, convertView);
        // Recycled cells may still hold a previous day's listener and colours, so they are cleared first.
        convertView.setOnClickListener(null);
        ((View) findView(R.id.img, convertView)).setVisibility(View.GONE);
        dayText.setTextColor(context.getResources().getColor(R.color.common_black));
        priceText.setTextColor(context.getResources().getColor(R.color.common_green));
        // Leading blank cells show nothing and stay unclickable.
        if (position < firstDayOffset) {
            dayText.setText("");
            priceText.setText("");

        } else if (position >= firstDayOffset && position < cellCount) {
            // Example: with offset 6, position 6 is day 1.
            int day = position - firstDayOffset + 1;
            // Zero-padding keeps the number in date order, e.g. month 3 day 7 ends in 0307, so
            // findDatum can compare ranges as integers.
            String time = "" + currentYear + (currentMonth >= 10 ? ("" + currentMonth) : ("0" + currentMonth)) + (day >= 10 ? ("" + day) : ("0" + day));
            // Dashed form of the same date, handed to the listener.
            final String realTime = currentYear + "-" + (currentMonth >= 10 ? ("" + currentMonth) : ("0" + currentMonth)) + "-" + (day >= 10 ? ("" + day) : ("0" + day));
            final Datum datum = findDatum(Integer.parseInt(time));
            dayText.setText("" + day);
            // Days without a Datum or without specifications are greyed and keep the null click
            // listener set above.
            if (datum == null || datum.getSpecifications() == null) {
                dayText.setTextColor(context.getResources().getColor(R.color.black_20));
                priceText.setText("");
                // A remembered position that lands on such a cell is still reported, with a
                // possibly null datum.
                if (selectedPosition == position) {
                    if (listener != null) {
                        listener.onDateSelected(realTime, datum);
                    }
                }
            } else {
                List<Specification> specifications = datum.getSpecifications();
                // Only a specification whose id equals the default id sets the price; a later
                // match overwrites an earlier one.
                for (Specification specification : specifications) {
                    if (specification.getSpecificationId().equals(datum.getDefaultSpecificationId())) {
                        priceText.setText("¥" + specification.getPrice());
                    }
                }
                final BaseSimpleDraweeView image = (BaseSimpleDraweeView) findView(R.id.img, convertView);
                final View finalConvertView = convertView;
                // The listener runs before highlighting because the owner's listener calls
                // clearSelection on every month, this one included, which would otherwise undo the
                // new highlight.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDateSelected(realTime, datum);
                        }

                        image.setVisibility(View.VISIBLE);
                        dayText.setTextColor(context.getResources().getColor(R.color.common_white));
                        priceText.setTextColor(context.getResources().getColor(R.color.common_white));
                        selectedView = finalConvertView;
                        selectedPosition = position;
                    }
                });
                // On rebind the remembered cell is highlighted and reported again, and
                // selectedView moves to the view now showing it.
                if (selectedPosition == position) {
                    if (listener != null) {
                        listener.onDateSelected(realTime, datum);
                    }
                    image.setVisibility(View.VISIBLE);
                    dayText.setTextColor(context.getResources().getColor(R.color.common_white));
                    priceText.setTextColor(context.getResources().getColor(R.color.common_white));
                    selectedView = convertView;
                }
            }

            // Today's cell shows the word for "today" in place of its day number.
            if (todayYear == currentYear && todayMonth == currentMonth && todayDay == day) {
                dayText.setText("今天");
            }
        }
        return convertView;
    }

    public interface DateSelectListener {
        void onDateSelected(String dateTime, Datum datum);
    }

    /**
     * Resets only the last highlighted view and does not notify the listener.
     */
    public void clearSelection() {
        selectedPosition = -1;
        if (selectedView != null) {
            TextView dayText = (TextView) findView(R.id.day_of_month, selectedView);
            TextView priceText = (TextView) findView(R.id.price, selectedView);
            BaseSimpleDraweeView image = (BaseSimpleDraweeView) findView(R.id.img, selectedView);
            image.setVisibility(View.GONE);
            dayText.setTextColor(context.getResources().getColor(R.color.common_black));
            priceText.setTextColor(context.getResources().getColor(R.color.common_green));
        }
    }

    public void setCalendarInfo(CalendarInfo calendarInfo) {
        this.calendarInfo = calendarInfo;
    }

    // returns the datum whose date range contains the given yyyyMMdd value
    private Datum findDatum(int dateTime) {
        for (int i = 0; i < calendarInfo.getData().size(); ++i) {
            Datum datum = calendarInfo.getData().get(i);
            try {
                int s = Integer.parseInt(datum.getStartDate().replaceAll("-", ""));
                int e = Integer.parseInt(datum.getEndDate().replaceAll("-", ""));
                if (dateTime >= s && dateTime <= e) {
                    return datum;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return null;
    }

}
