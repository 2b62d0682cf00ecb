/*
 * Shows the URL from the "url" extra in a web view, setting the title from the "title" extra when
 * one is given. When the "breakHome" extra is true, both the back key and the toolbar home button
 * open HomeActivity and finish this screen instead of the usual back navigation.
 */
package com.jalrarex.chufaba.moudles.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;

public class RecommendWebActivity extends BaseWebViewActivity {

    private boolean breakHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.protocol_ac);

        String url = this.getIntent().getStringExtra("url");

        mWebView = (WebView) getViewById(R.id.common_webview);

        setWebViewData(url);
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }
        breakHome = getIntent().getBooleanExtra("breakHome", false);
        // The web view's bottom margin is set to zero so it reaches the bottom of the layout.
        FrameLayout.LayoutParams layParam = (FrameLayout.LayoutParams) mWebView
                .getLayoutParams();
        layParam.bottomMargin = 0;
        mWebView.setLayoutParams(layParam);

    }

    /**
     * Loading progress is ignored, and no progress bar is updated on this screen.
     */
    @Override
    public void progressChanged(WebView view, int progress) {
    }

    /**
     * 重点：处理跨操作
     */
    @Override
    public void onBackPressed() {
        if (breakHome) { // 假如要求，直接返回到首页
            startActivity(new Intent(this, HomeActivity.class));
            finish(); // 并且结束当前不必要的页面
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 重点：处理跨操作
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With breakHome set, every item is reported as handled, including items other than home,
        // which then do nothing.
        boolean flag = true;

        if (breakHome) { // 假如要求，直接返回到首页
            switch (item.getItemId()) {
                case android.R.id.home:
                    startActivity(new Intent(this, HomeActivity.class));
                    finish(); // 并且结束当前不必要的页面
                    break;
                default:
                    break;
            }
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }
}
