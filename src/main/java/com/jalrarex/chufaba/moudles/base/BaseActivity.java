/*
 * Wraps each screen's layout in a shared toolbar layout, makes that toolbar the support action bar
 * with a right-aligned title menu view, and offers helpers for a progress overlay, titles, a
 * loading overlay, login and fund dialogs, and timed guide pop-ups. onCreate works out the current
 * plan id from the intent extra, then the application plan cache, then saved state.
 * onSaveInstanceState writes the id back so that fallback has a value after recreation. onResume
 * and onPause flip mIsActive and report to both analytics SDKs. onDestroy dismisses any dialog or
 * pop-up still showing before the window goes away.
 */
package com.jalrarex.chufaba.moudles.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVAnalytics;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.FundDialog;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.TitleMenuView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.moudles.plan.PlanAddActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.pushservice.common.PushConfig;

import java.util.List;

public class BaseActivity extends com.jalrarex.common.base.BaseActivity {

    public static final String HTTP_SECRET = "<HTTP_SECRET>";

    /**
     * Request code used when wantCreateNewPlanAfterLogin starts the plan screen for a result. Keep
     * it distinct from the request codes declared below.
     */
    protected static final int ADD_PLAN_OK = 11;

    /**
     * True only between onResume and onPause.
     */
    protected boolean mIsActive;

    /**
     * Zero means no plan could be resolved from the intent, the cache or saved state.
     */
    public int mPlanID;

    protected TitleMenuView mTitleMenuView;

    protected View mTitleView;

    protected View mActionbarLine;

    private boolean mHasAlreadyAddActionLine = false;

    private int mActionBarHeight;

    /**
     * Holds the last guide pop-up shown, so hideGuideImage and onDestroy can dismiss it.
     */
    private PopupWindow mGuidePopwindow;

    protected Toolbar mToolbar;
    /**
     * Set only when a toolbar-wrapped content view is installed, so the progress calls do nothing
     * for screens that use setContentViewNoToolbar.
     */
    private RelativeLayout mBaseProgrssLayout;
    public final static String ADD_LOCATION_TO_DAY = "add_location_to_day";

