/*
 * Shows one recommended travel route. It fetches the route by the URL of the IFindItemVO passed in
 * the intent (or restored from saved state), flattens its days into a shared list of day headers
 * and POI rows, and binds the header, labels, counts and comment footer. That list feeds both the
 * RecyclerView adapter and a slide-in day indexer. Users can collect the route, share it, copy it
 * into a new or existing plan, or add it to a day of the plan given by the inherited mPlanID;
 * collecting and plan copying wait behind a login dialog when no user is signed in. The indexer
 * panel slides in from the right, by swipe or by button, by editing layout margins directly over a
 * blurred screenshot made on a dedicated HandlerThread, and finish() reports comment and like
 * counts back to the caller.
 */
package com.jalrarex.chufaba.moudles.recommend;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemCheckListener;
import com.jalrarex.chufaba.common.callback.PoiActionListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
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
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.JournalItemHeaderVO;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.VO.RouteVO;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.journal.adapter.IndexerAdapter;
import com.jalrarex.chufaba.moudles.journal.view.JournalDetailLabelView;
import com.jalrarex.chufaba.moudles.location.AddRouteToDayDialog;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationListMapActivity;
import com.jalrarex.chufaba.moudles.location.PlanPickerDialog;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.BitmapBlur;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.LocationUtil2;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RoutesDetailActivity extends CollectBaseActivity {
    /**
     * Intent extra key. When true, the screen starts in location selection mode: the base class's
     * bottom bar is attached and shown, and the like/comment/share bar is not made visible here.
     */
    public static final String SEL_LOC_MODE_EXTRA = RoutesDetailActivity.class.getName() + "_sel_loc_mode";

    private final String logTag = RoutesDetailActivity.class.getSimpleName();
    private BaseSimpleDraweeView zoomImage;
    private ImageView blurImage;
    private TextView headerTitle;
    private TextView headerHighlights;
    private TextView headerTip;
    private TextView headerDesc;
    private TextView headerPopulation;
    private JournalDetailLabelView labelView;
    private PullToZoomHeaderRecyclerView bodyRecycler;
    private LinearLayoutManager layoutManager;
    private View zoomHeader;
    private View secondHeader;
    private PhotoViewPager photoPager;
    private LikeCommentPanel commentView;
    private TextView netErrorTip;
    private ProgressBar progressBar;
    private RepostDialog shareDialog;
    private View loadingView;
    /**
     * Runs after the first layout of the indexer button, because its width is unknown before then.
     * It removes itself, records the measured width, and derives showImageEndX as the negative of
     * start offset plus width. That is the right margin that puts the button fully past the right
     * edge when the panel is open.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            CommonUtils.removeGlobalLayoutListener(indexerShowImage, this);
            indexerShowParams.width = indexerShowImage.getWidth();
            showImageEndX = -(showImageStartX + indexerShowParams.width);
        }
    };
    private int scrollOffset;
    /**
     * Resumes the action that opened the login dialog, chosen by pendingLoginAction from
     * showLoginDialogFor. 101 collects the route and refreshes the collect icons, and 102 opens
     * the plan picker. Any other value does nothing.
     */
    private LoginDialog.LoginCallback collectCallback = new LoginDialog.LoginCallback() {

        @Override
        public void success(Object data) {
            switch (pendingLoginAction) {
                case 101:
                    collectRoute();
                    refreshCollectState();
                    break;
                case 102:
                    addRouteToPlan();
                    break;
            }

        }

        @Override
        public void start(Object data) {

        }

        @Override
        public void cancel(Object data) {
            // Clearing the pending action on cancel keeps a later successful login from replaying
            // an abandoned action.
            pendingLoginAction = -1;
        }
    };
    private LoginDialog loginDialog;
    /**
     * Fills platform-specific share parameters at share time from shareTitle, shareUrl and
     * shareImageUrl, which shareRoute sets before showing the dialog. A platform not matched by
     * any branch keeps the parameters it was given.
     */
    private ShareContentCustomizeCallback shareCustomizeCallback = new ShareContentCustomizeCallback() {
        @Override
        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {

            // The Weibo branch puts title, app tag and link into the text and nulls every URL
            // field, so only text and image are posted.
            if (SinaWeibo.NAME.equals(platform.getName())) {//新浪微博
                paramsToShare.setText(shareTitle + "@漫游札记 " + shareUrl);
                paramsToShare.setImageUrl(shareImageUrl);

                //新浪微博，不需要url
                paramsToShare.setUrl(null);
                paramsToShare.setSiteUrl(null);
                paramsToShare.setTitleUrl(null);
            } else if (WechatMoments.NAME.equals(platform.getName())) {
                //微信朋友圈
                paramsToShare.setShareType(4);
                // After the share type is set, Moments receives title, link and image as separate
                // fields instead of one text.
                paramsToShare.setTitle(shareTitle);
                paramsToShare.setUrl(shareUrl);
                paramsToShare.setImageUrl(shareImageUrl);
            } else if (QQ.NAME.equals(platform.getName())) {
                //QQ
                paramsToShare.setTitle("分享行程");
                paramsToShare.setText(shareTitle + shareUrl);
                paramsToShare.setImageUrl(shareImageUrl);
            } else if (QZone.NAME.equals(platform.getName())) {
                //QQ空间
                paramsToShare.setTitle("分享行程");
                paramsToShare.setTitleUrl(shareUrl);
                paramsToShare.setText(shareTitle);
                paramsToShare.setSite("漫游札记");
                paramsToShare.setSiteUrl(getString(R.string.chufaba_url));
                paramsToShare.setImageUrl(shareImageUrl);
            } else if (Email.NAME.equals(platform.getName())) {
                paramsToShare.setTitle("分享行程");
                paramsToShare.setText(shareTitle + shareUrl);
            } else if (TencentWeibo.NAME.equals(platform.getName())) {
                paramsToShare.setText(shareTitle);
                paramsToShare.setUrl(shareUrl);
                paramsToShare.setImageUrl(shareImageUrl);
            }
        }
    };
    private String shareTitle; // 分享文字
    private String shareUrl; // 分享地址
    private String address;
    private String shareImageUrl; // 分享图片
    /**
     * Each callback posts its toast and dialog dismissal to the main looper, so the UI work runs
     * on the UI thread whatever thread the share library calls from. Only a completed share
     * increments the route's share counter, and only when a route with a non-blank URL has loaded.
     */
    private PlatformActionListener platformListener = new PlatformActionListener() {

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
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
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            if (route != null && !StringUtils2.isBlank(route.url)) {
                RouteThemeCounter.incrementShare(route.url);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("已分享");
                    if (shareDialog != null) {
                        shareDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int i) {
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
    /**
     * Photo pages carry their row's index into items as an Integer tag. A page with any other tag
     * is ignored.
     */
    private PictureViewPager.OnItemClickListener photoClickCallback = new PictureViewPager.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (view.getTag() instanceof Integer) {
                int poiPos = (Integer) view.getTag();
                openLocationDetail(poiPos);
            }
        }
    };
    private PhotoViewPager.OnSingleTapListener singleTapCallback = new PhotoViewPager.OnSingleTapListener() {
        @Override
        public void onSingleTap() {
            hidePhotoPager();
        }
    };
    private IFindItemVO findItem;
    private RouteVO route;
    private int screenWidth;
    private int headerHeight;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    private boolean photoPagerVisible = false;
    private RouteDetailRecyclerAdapter adapter;
    private boolean loadingRoute = false;
    private PlanPickerDialog planPickerDialog;
    private boolean selectLocationMode = false;
    private FrameLayout bottomLayout;
    private AddRouteToDayDialog addToDayDialog;
    /**
     * The single list behind both the body adapter and the indexer adapter. buildItemList clears
     * and refills it in place, so both adapters see the same rows.
     */
    private final List<ListItem> items = new ArrayList<ListItem>();
    private FavouriteService favouriteService3 = new FavouriteService();
    private boolean favourited = false;
    private Favourite favourite = null;
    private Bitmap blurBitmap;

    /**
     * Action to resume after login: 101 collect, 102 add to plan, -1 none.
     */
    private int pendingLoginAction = -1;
    /**
     * Index into items of the POI whose detail screen is open, so its selection can be updated
     * when that screen returns. It is -1 when none is pending.
     */
    private int pendingLocationIndex = -1;
    /**
     * Actions of the bottom like/comment/share bar. The comment screens launched here and in the
     * other callbacks all use request code 100, which onActivityResult handles by applying the
     * changed comment count.
     */
    private LikeCommentShareView.ActionListener likeCommentActions = new LikeCommentShareView.ActionListener() {
        @Override
        public void onLikeClick() {
            if (commentView != null) {
                commentView.refreshLikes();
            }
        }

        @Override
        public void onCommentClick() {
            if (findItem != null && !StringUtils2.isBlank(findItem.getUrl())) {
                Intent intent = new Intent(RoutesDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", findItem.getUrl());
                startActivityForResult(intent, 100);
            }
        }

        @Override
        public void onShareClick() {
            if (findItem != null) {
                shareRoute(findItem);
            }
        }
    };
    /**
     * Switches the toolbar between transparent and colored by how far the zoom header has
     * scrolled. It stays transparent while the header top is 0, or while the header has moved up
     * by no more than headerHeight minus the base class's action bar size and the first visible
     * item is still 0. For example, with headerHeight 864 and a 168 px action bar, it turns
     * colored once the header has moved 697 px. blurImage alpha is set to 0 on every branch.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int zoomHeaderY = zoomHeader.getTop();
            if (zoomHeaderY == 0) {
                blurImage.setAlpha(0.0f);
                showTransparentToolbar();
            } else if (Math.abs(zoomHeaderY) <= (headerHeight - getActionBarSize())
                    && layoutManager.findFirstVisibleItemPosition() == 0) {
                blurImage.setAlpha(0.0f);
                showTransparentToolbar();
            } else {
                showColoredToolbar();
                blurImage.setAlpha(0.0f);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Kept so the indexer button can tell a fling or a drag in progress from an idle list.
            scrollState = newState;
        }

    };
    private TitleMenuView titleMenuView;
    private Toolbar toolbar;
    /**
     * Receives the blurred header image on the main thread from bitmapCallback, and ignores a null
     * bitmap from a failed blur. Otherwise the bottom third goes to the label view and the full
     * image into blurImage, still at zero alpha. The previous blurred bitmap is recycled only
     * after blurImage has been given the new one, so the view no longer holds it when it is
     * recycled.
     */
    private Handler imageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                Bitmap blurBitmap = (Bitmap) msg.obj;
                if (blurBitmap != null) {
                    setBlurHeader(blurBitmap);
                    blurImage.setImageBitmap(blurBitmap);
                    blurImage.setAlpha(0.0f);
                    blurImage.setVisibility(View.VISIBLE);
                    if (RoutesDetailActivity.this.blurBitmap != null && !RoutesDetailActivity.this.blurBitmap.isRecycled()) {
                        RoutesDetailActivity.this.blurBitmap.recycle();
                    }
                    RoutesDetailActivity.this.blurBitmap = blurBitmap;
                }
            } catch (Exception e) {
                LogUtils.error("blur_header_image", e.toString());
            }

        }
    };
    /**
     * Mirrors a like toggle from the comment panel into the title menu and the bottom bar.
     */
    private ItemCheckListener likeCallback = new ItemCheckListener() {
        @Override
        public void onItemChecked(int itemId, boolean checked) {
            titleMenuView.updateLiked(itemId, checked);
            likeCommentShareView.setLikedCount(itemId);
            likeCommentShareView.setLikeState(checked);
        }
    };
    /**
     * Opens the product screen for the loaded route. It passes the city text built by
     * buildItemList and a comma-joined list of every POI id.
     */
    private TitleMenuView.OrderCallback titleMenuOrderCallback = new TitleMenuView.OrderCallback() {
        @Override
        public void onOrderClick() {
            if (route != null) {
                Intent intent = new Intent(RoutesDetailActivity.this, ProductActivity.class);
                intent.putExtra("address", address);
                intent.putExtra("pois", buildPoiIds(route.route));
                startActivity(intent);
            }
        }
    };
    private NewCommentsView.CommentsMoreCallback commentsCallback = new NewCommentsView.CommentsMoreCallback() {
        @Override
        public void onMoreClick() {
            if (findItem != null && !StringUtils2.isBlank(findItem.getUrl())) {
                Intent intent = new Intent(RoutesDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", findItem.getUrl());
                startActivityForResult(intent, 100);
            }
        }
    };
    /**
     * Shared by the title menu and the bottom bar. onEdit shares the route, onMove toggles the
     * favourite, onHide opens all comments, and copy adds the route to a plan. onDelete and
     * onShare do nothing.
     */
    private PoiActionListener titleMenuCallback = new PoiActionListener() {


        @Override
        public void onEdit() {
            if (findItem != null) {
                shareRoute(findItem);
            }
        }

        @Override
        public void onDelete() {


        }

        @Override
        public void onShare() {

        }

        @Override
        public void onMove() {
            // Uncollecting deletes the favourite found at startup or created by collectRoute, and
            // decrements the route's favourite counter. Collecting needs a user. Without one, the
            // login dialog takes action 101, and this method returns before refreshing the icons
            // because the login callback refreshes them.
            if (favourited) {
                favouriteService3.delete(favourite);
                favourited = false;
                ToastUtils.showMessage(getString(R.string.common_collect_cancel));

                if (!StringUtils2.isBlank(findItem.getUrl())) {
                    RouteThemeCounter.decrementFav(findItem.getUrl());
                }
            } else {
                if (ChufabaApplication.getCurrentUser() == null) {
                    showLoginDialogFor(101);
                    return;
                }
                collectRoute();
            }
            refreshCollectState();
        }

        @Override
        public void onHide() {
            if (findItem != null) {
                Intent intent = new Intent(RoutesDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", findItem.getUrl());
                startActivityForResult(intent, 100);
            }
        }

        @Override
        public void copy() {
            // With a positive inherited mPlanID, the route is added to a chosen day of that plan
            // through a reused dialog. Otherwise the route is copied through the plan picker, and
            // a logged-out user first gets the login dialog with pending action 102.
            if (0 < mPlanID) {
                if (addToDayDialog == null) {
                    addToDayDialog = new AddRouteToDayDialog(RoutesDetailActivity.this);
                }
                addToDayDialog.showWithCallback(addToDayCallback);
            } else {
                if (ChufabaApplication.getCurrentUser() != null) {
                    addRouteToPlan();
                } else {
                    showLoginDialogFor(102);
                }
            }
        }

    };
    private boolean indexerOpen = false;
    private int bgLeftOffset;
    private int showImageStartX;
    private int showImageEndX;
    private RelativeLayout indexerLayout;
    private ListView indexerList;
    private ImageView indexerBgImage;
    private IndexerAdapter indexerAdapter;
    private ImageView indexerShowImage;
    private ImageView indexerClose;
    private final int animDuration = 300;
    private ViewGroup.MarginLayoutParams indexerParams;
    private ViewGroup.MarginLayoutParams indexerShowParams;
    private ViewGroup.MarginLayoutParams bgParams;
    private int lastTouchX;
    private float flingVelocityX;
    private float flingVelocityY;
    private int scrollDirection = 0;
    private int touchMode = 0;
    private GestureDetectorCompat gestureDetector;
    private boolean headerDragged = false;
    private int touchSlop;
    private ValueAnimator toggleAnimator;
    private ValueAnimator snapAnimator;
    private LikeCommentShareV2View likeCommentShareView;

    /**
     * Order matters here. The toolbar and title menu must exist before initCollectState and
     * loadRoute touch them. initIndexerGeometry reads layout params of views found in initViews. A
     * saved find_item overrides the intent's, so a recreated activity reloads the same route. The
     * blur thread starts last, so blurHandler is null until onCreate finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.umeng.analytics.MobclickAgent.onEvent(this, "view_route");
        setContentViewNoToolbar(R.layout.recommend_route_detail_activity);
        setTitle(R.string.route_detail_title);
        findItem = (IFindItemVO) getIntent().getParcelableExtra("find_item");
        selectLocationMode = getIntent().getBooleanExtra(SEL_LOC_MODE_EXTRA, false);
        if (savedInstanceState != null && savedInstanceState.containsKey("find_item")) {
            findItem = (IFindItemVO) savedInstanceState.getParcelable("find_item");
        }
        refreshBottomBarText();
        setupActionBarButtons();
        initViews();
        initIndexerGeometry();
        initCollectState();
        loadRoute();
        initBlurThread();

    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("RoutesDetailActivity");              //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("RoutesDetailActivity");
    }

    @Override
    public void onFavouriteAdded() {

    }

    @Override
    public void onFavouriteRemoved() {

    }

    /**
     * Installs the layout's Toolbar as the action bar with an empty title and up navigation, then
     * adds the title menu through initActionBar.
     */
    private void refreshBottomBarText() {
        toolbar = (Toolbar) findViewById(R.id.routes_detail_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initActionBar();
    }

    /**
     * Places the TitleMenuView right-aligned as the action bar's custom view. Copy is the only
     * entry this method shows. Loading later hides or shows copy, and the collect methods set the
     * collect state.
     */
    private void initActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        titleMenuView = new TitleMenuView(this);
        ActionBar.LayoutParams param = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        param.gravity = Gravity.RIGHT;
        titleMenuView.hideLikedLayout();
        titleMenuView.hideCommentLayout();
        titleMenuView.hideShare();
        titleMenuView.showCopy();
        titleMenuView.hideCollect();
        getSupportActionBar().setCustomView(titleMenuView, param);
    }

    /**
     * Used once the header has scrolled away: a solid color plus the route title, which stays
     * empty until the route has loaded.
     */
    private void showColoredToolbar() {
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.material_green));
            if (null != route)
                toolbar.setTitle(String.valueOf(route.title));
        }
    }

    private void showTransparentToolbar() {
        if (toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
            toolbar.setTitle("");
        }
    }

    private void initViews() {
        screenWidth = DisplayUtil.getScreenWidth();
        // The header height is 4/5 of the screen width, so a 1080 px wide screen gives an 864 px
        // zoom header. The blur overlay below is sized to the same box.
        headerHeight = DisplayUtil.getScreenWidth() * 4 / 5;

        likeCommentShareView = (LikeCommentShareV2View) findViewById(R.id.LikeCommentShareView);
        likeCommentShareView.setActionCallback(likeCommentActions);
        likeCommentShareView.setTitleMenuClickCallback(titleMenuCallback);

        // Both headers are inflated without a parent and handed to the
        // PullToZoomHeaderRecyclerView, which hosts them around the adapter rows. The comment
        // panel becomes the footer.
        zoomHeader = LayoutInflater.from(this).inflate(R.layout.recommend_route_detail_activity_zoom_header, null);
        secondHeader = LayoutInflater.from(this).inflate(R.layout.recommend_route_detail_activity_second_header, null);
        commentView = new LikeCommentPanel(this, true, isLocationAddMode());
        commentView.setCommentClickCallBack(commentsCallback);
        commentView.setLikeClickCallback(likeCallback);
        commentView.adjustSpacerHeight(48);

        bodyRecycler = (PullToZoomHeaderRecyclerView) findViewById(R.id.recommend_route_detail_body_rv);
        layoutManager = new CustomSmoothScrollLinearLayoutManager(this);
        bodyRecycler.setLayoutManager(layoutManager);
        bodyRecycler.setZoomView(zoomHeader);
        bodyRecycler.setZoomViewSize(screenWidth, headerHeight);
        bodyRecycler.addHeaderView(secondHeader);
        bodyRecycler.addFooterView(commentView);
        // Positions reported by the adapter's item click listener are used directly as indexes
        // into items by openLocationDetail.
        adapter = new RouteDetailRecyclerAdapter(this, items, isLocationAddMode(), photoClickCallback);
        adapter.setItemClickListener(routeItemCallback);
        bodyRecycler.setAdapter(adapter);
        // Every touch on the list passes through touchListener first. That is how a left swipe on
        // the list drags the indexer open.
        bodyRecycler.addOnItemTouchListener(touchListener);


        indexerLayout = (RelativeLayout) findViewById(R.id.journal_detail_indexer_layout);
        indexerBgImage = (ImageView) findViewById(R.id.journal_detail_indexer_bg_image_view);
        indexerLayout.findViewById(R.id.journal_detail_indexer_map).setOnClickListener(clickListener);
        indexerLayout.findViewById(R.id.journal_detail_indexer_map_text).setOnClickListener(clickListener);

        indexerList = (ListView) findViewById(R.id.journal_detail_indexer_list_view);
        indexerList.addFooterView(View.inflate(this, R.layout.journal_detail_indexer_list_footer, null));
        indexerList.setOnItemClickListener(indexerItemClick);
        indexerAdapter = new IndexerAdapter(this, items);
        indexerList.setAdapter(indexerAdapter);
        indexerShowImage = (ImageView) findViewById(R.id.route_detail_show_indexer_image);
        indexerShowImage.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        indexerShowImage.setOnClickListener(clickListener);
        indexerShowParams = (ViewGroup.MarginLayoutParams) indexerShowImage.getLayoutParams();

        zoomImage = (BaseSimpleDraweeView) zoomHeader.findViewById(R.id.pull_zoom_image);
        blurImage = (ImageView) zoomHeader.findViewById(R.id.pull_blur_image);
        headerTitle = (TextView) zoomHeader.findViewById(R.id.recommend_route_detail_header_title);
        headerHighlights = (TextView) zoomHeader.findViewById(R.id.recommend_route_detail_header_highlights);
        headerTip = (TextView) zoomHeader.findViewById(R.id.recommend_route_detail_header_tip);

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) blurImage.getLayoutParams();
        param.width = screenWidth;
        param.height = headerHeight;
        blurImage.setLayoutParams(param);


        headerDesc = (TextView) secondHeader.findViewById(R.id.recommend_route_detail_header_desc);
        headerPopulation = (TextView) secondHeader.findViewById(R.id.recommend_route_detail_header_recommanded_population);
        labelView = (JournalDetailLabelView) secondHeader.findViewById(R.id.recommend_route_detail_header_label);
        photoPager = (PhotoViewPager) findViewById(R.id.recommend_route_detail_photo_view_pager);
        photoPager.setOnSingleTapListener(singleTapCallback);
        netErrorTip = (TextView) findViewById(R.id.recommend_route_detail_net_error_tip);
        netErrorTip.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.recommend_route_detail_progressbar);
        indexerClose = (ImageView) findViewById(R.id.journal_detail_indexer_close);
        indexerClose.setOnClickListener(clickListener);
        bottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);
        findViewById(R.id.route_detail_show_indexer_image).setOnClickListener(clickListener);

        // In selection mode the base class's bottom bar is used. Otherwise that bar is hidden and
        // the like/comment/share bar is shown.
        if (selectLocationMode) {
            attachBottomBar(bottomLayout);
            showBottomBar();
            commentView.adjustSpacerHeight(48);
        } else {
            hideBottomBar();
            likeCommentShareView.setVisibility(View.VISIBLE);
        }

        bodyRecycler.setOnScrollListener(scrollListener);
    }

    /**
     * Runs after every load attempt. Without a find item, the whole title menu is hidden. With
     * one, the bottom bar's collection entry depends on a non-blank title, and the menu callbacks
     * are attached.
     */
    private void updateTitleMenu() {
        if (findItem != null) {
            if (!StringUtils2.isBlank(findItem.getTitle())) {
                likeCommentShareView.showCollectionLayout();
            } else {
                titleMenuView.hideCollect();
                likeCommentShareView.hideCollectionLayout();
            }
            titleMenuView.setTitleMenuClickCallback(titleMenuCallback);
            titleMenuView.setTitleMenuOrderCallback(titleMenuOrderCallback);
        } else {
            titleMenuView.setVisibility(View.GONE);
        }
    }

    private void setupActionBarButtons() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Maps route fields onto a throwaway Plan so JournalDetailLabelView can render them. The day
     * and POI counts are appended to the compactness text only when that text is set. For example,
     * 3 days and 12 POIs append "\t(3天,12个地点)" after it.
     */
    private void bindLabel(RouteVO route) {
        String str = "\t(" + route.days + "天," + route.pois + "个地点)";
        Plan plan = new Plan();
        plan.departure_date = route.departure_date;
        if (!StringUtils2.isBlank(route.compact)) {
            plan.compact_degree = route.compact + str;
        }
        plan.capita_spending = route.average;
        plan.with_whom = route.gowith;
        plan.plan_label = route.label;
        labelView.setPlanData(plan);
    }

    /**
     * Crops the bottom third of the blurred header for the label view's background. For example, a
     * 1080×864 bitmap yields rows 576 to 863, 288 px high.
     */
    private void setBlurHeader(Bitmap bitmap) {
        final Bitmap blurBM = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - bitmap.getHeight() / 3, bitmap.getWidth(), bitmap.getHeight() / 3);
        labelView.setBlurBitmap(blurBM);
    }

    private void notifyRoutesReady() {
    }

    /**
     * Concatenates every POI id across all days, each followed by a comma. For example, days [[12,
     * 34], [56]] give "12,34,56,".
     */
    private String buildPoiIds(List<List<PoiVO>> route2) {
        String id = "";
        for (int i = 0; i < route2.size(); i++) {
            int size = route2.get(i).size();
            for (int j = 0; j < size; j++) {
                id += route2.get(i).get(j).poi_id + ",";
            }
        }
        return id;
    }

    /**
     * Fills the header and footer from the loaded route. The background image loads through
     * bitmapCallback, which also starts the blur for blurImage. The tip reads like "12个地点 / 3天 / "
     * followed by the city. The audience line is hidden when blank and otherwise gets a bold "标签："
     * prefix. The indexer adapter is refreshed because buildItemList has just refilled the shared
     * list.
     */
    private void bindRouteData() {
        if (route != null) {
            bindLabel(route);

            ImageUtils.displayImage(route.background_image, zoomImage, bitmapCallback, null);

            headerTitle.setText(String.valueOf(route.title));
            headerHighlights.setText(CommonUtils.decorateTitle(String.valueOf(route.highlights)));
            headerTip.setText("");
            headerTip.append(countPois() + "个地点 / ");
            headerTip.append(route.days + "天 / ");
            headerTip.append(route.city);
            headerDesc.setText(String.valueOf(route.desc));
            if (StringUtils2.isBlank(route.audience)) {
                headerPopulation.setVisibility(View.GONE);
            } else {
                Spannable wordtoSpan = new SpannableString("标签：" + route.audience);
                wordtoSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, "标签：".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                headerPopulation.setText(wordtoSpan);
            }

            commentView.setSummary("");
            commentView.bindData(route.getUrl(), route.likeAndCommentVO, null, 0);
            updateCounts();
            indexerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Pushes the route's comment, like and favourite counts to the title menu, comment panel and
     * bottom bar. The like count is 0 when the likes list is null. It runs again after the comment
     * screen reports a change.
     */
    private void updateCounts() {
        titleMenuView.setCommentsCount(route.comments);
        commentView.setCommentCount(route.comments);
        if (route.likeAndCommentVO != null)
            titleMenuView.updateLiked(route.likeAndCommentVO.likes == null ? 0 : route.likeAndCommentVO.likes.size(), route.likeAndCommentVO.liked);
        likeCommentShareView.setCommentCount(route.comments);
        if (route != null) {
            likeCommentShareView.setCollectionCount(route.favs);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving find_item lets onCreate reload the same route after recreation.
        outState.putParcelable("find_item", findItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Records which action to resume and shows the single reused login dialog unless it is already
     * showing. A second call before login only overwrites the pending action.
     */
    private void showLoginDialogFor(int action) {
        pendingLoginAction = action;

        if (null == loginDialog) {
            loginDialog = new LoginDialog(this, collectCallback);
        }

        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    /**
     * Removing before adding keeps repeated calls from adding the same view twice, which a
     * FrameLayout rejects because the view would already have a parent.
     */
    @Override
    protected void showLoadingBar() {
        if (null == loadingView) {
            loadingView = LayoutInflater.from(this).inflate(R.layout.loading_progress_layout, null);
        }

        FrameLayout container = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        container.removeView(loadingView);
        container.addView(loadingView);
    }

    @Override
    protected void hideLoadingBar() {
        if (null != loadingView) {
            FrameLayout container = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
            container.removeView(loadingView);
        }
    }

    /**
     * Prefers the loaded route over the passed find item. It stores a local favourite only when
     * image, title and URL are all non-blank; otherwise nothing changes and no toast appears. It
     * reads the current user's account, so callers either check for a user or come from the login
     * callback.
     */
    private void collectRoute() {
        IFindItemVO item = null;
        if (route != null) {
            item = route;
        } else if (findItem != null) {
            item = findItem;
        }
        if (item != null && !StringUtils2.isBlank(item.getImage()) && !StringUtils2.isBlank(item.getTitle()) && !StringUtils2.isBlank(item.getUrl())) {
            favourite = new Favourite();
            favourite.backgroundImage = item.getImage();
            favourite.resourceId = item.getUrl();
            favourite.title = item.getTitle();
            favourite.subtitle = item.getSubTitle();
            favourite.type = FavoriteType.ROUTE.value();
            favourite.userId = ChufabaApplication.getCurrentUser().main_account;
            favouriteService3.create(favourite);
            favourited = true;
            ToastUtils.showMessage(getString(R.string.common_collect_success));

            if (!StringUtils2.isBlank(item.getUrl())) {
                RouteThemeCounter.incrementFav(item.getUrl());
            }
        }
    }

    /**
     * Builds share content from the loaded route, or else from the argument. The title becomes
     * "title-subtitle", and a blank title leaves the value from an earlier call. The link is the
     * configured share host plus the item URL. The image falls back to the configured logo URL
     * when the item has none. These are the same fields that shareCustomizeCallback reads.
     */
    private void shareRoute(IFindItemVO findItem) {

        IFindItemVO item = null;
        if (route != null) {
            item = route;
        } else if (findItem != null) {
            item = findItem;
        }

        if (item != null) {
            shareImageUrl = getString(R.string.share_logo_url);

            if (!StringUtils2.isBlank(item.getTitle())) {
                shareTitle = item.getTitle() + "-" + item.getSubTitle();
            }

            if (shareDialog == null) {
                shareDialog = new RepostDialog(this, false, true);
            }
            shareDialog.setText(shareTitle);
            shareDialog.setChatMessage(ChatMessage.fromFindItem(item));
            shareDialog.setTitle("分享行程");
            shareUrl = getString(R.string.share_host_url) + item.getUrl();
            shareDialog.setUrl(shareUrl);
            shareDialog.setSiteUrl(shareUrl);
            shareDialog.setTitleUrl(shareUrl);

            if (!StringUtils2.isBlank(item.getImage())) {
                shareImageUrl = item.getImage();
            }

            shareDialog.setImageUrl(shareImageUrl);
            shareDialog.setCallback(platformListener);
            shareDialog.show();
        }
    }

    /**
     * Looks up an existing local favourite for the current user by route type and find item URL.
     * Without a user or a find item, and always in location add mode, the collect entries are
     * hidden.
     */
    private void initCollectState() {
        if (ChufabaApplication.getCurrentUser() != null && findItem != null) {
            favourite = this.favouriteService3.getByType(ChufabaApplication.getCurrentUser().main_account,
                    FavoriteType.ROUTE.value(),
                    findItem.getUrl());
            favourited = (favourite != null);
            refreshCollectState();
        } else {
            likeCommentShareView.hideCollectionLayout();
            titleMenuView.hideCollect();
        }

        if (isLocationAddMode()) {
            likeCommentShareView.hideCollectionLayout();
            titleMenuView.hideCollect();
        }
    }

    /**
     * Sets both collect icons from favourited. Call it after any change to that flag.
     */
    private void refreshCollectState() {
        if (!favourited) {
            likeCommentShareView.setCollectState(false);
            titleMenuView.setCollectState(false);
        } else {
            likeCommentShareView.setCollectState(true);
            titleMenuView.setCollectState(true);
        }
    }

    private void loadRoute() {
        // The loadingRoute flag drops calls while a request is in flight, such as repeated taps on
        // the error tip.
        if (!loadingRoute) {
            progressBar.setVisibility(View.VISIBLE);
            netErrorTip.setVisibility(View.GONE);
            bodyRecycler.setVisibility(View.GONE);
            hideBottomBar();
            loadingRoute = true;
            // With no network, no find item or a blank URL, the screen goes straight to the error
            // state, and its tip retries through clickListener.
            if (!NetworkUtils.isNetworkConnected() || findItem == null || StringUtils2.isBlank(findItem.getUrl())) {
                loadingRoute = false;
                progressBar.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.VISIBLE);
                bodyRecycler.setVisibility(View.GONE);
                titleMenuView.hideCopy();
                indexerShowImage.setVisibility(View.GONE);
                hideBottomBar();
                updateTitleMenu();
                return;
            }

            // Logged-out users are sent with an empty token.
            String token = ChufabaApplication.getCurrentUser() == null ? "" : ChufabaApplication.getCurrentUser().auth_token;
            ChufabaApi.getRoute(this, findItem.getUrl(), token, new ApiCallbacks.ResultCallback<RouteVO>() {
                @Override
                public void onFailure(int errorCode, Throwable e) {
                    loadingRoute = false;
                    progressBar.setVisibility(View.GONE);
                    netErrorTip.setVisibility(View.VISIBLE);
                    bodyRecycler.setVisibility(View.GONE);
                    indexerShowImage.setVisibility(View.GONE);
                    titleMenuView.hideCopy();
                    hideBottomBar();
                    updateTitleMenu();
                }

                @Override
                public void onSuccess(int statusCode, RouteVO routeVO) {
                    // A success with a null body is shown like a failure.
                    loadingRoute = false;
                    progressBar.setVisibility(View.GONE);
                    updateTitleMenu();
                    if (routeVO != null) {
                        netErrorTip.setVisibility(View.GONE);
                        bodyRecycler.setVisibility(View.VISIBLE);
                        titleMenuView.showCopy();
                        showBottomBar();
                        indexerShowImage.setVisibility(View.VISIBLE);
                        // The route is stored before buildItemList and bindRouteData, which both
                        // read it.
                        route = routeVO;
                        showBottomBar();
                        buildItemList();
                        bindRouteData();
                    } else {
                        netErrorTip.setVisibility(View.VISIBLE);
                        bodyRecycler.setVisibility(View.GONE);
                        indexerShowImage.setVisibility(View.GONE);
                        titleMenuView.hideCopy();
                        hideBottomBar();
                    }
                }
            });
        }
    }

    /**
     * Flattens route.route into items as one header per day followed by one row per POI, so days
     * [[A,B],[C]] give header0, A, B, header1, C. Day highlights attach by index when present.
     * Each header's destinations lists that day's distinct non-blank cities in first-seen order
     * joined by "-", and sb and cityName are reset per day. address collects cities across all
     * days, each followed by "、", skipping a city whose name already appears anywhere in that
     * text.
     */
    private void buildItemList() {
        if (route != null && route.route != null) {
            items.clear();
            Set<String> cityName = new HashSet<>();
            StringBuilder sb = new StringBuilder();
            StringBuilder addressStr = new StringBuilder();
            for (int i = 0; i < route.route.size(); i++) {
                List<PoiVO> day = route.route.get(i);
                JournalItemHeaderVO head = new JournalItemHeaderVO();
                head.day = i;
                if (route.dailyHighlights != null && i < route.dailyHighlights.size()) {
                    head.dailyHighLights = route.dailyHighlights.get(i);
                }
                items.add(head);
                if (day != null) {
                    head.locationCount = day.size();
                    for (PoiVO poi : day) {
                        JournalItemVO item = new JournalItemVO();
                        item.poi = poi;
                        items.add(item);

                        if (poi.city != null && !addressStr.toString().contains(poi.city)) {
                            addressStr.append(poi.city + "、");
                        }

                        if (!StringUtils2.isBlank(poi.city)) {
                            if (!cityName.contains(poi.city)) {
                                //第一次出现,则放入sb
                                if (sb.length() > 0) {
                                    sb.append("-").append(poi.city);
                                } else {
                                    sb.append(poi.city);
                                }
                                cityName.add(poi.city);
                            }
                        }

                    }
                }
                head.destinations = sb.toString();
                sb.setLength(0);
                cityName.clear();
            }

            address = addressStr.toString();
            notifyRoutesReady();

            // Selections are recomputed with getCheckedJournalStates over the rebuilt list.
            adapter.setSelectedItems(getCheckedJournalStates(items));
        }
    }

    /**
     * Totals the POIs over all days. It expects route and every day list to be non-null.
     */
    private int countPois() {
        int count = 0;
        for (int i = 0; i < route.route.size(); i++) {
            count += route.route.get(i).size();
        }
        return count;
    }

    /**
     * Does nothing unless the pager is showing. Back press and a single tap on the pager call it.
     */
    private void hidePhotoPager() {
        if (photoPagerVisible) {
            photoPagerVisible = false;
            photoPager.clearPhotos();
            photoPager.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the current user's plans, or the plans for account 0 when logged out, and opens the
     * picker titled with the route title. It needs a loaded route.
     */
    private void addRouteToPlan() {
        if (null == planPickerDialog) {
            planPickerDialog = new PlanPickerDialog(this);
        }

        List<Plan> plans = null;
        if (ChufabaApplication.getCurrentUser() != null) {
            plans = new PlanService().getPlans(ChufabaApplication.getCurrentUser().main_account);
        } else {
            plans = new PlanService().getPlans(0);
        }
        planPickerDialog.showPlans(planPickerCallback, route.title, plans);
    }

    private void openPlanDetail(Plan plan) {
        Intent intent = new Intent(this, PlanDetailActivity.class);
        intent.putExtra("plan_id", plan.id);
        intent.putExtra("plan_entity", plan);
        startActivity(intent);
    }

    /**
     * A plan id of -1 creates a new plan from the route. The background image is downloaded and
     * saved under a fresh file name, a sync task of type 3 is queued, and plan detail opens
     * whether or not the download succeeds. Any other id appends the route to that plan and opens
     * it at once. Both paths bump the copy counter and finish with RESULT_OK, and finish() then
     * replaces that result with one carrying the counts.
     */
    private PlanPickerDialog.PlanPickListener planPickerCallback = new PlanPickerDialog.PlanPickListener() {
        @Override
        public void onPlanPicked(int planId) {
            final Plan item;
            if (planId == -1) {
                showLoadingBar();
                PlanService planService = new PlanService();
                item = planService.create(route);
                ImageUtils.downloadImage(route.background_image, new ImageUtils.LoadCallback() {
                    @Override
                    public void onSuccess(Object tag, Bitmap loadedImage) {
                        if (tag != null) {
                            // The tag given as downloadImage's last argument comes back here:
                            // index 0 is the plan uuid and index 1 is the target file name.
                            String[] tags = (String[]) tag;
                            if (ImageUtils.UserImage.saveUserImage(loadedImage, tags[1], false) != null) {
                                SyncTaskManager.getInstance().addTask(3, tags[0], tags[1]);
                            }
                            openPlanDetail(item);
                        }
                    }

                    @Override
                    public void onFail(Object tag) {
                        openPlanDetail(item);
                    }
                }, new String[]{item.uuid, FileUtils.newImageFileName(route.background_image)});
                ChufabaApplication.addUserUnReadPlan(item.uuid);
                ToastUtils.showMessage(getString(R.string.common_success_create_plan));
            } else {
                showLoadingBar();
                PlanService planService = new PlanService();
                item = planService.create(route, planId);
                openPlanDetail(item);
                ToastUtils.showMessage(getString(R.string.common_success_append_plan));
            }
            if (!StringUtils2.isBlank(route.url)) {
                RouteThemeCounter.incrementCopy(route.url);
            }

            setResult(Activity.RESULT_OK);
            finish();
        }
    };
    private RouteDetailRecyclerAdapter.ItemClickListener routeItemCallback = new RouteDetailRecyclerAdapter.ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            openLocationDetail(position);
        }
    };

    /**
     * Only POI rows open. Headers and out-of-range positions are ignored. In location add mode,
     * the detail screen opens in check mode with the row's current selection. The index is kept so
     * onActivityResult (request 101) can update that row.
     */
    private void openLocationDetail(int poiPos) {
        if (poiPos >= 0 && poiPos < items.size()) {
            ListItem listItem = items.get(poiPos);
            if (listItem != null && listItem instanceof JournalItemVO && ((JournalItemVO) listItem).poi instanceof PoiVO) {
                PoiVO poiVO = (PoiVO) ((JournalItemVO) listItem).poi;
                if (poiVO != null) {
                    Location location = LocationUtil2.toLocation(poiVO);
                    Intent intent = new Intent(this, LocationDetailActivity.class);
                    intent.putExtra("location_entity", location);
                    if (isLocationAddMode()) {
                        intent.putExtra("location_mode_type", LocationDetailActivity.MODE_CHECK);
                        intent.putExtra("location_check_mode_extra", adapter.isSelected(poiPos));
                    }
                    pendingLocationIndex = poiPos;
                    startActivityForResult(intent, 101);
                }
            }
        }
    }

    /**
     * Groups POI locations by day. Each header sets the current day, and lists is padded with
     * empty lists while CommonUtils.isIndexOutOfBounds reports that day out of range, before the
     * POI's location is added. The lists go to the map screen, and the indexer this is opened from
     * is closed.
     */
    private void openMapList() {
        final ArrayList<ArrayList<Location>> lists = new ArrayList<ArrayList<Location>>();
        if (items != null) {
            int day = -1;
            for (ListItem listItem : items) {
                if (listItem != null) {
                    if (listItem.isSection()) {
                        JournalItemHeaderVO item = (JournalItemHeaderVO) listItem;
                        day = item.day;
                    } else {
                        while (CommonUtils.isIndexOutOfBounds(day, lists)) {
                            lists.add(new ArrayList<Location>());
                        }

                        if (listItem instanceof JournalItemVO && ((JournalItemVO) listItem).poi instanceof PoiVO) {
                            PoiVO poiVO = (PoiVO) ((JournalItemVO) listItem).poi;
                            if (poiVO != null) {
                                Location location = LocationUtil2.toLocation(poiVO);
                                if (location != null) {
                                    lists.get(day).add(location);
                                }
                            }
                        }
                    }
                }
            }
        }
        Intent intent = new Intent(this, LocationListMapActivity.class);
        intent.putExtra(LocationListMapActivity.LOCATIONS_EXTRA, lists);
        startActivity(intent);
        toggleIndexer();
    }

    /**
     * Request 101 returns a location's checked state and updates that row's selection. The pending
     * index is cleared only when the row is a POI. Request 100 with RESULT_OK adds the changed
     * comment count; for example, 5 comments and a change of +2 give 7. It then refreshes counts
     * and, when supplied, the newest comments list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101 && data != null
                && pendingLocationIndex >= 0 && pendingLocationIndex < items.size()) {
            if (data.hasExtra("location_result_is_checked")) {
                boolean checkState = data.getBooleanExtra("location_result_is_checked", false);
                ListItem listItem = items.get(pendingLocationIndex);
                if (listItem != null && listItem instanceof JournalItemVO && ((JournalItemVO) listItem).poi instanceof PoiVO) {
                    if (!checkState) {
                        adapter.setSelected(pendingLocationIndex, false);
                        adapter.notifyItemChanged(pendingLocationIndex);
                    } else if (checkState) {
                        adapter.setSelected(pendingLocationIndex, true);
                        adapter.notifyItemChanged(pendingLocationIndex);
                    }

                    pendingLocationIndex = -1;
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            if (data != null && data.hasExtra("comment_change_num")) {
                int commentNum = data.getIntExtra("comment_change_num", 0);
                if (commentNum != 0 && route != null) {
                    route.comments = commentNum + route.comments;
                    updateCounts();
                    if (data.hasExtra("comment_newest_list")) {
                        ArrayList newCommentList = data.getParcelableArrayListExtra("comment_newest_list");
                        commentView.setCommentList(newCommentList, route.comments);
                    }
                }
            }
        }

    }

    /**
     * Back closes the topmost overlay first: the photo pager, then the indexer, then the screen.
     */
    @Override
    public void onBackPressed() {
        if (photoPagerVisible) {
            hidePhotoPager();
        } else if (indexerOpen) {
            toggleIndexer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Whenever a route is loaded, counts are reported to the caller, overriding any result set
     * earlier. When likeAndCommentVO exists, its comment count replaces route.comments under the
     * same key, because the later put wins.
     */
    @Override
    public void finish() {
        if (null != route) {
            Intent intent = new Intent();
            intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_COUNT, route.comments);
            if (route.likeAndCommentVO != null) {
                intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_LIKED, route.likeAndCommentVO.liked ? 1 : 0);
                intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_COUNT, route.likeAndCommentVO.comments);
                if (route.likeAndCommentVO.likes != null) {
                    intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_LIKES_COUNT, route.likeAndCommentVO.likes.size());
                }
            }
            intent.putExtra(BaseWebViewActivity.EXTRA_WEB_URL, route.getUrl());
            setResult(Activity.RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Asks ApiBase to cancel requests made with this activity, then quits the blur thread's
        // looper.
        ApiBase.cancel(this);
        if (blurHandler != null) {
            blurHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    /**
     * Runs on the blur HandlerThread. It blurs the screenshot, keeps null if the blur throws, and
     * then fades the result in on the UI thread.
     */
    private Handler.Callback blurCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bitmap src = (Bitmap) msg.obj;
            try {
                blurScreenshot = BitmapBlur.getInstance().blur(src, true);
            } catch (Throwable e) {
                blurScreenshot = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fadeInBlurBackground();
                }
            });
            return true;
        }
    };
    /**
     * Distance in pixels a released drag must cover for the panel to change state, set to 1/8 of
     * the panel width.
     */
    private int snapThreshold;
    /**
     * Adds the route to the chosen day of mPlanID, where a positive return means success. In
     * location add mode it jumps back to plan detail with CLEAR_TOP. Otherwise it returns the day
     * index as a result and finishes.
     */
    private AddRouteToDayDialog.AddToDayCallback addToDayCallback = new AddRouteToDayDialog.AddToDayCallback() {
        @Override
        public void onDaySelected(int dayIndex) {
            PlanService planService = new PlanService();
            if (planService.addRouteToDay(mPlanID, route, dayIndex) > 0) {
                if (!StringUtils2.isBlank(route.url)) {
                    RouteThemeCounter.incrementCopy(route.url);
                }

                if (isLocationAddMode()) {
                    Intent intent = new Intent(RoutesDetailActivity.this, PlanDetailActivity.class);
                    intent.putExtra("add_location_to_day", dayIndex);
                    intent.putExtra("plan_id", mPlanID);
                    intent.putExtra("plan_entity", planService.getPlan(mPlanID));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Toast.makeText(RoutesDetailActivity.this, getString(R.string.common_success_add_location), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("add_location_to_day", dayIndex);
                    RoutesDetailActivity.this.setResult(Activity.RESULT_OK, intent);
                    RoutesDetailActivity.this.finish();
                }
            } else {
                ToastUtils.showMessage(getString(R.string.error_add_failure));
            }
        }
    };
    /**
     * Blurs the loaded header image and passes it to imageHandler with what 1. A failed blur sends
     * null, which imageHandler ignores, and a failed load does nothing.
     */
    private ImageUtils.LoadCallback bitmapCallback = new ImageUtils.LoadCallback() {
        @Override
        public void onSuccess(Object tag, Bitmap loadedImage) {
            Bitmap blurBM = null;
            try {
                blurBM = BitmapBlur.getInstance().blur(loadedImage, false);
            } catch (Throwable e) {
                imageHandler.obtainMessage(1, null).sendToTarget();
                return;
            }
            imageHandler.obtainMessage(1, blurBM).sendToTarget();
        }

        @Override
        public void onFail(Object tag) {
        }
    };

    /**
     * Starts the indexer fully off-screen to the right. On a 1080 px screen the panel is 810 px
     * wide with right margin -810, and the background is 1080 px wide at left margin -1080.
     * bgLeftOffset is -270, so the background's left margin runs from -1080 when closed to -270
     * when open. A release changes state once the panel has moved at least 810/8 = 101 px.
     * scrollOffset (48 dp) is where indexer jumps land below the top.
     */
    private void initIndexerGeometry() {
        scrollOffset = DisplayUtil.dpToPx(48);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        gestureDetector = new GestureDetectorCompat(this, gestureListener);
        bgParams = (ViewGroup.MarginLayoutParams) indexerBgImage.getLayoutParams();
        bgParams.width = DisplayUtil.getScreenWidth();
        bgParams.leftMargin = -bgParams.width;
        indexerBgImage.setLayoutParams(bgParams);
        indexerParams = (ViewGroup.MarginLayoutParams) indexerLayout.getLayoutParams();
        indexerParams.width = (int) (DisplayUtil.getScreenWidth() * 3.0f / 4.0f);
        indexerParams.rightMargin = -indexerParams.width;
        indexerLayout.setLayoutParams(indexerParams);
        bgLeftOffset = -(bgParams.width - indexerParams.width);
        snapThreshold = indexerParams.width / 8;
    }

    /**
     * Drops the previous blur and any queued blur work, then copies the list's drawing cache at
     * low quality and hands the copy to the blur thread. A failed capture leaves no background.
     */
    private void captureBlurScreenshot() {
        Bitmap src = null;
        recycleBlurBitmap();
        blurHandler.removeCallbacksAndMessages(null);
        try {
            bodyRecycler.setDrawingCacheEnabled(true);
            bodyRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            src = Bitmap.createBitmap(bodyRecycler.getDrawingCache());
            bodyRecycler.setDrawingCacheEnabled(false);
        } catch (Throwable e) {
        }
        if (src != null) {
            blurHandler.obtainMessage(1, src).sendToTarget();
        }
    }

    /**
     * Recycling also calls fadeInBlurBackground, which sets the now-null bitmap and so clears the
     * background image.
     */
    private void recycleBlurBitmap() {
        if (blurScreenshot != null && !blurScreenshot.isRecycled()) {
            blurScreenshot.recycle();
            blurScreenshot = null;
            fadeInBlurBackground();
        }
    }

    /**
     * Fades to 0.6 alpha over 100 ms, so the list stays partly visible behind the panel.
     */
    private void fadeInBlurBackground() {
        indexerBgImage.setImageBitmap(blurScreenshot);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.6f);
        alphaAnimation.setDuration(100);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        indexerBgImage.startAnimation(alphaAnimation);
    }

    /**
     * Blurred list screenshot shown behind the indexer. The blur thread writes it, and the UI
     * thread recycles it.
     */
    private Bitmap blurScreenshot;
    private Handler blurHandler;

    /**
     * Blur work runs on this dedicated thread instead of the UI thread, and onDestroy quits its
     * looper.
     */
    private void initBlurThread() {
        HandlerThread blurThread = new HandlerThread("blur_screen_shot");
        blurThread.start();
        blurHandler = new Handler(blurThread.getLooper(), blurCallback);
    }

    /**
     * Cancels any running slide, then animates the right margin from its current value to the
     * other end. The duration scales with the remaining distance: width 810 and margin -405
     * opening gives 405/810 × 300 = 150 ms. indexerOpen flips before the animation starts, so
     * toggleListener and the touch code see the target state.
     */
    private void toggleIndexer() {
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        if (toggleAnimator != null) {
            toggleAnimator.cancel();
        }
        int duration = 0;
        if (indexerOpen) {
            toggleAnimator = ValueAnimator.ofInt(indexerParams.rightMargin, -indexerParams.width);
            duration = (int) ((indexerParams.width + indexerParams.rightMargin) * 1.0f / indexerParams.width * animDuration);
        } else {
            toggleAnimator = ValueAnimator.ofInt(indexerParams.rightMargin, 0);
            duration = (int) (-indexerParams.rightMargin * 1.0f / indexerParams.width * animDuration);
        }
        indexerOpen = !indexerOpen;
        toggleAnimator.setDuration(duration);
        toggleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        toggleAnimator.addUpdateListener(toggleUpdateListener);
        toggleAnimator.addListener(toggleListener);
        toggleAnimator.start();
    }

    /**
     * Moves the panel, background and button together on each frame. The button's right margin is
     * interpolated by how far the panel is open, from showImageStartX when closed to showImageEndX
     * when fully open.
     */
    private ValueAnimator.AnimatorUpdateListener toggleUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            indexerParams.rightMargin = (Integer) animation.getAnimatedValue();
            indexerLayout.setLayoutParams(indexerParams);

            bgParams.leftMargin = indexerParams.rightMargin + bgLeftOffset;
            indexerBgImage.setLayoutParams(bgParams);

            indexerShowParams.rightMargin = (int) (showImageStartX - (indexerParams.width + indexerParams.rightMargin) * 1.0f / indexerParams.width * (showImageStartX - showImageEndX));
            indexerShowImage.setLayoutParams(indexerShowParams);
        }
    };
    /**
     * Any slide or snap that ends with the panel closed recycles the blur screenshot. Open states
     * keep it.
     */
    private Animator.AnimatorListener toggleListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!indexerOpen) {
                recycleBlurBitmap();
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
     * Converts an indexer row to a list position by subtracting the indexer's header count and
     * adding the list's header count. It scrolls there leaving scrollOffset above, forces the
     * colored toolbar and closes the indexer.
     */
    private AdapterView.OnItemClickListener indexerItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            layoutManager.scrollToPositionWithOffset(position - indexerList.getHeaderViewsCount()
                            + bodyRecycler.getHeaderViewsCount(),
                    scrollOffset);
            showColoredToolbar();
            blurImage.setAlpha(1.0f);
            toggleIndexer();

        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.route_detail_show_indexer_image: {
                    // A tap during a fling sends a synthetic ACTION_CANCEL to stop the fling
                    // instead of opening, and a tap during a drag is ignored. Otherwise the
                    // screenshot is taken before sliding in, so its blur can be ready as the panel
                    // arrives.
                    if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        bodyRecycler.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_CANCEL, 0, 0, 0));
                    } else if (scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                        captureBlurScreenshot();
                        toggleIndexer();
                    }
                    break;
                }
                case R.id.journal_detail_indexer_close: {
                    toggleIndexer();
                    break;
                }
                case R.id.journal_detail_indexer_map:
                case R.id.journal_detail_indexer_map_text: {
                    openMapList();
                    break;
                }
                case R.id.recommend_route_detail_net_error_tip: {
                    loadRoute();
                    break;
                }
                case R.id.actionbar_title_back:{
                    finish();
                    break;
                }
            }
        }
    };
    /**
     * onScroll classifies a gesture once, when movement first passes the touch slop on one axis
     * only: -1 for left, 1 for right, 2 for vertical. A move past the slop on both axes leaves it
     * 0, and later events check again. Returning false leaves normal scrolling untouched.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scrollDirection == 0) {
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) >= touchSlop && Math.abs(dy) < touchSlop) {
                    if (dx < 0) {
                        scrollDirection = -1;
                    } else {
                        scrollDirection = 1;
                    }
                } else if (Math.abs(dx) < touchSlop && Math.abs(dy) >= touchSlop) {
                    scrollDirection = 2;
                }
            }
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
     * While the indexer is open, every event is intercepted so the list does not scroll under the
     * panel. While it is closed, a move is intercepted only for touchMode 1 or 2 with a left swipe
     * (scrollDirection -1). That hands the rest of the gesture to onTouchEvent, which drags the
     * panel in.
     */
    private RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            gestureDetector.onTouchEvent(e);
            boolean intercept = false;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    flingVelocityX = -1;
                    flingVelocityY = -1;
                    if (indexerOpen) {
                        lastTouchX = (int) (e.getX() + 0.5f);
                        intercept = true;
                        break;
                    }

                    headerDragged = false;

                    lastTouchX = (int) (e.getX() + 0.5f);
                    scrollDirection = 0;
                    touchMode = 2;

                    // Probes the row under the finger. When the down lands inside a row's photo
                    // pager, touchMode ends at 0 and scrollDirection is set to 2, so moves from
                    // there are never intercepted.
                    View picker = bodyRecycler.findChildViewUnder(e.getX(), e.getY());
                    if (picker != null) {
                        RecyclerView.ViewHolder vh = bodyRecycler.getChildViewHolder(picker);
                        if (vh != null) {
                            // scrollDirection is reset to 0 and touchMode to 2 on each down,
                            // before this probe, so every gesture is classified afresh.
                            if (vh instanceof RouteDetailRecyclerAdapter.BodyItemViewHolder) {
                                PictureViewPager pp = ((RouteDetailRecyclerAdapter.BodyItemViewHolder) vh).photoViewPager;
                                if (CommonUtils.isTouchInsideView(e, pp)) {
                                    touchMode = pp.getPagePosition();
                                    touchMode = 0;
                                    if (touchMode != 2 && touchMode != 1) {
                                        scrollDirection = 2;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    lastTouchX = (int) (e.getX() + 0.5f);
                    if (indexerOpen) {
                        intercept = true;
                        break;
                    }
                    if (touchMode == 0) {
                        intercept = false;
                    } else if (touchMode == 2) {
                        intercept = scrollDirection == -1;
                    } else if (touchMode == 1) {
                        intercept = scrollDirection == -1;
                    } else if (touchMode == -1) {
                        intercept = false;
                        break;
                    }
                }
            }
            return intercept;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            gestureDetector.onTouchEvent(e);
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    flingVelocityX = -1;
                    flingVelocityY = -1;
                    headerDragged = false;
                    break;
                }
                // On release the panel snaps by the distance moved. While open, closing needs the
                // margin at least snapThreshold away from 0. While closed, opening needs at least
                // snapThreshold of the panel on screen. With width 810 and threshold 101, a 150 px
                // left drag from closed leaves margin -660; 150 ≥ 101, so it opens in 660/810 ×
                // 300 ≈ 244 ms.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (indexerOpen) {
                        if (Math.abs(indexerParams.rightMargin) >= snapThreshold) {
                            toggleIndexer();
                        } else {
                            snapIndexer();
                        }
                    } else {
                        if (Math.abs(indexerParams.width + indexerParams.rightMargin) >= snapThreshold) {
                            toggleIndexer();
                        } else {
                            snapIndexer();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The first move while closed takes the screenshot, guarded by headerDragged
                    // so it happens once per gesture.
                    if (!indexerOpen && !headerDragged) {
                        captureBlurScreenshot();
                        headerDragged = true;
                    }

                    int x = (int) (e.getX() + 0.5f);
                    // A finger moving left by 30 px raises the margin by 30. The margin is then
                    // clamped to the range -width to 0.
                    indexerParams.rightMargin += (lastTouchX - x);
                    lastTouchX = x;
                    if (indexerParams.rightMargin < -indexerParams.width) {
                        indexerParams.rightMargin = -indexerParams.width;
                    }
                    if (indexerParams.rightMargin > 0) {
                        indexerParams.rightMargin = 0;
                    }
                    indexerLayout.setLayoutParams(indexerParams);

                    bgParams.leftMargin = indexerParams.rightMargin + bgLeftOffset;
                    indexerBgImage.setLayoutParams(bgParams);

                    indexerShowParams.rightMargin = (int) (showImageStartX - (indexerParams.width + indexerParams.rightMargin) * 1.0f / indexerParams.width * (showImageStartX - showImageEndX));
                    indexerShowImage.setLayoutParams(indexerShowParams);
                }
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };
    /**
     * Returns the panel to the state indexerOpen already holds, without flipping it. The duration
     * scales with the remaining distance: open with margin -60 of 810 snaps back in 60/810 × 300 ≈
     * 22 ms.
     */
    private void snapIndexer() {
        if (toggleAnimator != null) {
            toggleAnimator.cancel();
        }
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        int duration = 0;
        if (indexerOpen) {
            snapAnimator = ValueAnimator.ofInt(indexerParams.rightMargin, 0);
            duration = (int) (Math.abs(indexerParams.rightMargin) * 1.0f / indexerParams.width * animDuration);
        } else {
            snapAnimator = ValueAnimator.ofInt(indexerParams.rightMargin, -indexerParams.width);
            duration = (int) ((indexerParams.width + indexerParams.rightMargin) * 1.0f / indexerParams.width * animDuration);
        }
        snapAnimator.setDuration(duration);
        snapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        snapAnimator.addUpdateListener(toggleUpdateListener);
        snapAnimator.addListener(toggleListener);
        snapAnimator.start();
    }
}
