/*
 * Lets the user fix the trip's travel time in one of two ways and passes the choice on in the
 * DestinationBean it was started with. One way is a date range picked on the calendar, stored as
 * dateBean. The other is a day count: the header checkbox reveals presets (3/5/7 days) and a "..."
 * entry that opens a 1–30 day dialog, stored as dayCount. Choosing a day count clears dateBean and
 * resets the calendar, and picking a date clears dayCount and hides the presets, so at most one of
 * them is set at a time. setSelectedTimeDescInfo keeps the hint text and next button in step with
 * that choice. nextStep checks that a choice exists, sets the customize types from whichever
 * source data the bean carries, and opens the next screen.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.allProduct.DesignerInfo;
import com.jalrarex.chufaba.moudles.custom.model.DateBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.utils.CustomOrderActUtils;
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils;
import com.jalrarex.chufaba.moudles.custom.view.SingleChooseDialog;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.SpannableStringUtils;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarActivity extends com.jalrarex.chufaba.moudles.base.BaseActivity implements View.OnClickListener {
    /**
     * Dates from the latest calendar pick: one date after a first tap, or the picker's whole
     * selected list once a range is chosen.
     */
    private List<Date> dates = new ArrayList<Date>();
    private CalendarPickerView calendar;
    private Calendar twoYearsLater;
    private TextView checked_date_number;
    private Calendar lastYear;
    private Button checked_date_next_step;
    private DestinationBean destinationBean = new DestinationBean();
    private Context mContext;
    private TextView next_step_text;
    private TextView hint_text;
    private ScrollView customized_scrollview;
    /**
     * Built from dates on each pick; its getDaysBetween() gives the number shown in the hint.
     */
    private DateBean days;
    private LinearLayout next_step_ll;
    private View headerView;
    private View unKnownTimeLayout;
    private CheckBox timeCheck;
    private View chooseTimeLayout;
    private LinearLayout timeMenuLayout;
    /**
     * Every label but "..." ends in the one-character unit, and substring(0, length - 1) strips it
     * to get dayCount (for example "7天" gives "7"). The last entry, "...", opens the 1–30 day
     * dialog instead of selecting a value.
     */
    private String[] timeMenu = new String[]{"3天", "5天", "7天", "..."};
    /**
     * The preset item that is currently highlighted. Deselecting it and marking the new one keeps
     * a single item highlighted.
     */
    private TextView lastSelectedView;
    /**
     * The "..." item. It shows the count chosen in the dialog and goes back to "..." when another
     * item or a calendar date replaces that count.
     */
    private TextView lastItemView;
    private TextView defaultSelectedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.znm_calendar_picker);
        // Replaces the default bean, so every later read and write goes to the bean passed in by
        // enter().
        destinationBean = (DestinationBean) getIntent().getSerializableExtra("destination_bean");
        setTitle("选择出行时间 (2/3)");
        headerView = View.inflate(this, R.layout.header_choose_calendar_layout, null);
        unKnownTimeLayout = headerView.findViewById(R.id.unknown_time_layout);
        timeCheck = (CheckBox) headerView.findViewById(R.id.time_check);
        chooseTimeLayout = headerView.findViewById(R.id.choose_time_layout);
        timeMenuLayout = (LinearLayout) headerView.findViewById(R.id.time_menu_layout);

        hint_text = (TextView) findViewById(com.jalrarex.chufaba.R.id.hint_text);
        hint_text.setText("选择出行时间...");
        next_step_text = (TextView) findViewById(R.id.next_step_text);
        next_step_text.setOnClickListener(this);

        twoYearsLater = Calendar.getInstance();
        // Two years ahead. It is the upper bound passed to the picker.
        twoYearsLater.add(Calendar.YEAR, 2);

        lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);

        // Date is lenient, so day + 1 rolls over: on the 31st this gives the 1st of the next
        // month. The picker's first selectable day is therefore tomorrow.
        Date tomorrow = new Date();
        tomorrow.setDate(tomorrow.getDate() + 1);
        calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
        // headerView sits at the top of the calendar list; SelCallSelectDate then sets the range
        // again with the chosen dates.
        calendar.addHeaderView(headerView);
        calendar.init(tomorrow, twoYearsLater.getTime())
                .inMode(CalendarPickerView.SelectionMode.RANGE);

        // Kept for the enter() calls in nextStep.
        mContext = this;

        //得到选择后的时间列表
        SelCallSelectDate();

        CustomOrderActUtils.add(this);

        // setChecked fires the listener below synchronously, so any remembered count is restored
        // before the menu is shown. On first show, initTimeMenuLayout preselects the 7-day item.
        unKnownTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeCheck.setChecked(!timeCheck.isChecked());
                boolean isChecked = timeCheck.isChecked();
                if (isChecked) {
                    initTimeMenuLayout();
                    chooseTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    chooseTimeLayout.setVisibility(View.GONE);
                    // Unchecking drops the day count. The hint goes back to the placeholder only
                    // when no calendar dates are held, so a shown date range stays on screen.
                    destinationBean.dayCount = null;
                    if (destinationBean.dateBean == null || ListUtils.isEmpty(destinationBean.dateBean.getDate())) {
                        setSelectedTimeDescInfo(destinationBean.dayCount);
                    }
                }
            }
        });

        timeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The remembered item reads "..." only after a calendar pick has reset the last
                // entry, and no count can be parsed from that text, so nothing is restored then.
                if (isChecked && lastSelectedView != null && !"...".equals(lastSelectedView.getText().toString())) {
                    String text = lastSelectedView.getText().toString();
                    destinationBean.dayCount = text.substring(0, text.length() - 1);
                    resetConfirmedDate();
                    setSelectedTimeDescInfo(destinationBean.dayCount);
                }
            }
        });

    }

    private void initTimeMenuLayout() {
        // The menu is built once. Later checks reuse the same views and whatever selection they
        // kept.
        if (timeMenuLayout.getChildCount() > 0) return;

        // Selected items get white text and all others get color b2.
        ColorStateList textColorList = new ColorStateList(new int[][]
                {
                        {android.R.attr.state_selected},
                        new int[0]
                },
                new int[]
                        {
                                Color.WHITE,
                                ContextCompat.getColor(this, R.color.b2)
                        }
        );

        int itemHeight = AndroidPlatformUtil.dpToPx(36);
        // Splits the screen width less 96dp evenly across the four items.
        int itemWidth = (AndroidPlatformUtil.getDeviceScreenWidth() - AndroidPlatformUtil.dpToPx(96)) / 4;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        // index is incremented before the comparison, so it equals timeMenu.length only on the
        // last item ("...").
        int lastItemIndex = timeMenu.length;
        int index = 0;
        for (final String item : timeMenu) {
            TextView textView = new TextView(this);
            textView.setText(item);
            textView.setTextSize(14);
            textView.setTextColor(textColorList);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setGravity(Gravity.CENTER);
            // The third preset is selected by default. Building the menu therefore also sets
            // dayCount and clears any picked dates.
            if (item.equals(timeMenu[2])) {
                textView.setSelected(true);
                lastSelectedView = textView;
                destinationBean.dayCount = item.substring(0, item.length() - 1);
                resetConfirmedDate();
                setSelectedTimeDescInfo(destinationBean.dayCount);
            }
            index++;
            if (index != lastItemIndex) {
                // The preset items get a background that switches with the selected state, with a
                // 1dp stroke and 6dp corners. The last item gets no stroke.
                ViewBgUtils.setSelectorBg(
                        textView,
                        android.R.attr.state_selected,
                        GradientDrawable.RECTANGLE,
                        new int[]{
                                0,
                                ContextCompat.getColor(this, R.color.z1)
                        },
                        new int[]{
                                0x66A4AAB2,
                                0
                        },
                        AndroidPlatformUtil.dpToPx(1),
                        AndroidPlatformUtil.dpToPx(6)
                );
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking the item that is already selected skips the deselect. When the
                        // item losing selection is the "..." entry, its count text is replaced by
                        // "..." again.
                        if (lastSelectedView != null && lastSelectedView != view) {
                            lastSelectedView.setSelected(false);
                            if (lastSelectedView.equals(lastItemView)) {
                                lastSelectedView.setText("...");
                            }
                        }

                        view.setSelected(true);

                        lastSelectedView = (TextView) view;
                        // item is the loop's own label, captured by this listener, so each preset
                        // writes its own count.
                        destinationBean.dayCount = item.substring(0, item.length() - 1);
                        resetConfirmedDate();
                        setSelectedTimeDescInfo(destinationBean.dayCount);
                    }
                });
            } else {
                lastItemView = textView;
                ViewBgUtils.setSelectorBg(
                        textView,
                        android.R.attr.state_selected,
                        GradientDrawable.RECTANGLE,
                        new int[]{
                                ContextCompat.getColor(this, R.color.b7),
                                ContextCompat.getColor(this, R.color.z1)
                        },
                        new int[]{
                                0,
                                0
                        },
                        0,
                        AndroidPlatformUtil.dpToPx(6)
                );
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startChooseDayCount();
                    }
                });
            }
            timeMenuLayout.addView(textView, params);
        }
    }

    /**
     * The placeholder and inactive background are used for a null or empty count. Otherwise the
     * hint reads "已选 N 天".
     */
    private void setSelectedTimeDescInfo(String dayCount) {
        if (TextUtils.isEmpty(dayCount)) {
            hint_text.setText("选择出行时间...");
            hint_text.setTextColor(getResources().getColor(R.color.b2));
            next_step_text.setBackgroundResource(R.drawable.znm_next_step_button_none_click_bg);
        } else {
            String text = "已选 " + dayCount + " 天";
            // Index 3 is just past "已选 ", where the number starts. For "12", the text is "已选 12 天"
            // and the span covers the two digits.
            SpannableString span = SpannableStringUtils.getColorSpannable(
                    new StringBuilder(text),
                    getResources().getColor(R.color.z1),
                    3,
                    dayCount.length()
            );

            hint_text.setTextColor(getResources().getColor(R.color.b1));
            hint_text.setText(SpannableStringUtils.getStyleSpannable(span, Typeface.BOLD, 3, dayCount.length()));
            next_step_text.setBackgroundResource(R.drawable.znm_next_step_button_bg);
        }
    }

    /**
     * Called whenever a day count is chosen, so a range picked earlier is not sent along with the
     * count.
     */
    private void resetConfirmedDate() {
        if (destinationBean.dateBean != null) {
            destinationBean.dateBean = null;
        }
        // Setting the range again clears the dates picked on the calendar.
        Date tomorrow = new Date();
        tomorrow.setDate(tomorrow.getDate() + 1);
        calendar.init(tomorrow, twoYearsLater.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE);
    }

    private void startChooseDayCount() {
        final List<String> dayCountList = new ArrayList<String>();
        // Builds "1天" to "30天".
        for (int i = 0; i < 30; i++) {
            dayCountList.add((i + 1) + "天");
        }
        final SingleChooseDialog dialog = new SingleChooseDialog(this, null, dayCountList.toArray(new String[dayCountList.size()]));
        dialog.show();

        dialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCurrentIndex() is used as the count itself and index - 1 as the list
                // position, so the code treats it as 1-based: index 12 gives dayCount "12" and
                // list entry "12天".
                destinationBean.dayCount = dialog.getCurrentIndex() + "";
                // When the highlighted item already shows the chosen label, the menu is left as it
                // is. Otherwise the highlight moves to the "..." item, which now shows the count.
                if (lastSelectedView != null && !lastSelectedView.getText().toString().equals(dayCountList.get(dialog.getCurrentIndex() - 1))) {
                    lastSelectedView.setSelected(false);
                    lastItemView.setText(destinationBean.dayCount + "天");
                    lastItemView.setSelected(true);
                    lastSelectedView = lastItemView;
                }
                resetConfirmedDate();
                setSelectedTimeDescInfo(destinationBean.dayCount);
            }
        });
    }

    // 得到选择后的时间列表
    public void SelCallSelectDate() {
        Date tomorrow = new Date();

        tomorrow.setDate(tomorrow.getDate() + 1);

        // dates is empty on the call from onCreate, so only the else branch runs there. With dates
        // held, only the first and last are passed to the picker as the range ends.
        if (dates.size() > 0) {
            Calendar c = Calendar.getInstance();
            ArrayList<Date> dateBetweenList = new ArrayList<Date>();
            c.setTime(dates.get(0));
            dateBetweenList.add(c.getTime());
            c.setTime(dates.get(dates.size() - 1));
            dateBetweenList.add(c.getTime());

            calendar.init(tomorrow, twoYearsLater.getTime())
                    .inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(dateBetweenList);
        } else {
            calendar.init(tomorrow, twoYearsLater.getTime())
                    .inMode(CalendarPickerView.SelectionMode.RANGE);
        }

        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

            @Override
            public void onDateSelected(Date date) {
                // Before a range is complete the picker holds one date, so only the tapped date is
                // kept. Once two are tapped, the picker's full list is taken.
                dates.clear();
                if (calendar.getSelectedDates().size() > 1) {
                    dates = calendar.getSelectedDates();
                } else {
                    dates.add(date);
                }
                // Always true at this point, since either branch above leaves at least one date.
                if (dates.size() > 0) {
                    days = new DateBean(dates);
                    setSelectedTimeDescInfo("" + days.getDaysBetween());
                    destinationBean.dateBean = days;
                    // A calendar pick cancels day-count mode. The preset highlight is removed,
                    // "..." is restored, and the box is unchecked (its listener does nothing for
                    // false). Then the menu is hidden and dayCount cleared.
                    if (lastSelectedView != null) {
                        lastSelectedView.setSelected(false);
                        if (lastSelectedView.equals(lastItemView)) {
                            lastSelectedView.setText("...");
                        }
                    }
                    timeCheck.setChecked(false);
                    chooseTimeLayout.setVisibility(View.GONE);
                    destinationBean.dayCount = null;
                }

            }

            @Override
            public void onDateUnselected(Date date) {

            }
        });
    }

    private void updateBottom() {
        String checkedTime = "已选 " + days.getDaysBetween() + " 天";
        SpannableString str = SpannableStringUtils.getColorSpannable(
                new StringBuilder(checkedTime),
                getResources().getColor(R.color.z1),
                3,
                ("" + days.getDaysBetween()).length()
        );
        // checked_date_number and checked_date_next_step are assigned nowhere in onCreate.
        checked_date_number.setTextColor(getResources().getColor(R.color.b1));
        checked_date_number.setText(SpannableStringUtils.getTextSizeSpannable(
                str,
                DisplayUtil.dpToPx(20.0F),
                3,
                ("" + days.getDaysBetween()).length())
        );

        checked_date_next_step.setBackgroundResource(R.drawable.znm_next_step_button_bg);
        destinationBean.dateBean = this.days;
    }

    @Override
    public void onClick(View view) {
        // next_step_text is the only view registered with this listener.
        switch (view.getId()) {
            case R.id.next_step_text:
                nextStep();
                break;
        }
    }

    private void nextStep() {
        // The click runs even when the button shows the inactive background. This check is what
        // stops it when neither a day count nor a non-empty date list is held.
        if (!(destinationBean.dayCount != null || (destinationBean.dateBean != null && destinationBean.dateBean.getDate().size() > 0))) {
            ToastUtils.showMessage("请选择出行时间");
            return;
        }

        // Sources are tried in this order: routeInfoBean, then summary, then designerBean, and
        // last the customize type already on the bean.
        if (destinationBean.routeInfoBean != null) {

            if (!TextUtils.isEmpty(destinationBean.routeInfoBean.designer_id)) {
                destinationBean.designer_id = destinationBean.routeInfoBean.designer_id;
            }

            destinationBean.setCustomizeType(destinationBean.CUSTOMNIZE_ROUTE);
            // custom_route_type is read as bit flags. Bit 4 is tested before bit 2, so a value
            // with both set (such as 6) takes the brand branch. Within each branch,
            // getRouteCustomType picks between the free-walker package screen, the pack-bus title
            // screen, and the mode screen.
            int customRouteType = ConvertUtils.stringToInt(destinationBean.routeInfoBean.custom_route_type);
            int customType = destinationBean.getRouteCustomType(customRouteType);
            if ((customRouteType & 4) != 0) {
                if (customType == destinationBean.ROUTE_CUSTOM_TYPE_FREE) {
                    destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_BRAND);
                    destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_FREE_WALKER);
                    ChoosePackageActivity.Companion.enter(this, destinationBean);
                } else if (customType == destinationBean.ROUTE_CUSTOM_TYPE_GROUP) {
                    destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_BRAND);
                    destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_PACK_BUS);
                    SelectCustomizeTitleActivity.Companion.enter(mContext, destinationBean);
                } else {
                    destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_NORMAL);
                    SelectCustomizeModeActivity.Companion.enter(mContext, destinationBean);
                }
            } else if ((customRouteType & 2) != 0) {
                if (customType == destinationBean.ROUTE_CUSTOM_TYPE_FREE) {
                    destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_DESIGNER);
                    destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_FREE_WALKER);
                    ChoosePackageActivity.Companion.enter(mContext, destinationBean);
                } else if (customType == destinationBean.ROUTE_CUSTOM_TYPE_GROUP) {
                    destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_DESIGNER);
                    destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_PACK_BUS);
                    SelectCustomizeTitleActivity.Companion.enter(mContext, destinationBean);
                } else {
                    destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_NORMAL);
                    SelectCustomizeModeActivity.Companion.enter(mContext, destinationBean);
                }
            } else {
                destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_NORMAL);
                if (customType == destinationBean.ROUTE_CUSTOM_TYPE_FREE) {
                    destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_FREE_WALKER);
                    ChoosePackageActivity.Companion.enter(mContext, destinationBean);
                } else if (customType == destinationBean.ROUTE_CUSTOM_TYPE_GROUP) {
                    destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_PACK_BUS);
                    SelectCustomizeTitleActivity.Companion.enter(mContext, destinationBean);
                } else {
                    SelectCustomizeModeActivity.Companion.enter(mContext, destinationBean);
                }
            }

        } else if (destinationBean.summary != null) {
            destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_BRAND);
            // service_type "1" means free walker and "2" means pack bus. Any other value goes to
            // the mode chooser.
            if ("1".equals(destinationBean.summary.service_type)) {
                destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_FREE_WALKER);
                ChoosePackageActivity.Companion.enter(mContext, destinationBean);
            } else if ("2".equals(destinationBean.summary.service_type)) {
                destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_PACK_BUS);
                SelectCustomizeTitleActivity.Companion.enter(mContext, destinationBean);
            } else {
                SelectCustomizeModeActivity.Companion.enter(mContext, destinationBean);
            }
        } else if (destinationBean.designerBean != null) {
            destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_DESIGNER);
            if ("1".equals(destinationBean.designerBean.service_type)) {
                destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_FREE_WALKER);
                ChoosePackageActivity.Companion.enter(mContext, destinationBean);
            } else if ("2".equals(destinationBean.designerBean.service_type)) {
                destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_PACK_BUS);
                SelectCustomizeTitleActivity.Companion.enter(mContext, destinationBean);
            } else {
                SelectCustomizeModeActivity.Companion.enter(mContext, destinationBean);
            }
        } else {
            // With no source data, only a bean already marked as brand goes to the pack-bus flow.
            // Any other bean is reset to normal and sent to package selection.
            if (destinationBean.getCustomizeType() == destinationBean.CUSTOMIZE_BRAND) {
                destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_PACK_BUS);
                SelectCustomizeTitleActivity.Companion.enter(mContext, destinationBean);
            } else {
                destinationBean.setCustomizeType(destinationBean.CUSTOMIZE_NORMAL);
                ChoosePackageActivity.Companion.enter(mContext, destinationBean);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Undoes the CustomOrderActUtils.add(this) call made in onCreate.
        CustomOrderActUtils.remove(this);
        super.onDestroy();
    }

    public static void enter(Context context, DestinationBean destinationBean) {
        Intent intent = new Intent(context, CalendarActivity.class);
        intent.putExtra("destination_bean", destinationBean);
        context.startActivity(intent);
    }

    /**
     * onCreate reads only destination_bean, not the designerInfo extra.
     */
    public static void enter(Context context, DestinationBean destinationBean, DesignerInfo.DesignerDetailInfo info) {
        Intent intent = new Intent(context, CalendarActivity.class);
        intent.putExtra("destination_bean", destinationBean);
        intent.putExtra("designerInfo", info);
        context.startActivity(intent);
    }
}