    /**
     * Hook for subclasses to read intent extras or saved state. It runs after notification
     * handling and before mPlanID is resolved, and does nothing by default.
     */
    protected void pullExtras(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a push notification launched the screen, its payload is handed to the push callback
        // before any subclass setup runs.
        if (getIntent() != null && getIntent().hasExtra("notify")) {
            PushConfig.pushCallBack.onMessageClick(getApplication(), getIntent().getStringExtra("notify"));
        }

        pullExtras(savedInstanceState);
        mHasAlreadyAddActionLine = false;
        // Lookup order is intent extra, then the shared cache (only when it holds a positive id),
        // then the saved bundle. For example, with no extra, a cache id of 0 and a bundle holding
        // 7, mPlanID becomes 7 and the cache is re-initialised with 7.
        mPlanID = getIntent().getIntExtra(PLAN_ID, 0);
        if (mPlanID == 0 && ChufabaApplication.mPlanCache.getPlanId() > 0) {
            mPlanID = ChufabaApplication.mPlanCache.getPlanId();
        }

        if (mPlanID == 0 && savedInstanceState != null && savedInstanceState.containsKey(PLAN_ID)) {
            mPlanID = savedInstanceState.getInt(PLAN_ID);
            // Re-seeds the application-wide cache so other screens that read it see the same plan.
            ChufabaApplication.mPlanCache.init(mPlanID);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against
        // any container. The view then goes into the base layout's content frame.
        View contentView = LayoutInflater.from(this).inflate(layoutResID, null);
        setViewWithToolBar(contentView);
    }

    /**
     * Still builds the full toolbar wrapper and only hides the toolbar, so toggleActionBar(true)
     * can show it again later.
     */
    public void setContentView(int layoutResID, boolean hideToolbar) {
        View contentView = LayoutInflater.from(this).inflate(layoutResID, null);
        setViewWithToolBar(contentView);
        if (hideToolbar) {
            toggleActionBar(false);
        }
    }

    /**
     * Skips the wrapper, so there is no toolbar, progress layout or custom title view. If no
     * wrapped view was set earlier, mToolbar stays null and the title setters do nothing.
     */
    public void setContentViewNoToolbar(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        setViewWithToolBar(view);
    }

    public void setContentView(View view, boolean hideToolbar) {
        setViewWithToolBar(view);
        if (hideToolbar) {
            toggleActionBar(false);
        }
    }

    public void setContentViewNoToolbar(View view) {
        super.setContentView(view);
    }

    /**
     * Order matters here: baseView must be the content view before setSupportActionBar is called,
     * and initActionBar reads getSupportActionBar, which is only available once the toolbar is
     * registered.
     */
    private void setViewWithToolBar(View view) {
        View baseView = LayoutInflater.from(this).inflate(R.layout.base_layout_with_toolbar, null);
        baseView.setBackgroundColor(getResources().getColor(R.color.common_white));
        mToolbar = (Toolbar) baseView.findViewById(R.id.base_toolbar);
        FrameLayout mFragmentContainer = (FrameLayout) baseView.findViewById(R.id.base_content);
        mBaseProgrssLayout = getViewById(baseView, R.id.base_progress_layout);
        mFragmentContainer.addView(view);
        super.setContentView(baseView);
        setToolBar();
        initActionBar();

    }

    /**
     * Shows the overlay that is part of the base layout. BaseFragment uses this through its
     * progress helpers.
     */
    public void onShowProgressBar() {
        if (mBaseProgrssLayout != null) {
            mBaseProgrssLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onDismissProgressBar() {
        if (mBaseProgrssLayout != null) {
            mBaseProgrssLayout.setVisibility(View.GONE);
        }
    }

    private void setToolBar() {
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // setDisplayOptions replaces the whole option mask, so it overrides whatever the three
            // setters above had set.
            actionBar.setDisplayOptions(0x1e);
            mTitleView = LayoutInflater.from(this).inflate(R.layout.actionbar_title_layout, null);
            mTitleMenuView = (TitleMenuView) mTitleView.findViewById(R.id.action_title_menu_layout);
            // The custom view wraps its width, fills the bar's height and is pinned to the right,
            // so the TitleMenuView sits at the toolbar's end.
            final ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
            layout.gravity = Gravity.RIGHT;
            actionBar.setCustomView(mTitleView, layout);
        }
    }

    /**
     * Request codes shared with subclasses. Keep each value unique, including ADD_PLAN_OK.
     */
    public static final int LOCATION_EDIT_PLAN = 2;
    public static final int PLAN_SETTING = 3;
    public static final int LOCATION_EDIT = 4;
    public static final int REQUEST_CODE_PICK_PICS = 5;
    public static final int ADD_POI_RESULT = 1;
    public static final int PLAN_ARRANGE = 6;

    private FundDialog mFundDialog;

    /**
     * One dialog is created lazily and reused. It is shown only if hidden, but its info is
     * refreshed on every call, so repeated calls update an open dialog instead of stacking new
     * ones.
     */
    public void showFundDialog(String url, Double fund) {
        if (mFundDialog == null) {
            mFundDialog = new FundDialog(this);
        }
        if (!mFundDialog.isShowing()) {
            mFundDialog.show();
        }
        mFundDialog.showFundInfo(url, fund);
    }

    public static final String PLAN_ID = "plan_id";

    /**
     * Starts from a 48dp fallback converted to pixels and uses the theme's actionBarSize instead
     * whenever the theme resolves it.
     */
    public int getActionBarSize() {
        int result = DisplayUtil.dpToPx(48.0F);
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
            result = TypedValue.complexToDimensionPixelSize(typedValue.data,
                    getResources().getDisplayMetrics());
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        // Paired with the onPause calls of both analytics SDKs so each session is counted once.
        AVAnalytics.onResume(this);
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        View contentView = getWindow().getDecorView();
        if (contentView != null && contentView instanceof ViewGroup) {
        }
        super.onStart();
        // Reports an app-open event with the launching intent on every start.
        AVAnalytics.trackAppOpened(getIntent());
    }

    @Override
    protected void onStop() {
        View contentView = getWindow().getDecorView();
        if (contentView != null && contentView instanceof ViewGroup) {
        }
        super.onStop();
    }

    private void findAndCallAttachForBaseSimpleDraweeView(ViewGroup viewGroup) {
        if (viewGroup != null) {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (child != null) {
                    if (child instanceof BaseSimpleDraweeView) {
                        ((BaseSimpleDraweeView) child).resetAttachState();
                    } else if (child instanceof ViewGroup) {
                        findAndCallAttachForBaseSimpleDraweeView((ViewGroup) child);
                    }
                }
            }
        }
    }

    private void findAndCallDetachForBaseSimpleDraweeView(ViewGroup viewGroup) {

        if (viewGroup != null) {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (child != null) {
                    if (child instanceof BaseSimpleDraweeView) {
                        ((BaseSimpleDraweeView) child).clearAttachState();
                    } else if (child instanceof ViewGroup) {
                        findAndCallDetachForBaseSimpleDraweeView((ViewGroup) child);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    protected void setDarkActionBar() {
    }

    /**
     * Gives a black title on a white bar. Any exception is only logged, tagged with the concrete
     * class name.
     */
    protected void setLightActionBar() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                setTitleColor(getResources().getColor(R.color.common_black));
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        } catch (Exception e) {
            LogUtils.error(this.getClass().getName() + "_setLightActionBar", e.toString());
        }
    }

    private void setWindowContentOverlayCompat() {
        if (mHasAlreadyAddActionLine) {
            return;
        }
        mHasAlreadyAddActionLine = true;

        final View mContentView = this.findViewById(android.R.id.content);
        mActionbarLine = LayoutInflater.from(this).inflate(R.layout.action_bar_bg, null);
        try {
            PackageManager pm = getPackageManager();
            ActivityInfo ai = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if (ai != null && ai.metaData != null && ai.metaData.getBoolean("IsFloatActionBar", false)) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TypedValue tv = new TypedValue();
                mActionBarHeight = 0;
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
                layoutParams.topMargin = mActionBarHeight;
                if (mContentView != null && (mContentView instanceof FrameLayout)) {
                    ((FrameLayout) mContentView).addView(mActionbarLine, layoutParams);
                }
            } else {
                if (mContentView != null && (mContentView instanceof FrameLayout)) {
                    ((FrameLayout) mContentView).addView(mActionbarLine);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Acts on the framework action bar container found by resource name, not on mToolbar. Before
     * Honeycomb the name is looked up in the app package, afterwards in the system package, and a
     * lookup result of 0 leaves everything unchanged. INVISIBLE keeps the container's space, and
     * mActionbarLine follows the same visibility when present.
     */
    protected void toggleActionBarWithNoAnimation(boolean show){
        View decorView = getWindow().getDecorView();
        final int actionBarId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            actionBarId = getResources().getIdentifier("action_bar_container", "id", getPackageName());
        } else {
            actionBarId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        }
        if (actionBarId != 0) {
            int disposeMode = show ? View.VISIBLE : View.INVISIBLE;
            View actionBar = decorView.findViewById(actionBarId);
            if (actionBar != null) {
                actionBar.setVisibility(disposeMode);
            }
            if (mActionbarLine != null) {
                mActionbarLine.setVisibility(disposeMode);
            }
        }
    }

    /**
     * Works only once a support action bar exists, meaning after a wrapped content view. GONE lets
     * the content frame take over the toolbar's space.
     */
    protected void toggleActionBar(boolean show) {
        if (getSupportActionBar() != null) {
            if (show) {
                if (mToolbar != null) {
                    mToolbar.setVisibility(View.VISIBLE);
                }
            } else {
                if (mToolbar != null) {
                    mToolbar.setVisibility(View.GONE);
                }
            }
        }
    }

    private void toggleActionBarLine(boolean show) {
        TranslateAnimation actionBarAnimation;
        if (show) {
            actionBarAnimation = new TranslateAnimation(0, 0, -mActionBarHeight, 0);
        } else {
            actionBarAnimation = new TranslateAnimation(0, 0, 0, -mActionBarHeight);
        }
        actionBarAnimation.setFillAfter(true);
        actionBarAnimation.setDuration(250);
        mActionbarLine.startAnimation(actionBarAnimation);
    }

    @Override
    public void setTitle(final int titleId) {
        // Posted to a Handler on the calling thread's looper, so the title is applied after the
        // current message, such as onCreate, finishes. The null check runs at that later time.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mToolbar != null) {
                    mToolbar.setTitle(titleId);
                }
            }
        });
    }

    public void setSubtitle(CharSequence subTitle){
        // A blank subtitle is replaced with an empty string, which clears any earlier subtitle.
        if (!StringUtils2.isBlank(subTitle)) {
            if (mToolbar != null) {
                mToolbar.setSubtitle(subTitle);
            }
        }else if (mToolbar != null) {
            mToolbar.setSubtitle("");
        }
    }

    @Override
    public void setTitleColor(int color) {
        if (mToolbar != null) {
            mToolbar.setTitleTextColor(color);
        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mToolbar != null) {
                    mToolbar.setTitle(title);
                }
            }
        });
    }


    /**
     * Removing before adding puts the overlay on top, and avoids the exception addView throws for
     * a view that already has a parent when this is called twice.
     */
    protected void showLoadingBar() {
        if (mLoadingLayout == null) {
            mLoadingLayout = LayoutInflater.from(this).inflate(R.layout.loading_progress_layout, null);
        }
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        decorView.removeView(mLoadingLayout);
        decorView.addView(mLoadingLayout);
    }

    protected void hideLoadingBar() {
        if (mLoadingLayout != null) {
            FrameLayout decorView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
            decorView.removeView(mLoadingLayout);
        }
    }


    /**
     * Inflated once and reused by showLoadingBar and hideLoadingBar.
     */
    private View mLoadingLayout;

    protected LoginDialog mLoginDialog;

    public void showLoginDialog(Object data) {
        showLoginDialog(null, data);
    }

    protected void showLoginDialog(LoginDialog.LoginCallback callback) {
        showLoginDialog(callback, null);
    }

    /**
     * A single dialog instance is reused. Each call replaces its callback, so only the latest
     * caller is notified, and the data is passed through to showWithData.
     */
    protected void showLoginDialog(LoginDialog.LoginCallback callback, Object data) {
        if (mLoginDialog == null) {
            mLoginDialog = new LoginDialog(this);
        }
        mLoginDialog.setCallback(callback);
        mLoginDialog.showWithData(data);
    }

    protected void showGuideImage(int guideImageRes, View anchor) {
        showGuideImage(guideImageRes, anchor, 0, 0, 0);
    }

    protected void showGuideImage(int guideImageRes, View anchor, int x, int y) {
        showGuideImage(guideImageRes, anchor, x, y, 0);
    }

    /**
     * measure(0, 0) uses unspecified specs, so the pop-up takes the image's own size. It drops
     * below the anchor offset by x and y. A hideTime of 0 keeps it up until hideGuideImage or
     * onDestroy, and a null anchor shows nothing.
     */
    protected void showGuideImage(int guideImageRes, View anchor, int x, int y, int hideTime) {
        if (anchor != null) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            imageView.setImageResource(guideImageRes);
            imageView.measure(0, 0);
            int width = imageView.getMeasuredWidth();
            int height = imageView.getMeasuredHeight();
            mGuidePopwindow = new PopupWindow(imageView, width, height);
            mGuidePopwindow.showAsDropDown(anchor, x, y);
            if (hideTime != 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideGuideImage();
                    }
                }, hideTime);
            }
        }
    }

    /**
     * The reference is cleared only when a showing pop-up is dismissed.
     */
    protected void hideGuideImage() {
        if (mGuidePopwindow != null && mGuidePopwindow.isShowing()) {
            mGuidePopwindow.dismiss();
            mGuidePopwindow = null;
        }
    }

    /**
     * Goes straight to the plan screen with no login or plan-count check, unlike
     * BaseFragment.createNewPlan.
     */
    public void createNewPlan() {
        wantCreateNewPlanAfterLogin();
    }

    private LoginDialog.LoginCallback mLoginCallBack = new LoginDialog.LoginCallback() {

        @Override
        public void start(Object obj) {

        }

        @Override
        public void success(Object obj) {
            wantCreateNewPlanAfterLogin();
        }

        @Override
        public void cancel(Object obj) {

        }
    };

    /**
     * 如果选择了登录 就直接去创建行程
     */
    protected void wantCreateNewPlanAfterLogin() {
        Intent intent = new Intent(this, PlanAddActivity.class);
        startActivityForResult(intent, ADD_PLAN_OK);
    }

    /**
     * With no user it logs and returns false. For a user whose per-account shared flag is set it
     * returns true. Otherwise it returns false once the local database holds 3 or more plans for
     * that account: 2 plans gives true, 3 gives false.
     */
    protected boolean canCreateNewPlan() {
        boolean isCanCreate = false;
        if (ChufabaApplication.getCurrentUser() != null) {
            boolean sharedWx = ChufabaApplication.getBoolean("key_has_shared_wx_" + ChufabaApplication.getCurrentUser().main_account);
            isCanCreate = true;
            if (!sharedWx) {
                List<Plan> planList = new DbHelper<Plan>().queryForAll(Plan.class, "uid", ChufabaApplication.getCurrentUser().main_account);
                if (planList != null && planList.size() >= 3) {
                    isCanCreate = false;
                }
            }
        } else {
            LogUtils.error("wantCreateNewPlanAfterLogin", "wantCreateNewPlanAfterLogin | error: user not login");
        }

        return isCanCreate;

    }

    /**
     * The unchecked cast fails with ClassCastException at the caller's assignment if the found
     * view is of another type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T getViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T getViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id so onCreate's saved-state fallback can restore it.
        outState.putInt(PLAN_ID, mPlanID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        AVAnalytics.onPause(this);
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses anything still showing before the window is torn down.
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }
        if (mFundDialog != null && mFundDialog.isShowing()) {
            mFundDialog.dismiss();
        }
        if (mGuidePopwindow != null && mGuidePopwindow.isShowing()) {
            mGuidePopwindow.dismiss();
        }
        super.onDestroy();
    }
}
