/*
 * Edits an existing trip plan: its name, day count, start date, destinations, cover photo and
 * whether its notes are public. The plan arrives as a parcelable extra and is rendered into the
 * form by bindPlan; pickers, the destination screen and the photo picker write back into those
 * views. hasChanges compares the views with the plan fields to decide whether save or back needs
 * to do anything. savePlan copies the views into the plan, persists it through PlanService, and
 * finishes with the plan as the result. A shrinking day count first deletes the dropped days'
 * locations, both from mPlanCache and from the database.
 */
package com.jalrarex.chufaba.moudles.plan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.SlidingCheckbox;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.util.DatePicker;
import com.jalrarex.chufaba.common.view.util.DayNumPicker;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.DestinationVO;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The form views are the working copy while editing; plan keeps the loaded values until savePlan
 * writes the views back into it.
 */
public class PlanEdittingActivity extends BaseActivity {
    private static final String TAG = PlanEdittingActivity.class.getSimpleName();

    private static final int REQUEST_DESTINATION = 1;
    private static final int REQUEST_PICK_PHOTO = 2;

    private Plan plan;

    public static final String PLAN_ENTITY_KEY = PlanEdittingActivity.class.getName() + ".plan_entity";
    public static final String DELETE_PLAN_KEY = PlanEdittingActivity.class.getName() + ".delete_plan";
    public static final String DELETE_PLAN_MODE_KEY = PlanEdittingActivity.class.getName() + ".delete_plan_mode";

    private EditText nameEdit;
    private TextView dayNumView;
    private TextView dateView;
    private TextView destinationView;
    private RelativeLayout destinationLayout;
    private SlidingCheckbox notePublicCheckbox;

    private Button saveButton;

    private DayNumPicker dayNumPicker;
    private DatePicker datePicker;

    private CommonDialog2 discardDialog = null;
    private CommonDialog2 deleteDialog = null;

    /**
     * Joins the shown date and its weekday name, and is later used to split the date back out of
     * dateView's text.
     */
    private final String COMMA_SEPARATOR = "，";
    /**
     * Placed between destination names in the destination label, and the trailing one is trimmed
     * off.
     */
    private final String NAME_SEPARATOR = "、";

    /**
     * The same list object is cleared and refilled, never replaced, and is passed to
     * PlanAddActivity as the pre-checked destinations.
     */
    private final ArrayList<PlanDestination> planDestinations = new ArrayList<PlanDestination>();

    /**
     * Set once a cover copy is under way, so onBackPressed ignores back until the copy callback
     * finishes the activity.
     */
    private boolean saving = false;

    private PlanService planService = new PlanService();

    /**
     * Decides whether the delete menu is inflated; it comes from DELETE_PLAN_MODE_KEY and defaults
     * to true.
     */
    private boolean showMenu = true;

