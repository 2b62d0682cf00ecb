package com.jalrarex.chufaba.moudles.plan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.view.PlanPhotoView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.likeComment.FooterSummaryView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.GeocodeApi;
import com.jalrarex.chufaba.connection.SyncApi;
import com.jalrarex.chufaba.connection.TravelApi;
import com.jalrarex.chufaba.connection.WeatherConnection;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Partner;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.SearchDestination.SearchDestination;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.LocationListItemHeaderVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.model.VO.ServerPlanVO;
import com.jalrarex.chufaba.model.VO.WeatherVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.enumType.PlanDetailItemType;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PartnerService;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.util.LocationUtil;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.helper.ConversationNames;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.RequirementSubmitActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.model.DateBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.SynCity;
import com.jalrarex.chufaba.moudles.custom.utils.DateUtilsl;
import com.jalrarex.chufaba.moudles.destination.AddHotelActivity;
import com.jalrarex.chufaba.moudles.destination.StrategyActivity;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalEditActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailMemoActivity;
import com.jalrarex.chufaba.moudles.location.LocationListAddActivity;
import com.jalrarex.chufaba.moudles.location.LocationListEditActivity;
import com.jalrarex.chufaba.moudles.location.LocationListMapActivity;
import com.jalrarex.chufaba.moudles.location.LocationListWeatherActivity;
import com.jalrarex.chufaba.moudles.location.LocationTransportDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationTransportEditActivity;
import com.jalrarex.chufaba.moudles.location.PlanPickerDialog;
import com.jalrarex.chufaba.moudles.partner.PartnerChatSettingActivity;
import com.jalrarex.chufaba.moudles.partner.PartnerInvitationActivity;
import com.jalrarex.chufaba.moudles.plan.adapter.PlanDetailAdapter;
import com.jalrarex.chufaba.moudles.plan.callback.PlanDetailTouchCallback;
import com.jalrarex.chufaba.moudles.plan.presenter.PlanDetailPresenter;
import com.jalrarex.chufaba.moudles.plan.view.PlanActionCallback;
import com.jalrarex.chufaba.moudles.plan.view.PlanDetailEmptyView;
import com.jalrarex.chufaba.moudles.plan.view.PlanDetailRecyclerView;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.sync.SyncListener;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ReflectionBlurPostprocessor;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.ListUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行程详情
 */
@SuppressWarnings({"UnusedParameters", "ResultOfMethodCallIgnored", "unused"})
public class PlanDetailActivity extends BaseActivity  implements PlanActionCallback
{
    private final String tag = PlanDetailActivity.class.getSimpleName();

    // 推荐攻略查询API的id标识
    private final int searchTaskId = 100;
    // 产品查询API的id标识
    private final int productCountTaskId = 110;
    // Set to true once a city-query reply reaches onSuccess and reset in onDestroy. Because it is
    // static, all instances of this activity share one value.
    public static boolean sCityQueryActive = false;
    // Task code for the city lookup started from the empty view's custom button. onSuccess and
    // onFail switch on this code next to searchTaskId (100) and productCountTaskId (110), so the
    // three values must stay distinct.
    private final int cityTaskId = 120;

    // Filled by showShareDialog from the plan title and the synced server id just before the share
    // dialog opens.
    private String shareText;
    private String shareUrl;
    // Serves both as an intent extra and as a saved-state key. A non-blank value makes the screen
    // read-only, and when no local plan was passed, initPlanData fetches the plan from the server
    // with it.
    public static final String PLAN_INVITATION_ID_EXTRA = PlanDetailActivity.class.getName() + "_plan_invitation_id";
    // Name of the inviting user, used only as the prefix of the join prompt in
    // showInvitationDialog; blank means the prompt starts with the invitation text itself.
    public static final String PLAN_INVITATION_FROM_USER_NAME_EXTRA = PlanDetailActivity.class.getName() + "_plan_invitation_from_user_name";

    // When true, onBackPressed opens HomeActivity before finishing, so leaving a screen that was
    // reached from outside the normal flow lands on the home screen.
    private boolean taskTop;
    // Set only by a successful invitation fetch in loadServerPlan. Click handlers fall back to its
    // mPlan when no local plan exists.
    private ServerPlanVO serverPlan;
    private String invitationId;
    private String invitationFromUserName;
    // Stops loadServerPlan from starting a second request while one is running; both the success
    // and the failure callbacks clear it.
    private boolean serverPlanLoading = false;
    private View progressBarLayout;
    private TextView errorTipView;
    private ItemTouchHelper touchHelper;

    private Plan plan;
    private Location locationToOpen;

    // Decides in updateView whether the list or the empty placeholder is shown. It also gates the
    // scroll guide and the visibility of the map menu item.
    private boolean hasLocations = false;

    // Day section to scroll to after adding a place; -1 means none, and scrollToAddedDay acts only
    // on values above -1.
    private int addLocationToDay = -1;
    // Set once in onCreate from the invitation id, plan ownership and pending items. It fixes
    // which header buttons, bars, drag support and result handling are active for the life of the
    // screen.
    private boolean readOnlyMode = false;

    private View footerView;
    private PlanDetailRecyclerView recyclerView;
    private PlanPhotoView photoView;
    private PlanDetailPresenter presenter;

    private PlanDetailEmptyView emptyView; // 如果没有行程详情数据显示的布局

    // Items handed in by the caller for preview. When non-empty, the screen is read-only, shows
    // the adopt button, and adopting passes these items to presenter.replaceLocations.
    private ArrayList<IPlanDetailItem> pendingItems = new ArrayList<IPlanDetailItem>();

    private boolean guideShown = false;
    private View headerView;
    private BaseSimpleDraweeView coverImageView;
    private TextView titleTextView;
    private TextView descTextView;
    private TextView arrangeAdoptButton;
    private LinearLayout headerShowLayout;
    private LinearLayout headerSettingLayout;
    private TextView headerSettingButton;
    private ImageView headerMoreButton;
    private TextView headerDeleteButton;
    private TextView headerExportButton;
    private TextView headerShareButton;
    private TextView strategySubtitle;

    // 只读模式
    private LinearLayout readonlySettingLayout;
    private TextView headerCopyButton;
    private TextView headerGroupAddButton;
    private TextView headerGroupExitButton;

    private TextView weatherTextView;
    private ImageView weatherIconView;

    private BaseSimpleDraweeView weatherShadeView;

    private View bottomBar;
    private View editButton;
    private View recordButton;
    private ImageView recordTipView;

    // One list shared by the adapter and the presenter: the presenter fills and reorders it, the
    // adapter draws it, and dismissCallback removes rows from it directly, so all three always see
    // the same contents.
    private List<IPlanDetailItem> planItems = new ArrayList<IPlanDetailItem>();
    private PlanDetailAdapter planDetailAdapter;

    private PlanPickerDialog copyPlanDialog;

    private PlanDestinationService planDestinationService = new PlanDestinationService();

    private MenuItem partnerMenuItem;
    private MenuItem locationMenuItem;

    // 顶部按钮部分
    private ImageView titlePartnerButton;
    private ImageView titleMaskView;
    private View titlePublishButton;
    private View titleView;

    // 导览图
    private FrameLayout guideOverlayLayout;
    private ImageView guideImageView;

    // Created lazily on the first row delete and reused; its message is reset on each use to match
    // the tapped row's type.
    private CommonDialog2 deleteItemDialog;
    private CommonDialog2 syncRequiredDialog;
    private LoginDialog syncLoginDialog;
    private RepostDialog shareDialog;
    private CommonDialog2 deletePlanDialog;
    private PopupWindow popupWindow;

    private TextView orderTipText;
    private ImageView orderMaskView;
    private RelativeLayout itemRelativeLayout;
    // 悬浮按钮
    private View shadeView;
    private FloatingActionsMenu actionsMenu;
    private FloatingActionButton addLocationButton;
    private FloatingActionButton addHotelButton;
    private FloatingActionButton addMemoButton;
    private FloatingActionButton addTransportButton;

    private String destinationQuery;
    private SearchDestination searchResult;

    private String weatherCityName;
    private WeatherVO currentWeather;

    // 分享图片URL
    private String shareImageUrl;

    private View mContainerLine; // 中间竖线
    private View mHeaderDividerLine;

    // The plan last passed to sharePlan, kept so afterSyncShare can re-read it by uuid once a sync
    // or login finishes.
    private Plan sharePlanRef;

    private String shareTitle = "旅途-旅行计划";



    // Restores state, decides read-only mode, and builds the views in a fixed order before loading
    // data.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plan_detail_activity);

        // The task_top flag is always read from the intent, while everything else comes from the
        // saved state on recreation so that changes made after launch, such as a replaced plan,
        // survive.
        if (savedInstanceState != null) {
            taskTop = getIntent().getExtras().getBoolean("task_top"); // 做判断 当从消息等跳转回来的时候
            plan = savedInstanceState.getParcelable("plan_entity");
            locationToOpen = savedInstanceState.getParcelable("location_entity");
            addLocationToDay = savedInstanceState.getInt("add_location_to_day", -1);
            invitationId = savedInstanceState.getString(PLAN_INVITATION_ID_EXTRA);
            invitationFromUserName = savedInstanceState.getString(PLAN_INVITATION_FROM_USER_NAME_EXTRA);
            // Either source may yield null when no list was supplied; every later use of
            // pendingItems checks for null first.
            pendingItems = savedInstanceState.getParcelableArrayList("plan_item_list_entity");
        } else {

            taskTop = getIntent().getExtras().getBoolean("task_top"); // 做判断 当从消息等跳转回来的时候
            plan = getIntent().getParcelableExtra("plan_entity");
            addLocationToDay = getIntent().getIntExtra("add_location_to_day", -1);
            locationToOpen = getIntent().getParcelableExtra("location_entity");
            invitationId = getIntent().getStringExtra(PLAN_INVITATION_ID_EXTRA);
            invitationFromUserName = getIntent().getStringExtra(PLAN_INVITATION_FROM_USER_NAME_EXTRA);
            pendingItems = getIntent().getParcelableArrayListExtra("plan_item_list_entity");

        }

        // Read-only when there is an invitation id, or when a signed-in user's main_account
        // differs from plan.uid. Example: plan.uid 42 and main_account 7 give read-only; with
        // nobody signed in only the invitation id decides.
        readOnlyMode = !StringUtils2.isBlank(invitationId) ||
                (ChufabaApplication.getCurrentUser() != null && plan != null && plan.uid != ChufabaApplication.getCurrentUser().main_account);

        // Any pending items force read-only regardless of ownership, because the screen is then
        // only a preview to adopt or leave.
        if (pendingItems != null && pendingItems.size() > 0) {
            readOnlyMode = true;
        }

        setTitle(R.string.location_list_title_v2);

        // 环信新消息广播
        try {
            // Listens for the chat SDK's new-message broadcast at priority 3 to refresh the
            // partner unread icon. A failure is only logged, so the screen still opens without
            // that update; onDestroy unregisters the receiver.
            IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
            intentFilter.setPriority(3);
            this.registerReceiver(messageReceiver, intentFilter);
        } catch (Exception e) {
            LogUtils.error("register_message_broadcast_receiver", e.toString());
        }

        // A plan passed without a database id is reloaded by uuid, because later steps query
        // destinations and locations by plan.id.
        if (plan != null && plan.id == null) {
            plan = new PlanService().getPlan(plan.uuid);
        }

        // The title and header views must exist before initShadeMenu and initPlanData run, because
        // initPlanData writes into header views and uses the adapter created in initHeaderView.
        initTitleView();
        initHeaderView();

        initShadeMenu();
        // Must follow initTitleView, since it installs the titleView created there into the action
        // bar.
        attachTitleToActionBar();

        initPlanData();

