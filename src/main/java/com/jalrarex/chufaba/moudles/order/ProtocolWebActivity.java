package com.jalrarex.chufaba.moudles.order;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;

public class ProtocolWebActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocol_ac);

        // The EXTRA_URL extra is loaded once the web view is bound from the new layout.
        String url = getIntent().getStringExtra(EXTRA_URL);
        mWebView = (WebView) getViewById(R.id.common_webview);

        setWebViewData(url);

    }
}
