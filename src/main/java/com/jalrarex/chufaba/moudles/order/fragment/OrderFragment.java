/*
 * Shows the user's orders as a paged list with pull-to-refresh and load-more. Rows passed in the
 * fragment arguments are shown first, and the first page is fetched only when none are passed.
 * Each fetch builds a URL from a cursor and the status filter, then queues an HttpTask on the
 * application. Results come back through onSuccess and onFail, which stop both spinners. A refresh
 * result replaces the rows and a load-more result is appended.
 */
package com.jalrarex.chufaba.moudles.order.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.FeedFragmentSwipeRefreshLayout;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.model.myOrders.MyOrders;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.order.adapter.OrdersAdapter;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.ListUtils;

import java.util.List;

public class OrderFragment extends BaseFragment {

    private BaseRecyclerView recyclerView;
    private FeedFragmentSwipeRefreshLayout refreshLayout;
    private List<Order> orders;
    private OrdersAdapter adapter;
    /**
     * Chooses the filter in loadOrders: 1 and 2 both send status=1, 3 sends status=3, and any
     * other value sends no status filter.
     */
    private int status = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This may be null, and the adapter is given it as is; the null case falls through to the
        // first-page fetch at the end of this method.
        orders = getArguments().getParcelableArrayList("MyOrdersActivityorder");
        status = getArguments().getInt("status", 0);
        {
            recyclerView = (BaseRecyclerView) getViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new OrdersAdapter(getActivity(), orders);
            recyclerView.setAdapter(adapter);
        }
        {
            refreshLayout = (FeedFragmentSwipeRefreshLayout) getViewById(R.id.swipe_refresh_layout);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout.setRefreshing(true);
                    loadOrders(0);
                }
            });

        }
        {
            recyclerView.setLoadMoreEnabled(true);
            recyclerView.setLoadMoreCallback(new BaseRecyclerView.LoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The cursor comes from the last row, so load-more does nothing while the list
                    // is empty.
                    if (!ListUtils.isEmpty(adapter.getData())) {
                        recyclerView.setLoadingMore(true);
                        // The item id of the last row is cast to int and sent as the cursor; with
                        // 10 rows this reads position 9.
                        loadOrders((int)adapter.getItemId(adapter.getData().size() - 1));
                    }
                }
            });
        }
        // Fetch the first page only when the arguments supplied no rows.
        if (orders == null || orders.size() == 0) {
            loadOrders(0);
        }
    }

    /**
     * A last_id of 0 or less requests the first page without an id parameter. For example, last_id
     * 57 with status 2 gives "...?limit=10&id=57&status=1".
     */
    private void loadOrders(int last_id) {
        String url = "https://api.orders-app.example/v2/orders?limit=10";
        if (last_id > 0) {
            url += "&id=" + last_id;
        }
        switch (status) {
            case 1:
            case 2:
                url += "&status=1";
                break;
            case 3:
                url += "&status=3";
                break;
        }
        // The task is set to parse the response as MyOrders and report to the inherited
        // taskListener, and it is then queued on the application instance.
        HttpTask httpTask = HttpTask.obtain(1024, "httpGet", MyOrders.class, taskListener, url);
        ChufabaApplication.app.addTask(httpTask);

    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        // Both indicators are cleared because the failed request could have been a refresh or a
        // load-more.
        recyclerView.setLoadingMore(false);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onSuccess(BaseTask task, Object info) {
        super.onSuccess(task, info);
        // The refresh state is read before it is cleared, since it is the only record that this
        // result answers a pull-to-refresh.
        boolean refreshed = refreshLayout.isRefreshing();
        recyclerView.setLoadingMore(false);
        refreshLayout.setRefreshing(false);
        if (info instanceof MyOrders) {
            MyOrders myOrders = (MyOrders) info;
            // A pull-to-refresh result replaces the existing rows.
            if (refreshed && !ListUtils.isEmpty(adapter.getData())) {
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
            }
            // A non-empty page is appended to the adapter. An empty or null page adds nothing.
            if (myOrders.getOrders() != null && myOrders.getOrders().size() > 0) {
                adapter.addData(myOrders.getOrders());
            }
        }
    }
}