    /**
     * The plan must be read before initViews, because initViews calls showCover(null), which reads
     * plan.cover_name and plan.id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDarkActionBar();
        setTitle(R.string.plan_editting_actionbar_title);
        setContentView(R.layout.plan_activity_editting);

        // The intent extra wins; the saved bundle is only consulted when the intent carries no
        // plan.
        plan = getIntent().getParcelableExtra(PLAN_ENTITY_KEY);
        showMenu = getIntent().getBooleanExtra(DELETE_PLAN_MODE_KEY, true);

        // On recreation the plan is restored from onSaveInstanceState and mPlanCache is
        // re-initialised with it.
        if (plan == null && savedInstanceState != null) {
            plan = savedInstanceState.getParcelable(PLAN_ENTITY_KEY);
            ChufabaApplication.mPlanCache.init(plan);
        }

        // A saved menu flag overrides the intent's value, so the delete menu stays as it was
        // before recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(DELETE_PLAN_MODE_KEY)) {
            showMenu = savedInstanceState.getBoolean(DELETE_PLAN_MODE_KEY, true);
        }

        initViews();

        bindPlan();
    }

    private void initViews() {
        destinationView = (TextView) findViewById(R.id.plan_activity_setting_destination);
        destinationLayout = (RelativeLayout) findViewById(R.id.plan_activity_setting_destination_layout);
        destinationLayout.setOnClickListener(clickListener);

        nameEdit = (EditText) findViewById(R.id.plan_activity_setting_name);
        nameEdit.setOnFocusChangeListener(focusListener);

        dayNumView = (TextView) findViewById(R.id.plan_activity_setting_day_num);
        dateView = (TextView) findViewById(R.id.plan_activity_setting_date);
        notePublicCheckbox = (SlidingCheckbox) findViewById(R.id.plan_activity_setting_note_public_cb);

        dayNumPicker = new DayNumPicker(this);
        dayNumPicker.setOnConfirmListener(dayNumSelectListener);

        datePicker = new DatePicker(this);
        datePicker.setMinDate("1970/01/01");
        datePicker.setOnConfirmListener(dateSelectListener);

        dayNumView.setOnClickListener(clickListener);
        dateView.setOnClickListener(clickListener);

        saveButton = (Button) findViewById(R.id.plan_editting_activity_save);
        saveButton.setOnClickListener(clickListener);

        coverView = (BaseSimpleDraweeView) findViewById(R.id.plan_editting_activity_cover);
        coverView.getViewTreeObserver().addOnGlobalLayoutListener(coverLayoutListener);
        coverView.setOnClickListener(clickListener);

        showCover(null);
    }

    /**
     * Each time the screen resumes, the plan for mPlanID is reloaded from PlanService and rebound
     * when it exists. This overwrites any unsaved values in the form with the stored plan.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PlanService planService2 = new PlanService();
        if (planService2.getPlan(mPlanID) != null) {
            plan = new PlanService().getPlan(mPlanID);
            bindPlan();
        }
    }

    /**
     * Does nothing while plan is null. Otherwise it reloads the destinations from the database and
     * copies every plan field into its view and into the two pickers.
     */
    private void bindPlan() {
        if (plan != null) {
            loadDestinations();
            destinationView.setText(destinationNames());
            if (!StringUtils2.isBlank(plan.title)) {
                nameEdit.setText(plan.title);
            }
            dayNumView.setText(String.valueOf(plan.duration));

            // The date is shown only when it parses as yyyy/MM/dd; a blank or unparseable date
            // shows the default prompt in gray, and hasChanges and savePlan treat that prompt as
            // meaning no date.
            Date date;
            if (!StringUtils2.isBlank(plan.departure_date)
                    && (date = CommonUtils.parseDate(plan.departure_date, "yyyy/MM/dd")) != null) {
                dateView.setText(plan.departure_date + COMMA_SEPARATOR + CommonUtils.getWeekdayName(date));
                dateView.setTextColor(getResources().getColor(R.color.common_black));
            } else {
                dateView.setText(R.string.plan_setting_start_date_default);
                dateView.setTextColor(getResources().getColor(R.color.common_dark_gray));
            }

            // Any non-zero is_notes_public counts as public.
            if (plan.is_notes_public == 0) {
                notePublicCheckbox.setChecked(false);
            } else {
                notePublicCheckbox.setChecked(true);
            }

            dayNumPicker.setDayNum(plan.duration);
            datePicker.setDate(plan.departure_date);
        }
    }

