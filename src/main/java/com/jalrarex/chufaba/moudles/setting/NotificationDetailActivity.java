/*
 * Shows a notification's web page in the shared web-view layout and lets the user share it. The
 * URL, id and title come from the launching intent, or from saved state if there is any. onCreate
 * loads the page and separately asks ChufabaApi for event metadata about the same URL.
 * progressChanged drives the progress bar. The share menu item fills a reusable RepostDialog, and
 * the share results come back through shareCallback, which posts toast text to a main-looper
 * Handler and dismisses the dialog.
 */
package com.jalrarex.chufaba.moudles.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.HashMap;

public class NotificationDetailActivity extends BaseWebViewActivity {
    private String notificationUrl;
    private int notificationId;
    private String notificationTitle;

    private ProgressBar progressBar;

    private RepostDialog repostDialog;

    private EventVO event;

    /**
     * Receives the results of the share started in showShareDialog. Outcomes that need a toast go
     * through messageHandler, so the toast runs on the main thread whichever thread calls back.
     */
    private PlatformActionListener shareCallback = new PlatformActionListener() {

        public void onError(Platform platform, int action, Throwable t) {
            LogUtils.error("", "onKeyShare onError: " + platform + ",  " + action + ",  " + t);
            // The handler reads only msg.obj. The what value 1 is never checked.
            messageHandler.obtainMessage(1, "分享失败").sendToTarget();

            if (repostDialog != null) {
                repostDialog.dismiss();
            }
        }

        public void onComplete(Platform platform, int action,
                               HashMap<String, Object> res) {
            messageHandler.obtainMessage(1, "已分享").sendToTarget();

            if (repostDialog != null) {
                repostDialog.dismiss();
            }
        }

        // A cancelled share only closes the dialog and shows no toast.
        public void onCancel(Platform platform, int action) {
            if (repostDialog != null) {
                repostDialog.dismiss();
            }
        }
    };

    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages without an obj are ignored, so a message with no text shows nothing.
            if (msg.obj != null) {
                ToastUtils.showMessage(msg.obj.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        setTitle(getString(R.string.notification_detail));

        setDarkActionBar();


        // Intent extras give the first values. When the activity is recreated, the saved bundle
        // overrides all three. A missing id becomes -1 in both paths.
        notificationUrl = getIntent().getStringExtra("notification_url");
        notificationId = getIntent().getIntExtra("notification_id", -1);
        notificationTitle = getIntent().getStringExtra("notification_title");
        if (savedInstanceState != null) {
            notificationUrl = savedInstanceState.getString("notification_url");
            notificationId = savedInstanceState.getInt("notification_id", -1);
            notificationTitle = savedInstanceState.getString("notification_title");
        }

        setTitle(R.string.notification_detail);
        initViews();
        loadUrlData();
        fetchEventDetail();
    }

    private void initViews() {
        mWebView = (WebView) findViewById(R.id.common_webview);
        progressBar = (ProgressBar) findViewById(R.id.web_view_activity_progressbar);
        // The bottom bar of the shared layout is hidden and the web view's bottom margin is set to
        // 0, so the page fills that space. The cast requires the web view's layout params to be
        // FrameLayout params.
        progressBar.setProgress(0);
        findViewById(R.id.web_view_activity_bottom_layout).setVisibility(View.GONE);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
        layoutParams.bottomMargin = 0;
        mWebView.setLayoutParams(layoutParams);
    }

    private void loadUrlData() {
        // String.valueOf turns a null URL into the text "null" rather than passing null to
        // setWebViewData.
        setWebViewData(String.valueOf(notificationUrl));
    }

    /**
     * 拉取该通知引用的event的详情
     */
    private void fetchEventDetail() {
        // With a blank URL or no network the request is skipped, and the event field stays null.
        if (StringUtils2.isBlank(notificationUrl)) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected()) {
            return;
        }
        ChufabaApi.getEventMeta(this, notificationUrl, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                // The cast relies on getEventMeta delivering an EventVO for this call.
                EventVO event = (EventVO) response;
                handleEvent(statusCode, event);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                hideLoadingBar();
            }

            // Both success and failure hide the loading bar. Only success stores the event on the
            // activity.
            public void handleEvent(int statusCode, EventVO event) {
                hideLoadingBar();
                NotificationDetailActivity.this.event = event;
            }

        });
    }


    @Override
    public void refreshData() {
        // After the base refresh, the same notification URL is loaded again.
        super.refreshData();
        loadUrlData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share item is consumed here. Every other item, such as home navigation, goes to the
        // base class.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.notification_detail_share:
                showShareDialog();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    private void showShareDialog() {
        // The dialog is built once and reused. Each call resets its callback, text and URLs, so a
        // second share still uses the current notification.
        if (repostDialog == null) {
            repostDialog = new RepostDialog(this);
        }
        String textToShare = notificationTitle;
        String image = getString(R.string.share_logo_url);

        repostDialog.setCallback(shareCallback);
        repostDialog.setTitle("#出发吧-旅行计划#");
        repostDialog.setText(textToShare);
        repostDialog.setTitleUrl(notificationUrl);
        repostDialog.setSiteUrl(getString(R.string.chufaba_url));
        repostDialog.setImageUrl(image);
        repostDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same three keys that onCreate reads back.
        outState.putInt("notification_id", notificationId);
        outState.putString("notification_url", notificationUrl);
        outState.putString("notification_title", notificationTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void progressChanged(WebView view, int progress) {
        // Progress runs from 0 to 100. At 100 the bar is hidden, and any lower value shows it at
        // that level, for example 40 shows a bar 40% full.
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }
    }
}
