/*
 * Shows the user's travel fund: a header with the balance and a banner image, then a paged list of
 * fund log entries. onCreate requests the first page with task code 100. Later pages come from the
 * list's load-more callback with code 110, and onSuccess branches on that code. The logs list is
 * shared with FundAdapter, so new rows appear by appending to it and notifying the adapter. A
 * scroll listener tints the toolbar once the header has scrolled under it.
 */
package com.jalrarex.chufaba.moudles.fund;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.model.FundModel.FundModel;
import com.jalrarex.chufaba.model.FundModel.Log;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class FundActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private View headView;
    private BaseRecyclerView listView;
    private BaseSimpleDraweeView headImage;
    private TextView emptyText;
    private TextView priceText;

    private FundModel fundModel;
    private FundAdapter adapter;

    private String url;
    private int scrollY = 0;

    private List<Log> logs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewNoToolbar(R.layout.activity_fund);
        initViews();
        // logs is still empty here, so the first request uses offset 0.
        loadFunds(logs.size());
    }

    private void loadFunds(int offset) {
        showLoadingBar();
        HttpTask task = HttpTask.obtain(100, "httpGet", FundModel.class, taskListener, "https://api.travel-app.example/v2/users/funds.json?offset=" + offset);
        ChufabaApplication.app.addTask(task);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.fund_toolbar);
        toolbar.setTitle("旅行基金");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        listView = (BaseRecyclerView) findViewById(R.id.fund_listview);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setHasFixedSize(true);

        headView = LayoutInflater.from(this).inflate(R.layout.view_fund_list_head, listView, false);
        emptyText = (TextView) findViewById(R.id.fund_not_info);
        priceText = (TextView) headView.findViewById(R.id.view_txt_price);
        headImage = (BaseSimpleDraweeView) headView.findViewById(R.id.view_drawee);
        headImage.setOnClickListener(this);
        listView.setLoadMoreCallback(loadMoreListener);
        // Load more starts disabled and is switched on only after a full first page arrives in
        // onSuccess.
        listView.setLoadMoreEnabled(false);
        adapter = new FundAdapter(this, logs);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
    }

    BaseRecyclerView.LoadMoreListener loadMoreListener = new BaseRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            listView.setLoadingMore(true);
            // The offset is the number of logs already held, so with 10 loaded the next request
            // asks from offset 10.
            HttpTask task = HttpTask.obtain(110, "httpGet", FundModel.class, taskListener, "https://api.travel-app.example/v2/users/funds.json?offset=" + logs.size());
            ChufabaApplication.app.addTask(task);
        }
    };

    @Override
    public void onSuccess(BaseTask task, Object entity) {
        super.onSuccess(task, entity);
        hideLoadingBar();
        // Both task codes parse to FundModel, so one cast serves the first page and later pages.
        fundModel = (FundModel) entity;
        if (!fundModel.getStatus().equals("ok")) {
            ToastUtils.showMessage("服务器异常");
            listView.setLoadingMore(false);
        } else {
            listView.setLoadingMore(false);
            // Code 100 is sent only once, from onCreate, so the header is added to the list just
            // once.
            if (task.code == 100) {
                url = fundModel.getData().getUrl();
                int logsSize = fundModel.getData().getLogs().size();
                if (logsSize <= 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                // A first page of 10 or more entries is taken to mean more may follow; fewer
                // leaves load more off.
                if (logsSize >= 10) {
                    listView.setLoadMoreEnabled(true);
                }

                //判断并设置余额和背景图
                int depositPrice = fundModel.getData().getSum().intValue();
                SpannableString spansDeposit = new SpannableString("¥" + Math.abs(depositPrice));
                spansDeposit.setSpan(new AbsoluteSizeSpan(24, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spansDeposit.setSpan(new AbsoluteSizeSpan(80, true), 1, spansDeposit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                adjustHeadSize();
                ImageUtils.displayImage(fundModel.getData().getImage(), headImage);
                priceText.setText(spansDeposit);

                listView.addHeaderView(headView);
                logs.addAll(fundModel.getData().getLogs());
                adapter.notifyDataSetChanged();
            } else {
                // Same rule as the first page: a page under 10 entries turns paging off, and a
                // full page keeps it on.
                if (fundModel.getData().getLogs().size() < 10) {
                    listView.setLoadMoreEnabled(false);
                } else {
                    listView.setLoadMoreEnabled(true);
                }
                logs.addAll(fundModel.getData().getLogs());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        hideLoadingBar();
        listView.setLoadingMore(false);
        // On failure the balance shows as ¥-- in the same two sizes, so the header never keeps an
        // empty price.
        SpannableString spansDeposit = new SpannableString("¥--");
        spansDeposit.setSpan(new AbsoluteSizeSpan(24, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spansDeposit.setSpan(new AbsoluteSizeSpan(80, true), 1, spansDeposit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        priceText.setText(spansDeposit);
    }

    /**
     * The banner spans the screen minus 32dp and keeps a 5:1 ratio. On a 1080px screen where 32dp
     * is 96px it becomes 984 by 196 (984/5 rounded down).
     */
    private void adjustHeadSize() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headImage.getLayoutParams();
        layoutParams.width = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32);
        layoutParams.height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32)) / 5;
        headImage.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        // url is set only by a successful first page, so taps before that do nothing.
        if (!StringUtils2.isBlank(url)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_URL, url);
            intent.putExtra(WebViewActivity.EXTRA_TITLE, "旅行基金");
            intent.putExtra(WebViewActivity.EXTRA_NO_DARK_BAR, true);
            startActivity(intent);
        }
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // scrollY is the running sum of dy, checked before this event's dy is added. The
            // toolbar turns green once that sum passes 220dp minus the toolbar height, and goes
            // transparent again below it.
            if (DisplayUtil.dpToPx(220) - toolbar.getHeight() > 0 && scrollY > DisplayUtil.dpToPx(220) - toolbar.getHeight())
                toolbar.setBackgroundColor(getResources().getColor(R.color.material_green));
            else
                toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
            scrollY += dy;
        }
    };
}
