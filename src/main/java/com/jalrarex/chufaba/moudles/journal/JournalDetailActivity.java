/*
 * Shows a travel journal that is either fetched from the server by its URL or built locally from a
 * plan by JournalBuildTask; both paths end by refilling the shared items list that feeds the main
 * recycler list and the slide-in indexer. Once journalVo arrives, the header, comment bar and
 * bottom bar are bound from it, and collecting, publishing, sharing, liking and copying into a
 * plan then act on journalVo, plan, journal and favourite. Child screens report back through
 * onActivityResult with request codes 1 to 4, and actions that need a login are parked in
 * pendingAction until the login callback replays them. A HandlerThread blurs list screenshots for
 * the indexer backdrop and hands each result to the UI thread, and onDestroy tears down that
 * thread and the sync receiver set up in onCreate.
 */
package com.jalrarex.chufaba.moudles.journal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemActionListener;
import com.jalrarex.chufaba.common.callback.ItemCheckListener;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.common.callback.ItemStateListener;
import com.jalrarex.chufaba.common.callback.PoiActionListener;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.common.report.RouteThemeCounter;
import com.jalrarex.chufaba.common.view.CustomSmoothScrollLinearLayoutManager;
import com.jalrarex.chufaba.common.view.TitleMenuView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.likeComment.LikeCommentPanel;
import com.jalrarex.chufaba.common.view.likeComment.NewCommentsView;
import com.jalrarex.chufaba.common.view.recyclerview.PullToZoomHeaderRecyclerView;
import com.jalrarex.chufaba.common.view.viewpager.PhotoViewPager;
import com.jalrarex.chufaba.common.view.viewpager.PictureViewPager;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareV2View;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareView;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.CommentApi;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.model.VO.JournalItemHeaderVO;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.JournalVO;
import com.jalrarex.chufaba.model.VO.PoiCommentLikeVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.model.service.IPoiComment;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.adapter.IndexerAdapter;
import com.jalrarex.chufaba.moudles.journal.adapter.JournalDetailRecyclerAdapter;
import com.jalrarex.chufaba.moudles.journal.view.JournalDetailLabelView;
import com.jalrarex.chufaba.moudles.location.AddRouteToDayDialog;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationListEditActivity;
import com.jalrarex.chufaba.moudles.location.LocationListMapActivity;
import com.jalrarex.chufaba.moudles.location.PlanPickerDialog;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanEdittingActivity;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.task.JournalBuildTask;
import com.jalrarex.chufaba.util.BitmapBlur;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LocationUtil2;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Relies on CollectBaseActivity for mPlanID, isLocationAddMode, showLoginDialog,
 * getCheckedJournalStates and the bottom-bar helpers, none of which are declared in this class.
 */
public class JournalDetailActivity extends CollectBaseActivity {

    private final String tag = JournalDetailActivity.class.getSimpleName();
    /**
     * Intent extra read in onCreate; when true, the edit entry in the title menu stays hidden and
     * the journal editor is not opened, even for a local plan.
     */
    public static final String EXTRA_DISABLE_EDIT = JournalDetailActivity.class.getName() + "_disable_edit";
    public static final String EXTRA_LABEL_INFO = JournalDetailActivity.class.getSimpleName() + "_label_info";
    /**
     * Read as an intent extra or from saved state, and written back into the result; when it is
     * set, every change of the publish state ends the screen through finishWithPublishResult.
     */
    public static final String EXTRA_PUBLISHED_CHANGED = JournalDetailActivity.class.getName() + "_journal_published_changed_need_finish";

    private ProgressBar progressBar;

    private RelativeLayout indexerLayout;
    private ImageView indexerBgImage;
    private ListView indexerList;

    private TitleMenuView titleMenu;
    private Toolbar toolbar;

    private IndexerAdapter indexerAdapter;

    private FrameLayout bottomLayout;

    private FrameLayout headerLayout;
    private BaseSimpleDraweeView headerAvatar;
    private TextView headerUserName;
    private ImageView vipTagImage;
    private BaseSimpleDraweeView zoomImage;
    private ImageView blurImage;
    private TextView headerName;
    private ImageView essenceImage;
    private ImageView specialImage;
    private TextView headerDesc;

    private View previewHeader;
    private TextView introText;
    private LinearLayout introGroup;
    private JournalDetailLabelView labelView;

    private LinearLayout recommendLayout;
    private TextView recommendTitle;
    private TextView recommendSubtitle;
    private TextView recommendDesc;

    /**
     * Latest blurred cover image; blurHandler recycles the previous one when it stores a new one,
     * and onDestroy recycles the last one.
     */
    private Bitmap blurredBitmap;

    /**
     * Filled by shareJournal or shareMyPlan just before their dialog opens and read later by
     * shareCustomizer, so the three fields describe whatever was shared last.
     */
    private String shareUrl;
    private String shareTitle;
    private String shareImage;

    private TextView netErrorTip;
    private PullToZoomHeaderRecyclerView recyclerView;
    private JournalDetailRecyclerAdapter recyclerAdapter;
    private LinearLayoutManager layoutManager;
    private LikeCommentPanel commentBar;
    private LikeCommentShareV2View bottomBar2;

    /**
     * Offset of 48dp used when the indexer jumps to an item, so the chosen row lands that far
     * below the top of the list instead of flush against it.
     */
    private int scrollOffset;
    private PhotoViewPager photoPager;
    /**
     * Checked by onBackPressed after the indexer; hidePhotoViewer clears it.
     */
    private boolean photoViewerOpen = false;

    /**
     * Index into items of the location whose detail screen is open; locationClickCallback sets it,
     * and the request-code-4 result consumes it and resets it to -1.
     */
    private int pendingPosition = -1;
    /**
     * Code of the action to replay after a successful login: 101 collect, 102 add to plan, 103
     * like a comment, 104 repost; pendingActionLoginCallback switches on it.
     */
    private int pendingAction = -1;
    private String journalUrl;
    private Plan plan;
    private Journal journal;
    private JournalVO journalVo;
    /**
     * One list instance shared by recyclerAdapter and indexerAdapter, so both adapters must be
     * notified after it changes; every position passed around this class indexes into it.
     */
    private final List<ListItem> items = new ArrayList<>();
    private boolean publishChangedNeedFinish = false;
    private boolean disableEdit;
    private boolean finishOnUncollect = false;
    private boolean collected = false;
    /**
     * Set when the server answers 404; from then on collectJournal shows an explanation dialog
     * instead of saving a favourite.
     */
    private boolean journalNotFound = false;
    /**
     * Favourite row found for this user and journal URL, or null; uncollecting deletes exactly
     * this row.
     */
    private Favourite favourite = null;
    private FavouriteService favouriteService2 = new FavouriteService();
    private LoginDialog loginDialog;
    private CommonDialog2 confirmDialog;
    private PlanPickerDialog planPickerDialog;
    private View syncProgressView;
    /**
     * True from the sync confirmation until the plan gets a server id or the 10-second timeout in
     * showSyncProgress fires; syncReceiver ignores broadcasts while it is false.
     */
    private boolean syncing;
    private int screenWidth;
    /**
     * Zoom header height, 80 percent of the screen width: a 1080 px wide screen gives 864 px.
     */
    private int headerHeight;
    private AddRouteToDayDialog addToDayDialog;
    private CommonDialog2 journalMissingDialog;
    private RepostDialog repostDialog;

    /**
     * Last RecyclerView scroll state, compared against AbsListView constants whose values 0, 1 and
     * 2 equal RecyclerView's idle, dragging and settling states.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Handler on the blur_screen_shot thread; onDestroy sets it to null, and blurCallback uses
     * that to drop results that arrive too late.
     */
    private Handler blurWorker;
    /**
     * Blurred screenshot shown behind the indexer; blurCallback replaces it on the UI thread, and
     * clearBlurCache and onDestroy recycle it.
     */
    private Bitmap screenshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics event recorded once per screen creation, separate from the page timing in
        // onResume and onPause.
        MobclickAgent.onEvent(this, "view_journal");
        disableEdit = getIntent().getBooleanExtra(EXTRA_DISABLE_EDIT, false);
        // Each input is read from the launching intent first and falls back to the saved state
        // only when the intent lacks it or leaves it blank.
        journalUrl = getIntent().getStringExtra("journal_url");
        if (StringUtils2.isBlank(journalUrl) && savedInstanceState != null && savedInstanceState.containsKey("journal_url")) {
            journalUrl = savedInstanceState.getString("journal_url");
        }
        plan = getIntent().getParcelableExtra("plan_entity");
        if (plan == null) {
            if (savedInstanceState != null && savedInstanceState.containsKey("plan_entity"))
                plan = savedInstanceState.getParcelable("plan_entity");
        }

        journal = getIntent().getParcelableExtra("journal_entity");
        if (journal == null) {
            if (savedInstanceState != null && savedInstanceState.containsKey("journal_entity"))
                journal = savedInstanceState.getParcelable("journal_entity");
        }
        publishChangedNeedFinish = getIntent().getBooleanExtra(EXTRA_PUBLISHED_CHANGED, false);

