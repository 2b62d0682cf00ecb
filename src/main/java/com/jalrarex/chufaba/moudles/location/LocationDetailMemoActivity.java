/*
 * Runs the editing screen for one location memo: rich text with inline photos, an optional
 * reminder time and a delete action, with changes persisted when the screen closes. onCreate takes
 * the memo from saved state or the launch intent, binds views and listeners, applies the read-only
 * and new-memo rules, then loads the content and centres three reminder pickers on an initial date
 * and time. The reminder panel slides in and out by animating its top margin between minus its
 * measured height and zero, while a mask fades with it. The pickers write their positions into
 * selectedDayIndex, selectedHour and selectedMinuteIndex, which the save button turns into the
 * alarmTime string. With an existing memo, the overridden finish() goes through saveAndFinish,
 * which schedules or cancels the alarm when alarmTime differs from the memo's, updates the memo
 * through LocationService and patches its copy in the plan cache; a new memo is instead handed to
 * LocationAddManager by the add button.
 */
package com.jalrarex.chufaba.moudles.location;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.view.TextImageScrollView;
import com.jalrarex.chufaba.common.view.photoview.DraweePhotoView;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.common.PhotoViewActivity;
import com.jalrarex.chufaba.task.AlarmScheduler;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.simonvt.numberpicker.NumberPicker;

public class LocationDetailMemoActivity extends CollectBaseActivity {
    private final String TAG = LocationDetailMemoActivity.class.getSimpleName();

    /**
     * 拍照的请求码
     */
    private final int REQUEST_TAKE_PHOTO = 101;

    /**
     * 选择图片的请求码
     */
    private final int REQUEST_PICK_PHOTO = 102;

    /**
     * 查看图片的请求码
     */
    private final int REQUEST_VIEW_PHOTO = 103;

    /**
     * 动画时长，提醒设置布局的展开和收起，都需要有动画
     */
    private int animDuration = 200;

    /**
     * 遮罩层透明度，用于实现提醒面板背景和提醒布局同步淡入淡出
     */
    private float maxMaskAlpha = 0.9f;
    /**
     * Mask alpha is progress × maxMaskAlpha, so it runs from this 0 when the panel is collapsed to
     * 0.9 when it is fully expanded; the layout listener also resets the mask to this value once
     * the panel is measured.
     */
    private float initialMaskAlpha = 0.0f;

    // 提醒设置面板是否已经展开
    private boolean reminderExpanded = false;

    /**
     * 日期选择器向前滚动到此索引时，重新生成前面的日期
     */
    private int dayCenterIndex = 0;

    // 日期选择器向后滚动到此索引时，重新生成后面的日期
    private int dayMaxIndex = 0;

    /**
     * 日期采用循环显示
     */
    private final LinkedList<String> dayLabels = new LinkedList<>();
    private final int dayLabelCount = 21;

    {
        // Pre-fills 21 empty slots because fillDayLabels only replaces entries with set(index, …)
        // for indices 0 to 20, which would throw on a shorter list, and the day picker's range
        // 0..20 needs a label for every value.
        for (int i = 0; i < 21; i++) {
            dayLabels.add("");
        }
    }

    // 提醒时间选取器被选中的第几天项
    private int selectedDayIndex;
    /**
     * selectedDayIndex above is a position in dayLabels (0..20); selectedHour is the hour picker's
     * value as is (0 to 23); selectedMinuteIndex is a position in minuteLabels, so the minute is
     * index × 5, e.g. index 7 gives 35.
     */
    private int selectedHour;
    private int selectedMinuteIndex;

    /**
     * 初始化进入该页面的时间
     */
    private Calendar initialCalendar = Calendar.getInstance();

    /**
     * 当前提醒时间
     */
    private Calendar currentCalendar = Calendar.getInstance();

    /**
     * Set only from a memo with a non-blank UUID; when true, content can't be edited, the photo
     * and reminder buttons stop responding, the more menu is not created and back closes at once.
     */
    private boolean isReadOnly = false;

    /**
     * True only when no memo arrived, i.e. a new memo is being written; it decides whether the add
     * button is shown.
     */
    private boolean pendingFlag = false;

    // 是否正在显示大图
    private boolean photoViewerOpen = false;

    private boolean hasPendingDelete = false;

    /**
     * 当前备忘
     */
    private LocationMemo memo;
    // 拍照保存的图片路径
    private String takenPhotoPath;
    // 已设置的提醒时间，格式为 yyyy/MM/dd HH:mm
    private String alarmTime;

    private TextImageScrollView contentScrollView;

    private TextView addMemoText;

    private DraweePhotoView photoView;
    private TextView remindTimeText;
    private ImageView remindTimeIcon;
    private View reminderLayout;
    /**
     * Captured in the first global layout callback and mutated in place by the animator;
     * toggleRemindLayout dereferences it, so the panel has to have been laid out before it is
     * first toggled.
     */
    private FrameLayout.LayoutParams reminderLayoutParams;
    private View whiteMask;

    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private String[] minuteLabels;
    private TextView deleteRemindText;
    private TextView cancelRemindText;
    private TextView saveRemindText;
    private CommonDialog2 reminderDialog;

    private ValueAnimator reminderAnimator;

    /**
     * Used both as the launch intent extra and as the saved-state key, so onCreate reads the memo
     * the same way in either case.
     */
    public static final String EXTRA_LOCATION_MEMO = LocationDetailMemoActivity.class.getName() + "location_memo";
    /**
     * collapsedTopMargin is minus the panel's measured height, pushing it fully past its top edge,
     * and expandedTopMargin is 0; both are set in the layout listener and feed the animation
     * duration and the mask progress.
     */
    private int collapsedTopMargin;
    private int expandedTopMargin;

