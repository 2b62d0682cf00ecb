/*
 * Lets a user edit a trip journal built on a plan. The screen has a cover photo, an intro header
 * with departure date, intensity, spending, companions and labels, a day-by-day list of visited
 * places with their reviews, and a closing summary. onCreate reads the plan and builds the views;
 * loadData then fetches the journal and stored reviews and builds the flat row list on a worker
 * thread, handing it back through JournalEditHandler. Taps open other screens with
 * startActivityForResult under distinct request codes, and onActivityResult applies each returned
 * edit to the rows, the journal or the plan. Header row texts double as state: collectPlanFields
 * reads them back into the plan, which savePlan and finish write to storage.
 */
package com.jalrarex.chufaba.moudles.journal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.poicomment.PoiCommentPublishView;
import com.jalrarex.chufaba.common.view.util.DatePicker;
import com.jalrarex.chufaba.common.view.util.TravelTypePickerDialog;
import com.jalrarex.chufaba.model.Daily;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.service.DailyService;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.dialog.JournalLabelDialogActivity;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.journal.adapter.JournalEditAdapter;
import com.jalrarex.chufaba.moudles.journal.view.JournalEditFrameLayout;
import com.jalrarex.chufaba.moudles.plan.PlanEdittingActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JournalEditActivity extends BaseActivity {

    public static final String SHOW_IMAGE_KEY = JournalEditActivity.class.getSimpleName() + "_show_image";

    /**
     * Preference key holding the short plan ids whose reward banner was dismissed, joined by "&".
     * isImageShown reads it and IntroAnimatorListener appends to it.
     */
    public static final String SHOW_IMAGE_UUID_KEY = JournalEditActivity.class.getSimpleName() + "_show_image_uuid";

    /**
     * Boolean intent extra. When true, the options menu is not inflated, so the preview action is
     * absent and onOptionsItemSelected passes the preview id to the superclass.
     */
    public static final String DISABLE_PREVIEW_KEY = JournalEditActivity.class.getName() + "_disable_preview";

    /**
     * The text is derived from JournalDetailActivity's class name, so both screens agree on it.
     * Here it is read as an incoming extra, stored in saved state, and checked in the preview
     * result to decide whether this screen must finish.
     */
    public static final String JOURNAL_CHANGED_FINISH_KEY = JournalDetailActivity.class.getName() + "_journal_published_changed_need_finish";

    private final String className = JournalEditActivity.class.getSimpleName();

    private RelativeLayout labelLayout;

    private ListView listView;

    private TextView degreeText;

    private TextView degreeInfoText;

    private TextView spendingText;

    private TextView labelText;

    private TextView timeText;

    private TextView commonText;

    /**
     * Flat row model shown by the adapter: each day's Daily section row, followed by one
     * JournalItemVO per place of that day. Indexes into this list are sent to other screens and
     * come back in their results, so the list must not be reordered while those screens are open.
     */
    private List<ListItem> mItems = new ArrayList<ListItem>();

    /**
     * Reviews keyed by location uuid. cacheComments fills it before buildListItems runs, so
     * toItemVO can attach each place's review to its row.
     */
    private Map<String, PoiComment> commentMap = new HashMap<>();

    /**
     * Created as a field initializer, so it binds to the looper of the thread that constructs the
     * activity, the main thread. Message 201 from the loading thread is therefore handled where
     * views may be changed.
     */
    private JournalEditHandler handler = new JournalEditHandler();

    private JournalEditAdapter adapter;

    private Plan plan;

    private Journal journal;

    private BaseSimpleDraweeView coverImage;
    private View pullHeaderView, footerView, introHeaderView;
    private RelativeLayout degreeLayout;
    private TextView summaryText;
    private TextView summaryNoData;
    private TextView editInitText;
    private EditText spendingEdit;
    private RelativeLayout editLayout;
    private TextView cancelButton, confirmButton, clearButton;

    /**
     * Current spending value as text. fillPlanInfo, the spending editor buttons and
     * PriceTextWatcher (on each text change) write it, and collectPlanFields reads it.
     */
    private String spending;

    private JournalService journalService = new JournalService();
    private List<PoiComment> poiComments;
    private PoiCommentPublishView poiCommentPublishView;
    private ProgressBar progressBar;
    private DatePicker datePicker;
    /**
     * Opens the profile of the user whose numeric id is stored as the clicked view's tag. The tag
     * must be a decimal integer for Integer.valueOf to succeed.
     */
    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int uid = Integer.valueOf(v.getTag().toString());
            Intent profile = new Intent(JournalEditActivity.this, ProfileActivity.class);
            profile.putExtra(ProfileActivity.EXTRA_UID, uid);
            JournalEditActivity.this.startActivity(profile);
        }
    };
    private boolean modified;
    private boolean disablePreview;
    /**
     * After a login started from the preview menu, continues straight into the preview, so the
     * user does not have to tap again.
     */
    private LoginDialog.LoginCallback refreshLoginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(final Object data) {
            previewJournal();
            resetLoginState();
        }

        @Override
        public void start(final Object data) {

        }

        @Override
        public void cancel(final Object data) {

        }
    };
    private TravelTypePickerDialog optionPicker;
    /**
     * The login dialog carries the row position as its data. On success the position is parsed
     * back from text and the review editor opens for that same row.
     */
    private LoginDialog.LoginCallback commentLoginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(final Object data) {
            resetLoginState();
            if (data != null) {
                int position = Integer.valueOf(data.toString());
                openPoiComment(position);
            }
        }

        @Override
        public void start(final Object data) {

        }

        @Override
        public void cancel(final Object data) {

        }
    };
    /**
     * Clicks reported by the adapter go to the day tip editor. Without a logged-in user, a login
     * dialog is shown first, carrying the position so dailyLoginCallback can resume with the same
     * row.
     */
    private JournalEditAdapter.OnItemClickListener adapterClickListener = new JournalEditAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final int position) {
            if (ChufabaApplication.getCurrentUser() != null) {
                openDailyTip(position);
            } else {
                showLoginDialogFor(position, dailyLoginCallback);
            }
        }
    };
    private ImageUtils.LoadCallback imageLoadCallback = new ImageUtils.LoadCallback() {
        @Override
        public void onSuccess(final Object url, final Bitmap bitmap) {

        }

        // On a failed cover download, shows a bundled cover chosen from the plan id instead. The
        // switch goes through runOnUiThread because the view may only be changed on the UI thread.
        @Override
        public void onFail(final Object imageLink) {
            JournalEditActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageUtils.displayResImage(ImageUtils.UserImage.getCoverResource(plan.id), coverImage);
                }
            });

        }
    };
    /**
     * Heights measured by HeaderLayoutListener. When the banner is dismissed, they are used to
     * grow the list and shift it up by the banner's height.
     */
    private int listHeight;
    private int bannerHeight;
    private RelativeLayout bannerLayout;
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
            // The ListView counts its two header views, so list position 2 maps to mItems index 0.
            // The footer maps to index mItems.size(), which the range check drops.
            position = position - listView.getHeaderViewsCount();
            if (position < 0 || position >= mItems.size()) {
                return;
            }
            ListItem listItem = mItems.get(position);
            // Day section rows have no review, so only place rows go on to the review editor.
            if (listItem.isSection()) {
                return;
            }
            if (!(listItem instanceof JournalItemVO)) {
                return;
            }
            JournalItemVO journalItemVO = (JournalItemVO) listItem;
            if (journalItemVO == null) {

            } else if (journalItemVO.comment == null) {
                // A new review needs a logged-in user, because openPoiComment fills its user_id
                // from the current user. Rows that already have a review open without this check.
                if (ChufabaApplication.getCurrentUser() == null) {
                    showCommentLoginDialog(position);
                } else {
                    openPoiComment(position);
                }
            } else {
                openPoiComment(position);
            }
        }

    };
    private View.OnClickListener datePickedListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The picker yields "yyyy-MM-dd", while the plan and buildListItems use "yyyy/MM/dd",
            // so the date is converted before the rows are rebuilt. The rebuild recomputes each
            // day's date and weekday from the new departure date.
            plan.departure_date = CommonUtils.reformatDate(datePicker.getSelectedDate(), "yyyy-MM-dd", "yyyy/MM/dd");
            List<ListItem> newData = buildListItems(poiComments);
            mItems.clear();
            mItems.addAll(newData);
            // mItems and the adapter receive the same new rows, so positions in both stay aligned.
            adapter.setItems(newData);
            timeText.setText(CommonUtils.reformatDate(datePicker.getSelectedDate(), "yyyy-MM-dd", "yyyy/MM/dd"));
            timeText.setTextColor(getResources().getColor(R.color.jouranle_edit_label));

        }
    };
    /**
     * flag is the value passed to showOptionPicker: 1 for the companion row, 2 for the intensity
     * row.
     */
    private TravelTypePickerDialog.OnSelectListener optionPickedListener = new TravelTypePickerDialog.OnSelectListener() {
        @Override
        public void onSelect(final int flag, final String selected) {
            if (flag == 1) { //与谁
                commonText.setText(selected);
                commonText.setTextColor(getResources().getColor(R.color.jouranle_edit_label));
            } else { //强度
                // Refreshes the note beside the intensity value that shows the plan duration and
                // its location count.
                refreshDegreeInfo();
                degreeText.setText(selected);
                degreeText.setTextColor(getResources().getColor(R.color.jouranle_edit_label));
            }
        }

        @Override
        public void onClear(final int flag) {
            // Clearing restores the placeholder text and grey colour. hasValue and
            // collectPlanFields treat that text as no value, so the plan field becomes null on
            // save.
            if (flag == 1) {
                commonText.setText(getResources().getString(R.string.journal_preview_default_setting));
                commonText.setTextColor(getResources().getColor(R.color.common_6c));
            } else {
                degreeInfoText.setText("");
                degreeText.setText(getResources().getString(R.string.journal_preview_default_setting));
                degreeText.setTextColor(getResources().getColor(R.color.common_6c));
            }
        }
    };
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Dispatches on the view id. The branches that open text editors require a logged-in
            // user; otherwise they show a login dialog whose callback resumes the same action
            // after success.
            switch (v.getId()) {
                case R.id.pull_zoom_image:
                    pickPhoto();
                    break;
                case R.id.journal_edit_summary_text:
                    if (ChufabaApplication.getCurrentUser() != null) {
                        openSummaryEditor();
                    } else {
                        showLoginDialog(summaryLoginCallback);
                    }
                    break;
                case R.id.journal_edit_banner:
                    EventVO eventVO = new EventVO();
                    eventVO.eventUrl = "/events/41";
                    eventVO.url = "http://journal-app.example/journal_reward_url";
                    Intent eventIntent = new Intent(JournalEditActivity.this, FindEventCommentActivity.class);
                    eventIntent.putExtra("find_event_vo_object", eventVO);
                    startActivity(eventIntent);
                    break;
                case R.id.journal_edit_intro_img:
                    // Fades the banner from opaque to transparent over 500 ms.
                    // IntroAnimatorListener then records the dismissal and slides the list over
                    // the freed space.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(bannerLayout, "Alpha", 1f, 0f);
                    anim.setDuration(500);
                    anim.start();
                    anim.addListener(new IntroAnimatorListener());
                    break;
                case R.id.journal_edit_intro_time:
                    // The picker is created once and then reused, so its starting date is taken
                    // from timeText only on the first open.
                    if (datePicker == null) {
                        datePicker = new DatePicker(JournalEditActivity.this);
                        datePicker.setClearListener(datePickerListener);
                        datePicker.setMinDate("1970/01/01");
                        // A set date is shown as year/month/day, so splitting on "/" gives three
                        // integer parts in the order the picker expects.
                        if (!timeText.getText().equals("未设置")) {
                            String[] str = timeText.getText().toString().split("/");
                            datePicker.setDate(Integer.valueOf(str[0]), Integer.valueOf(str[1]), Integer.valueOf(str[2]));
                        }
                        datePicker.setOnConfirmListener(datePickedListener);
                    }

                    if (!datePicker.isShowing()) {
                        datePicker.show();
                    }
                    break;
                case R.id.journal_edit_intro_degree:
                    showOptionPicker(2);
                    break;
                case R.id.journal_edit_intro_spending:
                    showSpendingEditor();
                    break;
                case R.id.journal_edit_intro_common:
                    showOptionPicker(1);
                    break;
                case R.id.journal_edit_intro_label:
                    // The label dialog answers with result code 107. onActivityResult handles that
                    // code on the result code rather than the request code.
                    JournalLabelDialogActivity.start(JournalEditActivity.this, labelText.getText().toString());
                    break;
                case R.id.journal_edit_intro_text:
                    if (ChufabaApplication.getCurrentUser() != null) {
                        openIntroEditor();
                    } else {
                        showLoginDialog(introLoginCallback);
                    }
                    break;
                case R.id.journal_edit_txt_cancel:
                    hideEditor();
                    break;
                case R.id.journal_edit_txt_clear:
                    // Empties the value and shows the placeholder, so collectPlanFields stores
                    // null for spending.
                    spending = "";
                    spendingText.setText(getResources().getString(R.string.journal_preview_default_setting));
                    spendingText.setTextColor(getResources().getColor(R.color.common_6c));
                    hideEditor();
                    break;
                case R.id.journal_edit_txt_confirm:
                    spending = spendingEdit.getText().toString();

                    // Non-blank input is parsed as a float and written back in float form: "12"
                    // becomes "12.0" and shows as "￥12.0/人". Input that does not parse becomes
                    // empty and shows the placeholder instead.
                    if (!StringUtils2.isBlank(spending)) {
                        try {
                            float value = Float.valueOf(spending);
                            spending = String.valueOf(value);
                        } catch (NumberFormatException e) {
                            spending = "";
                        }
                        if (spending.length() > 0) {
                            spendingText.setText("￥" + spending + "/人");
                            spendingText.setTextColor(getResources().getColor(R.color.jouranle_edit_label));
                        } else {
                            spending = "";
                            spendingText.setText(getResources().getString(R.string.journal_preview_default_setting));
                            spendingText.setTextColor(getResources().getColor(R.color.common_6c));
                        }
                    } else {
                        spending = "";
                        spendingText.setText(getResources().getString(R.string.journal_preview_default_setting));
                        spendingText.setTextColor(getResources().getColor(R.color.common_6c));
                    }

                    hideEditor();
                    break;
                case R.id.journal_header_setting:
                    // Edits the plan settings in non-delete mode. The edited plan returns under
                    // request code 100.
                    Intent intent = new Intent(JournalEditActivity.this, PlanEdittingActivity.class);
                    intent.putExtra(PlanEdittingActivity.PLAN_ENTITY_KEY, plan);
                    intent.putExtra(PlanEdittingActivity.DELETE_PLAN_MODE_KEY, false);
                    startActivityForResult(intent, 100);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Clearing only resets the label. plan.departure_date is rewritten from that label when
     * collectPlanFields next runs.
     */
    private DatePicker.DatePickerClearListener datePickerListener = new DatePicker.DatePickerClearListener() {
        @Override
        public void onClear() {
            timeText.setText(getResources().getString(R.string.journal_preview_default_setting));
            timeText.setTextColor(getResources().getColor(R.color.common_6c));
        }
    };
    private TextView introText;
    private SimpleDraweeView introImageGroup;
    private ImageView introImage;

    private JournalEditFrameLayout frameGroup;

    /**
     * True when the journal's published state changed. It is forwarded to the preview and kept
     * across recreation through onSaveInstanceState.
     */
    private boolean journalPublishedChanged = false;

    private LoginDialog.LoginCallback summaryLoginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(final Object data) {
            resetLoginState();
            openSummaryEditor();
        }

        @Override
        public void start(final Object data) {

        }

        @Override
        public void cancel(final Object data) {

        }
    };
    private LoginDialog.LoginCallback dailyLoginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(final Object data) {
            resetLoginState();
            if (data != null) {
                int position = Integer.valueOf(data.toString());
                openDailyTip(position);
            }
        }

        @Override
        public void start(final Object data) {

        }

        @Override
        public void cancel(final Object data) {

        }
    };
    private LoginDialog.LoginCallback introLoginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(final Object data) {
            resetLoginState();
            openIntroEditor();
        }

        @Override
        public void start(final Object data) {

        }

        @Override
        public void cancel(final Object data) {

        }
    };

    /**
     * Watches the spending input and mirrors it into the spending field. A value above maxValue is
     * refused by restoring the last accepted text.
     */
    private class PriceTextWatcher implements TextWatcher {

        private float minValue = 0;

        private float maxValue = 1000000;

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Acts only on changes starting at index 2 or later. A value above maxValue puts the
            // previous spending text back into the field.
            if (start > 1 && minValue != -1 && maxValue != -1) {
                float value = Float.valueOf(s.toString());
                if (value > maxValue) {
                    String max = String.valueOf(maxValue);
                    spendingEdit.setText(spending);
                } else if (value < minValue) {
                    String min = String.valueOf(minValue);
                }
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Switches the prefix label between the plain currency sign (text entered) and the
            // sign followed by zero (field empty).
            if (s != null && !s.equals("")) {
                if(s.toString().length() > 0){
                    editInitText.setText("￥");
                } else {
                    editInitText.setText("￥0");
                }
                // Text that does not parse counts as 0 and is accepted. Typing past the limit, for
                // example "1000001", restores the last accepted text and moves the cursor to its
                // end.
                if (minValue != -1 && maxValue != -1) {
                    float value = 0;
                    try {
                        value = Float.valueOf(s.toString());
                    } catch (NumberFormatException e) {

                    }
                    if (value > maxValue) {
                        spendingEdit.setText(spending);
                        spendingEdit.setSelection(spendingEdit.getText().toString().length());
                    } else {
                        // The raw text is stored while typing. The confirm button later normalises
                        // it to float form, or empties it if it does not parse.
                        spending = s.toString();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plan and the published flag come from the intent first. They fall back to the saved
        // state only when the intent lacks them.
        disablePreview = this.getIntent().getBooleanExtra(DISABLE_PREVIEW_KEY, false);
        plan = getIntent().getParcelableExtra("plan_entity");
        journalPublishedChanged = getIntent().getBooleanExtra(JOURNAL_CHANGED_FINISH_KEY, false);
        if (plan == null && savedInstanceState != null) {// 数据不存在，则尝试从bundle中恢复plan数据
            if (savedInstanceState.containsKey("plan_entity")) {
                Parcelable parcelable = savedInstanceState.getParcelable("plan_entity");
                if (parcelable != null) {
                    plan = (Plan) parcelable;
                }
            }
        }
        if (!journalPublishedChanged && savedInstanceState != null) {
            if (savedInstanceState.containsKey(JOURNAL_CHANGED_FINISH_KEY)) {
                journalPublishedChanged = savedInstanceState.getBoolean(JOURNAL_CHANGED_FINISH_KEY);
            }
        }
        // Views must exist before loadData, because its handler message fills the adapter,
        // summary, intro and progress bar. initViews also reads plan.uuid, so a plan is required
        // by this point.
        this.setContentView(R.layout.journal_edit_activity_layout);
        this.setTitle(R.string.journal_edit_title);
        this.initViews();
        this.bindListeners();
        this.loadData();
        this.fillPlanInfo();
    }

    private void initViews() {
        poiCommentPublishView = (PoiCommentPublishView) this.findViewById(R.id.journal_poi_comment_publish);
        // Header and footer views are inflated with a null parent, because the ListView takes them
        // as headers and footer below.
        pullHeaderView = LayoutInflater.from(this).inflate(R.layout.journal_edit_pull_header_layout, null);
        coverImage = (BaseSimpleDraweeView) pullHeaderView.findViewById(R.id.pull_zoom_image);
        coverImage.setOnClickListener(viewClickListener);
        headerName = (TextView) pullHeaderView.findViewById(R.id.journal_header_name);
        avatarImage = (BaseSimpleDraweeView) pullHeaderView.findViewById(R.id.journal_header_avatar);
        headerDesc = (TextView) pullHeaderView.findViewById(R.id.journal_header_desc);
        introHeaderView = LayoutInflater.from(this).inflate(R.layout.journal_edit_activity_intro_header, null);
        introText = (TextView) introHeaderView.findViewById(R.id.journal_edit_intro_text);
        labelLayout = (RelativeLayout) introHeaderView.findViewById(R.id.journal_edit_intro_label);
        labelLayout.setOnClickListener(viewClickListener);
        spendingText = (TextView) introHeaderView.findViewById(R.id.journal_edit_text_spending);
        labelText = (TextView) introHeaderView.findViewById(R.id.journal_edit_text_label);
        degreeText = (TextView) introHeaderView.findViewById(R.id.journal_edit_text_degree);
        degreeInfoText = (TextView) introHeaderView.findViewById(R.id.journal_edit_text_degree_info);

        commonText = (TextView) introHeaderView.findViewById(R.id.journal_edit_text_common);
        spendingLayout = (RelativeLayout) introHeaderView.findViewById(R.id.journal_edit_intro_spending);
        spendingLayout.setOnClickListener(viewClickListener);
        timeLayout = (RelativeLayout) introHeaderView.findViewById(R.id.journal_edit_intro_time);
        timeLayout.setOnClickListener(viewClickListener);
        commonLayout = (RelativeLayout) introHeaderView.findViewById(R.id.journal_edit_intro_common);
        commonLayout.setOnClickListener(viewClickListener);
        degreeLayout = (RelativeLayout) introHeaderView.findViewById(R.id.journal_edit_intro_degree);
        degreeLayout.setOnClickListener(viewClickListener);

        bannerLayout = (RelativeLayout) introHeaderView.findViewById(R.id.journal_edit_banner);
        introImage = (ImageView) introHeaderView.findViewById(R.id.journal_edit_intro_img);
        introImageGroup = (SimpleDraweeView) introHeaderView.findViewById(R.id.journal_edit_intro_img_group);
        introImageGroup.setImageURI(Uri.parse("http://journal-app.example/journal_reward_img"));
        // The reward banner stays visible only until it is dismissed for this plan. Once the
        // dismissal is recorded, the banner and its image are hidden on later opens.
        if (!isImageShown()) {
            introImage.setOnClickListener(viewClickListener);
            // Records the list and banner heights after layout passes, so the dismissal animation
            // works with current sizes.
            bannerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new HeaderLayoutListener());
        } else {
            introImage.setVisibility(View.GONE);
            bannerLayout.setVisibility(View.GONE);
        }
        bannerLayout.setOnClickListener(viewClickListener);
        footerView = LayoutInflater.from(this).inflate(R.layout.journal_edit_activity_footer, null);
        summaryText = (TextView) footerView.findViewById(R.id.journal_edit_summary_text);
        summaryNoData = (TextView) footerView.findViewById(R.id.journal_edit_summary_no_data);
        progressBar = (ProgressBar) this.findViewById(R.id.journal_edit_progressbar);
        listView = (ListView) this.findViewById(R.id.journal_edit_list_view);
        editInitText = (TextView) findViewById(R.id.journal_edit_edit_init);
        spendingEdit = (EditText) findViewById(R.id.journal_edit_edit_spending);
        editLayout = (RelativeLayout) findViewById(R.id.journal_edit_rela_edit);
        cancelButton = (TextView) findViewById(R.id.journal_edit_txt_cancel);
        cancelButton.setOnClickListener(viewClickListener);
        clearButton = (TextView) findViewById(R.id.journal_edit_txt_clear);
        clearButton.setOnClickListener(viewClickListener);
        confirmButton = (TextView) findViewById(R.id.journal_edit_txt_confirm);
        confirmButton.setOnClickListener(viewClickListener);
        timeText = (TextView) introHeaderView.findViewById(R.id.journal_edit_text_time);
        frameGroup = (JournalEditFrameLayout) findViewById(R.id.journal_edit_frame_group);
        // Closes the spending panel when the keyboard goes away, so the panel is not left open
        // with no way to type.
        frameGroup.setOnKeyboardSizeChange(new JournalEditFrameLayout.OnKeyboardSizeChangeListener() {
            @Override
            public void onKeyboardSizeChanged(final int xMin, final int yMin, final int xMax, final int yMax) {
                if (yMax < yMin) { // 隐藏软键盘
                    hideEditor();
                }
            }
        });
        adapter = new JournalEditAdapter(this);
        adapter.setListener(adapterClickListener);
        // Headers and footer are added before setAdapter, which older Android versions require.
        // The two headers are why click positions are shifted by getHeaderViewsCount.
        listView.addHeaderView(pullHeaderView);
        listView.addHeaderView(introHeaderView);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
    }

    private void bindListeners() {
        summaryText.setOnClickListener(viewClickListener);
        introText.setOnClickListener(viewClickListener);
        introImage.setOnClickListener(viewClickListener);


        listView.setOnItemClickListener(itemClickListener);
    }

    private void loadData() {
        // The journal and reviews are read on the calling thread. Only row building, which reads
        // the plan cache and daily storage, runs on the worker thread.
        if (plan != null) {
            progressBar.setVisibility(View.VISIBLE);
            journal = new JournalService().getJournal(plan.uuid);
            poiComments = new PoiCommentService().getPoiCommentListByPlanUUID(plan.uuid);// 获取所有游记,用以复写各个点的游记数据
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // cacheComments must run before buildListItems; otherwise toItemVO finds no
                    // reviews and no place row shows one.
                    cacheComments(poiComments);// 构建游记缓存
                    List<ListItem> newData = buildListItems(poiComments);
                    Message msg = new Message();
                    // 201 is the only message JournalEditHandler acts on, and the new rows travel
                    // in obj.
                    msg.what = 201;
                    msg.obj = newData;
                    handler.sendMessage(msg);
                }
            });
            thread.start();
        }
        // Runs whether or not a plan was given, because markJournalRead checks for a plan itself.
        markJournalRead();
    }

    private RelativeLayout timeLayout;

    private RelativeLayout commonLayout;

    private RelativeLayout spendingLayout;

    private TextView headerName;

    private TextView headerDesc;

    private BaseSimpleDraweeView avatarImage;

    /**
     * Returns true when the first eight characters of plan.uuid appear among the "&"-separated ids
     * saved under SHOW_IMAGE_UUID_KEY. For example, saved "aaaaaaaa&bbbbbbbb" and a plan uuid
     * starting "bbbbbbbb" give true. plan.uuid must be at least eight characters long.
     */
    private boolean isImageShown() {
        boolean result = false;
        String imageUuid = plan.uuid.substring(0, 8);
        String savedImageUuids = ChufabaApplication.getString(SHOW_IMAGE_UUID_KEY);
        if (savedImageUuids != null) {
            String[] imageUuids = savedImageUuids.split("&");
            for (int i = 0; i < imageUuids.length; i++) {
                if (imageUuids[i].equals(imageUuid)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private void fillPlanInfo() {
        if (plan != null) {
            // The rows are filled from the stored copy fetched by id, not from the plan object
            // that came with the intent.
            Plan savePlan = new PlanService().getPlan(plan.id);

            if (savePlan != null) {
                String departTime = "";
                if (!StringUtils2.isBlank(savePlan.departure_date)) {
                    departTime = savePlan.departure_date;
                }
                String travelIntensity = savePlan.compact_degree;
                String spending = savePlan.capita_spending;
                String travelWith = savePlan.with_whom;
                String labelWith = savePlan.plan_label;

                // setDetailText skips blank values, so those rows keep the placeholder from their
                // layout.
                setDetailText(timeText, departTime);
                setDetailText(degreeText, travelIntensity);
                setDetailText(spendingText, spending);
                setDetailText(commonText, travelWith);
                setDetailText(labelText, labelWith);
            }
        }
    }

    /**
     * Sets a header row's text and switches it to the set colour. Spending is also kept in the
     * spending field and shown with the currency sign and per-person suffix. Intensity also
     * refreshes its info note.
     */
    private void setDetailText(TextView textView, String text) {
        if (text == null || StringUtils2.isBlank(text))
            return;
        if (textView == spendingText) {
            spending = text;
            textView.setText("￥" + spending + "/人");
        } else if (textView == degreeText) {
            refreshDegreeInfo();
            textView.setText(text);
        } else {
            textView.setText(text);
        }
        textView.setTextColor(getResources().getColor(R.color.jouranle_edit_label));
    }

    private void refreshDegreeInfo() {
        // Counts all locations of the plan. A 3-day plan with 7 locations shows 3 and 7 in the
        // note.
        List<Location> locationList = new LocationService().queryAll(plan.id);
        degreeInfoText.setText("(" + plan.duration + "天," + locationList.size() + "个地点" + ")");
    }

    /**
     * Opens the bottom spending panel seeded with the current value and forces the soft keyboard
     * up. A further PriceTextWatcher is attached on every open.
     */
    private void showSpendingEditor() {
        editLayout.setVisibility(View.VISIBLE);
        // With no spending yet, the prefix label shows the sign followed by zero.
        if (spending == null || spending.length() <= 0) {
            editInitText.setText("￥0");
            spendingEdit.setText("");
        } else {
            editInitText.setText("￥");
            spendingEdit.setText(spending);
        }
        spendingEdit.setText(spending);
        spendingEdit.addTextChangedListener(new PriceTextWatcher());
        spendingEdit.setFocusable(true);
        spendingEdit.setFocusableInTouchMode(true);
        spendingEdit.requestFocus();
        spendingEdit.findFocus();
        InputMethodManager inputManager = (InputMethodManager) spendingEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void markJournalRead() {
        if (plan != null) {
            if (!StringUtils2.isBlank(plan.uuid)) {
                // Clears the need-read flag for this plan's uuid once the journal is opened for
                // editing.
                ChufabaApplication.setJournalNeedRead(plan.uuid, false);
            }
        }
    }

    private void onPlanUpdated() {
    }

    private void resetLoginState() {
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (disablePreview) {
            return super.onCreateOptionsMenu(menu);
        } else {
            this.getMenuInflater().inflate(R.menu.journal_edit_menu, menu);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.journal_edit_preview_menu:
                // With preview disabled, this case falls through to default and the superclass
                // handles the item.
                if (!disablePreview) {
                    if (ChufabaApplication.getCurrentUser() != null) {
                        previewJournal();
                    } else {
                        showLoginDialog(refreshLoginCallback);
                    }
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Needs a plan and at least one row. The plan is saved first, so the read-only detail screen
     * (request 106) sees the header fields as shown here.
     */
    private void previewJournal() {
        if (plan != null && mItems != null && mItems.size() > 0) {
            savePlan();
            Intent intent = new Intent(this, JournalDetailActivity.class);
            intent.putExtra("plan_entity", plan);
            intent.putExtra("journal_entity", journal);
            intent.putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, true);
            intent.putExtra(JournalDetailActivity.EXTRA_PUBLISHED_CHANGED, journalPublishedChanged);
            startActivityForResult(intent, 106);
        }
    }

    private void savePlan() {
        collectPlanFields();
        new PlanService().update(plan, null, false);
    }

    /**
     * Returns false for blank text or the placeholder string, so an unset row is not stored as a
     * value.
     */
    private boolean hasValue(String text) {
        if (StringUtils2.isBlank(text))
            return false;
        if (text.equals(getResources().getString(R.string.journal_preview_default_setting)))
            return false;
        return true;
    }

    /**
     * Copies each header row back into the plan, writing null for rows that show the placeholder.
     * departure_date keeps the "yyyy/MM/dd" text shown in timeText, the format buildListItems
     * parses.
     */
    private void collectPlanFields() {
        if (hasValue(timeText.getText().toString())) {
            plan.departure_date = timeText.getText().toString();
        } else {
            plan.departure_date = null;
        }
        if (hasValue(degreeText.getText().toString())) {
            plan.compact_degree = degreeText.getText().toString();
        } else {
            plan.compact_degree = null;
        }
        // Spending is taken from the spending field rather than the label, because the label
        // carries the currency sign and suffix.
        if (spending != null && spending.length() > 0 && !spendingText.getText().equals(getResources().getString(R.string.journal_preview_default_setting))) {
            plan.capita_spending = spending;
        } else {
            plan.capita_spending = null;
        }
        if (commonText.getText().toString().length() > 0 && !commonText.getText().equals(getResources().getString(R.string.journal_preview_default_setting))) {
            plan.with_whom = commonText.getText().toString();
        } else {
            plan.with_whom = null;
        }
        if (labelText.getText().toString().length() > 0 && !labelText.getText().equals(getResources().getString(R.string.journal_preview_default_setting))) {
            plan.plan_label = labelText.getText().toString();
        } else {
            plan.plan_label = null;
        }
    }

    private void showCommentLoginDialog(final int position) {
        // If a dialog is already on screen, it is left as it is and nothing new is shown.
        // Otherwise a fresh dialog bound to the review callback is shown with the row position as
        // its data.
        if (mLoginDialog == null || !mLoginDialog.isShowing()) {
            mLoginDialog = new LoginDialog(this, commentLoginCallback);
        }
        if (!mLoginDialog.isShowing()) {
            mLoginDialog.showWithData(position);
        }
    }

    /**
     * Works like showCommentLoginDialog but with any callback. The position given is handed back
     * to that callback on success.
     */
    private void showLoginDialogFor(int position, LoginDialog.LoginCallback callback) {
        if (mLoginDialog == null || !mLoginDialog.isShowing()) {
            mLoginDialog = new LoginDialog(this, callback);
        }
        if (!mLoginDialog.isShowing()) {
            mLoginDialog.showWithData(position);
        }
    }

    /**
     * Builds the flat row list from the plan cache. For each day key, in the cache's insertion
     * order, it adds a Daily row (the stored one, or a new one with only its day set), then one
     * JournalItemVO per Location. Other item types are skipped. Returns an empty list when there
     * is no plan or no location map.
     */
    private List<ListItem> buildListItems(List<PoiComment> poiComments) {
        List<ListItem> items = new ArrayList<ListItem>();

        if (plan != null) {
            // A missing or empty location map is initialised from storage for this plan before
            // use.
            if (ChufabaApplication.mPlanCache.getLocationMap() == null || ChufabaApplication.mPlanCache.getLocationMap().size() == 0) {
                ChufabaApplication.mPlanCache.init(plan.id);
            }
            List<Daily> dailys = new DailyService().getDailyList(plan.id);
            // Stored day records keyed by day number. Days without a record get a fresh Daily
            // below.
            Map<Integer, Daily> dailyMap = new HashMap<>();
            if (dailys != null) {
                for (Daily daily : dailys) {
                    dailyMap.put(daily.day, daily);
                }
            }
            LinkedHashMap<Integer, List<IPlanDetailItem>> json = ChufabaApplication.mPlanCache.getLocationMap();
            if (plan != null && json != null) {
                items.clear();
                Set<Integer> days = json.keySet();
                // Insertion-ordered and cleared for each day, so each city of that day is listed
                // once, in first-seen order.
                Map<String, String> cityMap = new LinkedHashMap<>();
                for (Integer integer : days) {
                    Daily daily;
                    if (dailyMap.get(integer) != null) {
                        daily = dailyMap.get(integer);
                    } else {
                        daily = new Daily();
                        daily.day = integer;
                    }
                    items.add(daily);
                    int k = 0;
                    cityMap.clear();
                    k = json.get(integer).size();
                    for (int j = 0; j < k; j++) {
                        IPlanDetailItem item = json.get(integer).get(j);

                        if (item instanceof Location) {
                            Location poi = (Location) item;
                            JournalItemVO itemVO = toItemVO(poi);
                            items.add(itemVO);

                            if (!StringUtils2.isBlank(poi.city)) {
                                cityMap.put(poi.city, poi.city);
                            }
                        }
                    }
                    // Each day's date is the departure date plus its day key: key 2 gives two days
                    // after departure. With no departure date, the day gets no date or weekday.
                    Date departDate = null;
                    if (!StringUtils2.isBlank(plan.departure_date)) {
                        departDate = CommonUtils.parseDate(plan.departure_date, "yyyy/MM/dd");
                    }
                    if (departDate != null) {
                        departDate = CommonUtils.addDays(departDate, integer);
                    }
                    // Cities are joined with "-". Places in A, B, A give "A-B" once the trailing
                    // dash is removed.
                    StringBuilder builder = new StringBuilder();
                    Set<String> cityNames = cityMap.keySet();
                    for (String cityName : cityNames) {
                        builder.append(cityName + "-");
                    }

                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    daily.destinations = builder.toString();
                    if (departDate != null) {
                        daily.weekday = CommonUtils.getWeekdayName(departDate);
                        daily.departureDate = CommonUtils.formatDate(departDate);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Only day section rows open the tip editor. The position travels as summary_tag and comes
     * back with request 105, so the edited text lands on the same Daily.
     */
    private void openDailyTip(int position) {
        if (position >= 0 && position < mItems.size()) {
            ListItem listItem = mItems.get(position);
            if (listItem.isSection()) {
                if (listItem instanceof Daily) {
                    Daily daily = (Daily) listItem;

                    Intent intent = new Intent(JournalEditActivity.this, JournalEditTipActivity.class);
                    intent.putExtra("summary_text", daily.desc);
                    intent.putExtra("summary_tag", position);
                    intent.putExtra("tip_title", getString(R.string.journal_daily_title));
                    startActivityForResult(intent, 105);
                }
            }
        }
    }

    private void pickPhoto() {
        Intent intent = new Intent(this, PhotoPickActivity.class);
        // Limits the picker to one photo. The result comes back under request 103.
        intent.putExtra(PhotoPickActivity.maxNumber, 1);
        startActivityForResult(intent, 103);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request codes: 100 plan settings, 101 place review, 102 summary, 103 cover photo, 104
        // intro, 105 day tip, 106 preview. The label dialog is recognised by its result code 107
        // instead.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100 && intent != null && intent.hasExtra("plan_entity")) {// 普通编辑
                Plan editedPlan = (Plan) intent.getParcelableExtra("plan_entity");
                if (editedPlan != null) {
                    this.modified = true;
                    // A changed cover name triggers a reload of the cover. If that load fails, the
                    // callback falls back to a bundled cover.
                    if (editedPlan.cover_name != null && !editedPlan.cover_name.equals(plan.cover_name)) {
                        ImageUtils.displayImage(editedPlan.cover_name, this.coverImage, imageLoadCallback, editedPlan.cover_name);
                    }
                    if (editedPlan.duration == plan.duration) {// 天数没有变化
                        // With the same day count, the cache is rebuilt from the edited plan and
                        // the rows regenerated, so places and dates match. With a different count,
                        // only the plan reference is replaced and the rows are left as they were.
                        ChufabaApplication.mPlanCache.init(editedPlan);
                        this.plan = editedPlan;
                        this.onPlanUpdated();
                        List<ListItem> newData = buildListItems(poiComments);
                        mItems.clear();
                        mItems.addAll(newData);
                        adapter.setItems(newData);
                    } else {// 天数变化
                        this.plan = editedPlan;
                        this.onPlanUpdated();
                    }
                }
            } else if (requestCode == 101 && intent != null
                    && intent.hasExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO)) {
                // When the editor asks for publishing, the returned review is handed to the
                // publish view, which then appears.
                boolean openPublish = intent.getBooleanExtra(PoiCommentEditActivity.EXTRA_POI_CMT_RESULT, false);
                PoiComment poiComment = (PoiComment) intent.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);
                if (openPublish) {
                    poiCommentPublishView.setPoiComment(poiComment);
                    poiCommentPublishView.startShowing();
                }
                Integer index = (Integer) intent.getSerializableExtra(PoiCommentEditActivity.EXTRA_USER_DATA);

                // The returned position indexes mItems, the same index openPoiComment put into
                // EXTRA_USER_DATA.
                if (index != null && index > 0 && index < mItems.size()) {
                    ListItem tempItem = mItems.get(index);

                    // The row's review is replaced, added or removed depending on the returned
                    // review. A returned review without content leaves an existing review in
                    // place, and nothing changes when both are null.
                    if (tempItem != null && tempItem instanceof JournalItemVO) {
                        JournalItemVO journalItemVO = (JournalItemVO) tempItem;
                        if (journalItemVO != null) {
                            if (journalItemVO.comment != null && poiComment != null && poiComment.hasComment()) {// 存在原点评，修改为新点评
                                journalItemVO.comment = poiComment;
                                adapter.notifyDataSetChanged();
                            } else if (journalItemVO.comment == null && poiComment != null && poiComment.hasComment()) {// 原来不存在点评，现在更新为新点评
                                journalItemVO.comment = poiComment;
                                adapter.notifyDataSetChanged();
                            } else if (journalItemVO.comment != null && poiComment == null) {// 存在点评，删除了相关内容
                                journalItemVO.comment = null;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } else if (requestCode == 102 && intent != null
                    && intent.hasExtra("summary_text")) {// 游记总结编辑更新
                // This local string shadows the summaryText view, so the view is reached as
                // this.summaryText.
                String summaryText = intent.getStringExtra("summary_text");
                if (summaryText != null) {
                    // An unchanged text does nothing. A first non-blank summary creates the
                    // journal, but only with a plan and a logged-in user. refreshSummary then
                    // shows or hides the empty-state note.
                    if (journal != null && !summaryText.equals(journal.summary)) {
                        journal.summary = summaryText;
                        journalService.update(journal);
                        this.summaryText.setText(journal.summary);
                        this.modified = true;
                    } else if (journal == null && !StringUtils2.isBlank(summaryText) && plan != null && ChufabaApplication.getCurrentUser() != null) {// 从未填写过游记总结，且计划信息已具备
                        journal = new Journal();
                        journal.summary = summaryText;
                        journal.plan_uuid = plan.uuid;
                        journal.user_id = ChufabaApplication.getCurrentUser().main_account;
                        journalService.create(journal);
                        this.summaryText.setText(journal.summary);
                        this.modified = true;
                    }
                    refreshSummary();
                }
            } else if (requestCode == 104 && intent != null
                    && intent.hasExtra("summary_text")) {// 游记简介编辑更新
                String summaryText = intent.getStringExtra("summary_text");
                if (summaryText != null) {
                    // Handles the intro the same way as the summary above. refreshIntro then puts
                    // the journal's intro, or empty text, into the view.
                    if (journal != null && !summaryText.equals(journal.intro)) {
                        journal.intro = summaryText;
                        journalService.update(journal);
                        introText.setText(journal.intro);
                        this.modified = true;
                    } else if (journal == null && !StringUtils2.isBlank(summaryText) && plan != null && ChufabaApplication.getCurrentUser() != null) {// 从未填写过游记简介，且计划信息已具备
                        journal = new Journal();
                        journal.intro = summaryText;
                        journal.plan_uuid = plan.uuid;
                        journal.user_id = ChufabaApplication.getCurrentUser().main_account;
                        journalService.create(journal);
                        introText.setText(journal.intro);
                        this.modified = true;
                    }
                    refreshIntro();
                }
            } else if (requestCode == 105 && intent != null
                    && intent.hasExtra("summary_text")) {//每日小贴士编辑更新
                String summaryText = intent.getStringExtra("summary_text");
                if (summaryText == null)
                    return;
                if (intent.hasExtra("summary_tag")) {
                    // summary_tag is the row position sent by openDailyTip, and it must still
                    // point at a Daily row.
                    int index = Integer.valueOf(intent.getSerializableExtra("summary_tag").toString());
                    if (index >= 0 && index < mItems.size()) {
                        ListItem listItem = mItems.get(index);
                        if (listItem != null && listItem.isSection()) {
                            if (listItem instanceof Daily) {
                                Daily daily = (Daily) listItem;
                                daily.desc = summaryText;
                                // A Daily without a uuid has no stored record yet (buildListItems
                                // makes such rows for days without one), so it is created under
                                // the plan's uuid. Otherwise the existing record is updated.
                                if (StringUtils2.isBlank(daily.uuid)) {
                                    daily.plan_uuid = plan.uuid;
                                    DailyService service = new DailyService();
                                    service.create(daily);
                                } else {
                                    DailyService service = new DailyService();
                                    service.update(daily);
                                }
                                this.modified = true;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    refreshIntro();
                }
            } else if (intent != null && requestCode == 103) {
                // Only the first path is used, matching the one-photo limit set in pickPhoto.
                ArrayList<String> pickPhotos = intent.getStringArrayListExtra(PhotoPickActivity.pickedFiles);
                boolean newCreatePhoto = intent.getBooleanExtra(PhotoPickActivity.resultNewPhoto, false);
                if (!CommonUtils.isCollectionEmpty(pickPhotos)) {
                    this.uploadCover(pickPhotos.get(0), newCreatePhoto);
                }
            } else if (intent != null && requestCode == 106) {
                // When the preview reports that the published journal changed, this screen
                // finishes with that flag and the plan. It goes through finishActivity, so the
                // overridden finish does not replace the result set here.
                if (intent.getBooleanExtra(JOURNAL_CHANGED_FINISH_KEY, false)) {
                    Intent doneIntent = new Intent();
                    doneIntent.putExtra(JOURNAL_CHANGED_FINISH_KEY, true);
                    doneIntent.putExtra("plan_entity", plan);
                    setResult(RESULT_OK, doneIntent);
                    this.finishActivity();
                } else if (intent.hasExtra("journal_status") && plan != null) {
                    if (!StringUtils2.isBlank(plan.uuid)) {
                        journal = new JournalService().getJournal(plan.uuid);
                    }
                }
            }
        } else if (resultCode == 107 && intent != null) {
            Bundle bundle = intent.getExtras();
            // An empty label resets the row to the placeholder, so collectPlanFields stores null.
            String label = bundle.getString(JournalLabelDialogActivity.EXTRA_EDIT_LABEL);

            if (label.length() == 0) {
                labelText.setText(getResources().getString(R.string.journal_preview_default_setting));
                labelText.setTextColor(getResources().getColor(R.color.common_6c));
            } else {
                labelText.setText(label);
                labelText.setTextColor(getResources().getColor(R.color.jouranle_edit_label));
            }
        }
    }

    /**
     * Copies the picked file into the user image store under a new "usercover_" name, queues a
     * sync task for the plan with that name, and shows the image. Nothing further happens if the
     * copy fails.
     */
    private void uploadCover(String filePath, boolean copyImage) {
        if (filePath == null) {
            return;
        }
        String fileName = "usercover_" + FileUtils.newImageFileName(filePath);
        boolean success = ImageUtils.UserImage.copyAsUserImage(filePath, fileName, copyImage);
        if (success) {
            SyncTaskManager.getInstance().addTask(3, plan.uuid, fileName);
            ImageUtils.displayImage(fileName, coverImage, imageLoadCallback, fileName);
        }
    }

    /**
     * Walks back from position to the nearest Daily row, the day that owns that place. Rows [Day1,
     * A, B, Day2, C] and position 4 give Day2. Returns null when no day row precedes the position.
     */
    private Daily findDailyBefore(int position) {
        Daily result = null;
        int index = position;
        while (index >= 0) {
            ListItem listItem = mItems.get(index);
            if (listItem.isSection() && listItem instanceof Daily) {
                result = (Daily) listItem;
                break;
            }
            index--;
        }
        return result;
    }

    /**
     * Opens the review editor for a place row, reusing its review or building a new one filled
     * from the Location. The position is sent in EXTRA_USER_DATA and read back under request 101.
     */
    private void openPoiComment(int position) {
        if (position >= 0 && position < mItems.size()) {
            PoiComment comment = null;
            Location poi = null;
            ListItem listItem = mItems.get(position);
            if (listItem.isSection()) {
                return;
            }
            JournalItemVO journalItemVO = (JournalItemVO) listItem;

            if (journalItemVO != null) {
                if (journalItemVO.comment != null && journalItemVO.comment instanceof PoiComment) {// 存在点评
                    comment = (PoiComment) journalItemVO.comment;
                }
                if (journalItemVO.poi != null && journalItemVO.poi instanceof Location) {// 存在POI
                    poi = (Location) journalItemVO.poi;
                }
                if (comment == null && poi != null) {// 不存在点评，新建点评
                    comment = new PoiComment();
                    comment.poi_id = poi.poi_id;
                    comment.poi_name = poi.getName();
                    comment.setPoiCategory(poi.category, poi.images);
                    // A new review takes the current user's account, so callers reach this point
                    // only with a logged-in user.
                    comment.user_id = ChufabaApplication.getCurrentUser().main_account;
                    comment.location_uuid = poi.uuid;
                    comment.plan_uuid = plan.uuid;
                }
                if (comment != null) {
                    Daily daily = findDailyBefore(position);
                    Intent intent = new Intent(this, PoiCommentEditActivity.class);
                    intent.putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, comment);
                    intent.putExtra(PoiCommentEditActivity.EXTRA_USER_DATA, position);
                    // The travel date is the owning day's departureDate in dotted form. It is left
                    // out when the day has no date.
                    if (daily != null && !StringUtils2.isBlank(daily.departureDate)) {
                        intent.putExtra(PoiCommentEditActivity.EXTRA_TRAVEL_DATE, CommonUtils.convertToDotDate(daily.departureDate, "yyyy-MM-dd"));
                    }
                    this.startActivityForResult(intent, 101);
                }
            }
        }
    }

    /**
     * Hides the spending panel and closes the soft keyboard. Called on cancel, clear and confirm,
     * and when the keyboard closes.
     */
    private void hideEditor() {
        editLayout.setVisibility(View.GONE);
        View view = getWindow().peekDecorView();
        if (null != view) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A new picker is created on every call, preset to the row's current text: intensity for flag
     * 2, companions otherwise.
     */
    private void showOptionPicker(int flag) {
        optionPicker = new TravelTypePickerDialog(this, flag);

        if (flag == 2) {
            optionPicker.setDefaultValue(degreeText.getText().toString());
        } else {
            optionPicker.setDefaultValue(commonText.getText().toString());
        }
        optionPicker.setOnSelectListener(optionPickedListener);

        if (!optionPicker.isShowing()) {
            optionPicker.show();
        }
    }

    /**
     * The summary editor is seeded with the journal's summary, or empty text when there is no
     * journal. The result returns under request 102.
     */
    private void openSummaryEditor() {
        Intent intent = new Intent(JournalEditActivity.this, JournalEditTipActivity.class);
        if (journal != null) {
            intent.putExtra("summary_text", journal.summary);
        } else {
            intent.putExtra("summary_text", "");
        }
        intent.putExtra("tip_content", getString(R.string.journal_summary_tip));
        intent.putExtra("tip_title", getString(R.string.journal_summary_title));
        startActivityForResult(intent, 102);
    }

    /**
     * The intro editor is seeded the same way from journal.intro. The result returns under request
     * 104.
     */
    private void openIntroEditor() {
        Intent intent = new Intent(JournalEditActivity.this, JournalEditTipActivity.class);
        if (journal != null) {
            intent.putExtra("summary_text", journal.intro);
        } else {
            intent.putExtra("summary_text", "");
        }
        intent.putExtra("tip_title", getString(R.string.journal_intro_title));
        startActivityForResult(intent, 104);
    }

    /**
     * For an empty summary, shows the no-data note and clears and centres the text. For a filled
     * summary, the text is set by the caller and only its alignment and the note change here.
     */
    private void refreshSummary() {
        if (journal == null || StringUtils2.isBlank(journal.summary)) {
            summaryNoData.setVisibility(View.VISIBLE);
            summaryText.setText("");
            summaryText.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            summaryText.setGravity(Gravity.TOP);
            summaryNoData.setVisibility(View.GONE);
        }
    }

    private void refreshIntro() {
        if (journal == null || StringUtils2.isBlank(journal.intro)) {
            introText.setText("");
        } else {
            introText.setText(journal.intro);
        }
    }

    class JournalEditHandler extends Handler {
        public JournalEditHandler() {

        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 201) {
                // Replaces the rows, then fills summary, intro and cover and hides the progress
                // bar. This runs on the main thread, so the views may be touched.
                List<ListItem> newData = (List<ListItem>) msg.obj;
                mItems.clear();
                mItems.addAll(newData);
                adapter.setItems(newData);
                if (journal != null && !StringUtils2.isBlank(journal.summary)) {
                    summaryText.setText(journal.summary);
                }
                refreshSummary();
                refreshIntro();
                onPlanUpdated();
                ImageUtils.displayImage(plan.cover_name, coverImage, imageLoadCallback, plan.cover_name);
                progressBar.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Keys reviews by location_uuid. When two reviews share a key, the later one in the list wins.
     */
    private void cacheComments(final List<PoiComment> comments) {
        if (comments != null) {
            for (PoiComment comment : comments) {
                commentMap.put(comment.location_uuid, comment);
            }
        }
    }

    /**
     * Wraps a Location in a row, attaching the review stored under its uuid, or else under its
     * custom_poi_uuid. Places with neither get a null review.
     */
    private JournalItemVO toItemVO(final Location poi) {
        JournalItemVO itemVO = new JournalItemVO();
        if (poi != null) {
            itemVO.poi = poi;
        }
        PoiComment comment = null;
        if (commentMap != null && poi != null) {
            if (commentMap.containsKey(poi.uuid)) {
                comment = commentMap.get(poi.uuid);
            } else if (commentMap.containsKey(poi.custom_poi_uuid)) {
                comment = commentMap.get(poi.custom_poi_uuid);
            }
        }
        itemVO.comment = comment;
        return itemVO;
    }

    /**
     * Writes the header fields into the plan and storage, reloads the plan cache, and returns the
     * plan as RESULT_OK under "plan_entity" before closing.
     */
    @Override
    public void finish() {
        if (plan != null) {
            collectPlanFields();
            new PlanService().update(plan, null, false);
        }
        ChufabaApplication.mPlanCache.init(plan);
        Intent planBackIntent = new Intent();
        planBackIntent.putExtra("plan_entity", plan);
        setResult(RESULT_OK, planBackIntent);
        super.finish();
    }

    /**
     * Closes without the save and result of the overridden finish. Used after the preview, so the
     * result already set there stays.
     */
    private void finishActivity() {
        super.finish();
    }

    /**
     * The plan and the published flag are saved so onCreate can restore them when the intent lacks
     * them.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable("plan_entity", plan);
        outState.putBoolean(JOURNAL_CHANGED_FINISH_KEY, journalPublishedChanged);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on layout passes, so the stored heights follow size changes of the list and banner.
     */
    private class HeaderLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            listHeight = listView.getHeight();
            bannerHeight = bannerLayout.getHeight();
        }
    }

    /**
     * After the fade, records the plan's short id as dismissed. It then makes the list taller by
     * the banner height and slides it up by the same amount over 500 ms: a 1000 px list and a 200
     * px banner give height 1200 and offset -200.
     */
    private class IntroAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final com.nineoldandroids.animation.Animator animator) {
            String savedImageUuids = ChufabaApplication.getString(SHOW_IMAGE_UUID_KEY);
            String imageUuid = plan.uuid.substring(0, 8);
            StringBuilder builder = new StringBuilder();
            if (savedImageUuids != null) {
                // Appends with "&": saved "aaaaaaaa" plus "bbbbbbbb" becomes "aaaaaaaa&bbbbbbbb",
                // the form isImageShown splits.
                builder.append(savedImageUuids + "&" + imageUuid);
            } else {
                builder.append(imageUuid);
            }

            ChufabaApplication.save(SHOW_IMAGE_UUID_KEY, builder.toString());
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
            layoutParams.height = listHeight + bannerHeight;
            listView.setLayoutParams(layoutParams);
            ObjectAnimator listAnim = ObjectAnimator.ofFloat(listView, "TranslationY", 0, -bannerHeight);
            listAnim.setDuration(500);
            listAnim.start();
        }
    }
}
