/*
 * Month-grid date picker shown as a dialog. Each cell of a seven-column, Sunday-first GridView
 * holds one day. Days covered by a CalendarInfo entry show the default specification's price and
 * can be tapped. The dialog and its CalendarAdapter share one Calendar object: onClick moves it
 * one month at a time within minIndex..maxIndex and hands it to the adapter. The adapter's
 * refreshDays then recomputes the grid shape, and notifyDataSetChanged redraws the cells. Tapping
 * a priced day records it, highlights it, passes a DateSelection to the OnDateSelectedListener and
 * dismisses the dialog.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.calendarInfo.CalendarInfo;
import com.jalrarex.chufaba.model.calendarInfo.Datum;
import com.jalrarex.chufaba.model.calendarInfo.Specification;
import com.jalrarex.chufaba.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CalendarDialog extends Dialog implements View.OnClickListener{

    /**
     * Shared with the adapter by reference, so a month shift here or the day reset in refreshDays
     * changes the date both sides see.
     */
    private Calendar calendar;
    private View contentView;
    private GridView gridView;
    private CalendarAdapter adapter;
    private ImageButton lastButton;
    private ImageButton nextButton;
    private TextView yearMonthText;
    private View selectedView;
    private CalendarInfo calendarInfo;
    /**
     * Month position for navigation, kept within minIndex..maxIndex; starting at 1 equals
     * minIndex, so the first month shown is the lower bound and the previous arrow cannot go
     * before it.
     */
    private int maxIndex = 1;
    private int currentIndex = 1;
    private OnDateSelectedListener listener;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    int minIndex = 1;
    /**
     * Year, 1-based month and day of the last tapped priced day; getView re-highlights the cell
     * matching all three after every redraw, and they are written only when a listener is set.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    public CalendarDialog(Context context) {
        super(context, R.style.CommonDialog);
        // Inflated in the constructor so the grid, label and arrows exist before onCreate, which
        // only installs this view as the content.
        contentView = View.inflate(getContext(), R.layout.order_item_calendar, null);
        yearMonthText = (TextView) contentView.findViewById(R.id.year_and_month);
        gridView = (GridView) contentView.findViewById(R.id.gridview);
        adapter = new CalendarAdapter(null);
        gridView.setAdapter(adapter);
        // Both arrows route to onClick, which tells them apart by id; any id other than last is
        // treated as next.
        contentView.findViewById(R.id.last).setOnClickListener(this);
        contentView.findViewById(R.id.next).setOnClickListener(this);
        lastButton = (ImageButton) contentView.findViewById(R.id.last);
        nextButton = (ImageButton) contentView.findViewById(R.id.next);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.last) {
            currentIndex--;
            // Already at minIndex: the index is restored and the calendar is left unchanged, so a
            // tap on the first month only re-applies the arrow image.
            if (currentIndex < minIndex) {
                currentIndex = minIndex;
                lastButton.setImageResource(R.drawable.calendar_left1);
                return;
            }
            // Shifted before setCalendar because refreshDays reads the new month from this same
            // object.
            calendar.add(Calendar.MONTH, -1);
            adapter.setCalendar(calendar);
            adapter.notifyDataSetChanged();
            // Set after setCalendar, since refreshDays always switches lastButton to
            // calendar_left1; here that image is kept only when the first month is reached.
            if (currentIndex == minIndex) {
                lastButton.setImageResource(R.drawable.calendar_left1);
            } else {
                lastButton.setImageResource(R.drawable.calendar_left);
            }
            nextButton.setImageResource(R.drawable.calendar_right);
        } else {
            currentIndex++;
            // At maxIndex the index is restored and nothing moves; only the next arrow's image is
            // re-applied.
            if (currentIndex > maxIndex) {
                currentIndex = maxIndex;
                nextButton.setImageResource(R.drawable.calendar_right1);
                return;
            }
            calendar.add(Calendar.MONTH, 1);
            adapter.setCalendar(calendar);
            adapter.notifyDataSetChanged();
            if (currentIndex == maxIndex) {
                nextButton.setImageResource(R.drawable.calendar_right1);
            } else {
                nextButton.setImageResource(R.drawable.calendar_right);
            }
            // Must follow setCalendar, which has just set calendar_left1; after a forward move
            // currentIndex is above minIndex, so going back is always possible.
            lastButton.setImageResource(R.drawable.calendar_left);
        }
        // Calendar.MONTH is 0-based, hence the +1; a MONTH of 0 is displayed as month 1.
        yearMonthText.setText(calendar.get(Calendar.YEAR) + "." + (calendar.get(Calendar.MONTH) + 1));
    }

    /**
     * Computes the cell count and day numbers for the month in its calendar; cells before
     * firstDayOffset and after the month's last day show neighbouring months' days greyed out.
     */
    class CalendarAdapter extends BaseAdapter {
        int daysOfMonth = 0;      // 一个月的日期
        int firstDayOffset; // 第一天的位置
        int totalCells = 0;        // 每个月界面用于显示日期的最小格子数(7列 × 行数)
        int year; // 年
        int month; // 月(Calendar.MONTH为0基制)
        /**
         * Blank cells after the last day that complete the final week row.
         */
        int trailingBlank;

        Calendar calendar;

        /**
         * A null calendar leaves totalCells at 0, so the grid shows no cells until setCalendar is
         * called.
         */
        public CalendarAdapter(Calendar calendar) {
            this.calendar = calendar;
            if (calendar != null) {
                refreshDays();
            }
        }

        /**
         * Each redraw drops the highlighted view, because recycled cells may now show other days;
         * the stored selectedYear, selectedMonth and selectedDay restore the highlight in getView.
         */
        @Override
        public void notifyDataSetChanged() {
            setSelectedView(null);
            super.notifyDataSetChanged();
        }

        /**
         * Moves the shared calendar to day 1 of its month and derives the grid shape from it; it
         * also resets lastButton's image, which onClick overrides afterwards.
         */
        void refreshDays() {
            lastButton.setImageResource(R.drawable.calendar_left1);
            // Day 1 makes DAY_OF_WEEK give the month's first weekday, and keeps the one-month
            // shifts in getView and onClick free of end-of-month clamping.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the offset is 0 to 6 leading
            // cells in a Sunday-first row.
            firstDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (firstDayOffset < 0) {
                firstDayOffset = 0;
            }
            // Pads to whole weeks, the outer % 7 turning a padding of 7 into 0. Example: 31 days
            // with offset 3 gives 34 % 7 = 6, so 1 blank and 35 cells; 28 days with offset 0 gives
            // 0 blanks and 28 cells.
            trailingBlank = ((7 - (daysOfMonth + firstDayOffset) % 7) % 7) ;
            totalCells = daysOfMonth + firstDayOffset + trailingBlank;
            LogUtils.warn("date:", "count:"+ totalCells + " days_of_month:" + daysOfMonth + " day_of_week:"+ firstDayOffset + " a:" +trailingBlank);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
        }

        public void setCalendar(Calendar calendar) {
            this.calendar = calendar;
            refreshDays();
        }

        @Override
        public int getCount() {
            return totalCells;
        }

        @Override
        public Object getItem(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.calendar_cube, null);
            }
            // Clears any listener left on a recycled view, so only priced days of this month end
            // up clickable.
            convertView.setOnClickListener(null);
            TextView priceText = (TextView) convertView.findViewById(R.id.price);

            // 非本月显示灰色
            if (position < firstDayOffset) {
                // Gets the previous month's length by stepping the shared calendar back and
                // forward again; from day 1 this returns to the same date. Example: offset 3 after
                // a 30-day month gives 28, 29 and 30 for positions 0 to 2.
                calendar.add(Calendar.MONTH, -1);
                int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - (firstDayOffset - position) + 1;
                calendar.add(Calendar.MONTH, 1);
                showDisabledDay(convertView, day + "");
            } else if (position >= firstDayOffset && position < daysOfMonth + firstDayOffset) {
                final int dayNumber = position-firstDayOffset+1;

                // Packs the date as yyyyMMdd digits with month and day zero-padded, so month 3 day
                // 5 ends in 0305; findDatumByDate compares it with range bounds in the same form.
                final int tag = Integer.parseInt(year+""+(month >= 10 ? month : "0"+month)+(dayNumber >=10 ? dayNumber : "0"+dayNumber));
                Datum datum = findDatumByDate(tag);
                // Only days inside a CalendarInfo range are tappable and priced; the rest are
                // drawn like neighbouring-month days.
                if (datum != null) {
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Highlights the tapped cell at once; the day is stored, reported and
                            // the dialog dismissed only when a listener is set.
                            setSelectedView(v);
                            if (listener != null) {
                                selectedYear = year;
                                selectedMonth = month;
                                selectedDay = dayNumber;
                                DateSelection dateSelection = DateSelection.newInstance();
                                dateSelection.day = dayNumber + "";
                                dateSelection.month = month + "";
                                dateSelection.year = year + "";
                                dateSelection.specifications = datum.getSpecifications();
                                listener.onDateSelected(dateSelection);
                                dismiss();
                            }
                        }
                    });
                    // Brings the highlight back onto the stored day after a redraw; every other
                    // priced day is drawn unselected.
                    if (selectedYear == year && selectedMonth == month && selectedDay == dayNumber) {
                        selectDay(convertView, dayNumber + "");
                    } else {
                        unselectDay(convertView, dayNumber + "");
                    }
                    // Shows the price of the first specification whose id equals the default one;
                    // with no match the price text is not set here.
                    for (Specification row : datum.getSpecifications()) {
                        if (row.getSpecificationId().equals(datum.getDefaultSpecificationId())) {
                            priceText.setText("￥" + row.getPrice());
                            break;
                        }
                    }
                } else {
                    showDisabledDay(convertView, dayNumber + "");
                }
            } else {
                // Numbers trailing cells from 1: totalCells - position - trailingBlank is 0, -1,
                // ... across them. Example: 35 cells with 1 blank gives position 34 → |0| + 1 = 1.
                int day = Math.abs(totalCells - position - trailingBlank) + 1;
                showDisabledDay(convertView, day + "");
            }
            return convertView;
        }
    }

    public View getSelectedView() {
        return selectedView;
    }
    /**
     * Moves the highlight from the old cell to the new one, passing null so both keep their day
     * text; a null argument only clears the old highlight.
     */
    public void setSelectedView(View selectedView) {
        if (this.selectedView != null) {
            unselectDay(this.selectedView, null);
        }
        if (selectedView != null) {
            selectDay(selectedView, null);
        }
        this.selectedView = selectedView;
    }

    /**
     * Green background with white text marks the selected day; a null dayNumber keeps the text
     * already shown.
     */
    private void selectDay(View day, String dayNumber) {
        TextView dayText = (TextView) day.findViewById(R.id.day_of_month);
        TextView priceText = (TextView) day.findViewById(R.id.price);
        day.setBackgroundColor(getContext().getResources().getColor(R.color.common_green));
        dayText.setTextColor(getContext().getResources().getColor(R.color.common_white));
        priceText.setTextColor(getContext().getResources().getColor(R.color.common_white));
        if (dayNumber != null) {
            dayText.setText(dayNumber);
        }
    }

    /**
     * Restores the normal black day and green price on a transparent background; a null dayNumber
     * keeps the text already shown.
     */
    private void unselectDay(View day, String dayNumber) {
        TextView dayText = (TextView) day.findViewById(R.id.day_of_month);
        TextView priceText = (TextView) day.findViewById(R.id.price);
        dayText.setTextColor(getContext().getResources().getColor(R.color.common_black));
        priceText.setTextColor(getContext().getResources().getColor(R.color.common_green));
        day.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        if (dayNumber != null) {
            dayText.setText(dayNumber);
        }
    }

    /**
     * Greys the day number and blanks the price, for neighbouring-month days and days without
     * pricing.
     */
    private void showDisabledDay(View day, String dayNumber) {
        TextView dayText = (TextView) day.findViewById(R.id.day_of_month);
        TextView priceText = (TextView) day.findViewById(R.id.price);
        priceText.setText("");
        dayText.setText(dayNumber);
        dayText.setTextColor(getContext().getResources().getColor(R.color.color_999));
        priceText.setTextColor(getContext().getResources().getColor(R.color.common_green));
        day.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped day just before the dialog dismisses itself.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(DateSelection selection);
    }

    /**
     * Day, month and year are unpadded decimal strings, e.g. month "3"; specifications is the
     * matching Datum's list.
     */
    public static class DateSelection {
        public String day = "";
        public String remark = "";
        public String year = "";
        public String month = "";
        public List<Specification> specifications;

        public static DateSelection newInstance() {
            return new DateSelection();
        }
    }

    /**
     * Returns the first entry whose startDate..endDate range, inclusive at both ends, holds tag,
     * or null. Removing '-' turns "yyyy-MM-dd" bounds into ints that compare in date order; an
     * entry whose dates fail to parse is logged and skipped.
     */
    private Datum findDatumByDate(int tag) {
        for (int i = 0; i < calendarInfo.getData().size(); i++) {
            Datum datum = calendarInfo.getData().get(i);
            try {
                int start = Integer.parseInt(datum.getStartDate().replaceAll("-", ""));
                int end = Integer.parseInt(datum.getEndDate().replaceAll("-", ""));
                if (tag >= start && tag <= end) {
                    return datum;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
