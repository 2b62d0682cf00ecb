/*
 * Wraps a subclass screen in a shared shell with a navigation bar, a loading overlay and a lazily
 * inflated empty or error view. onCreate calls preProcessActivity, sets the shell layout, calls
 * initData and then applies the configuration flags the setters stored. The subclass reports
 * results with notifyLoadFinish, which sends a message code to mHandler. handleMsg hides the
 * loading overlay and, depending on the code, inflates the subclass layout into the container and
 * calls getViews and initActivity, or shows the empty, failure or login view. Page start and end
 * are reported to the analytics agent in onResume and onPause under getAnalyticsName.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseCommonAdapter;
import com.jalrarex.chufaba.moudles.custom.utils.CommonAnimationUtils;
import com.jalrarex.chufaba.moudles.custom.view.CommonNavigationBar;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.utils.AndroidPlatformUtil;

public abstract class BaseProgressActivity extends AppCompatActivity {
    public CommonNavigationBar navigationBar;
    private FrameLayout containerLayout;
    private ViewStub resultStub;
    private View loadingLayout, emptyLayout;
    private TextView tipsText;
    private Button reloadButton;
    protected BaseCommonAdapter commonAdapter;
    /**
     * A navigation title equal to this value hides the bar instead of setting a title.
     */
    protected final String TAG_HIDDEN = "hidden";
    private String emptyTips, navigationTitle;
    /**
     * These flags are read in onCreate only after initData, so their setters take effect only when
     * called from preProcessActivity or initData; isInflated guards the one-time inflation of the
     * subclass layout.
     */
    private boolean canRefresh, hideProgressBar, isInflated, isFloating, backgroundTransparent, foregroundIsWhite;
    /**
     * Zero keeps the bar's own background.
     */
    private int backgroundColor;
    private boolean hideBottomLine;
    protected int mScrWidth;
    protected int currentPage = 1;
    protected Context mContext;

    /**
     * Message codes passed to notifyLoadFinish and switched on in handleMsg.
     */
    protected static final int MSG_LOAD_EMPTY = -1;
    protected static final int MSG_LOAD_FINISH = -2;
    protected static final int MSG_REFRESH_FINISH = -3;
    protected static final int MSG_LOAD_MORE = -4;
    protected static final int MSG_LOADING = -5;
    protected static final int MSG_LOADING_DONE = -6;
    protected static final int MSG_LOAD_FAILURE = -7;
    protected static final int MSG_LOAD_NO_LOGIN = -8;
    protected static final int MSG_NO_MORE = -9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Runs before the shell layout is set, so no shell view exists yet.
        this.preProcessActivity();
        this.setContentView(this.getLayoutInflater().inflate(R.layout.activity_progress_layout, null));
        loadingLayout = this.findViewById(R.id.loading_layout);
        navigationBar = (CommonNavigationBar) this.findViewById(R.id.base_navigate_layout);
        resultStub = (ViewStub) this.findViewById(R.id.result_stub);
        containerLayout = (FrameLayout) this.findViewById(R.id.container_layout);
        // Runs with the shell views found but before the subclass layout is inflated; it normally
        // starts the data request whose result later arrives as a message.
        initData();
        mScrWidth = AndroidPlatformUtil.getDeviceScreenWidth(this);
        if (!TextUtils.isEmpty(navigationTitle)) {
            if (navigationTitle.equals(TAG_HIDDEN)) {
                navigationBar.setVisibility(View.GONE);
            } else {
                navigationBar.setTitle(navigationTitle);
            }
        }

        if (hideProgressBar) {
            loadingLayout.setVisibility(View.GONE);
        }

        // Non-floating: the container is pushed 48 dp down so content starts below the bar.
        // Floating: content lies under the bar, whose background is made transparent or dark.
        if (!isFloating) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
            lp.topMargin = AndroidPlatformUtil.dpToPx(48, BaseProgressActivity.this);
            containerLayout.setLayoutParams(lp);
            if (backgroundColor != 0) {
                navigationBar.setBackgroundColor(backgroundColor);
            }
            if (hideBottomLine) {
                navigationBar.hideBottomLine();
            }
        } else {
            if (backgroundTransparent) {
                navigationBar.setTransparentBackground(false);
                if (foregroundIsWhite) {
                    navigationBar.setBackIconResource(R.drawable.nav_back_white_icon);
                    navigationBar.setTitleColor(Color.WHITE);
                }
            } else {
                navigationBar.setDarkBackground();
            }
        }
    }

    protected void preProcessActivity() {

    }

    protected void initData() {

    }

    protected void setCommonAdapter() {

    }

    protected abstract int getLayoutResId();

    protected abstract void getViews();

    protected abstract void initActivity();

    protected void notifyLoadFinish(int handlerWhat) {
        // The code is queued rather than handled directly, so handleMsg runs on the handler's
        // thread after the caller returns.
        mHandler.sendEmptyMessage(handlerWhat);
    }

    protected void setEmptyText(String tips) {
        emptyTips = tips;
    }

    protected void setNavigationTitle(String title) {
        navigationTitle = title;
    }

    protected void setCanRefresh(boolean refresh) {
        canRefresh = refresh;
    }

    protected void setHideProgressBar(boolean hide) {
        hideProgressBar = hide;
    }

    protected void setNavigationBarFloating(boolean floating) {
        setNavigationBarFloating(floating, false, false);
    }

    protected void setNavigationBarFloating(boolean floating, boolean transparent) {
        setNavigationBarFloating(floating, transparent, false);
    }

    protected void setNavigationBarFloating(boolean floating, boolean transparent, boolean isWhite) {
        isFloating = floating;
        backgroundTransparent = transparent;
        foregroundIsWhite = isWhite;
    }

    protected void setNavigationBarBackground(int color, boolean hide) {
        backgroundColor = color;
        hideBottomLine = hide;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * messages sent from any thread are handled there.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }
    };

    private void handleMsg(Message msg) {
        Animation fadeInAnimation = CommonAnimationUtils.getFadeInAnimation(100);
        Animation fadeOutAnimation = CommonAnimationUtils.getFadeOutAnimation(100);
        // Every code first fades out and hides the loading overlay.
        loadingLayout.setAnimation(fadeOutAnimation);
        loadingLayout.setVisibility(View.GONE);
        switch (msg.what) {
            case MSG_LOAD_EMPTY:
                // A ViewStub can be inflated only once, so the inflated view and its children are
                // kept and later made visible again instead.
                if (emptyLayout == null) {
                    emptyLayout = resultStub.inflate();
                    emptyLayout.setAnimation(fadeInAnimation);
                    tipsText = (TextView) emptyLayout.findViewById(R.id.tips_text);
                    reloadButton = (Button) emptyLayout.findViewById(R.id.reload_button);
                } else {
                    emptyLayout.setAnimation(fadeInAnimation);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                // The empty state hides the reload button and shows emptyTips, or a default
                // no-data message when none was set.
                reloadButton.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(emptyTips)) {
                    tipsText.setText(emptyTips);
                } else {
                    tipsText.setText("暂无数据");
                }
                // With canRefresh, tapping the tip swaps back to the loading overlay and reruns
                // initData to request again.
                if (canRefresh) {
                    tipsText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emptyLayout.setAnimation(fadeOutAnimation);
                            loadingLayout.setAnimation(fadeInAnimation);
                            emptyLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);
                            initData();
                        }
                    });
                }
                break;

            case MSG_LOAD_FINISH:
                if(tipsText != null){
                    tipsText.setText("");
                }
                int resLayoutId = getLayoutResId();
                // The first finish inflates the subclass layout into the container and wires its
                // views; after that, isInflated makes later finishes only rerun initActivity. A
                // zero layout id also skips inflation.
                if (resLayoutId != 0 && !isInflated) {
                    isInflated = true;
                    containerLayout.setAnimation(fadeInAnimation);
                    LayoutInflater.from(this).inflate(resLayoutId, containerLayout);
                    getViews();
                    initActivity();
                } else {
                    initActivity();
                }
                break;
            case MSG_REFRESH_FINISH:
                if(tipsText != null){
                    tipsText.setText("");
                }
                // A refresh expects the subclass views to exist already and only reruns
                // initActivity.
                initActivity();
                break;
            case MSG_LOAD_FAILURE:
                if (emptyLayout == null) {
                    emptyLayout = resultStub.inflate();
                    emptyLayout.setAnimation(fadeInAnimation);
                    tipsText = (TextView) emptyLayout.findViewById(R.id.tips_text);
                    reloadButton = (Button) emptyLayout.findViewById(R.id.reload_button);
                } else {
                    emptyLayout.setAnimation(fadeInAnimation);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                // The failure view shows a network-error prompt and a reload button that restarts
                // loading through initData.
                tipsText.setText("网络异常，轻击屏幕重新加载");
                reloadButton.setVisibility(View.VISIBLE);
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        emptyLayout.setAnimation(fadeOutAnimation);
                        loadingLayout.setAnimation(fadeInAnimation);
                        emptyLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        initData();
                    }
                });
                break;
            case MSG_LOAD_MORE:
                // Hook for subclasses to attach more items.
                setCommonAdapter();
                break;
            case MSG_NO_MORE:
                // Shows a no-more-data toast without touching the layout.
                ToastUtils.showMessage("没有更多数据啦");
                break;
            case MSG_LOAD_NO_LOGIN:
                if (emptyLayout == null) {
                    emptyLayout = resultStub.inflate();
                    emptyLayout.setAnimation(fadeInAnimation);
                    tipsText = (TextView) emptyLayout.findViewById(R.id.tips_text);
                    reloadButton = (Button) emptyLayout.findViewById(R.id.reload_button);
                } else {
                    emptyLayout.setAnimation(fadeInAnimation);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                tipsText.setText("你还未登陆，请先登录");
                reloadButton.setText("登录");
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                break;
            default:
                // any other code just shows the result layout
                if (emptyLayout == null) {
                    emptyLayout = resultStub.inflate();
                    emptyLayout.setAnimation(fadeInAnimation);
                    tipsText = (TextView) emptyLayout.findViewById(R.id.tips_text);
                    reloadButton = (Button) emptyLayout.findViewById(R.id.reload_button);
                } else {
                    emptyLayout.setAnimation(fadeInAnimation);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The start and end calls use the same class name, so the analytics agent can pair them.
        com.umeng.analytics.MobclickAgent.onResume(this);
        com.umeng.analytics.MobclickAgent.onPageStart(this.getAnalyticsName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
        com.umeng.analytics.MobclickAgent.onPageEnd(this.getAnalyticsName());
    }

    @Override
    public void finish() {
        super.finish();
        AndroidPlatformUtil.hideSoftInput(this);
    }

    public String getAnalyticsName() {
        return this.getClass().getName();
    }

}