    /**
     * Days the label window has been shifted from its first position; label index i stands for
     * initialCalendar plus (i − 10 + dayOffset) days, so with offset 0 index 12 is two days after
     * the initial date, and after one forward shift (offset 14) index 4 is eight days after it.
     */
    private int dayOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_note_dialog);
        if (savedInstanceState != null) {
            memo = savedInstanceState.getParcelable(EXTRA_LOCATION_MEMO);
        } else {
            memo = getIntent().getParcelableExtra(EXTRA_LOCATION_MEMO);
        }
        // Views must be bound before refreshEditState and initContent touch them; refreshEditState
        // in turn has to follow this, because setOnClickListener makes a view clickable again and
        // would undo its setClickable(false) calls.
        refreshBottomBarText();
        setTitle("备忘");
        refreshEditState();
        initContent();
    }

    /**
     * 初始化布局
     */
    private void refreshBottomBarText() {
        findViewById(R.id.location_detail_memo_dialog_title_layout).setOnClickListener(clickListener);
        photoView = (DraweePhotoView) findViewById(R.id.location_detail_photo_view);
        photoView.setSingleClickListener(photoClickListener);

        addMemoText = (TextView) findViewById(R.id.memo_add_layout);
        addMemoText.setOnClickListener(clickListener);

        remindTimeText = (TextView) findViewById(R.id.location_detail_memo_dialog_remind_time);
        remindTimeIcon = (ImageView) findViewById(R.id.location_detail_memo_dialog_remind_time_image);
        reminderLayout = findViewById(R.id.location_detail_memo_dialog_set_reminder_layout);
        reminderLayout.setOnClickListener(clickListener);
        dayPicker = ((NumberPicker) findViewById(R.id.location_detail_memo_dialog_dayPicker));
        hourPicker = (NumberPicker) findViewById(R.id.location_detail_memo_dialog_hourPicker);
        minutePicker = (NumberPicker) findViewById(R.id.location_detail_memo_dialog_minutePicker);

        whiteMask = findViewById(R.id.location_detail_memo_dialog_white_mask);
        whiteMask.setOnClickListener(clickListener);
        cancelRemindText = (TextView) findViewById(R.id.location_detail_memo_dialog_remind_cancel);
        cancelRemindText.setOnClickListener(clickListener);
        saveRemindText = (TextView) findViewById(R.id.location_detail_memo_dialog_remind_save);
        saveRemindText.setOnClickListener(clickListener);
        deleteRemindText = (TextView) findViewById(R.id.location_detail_memo_dialog_remind_delete);
        deleteRemindText.setOnClickListener(clickListener);

        findViewById(R.id.location_detail_memo_dialog_remind_time_layout).setOnClickListener(clickListener);
        findViewById(R.id.location_detail_memo_dialog_take_photo_icon).setOnClickListener(clickListener);
        findViewById(R.id.location_detail_memo_dialog_photo_icon).setOnClickListener(clickListener);

        contentScrollView = (TextImageScrollView) findViewById(R.id.location_detail_memo_textimagescrollview);
        contentScrollView.setEventListener(contentEventListener);

        // The panel's height is only known after layout, so collapsing it to a top margin of
        // −height waits for the first global layout; the listener removes itself so later layouts
        // don't reset the panel while it is open.
        reminderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only offer the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    reminderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    reminderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int height = reminderLayout.getHeight();
                collapsedTopMargin = -height;
                expandedTopMargin = 0;
                reminderLayoutParams = (FrameLayout.LayoutParams) reminderLayout.getLayoutParams();
                reminderLayoutParams.topMargin = collapsedTopMargin;
                reminderLayout.setLayoutParams(reminderLayoutParams);

                whiteMask.setAlpha(initialMaskAlpha);
                reminderExpanded = false;
            }
        });
    }

    /**
     * 初始化备忘笔记内容
     */
    private void initContent() {
        if (memo != null) {
            // Storing appendContent's return value back into memo.detail makes the baseline that
            // saveAndFinish compares against the view's form of the text rather than the raw
            // stored text.
            memo.detail = contentScrollView.appendContent(memo.detail);
        } else {
            contentScrollView.appendContent("");
        }

        // Order matters: the initial calendar must exist before day labels are built around it,
        // the pickers need their ranges, labels and listeners before values are pushed into them,
        // and refreshReminderText relies on the selected fields those value changes fill in.
        initAlarmCalendar();
        initDayArrays();
        setupPickers();
        setPickersToCalendar(initialCalendar);
        refreshReminderText();
    }

    /**
     * 1、 如果是新建备忘，EditText可编辑，显示“添加”按钮
     * 2、 如果是查看已有备忘，且备忘不是只读，EditText可编辑
     * 3、 如果是查看已有备忘，且备忘是只读，EditText不可编辑，隐藏“添加”按钮，不能拍照、选照片、设置提醒
     */
    private void refreshEditState() {
        // isReadOnly is taken from the memo only when it has a non-blank UUID; otherwise it keeps
        // its default false.
        if (memo != null) {
            pendingFlag = false;
            if (!StringUtils2.isBlank(memo.getUUID()))
                isReadOnly = memo.isReadOnly();
        } else {
            pendingFlag = true;
        }

        if (pendingFlag) {
            addMemoText.setVisibility(View.VISIBLE);
        } else {
            addMemoText.setVisibility(View.GONE);
        }

        if (isReadOnly) {
            contentScrollView.setEditable(false);
            addMemoText.setVisibility(View.GONE);
            findViewById(R.id.location_detail_memo_dialog_photo_icon).setClickable(false);
            findViewById(R.id.location_detail_memo_dialog_take_photo_icon).setClickable(false);
            findViewById(R.id.location_detail_memo_dialog_remind_time_layout).setClickable(false);
        } else {
            contentScrollView.setEditable(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The more menu, whose only entry is delete, is offered only for an existing memo that can
        // be edited.
        if (memo != null && !isReadOnly) {
            getMenuInflater().inflate(R.menu.more_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.more_menu:
                showMoreMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showMoreMenu() {
        List<String> items = new ArrayList<>(1);
        items.add(getString(R.string.common_delete));
        SlideUpListDialog.showItemsDialog(this, items, null, new SlideUpListDialog.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                switch (position) {
                    case 0:
                        // delete request
                        new LocationService().delete(memo);

                        // result intent data
                        Intent data = new Intent();
                        data.putExtra("plan_id", mPlanID);
                        setResult(Activity.RESULT_OK, data);

                        // Calls super.finish() to skip this class's finish(), which would run
                        // saveAndFinish and could write the just-deleted memo back through
                        // LocationService.update.
                        LocationDetailMemoActivity.super.finish();
                        break;
                }
            }
        });
    }

    /**
     * 初始化提醒时间：
     * 1、备忘有有效的提醒时间时，使用该提醒时间
     * 2、否则按行程出发日期和备忘所在天数计算，若是今天则取当前时间，否则取当天8:00
     */
    private void initAlarmCalendar() {
        // flag becomes 1 only when the memo's stored alarmTime parses; it then keeps the
        // plan-based fallback below from overwriting that time.
        int flag = 0;
        initialCalendar = Calendar.getInstance(Locale.getDefault());
        // 如果Intent存在Memo对象，则使用Memo的提醒时间为初始时间
        if (memo != null && !StringUtils2.isBlank(memo.alarmTime)) {
            Date date = CommonUtils.parseDate(memo.alarmTime, "yyyy/MM/dd HH:mm");
            if (date != null) {
                initialCalendar.setTimeInMillis(date.getTime());
                alarmTime = memo.alarmTime;
                flag = 1;
            }
        }

        // The fallback needs a cached plan and an existing memo, so a new memo without an alarm
        // starts from the current time. The day is the departure date plus memo.whichday, e.g.
        // whichday 2 gives two days after departure, at the current hour and minute if that day of
        // year is today's, otherwise at 08:00.
        if (flag == 0 && ChufabaApplication.mPlanCache.getPlan() != null && memo != null) {
            String planDepartureDateString = ChufabaApplication.mPlanCache.getPlan().departure_date;
            if (!StringUtils2.isBlank(planDepartureDateString)) {
                Date planDepartureDate = CommonUtils.parseDate(planDepartureDateString, "yyyy/MM/dd");
                if (planDepartureDate != null) {
                    Calendar now = Calendar.getInstance();
                    int nowDay = now.get(Calendar.DAY_OF_YEAR);
                    int hour = now.get(Calendar.HOUR_OF_DAY);
                    int minute = now.get(Calendar.MINUTE);

                    Calendar tempPlan = Calendar.getInstance();
                    tempPlan.setTimeInMillis(planDepartureDate.getTime());
                    // 添加记录的天数
                    tempPlan.add(Calendar.DAY_OF_YEAR, memo.whichday);
                    if (nowDay == tempPlan.get(Calendar.DAY_OF_YEAR)) {
                        tempPlan.set(Calendar.HOUR_OF_DAY, hour);
                        tempPlan.set(Calendar.MINUTE, minute);
                    } else {
                        tempPlan.set(Calendar.HOUR_OF_DAY, 8);
                        tempPlan.set(Calendar.MINUTE, 0);
                    }
                    initialCalendar.setTimeInMillis(tempPlan.getTimeInMillis());
                }
            }
        }

        // currentCalendar gets a copy of the time, not the same instance, so later edits to it
        // (refreshReminderText sets its minute) leave initialCalendar as the fixed centre of the
        // day labels.
        currentCalendar.setTimeInMillis(initialCalendar.getTimeInMillis());
        LogUtils.debug(TAG, "initDate: mInitialCalendar: " + initialCalendar.get(Calendar.YEAR) + ", " + (initialCalendar.get(Calendar.MONTH)
                + 1) + ", " + initialCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 初始化日期和分钟数组
     */
    private void initDayArrays() {
        fillDayLabels();
        buildMinuteLabels();
    }

    /**
     * 存放日期
     */
    private void fillDayLabels() {
        // Resetting dayOffset makes index 10 hold initialCalendar itself; indices 11 to 20 are the
        // ten following days and 0 to 9 the ten preceding ones, and whichever matches today's year
        // and day of year shows "今天" instead of a yyyy.MM.dd date.
        dayOffset = 0;

        Calendar middleCalendar = Calendar.getInstance();
        middleCalendar.setTimeInMillis(initialCalendar.getTimeInMillis());
        middleCalendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        LogUtils.debug(TAG, "initDayArray | middleCalendar: " + middleCalendar.get(Calendar.YEAR) + ", " + (middleCalendar.get(Calendar.MONTH) + 1) + ", " + middleCalendar.get(Calendar.DAY_OF_MONTH));
        Calendar today = Calendar.getInstance();
        int day = today.get(Calendar.DAY_OF_YEAR);
        int year = today.get(Calendar.YEAR);

        Date middleDate = new Date();
        if (year == middleCalendar.get(Calendar.YEAR) && day == middleCalendar.get(Calendar.DAY_OF_YEAR)) {
            dayLabels.set(10, "今天");
        } else {
            middleDate.setTime(middleCalendar.getTimeInMillis());
            dayLabels.set(10, CommonUtils.formatDate(middleDate, "yyyy.MM.dd"));
        }

        // The variable named today is reused as a cursor walking from the middle date, once
        // forward and once backward.
        today.setTimeInMillis(middleCalendar.getTimeInMillis());
        for (int i = 11; i < 21; i++) {
            today.add(Calendar.DATE, 1);
            if (year == today.get(Calendar.YEAR) && day == today.get(Calendar.DAY_OF_YEAR)) {
                dayLabels.set(i, "今天");
            } else {
                middleDate.setTime(today.getTimeInMillis());
                dayLabels.set(i, CommonUtils.formatDate(middleDate, "yyyy.MM.dd"));
            }
        }

        today.setTimeInMillis(middleCalendar.getTimeInMillis());
        for (int i = 9; i >= 0; i--) {
            today.add(Calendar.DATE, -1);
            if (year == today.get(Calendar.YEAR) && day == today.get(Calendar.DAY_OF_YEAR)) {
                dayLabels.set(i, "今天");
            } else {
                middleDate.setTime(today.getTimeInMillis());
                dayLabels.set(i, CommonUtils.formatDate(middleDate, "yyyy.MM.dd"));

            }
        }

        // Thresholds for regenerating: reaching index 3 or 18 makes dayChangeListener shift the
        // window by 14 days, keeping the selection away from the list ends.
        dayCenterIndex = 3;
        dayMaxIndex = 18;
    }

    /**
     * 准备分钟数据
     */
    private void buildMinuteLabels() {
        // Twelve labels 00, 05, … 55, so the minute picker only offers five-minute steps.
        minuteLabels = new String[60 / 5];
        DecimalFormat object = new DecimalFormat("00");
        for (int i = 0; i < minuteLabels.length; i++) {
            minuteLabels[i] = object.format(i * 5);
        }
    }

    /**
     * Landing on index 3 or 18 shifts the 21-label window by 14 days and moves the selection to
     * the same date at its new position, so dates can be scrolled without running out;
     * selectedDayIndex and dayOffset are updated before shiftDayLabels because it reads both.
     */
    private NumberPicker.OnValueChangeListener dayChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int previousIndex, int currentIndex) {
            selectedDayIndex = currentIndex;
            if (currentIndex == dayCenterIndex) {
                // Backward: at index 3 the offset drops by 18 − 3 − 1 = 14, fourteen labels are
                // dropped from the end and fourteen older dates prepended, so the selected date
                // moves from index 3 to 17.
                int centerOffset = dayMaxIndex - dayCenterIndex - 1;
                dayOffset -= centerOffset;
                shiftDayLabels(false);
                selectedDayIndex += dayMaxIndex - dayCenterIndex - 1;
                // If this call fires the listener again, its value 17 or 4 matches neither
                // threshold, so no second shift follows.
                dayPicker.setValueAndNotify(selectedDayIndex);
            } else if (currentIndex == dayMaxIndex) {
                // Forward: at index 18 the offset grows by 14, the first fourteen labels are
                // dropped and fourteen later dates appended, so the selected date moves from 18 to
                // dayCenterIndex + 1 = 4.
                int centerOffset = dayMaxIndex - dayCenterIndex - 1;
                dayOffset += centerOffset;
                shiftDayLabels(true);
                selectedDayIndex = dayCenterIndex + 1;
                dayPicker.setValueAndNotify(selectedDayIndex);
            }
        }
    };

    private NumberPicker.OnValueChangeListener hourChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int previousIndex, int currentIndex) {
            LogUtils.debug(TAG, "onValueChange: hour " + currentIndex);
            selectedHour = currentIndex;
        }
    };

    private NumberPicker.OnValueChangeListener minuteChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int previousIndex, int currentIndex) {
            LogUtils.debug(TAG, "onValueChange: minute " + currentIndex * 5);
            // Stores the index, not the minute; every reader multiplies it by 5.
            selectedMinuteIndex = currentIndex;
        }
    };

    /**
     * 配置天、小时和分钟三个选择器
     */
    private void setupPickers() {
        dayPicker.setFocusable(true);
        dayPicker.setFocusableInTouchMode(true);
        dayPicker.setInputAble(false);
        dayPicker.setOnValueChangedListener(dayChangeListener);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(20);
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
        // Range 0..11 matches the twelve minute labels, which must be built before this runs.
        minutePicker.setMaxValue(minuteLabels.length - 1);
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setDisplayedValues(minuteLabels);
        minutePicker.setDividerFillHorizontal(true);

        dayPicker.setSelectorItemCount(5);
        hourPicker.setSelectorItemCount(5);
        minutePicker.setSelectorItemCount(5);
    }

    /**
     * 根据给定的日历调整三个选择器显示居中
     *
     * @param calendar
     */
    private void setPickersToCalendar(Calendar calendar) {
        LogUtils.debug(TAG, "setNumberPickerMiddleValues");
        if (calendar != null) {
            // Rounds the minute up to the next five-minute step: 42 gives 42 / 5 = 8, and 8 × 5 =
            // 40 < 42, so index 9 (45), while 40 stays at index 8. Minutes 56 to 59 roll over to
            // index 0 with hourOffset 1, e.g. 13:57 shows 14:00.
            int minutes = 0;
            int hourOffset = 0;
            int minute = calendar.get(Calendar.MINUTE);
            if (minute > 55) {
                hourOffset = 1;
            } else {
                minutes = minute;
            }
            int minuteIndex = minutes / 5;
            if (5 * minuteIndex < minutes) {
                minuteIndex = (minuteIndex + 1) % minuteLabels.length;
            }
            // setValueAndNotify passes each value through the change listeners set in
            // setupPickers, which is how the selected fields get their starting values.
            minutePicker.setValueAndNotify(minuteIndex);

            // 设置天数选择器的值
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            // Both current callers pass initialCalendar right after fillDayLabels reset dayOffset
            // to 0, so dayGap and dayOffset are 0 and the index is 10, or 11 for 23:58, where (23
            // + 1) / 24 = 1.
            int dayGap = dayOfYear - initialCalendar.get(Calendar.DAY_OF_YEAR);
            // 初始化显示的时候，配置提醒显示为中间，
            // one day later when the rounding passes midnight.
            int dayIndex = 10 + dayGap + dayOffset + (calendar.get(Calendar.HOUR_OF_DAY) + hourOffset) / 24;
            dayPicker.setValueAndNotify(dayIndex);

            // 设置小时选择器的值
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // % 24 turns hour 23 plus the rollover into 0, matching the day moved forward above.
            hourPicker.setValueAndNotify((hour + hourOffset) % 24);
        }
    }

    /**
     * 调整天数选择器的日期数组，并适当地调整显示的范围
     *
     * @param isAfter
     */
    private void shiftDayLabels(boolean isAfter) {
        LogUtils.debug(TAG, "adjustDayArray: " + isAfter);
        // Both branches assume the selection sits exactly on a threshold: at index 3 removeSize is
        // 20 − (3 + 2 + 1) = 14, at index 18 it is (18 − 2 + 1) − 3 = 14, so the list ends with 21
        // entries again.
        if (!isAfter) {
            int selectIndex = selectedDayIndex;
            int selectedPostion = selectIndex + 2 + 1;
            int removeSize = 20 - selectedPostion;
            int count = removeSize;
            while (count > 0) {
                String s = dayLabels.removeLast();
                count--;
            }

            int middleIndex = 0;
            // With the already lowered dayOffset, the cursor starts on the date of the first kept
            // label (old index 0) and steps back before each insert, so the prepended dates
            // continue the sequence with no gap or repeat.
            int gap = selectIndex - middleIndex + dayOffset + 1;
            Calendar today = Calendar.getInstance();
            int nowYear = today.get(Calendar.YEAR);
            int nowDayOfYear = today.get(Calendar.DAY_OF_YEAR);
            count = removeSize;

            today.setTimeInMillis(initialCalendar.getTimeInMillis());
            today.add(Calendar.DAY_OF_YEAR, gap);
            Date temp = new Date();
            while (count > 0) {
                today.add(Calendar.DAY_OF_YEAR, -1);
                if (nowYear == today.get(Calendar.YEAR) && nowDayOfYear == today.get(Calendar.DAY_OF_YEAR)) {
                    dayLabels.add(0, "今天");
                } else {
                    temp.setTime(today.getTimeInMillis());
                    dayLabels.add(0, CommonUtils.formatDate(temp, "yyyy.MM.dd"));
                }
                count--;
            }
        } else {
            int selectIndex = selectedDayIndex;
            int selectedPostion = selectIndex - 2 + 1;
            int removeSize = selectedPostion - 3;
            int count = removeSize;
            while (count > 0) {
                String s = dayLabels.removeFirst();
                count--;
            }

            int middleIndex = 21;
            // Here the cursor starts on the date of the last kept label (old index 20, which is
            // initialCalendar + dayOffset − 4 days with the raised offset) and steps forward
            // before each append.
            int gap = selectIndex - middleIndex + dayOffset - 1;
            Calendar today = Calendar.getInstance();
            int nowYear = today.get(Calendar.YEAR);
            int nowDayOffYear = today.get(Calendar.DAY_OF_YEAR);
            count = removeSize;

            today.setTimeInMillis(initialCalendar.getTimeInMillis());
            today.add(Calendar.DAY_OF_YEAR, gap);
            Date temp = new Date();
            while (count > 0) {
                today.add(Calendar.DAY_OF_YEAR, 1);
                if (nowYear == today.get(Calendar.YEAR) && nowDayOffYear == today.get(Calendar.DAY_OF_YEAR)) {
                    dayLabels.add("今天");
                } else {
                    temp.setTime(today.getTimeInMillis());
                    dayLabels.add(CommonUtils.formatDate(temp, "yyyy.MM.dd"));
                }
                count--;
            }
        }
    }

    /**
     * 根据currentCalendar刷新提醒显示
     */
    private void refreshReminderText() {
        // The summary is shown only when a reminder is set; it takes the date from currentCalendar
        // but the hour and minute from the picker fields, and writes that minute back into
        // currentCalendar. The year is cut to its last two digits, giving yy.MM.dd HH:mm.
        if (!StringUtils2.isBlank(alarmTime)) {
            StringBuilder sb = new StringBuilder();
            DecimalFormat format = new DecimalFormat("00");
            String year = String.valueOf(currentCalendar.get(Calendar.YEAR));
            sb.append(year.charAt(year.length() - 2));
            sb.append(year.charAt(year.length() - 1));
            sb.append(".");
            sb.append(format.format(currentCalendar.get(Calendar.MONTH) + 1));
            sb.append(".");

            sb.append(format.format(currentCalendar.get(Calendar.DAY_OF_MONTH)));
            sb.append(" ");
            sb.append(format.format(selectedHour));
            sb.append(":");


            if (selectedMinuteIndex >= 0 && selectedMinuteIndex < minuteLabels.length) {
                sb.append(format.format(selectedMinuteIndex * 5));
                currentCalendar.set(Calendar.MINUTE, selectedMinuteIndex * 5);
            } else {
                sb.append("00");
                currentCalendar.set(Calendar.MINUTE, 0);
            }

            remindTimeText.setText(sb);
            remindTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            remindTimeIcon.setImageResource(R.drawable.clock_note_detail_active);
            remindTimeIcon.setVisibility(View.VISIBLE);
            deleteRemindText.setTextColor(getResources().getColor(R.color.location_detail_memo_delete_remind));
            deleteRemindText.setEnabled(true);
        } else {
            // In read-only mode the existing text and icon image are left as they are.
            if (isReadOnly) {
                remindTimeIcon.setClickable(false);
            } else {
                remindTimeText.setText("");
                remindTimeIcon.setImageResource(R.drawable.clock_note_detail);
                deleteRemindText.setTextColor(getResources().getColor(R.color.location_detail_memo_delete_remind_unavailable));
                deleteRemindText.setEnabled(false);
            }
        }
    }

    @Override
    protected void openPlanDayDetail(int planDay) {
        // Schedules the memo's reminder at the current alarmTime before the base class opens the
        // plan day.
        AlarmScheduler.scheduleAlarm(this, memo, alarmTime);
        super.openPlanDayDetail(planDay);
    }

    /**
     * 展示或收起备忘提醒
     */
    private void toggleRemindLayout() {
        LogUtils.debug(TAG, "toggleRemindLayout");
        // Cancelling first keeps a running animation from fighting the new one over topMargin; the
        // new one starts from wherever the margin is now.
        if (reminderAnimator != null)
            reminderAnimator.cancel();

        int duration = 0;
        if (reminderExpanded) {
            reminderExpanded = false;

            // Duration scales with the distance left: with a 400 px panel, collapsing from 0 takes
            // (400 + 0) / 400 × 200 = 200 ms, and from −100 takes 150 ms.
            duration = (int) (((float) -collapsedTopMargin + reminderLayoutParams.topMargin) / (expandedTopMargin - collapsedTopMargin) * animDuration);
            reminderAnimator = ValueAnimator.ofInt(reminderLayoutParams.topMargin, collapsedTopMargin);
        } else {
            // Each opening rebuilds the day labels and recentres the pickers on initialCalendar,
            // discarding any scrolling left from the last time the panel was open.
            fillDayLabels();
            setPickersToCalendar(initialCalendar);

            hideKeyboard();
            reminderExpanded = true;
            // Expanding from −100 on a 400 px panel takes |0 + 100| / 400 × 200 = 50 ms.
            duration = (int) (Math.abs(((float) expandedTopMargin - reminderLayoutParams.topMargin) / (expandedTopMargin - collapsedTopMargin)) * animDuration);
            reminderAnimator = ValueAnimator.ofInt(reminderLayoutParams.topMargin, expandedTopMargin);
        }
        reminderAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        reminderAnimator.setDuration(duration);
        reminderAnimator.addUpdateListener(reminderUpdateListener);
        reminderAnimator.addListener(reminderAnimListener);
        reminderAnimator.start();
    }

    private Animator.AnimatorListener reminderAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // Shown at the start so the mask can catch taps, which collapse the panel, during the
            // slide.
            whiteMask.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // cancel() in toggleRemindLayout also ends up here; because the check is posted, it
            // reads reminderExpanded after the new toggle has set it, so the mask is not hidden
            // under a panel that has just started to expand.
            if (reminderLayout != null) {
                reminderLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reminderExpanded) {
                            whiteMask.setVisibility(View.VISIBLE);
                        } else {
                            whiteMask.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }


        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    private ValueAnimator.AnimatorUpdateListener reminderUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            if (valueAnimator != null) {
                Object obj = valueAnimator.getAnimatedValue();
                if (obj instanceof Integer) {
                    reminderLayoutParams.topMargin = (Integer) obj;
                    reminderLayout.setLayoutParams(reminderLayoutParams);
                    // Progress is 0 collapsed and 1 expanded, e.g. margin −100 on a 400 px panel
                    // gives 300 / 400 = 0.75 and a mask alpha of 0.675.
                    float progress = (float) (reminderLayoutParams.topMargin - collapsedTopMargin) / (expandedTopMargin - collapsedTopMargin);
                    whiteMask.setAlpha(progress * maxMaskAlpha);
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.location_detail_memo_dialog_remind_time_layout:
                    toggleRemindLayout();
                    break;

                case R.id.location_detail_memo_dialog_white_mask:
                // Tapping the mask or cancel only collapses the panel; picker changes are dropped
                // because only the save button writes alarmTime.
                case R.id.location_detail_memo_dialog_remind_cancel:
                    toggleRemindLayout();
                    break;
                case R.id.location_detail_memo_dialog_photo_icon:
                    pickPhoto();
                    break;
                case R.id.location_detail_memo_dialog_take_photo_icon:
                    takePhoto();
                    break;
                case R.id.location_detail_memo_dialog_remind_delete:
                    saveOrDeleteReminder(false);
                    break;
                case R.id.location_detail_memo_dialog_remind_save:
                    saveOrDeleteReminder(true);
                    break;
                case R.id.memo_add_layout:
                    // The add button is shown only for a new memo, which gets a random UUID here;
                    // nothing more happens when the content is blank, and a repeated tap reuses
                    // the memo made by the first.
                    if (memo == null) {
                        memo = new LocationMemo();
                        memo.uuid = UUID.randomUUID().toString();
                    }
                    String detail = contentScrollView.getContent();
                    if (!StringUtils2.isBlank(detail)) {
                        memo.alarmTime = alarmTime;
                        memo.detail = detail;
                        if (mPlanID != 0) {
                            memo.planId = mPlanID;
                        }
                        // 清空收集列表，加入当前的地点备忘
                        LocationAddManager.getInstance().clearAll();
                        LocationAddManager.getInstance().add(memo);
                        openAddLocationDialog();
                    }
                    break;
            }
        }
    };

    /**
     * 打开拍照界面，并获取拍照图片路径
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is kept in a field because the camera writes the photo straight to this file
        // and onActivityResult needs it to insert the image.
        takenPhotoPath = FileUtils.newCapturePhotoPath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takenPhotoPath)));
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * 选择从图库选择图片
     */
    private void pickPhoto() {
        Intent intent = new Intent(this, PhotoPickActivity.class);
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * 处理“保存”或者“删除提醒”按钮的点击事件
     *
     * @param save
     */
    private void saveOrDeleteReminder(boolean save) {
        if (save) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(initialCalendar.getTimeInMillis());
            // Converts picker positions back to a time: e.g. index 12 with dayOffset 0, hour 9 and
            // minute index 6 gives two days after initialCalendar at 09:30.
            calendar.add(Calendar.DAY_OF_YEAR, selectedDayIndex - 10 + dayOffset);
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinuteIndex * 5);
            Date date = new Date();
            date.setTime(calendar.getTimeInMillis());
            // Past times are refused with a toast and the panel stays open for another choice.
            if (!isPastDate(date)) {
                String dateString = CommonUtils.formatDate(date, "yyyy/MM/dd HH:mm");
                LogUtils.debug(TAG, "toggleReminder | " + dateString);
                alarmTime = dateString;

                currentCalendar.setTimeInMillis(calendar.getTimeInMillis());

                // 关闭日历，重置日历
                fillDayLabels();
                setupPickers();

                // Runs after the reset above; setupPickers doesn't touch the selected fields, so
                // the summary still shows the chosen hour and minute.
                refreshReminderText();
                toggleRemindLayout();
            } else {
                ToastUtils.showMessage("提醒不能设置为过去时间哦");
            }
        } else {
            showDeleteReminderDialog();
        }
    }

    /**
     * 日期是否已经过去
     * @param date
     * @return
     */
    private boolean isPastDate(Date date) {
        // null counts as past; a time equal to now is not past, since only a negative difference
        // is.
        return date == null || (date.getTime() - new Date().getTime()) < 0;
    }

    /**
     * 删除提醒确认对话框
     */
    private void showDeleteReminderDialog() {
        // The dialog is built on the first delete and reused afterwards.
        if (reminderDialog == null) {
            reminderDialog = new CommonDialog2(this);
            reminderDialog.setShowTitle(false);
            reminderDialog.setMessage("确定删除该提醒？");
            reminderDialog.setConfirmListener(deleteReminderListener);
            reminderDialog.setConfirmText("删除");
            reminderDialog.setCancelText("取消");
        }
        reminderDialog.show();
    }

    private CommonDialog2.OnDialogButtonClickListener deleteReminderListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object result) {
            // Only the pending value is cleared and both calendars return to now; the scheduled
            // alarm is cancelled later by saveMemo, where a blank alarmTime against a non-blank
            // memo.alarmTime counts as a change.
            alarmTime = null;
            currentCalendar = Calendar.getInstance();
            initialCalendar = Calendar.getInstance();

            fillDayLabels();
            setupPickers();
            refreshReminderText();
            toggleRemindLayout();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //如果是拍照返回的结果
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // takenPhotoPath was set by takePhoto just before the camera started.
            contentScrollView.insertImage(takenPhotoPath, true);
        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            // PhotoPickActivity returns its paths under pickedFiles; each is inserted in list
            // order.
            List<String> photos = data.getStringArrayListExtra(PhotoPickActivity.pickedFiles);
            if (!CommonUtils.isCollectionEmpty(photos)) {
                for (String path : photos) {
                    contentScrollView.insertImage(path, false);
                }
            }
        } else if (requestCode == REQUEST_VIEW_PHOTO) {
            // Any return from the viewer, whatever its result code, lets openPhotoViewer launch
            // again.
            photoViewerOpen = false;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * 打开大图查看界面
     */
    private void openPhotoViewer(String imgUrl) {
        // The flag blocks a second launch from repeated taps until onActivityResult or
        // hidePhotoView clears it.
        if (!photoViewerOpen) {
            List<String> strings = new ArrayList<>();
            strings.add(imgUrl);
            Intent intent = new Intent(this, PhotoViewActivity.class);
            intent.putStringArrayListExtra(PhotoViewActivity.EXTRA_PHOTOS, (ArrayList<String>) strings);
            intent.putExtra(PhotoViewActivity.EXTRA_CURRENT_INDEX, 0);
            intent.putExtra(PhotoViewActivity.EXTRA_CAN_DELETE, 2);
            intent.putExtra(PhotoViewActivity.EXTRA_IS_EDIT, false);
            startActivityForResult(intent, REQUEST_VIEW_PHOTO);
            photoViewerOpen = true;
        }
    }

    private DraweePhotoView.PhotoSingleClickListener photoClickListener = new DraweePhotoView.PhotoSingleClickListener() {
        @Override
        public void onSingleClick(DraweePhotoView draweePhotoView) {
            hidePhotoView();
        }
    };

    private void hidePhotoView() {
        photoView.setVisibility(View.GONE);
        photoViewerOpen = false;
    }

    /**
     * 当显示图片、提醒时间面板时候，只隐藏面板，不退出界面
     */
    @Override
    public void onBackPressed() {
        // Priority: an open photo closes first, a read-only memo closes at once, an open reminder
        // panel collapses, and otherwise finish() saves and closes.
        if (photoViewerOpen) {
            hidePhotoView();
        } else
            // 只读的查看备忘的对话框，返回上一级
            if (isReadOnly) {
                finish();
            } else if (reminderExpanded) {
                toggleRemindLayout();
            } else {
                finish();
            }
    }

    /**
     * 保存备忘，提醒时间变化时设置或取消提醒
     */
    private boolean saveMemo(String detail, String alarmTime) {
        // Alarm work happens only when hasReminderChanged is true: a blank alarmTime cancels by
        // id, uuid and detail, any other value schedules, and a failed schedule shows a toast and
        // returns false before anything is saved, which keeps the activity open.
        boolean isTimeChanged = hasReminderChanged();
        if (isTimeChanged) {
            // 删除提醒
            if (StringUtils2.isBlank(alarmTime)) {
                AlarmScheduler.cancelAlarmByIds(this, memo.id, memo.uuid, memo.detail);
            } else {
                // 设置提醒
                if (!AlarmScheduler.scheduleAlarm(this, memo, alarmTime)) {
                    ToastUtils.showMessage("提醒不能设置为过去时间哦");
                    return false;
                }
            }
        }
        // The fields are written to memo before update so the stored memo and the cached copy
        // below end up with the same values.
        memo.detail = detail;
        memo.alarmTime = alarmTime;
        new LocationService().update(memo);
        // Also patches the in-memory plan copy found by contains and indexOf in each day list,
        // returning at the first match; the local memo shadows the field, hence this.memo for the
        // alarm time.
        if (ChufabaApplication.mPlanCache.getLocationMap() != null) {
            for (int key : ChufabaApplication.mPlanCache.getLocationMap().keySet()) {
                if (ChufabaApplication.mPlanCache.getLocationMap().get(key) != null
                        && ChufabaApplication.mPlanCache.getLocationMap().get(key).contains(memo)) {
                    int index = ChufabaApplication.mPlanCache.getLocationMap().get(key).indexOf(memo);
                    IPlanDetailItem item = ChufabaApplication.mPlanCache.getLocationMap().get(key).get(index);
                    if (item instanceof LocationMemo) {
                        LocationMemo memo = (LocationMemo) item;
                        memo.detail = detail;
                        memo.alarmTime = this.memo.alarmTime;
                        return true;
                    }
                }
            }
        }
        // Returns true whether or not a cached copy was found.
        return true;
    }

    /**
     * 内容或提醒时间有变化时保存后关闭，否则直接关闭
     */
    private void saveAndFinish() {
        // reportRemovedContents runs before the content is read for comparison.
        contentScrollView.reportRemovedContents();
        String content = contentScrollView.getContent();
        // Compared with memo.detail as stored by initContent; either kind of change sends both
        // values to saveMemo, the unchanged one passed through as it was, and a failed save leaves
        // the activity open.
        boolean isContentChanged = memo != null && !content.equals(memo.detail);
        boolean isTimeChanged = hasReminderChanged();
        if (isContentChanged || isTimeChanged) {
            if (saveMemo(
                    isContentChanged ? content : memo.detail,
                    isTimeChanged ? alarmTime : memo.alarmTime)) {
                // RESULT_OK is set only when something was saved; the unchanged path closes
                // without setting a result.
                setResult(RESULT_OK);
                super.finish();
            }
        } else {
            super.finish();
        }
    }

    @Override
    public void finish() {
        // Every finish() call goes through here, including the back key and finishDialogListener;
        // the delete menu closes through super.finish(). An existing memo is saved first; when
        // memo is null the activity simply closes.
        LogUtils.warn("finish >", "mLocationMemo:" + (memo == null));
        if (memo == null) {
            super.finish();
        } else {
            saveAndFinish();
        }
    }

    /**
     * True when at least one side is non-blank and they differ: both blank gives false, the same
     * string gives false, and a value against none (new reminder) or none against a value (deleted
     * reminder) gives true.
     */
    private boolean hasReminderChanged() {
        return (!StringUtils2.isBlank(alarmTime) || (memo != null && !StringUtils2.isBlank(memo.alarmTime)))
                && (alarmTime == null || memo == null || !alarmTime.equals(memo.alarmTime));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only memo is saved; on recreation onCreate reads it back and initAlarmCalendar rebuilds
        // alarmTime from memo.alarmTime, so a reminder chosen but not yet saved into the memo is
        // not carried over.
        outState.putParcelable(EXTRA_LOCATION_MEMO, memo);
    }

    @Override
    protected void onDestroy() {
        contentScrollView.clearAll();
        super.onDestroy();
    }

    /**
     * 点击内容中的图片时，打开大图查看
     */
    private TextImageScrollView.ImageClickListener contentEventListener = new TextImageScrollView.ImageClickListener() {
        @Override
        public void onImageClick(String imgUrl) {
            openPhotoViewer(imgUrl);
        }
    };

    // 关闭页面的点击事件
    private CommonDialog2.OnDialogButtonClickListener finishDialogListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object result) {
            // Goes through the overridden finish(), so an existing memo is saved before closing.
            LocationDetailMemoActivity.this.finish();
        }
    };
}
