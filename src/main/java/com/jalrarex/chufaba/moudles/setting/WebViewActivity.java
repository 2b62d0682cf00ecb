/*
 * Shows a URL in the WebView supplied by BaseWebViewActivity, with an optional share button in the
 * toolbar, a bottom back/forward/open-in-browser bar and a load progress bar. The static start
 * helpers put the title, URL, icon, description and layout flags into the Intent. onCreate reads
 * them, preferring saved instance state on recreation, adds the share button if asked, and
 * finishes at once when the URL is blank. Otherwise initViews wires the controls and loadData
 * passes the URL to setWebViewData. The base class reports progress through progressChanged. Back
 * navigation opens HomeActivity instead of closing when this screen is the task root.
 */
package com.jalrarex.chufaba.moudles.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.MiniProgramShareActivity;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;
import com.jalrarex.chufaba.moudles.custom.utils.ShareUtils;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.utils.AndroidPlatformUtil;

public class WebViewActivity extends BaseWebViewActivity {
    /**
     * The first four keys are also used as the saved-state bundle keys in onSaveInstanceState.
     * "needShare", "shareByMiniProgram" and "showNavigationBar" are plain literal keys read in
     * onCreate.
     */
    public static final String EXTRA_TITLE = WebViewActivity.class.getName() + "_title";
    public static final String EXTRA_URL = WebViewActivity.class.getName() + "_url";
    public static final String EXTRA_DESC = WebViewActivity.class.getName() + "_desc";
    public static final String EXTRA_ICON_URL = WebViewActivity.class.getName() + "_iconUrl";
    public static final String EXTRA_NO_DARK_BAR = WebViewActivity.class.getSimpleName() + "_no_dark_bar";
    public static final String EXTRA_NO_NAVIGATION = WebViewActivity.class.getSimpleName() + "_no_navigation";
    public static final String EXTRA_IS_BOOKING = WebViewActivity.class.getSimpleName() + "_is_booking";