        // Only a false intent flag is overridden by saved state, so a caller that sets the flag
        // always gets finish-on-publish behaviour.
        if (!publishChangedNeedFinish) {
            if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_PUBLISHED_CHANGED))
                publishChangedNeedFinish = savedInstanceState.getBoolean(EXTRA_PUBLISHED_CHANGED);
        }

        // Order matters below: views are found before initDimensions reads their layout params,
        // titleMenu exists before initFavourite and bindListeners use it, and the adapters are in
        // place before either loader fills items.
        setContentViewNoToolbar(R.layout.journal_detail_activity);
        initToolbar();
        initViews();
        initDimensions();
        initFavourite();
        bindListeners();
        // A journal URL means a server journal; otherwise a local plan is turned into a journal.
        // With neither, nothing is loaded and the list stays hidden behind the progress bar.
        if (!StringUtils2.isBlank(journalUrl)) {
            loadJournal();
        } else if (plan != null) {
            loadPlanJournal();
        }
        // The collection count area in the bottom bar exists only for server journals, because
        // only those can be collected.
        if (!StringUtils2.isBlank(journalUrl))
            bottomBar2.showCollectionLayout();
        else
            bottomBar2.hideCollectionLayout();

        // The worker thread must exist before any screenshot is captured, and onDestroy
        // dereferences blurWorker without a null check.
        startBlurThread();

        // Listens for SyncService status broadcasts; the matching unregisterReceiver is in
        // onDestroy.
        registerReceiver(syncReceiver, new IntentFilter("com.jalrarex.chufaba.moudles.sync.action"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("JournalDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("JournalDetailActivity");
    }

    /**
     * Fills the label view with plan details, reading the plan from storage by mPlanID when no
     * plan entity came with the intent.
     */
    private void refreshBottomBarText() {
        if (plan == null) {
            PlanService planService = new PlanService();
            Plan planNew = planService.getPlan(mPlanID);
            labelView.setPlanData(planNew);
        } else {
            labelView.setPlanData(plan);
        }
    }

    /**
     * Builds a throwaway Plan only to carry the server journal's departure date, spending, company
     * and label into labelView. The compact text gets a suffix with the duration in days and the
     * location count in parentheses, so a duration of 3 and 12 locations appends those two
     * numbers. A null, empty or literal "null" compact value leaves compact_degree unset and drops
     * the suffix as well.
     */
    private void bindJournalPlanInfo(JournalVO vo) {
        String jouranlDays = "\t(" + vo.duration + "天" + "," + vo.locations + "个地点)";
        Plan planNew = new Plan();
        planNew.departure_date = vo.departure_date;
        if (vo.compact != null && vo.compact.length() > 0 && !vo.compact.equals("null"))
            planNew.compact_degree = vo.compact + jouranlDays;
        planNew.capita_spending = vo.average;
        planNew.with_whom = vo.gowith;
        planNew.plan_label = vo.label;
        labelView.setPlanData(planNew);
    }

    /**
     * Replaces the window action bar with the layout's toolbar; its title starts empty because
     * showTransparentToolbar and showOpaqueToolbar manage it while scrolling.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.journals_detail_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initActionBar();
    }

    /**
     * The title menu is a custom view pinned to the right of the action bar; like, comment, share
     * and collect start hidden and are shown later only where the loaded data allows.
     */
    private void initActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        titleMenu = new TitleMenuView(this);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        titleMenu.hideLikedLayout();
        titleMenu.hideCommentLayout();
        titleMenu.hideShare();
        titleMenu.hideCollect();
        getSupportActionBar().setCustomView(titleMenu, layoutParams);
    }

    /**
     * Used once the header has scrolled away or after a jump from the indexer; the title appears
     * only in this state so it does not sit over the cover image.
     */
    private void showOpaqueToolbar() {
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.material_green));
            if (journalVo != null && !StringUtils2.isBlank(journalVo.title))
                toolbar.setTitle(String.valueOf(journalVo.title));
        }
    }

    /**
     * Clears the title while the cover image is visible under the toolbar.
     */
    private void showTransparentToolbar() {
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
            toolbar.setTitle("");
        }
    }

    /**
     * Finds and wires every view. The list is built from a zoom header (cover, author and title),
     * a preview header (intro, labels and recommendation), the adapter rows and a comment footer.
     * The indexer panel and its toggle button live outside the list and are moved by layout
     * margins later.
     */
    private void initViews() {
        bottomBar2 = (LikeCommentShareV2View) findViewById(R.id.LikeCommentShareView);
        bottomBar2.setActionCallback(likeCommentListener);
        bottomBar2.setTitleMenuClickCallback(titleMenuClickCallback);

        // Inflated without a parent because setZoomView attaches it to the recycler further down.
        headerLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.journal_preview_header_layout, null);

        headerAvatar = (BaseSimpleDraweeView) headerLayout.findViewById(R.id.journal_header_avatar);
        headerUserName = (TextView) headerLayout.findViewById(R.id.journal_header_user_name);
        vipTagImage = (ImageView) headerLayout.findViewById(R.id.user_vip_tag_image);

        zoomImage = (BaseSimpleDraweeView) headerLayout.findViewById(R.id.pull_zoom_image);
        blurImage = (ImageView) headerLayout.findViewById(R.id.pull_blur_image);

        headerName = (TextView) headerLayout.findViewById(R.id.journal_header_name);
        essenceImage = (ImageView) headerLayout.findViewById(R.id.journal_tag_essence_image);
        specialImage = (ImageView) headerLayout.findViewById(R.id.journal_tag_special_image);
        headerDesc = (TextView) headerLayout.findViewById(R.id.journal_header_desc);

        // Added as an ordinary header here, then removed and re-added by bindIntroAndRecommend
        // each time data is bound.
        previewHeader = LayoutInflater.from(this).inflate(R.layout.journal_preview_activity_header, null);
        introText = (TextView) previewHeader.findViewById(R.id.journal_preview_intro_text);
        introGroup = (LinearLayout) previewHeader.findViewById(R.id.journal_preview_intro_text_group);

        labelView = (JournalDetailLabelView) previewHeader.findViewById(R.id.journal_header_label);

        recommendLayout = (LinearLayout) previewHeader.findViewById(R.id.journal_detail_linear_recommend);
        recommendTitle = (TextView) previewHeader.findViewById(R.id.journal_detail_recommend_txt_title);
        recommendSubtitle = (TextView) previewHeader.findViewById(R.id.journal_detail_recommend_txt_subtitle);
        recommendDesc = (TextView) previewHeader.findViewById(R.id.journal_detail_recommend_txt_desc);

        netErrorTip = (TextView) findViewById(R.id.journal_detail_net_error_tip);
        netErrorTip.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.journal_detail_progressbar);

        photoPager = (PhotoViewPager) findViewById(R.id.journal_detail_photo_view_pager);
        photoPager.setOnSingleTapListener(photoTapCallback);

        bottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);

        // The like and comment panel is placed as the list footer, after the last journal item.
        commentBar = new LikeCommentPanel(this, true, isLocationAddMode());
        commentBar.setCommentClickCallBack(commentsListener);
        commentBar.setLikeClickCallback(likeListener);
        commentBar.adjustSpacerHeight(48);
        progressBar = (ProgressBar) findViewById(R.id.journal_detail_progressbar);

        // The adapter receives the shared items list plus callbacks for photo taps, location taps,
        // likes, impressions and day headers, all declared further down in this class.
        recyclerAdapter = new JournalDetailRecyclerAdapter(JournalDetailActivity.this, items, isLocationAddMode(), pictureClickCallback, locationClickCallback);
        recyclerAdapter.setItemStateListener(indexerCallback);
        recyclerAdapter.setItemActionListener(impressionCallback);
        recyclerAdapter.setDayClickListener(dialogClickListener);
        screenWidth = DisplayUtil.getScreenWidth();
        headerHeight = (int) (screenWidth * 0.8f);
        recyclerView = (PullToZoomHeaderRecyclerView) findViewById(R.id.journal_detail_recycler_view);
        layoutManager = new CustomSmoothScrollLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setZoomView(headerLayout);
        recyclerView.addHeaderView(previewHeader);
        // Sizes the zoom header to the full screen width and 80 percent of it in height, matching
        // the blurred overlay sized below.
        recyclerView.setZoomViewSize(screenWidth, headerHeight);
        recyclerView.addFooterView(commentBar);
        recyclerView.setAdapter(recyclerAdapter);

        // Feeds every list touch to touchListener, which recognises a left swipe and drags the
        // indexer open.
        recyclerView.addOnItemTouchListener(touchListener);

        indexerLayout = (RelativeLayout) findViewById(R.id.journal_detail_indexer_layout);
        indexerBgImage = (ImageView) findViewById(R.id.journal_detail_indexer_bg_image_view);
        indexerCloseButton = (ImageView) findViewById(R.id.journal_detail_indexer_close);
        indexerCloseButton.setOnClickListener(clickListener);
        indexerLayout.findViewById(R.id.journal_detail_indexer_map).setOnClickListener(clickListener);
        indexerLayout.findViewById(R.id.journal_detail_indexer_map_text).setOnClickListener(clickListener);
        indexerList = (ListView) findViewById(R.id.journal_detail_indexer_list_view);
        // A footer view is added to the indexer list; indexerItemListener subtracts only the
        // list's header count when mapping a tapped row to a recycler position.
        indexerList.addFooterView(View.inflate(this, R.layout.journal_detail_indexer_list_footer, null));
        indexerList.setOnItemClickListener(indexerItemListener);
        indexerAdapter = new IndexerAdapter(this, items);
        indexerList.setAdapter(indexerAdapter);

        indexerToggleImage = (ImageView) findViewById(R.id.journal_detail_show_indexer_image);
        // The toggle button's width is known only after layout, so layoutListener reads it once
        // and derives toggleMinMargin from it.
        indexerToggleImage.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        indexerToggleImage.setOnClickListener(clickListener);
        // Kept and changed in place by drag and animation code so the button slides together with
        // the indexer.
        toggleParams = (RelativeLayout.LayoutParams) indexerToggleImage.getLayoutParams();

        // Editing is offered only for a local plan, and only when the caller did not disable it.
        if (!disableEdit && plan != null)
            titleMenu.showJournalEdit();
        else
            titleMenu.hideJournalEdit();

        // The blurred overlay gets the same size as the zoom header so the two images line up
        // exactly.
        FrameLayout.LayoutParams blurParams = (FrameLayout.LayoutParams) blurImage.getLayoutParams();
        blurParams.width = screenWidth;
        blurParams.height = headerHeight;
        blurImage.setLayoutParams(blurParams);

        // Server journals can be copied into a plan; local plans instead get a publish switch
        // reflecting the stored journal status, where status 1 means published.
        if (!StringUtils2.isBlank(journalUrl)) {
            titleMenu.hideJournalPublish();
            titleMenu.showCopy();
        } else {
            titleMenu.showJournalPublish();
            if (journal != null && journal.status == 1) {
                titleMenu.setJournalPublishState(true);
            } else {
                titleMenu.setJournalPublishState(false);
            }
        }
    }

    /**
     * Rebinds everything that depends on journalVo; items is cleared and refilled rather than
     * replaced, because both adapters hold a reference to that same list.
     */
    private void bindJournalItems() {
        if (journalVo != null) {
            bindJournalHeader();
            updateCommentSummary();
            items.clear();
            items.addAll(journalVo.listItems);
            // Selection marks are recomputed from the new items before the adapters redraw, so
            // rows show the right checked state on first draw.
            recyclerAdapter.setSelectedItems(getCheckedJournalStates(items));
            recyclerAdapter.notifyDataSetChanged();
            indexerAdapter.notifyDataSetChanged();
        }
    }

    private void onJournalReady() {}

    /**
     * Fetches a server journal by URL. The list stays hidden behind the progress bar until the
     * callback decides between content and the error tip.
     */
    private void loadJournal() {
        progressBar.setVisibility(View.VISIBLE);
        netErrorTip.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // Offline, or without a URL, no request is made: the error tip is shown and the title
        // menu, bottom bar and indexer toggle are hidden so nothing acts on a missing journal.
        if (!NetworkUtils.isNetworkConnected() || StringUtils2.isBlank(journalUrl)) {
            progressBar.setVisibility(View.GONE);
            netErrorTip.setText(R.string.error_network_unavailable_tip);
            netErrorTip.setVisibility(View.VISIBLE);
            titleMenu.hideCopy();
            titleMenu.hideOrder();
            bottomBar2.setVisibility(View.INVISIBLE);
            hideBottomBar();
            indexerToggleImage.setVisibility(View.GONE);

            titleMenu.setVisibility(View.GONE);

            recyclerView.setVisibility(View.GONE);
            return;
        }
        // Anonymous requests send an empty token; a logged-in user's token lets the server include
        // that user's own like state.
        String authToken = "";
        if (ChufabaApplication.getCurrentUser() != null) {
            authToken = ChufabaApplication.getCurrentUser().auth_token;
        }

        ChufabaApi.getJournal(this, journalUrl, authToken, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object json) {
                handleJournalResult(statusCode, (JournalVO) json);
            }

            public void handleJournalResult(int statusCode, JournalVO journalVO) {
                progressBar.setVisibility(View.GONE);
                // A successful response with no body is treated like a load failure apart from the
                // message shown.
                if (journalVO != null) {
                    netErrorTip.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    titleMenu.showCopy();
                    if (isLocationAddMode()) {
                        showBottomBar();
                    } else {
                        bottomBar2.setVisibility(View.VISIBLE);
                    }
                    titleMenu.setVisibility(View.VISIBLE);
                    indexerToggleImage.setVisibility(View.VISIBLE);
                    journalVo = journalVO;
                    // The bottom bar is attached to bottomLayout before showBottomBar, and items
                    // are bound before the plan labels.
                    attachBottomBar(bottomLayout);

                    showBottomBar();
                    bindJournalItems();
                    bindJournalPlanInfo(journalVO);
                    onJournalReady();
                } else {
                    netErrorTip.setVisibility(View.VISIBLE);
                    indexerToggleImage.setVisibility(View.GONE);

                    recyclerView.setVisibility(View.GONE);
                    hideBottomBar();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // 404 means the journal was removed. journalNotFound makes a later collect attempt
                // explain this, and the collect entry stays visible only when the journal was
                // already collected, so the user can still remove it.
                if (statusCode == 404) {
                    netErrorTip.setText(R.string.error_no_journal);
                    titleMenu.hideCopy();
                    journalNotFound = true;
                    bottomBar2.setVisibility(View.INVISIBLE);
                    hideBottomBar();
                    if (collected) {
                        titleMenu.showCollect();
                    } else {
                        titleMenu.setVisibility(View.GONE);
                    }
                    // Retry is disabled for a missing journal, because tapping the tip would only
                    // repeat the 404.
                    netErrorTip.setClickable(false);
                } else {
                    // Other failures keep the tip clickable; clickListener reloads the journal
                    // when it is tapped.
                    netErrorTip.setText(R.string.error_network_unavailable_tip);
                }
                indexerToggleImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                hideBottomBar();
                netErrorTip.setVisibility(View.VISIBLE);

                recyclerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Must run after initActionBar and initViews, since both titleMenu and recyclerView are
     * dereferenced.
     */
    private void bindListeners() {
        titleMenu.setTitleMenuClickCallback(titleMenuClickCallback);
        titleMenu.setTitleMenuOrderCallback(titleMenuOrderCallback);
        recyclerView.setOnScrollListener(scrollListener);
    }

    /**
     * Builds the journal from the local plan in the background; journalLoadListener receives the
     * result and binds it.
     */
    private void loadPlanJournal() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        JournalBuildTask journalBuildTask = new JournalBuildTask(plan, ChufabaApplication.getCurrentUser(), journalLoadListener);
        journalBuildTask.execute();
        // Runs at once from the plan data, without waiting for the build to finish.
        refreshBottomBarText();
    }

    /**
     * The server returns the journal's comment count as a string. It is added to
     * journalVo.comments rather than assigned: a stored count of 0 plus a reply of "7" gives 7.
     */
    private void loadCommentCount(int planId) {
        CommentApi.getJournalCommentCount(this, planId, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object json) {
                handleCommentCount(statusCode, (String) json);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
            }

            // A reply that is not a number is ignored and leaves the counts unchanged.
            public void handleCommentCount(int statusCode, String commentCount) {
                try {
                    int num_count = Integer.valueOf(commentCount);
                    addCommentCount(num_count);
                } catch (NumberFormatException e) {
                }
            }
        });
    }

    /**
     * Only a plan already synced to the server (server_id above 0) has comments to count.
     */
    private void loadCommentCountIfServer() {
        if (plan != null && plan.server_id > 0)
            loadCommentCount(plan.server_id);
    }

    /**
     * Fetches like and comment figures for impressions; the token is null for a logged-out user.
     */
    private void loadLikeStates() {
        String userToken = ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getCurrentUser().auth_token : null;
        PoiCommentApi.getPoiCommentLikes(this, userToken, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object json) {
                handleLikeStates(statusCode, (Map<String, PoiCommentLikeVO>) json);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {}

            public void handleLikeStates(int statusCode, Map<String, PoiCommentLikeVO> likeMap) {
                applyLikeStates(likeMap);
            }
        });
    }

    /**
     * Copies server like and comment figures into local PoiComment items, matched by uuid. Items
     * holding a PoiCommentVO, items with a blank uuid and uuids absent from the map keep their
     * values.
     */
    private void applyLikeStates(Map<String, PoiCommentLikeVO> likeMap) {
        if (items != null && items.size() > 0 && likeMap != null && likeMap.size() > 0) {
            for (ListItem item : items) {
                if (item instanceof JournalItemVO && ((JournalItemVO) item).comment != null && ((JournalItemVO) item).comment instanceof PoiComment) {
                    PoiComment comment = (PoiComment) ((JournalItemVO) item).comment;
                    if (!StringUtils2.isBlank(comment.uuid) && likeMap.containsKey(comment.uuid)) {
                        comment.likes = likeMap.get(comment.uuid).likes;
                        comment.liked = likeMap.get(comment.uuid).liked;
                        comment.comments = likeMap.get(comment.uuid).comments;
                    }
                }
            }
        }
    }

    /**
     * Blurs on the calling thread with radius 25 and hands the result to the main thread through
     * blurHandler as message 1; any failure sends null, which blurHandler ignores.
     */
    private void blurBitmapAsync(Bitmap bitmap, boolean recyling) {
        Bitmap blurred = null;
        try {
            blurred = BitmapBlur.getInstance().blur(bitmap, 25f, recyling);
        } catch (Throwable ex) {
            blurHandler.obtainMessage(1, null).sendToTarget();
            return;
        }

        blurHandler.obtainMessage(1, blurred).sendToTarget();
    }

    /**
     * A journal counts as collected when a favourite of type JOURNAL exists for the current user's
     * main account and this URL. Logged-out users and local plans are never collected, and
     * location-add mode hides the collect entry in every case.
     */
    private void initFavourite() {
        if (!StringUtils2.isBlank(journalUrl)) {
            if (ChufabaApplication.getCurrentUser() != null && !StringUtils2.isBlank(journalUrl)) {
                favourite = favouriteService2.getByType(ChufabaApplication.getCurrentUser().main_account, FavoriteType.JOURNAL.value(), journalUrl);
            }
            collected = favourite != null;
            refreshCollectState();
        } else {
            titleMenu.hideCollect();
        }
        if (isLocationAddMode()) {
            titleMenu.hideCollect();
        }
    }

    /**
     * Saves the loaded server journal as a favourite. A journal that answered 404 gets an
     * explanation dialog instead, built once and reused. Callers check the login first, because
     * the current user's account is read without a null check.
     */
    private void collectJournal() {
        if (journalNotFound) {
            if (journalMissingDialog == null) {
                journalMissingDialog = new CommonDialog2(this);
                journalMissingDialog.setShowTitle(false);
                journalMissingDialog.setMessage(getString(R.string.error_no_journal_tip));
                journalMissingDialog.setShowCancelButton(false);
                journalMissingDialog.setConfirmText(getString(R.string.common_i_know));
            }
            journalMissingDialog.show();
        } else if (journalVo != null) {
            favourite = new Favourite();
            favourite.backgroundImage = journalVo.getImage();
            favourite.resourceId = journalVo.getUrl();
            favourite.title = journalVo.getTitle();
            favourite.subtitle = journalVo.getSubTitle();
            favourite.type = FavoriteType.JOURNAL.value();
            favourite.userId = ChufabaApplication.getCurrentUser().main_account;
            favouriteService2.create(favourite);
            collected = true;
            ToastUtils.showMessage(getString(R.string.common_collect_success));
            // Updates the server-side favourite counter keyed by the journal URL.
            if (!StringUtils2.isBlank(journalUrl))
                RouteThemeCounter.incrementFav(journalVo.getUrl());
        }
    }

    /**
     * Keeps the bottom bar and the title menu showing the same collect state.
     */
    private void refreshCollectState() {
        if (!collected) {
            bottomBar2.setCollectState(false);
            titleMenu.setCollectState(false);
        } else {
            bottomBar2.setCollectState(true);
            titleMenu.setCollectState(true);
        }
    }

    /**
     * Handles taps on the bottom bar: comments open the full comment list (result code 1), share
     * depends on whether the journal is a server journal or an unpublished, published or unsynced
     * local plan, and like refreshes the footer panel.
     */
    private LikeCommentShareView.ActionListener likeCommentListener = new LikeCommentShareView.ActionListener() {

        @Override
        public void onCommentClick() {
            if (!StringUtils2.isBlank(journalUrl)) {
                Intent intent = new Intent(JournalDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", journalUrl);
                JournalDetailActivity.this.startActivityForResult(intent, 1);
            } else if (plan != null && plan.server_id > 0) {
                // A synced local plan uses /journals/ plus its server id as the comment URL; an
                // unsynced plan has no comments, so nothing opens.
                String url = "/journals/" + plan.server_id;
                Intent intent = new Intent(JournalDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", url);
                JournalDetailActivity.this.startActivityForResult(intent, 1);
            }
        }

        @Override
        public void onShareClick() {
            // A server journal shares at once. An unpublished local plan first asks to publish,
            // and on confirm shareConfirmCallback publishes and then shares.
            if (!StringUtils2.isBlank(journalUrl)) {
                shareJournal();
            } else if ( journal == null || journal.status == 0) {
                showConfirmDialog(getString(R.string.journal_preview_share_tip), getString(R.string.journal_preview_publish), getString(R.string.journal_preview_publish_later), shareConfirmCallback);
            } else {
                shareMyPlan();
            }
        }

        @Override
        public void onLikeClick() {
            if (commentBar != null) {
                commentBar.refreshLikes();
            }
        }
    };

    // 行程加载完成后的回调
    private JournalBuildTask.JournalCallback journalLoadListener = new JournalBuildTask.JournalCallback() {

        @Override
        public void onResult(JournalVO data) {
            // Stores the built journal, then starts the comment count and like state requests,
            // whose replies update journalVo and items later. The counts and like states therefore
            // arrive after the first bind.
            journalVo = data;
            loadCommentCountIfServer();
            bindJournalItems();
            refreshPublishState();
            loadLikeStates();
            progressBar.setVisibility(View.GONE);
            if (isLocationAddMode()) {
                showBottomBar();
            } else {
                bottomBar2.setVisibility(View.VISIBLE);
            }
            indexerToggleImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Request codes: 1 is the comment list, 2 an impression detail, 3 the journal editor, 4 a
     * location detail. Only RESULT_OK results are handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The comment list reports how many comments were added or removed in total and
                // which comment uuids were deleted.
                case 1:
                    if (intent != null && intent.hasExtra("comment_change_num")) {
                        int change_num = intent.getIntExtra("comment_change_num", 0);
                        ArrayList<String> del_list = intent.getStringArrayListExtra("comment_del_list");
                        removeDeletedComments(del_list);
                        if (change_num != 0 && journalVo != null) {
                            // change_num is signed: a journal at 10 comments with a change of -2
                            // ends at 10 + (-2) = 8.
                            journalVo.comments += change_num;
                            refreshCounts();
                            if (intent.hasExtra("comment_newest_list")) {
                                ArrayList<CommentVO> list = intent.getParcelableArrayListExtra("comment_newest_list");
                                // When the comment screen sent its newest comments, the footer
                                // shows them with the updated total.
                                commentBar.setCommentList(list, journalVo.comments);
                            }
                        }
                    }
                    break;
                case 2:
                    // The impression screen returns the updated comment together with the item
                    // index it was opened for.
                    if (intent != null && intent.hasExtra(PcCommentActivity.EXTRA_COMMENT)) {
                        int index = (Integer) intent.getSerializableExtra(PcCommentActivity.EXTRA_ADD_DATA);
                        PoiCommentVO updatePoiCommentVO = intent.getParcelableExtra(PcCommentActivity.EXTRA_COMMENT);
                        if (items != null && index < items.size() && items.get(index) instanceof JournalItemVO) {
                            IPoiComment iPoiComment = ((JournalItemVO) items.get(index)).comment;
                            if (iPoiComment != null) {
                                // Only the difference goes to the journal total: an impression
                                // that had 3 comments and now has 5 adds 2.
                                int count = updatePoiCommentVO.comments - iPoiComment.getCommentCount();
                                addCommentCount(count);
                                ((JournalItemVO) items.get(index)).comment = updatePoiCommentVO;
                            }
                        }
                        updateCommentView(updatePoiCommentVO, index);
                        updateLikeView(updatePoiCommentVO.liked, updatePoiCommentVO.likes, index);
                    }
                    break;
                // The editor either deleted the plan, which ends this screen, or returned an
                // updated plan that is rebuilt into a fresh journal.
                case 3:
                    if (intent != null) {
                        if (intent.getBooleanExtra(PlanEdittingActivity.DELETE_PLAN_KEY, false)) {
                            finish();
                            break;
                        }
                        // The returned plan is also written to the application's plan cache; when
                        // no plan comes back, the cached plan is used instead.
                        if (intent.hasExtra("plan_entity")) {
                            plan = intent.getParcelableExtra("plan_entity");
                            ChufabaApplication.mPlanCache.init(plan);
                        } else if (ChufabaApplication.mPlanCache.getPlan() != null) {
                            plan = ChufabaApplication.mPlanCache.getPlan();
                        }

                        // The publish record is reloaded by plan uuid, because the edit may have
                        // changed it.
                        JournalService service = new JournalService();
                        journal = service.getJournal(plan.uuid);
                        refreshBottomBarText();
                        JournalBuildTask journalBuildTask = new JournalBuildTask(plan, ChufabaApplication.getCurrentUser(), new JournalBuildTask.JournalCallback() {
                            @Override
                            public void onResult(JournalVO data) {
                                journalVo = data;
                                bindJournalItems();
                                bindJournalHeader();
                                refreshPublishState();
                            }
                        });
                        journalBuildTask.execute();
                    }
                    break;
                // The location detail reports whether the place is checked; the row that opened it
                // is found through pendingPosition.
                case 4:
                    if (intent.hasExtra("location_result_is_checked")) {
                        boolean checked = intent.getBooleanExtra("location_result_is_checked", false);
                        ListItem item = items.get(pendingPosition);
                        if (item != null && item instanceof JournalItemVO && ((JournalItemVO) item).poi instanceof PoiVO) {
                            if (!checked) {
                                recyclerAdapter.setSelected(pendingPosition, false);
                                // The inner adapter is notified at the item's own index; the
                                // recycler adds its header views when it passes the change on.
                                recyclerAdapter.notifyItemChanged(pendingPosition);
                            } else if (checked) {
                                recyclerAdapter.setSelected(pendingPosition, true);
                                recyclerAdapter.notifyItemChanged(pendingPosition);
                            }
                            // Reset only when the row is a PoiVO location, so another result can't
                            // reuse a stale index.
                            pendingPosition = -1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The prompt depends on the current state: an unpublished or missing journal is asked to
     * publish, a published one to unpublish. Confirming runs togglePublish, and logged-out users
     * only get a toast.
     */
    private void confirmPublish() {
        if (ChufabaApplication.getCurrentUser() != null) {
            if (journal == null || journal.status == 0) {
                showConfirmDialog(getString(R.string.journal_preview_publish_tip), getString(R.string.journal_preview_publish), getString(R.string.journal_preview_publish_later), publishConfirmCallback);
            } else {
                showConfirmDialog(getString(R.string.journal_preview_publish_cancel_tip), getString(R.string.journal_preview_publish_cancel), getString(R.string.journal_preview_publish_later), publishConfirmCallback);
            }
        } else {
            Toast.makeText(this, getString(R.string.error_user_is_not_logined), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Status 1 means published; a missing record and status 0 both show as unpublished.
     */
    private void refreshPublishState() {
        if (journal != null && journal.status == 1) {
            titleMenu.setJournalPublishState(true);
        } else {
            titleMenu.setJournalPublishState(false);
        }
    }

    /**
     * Handles three cases: no record yet, so one is created as published (status 1); status 0,
     * which becomes published; status 1, which becomes unpublished. Each change is saved through
     * JournalService before the screen may close through finishWithPublishResult.
     */
    private void togglePublish() {
        if (ChufabaApplication.getCurrentUser() != null) {
            if (journal == null && plan != null) {
                journal = new Journal();
                journal.status = 1;
                journal.user_id = ChufabaApplication.getCurrentUser().main_account;
                journal.plan_uuid = plan.uuid;
                JournalService journalService = new JournalService();
                journalService.create(journal);
                finishWithPublishResult();
                Toast.makeText(JournalDetailActivity.this, getString(R.string.common_publish_success), Toast.LENGTH_LONG).show();
                refreshPublishState();
            } else if (journal != null) {
                if (journal.status == 0) {
                    journal.status = 1;
                    JournalService journalService = new JournalService();
                    journalService.update(journal);
                    finishWithPublishResult();
                    Toast.makeText(JournalDetailActivity.this, getString(R.string.common_publish_success), Toast.LENGTH_LONG).show();
                } else if (journal.status == 1) {
                    journal.status = 0;
                    JournalService journalService = new JournalService();
                    journalService.update(journal);
                    finishWithPublishResult();
                    Toast.makeText(JournalDetailActivity.this, getString(R.string.common_publish_cancle), Toast.LENGTH_LONG).show();
                }
                refreshPublishState();
            }
        }
    }

    /**
     * Finishes only when the caller asked for it. It calls super.finish() directly so that the
     * override below does not replace this result with its own.
     */
    private void finishWithPublishResult() {
        if (publishChangedNeedFinish) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PUBLISHED_CHANGED, true);
            if (plan != null)
                intent.putExtra("plan_entity", plan);
            setResult(RESULT_OK, intent);
            super.finish();
        }
    }

    /**
     * Returns the publish status for a local plan, or the URL, like flag, comment count and like
     * count of a server journal, so the caller can refresh its row.
     */
    @Override
    public void finish() {
        if (journal != null) {
            Intent data = new Intent();
            data.putExtra("journal_status", journal.status);
            setResult(RESULT_OK, data);
        } else if (journalVo != null && journalVo.likeAndCommentVO != null) {
            Intent intent = new Intent();
            intent.putExtra(BaseWebViewActivity.EXTRA_WEB_URL, journalVo.getUrl());
            // The liked flag goes out as 1 or 0 and the likes count as the size of the likes list;
            // that extra is left out when the list is null.
            intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_LIKED, journalVo.likeAndCommentVO.liked ? 1 : 0);
            intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_COUNT, journalVo.likeAndCommentVO.comments);
            if (journalVo.likeAndCommentVO.likes != null)
                intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_LIKES_COUNT, journalVo.likeAndCommentVO.likes.size());
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * One dialog is reused for all confirmations. A blank button text leaves the label from the
     * previous use, while the message and the confirm listener are replaced every time.
     */
    private void showConfirmDialog(String title, String positiveText, String negativeText, CommonDialog2.OnDialogButtonClickListener callback) {
        if (confirmDialog == null) {
            confirmDialog = new CommonDialog2(this);
            confirmDialog.setShowTitle(false);
        }
        if (!StringUtils2.isBlank(positiveText)) {
            confirmDialog.setConfirmText(positiveText);
        }
        if (!StringUtils2.isBlank(negativeText)) {
            confirmDialog.setCancelText(negativeText);
        }
        confirmDialog.setMessage(title);
        confirmDialog.setConfirmListener(callback);
        confirmDialog.show();
    }

    /**
     * For each item whose impression uuid is in the deleted list, the impression's comment count
     * drops by one, never below 0 (2 becomes 1, 0 stays 0). Its row is redrawn if visible.
     */
    private void removeDeletedComments(ArrayList<String> del_list) {
        if (del_list != null && del_list.size() > 0 && journalVo != null) {
            for (int i = 0; i < items.size(); i++) {
                ListItem item = items.get(i);
                if (!item.isSection() && item instanceof JournalItemVO && ((JournalItemVO) item).comment instanceof PoiCommentVO) {
                    PoiCommentVO itemVO = (PoiCommentVO) ((JournalItemVO) item).comment;
                    if (itemVO != null && del_list.contains(itemVO.uuid)) {
                        itemVO.comments = itemVO.comments > 0 ? itemVO.comments - 1 : 0;
                        updateCommentView(itemVO, i);
                    }
                }
            }
        }
    }

    /**
     * Opens the impression behind an item with result code 2, passing the item index so the result
     * can be matched back to the row.
     */
    private void openImpressionDetail(int position, boolean showKeyboard) {
        if (position >= 0 && position < items.size()) {
            ListItem item = items.get(position);
            if (item != null && item instanceof JournalItemVO) {
                if (((JournalItemVO) item).comment instanceof PoiCommentVO) {
                    PoiCommentVO itemVO = (PoiCommentVO) ((JournalItemVO) item).comment;
                    if (itemVO != null) {
                        Intent intent = new Intent(this, ImpressionDetailActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT, itemVO).putExtra(PcCommentActivity.EXTRA_ADD_DATA,
                                position).putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, showKeyboard);
                        startActivityForResult(intent, 2);
                    }
                } else if (((JournalItemVO) item).comment instanceof PoiComment) {
                    PoiComment itemVO = (PoiComment) ((JournalItemVO) item).comment;
                    if (itemVO != null && ChufabaApplication.getCurrentUser() != null) {
                        // A local PoiComment is converted for the current user and its view status
                        // set first, so this branch needs a login and does nothing without one.
                        PoiCommentVO poiCommentVO = itemVO.toPoiCommentVO(ChufabaApplication.getCurrentUser());
                        PoiCommentService commentService = new PoiCommentService();
                        commentService.setPoiCommentVoViewStatus(poiCommentVO);
                        Intent intent = new Intent(this, ImpressionDetailActivity.class).putExtra(PcCommentActivity.EXTRA_COMMENT, poiCommentVO).putExtra(PcCommentActivity.EXTRA_ADD_DATA,
                                position).putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, true);
                        startActivityForResult(intent, 2);
                    }
                }
            }
        }
    }

    /**
     * Copies the comment count into the item's model and, only when its row is on screen, updates
     * the row's text; a count of 0 shows as empty text.
     */
    private void updateCommentView(PoiCommentVO itemVO, int position) {
        if (position >= 0 && position < items.size()) {
            ListItem item = items.get(position);
            if (item instanceof JournalItemVO && ((JournalItemVO) item).comment != null
                    && ((JournalItemVO) item).comment instanceof PoiCommentVO) {
                PoiCommentVO comment = (PoiCommentVO) ((JournalItemVO) item).comment;
                comment.comments = itemVO.comments;
                // A row that is off screen gets no direct update; it shows the new model value
                // when it is bound again.
                RecyclerView.ViewHolder v = recyclerView.findViewHolderForPosition(position);
                if (v != null && v instanceof JournalDetailRecyclerAdapter.BodyItemViewHolder) {
                    if (comment.comments > 0) {
                        ((JournalDetailRecyclerAdapter.BodyItemViewHolder) v).commentText.setText(String.valueOf(comment.comments));
                    } else {
                        ((JournalDetailRecyclerAdapter.BodyItemViewHolder) v).commentText.setText("");
                    }
                }
            }
        }
    }

    /**
     * Logged-out users get the plans stored under owner id 0. journalVo is read without a check,
     * so this must run only after a journal has loaded.
     */
    private void showAddToPlanDialog() {
        if (planPickerDialog == null) {
            planPickerDialog = new PlanPickerDialog(this);
        }
        List<Plan> plans;
        if (ChufabaApplication.getCurrentUser() != null) {
            plans = new PlanService().getPlans(ChufabaApplication.getCurrentUser().main_account);
        } else {
            plans = new PlanService().getPlans(0);
        }
        planPickerDialog.showPlans(planSelectCallback, journalVo.title, plans);
    }

    /**
     * Remembers which action to replay and shows the login dialog with its data, such as an item
     * position for a like; a dialog already on screen is not shown again.
     */
    private void showPendingActionDialog(int action, Object data) {
        pendingAction = action;
        if (loginDialog == null) {
            loginDialog = new LoginDialog(this, pendingActionLoginCallback);
        }
        if (!loginDialog.isShowing()) {
            loginDialog.showWithData(data);
        }
    }

    /**
     * Passes both the plan id and the plan itself to the plan detail screen.
     */
    private void openPlanDetail(Plan pl) {
        Intent intent = new Intent(JournalDetailActivity.this, PlanDetailActivity.class);
        intent.putExtra("plan_id", pl.id);
        intent.putExtra("plan_entity", pl);
        startActivity(intent);
    }

    /**
     * Builds one location list per day for the map screen, starting on the given day when it is 0
     * or above.
     */
    private void openLocationMap(int day) {
        ArrayList<ArrayList<Location>> mapLocations = new ArrayList<ArrayList<Location>>();
        if (plan != null) {
            // For a local plan there is one list per day of duration; stored locations come
            // ordered by day and by order within the day, and any whose day falls outside the
            // plan's duration are dropped.
            for (int days = 0; days < plan.duration; days++) {
                mapLocations.add(new ArrayList<Location>());
            }
            List<Location> locations = new DbHelper<Location>().queryForAllOrderby(Location.class, "plan_id", plan.id.intValue(), "whichday", "seqofday");
            if (locations != null) {
                for (Location location : locations) {
                    if (location != null && !CommonUtils.isIndexOutOfBounds(location.whichday, mapLocations))
                        mapLocations.get(location.whichday).add(location);
                }
            }
        } else if (journalVo != null) {
            // For a server journal the days come from the section headers in items: each header
            // sets the current day, and later places are added to that day's list.
            int day_index = -1;
            for (ListItem item : items) {
                if (item != null) {
                    if (item.isSection()) {
                        day_index = ((JournalItemHeaderVO) item).day;
                    } else {
                        // Lists are added until the current day index is valid: a header for day 2
                        // followed by a place creates lists 0, 1 and 2, and the place goes into
                        // list 2.
                        while (CommonUtils.isIndexOutOfBounds(day_index, mapLocations)) {
                            mapLocations.add(new ArrayList<Location>());
                        }
                        if (item instanceof JournalItemVO && ((JournalItemVO) item).poi instanceof PoiVO) {
                            PoiVO poi = (PoiVO) ((JournalItemVO) item).poi;
                            if (poi != null) {
                                Location location = LocationUtil2.toLocation(poi);
                                if (location != null)
                                    mapLocations.get(day_index).add(location);
                            }
                        }
                    }
                }
            }
        }
        Intent it = new Intent(JournalDetailActivity.this, LocationListMapActivity.class);
        it.putExtra(LocationListMapActivity.LOCATIONS_EXTRA, mapLocations);
        if (day >= 0)
            it.putExtra(LocationListMapActivity.CUR_DAY_EXTRA, day);
        startActivity(it);
    }

    /**
     * Fills the zoom header and the intro block from journalVo and starts loading the cover, whose
     * blurred copy later also feeds the label view.
     */
    private void bindJournalHeader() {

        if (journalVo != null) {
            // Comment and favourite counts come with a server journal; a local plan gets its
            // comment count later from loadCommentCount.
            if (!StringUtils2.isBlank(journalUrl))
                refreshCounts();
            bindIntroAndRecommend();
            if (!StringUtils2.isBlank(journalVo.title))
                headerName.setText(journalVo.title);
            else
                headerName.setText("");

            // hot is a bit set: bit 0 shows the essence tag and bit 1 the special tag, so hot 3
            // shows both and hot 2 only the special tag.
            if ((journalVo.hot & (1 << 0)) > 0) {
                essenceImage.setVisibility(View.VISIBLE);
            } else {
                essenceImage.setVisibility(View.GONE);
            }

            if ((journalVo.hot & (1 << 1)) > 0) {
                specialImage.setVisibility(View.VISIBLE);
            } else {
                specialImage.setVisibility(View.GONE);
            }

            // Line count is known only after layout, so the check is posted; a title that wraps is
            // shrunk to 18sp.
            headerName.post(new Runnable() {
                @Override
                public void run() {
                    if (headerName.getLineCount() > 1) {
                        headerName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }
                }
            });

            // Destination names are joined with a one-character separator and the trailing one is
            // removed: A and B give "A、B".
            StringBuilder sb = new StringBuilder();
            if (journalVo.destinations != null) {
                for (int i = 0; i < journalVo.destinations.size(); i++) {
                    sb.append(journalVo.destinations.get(i).name).append("、");
                }

                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
            headerDesc.setText(CommonUtils.formatCategoryTags(sb.toString()));
            // Loads the cover and blurs it. When loading fails, a bundled cover is chosen from the
            // plan id or the journal id and blurred in the same way.
            ImageUtils.displayImage(journalVo.background_image, zoomImage, new ImageUtils.LoadCallback() {
                @Override
                public void onSuccess(Object key, Bitmap bitmap) {
                    blurBitmapAsync(bitmap, false);
                }

                @Override
                public void onFail(Object key) {
                    // The fallback image is set on the UI thread, because the load callback's
                    // thread is not guaranteed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageUtils.LoadCallback loadCallback = new ImageUtils.LoadCallback() {
                                @Override
                                public void onSuccess(Object key, Bitmap bitmap) {
                                    blurBitmapAsync(bitmap, false);
                                }

                                @Override
                                public void onFail(Object key) {}
                            };
                            if (plan != null) {
                                int coverRes = ImageUtils.UserImage.getCoverResource(plan.id.intValue());
                                ImageUtils.displayResImage(coverRes, zoomImage, loadCallback, null);
                            } else {
                                int coverRes = ImageUtils.UserImage.getCoverResource(journalVo.id);
                                ImageUtils.displayResImage(coverRes, zoomImage, loadCallback, null);
                            }
                        }
                    });
                }
            }, null);
            if (!StringUtils2.isBlank(journalVo.avatar)) {
                ImageUtils.displayImage(journalVo.avatar, headerAvatar);
            } else {
                ImageUtils.displayResImage(R.drawable.user_avatar_default, headerAvatar);
            }
            // The author id travels in the avatar's tag and is parsed back to an int when the
            // avatar is tapped.
            headerAvatar.setTag(journalVo.user_id);
            headerUserName.setText(journalVo.username);
            headerAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Profiles are not opened in location-add mode.
                    if (!isLocationAddMode()) {
                        int userId = Integer.valueOf(v.getTag().toString());
                        Intent intent = new Intent(JournalDetailActivity.this, ProfileActivity.class);
                        intent.putExtra(ProfileActivity.EXTRA_UID, userId);
                        startActivity(intent);
                    }
                }
            });
            vipTagImage.setVisibility(journalVo.isVipUser ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Makes sure the preview header is in the list exactly once, then fills the intro and the
     * recommendation card. Without journalVo nothing changes.
     */
    private void bindIntroAndRecommend() {
        if (journalVo != null) {
            // Removing before adding keeps repeated binds from stacking copies of the same header.
            recyclerView.removeHeaderView(previewHeader);
            recyclerView.addHeaderView(previewHeader);
        } else {
            return;
        }
        if (!StringUtils2.isBlank(journalVo.intro)) {
            introGroup.setVisibility(View.VISIBLE);
            introText.setText(journalVo.intro);
        } else {
            introGroup.setVisibility(View.GONE);
            introText.setText("");
        }
        // The recommendation card is filled and made tappable only when it has a description;
        // otherwise it is hidden.
        if (journalVo.journalRecommendVO != null && !(StringUtils2.isBlank(journalVo.journalRecommendVO.getDesc()))) {
            recommendTitle.setText(journalVo.journalRecommendVO.getTitle());
            recommendSubtitle.setText(journalVo.journalRecommendVO.getSub_title());
            recommendDesc.setText(journalVo.journalRecommendVO.getDesc());
            recommendLayout.setOnClickListener(clickListener);
        } else {
            recommendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pushes the comment and favourite totals to the title menu, the footer and the bottom bar;
     * journalVo must be non-null.
     */
    private void refreshCounts() {
        titleMenu.setCommentsCount(journalVo.comments);
        commentBar.setCommentCount(journalVo.comments);
        bottomBar2.setCommentCount(journalVo.comments);
        bottomBar2.setCollectionCount(journalVo.favs);
    }

    /**
     * Adds a signed change to the journal's comment total and refreshes every counter.
     */
    private void addCommentCount(int num) {
        journalVo.comments += num;
        refreshCounts();
    }

    /**
     * A server journal binds the full like and comment data by URL; a synced local plan gets only
     * the summary and loads more comments by its server id.
     */
    private void updateCommentSummary() {
        if (journalVo != null && !StringUtils2.isBlank(journalUrl)) {
            commentBar.setSummary(journalVo.summary);
            commentBar.bindData(journalUrl, journalVo.likeAndCommentVO, journalVo.username, journalVo.user_id);
        } else if (plan != null && plan.server_id > 0) {
            commentBar.setSummary(journalVo.summary);
            commentBar.setMoreData(plan.server_id);
        }
    }

    /**
     * Back first closes the indexer, then the photo viewer, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (indexerOpen) {
            toggleIndexer();
        } else if (photoViewerOpen) {
            hidePhotoViewer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clearing the pager's photos when it hides lets their images be released.
     */
    private void hidePhotoViewer() {
        if (photoViewerOpen) {
            photoViewerOpen = false;
            photoPager.setVisibility(View.GONE);
            photoPager.clearPhotos();
        }
    }

    /**
     * Opens a new share dialog for a server journal. The title, image and URL are kept in fields
     * that shareCustomizer reads later; the URL is the site base followed by the journal's own
     * path.
     */
    private void shareJournal() {
        if (journalVo != null) {
            RepostDialog dialog = new RepostDialog(this, true, true);
            dialog.setRowCount(5);
            shareTitle = journalVo.title;
            shareImage = journalVo.background_image;
            shareUrl = "http://tripplanner.example";
            shareUrl += journalVo.url;
            dialog.setResourceType(ResourceType.JOURNAL);
            dialog.setResourceId(journalVo.id);
            dialog.setCallback(shareListener);
            dialog.setText(shareTitle);
            dialog.setImageUrl(shareImage);
            dialog.setTitle("分享行程");
            dialog.setChatMessage(ChatMessage.fromJournal(journalVo));
            dialog.setTitleUrl(shareUrl);
            dialog.setUrl(shareUrl);
            dialog.setSite("分享行程");
            dialog.setSiteUrl("http://tripplanner.example");
            dialog.show();
        }
    }

    /**
     * Shares a local plan. An unsynced plan (server_id 0 or below) first asks to sync, and a
     * synced but unpublished plan does nothing.
     */
    private void shareMyPlan() {
        if (plan.server_id <= 0) {
            showConfirmDialog(getString(R.string.journal_preview_sync_tip), getString(R.string.journal_preview_start_sync), getString(R.string.journal_preview_publish_later),
                    syncConfirmCallback);
        } else if (journal != null && journal.status == 1) {
            // With journal data loaded, the dialog also carries an in-app chat message built from
            // the journal.
            if (journalVo != null) {
                repostDialog = new RepostDialog(this, false, true);
                repostDialog.setRowCount(5);
                repostDialog.setChatMessage(ChatMessage.fromJournal(journalVo));
            } else {
                repostDialog = new RepostDialog(this);
            }
            shareTitle = plan.title;
            // A valid stored cover becomes an absolute image URL on the image host; otherwise the
            // shared logo image is used.
            if (ImageUtils.UserImage.isValidPath(plan.cover_name)) {
                shareImage = ApiUrls.imageHost + plan.cover_name;
            } else {
                shareImage = getString(R.string.share_logo_url);
            }
            shareUrl = "http://tripplanner.example";
            shareUrl += "/journals/" + plan.server_id;
            repostDialog.setCallback(shareListener);
            repostDialog.setText(shareTitle);
            repostDialog.setImageUrl(shareImage);
            repostDialog.setTitle("分享行程");
            repostDialog.setTitleUrl(shareUrl);
            repostDialog.setUrl(shareUrl);
            repostDialog.setSite("分享行程");
            repostDialog.setSiteUrl("http://tripplanner.example");
            repostDialog.show();
        }
    }

    /**
     * Confirming publish-before-share publishes the plan and then runs the share flow at once.
     */
    private CommonDialog2.OnDialogButtonClickListener shareConfirmCallback = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object payload) {
            togglePublish();
            shareMyPlan();
        }
    };

    /**
     * Starts a sync and waits: syncReceiver shares once the plan has a server id, and
     * showSyncProgress gives up after 10 seconds.
     */
    private CommonDialog2.OnDialogButtonClickListener syncConfirmCallback = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object payload) {
            syncing = true;
            showSyncProgress();
            startService(new Intent(JournalDetailActivity.this, SyncService.class));
        }
    };

    /**
     * Covers the content area with a loading view. Removing it before adding keeps repeated calls
     * from adding a view that already has a parent.
     */
    private void showSyncProgress() {
        if (syncProgressView == null)
            syncProgressView = LayoutInflater.from(this).inflate(R.layout.loading_progress_layout, null);
        FrameLayout rootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.removeView(syncProgressView);
        rootView.addView(syncProgressView);
        // After 10 seconds a sync still marked as running is treated as failed: the spinner goes
        // away and a failure toast is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (syncing) {
                    hideSyncProgress();
                    syncing = false;
                    Toast.makeText(JournalDetailActivity.this, getString(R.string.error_sync_failure), Toast.LENGTH_SHORT).show();
                }
            }
        }, 10000);
    }

    private void hideSyncProgress() {
        if (syncProgressView != null) {
            FrameLayout rootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
            rootView.removeView(syncProgressView);
        }
    }

    /**
     * Share results can arrive off the main thread, so every outcome is posted to the main looper
     * before showing a toast or closing the repost dialog.
     */
    private PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(JournalDetailActivity.this, "分享失败", Toast.LENGTH_LONG).show();
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            // Only server journals have a share counter, keyed by their URL.
            if (!StringUtils2.isBlank(journalUrl))
                RouteThemeCounter.incrementShare(journalUrl);
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("已分享");
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int i) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(JournalDetailActivity.this, "分享取消", Toast.LENGTH_LONG).show();
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Runs only while syncing. Status 4 makes it reread the plan by uuid, and once the plan has a
     * server id it stops syncing and opens the share flow.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (syncing) {
                Bundle arg = intent.getExtras();
                if (arg != null) {
                    int syncStatus = arg.getInt("sync_status");
                    if (syncStatus != 3 && syncStatus == 4 && !StringUtils2.isBlank(plan.uuid)) {
                        PlanService planService = new PlanService();
                        Plan planNew = planService.getPlan(plan.uuid);
                        if (planNew.server_id > 0) {
                            plan.server_id = planNew.server_id;
                            syncing = false;
                            hideSyncProgress();
                            shareMyPlan();
                        }
                    }
                    // Still without a server id, the sync service is started again for each
                    // broadcast, until the plan gets its id or the timeout clears syncing.
                    if (syncing) {
                        startService(new Intent(JournalDetailActivity.this, SyncService.class));
                    }
                }
            }
        }
    };

    @Override
    public void onFavouriteAdded() {

    }

    @Override
    public void onFavouriteRemoved() {

    }

    /**
     * Adjusts share parameters for each platform name, using the shareTitle, shareImage and
     * shareUrl fields set by the share methods plus journalVo's title.
     */
    private ShareContentCustomizeCallback shareCustomizer = new ShareContentCustomizeCallback() {
        @Override
        public void onShare(Platform platform, Platform.ShareParams shareParams) {

            // Each platform gets a different mix: some take only text with the link in it, others
            // a web-page share with a title, URL and image.
            if (SinaWeibo.NAME.equals(platform.getName())) {

                shareParams.setText(shareTitle + "@示例旅行 " + shareUrl);
                shareParams.setImageUrl(shareImage);
            } else if (WechatMoments.NAME.equals(platform.getName())) {
                shareParams.setShareType(Platform.SHARE_WEBPAGE);
                shareParams.setTitle(journalVo.title);
                shareParams.setUrl(shareUrl);
                shareParams.setImageUrl(shareImage);
            } else if (Wechat.NAME.equals(platform.getName())) {
                shareParams.setShareType(Platform.SHARE_WEBPAGE);
                shareParams.setTitle("分享行程");
                shareParams.setText(journalVo.title);
                shareParams.setUrl(shareUrl);
                shareParams.setImageUrl(shareImage);
            } else if (QQ.NAME.equals(platform.getName())) {
                shareParams.setTitle("分享行程");
                shareParams.setTitleUrl(shareUrl);
                shareParams.setText(journalVo.title);
            } else if (QZone.NAME.equals(platform.getName())) {
                shareParams.setTitle("分享行程");
                shareParams.setTitleUrl(shareUrl);
                shareParams.setSite("分享行程");
                shareParams.setSiteUrl("http://tripplanner.example");
                shareParams.setText(journalVo.title);
                shareParams.setImageUrl(shareImage);
            } else if (Email.NAME.equals(platform.getName())) {
                shareParams.setTitle("分享行程");
                shareParams.setText(shareTitle + shareUrl);
            } else if (TencentWeibo.NAME.equals(platform.getName())) {
                shareParams.setText(shareTitle);
                shareParams.setUrl(shareUrl);
                shareParams.setImageUrl(shareImage);
            }
        }
    };

    /**
     * Releases the bitmaps and the blur thread, then unregisters the receiver from onCreate.
     */
    @Override
    protected void onDestroy() {
        if (blurredBitmap != null) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        // Pending blur jobs are dropped and the worker looper stops; setting blurWorker to null
        // tells blurCallback to recycle any result that is still in flight.
        blurWorker.removeCallbacksAndMessages(null);
        blurWorker.getLooper().quit();
        blurWorker = null;
        if (screenshot != null && !screenshot.isRecycled()) {
            screenshot.recycle();
        }
        unregisterReceiver(syncReceiver);
        System.gc();
        super.onDestroy();
    }

    /**
     * Only the journal URL is saved here; onCreate restores it when the relaunch intent carries
     * none.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("journal_url", journalUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replays the action stored in pendingAction once login succeeds; starting or cancelling the
     * login changes nothing.
     */
    private LoginDialog.LoginCallback pendingActionLoginCallback = new LoginDialog.LoginCallback() {

        @Override
        public void success(Object o) {
            switch (pendingAction) {
                case 101:
                    collectJournal();
                    refreshCollectState();
                    break;
                case 102:
                    showAddToPlanDialog();
                    break;
                case 103:
                    // For a like, the login data is the item position passed in by
                    // showPendingActionDialog.
                    if (ChufabaApplication.getCurrentUser() != null && o != null && o instanceof Integer) {
                        toggleCommentLike((Integer) o);
                    }
                    break;
                case 104:
                    if (repostDialog != null)
                        repostDialog.repostToChufaba();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void start(Object o) {
        }

        @Override
        public void cancel(Object o) {
        }
    };

    /**
     * Position -1 from the picker means a new plan made from this journal; any other position
     * appends the journal to that existing plan.
     */
    private PlanPickerDialog.PlanPickListener planSelectCallback = new PlanPickerDialog.PlanPickListener() {
        @Override
        public void onPlanPicked(final int position) {
            if (ChufabaApplication.getCurrentUser() != null) {
                if (position == -1) {
                    PlanService planService = new PlanService();
                    Plan planNew = planService.create(journalVo, ChufabaApplication.getCurrentUser());
                    if (planNew != null) {
                        ChufabaApplication.addUserUnReadPlan(planNew.uuid);
                        // When viewing a server journal, the new plan's cover image is downloaded
                        // and stored locally.
                        if (plan == null) {
                            ImageUtils.downloadAndSaveImage(planNew.cover_name, CommonUtils.extractFileName(planNew.cover_name));
                        }
                        openPlanDetail(planNew);
                        ToastUtils.showMessage(getString(R.string.common_success_create_plan));
                    } else {
                        ToastUtils.showMessage("创建失败");
                    }
                } else {
                    PlanService planService = new PlanService();
                    Plan planNew = planService.append(journalVo, ChufabaApplication.getCurrentUser(), position);
                    if (planNew != null) {
                        openPlanDetail(planNew);
                        ToastUtils.showMessage(getString(R.string.common_success_append_plan));
                    }
                }
                // Copying counts on the server journal's copy counter before the screen closes.
                if (!StringUtils2.isBlank(journalVo.url))
                    RouteThemeCounter.incrementCopy(journalVo.url);
                // finish() may replace this bare result with its own extras when journal or
                // journalVo data is present.
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Photo views carry their item index as an Integer tag, which selects the impression to open.
     */
    private PictureViewPager.OnItemClickListener pictureClickCallback = new PictureViewPager.OnItemClickListener() {
        @Override
        public void onItemClick(View item, int position) {
            if (item.getTag() instanceof Integer) {
                int itemIndex = (Integer) item.getTag();
                if (itemIndex >= 0 && itemIndex < items.size())
                    openImpressionDetail(itemIndex, false);
            }
        }
    };

    /**
     * Opens location detail with result code 4. A server PoiVO is converted to a Location first,
     * while a local Location is passed as it is.
     */
    private ItemClickListener locationClickCallback = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            if (position >= 0 && position < items.size()) {
                ListItem item = items.get(position);
                if (item == null || !(item instanceof JournalItemVO))
                    return;
                if (((JournalItemVO) item).poi instanceof PoiVO) {
                    PoiVO poiVO = (PoiVO) ((JournalItemVO) item).poi;
                    if (poiVO != null) {
                        Location location = LocationUtil2.toLocation(poiVO);
                        Intent intent = new Intent(JournalDetailActivity.this, LocationDetailActivity.class);
                        intent.putExtra("location_entity", location);
                        pendingPosition = position;
                        startActivityForResult(intent, 4);
                    }
                } else if (((JournalItemVO) item).poi instanceof Location) {
                    Location itemVO = (Location) ((JournalItemVO) item).poi;
                    if (itemVO != null) {
                        Intent intent = new Intent(JournalDetailActivity.this, LocationDetailActivity.class);
                        intent.putExtra("location_entity", itemVO);
                        pendingPosition = position;
                        startActivityForResult(intent, 4);
                    }
                }
            }
        }
    };

    /**
     * A selected item opens its impression as is, a deselected one opens it with the comment box
     * active.
     */
    private ItemActionListener impressionCallback = new ItemActionListener() {
        @Override
        public void onItemSelected(int position) {
            openImpressionDetail(position, false);
        }

        @Override
        public void onItemDeselected(int position) {
            openImpressionDetail(position, true);
        }
    };

    /**
     * Start and change events both toggle the like on an item's impression, asking for a login
     * first when needed; an end event opens the repost dialog for that impression.
     */
    private ItemStateListener indexerCallback = new ItemStateListener() {
        @Override
        public void onItemStart(int position) {
            handleLikeTap(position);
        }

        @Override
        public void onItemChange(int position) {
            handleLikeTap(position);
        }

        private void handleLikeTap(int position) {
            if (ChufabaApplication.getCurrentUser() != null) {
                toggleCommentLike(position);
            } else {
                showPendingActionDialog(103, position);
            }
        }

        // Builds a repost dialog for the item's impression: server impressions are referenced by
        // id, local ones by uuid, and the link is the site URL plus the impression's own path when
        // it has one.
        @Override
        public void onItemEnd(int position) {
            if (position >= 0 && position < items.size()) {
                ListItem item = items.get(position);
                if (item != null && item instanceof JournalItemVO) {
                    if (((JournalItemVO) item).comment != null) {
                        IPoiComment poiComment = ((JournalItemVO) item).comment;
                        if (poiComment != null) {
                            repostDialog = new RepostDialog(JournalDetailActivity.this, true, true);
                            if (poiComment instanceof PoiCommentVO) {
                                repostDialog.setResourceId(((PoiCommentVO) poiComment).id);
                            } else {
                                repostDialog.setResourceUUID(poiComment.getUUID());
                            }
                            repostDialog.setChatMessage(ChatMessage.fromPoiComment(poiComment));
                            repostDialog.setResourceType(ResourceType.POI_COMMENT);
                            String shareUrl = getString(R.string.chufaba_url);
                            if (!StringUtils2.isBlank(poiComment.getUrl()))
                                shareUrl += poiComment.getUrl();
                            repostDialog.setSite(shareUrl);
                            repostDialog.setSiteUrl(shareUrl);
                            repostDialog.setUrl(shareUrl);
                            String desc = poiComment.getDesc();
                            // When the impression belongs to someone else, its text is prefixed
                            // with a formatted line naming the author.
                            if (!(ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == poiComment.getUserId())) {
                                String headtext = String.format(getString(R.string.common_repost_user_format), poiComment.getUserName());
                                desc = headtext + desc;
                            }
                            repostDialog.setText(desc);
                            repostDialog.setTitle(getString(R.string.app_name));
                            String imageUrl = null;
                            String[] images = null;
                            List<String> listImages = poiComment.getImages();
                            // Stored image paths become absolute on the image host; the first one
                            // is the preview, and without images the shared logo is used.
                            if (!CommonUtils.isCollectionEmpty(listImages)) {
                                imageUrl = ApiUrls.imageHost + listImages.get(0);

                                images = listImages.toArray(new String[listImages.size()]);
                                for (int i = 0; i < images.length; i++) {
                                    if (images[i] != null) {
                                        images[i] = ApiUrls.imageHost + images[i];
                                    }
                                }
                            } else {
                                imageUrl = getString(R.string.share_logo_url);
                            }
                            // When the dialog needs a login, the repost is parked as action 104
                            // and replayed by pendingActionLoginCallback.
                            repostDialog.setUserLoginCallback(new SimpleActionListener() {
                                @Override
                                public void onAction() {
                                    showLoginDialog(104);
                                }
                            });
                            repostDialog.setImageUrl(imageUrl);
                            repostDialog.setImageArray(images);
                            // Results may arrive off the UI thread, so each outcome is moved onto
                            // it before touching the dialog.
                            repostDialog.setCallback(new PlatformActionListener() {

                                @Override
                                public void onError(Platform arg0, int arg1, Throwable arg2) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(JournalDetailActivity.this, "分享失败", Toast.LENGTH_LONG).show();
                                            if (repostDialog != null) {
                                                repostDialog.dismiss();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            ToastUtils.showMessage("已分享");
                                            if (repostDialog != null)
                                                repostDialog.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void onCancel(Platform arg0, int arg1) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(JournalDetailActivity.this, "分享取消", Toast.LENGTH_LONG).show();
                                            if (repostDialog != null) {
                                                repostDialog.dismiss();
                                            }
                                        }
                                    });
                                }

                            });

                            repostDialog.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Shows the current screenshot, which may be null to clear the backdrop, and fades it in to 60
     * percent opacity over 100 ms.
     */
    private void showBlurredBackground() {
        indexerBgImage.setImageBitmap(screenshot);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0.6f);
        alphaAnimation.setDuration(100L);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        indexerBgImage.startAnimation(alphaAnimation);
    }

    /**
     * Creates the single worker thread; blurCallback handles every screenshot posted to it in
     * order.
     */
    private void startBlurThread() {
        HandlerThread workThread = new HandlerThread("blur_screen_shot");
        workThread.start();
        blurWorker = new Handler(workThread.getLooper(), blurCallback);
    }

    /**
     * Positions the indexer off screen to the right and its backdrop off screen to the left, and
     * derives the drag limits from the screen width.
     */
    private void initDimensions() {
        scrollOffset = DisplayUtil.dpToPx(48f);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        gestureDetector = new GestureDetectorCompat(this, gestureListener);

        // The backdrop is a full screen wide and starts exactly one width off to the left: 1080 px
        // wide means leftMargin -1080.
        indexerBgParams = (RelativeLayout.LayoutParams) indexerBgImage.getLayoutParams();
        indexerBgParams.width = DisplayUtil.getScreenWidth();
        indexerBgParams.leftMargin = -indexerBgParams.width;
        indexerBgImage.setLayoutParams(indexerBgParams);

        // The indexer is three quarters of the screen wide and hidden by a negative right margin
        // of its own width: 1080 px gives 810 px and -810.
        indexerParams = (RelativeLayout.LayoutParams) indexerLayout.getLayoutParams();
        indexerParams.width = (int) (DisplayUtil.getScreenWidth() * 3f / 4f);
        indexerParams.rightMargin = -indexerParams.width;
        indexerLayout.setLayoutParams(indexerParams);

        // Keeps the backdrop moving in step with the indexer; with 1080 and 810 the gap is -270,
        // so the backdrop's margin runs from -1080 (closed) to -270 (open).
        indexerGap = -(indexerBgParams.width - indexerParams.width);
        // A drag of one eighth of the indexer width decides the panel's state on release: 810 / 8
        // gives 101 px.
        snapThreshold = indexerParams.width / 8;
    }

    private RelativeLayout.LayoutParams indexerParams;
    private RelativeLayout.LayoutParams indexerBgParams;
    private int indexerGap;

    /**
     * Watches list gestures only to classify a drag direction, remember fling speed and close the
     * indexer on a single tap.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The direction is fixed once per gesture by the total motion since touch-down:
            // clearly horizontal motion gives -1 (left) or 1 (right), and clearly vertical motion
            // gives 2.
            if (scrollDirection == 0) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                if (Math.abs(diffX) >= touchSlop && Math.abs(diffY) < touchSlop) {
                    if (diffX < 0) {
                        scrollDirection = -1; // left
                    } else {
                        scrollDirection = 1; // right
                    }
                } else if (Math.abs(diffX) < touchSlop && Math.abs(diffY) >= touchSlop) {
                    scrollDirection = 2;// vertical
                }
            }
            // Returning false leaves the scroll event to the list.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            flingVelocityX = velocityX;
            flingVelocityY = velocityY;
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (indexerOpen) {
                toggleIndexer();
            }
            return super.onSingleTapConfirmed(e);
        }
    };

    /**
     * 0 until the current gesture's direction is known, then -1 left, 1 right or 2 vertical; reset
     * on every touch-down.
     */
    private int scrollDirection = 0;
    /**
     * Decides how list moves are treated: 2 is the default for a touch on the list, and 0 marks a
     * touch that began inside an item's photo pager.
     */
    private int touchMode = 0;
    private int lastTouchX;
    /**
     * Makes one screenshot per drag; cleared on touch-down.
     */
    private boolean indexerDragged = false;
    private float flingVelocityY;
    private float flingVelocityX;
    /**
     * Minimum travel in pixels before a drag counts as horizontal or vertical.
     */
    private int touchSlop;
    private int snapThreshold;
    private GestureDetectorCompat gestureDetector;
    /**
     * Lets a left swipe on the list drag the indexer open. Intercepting hands later events to
     * onTouchEvent, which moves the panel with the finger and snaps it open or closed on release.
     */
    private RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Every event reaches the gesture detector first, so scrollDirection is up to date
            // before the move checks below.
            gestureDetector.onTouchEvent(e);
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    recyclerView.setZoomEnabled(true);
                    flingVelocityX = -1;
                    flingVelocityY = -1;
                    // The position is rounded to the nearest pixel; updating it on intercepted
                    // moves as well means the first drag step starts from the finger's current
                    // spot.
                    lastTouchX = (int) (e.getX() + 0.5f);
                    // While the indexer is open, every gesture is taken from the list so it can
                    // only move the panel.
                    if (indexerOpen)
                        return true;
                    indexerDragged = false;
                    scrollDirection = 0;
                    touchMode = 2;
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null) {
                        RecyclerView.ViewHolder childHolder = recyclerView.getChildViewHolder(childView);
                        if (childHolder != null) {
                            if (childHolder instanceof JournalDetailRecyclerAdapter.BodyItemViewHolder) {
                                PictureViewPager viewPager = ((JournalDetailRecyclerAdapter.BodyItemViewHolder) childHolder).photoPager;
                                // A touch that starts on an item's photo pager ends with touchMode
                                // 0 and scrollDirection 2, so its moves are never intercepted and
                                // the pager keeps its swipes.
                                if (CommonUtils.isTouchInsideView(e, viewPager)) {
                                    int pagePosition = viewPager.getPagePosition();
                                    touchMode = pagePosition;
                                    touchMode = 0;
                                    if (touchMode != 2 && touchMode != 1) {
                                        scrollDirection = 2;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    recyclerView.setZoomEnabled(true);
                    lastTouchX = (int) (e.getX() + 0.5f);
                    if (indexerOpen)
                        return true;
                    // Only a gesture classified as a left swipe is stolen from the list; vertical
                    // scrolls and right swipes stay with it.
                    if (touchMode == 0) {
                        return false;
                    } else if (touchMode == 2) {
                        return scrollDirection == -1;
                    } else if (touchMode == 1) {
                        return scrollDirection == -1;
                    } else if (touchMode == -1) {
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    recyclerView.setZoomEnabled(true);
                    break;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // Runs only after interception. Move events drag the panel, and up or cancel snaps it.
            gestureDetector.onTouchEvent(e);
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    flingVelocityX = -1;
                    flingVelocityY = -1;
                    indexerDragged = false;
                    recyclerView.setZoomEnabled(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Zoom is turned off while the panel follows the finger so the header does not
                    // stretch during a sideways drag.
                    recyclerView.setZoomEnabled(false);
                    // The first move of a drag on a closed indexer captures the list so the
                    // blurred backdrop can be ready behind it.
                    if (!indexerOpen && !indexerDragged) {
                        captureScreenshot();
                        indexerDragged = true;
                    }
                    int touchX = (int) (e.getX() + 0.5f);
                    // Moving the finger left grows the right margin: from x 500 to x 470 adds 30,
                    // pulling the panel 30 px further in.
                    indexerParams.rightMargin += lastTouchX - touchX;
                    lastTouchX = touchX;
                    // Clamped between fully hidden (-width) and fully shown (0).
                    if (indexerParams.rightMargin < -indexerParams.width) {
                        indexerParams.rightMargin = -indexerParams.width;
                    }
                    if (indexerParams.rightMargin > 0) {
                        indexerParams.rightMargin = 0;
                    }

                    indexerLayout.setLayoutParams(indexerParams);

                    // The backdrop keeps the fixed indexerGap offset from the panel.
                    indexerBgParams.leftMargin = indexerParams.rightMargin + indexerGap;
                    indexerBgImage.setLayoutParams(indexerBgParams);

                    // Interpolates the toggle button by how far the panel is open: at -405 of 810
                    // the fraction is 0.5 and the margin sits halfway between toggleBaseMargin and
                    // toggleMinMargin.
                    toggleParams.rightMargin = (int) (toggleBaseMargin - (float) (indexerParams.width + indexerParams.rightMargin) / (float) indexerParams.width
                            * (toggleBaseMargin - toggleMinMargin));
                    indexerToggleImage.setLayoutParams(toggleParams);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // An open panel closes once it has been dragged at least snapThreshold in, and
                    // otherwise springs back open.
                    if (indexerOpen) {
                        if (Math.abs(indexerParams.rightMargin) >= snapThreshold) {
                            toggleIndexer();
                        } else {
                            settleIndexer();
                        }

                    } else {
                        // A closed panel opens once at least snapThreshold of it shows: with 810
                        // and 101, a 150 px reveal (margin -660) opens it.
                        if (Math.abs(indexerParams.width + indexerParams.rightMargin) >= snapThreshold) {
                            toggleIndexer();
                        } else {
                            settleIndexer();
                        }
                    }
                    recyclerView.setZoomEnabled(true);
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    };

    /**
     * Records the scroll state for clickListener and switches the toolbar between transparent and
     * opaque as the header scrolls.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            scrollState = newState;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The zoom header's top goes negative as the list scrolls, so its absolute value is
            // the distance scrolled, and the visible image ends one action-bar height before the
            // header's bottom.
            int headerHeight = Math.abs(headerLayout.getTop());
            int imageHeight = headerLayout.getHeight() - getActionBarSize();
            // Zero heights occur before layout or with the header exactly at the top; both keep
            // the transparent toolbar.
            if (imageHeight == 0 || headerHeight == 0) {
                blurImage.setAlpha(0f);
                showTransparentToolbar();
            } else if (headerHeight < imageHeight && layoutManager.findFirstVisibleItemPosition() == 0) {
                // With 1080 px width and a 168 px action bar the limit is 864 - 168 = 696;
                // scrolling 700 px, or moving past the first row, makes the toolbar opaque.
                showTransparentToolbar();
                blurImage.setAlpha(0f);
            } else {
                showOpaqueToolbar();
                blurImage.setAlpha(0f);
            }
        }

    };

    /**
     * Runs on the blur_screen_shot worker thread. The blurred result is handed to the UI thread,
     * which stores it in screenshot and shows it. A failed blur leaves screenshot null and the
     * backdrop empty.
     */
    private Handler.Callback blurCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The message carries a bitmap copy made by captureScreenshot.
            final Bitmap shot = (Bitmap) msg.obj;
            Bitmap blurred;
            try {
                blurred = BitmapBlur.getInstance().blur(shot, true);
            } catch (Throwable ex) {
                blurred = null;
            }
            final Bitmap result = blurred;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // blurWorker is null only after onDestroy, so a result arriving then is
                    // recycled instead of shown.
                    if (blurWorker == null) {
                        if (result != null && !result.isRecycled())
                            result.recycle();
                        return;
                    }
                    Bitmap old = screenshot;
                    screenshot = result;
                    showBlurredBackground();
                    // The old bitmap is recycled only after the new one is set on the backdrop,
                    // and never when both are the same object.
                    if (old != null && old != result && !old.isRecycled())
                        old.recycle();
                }
            });
            return true;
        }
    };

    /**
     * Jumps the list to the tapped indexer row, then closes the indexer.
     */
    private AdapterView.OnItemClickListener indexerItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Converts an indexer row to a list position by removing the indexer's header count
            // and adding the recycler's: row 5 with no indexer header and one list header becomes
            // 6.
            layoutManager.scrollToPositionWithOffset(position - indexerList.getHeaderViewsCount() + recyclerView.getHeaderViewsCount(), scrollOffset);
            showOpaqueToolbar();
            blurImage.setAlpha(1f);
            toggleIndexer();
        }
    };

    /**
     * Runs once after the first layout; the listener removes itself before reading the measured
     * width.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            CommonUtils.removeGlobalLayoutListener(indexerToggleImage, this);
            toggleParams.width = indexerToggleImage.getWidth();
            // When open, the toggle button is pushed past its base margin by its own width: with
            // base 0 and a 120 px button, the margin ends at -120.
            toggleMinMargin = -(toggleBaseMargin + toggleParams.width);
        }
    };

    private ImageView indexerCloseButton;
    private ImageView indexerToggleImage;
    private RelativeLayout.LayoutParams toggleParams;
    private int toggleBaseMargin;
    private int toggleMinMargin;
    /**
     * Flipped by toggleIndexer at the start of an animation, so it already names the state the
     * panel is moving to; settleIndexer keeps it unchanged.
     */
    private boolean indexerOpen = false;
    private ValueAnimator openAnimator;
    private ValueAnimator closeAnimator;
    /**
     * Time in ms for a full open or close; shorter moves get a proportional share.
     */
    private final int animDuration = 300;
    /**
     * Reflects the journal's like count and state from the footer panel into the title menu and
     * the bottom bar.
     */
    private ItemCheckListener likeListener = new ItemCheckListener() {
        @Override
        public void onItemChecked(int likeNum, boolean liked) {
            titleMenu.updateLiked(likeNum, liked);
            bottomBar2.setLikeState(liked);
            bottomBar2.setLikedCount(likeNum);
        }
    };

    /**
     * Receives blurred cover images on the main thread; a null message from a failed blur is
     * skipped.
     */
    private Handler blurHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    blurImage.setImageBitmap(bitmap);
                    // The same bitmap also supplies the label view's blurred strip; an exception
                    // there is caught and logged below.
                    setBlurredHeader(bitmap);
                    blurImage.setVisibility(View.VISIBLE);
                    // The overlay starts fully transparent; indexerItemListener makes it opaque
                    // after a jump.
                    blurImage.setAlpha(0f);
                    // 释放原bitmap
                    if (blurredBitmap != null && !blurredBitmap.isRecycled())
                        blurredBitmap.recycle();
                    blurredBitmap = bitmap;
                }
            } catch (Exception e) {
                LogUtils.error("blur_head_image", e.toString());
            }
        }
    };

    /**
     * The footer's "more" link opens the full comment list with result code 1, using the journal
     * URL or, for a synced local plan, its server path.
     */
    private NewCommentsView.CommentsMoreCallback commentsListener = new NewCommentsView.CommentsMoreCallback() {
        @Override
        public void onMoreClick() {
            if (!StringUtils2.isBlank(journalUrl)) {
                Intent intent = new Intent(JournalDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", journalUrl);
                JournalDetailActivity.this.startActivityForResult(intent, 1);
            } else if (plan != null && plan.server_id > 0) {
                String url = "/journals/" + plan.server_id;
                Intent intent = new Intent(JournalDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", url);
                JournalDetailActivity.this.startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * Opens the product screen for the journal's destinations, falling back to the title when the
     * destination text is empty.
     */
    private TitleMenuView.OrderCallback titleMenuOrderCallback = new TitleMenuView.OrderCallback() {

        @Override
        public void onOrderClick() {
            if (journalVo != null && journalVo.destinations != null) {
                Intent intent = new Intent(JournalDetailActivity.this, ProductActivity.class);
                String text = headerDesc.getText().toString();
                if (StringUtils.isEmpty(text)) {
                    text = headerName.getText().toString();
                }
                intent.putExtra("address", text);
                startActivity(intent);
            }
        }
    };
    /**
     * Actions from the title menu and the bottom bar's title items: open the journal editor,
     * share, confirm publish, collect or uncollect, open comments, and copy into a plan.
     */
    private PoiActionListener titleMenuClickCallback = new PoiActionListener() {
        @Override
        public void onDelete() {
            // Opens the journal editor with result code 3 and preview disabled, only for an
            // editable local plan.
            if (!disableEdit && plan != null) {
                Intent intent = new Intent(JournalDetailActivity.this, JournalEditActivity.class);
                intent.putExtra("plan_entity", plan).putExtra(JournalEditActivity.DISABLE_PREVIEW_KEY, true);
                startActivityForResult(intent, 3);
            }
        }

        @Override
        public void onEdit() {
            // Follows the same share rules as the bottom bar's share button.
            if (!StringUtils2.isBlank(journalUrl)) {
                shareJournal();
            } else if (journal == null || journal.status == 0) {
                showConfirmDialog(getString(R.string.journal_preview_share_tip), getString(R.string.journal_preview_publish), getString(R.string.journal_preview_publish_later), shareConfirmCallback);
            } else {
                shareMyPlan();
            }
        }

        @Override
        public void onShare() {
            confirmPublish();
        }

        // Collect toggle for server journals. Uncollecting deletes the stored favourite and lowers
        // the server counter; collecting needs a login, and without one the action is parked as
        // 101.
        @Override
        public void onMove() {
            if (!StringUtils2.isBlank(journalUrl)) {
                if (collected) {
                    favouriteService2.delete(favourite);
                    collected = false;
                    ToastUtils.showMessage(getString(R.string.common_collect_cancel));
                    if (!StringUtils2.isBlank(journalUrl))
                        RouteThemeCounter.decrementFav(journalUrl);
                    // When finishOnUncollect is set, removing the favourite also closes the
                    // screen.
                    if (finishOnUncollect) {
                        finish();
                    }
                } else {
                    if (ChufabaApplication.getCurrentUser() == null) {
                        showPendingActionDialog(101, null);
                        return;
                    }
                    collectJournal();
                }
                refreshCollectState();
            }
        }

        // Opens the full comment list with result code 1 in the same way as the footer's link.
        @Override
        public void onHide() {
            if (!StringUtils2.isBlank(journalUrl)) {
                Intent intent = new Intent(JournalDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", journalUrl);
                JournalDetailActivity.this.startActivityForResult(intent, 1);
            } else if (plan != null && plan.server_id > 0) {
                String url = "/journals/" + plan.server_id;
                Intent intent = new Intent(JournalDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", url);
                JournalDetailActivity.this.startActivityForResult(intent, 1);
            }
        }

        @Override
        public void copy() {
            // A positive mPlanID means places are being added to an existing plan, so a day picker
            // opens; otherwise the journal can be copied into a plan, after a login if needed.
            if (mPlanID > 0) {
                if (addToDayDialog == null) {
                    addToDayDialog = new AddRouteToDayDialog(JournalDetailActivity.this);
                }
                addToDayDialog.showWithCallback(locationPickCallback);
            } else if (journalVo != null) {
                if (ChufabaApplication.getCurrentUser() != null) {
                    showAddToPlanDialog();
                } else {
                    showLoginDialog(102);
                }
            }
        }
    };

    /**
     * Adds the journal's places to the chosen day of the plan; a positive return from
     * addJournalToDay means success.
     */
    private AddRouteToDayDialog.AddToDayCallback locationPickCallback = new AddRouteToDayDialog.AddToDayCallback() {
        @Override
        public void onDaySelected(final int day) {
            int errorCode = 0;
            PlanService planService = new PlanService();
            if ((errorCode  = planService.addJournalToDay(mPlanID, journalVo, day)) > 0) {
                if (!StringUtils2.isBlank(journalVo.url))
                    RouteThemeCounter.incrementCopy(journalVo.url);
                // In location-add mode the plan's edit list is brought forward and the stack above
                // it is cleared; otherwise the chosen day goes back as this screen's result.
                if (isLocationAddMode()) {
                    Intent intent = new Intent(JournalDetailActivity.this, LocationListEditActivity.class);
                    intent.putExtra("add_location_to_day", day);
                    intent.putExtra("plan_id", mPlanID);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Toast.makeText(JournalDetailActivity.this, getString(R.string.common_success_add_location), Toast.LENGTH_LONG).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra("add_location_to_day", day);
                    setResult(RESULT_OK, data);
                    finish();
                }
            } else {
                ToastUtils.showMessage(getString(R.string.error_add_failure));
            }
        }
    };

    /**
     * Dispatches clicks by view id: indexer close, map, indexer toggle, error-tip retry, back and
     * the recommendation card.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.journal_detail_indexer_close:
                    toggleIndexer();
                    break;
                case R.id.journal_detail_indexer_map:
                case R.id.journal_detail_indexer_map_text:
                    openLocationMap(-1);
                    break;
                case R.id.journal_detail_show_indexer_image:
                    // A tap during a fling does not open the indexer; a synthetic cancel is sent
                    // to the list instead.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
                        recyclerView.dispatchTouchEvent(e);
                        break;
                    }
                    // A tap while the list is being dragged is ignored.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        break;
                    }
                    // The screenshot is requested before the panel starts moving, so its blur can
                    // be ready as the backdrop fades in.
                    captureScreenshot();
                    toggleIndexer();
                    break;
                // Retry for the load error tip; it is inert after a 404 because the tip is made
                // unclickable then.
                case R.id.journal_detail_net_error_tip:
                    loadJournal();
                    break;
                case R.id.actionbar_title_back:
                    finish();
                    break;
                // Opens the recommendation in a web view with sharing enabled; the card is
                // clickable only when a recommendation was bound.
                case R.id.journal_detail_linear_recommend:
                    Intent intent = new Intent(JournalDetailActivity.this, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTRA_TITLE, journalVo.journalRecommendVO.getTitle());
                    intent.putExtra(WebViewActivity.EXTRA_URL, journalVo.journalRecommendVO.getUrl());
                    intent.putExtra("needShare", true);
                    JournalDetailActivity.this.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Snapshots the list for the indexer backdrop and queues it for blurring on the worker thread.
     */
    private void captureScreenshot() {
        Bitmap bitmap = null;
        // The old backdrop is cleared and pending jobs are dropped, so only the newest screenshot
        // is blurred.
        clearBlurCache();
        blurWorker.removeCallbacksAndMessages(null);
        try {
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            // The drawing cache is copied because it is released when caching is turned off on the
            // next line; a failure here skips the blur.
            bitmap = Bitmap.createBitmap(recyclerView.getDrawingCache());
            recyclerView.setDrawingCacheEnabled(false);
        } catch (Throwable ex) {
        }
        if (bitmap != null) {
            blurWorker.obtainMessage(1, bitmap).sendToTarget();
        }
    }

    /**
     * Recycles the blurred screenshot and clears the backdrop image; it does nothing when there is
     * none.
     */
    private void clearBlurCache() {
        if (screenshot != null && !screenshot.isRecycled()) {
            screenshot.recycle();
            screenshot = null;
            showBlurredBackground();
        }
    }

    /**
     * Shared by both animators: it applies each animated margin to the panel, the backdrop and the
     * toggle button using the same formulas as the drag code.
     */
    private ValueAnimator.AnimatorUpdateListener indexerUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            indexerParams.rightMargin = (Integer) animation.getAnimatedValue();
            indexerLayout.setLayoutParams(indexerParams);
            indexerBgParams.leftMargin = indexerParams.rightMargin + indexerGap;
            indexerBgImage.setLayoutParams(indexerBgParams);

            toggleParams.rightMargin = (int) (toggleBaseMargin - (float) (indexerParams.width + indexerParams.rightMargin) / (float) indexerParams.width
                        * (toggleBaseMargin - toggleMinMargin));
            indexerToggleImage.setLayoutParams(toggleParams);
        }
    };

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        // After the panel has closed, the screenshot is no longer needed and is freed.
        @Override
        public void onAnimationEnd(Animator animation) {
            if(!indexerOpen){
                clearBlurCache();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Cancels any running animation, then animates to the other state, with the duration scaled to
     * the distance left to travel.
     */
    private void toggleIndexer() {
        if (closeAnimator != null) {
            closeAnimator.cancel();
        }
        if (openAnimator != null) {
            openAnimator.cancel();
        }
        int duration = 0;
        if (indexerOpen) {
            openAnimator = ValueAnimator.ofInt(indexerParams.rightMargin, -indexerParams.width);
            // Closing from fully open takes 300 ms; from half open (-405 of 810) it takes (810 -
            // 405) / 810 * 300 = 150 ms.
            duration = (int) ((float) (indexerParams.width + indexerParams.rightMargin) / (float) indexerParams.width * (float) animDuration);
        } else {
            openAnimator = ValueAnimator.ofInt(indexerParams.rightMargin, 0);
            // Opening from fully closed (-810) takes 300 ms; from -608 it takes 608 / 810 * 300,
            // about 225 ms.
            duration = (int) ((float) -indexerParams.rightMargin / (float) indexerParams.width * (float) animDuration);
        }
        // The flag flips before the animation runs, so a release during the animation is judged
        // against the target state.
        indexerOpen = !indexerOpen;
        openAnimator.setDuration(duration);
        openAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        openAnimator.addUpdateListener(indexerUpdateListener);
        openAnimator.addListener(animatorListener);
        openAnimator.start();
    }

    /**
     * Returns the panel to the state it is already in after a short drag, with the duration scaled
     * to the distance back.
     */
    private void settleIndexer() {
        if (openAnimator != null) {
            openAnimator.cancel();
        }
        if (closeAnimator != null) {
            closeAnimator.cancel();
        }
        int duration = 0;
        if (indexerOpen) {
            closeAnimator = ValueAnimator.ofInt(indexerParams.rightMargin, 0);
            duration = (int) ((float) Math.abs(indexerParams.rightMargin) / (float) indexerParams.width * (float) animDuration);
        } else {
            closeAnimator = ValueAnimator.ofInt(indexerParams.rightMargin, -indexerParams.width);
            duration = (int) ((float) (indexerParams.width + indexerParams.rightMargin) / (float) indexerParams.width * (float) animDuration);
        }
        closeAnimator.setDuration(duration);
        closeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        closeAnimator.addUpdateListener(indexerUpdateListener);
        closeAnimator.addListener(animatorListener);
        closeAnimator.start();
    }

    /**
     * Confirming the publish prompt runs togglePublish.
     */
    private CommonDialog2.OnDialogButtonClickListener publishConfirmCallback = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object payload) {
            togglePublish();
        }
    };

    /**
     * A single tap on the full-screen photo pager closes it.
     */
    private PhotoViewPager.OnSingleTapListener photoTapCallback = new PhotoViewPager.OnSingleTapListener() {
        @Override
        public void onSingleTap() {
            hidePhotoViewer();
        }
    };

    /**
     * Tapping a day entry opens the map on that day.
     */
    public SlideUpListDialog.OnItemClickListener dialogClickListener = new SlideUpListDialog.OnItemClickListener() {
        @Override
        public void onClick(int day) {
            openLocationMap(day);
        }
    };

    /**
     * Cuts the bottom strip of the blurred cover that sits behind the label view: header 864 and
     * label 216 give a factor of 4, so a 400 px tall image yields its lowest 100 px.
     */
    private void setBlurredHeader(final Bitmap bitmap) {
        final float factor = (headerLayout.getHeight() * 1.0f) / labelView.getHeight();
        final Bitmap labelBitmap = Bitmap.createBitmap(bitmap, 0, (int) (bitmap.getHeight() - bitmap.getHeight() / factor), bitmap.getWidth(), (int) (bitmap.getHeight() / factor));
        labelView.setBlurBitmap(labelBitmap);
    }

    /**
     * Likes or unlikes an item's impression depending on its current state. The reply's count is
     * applied through updateLikeView at the position carried in the callback tag. Callers make
     * sure a user is logged in, since the token is read without a check.
     */
    private void toggleCommentLike(final int position) {
        if (NetworkUtils.isNetworkConnected()) {
            if (position >= 0 && position < items.size()) {
                ListItem item = items.get(position);
                if (item != null && item instanceof JournalItemVO) {
                    if (((JournalItemVO) item).comment != null) {
                        IPoiComment poiComment = ((JournalItemVO) item).comment;
                        if (!poiComment.isLiked()) {
                            // The server replies with the new like count, which updateLikeView
                            // writes back at the tagged position.
                            PoiCommentApi.likePoiComment(this, poiComment.getUUID(), ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<Integer, Integer>(position) {
                                @Override
                                public void onTaggedSuccess(Integer tag, int statusCode, Integer json) {
                                    updateLikeView(true, json, tag);
                                }

                                @Override
                                public void onTaggedFailure(Integer tag, int statusCode, Throwable error) {}
                            });
                        } else {
                            PoiCommentApi.unlikePoiComment(this, poiComment.getUUID(), ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<Integer, Integer>(position) {
                                @Override
                                public void onTaggedSuccess(Integer tag, int statusCode, Integer json) {
                                    updateLikeView(false, json, tag);
                                }

                                @Override
                                public void onTaggedFailure(Integer tag, int statusCode, Throwable error) {}
                            });
                        }
                    }
                }
            }
        } else {
            ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
        }
    }

    /**
     * Updates the like flag and count in a PoiCommentVO item and redraws its row if visible: the
     * icon and colour show the liked state, and a count of 0 shows as empty text.
     */
    private void updateLikeView(boolean liked, int likeNum, int position) {
        if (position >= 0 && position < items.size()) {
            ListItem item = items.get(position);
            if (item instanceof JournalItemVO && ((JournalItemVO) item).comment != null && ((JournalItemVO) item).comment instanceof PoiCommentVO) {
                PoiCommentVO comment = (PoiCommentVO) ((JournalItemVO) item).comment;
                comment.liked = liked;
                comment.likes = likeNum;
                RecyclerView.ViewHolder v = recyclerView.findViewHolderForPosition(position);
                if (v != null && v instanceof JournalDetailRecyclerAdapter.BodyItemViewHolder) {
                    JournalDetailRecyclerAdapter.BodyItemViewHolder holder = (JournalDetailRecyclerAdapter.BodyItemViewHolder) v;
                    if (comment.likes > 0) {
                        holder.likeText.setText(String.valueOf(comment.likes));
                    } else {
                        holder.likeText.setText("");
                    }
                    if (liked) {
                        holder.likeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_checked, 0, 0, 0);
                        holder.likeText.setTextColor(getResources().getColor(R.color.common_green));
                    } else {
                        holder.likeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_unchecked, 0, 0, 0);
                        holder.likeText.setTextColor(getResources().getColor(R.color.common_gray));
                    }
                }
            }
        }
    }

}
