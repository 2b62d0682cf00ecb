/*
 * Shows one recommended theme: the item to show comes from the launching intent, or from saved
 * state when recreated, and loadTheme fetches the full ThemeVO through ChufabaApi. On success
 * bindTheme fills a pull-to-zoom list of the theme's POIs under a header image, with a blurred
 * copy of that image that fades in as the header scrolls away, and a like/comment panel as footer.
 * Collecting the theme is kept in `collected` and a local Favourite record, and is shown in both
 * the bottom action view and the title menu. Comment and location screens are opened for a result
 * that updates counts and POI selection. A local broadcast of POI star changes adjusts favourite
 * counts, and finish hands comment and like counts back to the caller.
 */
package com.jalrarex.chufaba.moudles.recommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemCheckListener;
import com.jalrarex.chufaba.common.callback.PoiActionListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.report.RouteThemeCounter;
import com.jalrarex.chufaba.common.view.PullToZoomListView;
import com.jalrarex.chufaba.common.view.TitleMenuView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.likeComment.LikeCommentPanel;
import com.jalrarex.chufaba.common.view.likeComment.NewCommentsView;
import com.jalrarex.chufaba.common.view.viewpager.PhotoViewPager;
import com.jalrarex.chufaba.common.view.viewpager.PictureViewPager;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareV2View;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.VO.ThemeVO;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.location.AddToPlanDialog;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.util.BitmapBlur;
import com.jalrarex.chufaba.util.BroadcastActions;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Builds on CollectBaseActivity, whose members mTitleMenuView and mPlanID, and whose helpers
 * isLocationAddMode, showBottomBar, hideBottomBar, attachBottomBarToContent and
 * getCheckedPoiStates, are used throughout.
 */
public class ThemesDetailActivity extends CollectBaseActivity {
    /**
     * The two request codes tell onActivityResult whether a result comes back from a location
     * detail screen or from the all-comments screen.
     */
    private static final int REQUEST_FOR_LOCATION_DETAIL_MODE = 102;
    private static final int REQUEST_FOR_COMMENT = 103;

    private LoginDialog loginDialog;
    private RepostDialog repostDialog;

    private Toolbar toolbar;
    /**
     * Bottom action bar holding like, comment, share and collect, bound to
     * likeCommentShareCallback and titleMenuClickCallback in initViews.
     */
    private LikeCommentShareV2View likeCommentShareView;

    private PullToZoomListView listView;

    private View headerView;
    private BaseSimpleDraweeView headerBackground;
    private ImageView blurImage;
    private TextView headerTitle;
    private TextView headerHighlights;
    private TextView headerDesc;
    private LikeCommentPanel likeCommentView;
    /**
     * Last blurred bitmap put into blurImage, kept so the handler can recycle it once a newer one
     * replaces it.
     */
    private Bitmap blurBitmap;
    private TextView netErrorTip;

    private PhotoViewPager photoViewPager;
    private ProgressBar progressBar;

    /**
     * Null until a load succeeds; openLocationDetail, refreshCommentCount and updateCounts read it
     * without a null check, so they depend on being reached only after bindTheme has run.
     */
    private ThemeVO theme;
    private ThemeDetailAdapter poiAdapter;
    /**
     * Starts as the intent or saved extra and is replaced by the loaded theme in applyTheme, so
     * sharing, collecting and saved state all use the server's data once it has arrived.
     */
    private IFindItemVO findItem;

    /**
     * While true, back and a single photo tap leave photo mode instead of closing the screen.
     */
    private boolean photoShowing = false;
    /**
     * Blocks a second loadTheme while a request is in flight; every outcome resets it to false.
     */
    private boolean loading = false;
    // 在进入到location detail mode之前选中的item position.
    private int pendingPosition = -1;
    /**
     * Header height is 80% of the screen width, for example 1080 px wide gives a header of 864 px.
     */
    private int screenWidth;
    private int headerHeight;


