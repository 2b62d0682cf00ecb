/*
 * Shows a loading overlay while data loads, then swaps in either the subclass content or a result
 * panel, driven by status codes posted to a handler. onCreateView inflates the frame with the
 * loading layout and a stub for the result panel, then calls loadData. The subclass reports the
 * outcome through notifyLoadFinish, and handleMsg hides the overlay, records MSG_CODE and
 * dispatches on the code. The subclass layout is inflated into the frame on the first
 * MSG_LOAD_FINISH only, followed by getViews and then initFragment. The retry taps show the
 * overlay again and call loadData.
 */
package com.jalrarex.chufaba.moudles.custom.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.utils.CommonAnimationUtils;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.utils.AndroidPlatformUtil;

public abstract class BaseProgressFragment extends Fragment {

    /**
     * Negative status codes posted to the handler; handleMsg gives load, refresh, load-more,
     * no-more and book-empty their own actions and sends every other code to showEmptyLayout.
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
    protected static final int MSG_BOOK_EMPTY = -10;
    protected static final int DESIGNER_RF = 1;
    protected static final int MY_BOOKING = 2;
    /**
     * Last status code handled, written by handleMsg before it dispatches.
     */
    protected int MSG_CODE = 0;


    private View loadingLayout;
    private TextView tipsText;
    private Button reloadButton;
    private View emptyLayout;
    protected ProgressBar progressBar;
    private String emptyTips;
    private boolean canRefresh;
    protected Activity mContext;
    protected View mContentView;
    protected int mScrWidth;
    private ViewStub resultStub;


    protected abstract int getLayoutResId();

    protected abstract void getViews();

    protected abstract void initFragment();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * notifyLoadFinish can be called from another thread while the view work still runs on that
     * looper.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }
    };


    public void hideProgress() {
        // progressBar is only set in onCreateView, so this must be called after it.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Nullable
    private FrameLayout containerLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        containerLayout = (FrameLayout) inflater.inflate(R.layout.fragment_progress_layout,
                null);
        loadingLayout = (View) containerLayout.findViewById(R.id.loading_layout);
        progressBar = (ProgressBar) containerLayout.findViewById(R.id.progressBar);
        resultStub = (ViewStub) containerLayout.findViewById(R.id.result_stub);
        // loadData and the screen width are skipped when the fragment is not attached; loadData
        // runs before any content exists, so its results must arrive through notifyLoadFinish.
        if (mContext != null) {
            loadData();
            mScrWidth = AndroidPlatformUtil.getDeviceScreenWidth(mContext);
        }
        return containerLayout;
    }

    protected void loadData() {

    }

    protected void setCommonAdapter() {

    }

    protected void notifyLoadFinish(int code) {
        mHandler.sendEmptyMessage(code);
    }

    /**
     * Carries arg and obj in the message, though handleMsg reads only the code.
     */
    protected void notifyLoadFinish(int code, int arg, Object obj) {
        Message message = new Message();
        message.what = code;
        message.arg1 = arg;
        message.obj = obj;
        mHandler.sendMessage(message);
    }

    /**
     * Set on the first MSG_LOAD_FINISH so the subclass layout is inflated and getViews is called
     * only once.
     */
    private boolean isInflated;

    protected void setEmptyText(String tips) {
        emptyTips = tips;
    }

    public void setRefreshable(boolean is) {
        canRefresh = is;
    }

    private void handleMsg(Message msg) {
        // Messages arriving before onAttach are dropped.
        if (mContext != null) {
            final Animation animationIn = CommonAnimationUtils.getFadeInAnimation(400);
            final Animation animationOut = CommonAnimationUtils.getFadeOutAnimation(400);
            loadingLayout.setAnimation(animationOut);
            loadingLayout.setVisibility(View.GONE);
            MSG_CODE = msg.what;
            switch (msg.what) {
                case MSG_LOAD_FINISH:
                    // A subclass without a layout fails here on its first load.
                    if (getLayoutResId() == 0) throw new IllegalArgumentException("you don't inflate layout");
                    containerLayout.setAnimation(animationIn);
                    if (mContext != null && !isInflated) {
                        isInflated = true;
                        // Because a root is passed, inflate attaches the layout and returns
                        // containerLayout itself, so mContentView is the whole frame and lookups
                        // in getViews search the overlay too.
                        mContentView = LayoutInflater.from(mContext).inflate(getLayoutResId(), containerLayout);
                        getViews();
                    } else {
                        // On later loads the content is taken to be the frame's third child, which
                        // showEmptyLayout hides, and it is shown again here.
                        if (containerLayout.getChildCount() > 2) {
                            containerLayout.getChildAt(2).setVisibility(View.VISIBLE);
                        }
                    }
                    initFragment();
                    break;
                case MSG_REFRESH_FINISH:
                    // Refresh reruns setup on the existing content without inflating it, so it
                    // needs a prior MSG_LOAD_FINISH.
                    initFragment();
                    break;
                case MSG_LOAD_MORE:
                    setCommonAdapter();
                    break;
                case MSG_NO_MORE:
                    ToastUtils.showMessage("没有更多数据啦");
                    break;
                case MSG_BOOK_EMPTY:
                    // Starts a new load; the overlay stays hidden while it runs.
                    loadData();
                    break;
                default:
                    showEmptyLayout(msg.what, animationIn, animationOut);
                    break;
            }
        }
    }

    private void showEmptyLayout(int type, final Animation animationIn, final Animation animationOut) {
        if (emptyLayout == null) {
            // The result panel is inflated from the stub on first use and its text and button are
            // cached; later calls just show it again.
            emptyLayout = resultStub.inflate();
            emptyLayout.setAnimation(animationIn);
            tipsText = (TextView) emptyLayout.findViewById(R.id.tips_text);
            reloadButton = (Button) emptyLayout.findViewById(R.id.reload_button);
        } else {
            emptyLayout.setAnimation(animationIn);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Hides the subclass content so only the panel is visible.
        if (containerLayout.getChildCount() > 2) {
            containerLayout.getChildAt(2).setVisibility(View.GONE);
        }
        if (type == MSG_LOAD_EMPTY) {
            reloadButton.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(emptyTips)) {
                tipsText.setText(emptyTips);
            } else {
                tipsText.setText("暂无数据");
            }
            // The tip becomes a retry target only when setRefreshable(true) was called before this
            // panel is shown.
            if (canRefresh) {
                tipsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        emptyLayout.setAnimation(animationOut);
                        loadingLayout.setAnimation(animationIn);
                        emptyLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadData();
                    }
                });
            }
        } else if (type == MSG_LOAD_FAILURE) {
            tipsText.setText("网络异常，轻击屏幕重新加载");
            reloadButton.setVisibility(View.VISIBLE);
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyLayout.setAnimation(animationOut);
                    loadingLayout.setAnimation(animationIn);
                    emptyLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadData();
                }
            });
        }
        else if(type == MSG_LOAD_NO_LOGIN){
            tipsText.setText("你还未登陆，请先登录");
            reloadButton.setText("登录");
        }
    }

    /**
     * Shows the overlay again and reloads; emptyLayout must already exist, meaning a result panel
     * was shown before.
     */
    protected void onRefresh(View footerView){
        final Animation animationIn = CommonAnimationUtils.getFadeInAnimation(500);
        final Animation animationOut = CommonAnimationUtils.getFadeOutAnimation(500);
        footerView.setAnimation(animationOut);
        loadingLayout.setAnimation(animationIn);
        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadData();
    }

}