    /**
     * Returns true even when nothing is inflated, so the action bar still shows an empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showMenu) {
            getMenuInflater().inflate(R.menu.plan_editting_menu, menu);
        }
        return true;
    }

    /**
     * The home button goes through onBackPressed, so it gets the same unsaved-changes check as the
     * back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.plan_editting_menu_detele_plan:
                showDeleteDialog();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    /**
     * The dialog is built once and reused. Dismissing it before showing makes a repeated tap
     * re-show it instead of stacking a second window.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new CommonDialog2(this);
            deleteDialog.setShowTitle(false);
            deleteDialog.setMessage("确定删除此行程？");
            deleteDialog.setConfirmListener(deleteConfirmListener);
        }
        if (deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        deleteDialog.show();
    }

    /**
     * The plan and the menu flag are saved so onCreate can restore them when the intent has no
     * plan.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(PLAN_ENTITY_KEY, plan);
        outState.putBoolean(DELETE_PLAN_MODE_KEY, showMenu);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces planDestinations with the PlanDestination rows whose plan_id matches plan.id; a
     * null query result leaves the list empty.
     */
    private void loadDestinations() {
        planDestinations.clear();
        DbHelper<PlanDestination> dbHelper = new DbHelper<PlanDestination>();
        List<PlanDestination> destinations = dbHelper.queryForAll(PlanDestination.class, "plan_id", plan.id);
        if (destinations != null) {
            planDestinations.addAll(destinations);
        }
    }

    /**
     * Builds the label by appending each name plus NAME_SEPARATOR and then dropping the last
     * character. For names A and B this gives "A、B", and an empty list gives "".
     */
    private String destinationNames() {
        StringBuilder sBuilder = new StringBuilder();
        for (PlanDestination destination : planDestinations) {
            sBuilder.append(destination.name).append(NAME_SEPARATOR);
        }
        if (sBuilder.length() > 0) {
            sBuilder.deleteCharAt(sBuilder.length() - 1);
        }
        return sBuilder.toString();
    }

    /**
     * Works like destinationNames but reads the DestinationVO list returned by PlanAddActivity, so
     * it must only run after selectedDestinations is set.
     */
    private String selectedDestinationNames() {
        StringBuilder sBuilder = new StringBuilder();
        for (DestinationVO destination : selectedDestinations) {
            sBuilder.append(destination.name).append(NAME_SEPARATOR);
        }
        if (sBuilder.length() > 0) {
            sBuilder.deleteCharAt(sBuilder.length() - 1);
        }
        return sBuilder.toString();
    }

