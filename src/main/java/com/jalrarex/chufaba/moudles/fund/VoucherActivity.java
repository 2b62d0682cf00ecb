/*
 * Shows the user's vouchers in one of two modes. When launched with `EXTRA_QUAN`, it is a picker:
 * the list comes from the intent, vouchers above the passed spending limit or with an invalid
 * category get status 3, paging is off, and tapping a status-0 voucher returns its index.
 * Otherwise it browses: pages come from the server using the current list size as offset,
 * `onSuccess` appends them, and load-more stays on while pages arrive full. A banner header opens
 * the invite screen, and a menu item opens the exchange screen; an OK result from a child screen
 * fetches again.
 */
package com.jalrarex.chufaba.moudles.fund;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.model.Voucher.Quan;
import com.jalrarex.chufaba.model.Voucher.Voucher;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class VoucherActivity extends BaseActivity implements SlideUpListDialog.OnItemClickListener {

    /**
     * Extra keys are prefixed with the class's simple name; callers must use these constants to
     * enter picking mode and to read the chosen index.
     */
    public static final String EXTRA_QUAN = VoucherActivity.class.getSimpleName() + "_voucher_quan";
    public static final String EXTRA_QUAN_LIMIT = VoucherActivity.class.getSimpleName() + "_voucher_quan_limit";
    public static final String EXTRA_QUAN_RESULT = VoucherActivity.class.getSimpleName() + "_voucher_quan_result";

    private TextView messageView;
    private BaseRecyclerView recyclerView;
    private VoucherAdapter adapter;

    /**
     * Set only in picking mode, from `EXTRA_QUAN_LIMIT`; `markUnusableQuans` compares each
     * voucher's minimum spend with it.
     */
    private double limit = 0;

    /**
     * The same list instance is handed to `VoucherAdapter`, so appending here and calling
     * `notifyDataSetChanged` updates the screen, and its size is the paging offset.
     */
    private List<Quan> quans = new ArrayList<>();

    /**
     * Sets the loading-more flag before requesting the next page; `onSuccess` clears it again.
     */
    BaseRecyclerView.LoadMoreListener loadMoreCallback = new BaseRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            recyclerView.setLoadingMore(true);
            fetchVouchers();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        setTitle("我的代金券");
        messageView = (TextView) findViewById(R.id.voucher_message);
        recyclerView = (BaseRecyclerView) findViewById(R.id.vouncher_recycler);
        //设置layout管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        recyclerView.setLoadMoreCallback(loadMoreCallback);

        adapter = new VoucherAdapter(this, quans);
        adapter.setClickListener(this);
        //设置适配器
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setAdapter(adapter);

        ImageView bannerView = new ImageView(this);
        bannerView.setImageResource(R.drawable.ticket_banner);
        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bannerLayoutParams.setMargins(DisplayUtil.dpToPx(16), DisplayUtil.dpToPx(16), DisplayUtil.dpToPx(16), DisplayUtil.dpToPx(16));
        // Width is the screen width minus the two 16dp margins, and height is a fifth of it; e.g.
        // a 1080px screen at 3x density gives 1080-96=984px wide and 984/5=196px high (integer
        // division).
        bannerLayoutParams.width = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16 * 2);
        bannerLayoutParams.height = bannerLayoutParams.width / 5;
        bannerView.setLayoutParams(bannerLayoutParams);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VoucherActivity.this, InviteVoucherActivity.class));
            }
        });
        recyclerView.addHeaderView(bannerView);
        // 如果是选择代金券
        if (getIntent().hasExtra(EXTRA_QUAN)) {
            // `getDouble` yields 0.0 if the limit key is absent, so any voucher with a positive
            // minimum spend would then exceed it.
            limit = getIntent().getExtras().getDouble(EXTRA_QUAN_LIMIT);
            List<Quan> lists = getIntent().getExtras().getParcelableArrayList(EXTRA_QUAN);
            if (lists != null && lists.size() > 0) {
                quans.addAll(lists);
                markUnusableQuans();
                // Clearing the callback keeps the picker from requesting server pages on top of
                // the passed list.
                recyclerView.setLoadMoreCallback(null);
                adapter.notifyDataSetChanged();
            } else {
                // A missing or empty list in picking mode shows the message view in place of the
                // list.
                recyclerView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
            }
        } else {
            showLoadingBar();
            fetchVouchers();
        }
    }

    private void fetchVouchers() {
        // The offset is the number of vouchers already held, e.g. 20 after two full pages of 10,
        // so each request continues after what is shown.
        String url = "https://api.tripplanner.example//v2/users/quan.json?offset=" + quans.size();
        // Code 100 is the value `onSuccess` switches on; the response body is parsed as `Voucher`.
        final HttpTask task = HttpTask.obtain(100, "httpGet", Voucher.class, taskListener, url);
        ChufabaApplication.app.addTask(task);
    }

    /**
     * 将超出限额或类别不符的代金券标记为不可用
     */
    private void markUnusableQuans() {
        // Setting status 3 makes `VoucherAdapter` draw the ticket grayed out and makes `onClick`
        // reject it. E.g. with limit 100, a voucher needing 150 becomes 3, while one needing 80
        // with a valid category keeps its status.
        for (int i = 0; i < quans.size(); i++) {
            if (quans.get(i).getLimit() > limit || quans.get(i).getCategoryValid() == false) {
                quans.get(i).setStatus(3);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This opens the exchange screen with request code 0. Outside picking mode, a RESULT_OK
        // from it triggers another fetch in onActivityResult.
        if (item.getItemId() == R.id.album_last_menu_id) {
            Intent intentExchange = new Intent(VoucherActivity.this, ExchangeActivity.class);
            startActivityForResult(intentExchange, 0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing before inflating keeps the menu from holding duplicate items each time it is
        // prepared.
        menu.clear();
        getMenuInflater().inflate(R.menu.share, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        // Both spinners are cleared before the response is checked, so they stop whether or not
        // anything was added.
        hideLoadingBar();
        recyclerView.setLoadingMore(false);
        Voucher quanResponse = (Voucher) result;
        switch (task.code) {
            case 100: {
                // A non-ok status or empty page adds nothing; the message appears only if the list
                // is still empty, so items from earlier pages stay visible.
                if (quanResponse.getStatus().equals("ok") && quanResponse.getData().getQuan().size() > 0) {
                    quans.addAll(quanResponse.getData().getQuan());
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    messageView.setVisibility(View.GONE);
                    // A page shorter than 10 is treated as the last one and turns paging off.
                    if (quanResponse.getData().getQuan().size() >= 10) {
                        recyclerView.setLoadMoreEnabled(true);
                    } else {
                        recyclerView.setLoadMoreEnabled(false);
                    }
                } else {
                    if (quans.size() <= 0) {
                        messageView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        hideLoadingBar();
        // A failure hides the list only when nothing has loaded yet.
        if (quans.size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(int position) {
        // The size check guards against a stale index, and taps act only in picking mode; in
        // browse mode they do nothing.
        if (quans.size() > position && getIntent().hasExtra(EXTRA_QUAN)) {
            if (quans.get(position).getStatus() == 0) {
                Intent intent = new Intent();
                // The result is an index into `quans`, which in picking mode holds the intent's
                // list in its original order, so the caller can map it back to its own list.
                intent.putExtra(EXTRA_QUAN_RESULT, position);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtils.showMessage("当前代金卷不可用");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so an OK result from any child screen starts a new
        // fetch in browse mode.
        if (resultCode == RESULT_OK && !getIntent().hasExtra(EXTRA_QUAN)) {
            showLoadingBar();
            fetchVouchers();
        }
    }
}
