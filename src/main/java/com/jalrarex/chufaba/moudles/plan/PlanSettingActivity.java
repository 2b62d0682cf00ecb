/*
 * Collects a plan's name, number of travel days and an optional start date, and returns them to
 * the calling screen. Intent extras supply a preset title, the mode (1 add, 2 edit) and an earlier
 * day count; the title and mode are also kept across recreation through saved state. The day and
 * date fields open dialog pickers whose confirm listeners write the chosen value into the text
 * fields. The name field's focus listener and the picker openers keep just one field highlighted.
 * Finish checks the input and returns RESULT_OK, while back, the home button and the previous-step
 * button return code 1000 with the partial input.
 */
package com.jalrarex.chufaba.moudles.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.util.DatePicker;
import com.jalrarex.chufaba.common.view.util.DayNumPicker;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @description 计划设置详细信息
 */
public class PlanSettingActivity extends BaseActivity {

    private EditText nameInput;
    private TextView dayNumText, dateText, lastStepText, finishButton;
    private DayNumPicker dayNumPicker;
    private DatePicker datePicker;
    private String planTitle;
    private int operateMode; //操作模式:1添加,2编辑
    private int resultDay;
    /**
     * Held so that onDestroy can cancel a keyboard popup that has not fired yet.
     */
    private Timer keyboardTimer;

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When the name field gains focus, both picker fields go back to the unfocused look.
            if (hasFocus) {
                dayNumText.setBackgroundResource(R.drawable.text_field_unfocused);
                dateText.setBackgroundResource(R.drawable.text_field_unfocused);
            }
        }

    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.plan_activity_last_step: //返回上一步按钮
                    returnToPlanAdd();
                    break;
                case R.id.plan_activity_finish: //完成按钮
                    // The name and the day count are required; the start date is optional.
                    if (StringUtils2.isBlank(nameInput.getText())) {
                        ToastUtils.showMessage("计划名称不能为空");
                    } else if (StringUtils2.isBlank(dayNumText.getText())) {
                        ToastUtils.showMessage("旅行天数不能为空");
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("plan_name", String.valueOf(nameInput.getText().toString()));
                        intent.putExtra("plan_day_num", String.valueOf(dayNumText.getText().toString()));
                        CharSequence day_date = dateText.getText();
                        // The date is sent only when the user has picked one, meaning the field is
                        // not blank and no longer shows the default placeholder string.
                        if (!StringUtils2.isBlank(day_date) && !day_date.equals(getString(R.string.plan_setting_start_date_default))) {
                            intent.putExtra("plan_day_date", String.valueOf(day_date));
                        }
                        // Extras are plan_name, plan_day_num and, when set, plan_day_date, all as
                        // strings.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                case R.id.plan_activity_setting_day_num:
                    showDayNumPicker();
                    break;
                case R.id.plan_activity_setting_date:
                    // Same steps as showDayNumPicker but with the highlight on the date field; the
                    // isShowing check keeps the dialog from opening twice.
                    nameInput.clearFocus();
                    dayNumText.setBackgroundResource(R.drawable.text_field_unfocused);
                    dateText.setBackgroundResource(R.drawable.text_field_focused);
                    if(!datePicker.isShowing())
                        datePicker.show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_activity_set);
        planTitle = getIntent().getStringExtra("plan_add_title");
        operateMode = getIntent().getIntExtra("plan_operate_mode", 1);
        resultDay = getIntent().getIntExtra("plan_result_day", 0);

        // Saved state overrides the intent for the title and mode only; resultDay always comes
        // from the intent.
        if (savedInstanceState != null) {
            planTitle = savedInstanceState.getString("plan_add_title");
            operateMode = savedInstanceState.getInt("plan_operate_mode", 1);
        }

        // Order matters: initPickers writes into nameInput, and restoreDayNum needs the picker
        // that initPickers creates.
        bindViews();
        initPickers();
        updateTitle();
        restoreDayNum();

        // With a preset title the user goes straight to the day picker unless a day count already
        // exists; without a title the name field gets the keyboard.
        if (planTitle != null && planTitle.length()>0) {
            if (resultDay <= 0)
                showDayNumPicker();
        } else
            showKeyboard();
    }

    private void bindViews() {
        nameInput = (EditText) findViewById(R.id.plan_activity_setting_name);
        nameInput.setOnFocusChangeListener(onFocusChangeListener);

        dayNumText = (TextView) findViewById(R.id.plan_activity_setting_day_num);
        dateText = (TextView) findViewById(R.id.plan_activity_setting_date);
        lastStepText = (TextView) findViewById(R.id.plan_activity_last_step);
        finishButton = (TextView) findViewById(R.id.plan_activity_finish);

        lastStepText.setOnClickListener(onClickListener);
        dayNumText.setOnClickListener(onClickListener);
        dateText.setOnClickListener(onClickListener);
        finishButton.setOnClickListener(onClickListener);
    }

    private void restoreDayNum() {
        if (resultDay > 0) {
            // Sets both the text and the picker, so reopening the picker starts at the restored
            // value.
            dayNumText.setText(resultDay + "");
            dayNumPicker.setDayNum(resultDay);
        }
    }

    private void updateTitle() {
        if (operateMode == 1) {
            setTitle(R.string.plan_setting_title_add);
        } else if (operateMode == 2) {
            setTitle(R.string.plan_setting_title_edit);
        }
    }

    private void initPickers() {
        if(!StringUtils2.isBlank(planTitle)) {
            // The preset title is put into a format string resource rather than used as the name
            // as is.
            nameInput.setText(String.format(getString(R.string.plan_setting_format_title), planTitle));
        }

        dayNumPicker = new DayNumPicker(this);
        // Defaults to 3 days, replaced by restoreDayNum when a positive resultDay was passed in.
        dayNumPicker.setDayNum(3);
        dayNumPicker.setOnConfirmListener(onDayNumPickedListener);

        datePicker = new DatePicker(this);
        // The picker starts at a fixed date, and the text field keeps its placeholder until a date
        // is confirmed.
        datePicker.setDate("1970/01/01");
        datePicker.setOnConfirmListener(onDatePickedListener);
    }

    private View.OnClickListener onDayNumPickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dayNumText.setText(String.valueOf(dayNumPicker.getDayNum()));
        }
    };

    private View.OnClickListener onDatePickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reformats the picker's date between the dash and slash patterns through CommonUtils
            // and switches the text from placeholder colour to black.
            dateText.setText(CommonUtils.reformatDate(datePicker.getSelectedDate(), "yyyy-MM-dd", "yyyy/MM/dd"));
            dateText.setTextColor(getResources().getColor(R.color.common_black));
        }
    };

    private void showDayNumPicker() {
        nameInput.clearFocus();
        dayNumText.setBackgroundResource(R.drawable.text_field_focused);
        dateText.setBackgroundResource(R.drawable.text_field_unfocused);
        if(!dayNumPicker.isShowing())
            dayNumPicker.show();
    }

    private void showKeyboard() {
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        // The soft keyboard is requested 500 ms later on the Timer's own thread, and the timer
        // then cancels itself.
        final Timer timer = new Timer();
        keyboardTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager m = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                m.showSoftInput(nameInput, 0);
                timer.cancel();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        if (keyboardTimer != null)
            keyboardTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("plan_add_title", planTitle);
        outState.putInt("plan_operate_mode", operateMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        returnToPlanAdd();
    }

    private void returnToPlanAdd() {
        Intent intent = new Intent(this, PlanAddActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("plan_result_name", nameInput.getText().toString());
        // The day count is added only when one has been chosen, parsed back to an int from the
        // field text.
        if (!StringUtils2.isBlank(dayNumText.getText().toString()))
            bundle.putInt("plan_result_day", Integer.valueOf(dayNumText.getText().toString()));
        intent.putExtras(bundle);
        // Code 1000 differs from the RESULT_OK used by the finish button and marks a step back;
        // the partial name and day count go with it.
        setResult(1000, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: //标题栏返回按钮
                returnToPlanAdd();
                break;
            default:
                break;
        }
        // The home case still falls through to the superclass after finishing.
        return super.onOptionsItemSelected(item);
    }
}