    /**
     * Returns true only when hasChanges finds nothing. Otherwise it shows the discard dialog,
     * built once, whose confirm calls finish, and returns false so the caller does not leave.
     */
    private boolean canLeave() {
        boolean leave = false;
        if (hasChanges()) {
            if (discardDialog == null) {
                discardDialog = new CommonDialog2(this);
                discardDialog.setShowTitle(false);
                discardDialog.setMessage("操作尚未保存，确定放弃？");
                discardDialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object object) {
                        finish();
                    }
                });
            }
            discardDialog.show();
        } else {
            leave = true;
        }
        return leave;
    }


    /**
     * Stays null until PlanAddActivity returns a result. A non-null list means the user picked
     * destinations, and both hasChanges and savePlan rely on that.
     */
    private ArrayList<DestinationVO> selectedDestinations;

    /**
     * Runs after the first layout, when the cover's width is known.
     */
    private ViewTreeObserver.OnGlobalLayoutListener coverLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first so the height change below does not trigger it
            // again; the method name differs before API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                coverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                coverView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // keep the cover at a 5:4 aspect ratio
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            // For example, a width of 500 gives a height of 500 * 4 / 5 = 400. Widths of 0 or
            // match_parent (negative) are left alone.
            if (params != null && params.width > 0) {
                params.height = params.width * 4 / 5;
                coverView.setLayoutParams(params);
            }
        }
    };

    /**
     * Deletes the plan through PlanService and returns RESULT_OK with DELETE_PLAN_KEY set to true,
     * so the caller can tell a deletion from a save.
     */
    private CommonDialog2.OnDialogButtonClickListener deleteConfirmListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object object) {
            new PlanService().delete(plan);
            Intent intent = new Intent();
            intent.putExtra(DELETE_PLAN_KEY, true);
            PlanEdittingActivity.this.setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Focus only comes into this through the name field. When it gains focus, the three tap-only
     * fields lose their focused background, so only one field looks active at a time.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                destinationLayout.setBackgroundResource(R.drawable.text_field_unfocused);
                dayNumView.setBackgroundResource(R.drawable.text_field_unfocused);
                dateView.setBackgroundResource(R.drawable.text_field_unfocused);
            }
        }
    };

    /**
     * Each field handler takes focus from the name field, highlights its own field and
     * un-highlights the others, then opens that field's editor.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            LogUtils.debug(TAG, "onClick");

            switch (view.getId()) {
                case R.id.plan_activity_setting_destination_layout:
                    // Hides the soft keyboard before leaving for the destination screen.
                    nameEdit.clearFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
                            hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                    destinationLayout.setBackgroundResource(R.drawable.text_field_focused);

                    dayNumView.setBackgroundResource(R.drawable.text_field_unfocused);
                    dateView.setBackgroundResource(R.drawable.text_field_unfocused);

                    // The result comes back in onActivityResult under the same
                    // "plan_add_checked_list" key.
                    Intent intent = new Intent(PlanEdittingActivity.this, PlanAddActivity.class);
                    intent.putParcelableArrayListExtra("plan_add_checked_list", planDestinations);
                    startActivityForResult(intent, REQUEST_DESTINATION);
                    break;
                case R.id.plan_editting_activity_cover:
                    pickCover();
                    break;
                case R.id.plan_activity_setting_day_num:
                    nameEdit.clearFocus();
                    String dayNum;
                    int numDays = -1;
                    dayNumView.setBackgroundResource(R.drawable.text_field_focused);
                    dateView.setBackgroundResource(R.drawable.text_field_unfocused);
                    destinationLayout.setBackgroundResource(R.drawable.text_field_unfocused);
                    // The picker is only filled when it is not already showing, so a second tap
                    // does not reset a value the user is choosing.
                    if (!dayNumPicker.isShowing()) {
                        dayNumPicker.show();

                        // Seeds the picker from the shown day count; anything not above zero falls
                        // back to 1.
                        if (dayNumView.getText() != null) {
                            dayNum = dayNumView.getText().toString();
                            numDays = Integer.parseInt(dayNum);
                        }
                        if (numDays > 0) {
                            dayNumPicker.setDayNum(numDays);
                        } else {
                            dayNumPicker.setDayNum(1);
                        }
                    }
                    break;
                case R.id.plan_activity_setting_date:
                    nameEdit.clearFocus();
                    dateView.setBackgroundResource(R.drawable.text_field_focused);
                    dayNumView.setBackgroundResource(R.drawable.text_field_unfocused);
                    destinationLayout.setBackgroundResource(R.drawable.text_field_unfocused);
                    if (!datePicker.isShowing()) {
                        datePicker.show();
                    }
                    break;
                case R.id.plan_editting_activity_save:
                    LogUtils.debug(TAG, "onClick | save clicked");
                    // Destinations are only checked once the user has picked some. If the user
                    // never opened the destination screen, the list is null and this check passes.
                    if (selectedDestinations != null && selectedDestinations.size() < 1) {
                        ToastUtils.showMessage("目的地不能为空！");
                        return;
                    }
                    // A blank name blocks saving even if nothing else changed.
                    if (StringUtils2.isBlank(nameEdit.getText().toString())) {
                        ToastUtils.showMessage("计划名称不能为空！");
                        return;
                    }

                    // Without changes the activity just finishes, without setting a result.
                    if (!hasChanges()) {
                        LogUtils.debug(TAG, "onClick | no change");
                        finish();
                        return;
                    }

                    // newDays is final so the confirm callback below can use it.
                    final int newDays = Integer.valueOf(dayNumView.getText().toString());
                    // Shrinking needs confirmation, because the last days' items are deleted. For
                    // example, with 5 days cut to 3, the message reports 2 days and indices 3 and
                    // 4 are removed.
                    if (plan.duration > newDays) {
                        CommonDialog2 dialog = new CommonDialog2(PlanEdittingActivity.this);
                        dialog.setShowTitle(false);
                        dialog.setMessage("旅行天数少于当前行程，最后" + (plan.duration - newDays) + "天行程将被删除");
                        dialog.setConfirmText("确定删除");
                        dialog.setConfirmTextColor(getResources().getColor(R.color.common_red));
                        dialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                            @Override
                            public void onClick(Object arg) {

                                // Drops the removed day indices from the cached location map
                                // before deleting their Location rows; savePlan runs only after
                                // both.
                                if (ChufabaApplication.mPlanCache.getLocationMap() != null) {
                                    for (int i = newDays; i < plan.duration; i++) {
                                        ChufabaApplication.mPlanCache.getLocationMap().remove(i);
                                    }
                                }

                                for (int i = newDays; i < plan.duration; i++) {
                                    removeDayLocations(i);
                                }
                                savePlan();
                            }
                        });

                        dialog.show();
                    } else {
                        // Growing or keeping the day count adds an empty item list for each new
                        // index. For example, 3 to 5 days adds keys 3 and 4, so the cache has an
                        // entry for every day.
                        if (ChufabaApplication.mPlanCache.getLocationMap() != null) {
                            for (int i = plan.duration; i < newDays; i++) {
                                ChufabaApplication.mPlanCache.getLocationMap().put(i, new ArrayList<IPlanDetailItem>());
                            }
                        }
                        savePlan();
                    }
                    break;
            }
        }
    };

    /**
     * Used only when a new cover was picked. It runs after ImageUtils copies the picked file under
     * plan.cover_name.
     */
    private FileUtils.FileOperationListener coverUploadListener = new FileUtils.FileOperationListener() {
        @Override
        public void onFileCopied(String src, String dst) {
            // Queues the cover file for syncing, under the new name savePlan generated.
            SyncTaskManager.getInstance().addTask(0, null,
                    plan.cover_name);

            // The copy callback may arrive off the main thread, so setting the result and
            // finishing is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("plan_entity", plan);
                    PlanEdittingActivity.this.setResult(RESULT_OK, intent);

                    finish();
                }
            });
        }

        // Intentionally empty; only copying is used here.
        @Override
        public void onFileMoved(String src, String dst) {

        }
    };

    /**
     * Set from the newPhoto flag of the picked cover and passed on to the image copy in savePlan.
     */
    private boolean coverScaled;

    /**
     * Copies the confirmed day count into dayNumView; the plan itself is not touched until
     * savePlan.
     */
    private View.OnClickListener dayNumSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dayNumView.setText(String.valueOf(dayNumPicker.getDayNum()));
        }
    };

    /**
     * The picker's date is treated as yyyy-MM-dd and shown as date, separator, weekday name.
     * savePlan and hasChanges later split off the part before the separator.
     */
    private View.OnClickListener dateSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String date = String.valueOf(datePicker.getSelectedDate());
            Date tempDate = CommonUtils.parseDate(date, "yyyy-MM-dd");
            dateView.setText(date + COMMA_SEPARATOR + CommonUtils.getWeekdayName(tempDate));
            dateView.setTextColor(getResources().getColor(R.color.common_black));
        }
    };

    /**
     * The picked path comes back through onActivityResult with REQUEST_PICK_PHOTO.
     */
    private void pickCover() {
        Intent intent = new Intent(this, PhotoPickActivity.class);
        intent.putExtra(PhotoPickActivity.maxNumber, 0);
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    /**
     * Back is ignored while a cover copy is saving, and otherwise only proceeds when canLeave
     * finds no unsaved changes.
     */
    @Override
    public void onBackPressed() {
        if (!saving && canLeave()) {
            super.onBackPressed();
        }
    }

    /**
     * Copies the form into plan. The day count is parsed from dayNumView's text, and the date is
     * taken from the part of dateView's text before the separator.
     */
    private void savePlan() {
        plan.title = nameEdit.getText().toString();
        plan.duration = Integer
                .valueOf(dayNumView.getText().toString());
        // When the default prompt is shown, the departure date is cleared to an empty string.
        if (this.getString(R.string.plan_setting_start_date_default).equals(dateView.getText())) {
            plan.departure_date = "";
        } else {
            // Picker dates (yyyy-MM-dd) are converted to the stored yyyy/MM/dd form. A date loaded
            // by bindPlan is already slash-formatted; when the reformat fails for it, the raw text
            // is kept.
            String date = dateView.getText().toString().split(COMMA_SEPARATOR)[0];
            if (!StringUtils2.isBlank(date)) {
                String reformatted = CommonUtils.reformatDate(date, "yyyy-MM-dd", "yyyy/MM/dd");
                if (!StringUtils2.isBlank(reformatted)) {
                    date = reformatted;
                }
            }
            plan.departure_date = date;
        }

        // A checked box stores 1 and an unchecked box stores 0.
        plan.is_notes_public = notePublicCheckbox.isChecked() ? 1 : 0;

        // Stays null when no destinations were picked, and that null is what goes to
        // planService.update.
        List<PlanDestination> destinations = null;
        if (selectedDestinations != null) {
            destinations = new ArrayList<PlanDestination>();
            for (DestinationVO vo : selectedDestinations) {
                PlanDestination d = new PlanDestination();
                d.name = vo.name;
                d.destinations = vo.destinations;
                destinations.add(d);
            }
        }

        // With a new cover, the update runs first, then the cover is copied asynchronously and
        // coverUploadListener finishes the activity. Without a cover, the activity finishes
        // immediately.
        if (coverPath != null) {
            plan.cover_name = "usercover_" + FileUtils.newImageFileName(coverPath);
            planService.update(plan, destinations, true);
            // Blocks back navigation until the copy callback finishes the activity.
            saving = true;
            showLoadingBar();
            ImageUtils.UserImage.copyAsUserImageAsync(coverPath, plan.cover_name, coverScaled, coverUploadListener);
        } else {
            // Returns the updated plan to the caller under the "plan_entity" key.
            planService.update(plan, destinations, true);
            Intent intent = new Intent();
            intent.putExtra("plan_entity", plan);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Deletes the Location rows whose whichday equals the given day index and whose plan_id is
     * this plan's.
     */
    private void removeDayLocations(int location) {
        DbHelper<Location> dbHelper = new DbHelper<Location>();
        dbHelper.removeAll(Location.class, "whichday", location, "plan_id", plan.id);
    }

    /**
     * A change is found if a cover was picked, the public flag differs, destinations were picked,
     * or the name differs from a non-blank stored title. A name typed when the stored title is
     * blank does not count on its own. If none of those hold, the day count and then the date are
     * compared.
     */
    private boolean hasChanges() {
        if (coverPath == null
                && (notePublicCheckbox.isChecked() ? 1 : 0) == plan.is_notes_public
                && selectedDestinations == null
                && (StringUtils2.isBlank(plan.title) || plan.title.equals(nameEdit
                .getText().toString())
        )) {
            // A different day count also sets mPlanCache.dayChanged, so calling this method has a
            // side effect on the cache.
            if (dayNumView.getText() != null
                    && !String.valueOf(plan.duration).equals(
                    dayNumView.getText().toString())) {
                if (ChufabaApplication.mPlanCache != null) {
                    ChufabaApplication.mPlanCache.dayChanged = true;
                }
                return true;
            }

            // The date only counts as changed when a real date is shown and, once normalised to
            // yyyy/MM/dd, differs from plan.departure_date.
            CharSequence input = dateView.getText();
            if (!getResources().getString(
                    R.string.plan_setting_start_date_default)
                    .equals(input)) {
                String date = input.toString().split(COMMA_SEPARATOR)[0];
                if (!StringUtils2.isBlank(date)) {
                    // fall back to the shown text when it can't be reformatted
                    String reformatted = CommonUtils.reformatDate(date, "yyyy-MM-dd", "yyyy/MM/dd");
                    if (!StringUtils2.isBlank(reformatted)) {
                        date = reformatted;
                    }
                }

                if (!StringUtils2.isBlank(date) && !date.equals(plan.departure_date)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only RESULT_OK with non-null data is handled; other results leave the form unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null && requestCode == REQUEST_DESTINATION) {
                // From here on selectedDestinations is non-null, so hasChanges reports a change
                // and savePlan passes the rebuilt list.
                selectedDestinations = data.getParcelableArrayListExtra("plan_add_checked_list");

                // Rebuilds planDestinations from the returned VOs and persists them right away
                // through PlanService, before the user presses save.
                planDestinations.clear();
                for (DestinationVO vo : selectedDestinations) {
                    PlanDestination pd = new PlanDestination();
                    pd.name = vo.name;
                    pd.destinations = vo.destinations;
                    planDestinations.add(pd);
                }
                new PlanService().update(plan, planDestinations, true);
                destinationView.setText(selectedDestinationNames());
            } else if (data != null && requestCode == REQUEST_PICK_PHOTO) {
                // Only the first picked path is used; an empty or missing list leaves the cover
                // alone.
                List<String> paths = data.getStringArrayListExtra(PhotoPickActivity.pickedFiles);
                boolean newPhoto = data.getBooleanExtra(PhotoPickActivity.resultNewPhoto, false);
                if (!CommonUtils.isCollectionEmpty(paths)) {
                    loadCover(paths.get(0), newPhoto);
                }
            }
        }
    }

    /**
     * coverPath and coverScaled are set only when the image decodes, so a failed decode leaves the
     * previous cover and save state untouched.
     */
    private void loadCover(String path, boolean newPhoto) {
        if (path == null) return;
        Bitmap bitmap;
        // New camera photos are decoded with rotation handling at 560; gallery images use a plain
        // decode.
        if (newPhoto) {
            bitmap = ImageUtils.decodeBitmapWithRotation(path, 560);
        } else {
            bitmap = ImageUtils.decodeBitmap(path);
        }
        if (bitmap != null) {
            showCover(bitmap);
            coverPath = path;
            coverScaled = newPhoto;
        }
    }

    /**
     * Null until a cover decodes. A non-null value counts as a change and makes savePlan copy the
     * file.
     */
    private String coverPath;

    private BaseSimpleDraweeView coverView;

    /**
     * With null it shows the stored cover by name, falling back to a resource chosen by plan.id
     * when loading fails.
     */
    private void showCover(Bitmap bitmap) {
        if (bitmap == null) {
            ImageUtils.displayImage(plan.cover_name, coverView, new ImageUtils.LoadCallback() {
                @Override
                public void onSuccess(Object object, Bitmap bitmap) {

                }

                @Override
                public void onFail(Object object) {
                    // The failure callback may not be on the UI thread, so the fallback image is
                    // set through runOnUiThread.
                    PlanEdittingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageUtils.displayResImage(ImageUtils.UserImage.getCoverResource(plan.id), coverView);
                        }
                    });
                }
            }, null);
        } else {
            // The previous BitmapDrawable bitmap is kept so it can be recycled.
            Drawable old = coverView.getDrawable();
            Bitmap oldBitmap = null;
            if (old instanceof BitmapDrawable) {
                oldBitmap = ((BitmapDrawable) old).getBitmap();
            }
            // The new bitmap is set before the old one is recycled, so the view never draws a
            // recycled bitmap.
            coverView.setImageBitmap(bitmap);
            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
        }
    }

}
