/*
 * Shows a reminder panel that slides down over a fading white mask and lets the user pick a day,
 * an hour and a five-minute slot for an alarm. setAlarmtime must run before the panel first opens,
 * because only it builds the minute labels that the pickers and the opening step use. The panel
 * can only be toggled after the first layout, which stores the height-based margins and layout
 * params. Day labels sit in a 21-entry list centred on initialCalendar. Scrolling near either end
 * shifts that list and records the shift in dayOffset, and saving turns the picker positions back
 * into a date. Save and confirmed delete report through AlarmSettingCallback.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

public class LocationAlarmSettingView extends FrameLayout{
    private static final String TAG = LocationAlarmSettingView.class + "_tag";

    private Context context;

    private View whiteMask;
    private View reminderLayout;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private TextView cancelButton;
    private TextView saveButton;
    private TextView deleteButton;

    /**
     * Top margins for the hidden and the shown panel: minTopMargin is minus the panel height,
     * which puts the panel fully above the view, and maxTopMargin is 0. Both are set on the first
     * layout.
     */
    private int maxTopMargin;
    private int minTopMargin;
    /**
     * Time in milliseconds for a full slide; a partial slide gets a proportional share in
     * toggleReminderPanel.
     */
    private int animDuration = 200;
    /**
     * Mask alpha at full expansion; the update listener scales it by how far the panel has moved.
     */
    private float alphaFactor = 0.9f;
    private float initialAlpha = 0.0f;
    private FrameLayout.LayoutParams layoutParams;
    private ValueAnimator animator;
    private boolean expanded = false;

    private String alarmTime;
    private AlarmSettingCallback alarmSettingCallback;

    /**
     * Day-picker positions that trigger shiftDayLabels; refreshDayLabels sets them to 3 and 18.
     */
    private int firstIndex = 0;
    private int lastIndex = 0;
    private final int dayCount = 21;
    /**
     * Always 21 entries: label i stands for initialCalendar plus (i - 10 + dayOffset) days, so
     * index 10 is the centre day when dayOffset is 0.
     */
    private final LinkedList<String> dayLabels = new LinkedList<>();
    private int selectedDay;
    /**
     * Twelve two-digit labels from 00 to 55; selectedMinute indexes this array, so the real minute
     * is selectedMinute * 5.
     */
    private String[] minuteValues;
    /**
     * Only the picker change listeners write selectedDay, selectedHour and selectedMinute, and
     * applyReminder reads them.
     */
    private int selectedHour;
    private int selectedMinute;
    /**
     * initialCalendar is the day the label list is centred on; alarmCalendar follows the saved
     * alarm and feeds updateDeleteButton.
     */
    private Calendar initialCalendar;
    private Calendar alarmCalendar;

    private CommonDialog2 confirmDialog;
    private View.OnClickListener onClickListener;
    private Animator.AnimatorListener animatorListener;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener;
    /**
     * Days the label list has shifted since refreshDayLabels last reset it to 0, in steps of 14 in
     * either direction.
     */
    private int dayOffset;
    private NumberPicker.OnValueChangeListener dayChangeListener;
    private NumberPicker.OnValueChangeListener hourChangeListener;
    private NumberPicker.OnValueChangeListener minuteChangeListener;
    private CommonDialog2.OnDialogButtonClickListener dialogConfirmListener;

    public LocationAlarmSettingView(Context context) {
        this(context, null);
    }

    public LocationAlarmSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationAlarmSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Fills the list with placeholders so refreshDayLabels can set entries by index;
        // LinkedList.set throws for an index that does not exist yet.
        for (int index = 0; index < dayCount; index++) {
            dayLabels.add("");
        }

        initialCalendar = Calendar.getInstance();
        alarmCalendar = Calendar.getInstance();

        // The mask and cancel both toggle the panel; save checks and stores the picked time, and
        // delete asks for confirmation first.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.location_detail_memo_dialog_white_mask:
                        toggleReminderPanel();
                        break;
                    case R.id.location_detail_memo_dialog_remind_cancel:
                        toggleReminderPanel();
                        break;
                    case R.id.location_detail_memo_dialog_remind_save:
                        applyReminder(true);
                        break;
                    case R.id.location_detail_memo_dialog_remind_delete:
                        applyReminder(false);
                        break;
                }
            }
        };
        // The mask becomes visible as soon as any slide starts, and it is hidden only after a
        // collapse ends.
        animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                whiteMask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Posting makes the check read expanded when the runnable runs. So if this end
                // came from toggleReminderPanel cancelling the previous slide, expanded already
                // describes the new slide.
                if (reminderLayout != null) {
                    reminderLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (expanded) {
                                whiteMask.setVisibility(View.VISIBLE);
                            } else {
                                whiteMask.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
        // Moves the panel to each animated margin and fades the mask with it. For a 400-pixel
        // panel, a margin of -200 gives a percentage of (-200 + 400) / 400 = 0.5 and an alpha of
        // 0.5 * 0.9 = 0.45.
        animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation != null) {
                    final Object value = animation.getAnimatedValue();
                    if (value instanceof Integer) {
                        layoutParams.topMargin = (Integer) value;
                        reminderLayout.setLayoutParams(layoutParams);
                        float percentage = (float) (layoutParams.topMargin - minTopMargin) / (float) (maxTopMargin -
                                minTopMargin);
                        whiteMask.setAlpha(percentage * alphaFactor);
                    }
                }
            }
        };
        // Keeps the day wheel endless with a fixed 21-entry list. Reaching position 3 or 18 moves
        // 14 labels to the other end and jumps the wheel to the same date at its new position,
        // while dayOffset absorbs the 14-day difference.
        dayChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedDay = newVal;
                if (newVal == firstIndex) {
                    int len = lastIndex - firstIndex - 1;
                    dayOffset = dayOffset - len;
                    // Example: at position 3 with dayOffset 0, dayOffset becomes -14, the last 14
                    // labels are dropped and 14 earlier days are prepended. The wheel then jumps
                    // to 17, which is still 7 days before initialCalendar (17 - 10 - 14 = -7).
                    shiftDayLabels(false);
                    selectedDay += lastIndex - firstIndex - 1;
                    dayPicker.setValueAndNotify(selectedDay);
                } else if (newVal == lastIndex) {
                    int len = lastIndex - firstIndex - 1;
                    dayOffset = dayOffset + len;
                    // Example: at position 18 with dayOffset 0, dayOffset becomes 14, the first 14
                    // labels are dropped and 14 later days are appended. The wheel then jumps to
                    // 4, which is still 8 days after initialCalendar (4 - 10 + 14 = 8).
                    shiftDayLabels(true);
                    selectedDay = firstIndex + 1;
                    dayPicker.setValueAndNotify(selectedDay);
                }
            }
        };
        hourChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedHour = newVal;
            }
        };
        minuteChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedMinute = newVal;
            }
        };
        // Runs once the delete dialog is confirmed. It clears the alarm, recentres both calendars
        // on the current time and rebuilds the pickers so the delete button is disabled. It then
        // toggles the panel and tells the callback.
        dialogConfirmListener = new CommonDialog2.OnDialogButtonClickListener() {
            @Override
            public void onClick(Object action) {
                alarmTime = null;
                alarmCalendar = Calendar.getInstance();
                initialCalendar = Calendar.getInstance();
                refreshDayLabels();
                configurePickers();
                updateDeleteButton();
                toggleReminderPanel();
                if (alarmSettingCallback != null) {
                    alarmSettingCallback.delete();
                }
            }
        };
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.location_alarm_setting_layout, this, true);
        bindViews();
    }

    /**
     * The panel layout shares onClickListener but matches no case in it, so taps on the panel
     * itself do nothing.
     */
    private void bindViews() {
        reminderLayout = findViewById(R.id.location_detail_memo_dialog_set_reminder_layout);
        reminderLayout.setOnClickListener(onClickListener);
        dayPicker = (NumberPicker) findViewById(R.id.location_detail_memo_dialog_dayPicker);
        hourPicker = (NumberPicker) findViewById(R.id.location_detail_memo_dialog_hourPicker);
        minutePicker = (NumberPicker) findViewById(R.id.location_detail_memo_dialog_minutePicker);
        whiteMask = findViewById(R.id.location_detail_memo_dialog_white_mask);
        whiteMask.setOnClickListener(onClickListener);
        cancelButton = (TextView) findViewById(R.id.location_detail_memo_dialog_remind_cancel);
        cancelButton.setOnClickListener(onClickListener);
        saveButton = (TextView) findViewById(R.id.location_detail_memo_dialog_remind_save);
        saveButton.setOnClickListener(onClickListener);
        deleteButton = (TextView) findViewById(R.id.location_detail_memo_dialog_remind_delete);
        deleteButton.setOnClickListener(onClickListener);
        // Waits for the first layout because the panel height is unknown before it. The listener
        // removes itself so that later layouts do not push the panel back up;
        // removeOnGlobalLayoutListener needs API 16, and older releases use the deprecated name.
        reminderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    reminderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    reminderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int layoutHeight = reminderLayout.getHeight();
                minTopMargin = -layoutHeight;
                maxTopMargin = 0;
                layoutParams = (FrameLayout.LayoutParams) reminderLayout.getLayoutParams();
                // The panel starts hidden: a top margin of minus its height puts it just above the
                // view, and the mask starts transparent.
                layoutParams.topMargin = minTopMargin;
                reminderLayout.setLayoutParams(layoutParams);
                whiteMask.setAlpha(initialAlpha);
                expanded = false;
            }
        });
    }

    /**
     * A blank or unparsable time centres the pickers on the current time. The steps run in this
     * order because configurePickers needs the labels and minuteValues that prepareData builds.
     */
    public void setAlarmtime(String alarmtime){
        this.alarmTime = alarmtime;
        initCalendars();
        prepareData();
        configurePickers();
        this.setNumberPickerMiddleValues(initialCalendar);
        updateDeleteButton();
    }

    /**
     * Turns a Calendar into picker positions, rounding up to the next five-minute slot. For
     * example, 14:43 becomes minute index 9 (45). 23:57 becomes minute 0, with the hour carried
     * over to 0 and the day index set to 11.
     */
    private void setNumberPickerMiddleValues(Calendar calendar) {
        LogUtils.debug(TAG, "setNumberPickerMiddleValues");
        if (calendar != null) {
            int minute = calendar.get(Calendar.MINUTE);

            int offsetHour = 0;
            // Minutes 56 to 59 cannot round up within the hour, so they roll over into the next
            // hour instead.
            if (minute > 55){
                minute = 0;
                offsetHour = 1;
            }

            int minuteValueIndex = minute / 5;
            if (minuteValueIndex * 5 < minute) {
                minuteValueIndex = (minuteValueIndex + 1) % minuteValues.length;
            }
            minutePicker.setValueAndNotify(minuteValueIndex);

            // When called with initialCalendar the difference is 0, so the result is 10 +
            // dayOffset, plus one when the rounding passes midnight.
            int dayIndex = 10 + calendar.get(Calendar.DAY_OF_YEAR) - initialCalendar.get(Calendar.DAY_OF_YEAR) +
                    dayOffset + (calendar.get(Calendar.HOUR_OF_DAY) + offsetHour) / 24;
            dayPicker.setValueAndNotify(dayIndex);

            int hour = (calendar.get(Calendar.HOUR_OF_DAY) + offsetHour) % 24;
            hourPicker.setValueAndNotify(hour);
        }
    }

    /**
     * Centres both calendars on the given alarm time when it parses as yyyy/MM/dd HH:mm, and on
     * the current time otherwise.
     */
    private void initCalendars() {
        initialCalendar = Calendar.getInstance(Locale.getDefault());
        if (!StringUtils2.isBlank(alarmTime)) {
            Date initialTime = CommonUtils.parseDate(alarmTime, "yyyy/MM/dd HH:mm");
            if (initialTime != null) {
                initialCalendar.setTimeInMillis(initialTime.getTime());
            }
        }
        alarmCalendar.setTimeInMillis(initialCalendar.getTimeInMillis());
        LogUtils.debug(TAG, "initDate: mInitialCalendar: " + initialCalendar.get(Calendar.YEAR) + ", " + (1 +
                initialCalendar.get(Calendar.MONTH)) + ", " + initialCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Cancels any running slide and animates from the current margin, so a reversal mid-slide
     * continues from where the panel is. The local duration, which shadows the field, is the
     * remaining share of it: collapsing a 400-pixel panel from margin -100 takes (400 - 100) / 400
     * * 200 = 150 ms.
     */
    public void toggleReminderPanel() {
        if (animator != null) {
            animator.cancel();
        }
        int animDuration = 0;
        if (expanded) {
            expanded = false;
            animDuration = (int) ((-minTopMargin + layoutParams.topMargin) / (float) (maxTopMargin - minTopMargin) *
                    LocationAlarmSettingView.this.animDuration);
            animator = ValueAnimator.ofInt(layoutParams.topMargin, minTopMargin);
        } else {
            // Opening always recentres the labels on initialCalendar and moves the wheels back to
            // its time, which discards any unsaved scrolling.
            refreshDayLabels();
            setNumberPickerMiddleValues(initialCalendar);
            expanded = true;
            animDuration = (int) (Math.abs((maxTopMargin - layoutParams.topMargin) / (float) (maxTopMargin -
                    minTopMargin)) * LocationAlarmSettingView.this.animDuration);
            animator = ValueAnimator.ofInt(layoutParams.topMargin, maxTopMargin);
        }
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(animDuration);
        animator.addUpdateListener(animatorUpdateListener);
        animator.addListener(animatorListener);
        animator.start();
    }

    /**
     * Rebuilds the picked moment from the centre day: position 12 with dayOffset 0 means
     * initialCalendar plus 2 days, at selectedHour and selectedMinute * 5. Seconds and
     * milliseconds carry over from initialCalendar.
     */
    private void applyReminder(boolean isSavingReminder) {
        if (isSavingReminder) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(initialCalendar.getTimeInMillis());
            calendar.add(Calendar.DAY_OF_YEAR, selectedDay - 10 + dayOffset);
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute * 5);
            Date reminderTime = new Date();
            reminderTime.setTime(calendar.getTimeInMillis());
            // A time earlier than now is rejected with a toast, and the panel stays open.
            // Otherwise both calendars move to the new time so the next opening centres on it; the
            // panel then collapses and the callback gets the yyyy/MM/dd HH:mm string.
            if (!isPast(reminderTime)) {
                alarmTime = CommonUtils.formatDate(reminderTime, "yyyy/MM/dd HH:mm");
                alarmCalendar.setTimeInMillis(calendar.getTimeInMillis());
                initialCalendar.setTimeInMillis(calendar.getTimeInMillis());
                refreshDayLabels();
                configurePickers();
                updateDeleteButton();
                toggleReminderPanel();
                if (alarmSettingCallback != null) {
                    alarmSettingCallback.onAlarmSet(alarmTime);
                }
            } else {
                ToastUtils.showMessage("提醒不能设置为过去时间哦");
            }
        } else {
            // Deleting goes through the confirmation dialog; the reset itself happens in
            // dialogConfirmListener.
            showDeleteDialog();
        }
    }

    private void prepareData() {
        refreshDayLabels();
        buildMinuteValues();
    }

    /**
     * Rebuilds all 21 labels around initialCalendar's day and resets dayOffset. Label 10 is that
     * day, labels 11 to 20 are the ten days after and labels 0 to 9 the ten days before. An entry
     * that falls on the current date shows the today label instead of yyyy.MM.dd.
     */
    private void refreshDayLabels() {
        dayOffset = 0;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(initialCalendar.getTimeInMillis());
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        LogUtils.debug(TAG, "initDayArray | middleCalendar: " + calendar.get(Calendar.YEAR) + ", " + (1 +
                calendar.get(Calendar.MONTH)) + ", " + calendar.get(Calendar.DAY_OF_MONTH));

        // todayCalendar supplies only the current year and day of year here; after that it is
        // reused as a cursor walking away from the centre day.
        Calendar todayCalendar = Calendar.getInstance();
        int todayDayOfYear = todayCalendar.get(Calendar.DAY_OF_YEAR);
        int todayYear = todayCalendar.get(Calendar.YEAR);

        Date date = new Date();
        if (todayYear == calendar.get(Calendar.YEAR) && todayDayOfYear ==
                calendar.get(Calendar.DAY_OF_YEAR)) {
            dayLabels.set(10, "今天");
        } else {
            date.setTime(calendar.getTimeInMillis());
            dayLabels.set(10, CommonUtils.formatDate(date, "yyyy.MM.dd"));
        }

        todayCalendar.setTimeInMillis(calendar.getTimeInMillis());
        for (int index = 11; index < 21; index++) {
            todayCalendar.add(Calendar.DATE, 1);
            if (todayYear == todayCalendar.get(Calendar.YEAR) && todayDayOfYear ==
                    todayCalendar.get(Calendar.DAY_OF_YEAR)) {
                dayLabels.set(index, "今天");
            } else {
                date.setTime(todayCalendar.getTimeInMillis());
                dayLabels.set(index, CommonUtils.formatDate(date, "yyyy.MM.dd"));
            }
        }
        todayCalendar.setTimeInMillis(calendar.getTimeInMillis());
        for (int index = 9; index >= 0; index--) {
            todayCalendar.add(Calendar.DATE, -1);
            if (todayYear == todayCalendar.get(Calendar.YEAR) && todayDayOfYear ==
                    todayCalendar.get(Calendar.DAY_OF_YEAR)) {
                dayLabels.set(index, "今天");
            } else {
                date.setTime(todayCalendar.getTimeInMillis());
                dayLabels.set(index, CommonUtils.formatDate(date, "yyyy.MM.dd"));
            }
        }
        firstIndex = 3;
        lastIndex = 18;
    }

    /**
     * Produces 00, 05, ..., 55 so the minute wheel offers only five-minute steps.
     */
    private void buildMinuteValues() {
        minuteValues = new String[12];
        final DecimalFormat formatter = new DecimalFormat("00");
        for (int index = 0; index < minuteValues.length; index++) {
            minuteValues[index] = formatter.format(index * 5);
        }
    }

    /**
     * Sets ranges, labels and listeners on the three wheels. The day and minute wheels wrap, and
     * the hour wheel runs from 0 to 23 shown as two digits.
     */
    private void configurePickers() {
        dayPicker.setFocusable(true);
        dayPicker.setFocusableInTouchMode(true);
        dayPicker.setInputAble(false);
        dayPicker.setOnValueChangedListener(dayChangeListener);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(dayLabels.size() - 1);
        dayPicker.setWrapSelectorWheel(true);
        dayPicker.setDisplayedListValues(dayLabels);
        dayPicker.setDividerFillHorizontal(true);

        hourPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
        hourPicker.setFocusable(true);
        hourPicker.setFocusableInTouchMode(true);
        hourPicker.setInputAble(false);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setOnValueChangedListener(hourChangeListener);
        hourPicker.setDividerFillHorizontal(true);

        minutePicker.setFocusable(true);
        minutePicker.setFocusableInTouchMode(true);
        minutePicker.setInputAble(false);
        minutePicker.setOnValueChangedListener(minuteChangeListener);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteValues.length - 1);
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setDisplayedValues(minuteValues);
        minutePicker.setDividerFillHorizontal(true);

        dayPicker.setSelectorItemCount(5);
        hourPicker.setSelectorItemCount(5);
        minutePicker.setSelectorItemCount(5);
    }

    /**
     * With an alarm set, the delete button is enabled in its active colour, and alarmCalendar's
     * minute is set to selectedMinute * 5, or to 0 when the index falls outside the twelve slots.
     * With no alarm set, the button is disabled and uses the unavailable colour.
     */
    private void updateDeleteButton() {
        if (!StringUtils2.isBlank(alarmTime)) {
            final StringBuilder builder = new StringBuilder();
            final DecimalFormat formatter = new DecimalFormat("00");
            final String year = String.valueOf(alarmCalendar.get(Calendar.YEAR));
            builder.append(year.charAt(year.length() - 2));
            builder.append(year.charAt(year.length() - 1));
            builder.append(".");
            builder.append(formatter.format(alarmCalendar.get(Calendar.MONTH) + 1));
            builder.append(".");
            builder.append(formatter.format(alarmCalendar.get(Calendar.DAY_OF_MONTH)));
            builder.append(" ");
            builder.append(formatter.format(selectedHour));
            builder.append(":");
            if (selectedMinute < 0 || selectedMinute >= minuteValues.length) {
                builder.append("00");
                alarmCalendar.set(Calendar.MINUTE, 0);
            } else {
                builder.append(formatter.format(selectedMinute * 5));
                alarmCalendar.set(Calendar.MINUTE, selectedMinute * 5);
            }
            deleteButton.setTextColor(getResources().getColor(R.color.location_detail_memo_delete_remind));
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setTextColor(getResources().getColor(R.color.location_detail_memo_delete_remind_unavailable));
            deleteButton.setEnabled(false);
        }
    }

    // Moves labels from one end of the day list to the other so the day picker can keep scrolling
    private void shiftDayLabels(boolean right) {
        // Only called with selectedDay at 3 or 18, after dayOffset has moved by 14, so each branch
        // moves 14 labels: 20 - (3 + 2 + 1) = 14 on the left and 18 - 2 + 1 - 3 = 14 on the right.
        if (!right) {
            int remove = 20 - (selectedDay + 2 + 1);
            int temp = remove;
            while (temp > 0) {
                dayLabels.removeLast();
                temp--;
            }
            // With the updated dayOffset, offset = 14 - 10 + dayOffset lands on the date of the
            // old first label. Each new label is one day earlier and is inserted at the front.
            int offset = remove - 10 + dayOffset;
            Calendar tmp = Calendar.getInstance();
            int todayYear = tmp.get(Calendar.YEAR);
            int todayDay = tmp.get(Calendar.DAY_OF_YEAR);
            tmp.setTimeInMillis(initialCalendar.getTimeInMillis());
            tmp.add(Calendar.DAY_OF_YEAR, offset);

            Date date = new Date();
            while (remove > 0) {
                tmp.add(Calendar.DAY_OF_MONTH, -1);
                if (todayYear == tmp.get(Calendar.YEAR) && todayDay == tmp.get(Calendar.DAY_OF_YEAR)) {
                    dayLabels.add(0, "今天");
                } else {
                    date.setTime(tmp.getTimeInMillis());
                    dayLabels.add(0, CommonUtils.formatDate(date, "yyyy.MM.dd"));
                }
                remove--;
            }
        } else {
            int remove = selectedDay - 2 + 1 - 3;
            int temp = remove;
            while (temp > 0) {
                dayLabels.removeFirst();
                temp--;
            }
            // With the updated dayOffset, offset = 18 - 21 + dayOffset - 1 lands on the date of
            // the old last label. Each appended label is one day later.
            int offset = selectedDay - dayCount + dayOffset - 1;
            Calendar tmp = Calendar.getInstance();
            int todayYear = tmp.get(Calendar.YEAR);
            int todayDay = tmp.get(Calendar.DAY_OF_YEAR);
            tmp.setTimeInMillis(initialCalendar.getTimeInMillis());
            tmp.add(Calendar.DAY_OF_YEAR, offset);

            Date date = new Date();
            while (remove > 0) {
                tmp.add(Calendar.DATE, 1);
                if (todayYear == tmp.get(Calendar.YEAR) && todayDay == tmp.get(Calendar.DAY_OF_YEAR)) {
                    dayLabels.add("今天");
                } else {
                    date.setTime(tmp.getTimeInMillis());
                    dayLabels.add(CommonUtils.formatDate(date, "yyyy.MM.dd"));
                }
                remove--;
            }
        }
    }

    /**
     * Null counts as past; a time equal to now is not past, and anything earlier is.
     */
    private boolean isPast(Date date) {
        if (date == null) {
            return true;
        }

        final Date present = new Date();
        return date.getTime() - present.getTime() < 0 ? true : false;
    }

    /**
     * The dialog is built once and reused; its confirm button runs dialogConfirmListener.
     */
    private void showDeleteDialog() {
        if (confirmDialog == null) {
            confirmDialog = new CommonDialog2(getContext());
            confirmDialog.setShowTitle(false);
            confirmDialog.setMessage("确定删除该提醒？");
            confirmDialog.setConfirmListener(dialogConfirmListener);
            confirmDialog.setConfirmText("删除");
            confirmDialog.setCancelText("取消");
        }
        confirmDialog.show();
    }

    public void setAlarmSettingCallback(AlarmSettingCallback callback) {
        alarmSettingCallback = callback;
    }

    /**
     * Receives the formatted time after a valid save, and a call to delete after a confirmed
     * removal.
     */
    public interface AlarmSettingCallback {
        void onAlarmSet(String alarmTime);
        void delete();
    }
}