    private String title;
    private String desc;
    private String url;
    private String iconUrl;
    private ProgressBar progressBar;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView openInBrowserButton;
    private Handler handler = null;

    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Whichever of the three buttons is pressed, the icons are then recomputed from
            // canGoBack and canGoForward.
            switch (v.getId()) {
                case R.id.web_view_activity_back:
                    if (mWebView.canGoBack())
                        mWebView.goBack();
                    break;
                case R.id.web_view_activity_forward:
                    if (mWebView.canGoForward())
                        mWebView.goForward();
                    break;
                case R.id.web_view_activity_open_with_other_browser:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Uses the url field, which holds the URL this screen was opened with, not any
                    // page later reached inside the WebView.
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(Intent.createChooser(intent, "\u4f7f\u7528\u5176\u5b83\u6d4f\u89c8\u5668"));
                    break;
            }
            updateNavigationButtons();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start, startWithShare and startWithShareAndDesc set this flag to true.
        // startFreeCustomize leaves it false, so that screen uses the two-argument setContentView
        // overload.
        boolean showNavigationBar = getIntent().getBooleanExtra("showNavigationBar", false);
        if (showNavigationBar) {
            setContentView(R.layout.webview_activity);
        } else {
            setContentView(R.layout.webview_activity, true);
        }
        title = getIntent().getStringExtra(EXTRA_TITLE);
        desc = getIntent().getStringExtra(EXTRA_DESC);
        url = getIntent().getStringExtra(EXTRA_URL);
        iconUrl = getIntent().getStringExtra(EXTRA_ICON_URL);
        // On recreation, the saved values replace the Intent extras. They were written under the
        // same keys in onSaveInstanceState.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(EXTRA_TITLE);
            desc = savedInstanceState.getString(EXTRA_DESC);
            url = savedInstanceState.getString(EXTRA_URL);
            iconUrl = savedInstanceState.getString(EXTRA_ICON_URL);
        }

        boolean needShare = getIntent().getBooleanExtra("needShare", false);
        if (needShare) {
            ImageView mImageShare = new ImageView(this);
            mImageShare.setImageResource(R.drawable.journal_icon_share);
            // As wide as the icon and as tall as the toolbar.
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            int padding18 = AndroidPlatformUtil.dpToPx(18);
            mImageShare.setPadding(padding18, 0, padding18, 0);
            mToolbar.addView(mImageShare, params);
            // Captured as final for the listener. startWithShare sets it true and shares through
            // MiniProgramShareActivity. startWithShareAndDesc leaves it false and shares through
            // ShareUtils together with the description.
            final boolean shareByMiniProgram = getIntent().getBooleanExtra("shareByMiniProgram", false);
            mImageShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareByMiniProgram) {
                        // The url, title and iconUrl fields are read at click time, not when the
                        // listener is created.
                        MiniProgramShareActivity.Companion.enter(WebViewActivity.this, url, title, iconUrl);
                    } else {
                        ShareUtils.onShare(WebViewActivity.this, title, desc, url, iconUrl);
                    }
                }
            });
        }

        if (!StringUtils2.isBlank(title)) {
            setTitle(title);
        }
        // A blank URL ends the screen and returns before initViews and loadData, so nothing is
        // loaded.
        if (StringUtils2.isBlank(url)) {
            finish();
            return;
        }
        initViews();
        loadData();
    }

    private void initViews() {
        mWebView = (WebView) findViewById(R.id.common_webview);
        progressBar = (ProgressBar) findViewById(R.id.web_view_activity_progressbar);
        progressBar.setProgress(0);
        backButton = (ImageView) findViewById(R.id.web_view_activity_back);
        forwardButton = (ImageView) findViewById(R.id.web_view_activity_forward);
        openInBrowserButton = (ImageView) findViewById(R.id.web_view_activity_open_with_other_browser);
        backButton.setOnClickListener(toolbarClickListener);
        forwardButton.setOnClickListener(toolbarClickListener);
        openInBrowserButton.setOnClickListener(toolbarClickListener);
        // Hiding the bottom bar also removes the WebView's bottom margin. The cast requires the
        // WebView's layout params to be FrameLayout params.
        boolean noNavigation = getIntent().getBooleanExtra(EXTRA_NO_NAVIGATION, false);
        if (noNavigation) {
            findViewById(R.id.web_view_activity_bottom_layout).setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
            params.bottomMargin = 0;
            mWebView.setLayoutParams(params);
        }
    }

    private void loadData() {
        setWebViewData(url);
    }

    /**
     * Opens with the navigation bar shown, the bottom bar hidden and no share button.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra("showNavigationBar", true);
        intent.putExtra(EXTRA_NO_NAVIGATION, true);
        context.startActivity(intent);
    }

    /**
     * The URL comes from preferences. If the stored value is blank, onCreate finishes the screen
     * straight away.
     */
    public static void startFreeCustomize(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, context.getString(R.string.free_customize_title));
        intent.putExtra(EXTRA_URL, PreferencesUtils.getString("key_free_customize_detail_url"));
        context.startActivity(intent);
    }

    /**
     * Share is enabled and routed through the mini program path. No description is passed, so desc
     * stays null.
     */
    public static void startWithShare(Context context, String title, String url, String iconUrl) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_ICON_URL, iconUrl);
        intent.putExtra("needShare", true);
        intent.putExtra("shareByMiniProgram", true);
        intent.putExtra("showNavigationBar", true);
        intent.putExtra(EXTRA_NO_NAVIGATION, true);
        context.startActivity(intent);
    }

    /**
     * Share is enabled without the mini program flag, so the button uses ShareUtils with this
     * description.
     */
    public static void startWithShareAndDesc(Context context, String title, String desc, String url, String iconUrl) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DESC, desc);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_ICON_URL, iconUrl);
        intent.putExtra("needShare", true);
        intent.putExtra("showNavigationBar", true);
        intent.putExtra(EXTRA_NO_NAVIGATION, true);
        context.startActivity(intent);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        loadData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fields are written before super so they are in the bundle that onCreate reads back.
        outState.putString(EXTRA_TITLE, title);
        outState.putString(EXTRA_DESC, desc);
        outState.putString(EXTRA_URL, url);
        outState.putString(EXTRA_ICON_URL, iconUrl);
        super.onSaveInstanceState(outState);
    }

    private void updateNavigationButtons() {
        if (mWebView.canGoBack()) {
            backButton.setImageResource(R.drawable.web_view_back_green);
        } else {
            backButton.setImageResource(R.drawable.web_view_back_gray);
        }
        if (mWebView.canGoForward()) {
            forwardButton.setImageResource(R.drawable.web_view_forward_green);
        } else {
            forwardButton.setImageResource(R.drawable.web_view_forward_gray);
        }
    }

    @Override
    public void progressChanged(WebView view, int newProgress) {
        // Progress 100 hides the bar. Any other value shows it at that level, for example 40 shows
        // the bar 40 percent filled.
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow runs the same back logic. The call then still falls through to
            // super.onOptionsItemSelected.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When no other activity of the task sits below this one, plain back would leave the task.
        // Instead HomeActivity is started and this screen is finished.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