        // The owner may see the first-scroll guide. Read-only viewers instead listen for the local
        // leave-partners broadcast, which removalReceiver handles once and then unregisters.
        if (!readOnlyMode) {
            showScrollGuide();
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(removalReceiver, new IntentFilter(BroadcastActions.leavePartnersAction));
        }
    }

    @Override
    protected void onResume()
    {
        // Refreshes the journal dot, partner unread icon and publish icon, then rebinds every row
        // each time the screen returns to the foreground.
        super.onResume();
        updateJournalBadge();
        updatePartnerUnreadIcon();
        updatePublishIcon();

        planDetailAdapter.notifyDataSetChanged();
    }


    // 查询目的地攻略和相关产品数量
    private void loadSearchAndProductCount() {
        // The destination text comes from the plan's stored destinations. Without a plan, the
        // day-header names are joined with "、" and hyphens are turned into "、": headers "A-B" and
        // "C" give "A、B、C、".
        String queryString = "";
        strategySubtitle.setText("查询中");
        // Clearing the previous result means the strategy screen gets no stale guide list while
        // the new search is running.
        searchResult = null;

        String destinations;
        if (plan != null) {
            destinations = planDestinationService.getPlanDestinationStr(plan.id);
        }
        else {
            for (int j = 0; j < planItems.size(); j++) {
                if (planItems.get(j).getItemType() == PlanDetailItemType.DAYITEM.value()) {
                    queryString += ((LocationListItemHeaderVO)planItems.get(j)).locationName + "、";
                }
            }
            destinations = queryString.replace("-", "、");
        }

        // Kept in destinationQuery, because the strategy click handler passes this same encoded
        // query string on to StrategyActivity.
        destinationQuery = "?cities=" + URLEncoder.encode(destinations);
        // The reply is parsed as SearchDestination and handled by the searchTaskId case of
        // onSuccess or onFail.
        HttpTask searchTask = HttpTask.obtain(searchTaskId, "httpGet", SearchDestination.class, taskListener,
                "https://api.travel-app.example/v2/guides/search" + destinationQuery);
        ChufabaApplication.app.addTask(searchTask);

        // The prefix is five characters plus one, so prefixLength is 6. The description text set
        // in updateTitleAndDesc is used, or the title when the description is empty.
        int prefixLength = "────·".length() + 1;
        String address = descTextView.getText().toString();
        if (StringUtils.isEmpty(address)) {
            address = titleTextView.getText().toString();
        }
        // Only text of at least twice prefixLength is queried. Shorter or empty text sends no
        // product request and leaves the tip text as it was.
        if (address != null && address.length() >= prefixLength * 2) {
            // Six characters are cut from each end, then "·" becomes "、" and spaces are removed.
            // Example: a 14-character description keeps only its characters at index 6 and 7; the
            // reply is handled under productCountTaskId.
            String countUrl = "https://api.travel-app.example/v2/products/count?destinations=" + URLEncoder.encode(
                    address.substring(prefixLength, address.length() - prefixLength)
                            .replaceAll("·", "、").replaceAll(" ", ""));
            HttpTask countTask = HttpTask.obtain(productCountTaskId, "httpGet", String.class, taskListener, countUrl);
            ChufabaApplication.app.addTask(countTask);
        }
    }

    /**
     * 城市查询
     * @return 以逗号分隔的目的地城市
     */
    private String buildCityQuery() {
        // Uses the same sources as loadSearchAndProductCount, but separates names with commas.
        // Example: a stored "A、B" becomes "A,B". Built from day headers, the string ends in a
        // comma, which split(",") drops, so the count in onSuccess counts names only.
        String queryString = "";

        if (plan != null) {
            queryString = planDestinationService.getPlanDestinationStr(plan.id);
        }
        else {
            for (int j = 0; j < planItems.size(); j++) {
                if (planItems.get(j).getItemType() == PlanDetailItemType.DAYITEM.value()) {
                    queryString += ((LocationListItemHeaderVO)planItems.get(j)).locationName + ",";
                }
            }
            queryString = queryString.replace("-", ",");
        }
        queryString = queryString.replaceAll("、",",");
        return queryString;
    }

    /**
     * 数据查询结果处理，根据不同的task设置无结果和有结果的UI
     */
    @Override
    public void onSuccess(BaseTask baseTask, Object result)
    {
        // Routes each finished HttpTask by its code; the guide and product cases fill header text,
        // and the city case opens the custom-trip screens.
        super.onSuccess(baseTask, result);
        switch (baseTask.code) {
            case searchTaskId:
                // The result is kept for the strategy screen, and the subtitle lists all guide
                // names separated by commas; the ternary stops a leading comma, so names X and Y
                // give "X,Y".
                SearchDestination guides = (SearchDestination)result;
                this.searchResult = guides;
                int guideCount = guides.getData().size();
                String summary = "";
                if (guideCount <= 0) {
                    this.strategySubtitle.setText("暂无相关目的地攻略");
                }
                else {
                    for (int i = 0; i < guideCount; i++) {
                        summary = (i==0) ? summary + ((Guide) guides.getData().get(i)).getName()
                                : summary  + "," + ((Guide) guides.getData().get(i)).getName();
                    }
                    this.strategySubtitle.setText(summary);
                }
                break;

            case productCountTaskId:
                try
                {
                    // Expects JSON with status "ok" and an integer data count. The count starts at
                    // index 1 of the sentence, so the colour and bold spans cover 1 to 1+length;
                    // for data 12 they cover the two digits at index 1 and 2.
                    JSONObject json = new JSONObject(result.toString());
                    if(json.optString("status").equals("ok") && json.optInt("data") > 0){
                        String result_count = "" + json.optInt("data");
                        String summary_count = "有" + result_count+"款相关产品可以预订";
                        SpannableStringBuilder sb = new SpannableStringBuilder(summary_count);
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.destination));
                        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                        sb.setSpan(foregroundColorSpan, 1, 1+result_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(styleSpan, 1, 1 + result_count.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        this.orderTipText.setText(sb);
                        // The bubble shows only until the "order_mask" preference is saved, which
                        // happens when the product entry is tapped.
                        if(!ChufabaApplication.getBoolean("order_mask")){
                            this.orderMaskView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        // Any other status, a zero count or unparseable JSON hide the bubble and
                        // show the no-products text.
                        this.orderMaskView.setVisibility(View.GONE);
                        this.orderTipText.setText("暂无产品可供预订");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    this.orderMaskView.setVisibility(View.GONE);
                    this.orderTipText.setText("暂无产品可供预订");
                }
                break;

            case cityTaskId:
            {
                sCityQueryActive = true;
                SynCity synCity = (SynCity) result;

                if ("1".equals(synCity.getCode())) {
                    // expect is the number of names sent in the query, and actual is the number of
                    // cities the server matched. Example: query "A,B,C" with two matches gives 3 >
                    // 2, so only the destination picker opens for the user to adjust.
                    int expect = buildCityQuery().split(",") == null ? 0 : buildCityQuery().split(",").length;
                    int actual = !ListUtils.isEmpty(synCity.getData()) ? synCity.getData().size() : 0;
                    Intent pickerIntent = new Intent(PlanDetailActivity.this, SelectDestinationActivity.class);
                    pickerIntent.putExtra("designerLevelIndex", -1);
                    pickerIntent.putExtra("SynCity", synCity);

                    if (expect > actual) {
                        startActivity(pickerIntent);
                    }
                    else {
                        // Every name was matched, so the matched cities are carried forward with
                        // index -1 and the calendar screen is prepared on top of the picker.
                        DestinationBean destinationBean = new DestinationBean();
                        destinationBean.setData(synCity.getData());
                        destinationBean.index = -1;
                        Intent calendarIntent = new Intent(PlanDetailActivity.this, CalendarActivity.class);
                        calendarIntent.putExtra("destination_bean", destinationBean);
                        Date date = null;

                        Log.e("==========", plan.duration + "____" + plan.departure_date);

                        // A missing or unparseable departure date, or one less than a day away
                        // according to DateUtilsl.getBetweenDay, opens just the picker and the
                        // calendar so the user chooses dates; otherwise the dates are filled in
                        // and the requirement form opens as well.
                        if(!TextUtils.isEmpty(plan.departure_date)){
                            date = DateUtilsl.StrToDate2(plan.departure_date);
                        }

                        if(date == null || DateUtilsl.getBetweenDay(new Date(), date) < 1){
                            // startActivities stacks the intents with the last one on top, so back
                            // from the calendar returns to the picker and not directly here.
                            startActivities(new Intent[]{pickerIntent, calendarIntent});
                        }else{
                            try
                            {
                                Intent requirementIntent = new Intent(PlanDetailActivity.this,
                                        RequirementSubmitActivity.class);
                                List<Date> list = new ArrayList<Date>();
                                // Builds plan.duration consecutive dates from the departure date.
                                // Calendar is lenient by default, so days past the month end roll
                                // over: departing on the 30th of a 31-day month for 3 days gives
                                // the 30th, the 31st and the 1st of the next month.
                                for (int i = 0; i < plan.duration; i++)
                                {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(date);
                                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + i);
                                    list.add(calendar.getTime());
                                }

                                destinationBean.dateBean = new DateBean(list);
                                requirementIntent.putExtra("destinationBean", destinationBean);
                                startActivities(new Intent[]{pickerIntent, calendarIntent,requirementIntent});
                            }
                            catch (Exception e)
                            {
                                // Any failure while building the date list falls back to the
                                // picker and calendar without the requirement form.
                                startActivities(new Intent[]{pickerIntent, calendarIntent});
                            }
                        }
                    }
                }
                else {
                    // A reply code other than "1" shows the server's message and opens nothing.
                    ToastUtils.showMessage(synCity.getMsg());
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * 数据查询失败或其他情况导致请求失败的处理
     */
    @Override
    public void onFail(BaseTask baseTask, Exception error)
    {
        // Each task falls back to its own failure text, and the city lookup shows a network toast;
        // other task codes are left to the base class.
        super.onFail(baseTask, error);
        switch (baseTask.code) {
            // 显示推荐攻略请求失败
            case searchTaskId:
                strategySubtitle.setText("查询失败(⊙﹏⊙)");
                break;

            case productCountTaskId:
                this.orderTipText.setText("暂无产品可供预订");
                break;

            case cityTaskId:
                ToastUtils.showMessage("请求失败，请检查网络");
                break;

            default:
                break;
        }
    }

    // Fades the shade in over 300 ms when the floating menu opens and out when it closes. The
    // shade becomes visible at the start of the fade-in but is hidden only at the end of the
    // fade-out, so both fades stay visible.
    private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener menuUpdateListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
        @Override
        public void onMenuExpanded() {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(shadeView, "alpha", 0, 1);
            objectAnimator.setDuration(300);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    shadeView.setVisibility(View.VISIBLE);
                }
            });
            objectAnimator.start();
        }

        @Override
        public void onMenuCollapsed() {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(shadeView, "alpha", 1, 0);
            objectAnimator.setDuration(300);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    shadeView.setVisibility(View.GONE);
                }
            });
            objectAnimator.start();
        }
    };

    // Builds the custom title bar with the partner, map and publish buttons, all handled by
    // clickListener.
    private void initTitleView()
    {
        titleView = LayoutInflater.from(this).inflate(R.layout.plan_detail_title_layout, null);
        titlePartnerButton = (ImageView)titleView.findViewById(R.id.plan_detail_title_partner);
        titlePartnerButton.setOnClickListener(clickListener);
        titleMaskView = (ImageView)titleView.findViewById(R.id.plan_detail_mask);
        titleView.findViewById(R.id.plan_detail_title_map).setOnClickListener(clickListener);
        titlePublishButton = titleView.findViewById(R.id.plan_detail_title_publish);
        // The hint mask over the title is hidden once "journal_edit_fund_mask" is saved, which
        // openJournalEditor does the first time the editor opens.
        if (ChufabaApplication.getBoolean("journal_edit_fund_mask"))
        {
            titleMaskView.setVisibility(View.GONE);
        }
        titlePublishButton.setOnClickListener(clickListener);
        // Read-only hides the publish button and the whole title. The next check repeats the
        // invitation and ownership test from onCreate and shows the title again, so the title
        // stays hidden only when read-only comes solely from pending items, while the publish
        // button stays hidden in every read-only case.
        if (readOnlyMode) {
            titlePublishButton.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }

        if (!StringUtils2.isBlank(invitationId) ||
                (ChufabaApplication.getCurrentUser() != null && plan != null && plan.uid != ChufabaApplication.getCurrentUser().main_account)) {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    private void attachTitleToActionBar()
    {
        // The title view sits at the right end of the action bar and spans its full height.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        getSupportActionBar().setCustomView(titleView, layoutParams);
    }

    private void initHeaderView()
    {
        // The header starts INVISIBLE and is only shown by updateView or fillServerPlanHeader, so
        // a blank header never appears while a server plan loads.
        headerView = LayoutInflater.from(this).inflate(R.layout.location_list_header_layout, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.setVisibility(View.INVISIBLE);

        orderTipText = (TextView)headerView.findViewById(R.id.item_txt_schedule);
        orderMaskView = (ImageView)headerView.findViewById(R.id.plan_detail_order_mask);   //   泡泡
        itemRelativeLayout = (RelativeLayout)headerView.findViewById(R.id.item_relativelayout);
        itemRelativeLayout.setOnClickListener(clickListener);
        mHeaderDividerLine = headerView.findViewById(R.id.item_view_line);
        coverImageView = (BaseSimpleDraweeView)headerView.findViewById(R.id.plan_detail_header_image);
        coverImageView.setOnClickListener(clickListener);
        titleTextView = (TextView)headerView.findViewById(R.id.plan_detail_header_name);
        descTextView = (TextView)headerView.findViewById(R.id.plan_detail_header_desc);

        headerSettingLayout = (LinearLayout)headerView.findViewById(R.id.plan_detail_header_setting_layout);
        headerShowLayout = (LinearLayout)headerView.findViewById(R.id.plan_detail_header_show_layout);
        headerSettingButton = (TextView)headerView.findViewById(R.id.plan_detail_header_setting);
        headerSettingButton.setOnClickListener(clickListener);
        headerMoreButton = (ImageView)headerView.findViewById(R.id.plan_detail_header_more);
        headerMoreButton.setOnClickListener(clickListener);

        headerDeleteButton = (TextView)headerView.findViewById(R.id.plan_detail_header_delete);
        headerDeleteButton.setOnClickListener(clickListener);
        headerExportButton = (TextView)headerView.findViewById(R.id.plan_detail_header_export);
        headerExportButton.setOnClickListener(clickListener);
        headerShareButton = (TextView)headerView.findViewById(R.id.plan_detail_header_share);
        headerShareButton.setOnClickListener(clickListener);

        // The vertical line, bottom bar, record dot and adopt button belong to the activity
        // layout, not to the header, so they are looked up on the activity.
        mContainerLine = findViewById(R.id.container_vertical_line);

        // 只读布局
        readonlySettingLayout = (LinearLayout)headerView.findViewById(R.id.plan_detail_header_setting_layout_readonly);
        headerGroupAddButton = (TextView)headerView.findViewById(R.id.plan_detail_header_group_add);
        headerGroupAddButton.setOnClickListener(clickListener);
        headerCopyButton = (TextView)headerView.findViewById(R.id.plan_detail_header_copy);
        headerCopyButton.setOnClickListener(clickListener);
        headerGroupExitButton = (TextView)headerView.findViewById(R.id.plan_detail_header_group_exit);
        headerGroupExitButton.setOnClickListener(clickListener);

        weatherIconView = (ImageView)headerView.findViewById(R.id.plan_detail_header_weather_icon);
        weatherTextView = (TextView)headerView.findViewById(R.id.plan_detail_header_weather_tv);

        weatherShadeView = (BaseSimpleDraweeView)headerView.findViewById(R.id.plan_detail_header_weather_shade_iv);

        bottomBar = findViewById(R.id.plan_detail_activity_bottom);
        editButton = findViewById(R.id.plan_detail_activity_edit);
        recordButton = findViewById(R.id.plan_detail_activity_record);
        recordTipView = (ImageView)findViewById(R.id.plan_detail_activity_record_tip);

        arrangeAdoptButton = (TextView)findViewById(R.id.plan_detail_arrange_adopt);
        arrangeAdoptButton.setOnClickListener(clickListener);

        emptyView = new PlanDetailEmptyView(this);
        emptyView.setEmptyCallback(emptyCallback);
        emptyView.setVisibility(View.GONE);

        // In read-only mode the bottom bar and setting button are hidden, and the edit and record
        // buttons get no click listener at all.
        if (readOnlyMode) {
            bottomBar.setVisibility(View.GONE);
            headerSettingButton.setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.plan_detail_header_setting).setOnClickListener(clickListener);
            editButton.setOnClickListener(clickListener);
            recordButton.setOnClickListener(clickListener);
        }

        strategySubtitle = (TextView)headerView.findViewById(R.id.plan_detail_header_strategy_subtitle);

        // 几种功能模块点击处理
        headerView.findViewById(R.id.plan_detail_header_weather_layout).setOnClickListener(clickListener);
        // The weather and guide rows work in every mode, since they only open other screens.
        headerView.findViewById(R.id.plan_detail_header_strategy_layout).setOnClickListener(clickListener);


        recyclerView = (PlanDetailRecyclerView)findViewById(R.id.plan_detail_activity_listview);

        // The list uses a plain vertical layout, and dismissCallback finishes each swipe or
        // animated removal by updating planItems.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setInterceptEnabled(readOnlyMode);
        recyclerView.setOnDismissCallback(dismissCallback);

        photoView = (PlanPhotoView) findViewById(R.id.plan_photo_view);

        // The adapter draws the shared planItems and reports row taps, moves and drag ends to
        // adapterCallback; the day chooser reports to dayActionListener.
        planDetailAdapter = new PlanDetailAdapter(this, planItems, readOnlyMode);
        planDetailAdapter.setActionListener(adapterCallback);
        planDetailAdapter.setChoiceListener(dayActionListener);

        // A pending-items preview shows the adopt button and attaches a footer with 140 dp
        // content, but no header. Otherwise the header is attached, and the footer is only
        // prepared so updateView can decide whether to attach it. Both footers indent their bottom
        // line by 16 dp.
        if (pendingItems != null && pendingItems.size() > 0) {
            Log.i("list add footer", "footer > data ok!");
            arrangeAdoptButton.setVisibility(View.VISIBLE);
            footerView = new FooterSummaryView(this);
            View content = footerView.findViewById(R.id.content);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DisplayUtil.dpToPx(140));
            content.setLayoutParams(params2);
            View line_layout = footerView.findViewById(R.id.journal_preview_summary_bottom_line_layout);
            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) line_layout.getLayoutParams();
            params3.leftMargin = DisplayUtil.dpToPx(16);
            line_layout.setLayoutParams(params3);
            recyclerView.addFooterView(footerView);
        } else {
            Log.i("list add footer", "footer > data fail!");
            recyclerView.addHeaderView(headerView);
            footerView = new FooterSummaryView(this);
            View line_layout = footerView.findViewById(R.id.journal_preview_summary_bottom_line_layout);
            LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) line_layout.getLayoutParams();
            params3.leftMargin = DisplayUtil.dpToPx(16);
            line_layout.setLayoutParams(params3);
        }

        recyclerView.setAdapter(planDetailAdapter);

        // 排序
        if (!readOnlyMode) {
            // Drag-to-reorder exists only for editable plans; the touch callback drives the
            // adapter, which reports back through onItemMoved and onDragFinished.
            PlanDetailTouchCallback touchCallback = new PlanDetailTouchCallback(planDetailAdapter);
            touchHelper = new ItemTouchHelper(touchCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }

        // Runs once after the first layout because the listener removes itself at once. A location
        // passed in the intent opens its memo or transport detail 200 ms later; other item types
        // open nothing.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                CommonUtils.removeGlobalLayoutListener(recyclerView, this);

                if (locationToOpen != null) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            IPlanDetailItem item = LocationUtil.toPlanDetailItem(locationToOpen);
                            if (item != null) {

                                if (item instanceof LocationMemo) {
                                    Intent intent = new Intent(PlanDetailActivity.this, LocationDetailMemoActivity.class);
                                    intent.putExtra(LocationDetailMemoActivity.EXTRA_LOCATION_MEMO, item);
                                    startActivityForResult(intent, LOCATION_EDIT);
                                }
                                else if (item instanceof LocationTransport) {
                                    Intent intent = new Intent(PlanDetailActivity.this, LocationTransportDetailActivity.class);
                                    intent.putExtra(LocationTransportDetailActivity.TRANSPORT_ENTITY_EXTRA, item);
                                    startActivityForResult(intent, LOCATION_EDIT);
                                }
                            }
                        }
                    }, 200);
                }
                //调整高度
                View view = getWindow().findViewById(android.R.id.content);

                // The list gets the action bar height as its top selection margin, and its usable
                // height is the screen height minus the content top and the bottom bar. Example:
                // 1920 - 210 - 144 = 1566 px.
                int contentTop = view.getTop();

                recyclerView.setSelectionMarginTop(getSupportActionBar().getHeight());
                recyclerView.setParentSize(DisplayUtil.getScreenWidth(),
                        DisplayUtil.getScreenHeight() - contentTop - bottomBar.getHeight());
            }
        });

        progressBarLayout = findViewById(R.id.progress_bar_layout);
        errorTipView = (TextView)findViewById(R.id.error_tip);
        // Tapping the error tip retries the server fetch, but only in invitation mode.
        errorTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!StringUtils2.isBlank(invitationId)) {
                    loadServerPlan();
                }
            }
        });

    }

    // Receives a day index from the slide-up day chooser and opens the map on that day.
    public SlideUpListDialog.OnItemClickListener dayActionListener = new SlideUpListDialog.OnItemClickListener() {
        @Override
        public void onClick(int day) {
            openMapForDay(day);
        }
    };



    // Builds one list per plan day from the database locations, ordered by whichday then seqofday.
    // Locations whose whichday falls outside 0..duration-1 are skipped: with duration 3, a
    // location on day 3 is dropped. Without a plan, the map gets an empty list.
    private void openMapForDay(int day) {
        ArrayList<ArrayList<Location>> daysWithLocations = new ArrayList<>();

        if (plan != null) {
            for (int k = 0; k < plan.duration; k++) {
                daysWithLocations.add(new ArrayList<Location>());
            }

            DbHelper<Location> locationDbHelper = new DbHelper<>();
            List<Location> allLocations = locationDbHelper.queryForAllOrderby(
                    Location.class, "plan_id", plan.id.intValue(),"whichday","seqofday");

            if (allLocations != null) {
                for (Location l : allLocations) {
                    if (l == null || CommonUtils.isIndexOutOfBounds(l.whichday, daysWithLocations)) {
                        continue;
                    }
                    daysWithLocations.get(l.whichday).add(l);
                }
            }
        }

        Intent intent = new Intent(PlanDetailActivity.this, LocationListMapActivity.class);
        intent.putExtra(LocationListMapActivity.LOCATIONS_EXTRA, daysWithLocations);
        // A negative day opens the map without a focused day.
        if (day >=0) {
            intent.putExtra(LocationListMapActivity.CUR_DAY_EXTRA, day);
        }
        startActivity(intent);
    }

    // Only editable plans get the floating add menu. Its layout is added on top of the content
    // frame so it floats above the list; in read-only mode actionsMenu and its buttons stay null.
    private void initShadeMenu()
    {
        if (!readOnlyMode) {
            View view = LayoutInflater.from(this).inflate(R.layout.plan_detail_activity_shade_layout, null);
            shadeView = view.findViewById(R.id.shade_view);
            actionsMenu = (FloatingActionsMenu) view.findViewById(R.id.actions_edit);
            addLocationButton = (FloatingActionButton) view.findViewById(R.id.action_location_add);
            addHotelButton = (FloatingActionButton) view.findViewById(R.id.action_location_hotel);
            addMemoButton = (FloatingActionButton) view.findViewById(R.id.action_location_memo);
            addTransportButton = (FloatingActionButton) view.findViewById(R.id.action_location_transport);

            actionsMenu.setOnFloatingActionsMenuUpdateListener(menuUpdateListener);

            addLocationButton.setOnClickListener(clickListener);
            addHotelButton.setOnClickListener(clickListener);
            addMemoButton.setOnClickListener(clickListener);
            addTransportButton.setOnClickListener(clickListener);

            View anchor = getWindow().getDecorView().findViewById(android.R.id.content);
            if (anchor != null && anchor instanceof ViewGroup && null != view) {
                ((ViewGroup)anchor).addView(view);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls see the new extras instead of those from the first
        // launch.
        setIntent(intent);

        // 从其他页面添加地点后跳回，定位到对应的天
        if(getIntent() != null && getIntent().hasExtra("add_location_to_day")){
            // Returning from an add flow with a day reloads the plan by plan_id into mPlanID,
            // assumes locations now exist, rebuilds the list and scrolls to that day.
            addLocationToDay = getIntent().getIntExtra("add_location_to_day", -1);
            mPlanID = getIntent().getIntExtra("plan_id", 0);
            hasLocations = true;
            PlanService planService = new PlanService();
            plan = planService.getPlan(mPlanID);

            updateView();
            scrollToAddedDay();
        }
    }

    private void scrollToAddedDay()
    {
        // Acts only for a real day index once the adapter and list exist; the work is posted so it
        // runs after the pending layout pass.
        if (addLocationToDay > -1 && planDetailAdapter != null && recyclerView != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Maps the day section to its adapter position. A synthetic ACTION_CANCEL ends
                    // any drag or fling in progress so it does not fight the jump.
                    final int position = planDetailAdapter.getPositionForSection(addLocationToDay);

                    recyclerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));

                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                // Header views come before the adapter rows, so their count is
                                // added: section position 7 with one header scrolls to 8, with
                                // offset 0 placing that day at the top.
                                layoutManager.scrollToPositionWithOffset(position + recyclerView.getHeaderViewsCount(), 0);
                            } else {
                                recyclerView.getLayoutManager().scrollToPosition(
                                    position + recyclerView.getHeaderViewsCount()
                                );
                            }
                        }
                    });
                }
            });
        }
    }

    private void initPlanData()
    {
        // The presenter gets the same planItems list the adapter draws. The branches below pick
        // the source in order: local plan, then invitation id, then pending items.
        presenter = new PlanDetailPresenter(this, planItems);

        if (plan != null) {
            // The cover goes to both the export photo view and the header; the blurred copy in the
            // weather shade is loaded only when a cover name exists.
            photoView.setHeadViewUrl(plan.cover_name);
            ImageUtils.displayImage(plan.cover_name, coverImageView, imageLoadCallback, null);
            if (plan.cover_name != null) {
                loadBlurredCover(plan.cover_name);
            }
            updateTitleAndDesc();
            // mPlanCache.init returns the number of locations it loaded, so any positive count
            // means the plan has locations.
            hasLocations = ChufabaApplication.mPlanCache.init(plan) > 0;
            updateView();
            scrollToAddedDay();

            requestWeather();

            // 检查同行状态
            if (readOnlyMode && ChufabaApplication.getCurrentUser() != null) {
                // A read-only local plan checks this user's partner record. Joined status does
                // nothing. Plan deleted, removed from the trip, or left each opens a closing
                // dialog that also deletes this user's partner record; any other status does
                // nothing.
                Partner partner = new PartnerService().getByPlanServerIdAndUserId(plan.server_id, ChufabaApplication.getCurrentUser().main_account);
                if (partner != null && partner.subscribed_status != Partner.SUBSCRIBED_STATUS_JOINED) {
                    if (partner.subscribed_status == Partner.SUBSCRIBED_STATUS_PLAN_DELETED) {
                        showExitDialog("本次同行已被删除", "退出并删除", true);
                    }
                    else if (partner.subscribed_status == Partner.SUBSCRIBED_STATUS_REJECTED) {
                        showExitDialog("你已被移出本次同行", "退出并删除", true);
                    }
                    else if (partner.subscribed_status == Partner.SUBSCRIBED_STATUS_LEAVE) {
                        showExitDialog("你已退出本次同行", "哦~", true);
                    }
                }
            }
        }
        else if (!StringUtils2.isBlank(invitationId)) {
            // An invitation has no local plan yet, so rows are made non-editable before the server
            // fetch fills them.
            planDetailAdapter.setEditable(false);

            loadServerPlan();
        }
        else if (pendingItems != null && pendingItems.size() > 0) {
            // Pending items are copied straight into the shared list; updateView is not called, so
            // the guide and product requests are not started.
            planItems.clear();
            planItems.addAll(pendingItems);

            planDetailAdapter.notifyDataSetChanged();
        }
    }

    // Shows a one-button dialog that cannot be cancelled by an outside tap; every dismissal runs
    // the callback, which finishes the screen.
    private void showExitDialog(String text, String btnText, final boolean removePartner) {
        CommonDialog2 dialog = new CommonDialog2(this);
        dialog.setShowTitle(false);
        dialog.setMessage(text);
        dialog.setShowCancelButton(false);
        dialog.enableOutsideTouchCancel(false);
        dialog.setConfirmText(btnText);
        dialog.setDismissCallback(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removes this user's partner record and, when no partner records remain for that
                // server id, deletes the local copy of the plan without logging a change. This
                // reads plan.server_id, so callers pass true only when plan is set.
                if (removePartner) {
                    PartnerService partnerService = new PartnerService();
                    partnerService.removeByPlanAndUserId(plan.server_id, ChufabaApplication.getCurrentUser().main_account);

                    if (partnerService.countOfPlanServerId(plan.server_id) <= 0) {
                        new PlanService().deletePlanByServerIdWithoutChangeLog(plan.server_id);
                    }
                }

                finish();
            }
        });
        dialog.show();
    }

    private void loadServerPlan() {
        // Shows the progress bar and hides the error tip while the invitation fetch runs; the
        // token is null when nobody is signed in.
        if (!serverPlanLoading) {
            serverPlanLoading = true;

            progressBarLayout.setVisibility(View.VISIBLE);
            errorTipView.setVisibility(View.GONE);

            User user = ChufabaApplication.getCurrentUser();
            TravelApi.getInvitation(this, invitationId,
                    user != null ? user.auth_token : null, new ResultCallback<ServerPlanVO>() {
                        @Override
                        public void onSuccess(int statusCode, ServerPlanVO data) {
                            serverPlanLoading = false;

                            progressBarLayout.setVisibility(View.GONE);
                            serverPlan = data;
                            if (serverPlan != null && serverPlan.mPlan != null) {
                                // After the header is filled, the subscribed value picks the next
                                // step: 1 loads weather and shows the join prompt; 2, 5 and 6 each
                                // show a closing dialog that keeps local data; any other value
                                // leaves the plan on screen.
                                hasLocations = serverPlan.mPlanDetailItems.size() > 0;
                                fillServerPlanHeader();

                                // 检查是否已加入
                                if (serverPlan.subscribed == 1) {
                                    requestWeather();
                                    // Also asks for weather for the plan's destination cities,
                                    // without a callback in this class.
                                    WeatherConnection.getWeather(PlanDetailActivity.this, collectServerCities(), null);

                                    showInvitationDialog();
                                }
                                else if (serverPlan.subscribed == 2) {
                                    showExitDialog("你已加入本次同行，请在行程列表中查看", "哦~", false);
                                }
                                else if (serverPlan.subscribed == 5) {
                                    showExitDialog("你已退出本次同行", "哦~", false);
                                }
                                else if (serverPlan.subscribed == 6) {
                                    showExitDialog("本次同行已被删除", "退出并删除", false);
                                }
                            }
                            else {
                                // A reply without a plan shows the error tip and a dialog that
                                // closes the screen when dismissed.
                                errorTipView.setVisibility(View.VISIBLE);

                                CommonDialog2 dialog = new CommonDialog2(PlanDetailActivity.this);
                                dialog.setShowTitle(false);
                                dialog.setMessage("该计划已被作者删除");
                                dialog.setShowCancelButton(false);
                                dialog.setConfirmText("知道了");
                                dialog.setDismissCallback(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                dialog.show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            // On failure the error tip appears, and tapping it calls
                            // loadServerPlan again.
                            serverPlanLoading = false;
                            progressBarLayout.setVisibility(View.GONE);
                            errorTipView.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    private void showInvitationDialog() {
        // The inviter's name and a space are prepended only when known, followed by the invitation
        // line and the plan title.
        String invitationText = (StringUtils2.isBlank(invitationFromUserName) ? "" : (invitationFromUserName + " ")) +
                "邀请你加入同行\n" +
                serverPlan.mPlan.title;

        CommonDialog2 dialog = new CommonDialog2(this);

        // Back press and outside taps are blocked, so the user must choose: later finishes the
        // screen, and join needs a signed-in user.
        dialog.setBackPressBlocked(true);
        dialog.setShowTitle(false).setMessage(invitationText).enableOutsideTouchCancel(false)
                .setCancelText("稍后再说").setCancelListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object tag) {
                        finish();
                    }
                }).setConfirmText("加入").setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object tag) {
                        if (ChufabaApplication.getCurrentUser() != null) {
                            progressBarLayout.setVisibility(View.VISIBLE);

                            TravelApi.joinInvitation(PlanDetailActivity.this, invitationId, ChufabaApplication.getCurrentUser().auth_token,
                                    new ResultCallback<String>() {
                                        @Override
                                        public void onSuccess(int statusCode, String data) {
                                            handleJoinResult(statusCode, data);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Throwable error) {
                                            ToastUtils.showMessage("出错了，请重试");
                                            finish();
                                        }

                                        // A non-blank reply is the chat group id. It is stored on
                                        // the server plan before subscribeToPlan writes the local
                                        // records; a blank reply shows an error. The screen
                                        // finishes in every case.
                                        public void handleJoinResult(int statusCode, String data) {
                                            if (!StringUtils2.isBlank(data)) {
                                                ToastUtils.showMessage("已加入");
                                                serverPlan.mPlan.hx_group_id = data;
                                                subscribeToPlan();

                                                finish();
                                            }
                                            else {
                                                ToastUtils.showMessage("出错了，请重试");
                                                finish();
                                            }
                                        }
                                    });
                        }
                    }
                }).show();
    }

    private void subscribeToPlan() {
        // Works in stages that can each stop early. An existing partner record ends the method;
        // otherwise one is created and the plan marked unread. An existing local plan for that
        // server id then ends it; otherwise the plan, its destinations and its locations are
        // created locally.
        if (serverPlan != null && serverPlan.mPlan != null && ChufabaApplication.getCurrentUser() != null) {
            PartnerService partnerService = new PartnerService();
            if (partnerService.countOfPlanServerIdAndUserId(
                    serverPlan.mPlan.server_id, ChufabaApplication.getCurrentUser().main_account) > 0) {
                ToastUtils.showMessage("已加入");
                return;
            }

            partnerService.createByNewSubscribedPlan(serverPlan.mPlan.server_id, ChufabaApplication.getCurrentUser().main_account);
            ChufabaApplication.addUserUnReadPlan(serverPlan.mPlan.uuid);

            PlanService planService = new PlanService();
            if (planService.countOfPlan(serverPlan.mPlan.server_id) > 0) {
                ToastUtils.showMessage("已加入");
                return;
            }

            planService.createSubscribedPlan(serverPlan.mPlan, serverPlan.mDestinations);

            LocationService locationService = new LocationService();
            locationService.createLocationsOfSubscribedPlan(serverPlan.mPlanDetailItems, serverPlan.mPlan.server_id);

            ToastUtils.showMessage("已加入");
        }
    }

    private void showScrollGuide()
    {
        // Runs at most once per instance, and only while the first-scroll preference is true and
        // the plan has locations.
        if (ChufabaApplication.getBoolean("guide_user_first_scroll", true)
                && !guideShown && hasLocations) {
            guideShown = true;
            guideOverlayLayout = new FrameLayout(this);
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            guideOverlayLayout.setLayoutParams(overlayParams);
            guideOverlayLayout.setBackgroundColor(getResources().getColor(R.color.common_white));
            // The overlay starts fully transparent but is clickable, so it swallows touches as
            // soon as it is added to the decor view.
            guideOverlayLayout.setAlpha(0f);

            guideImageView = new ImageView(this);
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.CENTER;
            guideImageView.setLayoutParams(imageParams);
            guideImageView.setPadding(0, DisplayUtil.dpToPx(100),0 ,0);
            guideImageView.setImageResource(R.drawable.location_list_guide_scroll);

            guideOverlayLayout.addView(guideImageView);

            guideOverlayLayout.setClickable(true);

            FrameLayout contentRoot = (FrameLayout)getWindow().getDecorView();
            contentRoot.addView(guideOverlayLayout);

            // After 400 ms the overlay fades to 0.96 over 400 ms. Only then does it get the tap
            // listener that removes it, so taps during the first 400 ms are swallowed without
            // closing it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator fadein = ObjectAnimator.ofFloat(guideOverlayLayout, "alpha", 0, 0.96f);
                    fadein.setDuration(400);
                    fadein.start();

                    guideOverlayLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            guideImageView.setVisibility(View.GONE);
                            guideOverlayLayout.setVisibility(View.GONE);
                            FrameLayout contentRoot = (FrameLayout)getWindow().getDecorView();
                            contentRoot.removeView(guideOverlayLayout);
                        }
                    });
                }
            }, 400);
        }
    }

    /**
     * 更新行程标题
     */
    private void updateTitleAndDesc()
    {
        // A blank title leaves whatever text the header already shows.
        if (!StringUtils2.isBlank(plan.title)) {
            titleTextView.setText(plan.title); // 行程标题
            photoView.setTitle(plan.title);
        }

        // The formatted destination text fills both the header and the export view.
        // loadSearchAndProductCount later trims this header text by six characters at each end for
        // the product query.
        String countries = planDestinationService.getPlanDestinationStr(plan.id);
        descTextView.setText(CommonUtils.formatCategoryTags(countries)); // 设置目的地信息
        photoView.setSubTitle(CommonUtils.formatCategoryTags(countries));
    }


    // Fills the header from the invitation plan: the cover, its blurred copy and the title, plus a
    // description made of a partner count, departure date, duration and destination names.
    private void fillServerPlanHeader()
    {
        if (serverPlan != null && serverPlan.mPlan != null) {
            photoView.setHeadViewUrl(serverPlan.mPlan.cover_name);
            ImageUtils.displayImage(serverPlan.mPlan.cover_name, coverImageView, imageLoadCallback, null);
            loadBlurredCover(serverPlan.mPlan.cover_name);

            titleTextView.setText(serverPlan.mPlan.title);

            StringBuilder descBuilder = new StringBuilder();
            if (serverPlan.mPlan.partner_count > 0) {
                // The count shown is partner_count plus one; a plan with 2 partners, a duration of
                // 5, no departure date and destinations A and B gives a bracketed 3, then "5天 /
                // A、B".
                descBuilder.append("[").append((serverPlan.mPlan.partner_count + 1)).append("人同行]");
            }

            if (!StringUtils2.isBlank(serverPlan.mPlan.departure_date)) {
                descBuilder.append(CommonUtils.convertToDotDate(serverPlan.mPlan.departure_date,
                        "yyyy/MM/dd")).append(" / ");
            }

            descBuilder.append(serverPlan.mPlan.duration).append("天");

            if (serverPlan.mDestinations.size() > 0) {
                descBuilder.append(" / ");

                for (PlanDestination destination : serverPlan.mDestinations) {
                    if (destination != null) {
                        descBuilder.append(destination.name);
                        descBuilder.append("、");
                    }
                }

                // Drops the separator left after the last name. If every destination was null, the
                // " / " stays at the end.
                if (descBuilder.charAt(descBuilder.length() - 1) == '、') {
                    descBuilder.deleteCharAt(descBuilder.length() - 1);
                }
            }

            descTextView.setText(descBuilder.toString());

            // The bottom bar is hidden because a server plan cannot be edited here, and the
            // presenter converts the server plan into rows in planItems.
            headerView.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);

            presenter.loadServerPlan(serverPlan);
            planDetailAdapter.notifyDataSetChanged();
        }
    }

    private void requestWeather()
    {
        // With a known city, weather is requested directly. Otherwise a one-shot location fix is
        // reverse-geocoded in locationResponseHandler, which stores the city and then requests the
        // weather; on the first call the name is still empty, so a location is requested.
        if (!StringUtils2.isBlank(weatherCityName)) {
            List<String> cityList = new ArrayList<String>();
            cityList.add(weatherCityName);
            WeatherConnection.getWeather(this, cityList, weatherResponseHandler);
        }
        else {
            // 手动开启定位
            ChufabaApplication.getMapLocationManager().requestLocationOnce(locationCallback);
        }
    }

    private void showWeather() {
        if (currentWeather != null) {
            // Builds "city，condition low°~high°" from whichever parts exist; for example 18 and 25
            // add " 18°~25°".
            StringBuilder textBuilder = new StringBuilder();
            if (!StringUtils2.isBlank(currentWeather.city)) {
                textBuilder.append(currentWeather.city);
            }

            if (!StringUtils2.isBlank(currentWeather.currentCondition)) {
                if (textBuilder.length() > 0) {
                    textBuilder.append("，");
                }
                textBuilder.append(currentWeather.currentCondition);
            }

            if (currentWeather.forecast != null && currentWeather.forecast.size() > 0 && currentWeather.forecast.get(0) != null) {
                WeatherVO.WeatherItem item = currentWeather.forecast.get(0);
                // Integer.MIN_VALUE marks a missing temperature, so the range is shown only when
                // both bounds are present.
                if (item.lowestTemp != Integer.MIN_VALUE && item.highestTemp != Integer.MIN_VALUE) {
                    if (textBuilder.length() > 0) {
                        textBuilder.append(" ");
                    }
                    textBuilder.append(item.lowestTemp).append("°").append("~")
                            .append(item.highestTemp).append("°");
                }
            }

            if (!StringUtils2.isBlank(currentWeather.currentConditionImageName)) {
                // The icon is a drawable named "s_" plus the server's image name. An id of 0 means
                // no such drawable exists, so the no-data icon is used instead.
                int weatherImageId = getResources().getIdentifier("s_" + currentWeather.currentConditionImageName,
                        "drawable", getPackageName());
                if (weatherImageId != 0) {
                    weatherIconView.setImageResource(weatherImageId);
                }
                else {
                    weatherIconView.setImageResource(R.drawable.s_nodata);
                }
            }
            else {
                weatherIconView.setImageResource(R.drawable.s_nodata);
            }

            // Shows the no-data tip when no part of the text could be filled.
            if (textBuilder.length() > 0) {
                weatherTextView.setText(textBuilder);
            }
            else {
                weatherTextView.setText(getString(R.string.plan_detail_weather_tip_no_data));
            }
        }
    }

    ////////////////////////////////////////////////////////////
    // 地图定位
    ////////////////////////////////////////////////////////////
    private MapLocationManager.LocationChangeCallBack locationCallback = new MapLocationManager.LocationChangeCallBack() {
        @Override
        public void onLocationChange(PositionVO location) {
            // A null position or a failed fix shows the no-data tip. A valid position is also
            // given to the adapter, and its coordinates are narrowed to float for reverse
            // geocoding.
            LogUtils.debug(tag, "onLocationChange: " + location);
            if (null == location) {
                LogUtils.error(tag, "onLocationChange: null PositionVO");
                weatherTextView.setText(getString(R.string.plan_detail_weather_tip_no_data));
            } else {
                planDetailAdapter.setUserPosition(location);
                GeocodeApi.decodeGeolocation(PlanDetailActivity.this, (float)location.latitude, (float)location.longitude,
                        locationResponseHandler);
            }
        }

        @Override
        public void onLocateFail() {
            LogUtils.error(tag, "onLocateFail");
            weatherTextView.setText(getString(R.string.plan_detail_weather_tip_no_data));
        }
    };

    private ResultCallback<String> locationResponseHandler = new ResultCallback<String>() {
        @Override
        public void onSuccess(int statusCode, String data) {
            handleLocation(statusCode, data);
        }

        @Override
        public void onFailure(int statusCode, Throwable error) {
            weatherTextView.setText(getString(R.string.plan_detail_weather_tip_no_data));
        }

        // A non-blank city is cached, so later requestWeather calls skip locating. The weather
        // screen is told over a local broadcast, and the weather request follows.
        public void handleLocation(int statusCode, String currentCityName) {
            if (!StringUtils2.isBlank(currentCityName)) {
                weatherCityName = currentCityName;

                // 通知天气页面
                Intent intent = new Intent(LocationListWeatherActivity.EXTRA_BROADCAST_ACTION);
                intent.putExtra(LocationListWeatherActivity.EXTRA_GET_MY_LOCATION, weatherCityName);
                LocalBroadcastManager.getInstance(PlanDetailActivity.this).sendBroadcast(intent);

                List<String> cityList = new ArrayList<String>();
                cityList.add(currentCityName);
                WeatherConnection.getWeather(PlanDetailActivity.this, cityList, weatherResponseHandler);
            }
            else {
                weatherTextView.setText(getString(R.string.plan_detail_weather_tip_no_data));
            }
        }
    };

    private ResultCallback<List<WeatherVO>> weatherResponseHandler = new ResultCallback<List<WeatherVO>>() {
        @Override
        public void onSuccess(int statusCode, List<WeatherVO> data) {
            handleWeather(statusCode, data);
        }

        @Override
        public void onFailure(int statusCode, Throwable error) {
            LogUtils.error(tag, "mWeatherResponseHandler | onFailure: " + statusCode + ", " + error);
            weatherTextView.setText(getString(R.string.plan_detail_weather_tip_no_data));
        }

        // Only the first entry is shown; an empty or null list leaves the weather text unchanged.
        public void handleWeather(int statusCode, List<WeatherVO> data) {
            LogUtils.debug(tag, "mWeatherResponseHandler | onSuccess: " + data);
            if (data != null && data.size() > 0) {
                currentWeather = data.get(0);

                showWeather();
            }
        }
    };

    // One listener serves the header, title bar, bottom bar and floating buttons, dispatching on
    // the view id. Several header cases deliberately fall through to the matching menu case.
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            switch (view.getId()) {
                case R.id.plan_detail_header_image:
                    showHeaderInfo();
                    break;

                case R.id.plan_detail_header_more:
                    showHeaderSettings();
                    break;

                // Falls through without a break: the header first returns to its info row, then
                // the plan editor opens with PLAN_SETTING as the request code.
                case R.id.plan_detail_header_setting:
                    showHeaderInfo();
                case R.id.plan_menu_setting: {
                    dismissPopup();

                    Intent intent = new Intent(PlanDetailActivity.this, PlanEdittingActivity.class);
                    intent.putExtra(PlanEdittingActivity.PLAN_ENTITY_KEY, plan);
                    startActivityForResult(intent, PLAN_SETTING);
                    break;
                }

                // Falls through to the share case; calling showHeaderInfo twice has no extra
                // effect.
                case R.id.plan_detail_header_share:
                    showHeaderInfo();
                case R.id.plan_menu_share:
                    showHeaderInfo();

                    dismissPopup();

                    sharePlan(plan);
                    break;

                case R.id.plan_detail_header_export: {
                    if(planItems.size()>0){
                        List<String> names = new ArrayList<>();
                        names.add("简易行程单");
                        names.add("完整行程单");
                        SlideUpListDialog.showItemsDialog(PlanDetailActivity.this, names, null, new SlideUpListDialog.OnItemClickListener() {
                            @Override
                            public void onClick(int position)
                            {
                                // Position 0 is the simple itinerary and 1 the full one. The photo
                                // view renders planItems in that mode and saves the picture to the
                                // album.
                                photoView.setExportModel(position);
                                photoView.setItems(planItems, position);
                                photoView.saveToAlbum();
                            }
                        });
                    }else{
                        ToastUtils.showMessage("行程为空哦,先创建行程吧");
                    }
                    break;
                }

                case R.id.plan_detail_header_delete:
                    showHeaderInfo();

                // The delete dialog is built once, and the call to show it is skipped while it is
                // already showing; confirming runs deletePlanCallback.
                case R.id.plan_menu_delete: {
                    dismissPopup();
                    if (deletePlanDialog == null) {
                        deletePlanDialog = new CommonDialog2(PlanDetailActivity.this);
                        deletePlanDialog.setShowTitle(false).setMessage("确定删除此行程？")
                                .setConfirmText(getString(R.string.common_delete))
                                .setConfirmListener(deletePlanCallback);
                    }
                    if (!deletePlanDialog.isShowing()) {
                        deletePlanDialog.show();
                    }

                    break;
                }

                case R.id.plan_detail_header_copy:
                    showHeaderInfo();

                    // Copying needs a stored local plan, since the copy and append work from
                    // plan.id.
                    if (plan != null && plan.id != null) {
                        showCopyPlanDialog();
                    }

                    break;

                case R.id.plan_detail_header_group_add: {
                    showHeaderInfo();

                    // Takes the server id from the local plan, or else from the invitation plan.
                    // An unsynced plan has id 0, and nothing opens.
                    int serverId = 0;
                    if (plan != null) {
                        serverId = plan.server_id;
                    }
                    else if (serverPlan != null && serverPlan.mPlan != null){
                        serverId = serverPlan.mPlan.server_id;
                    }

                    if (serverId > 0) {
                        startActivity(new Intent(PlanDetailActivity.this, PartnerInvitationActivity.class)
                                .putExtra(PartnerInvitationActivity.EXTRA_PLAN_ID, serverId));
                    }

                    break;
                }

                case R.id.plan_detail_header_group_exit:
                    showHeaderInfo();
                    exitGroup();
                    break;

                case R.id.plan_detail_header_weather_layout: {
                    Intent intent = new Intent(PlanDetailActivity.this, LocationListWeatherActivity.class);
                    intent.putExtra(LocationListWeatherActivity.EXTRA_MYCITY, weatherCityName);
                    // Invitation mode sends the server destinations; otherwise the cities come
                    // from the plan cache. The cover name, or an empty string, plus the plan id
                    // lets the weather screen pick an image.
                    if (!StringUtils2.isBlank(invitationId)) {
                        intent.putStringArrayListExtra(LocationListWeatherActivity.EXTRA_DESTINATIONS, collectServerCities());
                    }
                    else {
                        intent.putStringArrayListExtra(LocationListWeatherActivity.EXTRA_DESTINATIONS, collectLocationCities());
                    }

                    String coverImage = "";
                    int coverResourceId = 0;
                    if (plan != null) {
                        if (!StringUtils2.isBlank(plan.cover_name)) {
                            coverImage = plan.cover_name;
                            coverResourceId = plan.id;
                        }
                        else {
                            coverResourceId = plan.id;
                        }
                    }
                    else if (serverPlan != null && serverPlan.mPlan != null && serverPlan.mPlan.id != null) {
                        coverResourceId = serverPlan.mPlan.id.intValue();
                    }
                    intent.putExtra(LocationListWeatherActivity.EXTRA_COVER_NAME, coverImage);
                    intent.putExtra(LocationListWeatherActivity.EXTRA_COVER_ID, coverResourceId);

                    startActivity(intent);
                    break;
                }
                case R.id.plan_detail_header_strategy_layout: {
                    // With no local plan this falls back to the invitation plan. The guide list is
                    // attached only after the search has returned.
                    Plan currentPlan = plan != null ? plan : serverPlan.mPlan;

                    Intent intent = new Intent(PlanDetailActivity.this, StrategyActivity.class);
                    intent.putExtra(StrategyActivity.EXTRA_STRATEGY_URL, destinationQuery);
                    intent.putExtra(StrategyActivity.EXTRA_DRAWEE_PLAN, currentPlan);

                    if (searchResult != null) {
                        intent.putParcelableArrayListExtra(StrategyActivity.EXTRA_STRATEGY_LIST, (ArrayList<? extends android.os.Parcelable>)searchResult.getData());
                    }

                    startActivity(intent);
                    break;
                }
                case R.id.item_relativelayout: {
                    // 产品预订入口

                    orderMaskView.setVisibility(View.GONE);  // 取消泡泡提示
                    // Saving "order_mask" hides the bubble for good. The address is the
                    // destination text, or the title when that is empty, and the POI ids come from
                    // getLocationPOIs.
                    ChufabaApplication.save("order_mask", true);
                    Intent intent = new Intent(PlanDetailActivity.this, ProductActivity.class);

                    // 目的地为空时用行程标题代替
                    String titleTextStr = descTextView.getText().toString();
                    if (StringUtils.isEmpty(titleTextStr)) {
                        intent.putExtra("address", titleTextView.getText().toString());     // 地点名称
                    } else {
                        intent.putExtra("address", titleTextStr);
                    }
                    intent.putExtra("pois", getLocationPOIs());
                    startActivity(intent);
                    break;
                }

                case R.id.plan_detail_activity_edit: {
                    Intent intent = new Intent(PlanDetailActivity.this, LocationListEditActivity.class);
                    intent.putExtra("plan_id", plan.id);
                    startActivityForResult(intent, LOCATION_EDIT_PLAN);
                    break;
                }
                case R.id.plan_detail_activity_record:
                case R.id.plan_detail_title_publish:
                    openJournalEditor(); // 开启足记编辑
                    break;

                case R.id.plan_detail_arrange_adopt: {
                    // Replaces the plan's locations with the previewed items and reports RESULT_OK
                    // to the caller before closing.
                    presenter.replaceLocations(pendingItems);
                    setResult(RESULT_OK);
                    finish();

                    break;
                }

                case R.id.action_location_add:

                    MobclickAgent.onEvent(PlanDetailActivity.this, "add_location");
                    // Each add button collapses the menu and waits 100 ms before opening its
                    // screen, so the collapse starts first. When no stored plan exists, plan id 0
                    // is sent.
                    actionsMenu.collapse();
                    LocationAddManager.getInstance().openAddMode();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PlanDetailActivity.this, LocationListAddActivity.class);
                            intent.putExtra("plan_id", plan != null && plan.id != null ? plan.id.intValue() : 0);
                            startActivityForResult(intent, ADD_POI_RESULT);
                        }
                    }, 100);
                    break;

                case R.id.action_location_hotel:

                    MobclickAgent.onEvent(PlanDetailActivity.this, "add_hotel");
                    actionsMenu.collapse();

                    // 酒店
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PlanDetailActivity.this, AddHotelActivity.class);
                            intent.putExtra(AddHotelActivity.PLAN_EXTRA_KEY, plan.id);
                            startActivity(intent);
                        }
                    }, 100);
                    break;

                case R.id.action_location_transport:

                    MobclickAgent.onEvent(PlanDetailActivity.this, "add_transport");
                    actionsMenu.collapse();

                    // 交通
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PlanDetailActivity.this, LocationTransportEditActivity.class);
                            intent.putExtra("plan_id", plan != null && plan.id != null ? plan.id.intValue() : 0);

                            startActivityForResult(intent, ADD_POI_RESULT);
                        }
                    }, 100);

                    break;

                case R.id.action_location_memo: {

                    MobclickAgent.onEvent(PlanDetailActivity.this, "add_memo");
                    actionsMenu.collapse();

                    // 备注
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PlanDetailActivity.this, LocationDetailMemoActivity.class);
                            intent.putExtra("plan_id", plan.id);
                            startActivityForResult(intent, ADD_POI_RESULT);
                        }
                    }, 100);

                    break;
                }

                case R.id.plan_detail_title_map: {
                    Intent intent = new Intent(PlanDetailActivity.this, LocationListMapActivity.class);
                    // Opens the map on today's day index, or -1 outside the trip, with every day's
                    // locations.
                    intent.putExtra(LocationListMapActivity.CUR_DAY_EXTRA, computeTodayIndex());
                    intent.putExtra(LocationListMapActivity.LOCATIONS_EXTRA, buildMapDays());

                    startActivity(intent);
                    break;
                }

                case R.id.plan_detail_title_partner:
                    openPartnerSettings();
                    break;

                default:
                    break;
            }
        }
    };
    ///////////////////////////////////////////////////////
    private void showCopyPlanDialog() {
        // Picks from the signed-in user's plans, or from account 0's plans when nobody is signed
        // in; the current plan's title is shown in the dialog.
        if (copyPlanDialog == null) {
            copyPlanDialog = new PlanPickerDialog(this);
        }

        List<Plan> allPlans;
        if (ChufabaApplication.getCurrentUser() != null) {
            allPlans = new PlanService().getPlans(ChufabaApplication.getCurrentUser().main_account);
        }
        else {
            allPlans = new PlanService().getPlans(0);
        }

        copyPlanDialog.showPlans(copyPlanListener, plan.title, allPlans);
    }

    private PlanPickerDialog.PlanPickListener copyPlanListener = new PlanPickerDialog.PlanPickListener() {
        @Override
        public void onPlanPicked(int result) {
            // -1 means copy into a new plan, which is marked unread. Any other value is passed to
            // append as the target plan.
            if (result == -1) {
                if (plan != null) {
                    Plan copyPlan = new PlanService().copyPlan(plan.id);
                    ChufabaApplication.addUserUnReadPlan(copyPlan.uuid);
                }

                // 新建成功提示
                ToastUtils.showMessage(getString(R.string.common_success_create_plan));
            }
            else {
                new PlanService().append(plan, ChufabaApplication.getCurrentUser(), result);

                // 追加成功提示
                ToastUtils.showMessage(getString(R.string.common_success_append_plan));
            }
        }
    };

    private PlanDetailEmptyView.EmptyCallback emptyCallback = new PlanDetailEmptyView.EmptyCallback() {
        @Override
        public void onArrangeClick() {
            // The arrange and recommend buttons open their screens for this plan and come back
            // through onActivityResult, with PLAN_ARRANGE and ADD_POI_RESULT.
            Intent intent = new Intent(PlanDetailActivity.this, PlanArrangeActivity.class);
            intent.putExtra("plan_id", plan.id);
            startActivityForResult(intent, PLAN_ARRANGE);
        }

        @Override
        public void onRecommendClick() {
            Intent intent = new Intent(PlanDetailActivity.this, PlanRecommendActivity.class);
            intent.putExtra("plan_id", plan.id);
            startActivityForResult(intent, ADD_POI_RESULT);
        }

        @Override
        public void onCustomClick() {
            // Sends the comma-joined city names as the keywords parameter; the reply is handled by
            // the cityTaskId case of onSuccess and onFail.
            String cityQuery = buildCityQuery();
            HttpTask cityTask = new HttpTask(cityTaskId, "httpGet", SynCity.class, taskListener,
                    "https://api.trip-designer.example/v3/place/cfbCitys?");
            cityTask.setAppendParams(true);
            cityTask.putParam("keywords", cityQuery);
            ChufabaApplication.app.addTask(cityTask);
        }
    };

    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    // Swaps the header's info row for the settings row that fits the mode; showHeaderInfo below
    // swaps back and hides both settings rows.
    private void showHeaderSettings() {
        headerShowLayout.setVisibility(View.GONE);
        if (readOnlyMode) {
            readonlySettingLayout.setVisibility(View.VISIBLE);
        }
        else {
            headerSettingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showHeaderInfo() {
        headerSettingLayout.setVisibility(View.GONE);
        readonlySettingLayout.setVisibility(View.GONE);
        headerShowLayout.setVisibility(View.VISIBLE);
    }

    private String getLocationPOIs() {

        // Joins the poi_id of each LOCATION row with a trailing comma; ids 11 and 12 give
        // "11,12,". With no local plan the result is empty.
        String pois = "";
        int size = planItems.size();
        if (plan != null && size > 0) {
            for (int i = 0; i < size; i++) {
                if (planItems.get(i).getItemType() == PlanDetailItemType.LOCATION.value()) {
                    pois = pois + ((Location) planItems.get(i)).poi_id + ",";
                }
            }
        }
        return pois;
    }

    private CommonDialog2.OnDialogButtonClickListener deletePlanCallback = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object tag) {
            // Removes "&" plus the first eight uuid characters from the stored journal-image list.
            // Example: prefix "abcd1234" turns "&abcd1234&ffff0000" into "&ffff0000". The plan is
            // then deleted and the screen closes.
            if (plan != null) {

                // 移除该行程在足记提示中的记录
                String uuidPrefix = plan.uuid.substring(0, 8);
                String preUuidStr = ChufabaApplication.getString(JournalEditActivity.SHOW_IMAGE_UUID_KEY);
                if (preUuidStr != null) {
                    String uuidStr = preUuidStr.replace("&" + uuidPrefix, "");
                    ChufabaApplication.save(JournalEditActivity.SHOW_IMAGE_UUID_KEY, uuidStr);
                }

                new PlanService().delete(plan);

                finish();
            }
        }
    };

    private ImageUtils.LoadCallback imageLoadCallback = new ImageUtils.LoadCallback() {
        @Override
        public void onSuccess(Object tag, Bitmap bitmap) {

        }

        @Override
        public void onFail(Object tag) {
            // On a failed cover load, the load is retried on the UI thread with a callback that
            // does nothing, so a second failure cannot start another retry.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageUtils.LoadCallback callback = new ImageUtils.LoadCallback() {
                        @Override
                        public void onSuccess(Object tag, Bitmap bitmap) {
                        }

                        @Override
                        public void onFail(Object tag) {
                        }
                    };

                    // A blank cover name falls back to a built-in cover chosen by plan id, which
                    // also feeds the export view and the blurred shade. A server plan uses the
                    // same fallback by its id.
                    if (plan != null) {
                        if (!StringUtils2.isBlank(plan.cover_name)) {
                            ImageUtils.displayImage(plan.cover_name, coverImageView, callback, null);
                            loadBlurredCover(plan.cover_name);
                        }
                        else {
                            photoView.setHeadViewUrl(ImageUtils.UserImage.getCoverResource(plan.id.intValue()));
                            ImageUtils.displayResImage(ImageUtils.UserImage.getCoverResource(plan.id.intValue()),
                                    coverImageView, callback, null);
                            loadLocalCover(ImageUtils.UserImage.getCoverResource(plan.id.intValue()));
                        }
                    }
                    else if (serverPlan != null && serverPlan.mPlan != null && serverPlan.mPlan.id != null) {
                        ImageUtils.displayResImage(ImageUtils.UserImage.getCoverResource(serverPlan.mPlan.id.intValue()),
                                coverImageView, callback, null);
                        loadLocalCover(ImageUtils.UserImage.getCoverResource(serverPlan.mPlan.id.intValue()));
                    }
                }
            });
        }
    };

    private PlanDetailAdapter.PlanActionListener adapterCallback = new PlanDetailAdapter.PlanActionListener() {
        @Override
        public void onItemClick(int position) {
            // The position rides along as the dialog argument and returns as the tag in
            // deleteItemCallback. The message is chosen by row type: memo, transport, or any other
            // row.
            if (deleteItemDialog == null) {
                deleteItemDialog = new CommonDialog2(PlanDetailActivity.this);
                deleteItemDialog.setShowTitle(false);
                deleteItemDialog.setConfirmText(getString(R.string.common_delete));
            }

            if (position >= 0 && position < planItems.size()) {
                IPlanDetailItem item = planItems.get(position);
                if (item instanceof LocationMemo) {
                    deleteItemDialog.setMessage(getString(R.string.location_list_delete_memo_tip));
                }
                else if (item instanceof LocationTransport) {
                    deleteItemDialog.setMessage(getString(R.string.location_list_delete_transport_tip));
                }
                else {
                    deleteItemDialog.setMessage(getString(R.string.location_list_delete_location_tip));
                }
                deleteItemDialog.showWithArgument(Integer.valueOf(position));
                deleteItemDialog.setConfirmListener(deleteItemCallback);
            }
        }

        @Override
        public void onItemMoved(int from, int to) {
            // The adapter is told about the move only when the presenter actually swapped the
            // items, so the drawn order and the data order stay the same.
            if (presenter.swapItems(from, to)) {
                planDetailAdapter.notifyItemMoved(from, to);
            }
        }

        @Override
        public void onDragFinished() {
            // The order is saved once when the drag ends, not on every single-step move.
            presenter.saveSequence();
        }

        @Override
        public void onDayClick(int day) {
            // Tapping a day header opens the location editor for that day, with LOCATION_EDIT_PLAN
            // as the request code.
            Intent intent = new Intent(PlanDetailActivity.this, LocationListEditActivity.class);
            intent.putExtra("plan_id", plan.id);
            intent.putExtra("add_location_to_day", day);
            startActivityForResult(intent, LOCATION_EDIT_PLAN);
        }
    };

    private CommonDialog2.OnDialogButtonClickListener deleteItemCallback = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object tag) {
            // The tag is the position set in onItemClick. The list animates the row out, and
            // dismissCallback finishes the removal.
            if (tag != null) {
                int position = (Integer) tag;
                IPlanDetailItem item = planItems.get(position);
                if (item != null && presenter.deleteItem(item)) {
                    recyclerView.dismissItem(position);
                }
            }
        }
    };

    PlanDetailRecyclerView.DismissCallback dismissCallback = new PlanDetailRecyclerView.DismissCallback() {
        @Override
        public void onItemDismissed(int position) {
            // Removes the row from the shared list at its position and deletes it through the
            // presenter. onArrangeClick then rebuilds the section index and names so the day
            // sections match the shorter list.
            IPlanDetailItem item = planItems.remove(position);
            if (item != null) {
                presenter.deleteItem(item);
            }
            onArrangeClick();
        }
    };

    // Loads the cover through Fresco with a blur postprocessor into the weather shade. Passing the
    // old controller lets Fresco reuse it when the image changes.
    private void loadBlurredCover(String coverName) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                Uri.parse(ImageUtils.toImageUrl(coverName, true))).setPostprocessor(
                new ReflectionBlurPostprocessor(PlanDetailActivity.this, 25, 25)).build();

        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(weatherShadeView.getController()).build();

        weatherShadeView.setController(controller);
    }

    private void loadLocalCover(int id) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                Uri.parse("res://com.jalrarex.chufaba/" + id)).setPostprocessor(
                new ReflectionBlurPostprocessor(PlanDetailActivity.this, 25, 25)).build();

        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(weatherShadeView.getController()).build();

        weatherShadeView.setController(controller);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the plan, the location to open, the invitation fields and the pending items under
        // the keys onCreate reads back on recreation.
        outState.putParcelable("plan_entity", plan);
        outState.putParcelable("location_entity", locationToOpen);
        outState.putString(PLAN_INVITATION_ID_EXTRA, invitationId);
        outState.putString(PLAN_INVITATION_FROM_USER_NAME_EXTRA, invitationFromUserName);
        outState.putParcelableArrayList("plan_item_list_entity", pendingItems);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        return super.onCreateOptionsMenu(menu);
    }

    private void updateJournalBadge() {
        // Shows the record button's dot while the plan's journal is marked as needing a read; a
        // plan without a uuid leaves the dot unchanged.
        if (plan != null && !StringUtils2.isBlank(plan.uuid)) {
            if (ChufabaApplication.getJournalNeedRead(plan.uuid)) {
                recordTipView.setVisibility(View.VISIBLE);
            }
            else {
                recordTipView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so the taskTop rule applies to the up button
                // too.
                onBackPressed();
                return true;

            case R.id.location_list_partner:
                openPartnerSettings();
                return true;

            case R.id.location_list_map_show: {
                Intent intent = new Intent(PlanDetailActivity.this, LocationListMapActivity.class);
                intent.putExtra(LocationListMapActivity.CUR_DAY_EXTRA, computeTodayIndex());
                intent.putExtra(LocationListMapActivity.LOCATIONS_EXTRA, buildMapDays());

                startActivity(intent);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // Clears the partner-guide flag under a key that includes the user's account when one is
    // signed in. An unsynced plan (server_id <= 0) must sync first; otherwise the chat settings
    // open, with the plan id passed only to the owner.
    private void openPartnerSettings() {
        if (plan != null) {
            if (ChufabaApplication.getCurrentUser() != null) {
                ChufabaApplication.save("guide_user_click_partner" + ChufabaApplication.getCurrentUser().main_account, false);
            }
            else {
                ChufabaApplication.save("guide_user_click_partner", false);
            }

            if (plan.server_id <= 0) {
                syncThenPartner();
            }
            else {
                Intent intent = new Intent(PlanDetailActivity.this, PartnerChatSettingActivity.class);
                if (ChufabaApplication.getCurrentUser() != null
                        && plan.uid == ChufabaApplication.getCurrentUser().main_account) {
                    intent.putExtra(PartnerChatSettingActivity.PLAN_ID_EXTRA, plan.server_id);
                }

                startActivity(intent);
            }
        }

    }

    private void syncThenPartner() {
        // Signed out: a login dialog opens. On success the plan is reloaded by id, and once it has
        // a server id that id is copied over and openPartnerSettings runs again, which now opens
        // the chat settings.
        if (ChufabaApplication.getCurrentUser() == null) {
            LoginDialog.createWithCallback(PlanDetailActivity.this, null, new LoginDialog.LoginCallback() {
                @Override
                public void start(Object tag) {

                }

                @Override
                public void success(Object tag) {
                    if (plan != null) {
                        Plan afterSyncPlan = new PlanService().getPlan(plan.id.intValue());
                        if (afterSyncPlan != null && afterSyncPlan.server_id > 0) {
                            plan.server_id = afterSyncPlan.server_id;
                            openPartnerSettings();
                        }
                    }
                }

                @Override
                public void cancel(Object tag) {

                }
            });
        }
        else {
            CommonDialog2 dialog = new CommonDialog2(PlanDetailActivity.this);

            // Signed in: a one-button dialog that cannot be backed out of. Its dismissal starts a
            // full sync; when the sync ends, the plan is reloaded by uuid and the partner screen
            // retried if it now has a server id, otherwise nothing happens.
            dialog.setShowTitle(false).setMessage("同步之后即可添加同行").setShowCancelButton(false)
                    .setConfirmText("现在同步").enableOutsideTouchCancel(false)
                    .setBackPressBlocked(true).setDismissCallback(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ToastUtils.showMessage("正在同步"); // 对话框消除显示同步提示
                            SyncApi.sync(PlanDetailActivity.this, new SyncListener() {
                                @Override
                                public void onSyncFailed() {
                                }

                                @Override
                                public void onSyncStart() {

                                }

                                @Override
                                public void onSyncFinished(boolean ok) {
                                    if (plan != null) {
                                        Plan afterSyncPlan = new PlanService().getPlan(plan.uuid);
                                        if (afterSyncPlan != null) Log.w("syncSaveDataSuccessed >", afterSyncPlan.uuid +"  " + afterSyncPlan.server_id + " " + afterSyncPlan.id);
                                        if (afterSyncPlan != null && afterSyncPlan.server_id > 0) {
                                            plan.server_id = afterSyncPlan.server_id;
                                            openPartnerSettings();
                                        }
                                    }
                                }

                                @Override
                                public void onSyncCancelled() {
                                }
                            });
                        }
                    }).show();
        }
    }

    private void exitGroup() {
        CommonDialog2 dialog = new CommonDialog2(this);
        dialog.setShowTitle(false).setMessage("退出本次同行？")
                .setConfirmText("退出").setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
            @Override
            public void onClick(Object tag) {
                if (plan != null) {
                    String mAuthToken = ChufabaApplication.getCurrentUser().auth_token;

                    // The server id is stored as the callback's tag, so the local cleanup after
                    // success uses the id from when the request was sent.
                    TravelApi.leavePlan(PlanDetailActivity.this, plan.server_id, mAuthToken, new TaggedResultCallback<Boolean, Integer>(plan.server_id) {
                        @Override
                        public void onTaggedFailure(Integer tag, int statusCode, Throwable error) {
                            ToastUtils.showMessage("出错了，请重试");
                        }

                        @Override
                        public void onTaggedSuccess(Integer tag, int statusCode, Boolean data) {
                            // On true, the same cleanup as showExitDialog runs and the screen
                            // closes; false or a failure shows an error and stays.
                            if (data) {
                                PartnerService partnerService = new PartnerService();
                                partnerService.removeByPlanAndUserId(tag, ChufabaApplication.getCurrentUser().main_account);
                                if (partnerService.countOfPlanServerId(tag) <= 0) {
                                    new PlanService().deletePlanByServerIdWithoutChangeLog(tag);
                                }

                                finish();
                            }
                            else {
                                ToastUtils.showMessage("出错了，请重试");
                            }
                        }
                    });
                }
            }
        }).show();
    }

    private int computeTodayIndex() {
        int todayIndex = -1;

        if (plan != null && !StringUtils2.isBlank(plan.departure_date)) {
            // Keeps the day count between today and the departure date only when it lies in
            // 0..duration-1. For a 5-day trip, 2 gives index 2 while 5 or -1 give -1, which opens
            // the map without a focused day.
            Date departureDate = CommonUtils.parseDate(plan.departure_date, "yyyy/MM/dd");
            if (departureDate != null) {
                int daysBetween = CommonUtils.daysBetween(new Date(), departureDate);

                if (daysBetween > -1 && daysBetween < plan.duration) {
                    todayIndex = daysBetween;
                }
            }
        }

        return todayIndex;
    }

    private ArrayList<ArrayList<Location>> buildMapDays() {
        ArrayList<ArrayList<Location>> daysWithLocations = new ArrayList<>();
        int duration = 0;
        List<Location> allLocations = null;

        // Invitation mode converts the server rows to locations; otherwise the database locations
        // are read in whichday and seqofday order. Both are bucketed per day as in openMapForDay,
        // dropping out-of-range days.
        if (!StringUtils2.isBlank(invitationId) && serverPlan != null) {
            duration = serverPlan.mPlan.duration;
            if (serverPlan.mPlanDetailItems != null && serverPlan.mPlanDetailItems.size() > 0) {
                allLocations = new ArrayList<>();
                for (IPlanDetailItem item : serverPlan.mPlanDetailItems) {
                    allLocations.add(LocationUtil.toLocation(item));
                }
            }
        }
        else if (plan != null) {
            duration = plan.duration;

            DbHelper<Location> locationDbHelper = new DbHelper<>();
            allLocations = locationDbHelper.queryForAllOrderby(
                    Location.class, "plan_id", plan.id.intValue(),"whichday","seqofday");
        }

        for (int k = 0; k < duration; k++) {
            daysWithLocations.add(new ArrayList<Location>());
        }

        if (allLocations != null) {
            for (Location l : allLocations) {
                if (l == null || CommonUtils.isIndexOutOfBounds(l.whichday, daysWithLocations)) {
                    continue;
                }

                daysWithLocations.get(l.whichday).add(l);
            }
        }

        return daysWithLocations;
    }

    private ArrayList<String> collectLocationCities() {
        // Reads from the shared plan cache, not from this screen's plan, and returns null when the
        // cache holds no plan. Distinct cities of Location rows come first, then destination names
        // not already listed.
        Plan currentPlan = ChufabaApplication.mPlanCache.getPlan();
        if (currentPlan == null) {
            return null;
        }

        ArrayList<String> locations = new ArrayList<>();
        Map<?, ?> userData = ChufabaApplication.mPlanCache.getLocationMap();
        if (userData != null && userData.size() > 0) {
            for (Object key : userData.keySet()) {
                List<IPlanDetailItem> data = (List<IPlanDetailItem>) userData.get(key);
                if (data != null) {
                    for (IPlanDetailItem item : data) {
                        if (item instanceof Location) {
                            if (!locations.contains(((Location) item).city)) {
                                locations.add(((Location) item).city);
                            }
                        }
                    }
                }
            }
        }

        List<PlanDestination> destinations = new PlanDestinationService().getPlanDestinationList(currentPlan.id);
        if (destinations != null) {
            for (PlanDestination destination : destinations) {
                if (!locations.contains(destination.name)) {
                    locations.add(destination.name);
                }
            }
        }

        return locations;
    }

    private ArrayList<String> collectServerCities() {
        // Returns null before any invitation plan has loaded. Blank names are skipped, and
        // duplicates are kept.
        if (serverPlan == null) {
            return null;
        }

        ArrayList<String> locations = new ArrayList<>();
        for (PlanDestination d : serverPlan.mDestinations) {
            if (d != null && !StringUtils2.isBlank(d.name)) {
                locations.add(d.name);
            }
        }

        return locations;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Uses reflection to call setOptionalIconsVisible on the support MenuBuilder so overflow
        // entries show their icons. A missing method is only logged; any other reflection error is
        // rethrown.
        if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(NoSuchMethodException e){
                    LogUtils.error("location_list_page_onMenuOpened", e.toString());
                }
                catch(Exception e){
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    private void openJournalEditor() {
        if (plan != null) {
            JournalService journalService = new JournalService();
            Journal journal = journalService.getJournal(plan.uuid);

            // A journal with status 1 opens in the detail screen. Otherwise the editor opens and
            // the title hint mask is dismissed for good; both use request code 106.
            if (journal != null && journal.status == 1) {
                Intent intent = new Intent(PlanDetailActivity.this, JournalDetailActivity.class);
                intent.putExtra("plan_entity", plan);
                intent.putExtra("journal_entity", journal);
                intent.putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false);
                intent.putExtra(JournalDetailActivity.EXTRA_PUBLISHED_CHANGED, true);

                startActivityForResult(intent, 106);
            }
            else {
                titleMaskView.setVisibility(View.GONE);
                ChufabaApplication.save("journal_edit_fund_mask", true);

                Intent intent = new Intent(PlanDetailActivity.this, JournalEditActivity.class);
                intent.putExtra("plan_entity", plan);
                intent.putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false);
                intent.putExtra(JournalEditActivity.JOURNAL_CHANGED_FINISH_KEY, true);

                startActivityForResult(intent, 106);
            }
        }
    }


    // 保存自定义封面并加入上传任务
    private void saveCustomCover(String path, boolean newPhoto) {
        // Copies the picked image under a new "usercover_" name. It then cancels the pending
        // upload of the previous cover, queues the new file, saves the name on the stored plan and
        // shows it in the header.
        if(path!=null){
            String userimagePath = "usercover_"+ FileUtils.newImageFileName(path);
            if (ImageUtils.UserImage.copyAsUserImage(path, userimagePath, newPhoto)) {
                SyncTaskManager.getInstance().cancelTask(plan.cover_name);
                SyncTaskManager.getInstance().addTask(0, plan.uuid, userimagePath);
                PlanService planService = new PlanService();
                Plan newPlan = planService.getPlan(plan.id.intValue());
                if (newPlan != null) {
                    newPlan.cover_name = userimagePath;
                    planService.update(newPlan, null, false);
                }
                ImageUtils.displayImage(userimagePath, coverImageView, imageLoadCallback, userimagePath);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Read-only screens ignore every result, and only RESULT_OK results are handled.
        if (!readOnlyMode && resultCode == RESULT_OK) {
            if (data != null && requestCode == PLAN_SETTING) {
                // 行程编辑返回
                if (data.getBooleanExtra(PlanEdittingActivity.DELETE_PLAN_KEY, false)) {
                    // The editor reports a deleted plan, so this screen closes too.
                    finish();
                }
                else {
                    if (data.hasExtra("plan_entity")) {
                        Plan returnPlan = data.getParcelableExtra("plan_entity");
                        // The header cover is reloaded only when the returned cover differs; then
                        // the returned plan replaces the current one and re-initialises the shared
                        // cache, or the cached plan is used when no plan came back.
                        if (returnPlan != null &&
                                returnPlan.cover_name != null && !returnPlan.cover_name.equals(plan.cover_name)) {
                            ImageUtils.displayImage(returnPlan.cover_name, coverImageView, imageLoadCallback, null);
                        }

                        plan = returnPlan;
                        ChufabaApplication.mPlanCache.init(plan);
                    } else if (ChufabaApplication.mPlanCache.getPlan() != null) {
                        plan = ChufabaApplication.mPlanCache.getPlan();
                    }
                    updateTitleAndDesc();
                    updateView();
                }
            } else if (requestCode == LOCATION_EDIT_PLAN) {
                // 地点编辑返回
                hasLocations = ChufabaApplication.mPlanCache.getLocationSize() > 0;

                // The location editor changes the shared cache, so hasLocations is read from its
                // location count before the view is rebuilt.
                updateTitleAndDesc();

                updateView();
            } else if (requestCode == ADD_POI_RESULT) {
                hasLocations = true;

                updateView();

                ToastUtils.showMessage(getString(R.string.common_success_add_location));
            } else if (null != data && requestCode == REQUEST_CODE_PICK_PICS) {
                // 选择封面图片
                ArrayList<String> files = data.getStringArrayListExtra(PhotoPickActivity.pickedFiles);
                // Only the first picked file becomes the cover; newPhoto is passed through to the
                // copy step.
                boolean newPhoto = data.getBooleanExtra(PhotoPickActivity.resultNewPhoto, false);
                if (!CommonUtils.isCollectionEmpty(files)) {
                    saveCustomCover(files.get(0), newPhoto);
                }
            }
            else if (null != data && requestCode == LOCATION_EDIT) {
                // Refreshes only when the edited item belongs to the plan in mPlanID; a missing
                // plan id gives -1, which skips the refresh.
                int detailPlan = data.getIntExtra("plan_id", -1);
                if (mPlanID == detailPlan) {
                    ChufabaApplication.mPlanCache.init(mPlanID);
                    updateView();
                }
            }
            else if (requestCode == PLAN_ARRANGE) {
                hasLocations = true;
                updateView();
            } else {
                // Any other request code reloads the plan from the database by id before
                // rebuilding.
                plan = new PlanService().getPlan(plan.id.intValue());
                updateView();
            }
        }
    }

    public void sharePlan(Plan targetPlan)
    {
        // Remembers the plan so afterSyncShare can share it once a sync or login has given it a
        // server id; an unsynced or null plan shows the sync prompt instead.
        sharePlanRef = targetPlan;

        if (targetPlan != null && targetPlan.server_id > 0) {
            showShareDialog(targetPlan);
        } else {
            showSyncRequiredDialog();
        }
    }

    private void showShareDialog(Plan plan) {
        // 判断封面是否正常
        if (ImageUtils.UserImage.isValidPath(plan.cover_name)) {
            // A valid stored cover path is shared as an image on the image host; otherwise the
            // app's logo address from resources is used. The link appends "/plans/" and the server
            // id to the site address.
            shareImageUrl = ApiUrls.imageHost + plan.cover_name;
        }
        else {
            shareImageUrl = getString(R.string.share_logo_url);
        }

        shareDialog = new RepostDialog(this);
        shareText = plan.title;
        shareUrl = "http://travel-app.example";
        shareUrl = shareUrl + "/plans/" + plan.server_id;
        shareDialog.setCallback(shareActionListener); // 分享的回调方法
        shareDialog.setText(shareText);
        shareDialog.setUrl(shareUrl);
        shareDialog.setImageUrl(shareImageUrl);

        shareDialog.setTitle(shareTitle);  // 分享的标题
        shareDialog.setTitleUrl(shareUrl);

        shareDialog.setSite(shareTitle);
        shareDialog.setSiteUrl("http://travel-app.example");

        shareDialog.show();


    }

    // Share callbacks may arrive off the main thread, so each posts its toast and the dialog
    // dismissal to the main looper; completion is also logged as an analytics event.
    PlatformActionListener shareActionListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            // 回调不在UI线程，切换到主线程处理
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                ToastUtils.showMessage("分享失败");
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
                }
            });
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            MobclickAgent.onEvent(PlanDetailActivity.this, "plan_show_share");

            PlanDetailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int i) {
            // 回调不在UI线程，切换到主线程处理
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                ToastUtils.showMessage("分享取消");
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
                }
            });
        }
    };

    private void showSyncRequiredDialog() {
        // Built once and reused; confirming runs syncCallback, which syncs for a signed-in user or
        // asks them to log in first.
        if (syncRequiredDialog == null) {
            syncRequiredDialog = new CommonDialog2(this);
            syncRequiredDialog.setShowTitle(false);
            syncRequiredDialog.setConfirmText(getString(R.string.common_sync));
            syncRequiredDialog.setMessage(getString(R.string.error_share_journal_after_sync));
            syncRequiredDialog.setConfirmListener(syncCallback);
        }
        syncRequiredDialog.show();
    }

    private void showSyncLoginDialog() {
        if (syncLoginDialog == null) {
            syncLoginDialog = new LoginDialog(this, loginCallback, true);
        }
        if (!syncLoginDialog.isShowing()) {
            syncLoginDialog.show();
        }
    }


    // Handles only the leave-partners action and unregisters itself first, so it reacts to at most
    // one such broadcast per registration, even one about another plan.
    private BroadcastReceiver removalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.leavePartnersAction.equals(intent.getAction())) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                if (ChufabaApplication.getCurrentUser() != null) {
                    int planServerId = intent.getIntExtra(BroadcastActions.planServerIdAction, -1);
                    int subscribeStatus = intent.getIntExtra(BroadcastActions.planSubscribedAction, Integer.MAX_VALUE);

                    // Acts only when the broadcast's server id matches the local or invitation
                    // plan. Status 5 removes the records and closes silently, and status 4 shows
                    // the removal dialog; a missing status defaults to Integer.MAX_VALUE and does
                    // nothing.
                    if ((plan != null && plan.server_id == planServerId)
                            || (serverPlan != null && serverPlan.mPlan != null && serverPlan.mPlan.server_id == planServerId)) {

                        if (subscribeStatus == 5) {
                            PartnerService partnerService = new PartnerService();
                            partnerService.removeByPlanAndUserId(planServerId, ChufabaApplication.getCurrentUser().main_account);

                            if (partnerService.countOfPlanServerId(planServerId) <= 0) {
                                new PlanService().deletePlanByServerIdWithoutChangeLog(planServerId);
                            }

                            finish();
                        }
                        else if (subscribeStatus == 4) {
                            showExitDialog("你已被移出本次同行", "退出并删除", plan != null);
                        }
                    }
                }
            }
        }
    };

    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback()
    {
        @Override
        public void start(Object tag)
        {
        }

        @Override
        public void success(Object tag)
        {
            // After a successful login the plan is re-read and shared if it now has a server id;
            // cancelling only hides the loading bar.
            afterSyncShare();
        }

        @Override
        public void cancel(Object tag)
        {
            hideLoadingBar();
        }
    };

    private CommonDialog2.OnDialogButtonClickListener syncCallback = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object tag) {
            if (ChufabaApplication.getCurrentUser() != null) {
                syncNow();
            } else {
                showSyncLoginDialog();
            }
        }
    };

    private void updateLocationMenuItem() {
        if (locationMenuItem != null) {
            // The map menu item is visible only while the plan has locations.
            if (hasLocations) {
                locationMenuItem.setVisible(true);
            } else {
                locationMenuItem.setVisible(false);
            }
        }
    }

    private void updatePartnerUnreadIcon() {
        if (partnerMenuItem != null) {
            boolean showUnread = false;

            // The partner icon shows its unread variant while the plan's group conversation has
            // unread messages.
            if (plan != null && !StringUtils2.isBlank(plan.hx_group_id)) {
                EMConversation conversation = EMChatManager.getInstance().getConversation(plan.hx_group_id);
                if (conversation != null && conversation.getUnreadMsgCount() > 0) {
                    showUnread = true;
                }
            }

            if (showUnread) {
                partnerMenuItem.setIcon(R.drawable.icon_partner_unread);
            } else {
                partnerMenuItem.setIcon(R.drawable.icon_partner);
            }
        }
    }

    private void updatePublishIcon() {
        if (plan != null) {
            JournalService journalService = new JournalService();
            Journal journal = journalService.getJournal(plan.uuid);

            ImageView publishIcon = (ImageView) titlePublishButton;
            // A journal with status 1 gets the second publish icon; any other journal, or none,
            // gets the default one.
            if (journal != null && (journal.status == 1)) {
                publishIcon.setImageResource(R.drawable.publish2_plan);
            } else {
                publishIcon.setImageResource(R.drawable.journal_publish);
            }
        }
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String msgId = intent.getStringExtra("msgid");
                    if (!StringUtils2.isBlank(msgId)) {
                        EMMessage message = EMChatManager.getInstance().getMessage(msgId);
                        // Only group messages that are not friend notifications and are addressed
                        // to this plan's group refresh the icon. Any exception, including one from
                        // a missing plan, is only logged.
                        if (message != null && message.getChatType() == EMMessage.ChatType.GroupChat) {
                            boolean notify = ConversationNames.isFriendNotify(message);
                            if (!notify && !StringUtils2.isBlank(plan.hx_group_id) &&
                                    plan.hx_group_id.equals(message.getTo())) {
                                updatePartnerUnreadIcon();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    LogUtils.error("location_list_activity_receive_hx_msg", e.toString());
                }
            }
        }
    };

    // 同步完成后重新读取行程，再分享
    private void afterSyncShare() {
        if (sharePlanRef != null) {
            // Re-reads the plan by uuid, because the sync writes the new server id to the
            // database, not to the object held here.
            Plan refreshSharePlan = new PlanService().getPlan(sharePlanRef.uuid);
            if (refreshSharePlan.server_id > 0) {
                sharePlanRef.server_id = refreshSharePlan.server_id;

                showShareDialog(sharePlanRef);
            } else {
                ToastUtils.showMessage(getString(R.string.error_sync_failure));
            }
        } else {
            ToastUtils.showMessage(getString(R.string.error_sync_failure));
        }
    }

    private void syncNow() {
        // SyncService.isSyncing is a shared flag that stops overlapping syncs. It is set before
        // starting and cleared when the sync finishes or fails; a signed-out user starts nothing.
        if (!SyncService.isSyncing) {
            if (ChufabaApplication.getCurrentUser() != null) {
                SyncService.isSyncing = true;
                showLoadingBar();
                SyncApi.sync(PlanDetailActivity.this, new SyncListener() {

                    @Override
                    public void onSyncFinished(boolean ok) {
                        hideLoadingBar();
                        afterSyncShare();
                        SyncService.isSyncing = false;
                    }

                    @Override
                    public void onSyncStart() {
                    }

                    @Override
                    public void onSyncFailed() {
                        hideLoadingBar();
                        ToastUtils.showMessage(getString(R.string.error_sync_failure));
                        SyncService.isSyncing = false;
                    }

                    @Override
                    public void onSyncCancelled() {

                    }
                });
            }
        }
    }

    private void updateView() {
        Log.i("updateView >", "updateView   mContainerLine:" + mContainerLine.getHeight() + " mHaveLocationMode:" + hasLocations);
        // With locations, the empty placeholder is swapped for the footer and the presenter
        // reloads planItems. Without them, read-only plans keep the footer while editable ones
        // show the placeholder and hide the product entry; either way the list is cleared and its
        // sections rebuilt. Every path then restarts the guide and product requests.
        headerView.setVisibility(View.VISIBLE);
        if (hasLocations) {
            recyclerView.removeAllViews();

            if (recyclerView.hasFooterView(emptyView)) {
                recyclerView.removeFooterView(emptyView);
                Log.i("remove >", "remove empty View");
            }

            if (!recyclerView.hasFooterView(footerView))
                recyclerView.addFooterView(footerView);

            emptyView.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
            mContainerLine.setVisibility(View.VISIBLE);
            presenter.loadPlan(plan, readOnlyMode);

            mHeaderDividerLine.setVisibility(View.VISIBLE);
            Log.i("mPlanDetail > ", "mPlanDetailRecyclerView.containsFooterView(mListFooterView) " + recyclerView.hasFooterView(footerView) + " " + footerView.getVisibility() );
        } else {
            bottomBar.setVisibility(View.GONE);
            Log.i("mReadOnlyMode > ", "mReadOnlyMode: " + readOnlyMode);
            if (readOnlyMode) {

                if (recyclerView.hasFooterView(emptyView)) {
                    recyclerView.removeFooterView(emptyView);
                } // 删掉 没有数据的布局

                if (!recyclerView.hasFooterView(footerView)) {
                    recyclerView.addFooterView(footerView);
                }
                emptyView.setVisibility(View.GONE);
                mContainerLine.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
            } else {
                if (recyclerView.hasFooterView(footerView)) {
                    recyclerView.removeFooterView(footerView);
                }
                if (!recyclerView.hasFooterView(emptyView)) {
                    recyclerView.addFooterView(emptyView);
                } // 添加占位布局

                itemRelativeLayout.setVisibility(View.GONE);
                mHeaderDividerLine.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                mContainerLine.setVisibility(View.GONE);
            }
            planItems.clear();
            onArrangeClick();
        }

        loadSearchAndProductCount();
    }

    @Override
    protected void onDestroy()
    {
        // Clears the static city flag, unregisters both receivers, cancels this screen's API calls
        // and shuts down the shared location manager.
        sCityQueryActive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removalReceiver);

        this.unregisterReceiver(messageReceiver);

        ApiBase.cancel(this);
        ChufabaApplication.getMapLocationManager().destory();

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // When taskTop is set, the home screen is opened before this one finishes.
        if (taskTop) {
            Intent intent = new Intent(PlanDetailActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            finish();
        }
    }

    @Override
    public void onArrangeClick() {
        planDetailAdapter.notifyDataSetChanged();
        planDetailAdapter.buildSectionIndex();
        planDetailAdapter.buildLocationNames();
        recyclerView.updateSections();
        updateLocationMenuItem();
    }

    @Override
    public void onRecommendClick() {
        showLoadingBar();
    }

    @Override
    public void onCustomClick() {
        hideLoadingBar();
    }

}