    /**
     * `collected` and `favourite` go together: favourite is the stored record that onMove deletes
     * when un-collecting.
     */
    private boolean collected = false;
    private Favourite favourite = null;
    private FavouriteService favouriteService = new FavouriteService();
    private AddToPlanDialog addToPlanDialog = null;
    /**
     * Kept between onAddClick and planSelectListener, because the plan dialog only reports the
     * picked plan id.
     */
    private Location selectedLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "view_theme");
        setContentViewNoToolbar(R.layout.recommend_theme_detail_activity);

        // A saved bundle, when present, overrides the intent extra; onSaveInstanceState writes the
        // same key.
        findItem = getIntent().getParcelableExtra("find_item");
        if(savedInstanceState != null) {
            findItem = savedInstanceState.getParcelable("find_item");
        }

        // Sets up the toolbar and creates mTitleMenuView; this must come before checkCollectState,
        // loadTheme and updateTitleMenu, which all use the title menu.
        refreshBottomBarText();

        initViews();
        // In location-add mode the bottom bar is attached at once; otherwise it is attached only
        // when the theme has loaded.
        if(isLocationAddMode()) {
            attachBottomBarToContent();
        }

        loading = false;
        // Needs progressBar and netErrorTip from initViews and a non-null findItem for its URL.
        loadTheme();

        checkCollectState();
        updateCollectState();

        // Registered here and unregistered in onDestroy, so star changes made on other screens
        // reach this one while it exists.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(
                actionReceiver,
                new IntentFilter(BroadcastActions.poiStarChangedAction));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end calls are paired across onResume and onPause so the analytics page
        // time covers only the visible period.
        MobclickAgent.onPageStart("ThemesDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ThemesDetailActivity");
    }


    /**
     * Makes the layout toolbar the support action bar with an empty title and an up button, then
     * adds the title menu on its right.
     */
    private void refreshBottomBarText() {
        toolbar = (Toolbar)findViewById(R.id.journals_detail_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initActionBar();
    }

    /**
     * Adds the title menu as the action bar's custom view, right-aligned and full height, with
     * like, comment, share and collect hidden; only its order entry and later callbacks stay in
     * use.
     */
    private void initActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        mTitleMenuView = new TitleMenuView(this);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT;
        mTitleMenuView.hideLikedLayout();
        mTitleMenuView.hideCommentLayout();
        mTitleMenuView.hideShare();
        mTitleMenuView.hideCollect();
        mTitleMenuView.setTitleMenuOrderCallback(orderCallback);
        getSupportActionBar().setCustomView(mTitleMenuView, lp);
    }

    /**
     * Called once the header has scrolled away: the toolbar turns solid green and shows the item
     * title, but a blank title leaves the current title text as it was.
     */
    private void showToolbarTitle() {
        if(toolbar != null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.material_green));
            if(findItem != null && !StringUtils2.isBlank(findItem.getTitle())){
                toolbar.setTitle(String.valueOf(findItem.getTitle()));
            }
        }
    }

    /**
     * Makes the toolbar see-through over the header image and clears its title.
     */
    private void hideToolbarTitle() {
        if(toolbar != null){
            toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
            toolbar.setTitle("");
        }
    }

    /**
     * Finds the views and assembles the list: a zooming header image, a description header, and
     * the like/comment panel as footer.
     */
    private void initViews() {
        likeCommentShareView = (LikeCommentShareV2View)findViewById(R.id.LikeCommentShareView);
        likeCommentShareView.setActionCallback(likeCommentShareCallback);
        likeCommentShareView.setTitleMenuClickCallback(titleMenuClickCallback);

        listView = (PullToZoomListView)findViewById(R.id.recommend_theme_detail_list_view);
        // Inflated with no parent because the list view takes ownership of it as a header.
        headerView = LayoutInflater.from(this).inflate(R.layout.recommend_theme_detail_activity_header, null);
        headerBackground = (BaseSimpleDraweeView)headerView.findViewById(R.id.recommend_theme_detail_header_background_image);
        headerTitle = (TextView)headerView.findViewById(R.id.recommend_theme_detail_header_title);
        headerHighlights = (TextView)headerView.findViewById(R.id.recommend_theme_detail_header_highlights);
        blurImage = (ImageView)headerView.findViewById(R.id.pull_blur_image);

        View descView = LayoutInflater.from(this).inflate(R.layout.recommend_theme_detail_activity_desc_header, null);
        headerDesc = (TextView)descView.findViewById(R.id.recommend_theme_detail_header_desc);

        // The panel's like and "more comments" clicks are routed back here so the title menu and
        // bottom bar stay in step with it.
        likeCommentView = new LikeCommentPanel(this, false, isLocationAddMode());
        likeCommentView.setCommentClickCallBack(commentClickCallback);
        likeCommentView.setLikeClickCallback(likeCountCallback);

        screenWidth = DisplayUtil.getScreenWidth();
        headerHeight = (int)(screenWidth * .8f);
        // Header views shift list positions, which is why itemClickListener subtracts
        // getHeaderViewsCount.
        listView.setHeaderView(headerView);
        listView.setHeaderSize(screenWidth, headerHeight);
        listView.addHeaderView(descView);
        listView.addFooterView(likeCommentView);

        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);

        netErrorTip = (TextView)findViewById(R.id.recommend_theme_detail_net_error_tip);
        netErrorTip.setOnClickListener(netErrorClickListener);
        progressBar = (ProgressBar)findViewById(R.id.recommend_theme_detail_progressbar);
        photoViewPager = (PhotoViewPager)findViewById(R.id.recommend_theme_detail_photo_view_pager);
        photoViewPager.setOnSingleTapListener(photoTapListener);

        // The blur overlay is sized to exactly the header area so it fully covers the sharp image
        // when its alpha reaches 1.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)blurImage.getLayoutParams();
        flp.width = screenWidth;flp.height = headerHeight;
        blurImage.setLayoutParams(flp);
    }

    /**
     * Fades the blurred header in as the list scrolls and switches the toolbar between see-through
     * and titled.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            // top is how far the header has moved up; bottom is how far it can move before
            // reaching the bottom of the action bar.
            int top = Math.abs(headerView.getTop());
            int bottom = headerView.getHeight() - getActionBarSize();
            // A zero value means the header is not laid out or sits at rest, so the blur is fully
            // hidden.
            if(bottom == 0 || top == 0){
                blurImage.setAlpha(0f);
                hideToolbarTitle();
            } else if(top < bottom && i==0){
                hideToolbarTitle();
                int childTop = listView.getChildAt(0).getTop();
                double percent = Math.abs(childTop*1.0/bottom);
                float alpha = (float)Math.pow(percent, 1.2);
                blurImage.setAlpha(alpha);
            } else {
                // scroll to bottom
                showToolbarTitle();
                blurImage.setAlpha(1f);
            }
        }
    };

    /**
     * Blurs the loaded header bitmap and posts the result to blurHandler, so the ImageView is only
     * touched on the main thread; any Throwable during blurring, out-of-memory errors included,
     * posts null instead.
     */
    private void blurHeaderImage(final Bitmap image, final boolean incrementInSampleSize) {
        Bitmap blurred;
        try {
            blurred = BitmapBlur.getInstance().blur(image, incrementInSampleSize);
        } catch (Throwable t) {
            blurHandler.obtainMessage(1, null).sendToTarget();
            return;
        }
        blurHandler.obtainMessage(1, blurred).sendToTarget();
    }

    /**
     * Runs on the main looper; a null bitmap leaves the current blur untouched.
     */
    private Handler blurHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                Bitmap bitmap = (Bitmap)msg.obj;
                if(bitmap != null) {
                    blurImage.setImageBitmap(bitmap);
                    blurImage.setVisibility(View.VISIBLE);
                    // A new blur starts at alpha 0 so the scroll listener decides how much of it
                    // shows.
                    blurImage.setAlpha(0f);
                    // The previous bitmap is recycled only after the view has been given the new
                    // one, so the view never draws a recycled bitmap.
                    if(blurBitmap != null && !blurBitmap.isRecycled()) {
                        blurBitmap.recycle();
                    }
                    blurBitmap = bitmap;
                }
            } catch (Exception e) {
                LogUtils.error("blur_head_image", e.toString());
            }
        }
    };

    /**
     * Bottom bar actions; comments open only for an item with a non-blank URL and sharing only for
     * one with a non-blank image.
     */
    private LikeCommentShareView.ActionListener likeCommentShareCallback = new LikeCommentShareView.ActionListener() {
        @Override
        public void onLikeClick() {
            if(likeCommentView != null){
                // The bar has already toggled its own like; the panel reloads its like list to
                // match.
                likeCommentView.refreshLikes();
            }
        }

        @Override
        public void onCommentClick() {
            if(findItem != null && !StringUtils2.isBlank(findItem.getUrl())) {
                Intent intent = new Intent(ThemesDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", findItem.getUrl());
                // Sent with REQUEST_FOR_COMMENT so the returned comment delta is applied in
                // onActivityResult.
                startActivityForResult(intent, REQUEST_FOR_COMMENT);
            }
        }

        @Override
        public void onShareClick() {
            if(findItem != null && !StringUtils2.isBlank(findItem.getImage())){
                showRepostDialog(findItem);
            }
        }
    };

    /**
     * Per-POI actions from the adapter; the position is checked against theme.nodes before use, so
     * an out-of-range index does nothing.
     */
    private ThemeDetailAdapter.ItemActionListener poiItemCallback = new ThemeDetailAdapter.ItemActionListener() {
        @Override
        public void onAddClick(int position) {
            if(position >= 0 && position < theme.nodes.size()) {
                PoiVO poi = theme.nodes.get(position);
                if(poi != null) {
                    selectedLocation = LocationUtil2.toLocation(poi);
                    addLocationToPlan(selectedLocation);
                }
            }
        }

        @Override
        public void onLoginRequired() {
            // Passes no callback, so the add action is not repeated after logging in.
            showLoginDialog(null);
        }
    };

    /**
     * Adds the remembered location to the last day of the chosen plan; without a logged-in user or
     * with a plan id of 0 or less the dialog simply stays open.
     */
    private AddToPlanDialog.LocationPickListener  planSelectListener = new AddToPlanDialog.LocationPickListener() {
        @Override
        public void onPlanSelected( int planID) {
            if(ChufabaApplication.getCurrentUser() != null && planID > 0) {
                addToPlanDialog.dismiss();

                PlanService planService = new PlanService();
                planService.addLocationToLastDay(planID, selectedLocation, ChufabaApplication.getCurrentUser());
                ToastUtils.showMessage(getString(R.string.common_success_append_plan));
            }
        }
    };

    /**
     * Shows the add-to-plan dialog, created once and reused, listing the logged-in user's plans by
     * main_account, or the plans stored under account 0 when nobody is logged in; a null location
     * shows nothing.
     */
    private void addLocationToPlan(Location location) {
        if (location != null) {
            if (addToPlanDialog == null) {
                addToPlanDialog = new AddToPlanDialog(this);
            }
            List<Plan> plans = null;
            if(ChufabaApplication.getCurrentUser() != null){
                PlanService planService = new PlanService();
                plans = planService.getPlans(ChufabaApplication.getCurrentUser().main_account);
            } else {
                PlanService planService = new PlanService();
                plans = planService.getPlans(0);
            }
            addToPlanDialog.showWithPlans(planSelectListener, plans);
        }
    }

    /**
     * Binds the footer panel only when the theme came with like and comment data.
     */
    private void refreshLikeComment(){
        if (theme != null && theme.likeAndCommentVO != null) {
            likeCommentView.bindData(theme.getUrl(), theme.likeAndCommentVO, null, 0);
        }
    }

    /**
     * Fills every view from the loaded theme: the adapter gets the POI nodes and their selected
     * states, the header image is loaded and, when it succeeds, blurred; a failed image load
     * leaves the blur overlay hidden.
     */
    private void bindTheme() {
        if(theme != null) {
            poiAdapter = new ThemeDetailAdapter(this, theme.nodes, isLocationAddMode(), tagClickListener, pictureTapListener);
            poiAdapter.setItemActionListener(poiItemCallback);
            poiAdapter.setSelectedItems(getCheckedPoiStates(theme.nodes));
            listView.setAdapter(poiAdapter);

            ImageUtils.displayImage(theme.image, headerBackground, new ImageUtils.LoadCallback() {
                @Override
                public void onSuccess(Object o, Bitmap bitmap) {
                    blurHeaderImage(bitmap, false);
                }

                @Override
                public void onFail(Object o) {

                }
            }, null);

            // String.valueOf shows the text "null" when the theme has no title or description.
            headerTitle.setText(String.valueOf(theme.title));
            headerHighlights.setText(CommonUtils.decorateTitle(theme.highlights));

            headerDesc.setText(String.valueOf(theme.desc));

            refreshLikeComment();
            refreshCommentCount();
        }

    }

    /**
     * Keeps the title menu and footer panel showing the same comment count from theme.comments.
     */
    private void refreshCommentCount() {
        mTitleMenuView.setCommentsCount(theme.comments);
        likeCommentView.setCommentCount(theme.comments);
    }

    /**
     * Adds or removes one favourite on the first node whose URL matches; the loop stops at that
     * node, so any later duplicate is left alone, and nothing happens before the theme and adapter
     * exist.
     */
    private void updatePoiFavourite(String poiUrl, boolean stared) {
        if(StringUtils2.isBlank(poiUrl) || theme == null || poiAdapter == null) {
            return;
        }

        int size = theme.nodes.size();
        for(int i = 0; i < size; i++) {
            PoiVO poi = theme.nodes.get(i);
            if(poi != null && poi.getUrl().equals(poiUrl)) {
                if(stared) {
                    poi.favs += 1;
                } else {
                    poi.favs -= 1;
                }
                poiAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Title menu and bottom bar actions: onEdit shares, onMove toggles collecting, onHide opens
     * all comments.
     */
    private PoiActionListener titleMenuClickCallback = new PoiActionListener() {
        @Override
        public void onEdit() {
            if(findItem != null) {
                showRepostDialog(findItem);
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
            // Un-collecting deletes the stored Favourite and lowers the remote count for this URL.
            if(collected) {
                favouriteService.delete(favourite);
                if(findItem != null && !StringUtils2.isBlank(findItem.getUrl())) {
                    RouteThemeCounter.decrementFav(findItem.getUrl());
                }
                collected = false;
                ToastUtils.showMessage(getString(R.string.common_collect_cancel));
            } else {
                // login first.
                if(ChufabaApplication.getCurrentUser() == null) {
                    // The collect is finished by collectLoginCallback once the login succeeds.
                    showCollectLoginDialog();
                    return;
                }
                collectTheme();
            }
            // Runs for both branches so the bar and menu always show the new state.
            updateCollectState();
        }

        @Override
        public void onHide() {
            if(findItem != null) {
                Intent intent = new Intent(ThemesDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", findItem.getUrl());
                startActivityForResult(intent, REQUEST_FOR_COMMENT);
            }
        }

        @Override
        public void copy() {

        }
    };

    /**
     * The login dialog is created once with collectLoginCallback and shown only when not already
     * on screen, so repeated taps do not stack dialogs.
     */
    private void showCollectLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new LoginDialog(this, collectLoginCallback);
        }
        if(!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    private LoginDialog.LoginCallback collectLoginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object o) {}

        @Override
        public void success(Object o) {
            // Completes the collect the user asked for before being sent to log in.
            collectTheme();
            updateCollectState();
            ToastUtils.showMessage("登录成功");
        }

        @Override
        public void cancel(Object o) {

        }
    };


    /**
     * Stores the current item as a THEME favourite of the logged-in user and sets collected; it
     * reads getCurrentUser() without a check, so callers must make sure someone is logged in. The
     * remote favourite count rises only when the item has a non-blank URL.
     */
    private void collectTheme() {
        if(findItem != null) {
            favourite = new Favourite();
            favourite.backgroundImage = findItem.getImage();
            favourite.resourceId = findItem.getUrl();
            favourite.title = findItem.getTitle();
            favourite.subtitle = findItem.getSubTitle();
            favourite.type = FavoriteType.THEME.value();
            favourite.userId = ChufabaApplication.getCurrentUser().main_account;
            favouriteService.create(favourite);
            collected = true;
            ToastUtils.showMessage(getString(R.string.common_collect_success));

            if(!StringUtils2.isBlank(findItem.getUrl())) {
                RouteThemeCounter.incrementFav(findItem.getUrl());
            }
        }
    }

    /**
     * Looks up an existing THEME favourite for this URL only when someone is logged in; otherwise
     * favourite stays at its earlier value, null at start, and collected is false.
     */
    private void checkCollectState() {
        if(findItem != null && !StringUtils2.isBlank(findItem.getUrl())) {
            if(ChufabaApplication.getCurrentUser() != null) {
                favourite = favouriteService.getByType(ChufabaApplication.getCurrentUser().main_account, FavoriteType.THEME.value(), findItem.getUrl());
            }
            collected = favourite != null;
        }
        // Collecting is not offered in location-add mode.
        if(isLocationAddMode()) {
            mTitleMenuView.hideCollect();
        }
    }

    /**
     * Mirrors `collected` to both the bottom bar and the title menu.
     */
    private void updateCollectState() {
        if(!collected) {
            likeCommentShareView.setCollectState(false);
            mTitleMenuView.setCollectState(false);
        } else {
            likeCommentShareView.setCollectState(true);
            mTitleMenuView.setCollectState(true);
        }
    }

    /**
     * Like changes made in the footer panel update the like count and state in the title menu and
     * the bottom bar.
     */
    private ItemCheckListener likeCountCallback = new ItemCheckListener() {
        @Override
        public void onItemChecked(int count, boolean flag) {
            mTitleMenuView.updateLiked(count, flag);
            likeCommentShareView.setLikedCount(count);
            likeCommentShareView.setLikeState(flag);
        }
    };

    /**
     * Opens the product screen for the loaded theme, passing its cities and POI ids as joined
     * strings.
     */
    private TitleMenuView.OrderCallback orderCallback = new TitleMenuView.OrderCallback() {
        @Override
        public void onOrderClick() {
            if(theme != null) {
                Intent intent = new Intent(ThemesDetailActivity.this, ProductActivity.class);
                intent.putExtra("address", joinCities(theme.nodes));
                intent.putExtra("pois", joinPoiIds(theme.nodes));
                startActivity(intent);
            }

        }
    };

    /**
     * Joins cities with "、" after each entry, the last one included. A POI with a blank city adds
     * its city_en, with no duplicate check; other cities are skipped when the text built so far
     * already contains them. For cities A, A and a blank one with city_en X the result is "A、X、".
     */
    private String joinCities(List<PoiVO> pois) {
        StringBuilder cityBuilder = new StringBuilder();
        for(PoiVO poi : pois) {
            if(StringUtils2.isBlank(poi.city)){
                cityBuilder.append(poi.city_en + "、");
            } else {
                if(!cityBuilder.toString().contains(poi.city)) {
                    cityBuilder.append(poi.city + "、");
                }
            }

        }
        String origin = cityBuilder.toString();
        if(StringUtils.isEmpty(origin)){
            origin = cityBuilder.toString();
        }
        return origin;
    }

    /**
     * Adds a comma after every POI id, the last one included; ids 11 and 12 give "11,12," and an
     * empty list gives "".
     */
    private String joinPoiIds(List<PoiVO> pois) {
        int size = pois.size();
        String poiIds = "";
        for(int i = 0; i < size; i++) {
            PoiVO poi = pois.get(i);
            poiIds += poi.poi_id + ",";
        }
        return poiIds;
    }

    /**
     * Tapping the network error tip retries the load.
     */
    private View.OnClickListener netErrorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.recommend_theme_detail_net_error_tip:
                    loadTheme();
                    break;
            }
        }
    };

    private void loadTheme() {
        // A tap while a request is running is ignored.
        if (loading) {
            return;
        }
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        netErrorTip.setVisibility(View.GONE);

        // The bottom bar stays hidden until the outcome is known; showContent shows it again or
        // keeps it hidden.
        hideBottomBar();

        if (NetworkUtils.isNetworkConnected()) {
            // Logged-out users send an empty token.
            String token = ChufabaApplication.getCurrentUser() == null ? "" : ChufabaApplication.getCurrentUser().auth_token;
            ChufabaApi.getTheme(this, findItem.getUrl(), token, new ResultCallback() {
                @Override
                public void onFailure(int statusCode, Throwable error) {
                    loading = false;

                    // On failure the menu is refreshed from the unchanged findItem and then
                    // hidden, and the error tip is shown for a retry.
                    updateTitleMenu();
                    mTitleMenuView.setVisibility(View.INVISIBLE);
                    showContent(false);
                }

                @Override
                public void onSuccess(int statusCode, Object response) {
                    applyTheme(statusCode, (ThemeVO) response);
                }

                // The order matters: findItem is replaced before updateTitleMenu reads its title,
                // and the views are shown before bindTheme fills them.
                public void applyTheme(int statusCode, ThemeVO response) {
                    theme = response;
                    findItem = theme;

                    updateTitleMenu();
                    attachBottomBarToContent();

                    loading = false;
                    showContent(true);

                    mTitleMenuView.setVisibility(View.VISIBLE);
                    bindTheme();
                    updateCounts();
                }
            });
        } else {
            loading = false;

            mTitleMenuView.setVisibility(View.INVISIBLE);
            showContent(false);
            updateTitleMenu();
        }
    }

    /**
     * A blank title hides the order and collect entries, and a null item hides the whole menu;
     * location-add mode always hides collect.
     */
    private void updateTitleMenu() {
        if(findItem != null) {
            if(StringUtils2.isBlank(findItem.getTitle())) {
                mTitleMenuView.hideOrder();
                mTitleMenuView.hideCollect();
            }
            mTitleMenuView.setTitleMenuClickCallback(titleMenuClickCallback);
        } else {
            mTitleMenuView.setVisibility(View.GONE);
        }
        if(isLocationAddMode()) {
            mTitleMenuView.hideCollect();
        }
    }

    /**
     * Copies the loaded comment and favourite counts into the bottom bar.
     */
    private void updateCounts(){
        likeCommentShareView.setCommentCount(theme.comments);
        likeCommentShareView.setCollectionCount(theme.favs);
    }


    /**
     * true hides the progress and error tip and shows the bottom bar in location-add mode or the
     * action view otherwise; false shows the error tip and hides the bottom bar.
     */
    private void showContent(boolean flag) {
        if (flag) {
            netErrorTip.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            if(isLocationAddMode()) {
                showBottomBar();
            } else {
                likeCommentShareView.setVisibility(View.VISIBLE);
            }

        } else {
            netErrorTip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            hideBottomBar();
        }
    }

    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag is read as the POI index; a tag that is not an Integer would
            // throw here.
            int position = (Integer)v.getTag();
            openLocationDetail(position);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions count the header rows, so with two headers position 2 maps to node 0;
            // header and footer clicks fall outside the node range and are rejected by
            // openLocationDetail.
            int actualPosition = position - listView.getHeaderViewsCount();
            openLocationDetail(actualPosition);
        }
    };

    /**
     * Opens the location detail for a node; when mPlanID is 0 or more it opens in check mode with
     * the node's current selection, so the user can tick it there.
     */
    private void openLocationDetail(int position) {
        if(position >= 0 && position < theme.nodes.size()) {
            Location location = LocationUtil2.toLocation(theme.nodes.get(position));

            Intent intent = new Intent(ThemesDetailActivity.this,LocationDetailActivity.class);
            intent.putExtra("location_entity", location);

            if (mPlanID >= 0) {
                intent.putExtra("location_mode_type", LocationDetailActivity.MODE_CHECK);
                intent.putExtra("location_check_mode_extra", poiAdapter.isSelected(position));
            }
            startActivityForResult(intent, REQUEST_FOR_LOCATION_DETAIL_MODE);
            // Recorded so onActivityResult knows which node the returned check state belongs to.
            pendingPosition = position;
        }
    }

    private PictureViewPager.OnItemClickListener pictureTapListener = new PictureViewPager.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Taps on pictures whose tag is not an Integer are ignored.
            if(view.getTag() instanceof Integer) {
                int clicked = (Integer)view.getTag();
                openLocationDetail(clicked);
            }
        }
    };

    private PhotoViewPager.OnSingleTapListener photoTapListener = new PhotoViewPager.OnSingleTapListener() {
        @Override
        public void onSingleTap() {
            exitPhotoMode();
        }
    };

    /**
     * Hides and clears the photo pager, shows the bottom bar and the action bar again; does
     * nothing when not in photo mode.
     */
    private void exitPhotoMode() {
        if(photoShowing) {
            photoShowing = false;

            showBottomBar();
            photoViewPager.setVisibility(View.GONE);
            photoViewPager.clearPhotos();

            toggleActionBarWithNoAnimation(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that returned RESULT_OK with data are applied.
        if(resultCode == RESULT_OK && data != null) {
            if(requestCode == REQUEST_FOR_LOCATION_DETAIL_MODE) {
                if(data.hasExtra("location_result_is_checked")) {

                    // The returned check flag sets the node's selection; the position is then
                    // reset to -1 so a later result without a pending node changes nothing.
                    if(pendingPosition >= 0) {
                        if(data.getBooleanExtra("location_result_is_checked", false)) {
                            poiAdapter.setSelected(pendingPosition, true);
                            poiAdapter.notifyDataSetChanged();
                        } else {
                            poiAdapter.setSelected(pendingPosition, false);
                            poiAdapter.notifyDataSetChanged();
                        }
                    }
                    pendingPosition = -1;

                }
            } else if(requestCode == REQUEST_FOR_COMMENT) {
                if(data.hasExtra("comment_change_num")){
                    int num = data.getIntExtra("comment_change_num", 0);
                    // The result carries a change, not a total: 5 comments plus a delta of 2 gives
                    // 7, and a delta of 0 is ignored.
                    if(num != 0 && theme != null){
                        theme.comments += num;

                        refreshCommentCount();

                        if(data.hasExtra("comment_newest_list")){
                            // When the comment screen also returned its newest comments, the
                            // footer panel shows them with the new total.
                            ArrayList pages = data.getParcelableArrayListExtra("comment_newest_list");
                            likeCommentView.setCommentList(pages, theme.comments);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // findItem is read back in onCreate; after a load it holds the theme itself.
        outState.putInt("plan_id", mPlanID);
        outState.putParcelable("find_item", findItem);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed(){
        // Back first leaves photo mode and only closes the screen when no photos are showing.
        if(photoShowing){
            exitPhotoMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 对调用者返回结果.
     */
    @Override
    public void finish() {
        // No result is set before the theme has loaded. The liked flag is sent as 1 or 0, and the
        // likes count only when a like list exists.
        if (theme!= null) {
            Intent i = new Intent();
            i.putExtra(BaseWebViewActivity.EXTRA_COMMENT_COUNT, theme.comments);
            if (theme.likeAndCommentVO != null) {
                i.putExtra(BaseWebViewActivity.EXTRA_COMMENT_LIKED, theme.likeAndCommentVO.liked ? 1 : 0);
                if (theme.likeAndCommentVO.likes != null) {
                    i.putExtra(BaseWebViewActivity.EXTRA_COMMENT_LIKES_COUNT, theme.likeAndCommentVO.likes.size());
                }
            }
            i.putExtra(BaseWebViewActivity.EXTRA_WEB_URL, theme.getUrl());
            setResult(RESULT_OK, i);
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed here so none outlives the activity.
        if(loginDialog != null) {
            loginDialog.dismiss();
        }

        if(repostDialog != null) {
            repostDialog.dismiss();
        }
        if(addToPlanDialog != null) {
            addToPlanDialog.dismiss();
        }

        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        // Called with this activity, the same context given to ChufabaApi.getTheme.
        ApiBase.cancel(this);

        super.onDestroy();
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "stared" extra counts as false and lowers the POI's count by one.
            if(BroadcastActions.poiStarChangedAction.equals(intent.getAction())) {
                String poiUrl = intent.getStringExtra("poi_url");
                boolean b = intent.getBooleanExtra("stared", false);
                updatePoiFavourite(poiUrl, b);
            }
        }
    };

    /**
     * "More comments" in the footer panel opens the all-comments screen for a result, as the
     * bottom bar does.
     */
    private NewCommentsView.CommentsMoreCallback commentClickCallback = new NewCommentsView.CommentsMoreCallback() {
        @Override
        public void onMoreClick() {
            if(findItem != null) {
                Intent intent = new Intent(ThemesDetailActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", findItem.getUrl());
                startActivityForResult(intent, REQUEST_FOR_COMMENT);
            }
        }
    };

    /**
     * Fills the share dialog from the item: text is title and subtitle joined by "-", the link is
     * the share host string plus the item URL, used as page, site and title link, and the image is
     * the item image. The dialog is created once and refilled each time.
     */
    private void showRepostDialog(IFindItemVO wrapItem) {
        if(wrapItem != null) {
            if(repostDialog == null) {
                repostDialog = new RepostDialog(this, false, true);;
            }

            shareText = wrapItem.getTitle() + "-" + wrapItem.getSubTitle();

            repostDialog.setText(shareText);
            repostDialog.setTitle(shareTitle);
            repostDialog.setChatMessage(ChatMessage.fromFindItem(wrapItem));

            shareUrl = getString(R.string.share_host_url)  + wrapItem.getUrl();
            repostDialog.setUrl(shareUrl);
            repostDialog.setSiteUrl(shareUrl);
            repostDialog.setTitleUrl(shareUrl);
            shareImageUrl = wrapItem.getImage();
            repostDialog.setImageUrl(shareImageUrl);

            repostDialog.setCallback(platformListener);

            repostDialog.show();
        }
    }

    /**
     * Last values handed to the share dialog; shareTitle is fixed, the others are set in
     * showRepostDialog.
     */
    private String shareText;
    private String shareImageUrl;
    private String shareUrl;
    private  String shareTitle = "去处";

    /**
     * Share results; each shows a toast and closes the share dialog on the main thread, so
     * callbacks arriving on another thread still update the UI safely.
     */
    PlatformActionListener platformListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("分享失败");
                    if(repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            // Only a finished share is counted, both in analytics and in the remote share count
            // for a non-blank URL.
            MobclickAgent.onEvent(ThemesDetailActivity.this, "theme_show_share");
            if (findItem != null && !StringUtils2.isBlank(findItem.getUrl())) {
                RouteThemeCounter.incrementShare(findItem.getUrl());
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("已分享");
                    if(repostDialog != null) {
                        repostDialog.dismiss();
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
                    if(repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }
    };
}
