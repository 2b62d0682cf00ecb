/*
 * Shows the user's orders in three swipeable tabs and refreshes them each time the screen resumes.
 * loadOrders sends the request. onSuccess stores the MyOrders reply, and setupFragments rebuilds
 * all three OrderFragments and a new pager adapter from it. onFail shows a toast and a retry
 * button that reloads when tapped. Before the orders are sorted into tabs, status-0 orders at
 * least 30 minutes old are marked as status 2, and a toolbar button opens the custom-order web
 * page.
 */
package com.jalrarex.chufaba.moudles.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.myOrders.MyOrders;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.order.fragment.OrderFragment;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.wiget.SlidingTabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MyOrdersActivity extends BaseActivity {
    /**
     * Titles are read by pager position, so their order must match the order in which
     * setupFragments adds fragments: all orders, status 3, then statuses 1 and 2.
     */
    private static final String[] TAB_TITLES = new String[]{"全部", "已完成", "已取消"};
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private List<Fragment> fragments;
    private FragmentStatePagerAdapter pagerAdapter;
    private MyOrders myOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_product);
        initView();
    }

    @Override
    protected void onResume() {
        // Loading here refreshes the list whenever the user returns to this screen, not only on
        // first launch.
        super.onResume();
        loadOrders(0);
    }

    private void setupFragments() {
        // The old adapter is told the list is empty before the fragments are rebuilt; a new
        // adapter replaces it at the end.
        fragments.clear();
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        onDismissProgressBar();
        OrderFragment orderFragment = new OrderFragment();
        Bundle bundle = new Bundle();
        // The first tab gets every order, unfiltered.
        bundle.putParcelableArrayList("MyOrdersActivityorder", myOrders.getOrders());
        orderFragment.setArguments(bundle);
        fragments.add(orderFragment);

        ArrayList<Order> success = new ArrayList<>();
        ArrayList<Order> waitingOrders = new ArrayList<>();
        for (Order order : myOrders.getOrders()) {

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getDefault());
                Date beginDate = sdf.parse(order.getCreatedAt());
                // An order still at status 0 is set to status 2 once at least 30 minutes have
                // passed since createdAt. E.g. one created 40 minutes ago gives 2,400,000 ms ≥
                // 1,800,000 ms and moves to the third tab; one created 10 minutes ago stays at 0
                // and appears only under all.
                if (order.getStatus() == 0) {
                    if (System.currentTimeMillis() - beginDate.getTime() >= 30 * 60 * 1000) {
                        order.setStatus(2);
                    }
                }

            } catch (ParseException e) {
                // On a parse failure the status stays as it was, and the order is still sorted
                // below.
                e.printStackTrace();
            }


            // Status 3 goes to the second tab and statuses 1 and 2 go to the third; any other
            // status appears only in the first tab.
            if (order.getStatus() == 3) {
                success.add(order);
            } else if (order.getStatus() == 1 || order.getStatus() == 2) {
                waitingOrders.add(order);
            }
        }
        orderFragment = new OrderFragment();
        bundle = new Bundle();
        bundle.putParcelableArrayList("MyOrdersActivityorder", success);
        bundle.putInt("status", 3);
        orderFragment.setArguments(bundle);
        fragments.add(orderFragment);

        orderFragment = new OrderFragment();
        bundle = new Bundle();
        bundle.putParcelableArrayList("MyOrdersActivityorder", waitingOrders);
        bundle.putInt("status", 1);
        orderFragment.setArguments(bundle);
        fragments.add(orderFragment);

        // getItem returns the prebuilt fragments instead of creating new ones, and the page count
        // follows the fragments list.
        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public android.support.v4.app.Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        };

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry hides its button and reloads from the start; onFail shows the button again if
            // the request fails once more.
            case R.id.retry_btn:
                findViewById(R.id.retry_btn).setVisibility(View.GONE);
                loadOrders(0);
                break;
        }
    }

    private void initView() {
        setTitle("我的订单");

        fragments = new ArrayList<>();
        viewPager = (ViewPager) getViewById(R.id.mview_pager);

        tabLayout = (SlidingTabLayout) getViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        tabLayout.setDistributeEvenly(true);

        Toolbar.LayoutParams layoutParams =
                new Toolbar.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        // The custom-order button opens a web view with its navigation hidden.
        View customLayout = getLayoutInflater().inflate(R.layout.znm_custom_order, null);
        customLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toCustom = new Intent(MyOrdersActivity.this, WebViewActivity.class);
                toCustom.putExtra(WebViewActivity.EXTRA_URL, "https://m.customtrip.example/order/#/order");
                toCustom.putExtra(WebViewActivity.EXTRA_TITLE, "定制订单");
                toCustom.putExtra(WebViewActivity.EXTRA_NO_NAVIGATION, true);
                startActivity(toCustom);
            }
        });
        getSupportActionBar().setCustomView(customLayout, layoutParams);
    }

    /**
     * A positive since is added as the id query parameter; 0 or less fetches the first page of
     * ten. Both calls here pass 0.
     */
    private void loadOrders(int since) {
        onShowProgressBar();
        String url = "";
        if (since > 0) {
            url = "https://api.tripplan.example/v2/orders?limit=10&id=" + since;
        } else {
            url = "https://api.tripplan.example/v2/orders?limit=10";
        }
        HttpTask task = HttpTask.obtain(0x010000, "httpGet", MyOrders.class, taskListener, url);
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        onDismissProgressBar();
        ToastUtils.showMessage("网络似乎出了点小问题，请点击屏幕重新加载界面！");
        findViewById(R.id.retry_btn).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(BaseTask task, Object object) {
        super.onSuccess(task, object);
        onDismissProgressBar();
        findViewById(R.id.retry_btn).setVisibility(View.GONE);
        // Only a MyOrders reply rebuilds the tabs; any other result just hides the progress bar
        // and the retry button.
        if (object != null && object instanceof MyOrders) {
            myOrders = (MyOrders) object;
            setupFragments();
        }
    }
}
