/*
 * Base screen lifecycle: onCreate inflates the layout from getLayoutResId, then runs the subclass
 * hooks initData, getViews and initActivity in that order, and a weakly held handler forwards
 * messages to handleMsg. onPause and onDestroy close the soft keyboard, onPause reports the page
 * end to the analytics agent, and onDestroy clears pending handler messages so none are handled
 * after destruction.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalrarex.common.utils.AndroidPlatformUtil;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Fifteen seconds, in milliseconds.
     */
    protected static final int ASYNC_TIMEOUT = 15 * 1000;
    protected Activity context;
    protected final InnerHandler mHandler = new InnerHandler(this);
    public Bundle mParamBundle;
    protected FragmentManager _fragmentManager;

    /**
     * 统一设置布局文件对应的ID名
     */
    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved-state bundle, which is null on a first creation.
        mParamBundle = savedInstanceState;
        context = this;
        _fragmentManager = getSupportFragmentManager();
        int layoutId = getLayoutResId();
        // A zero id skips inflation, leaving the subclass to set its own content view.
        if (layoutId != 0) {
            View contentView = View.inflate(this, layoutId, null);
            this.setContentView(contentView);
            contentView.requestFocus();
        }
        // An exception in one hook is printed to standard out and swallowed, so the later hooks in
        // this sequence do not run but the activity stays open.
        try {
            initData();
            this.getViews();
            this.initActivity();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every queued callback and message for this handler.
        mHandler.removeCallbacksAndMessages(null);
        AndroidPlatformUtil.hideSoftInput(this);
        System.gc();
    }

    @Override
    public void finish() {
        super.finish();
    }

    protected abstract void getViews();

    protected void initData() {

    }

    protected abstract void initActivity();

    protected void handleMsg(Message msg) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
        com.umeng.analytics.MobclickAgent.onPageEnd(this.getAnalyticsName());
        AndroidPlatformUtil.hideSoftInput(this);
    }

    public String getAnalyticsName() {
        return this.getClass().getName();
    }

    public void resetTime(long millis) {

    }

    /**
     * Static with a weak reference so queued messages do not keep a finished activity in memory; a
     * message that arrives after the activity is collected is dropped.
     */
    public static class InnerHandler extends Handler {
        private final WeakReference<BaseActivity> mActivity;

        public InnerHandler(BaseActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }
}
