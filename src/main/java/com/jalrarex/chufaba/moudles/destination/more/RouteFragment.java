/*
 * Shows a paged, pull-to-refresh list of route items for one destination, working the same way as
 * the place list but against the routes endpoint. onCreateView reads the destination id, backs a
 * DiscoveryAdapter with items and requests offset 0. The load-more listener requests the next
 * offset, and onSuccess parses each reply into items. The isRefresh flag chooses between a full
 * redraw and a ranged insert.
 */
package com.jalrarex.chufaba.moudles.destination.more;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.common.adapter.discovery.DiscoveryAdapter;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;

    private BaseRecyclerView recyclerView;

    private int destinationId;

    private SwipeRefreshLayout refreshLayout;

    private DiscoveryAdapter adapter;

    /**
     * True for the first load and for swipe refresh, which redraw everything; false while paging,
     * which inserts only the new rows.
     */
    private boolean isRefresh = true;

    /**
     * The adapter holds this list by reference, so it is cleared and appended in place, never
     * reassigned.
     */
    private List<IFindItemVO> items = new ArrayList<>();

    BaseRecyclerView.LoadMoreListener loadMoreListener = new BaseRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            isRefresh = false;
            recyclerView.setLoadingMore(true);
            // With 20 routes shown, the next page is requested at offset 20.
            loadRoutes(items.size());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_route, container, false);
        destinationId = getArguments().getInt(DestinationMoreActivity.EXTRA_DESTINATION_ID);
        recyclerView = (BaseRecyclerView) rootView.findViewById(R.id.fragment_route_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_route_refresh);
        // Posting delays the spinner until the view is laid out and the method has returned.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setOnRefreshListener(this);

        adapter = new DiscoveryAdapter(getActivity(), items);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadMoreCallback(loadMoreListener);
        // Paging is off until a reply returns 5 or more routes.
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setAdapter(adapter);
        loadRoutes(0);
        return rootView;
    }


    private void loadRoutes(int offset) {
        String localUrl = "https://api.tripguide.example/v2/guides/routes" + "?id=" + destinationId + "&offset=" + offset;
        // The request is queued on the application's task queue; onSuccess below parses its reply.
        HttpTask httpTask = HttpTask.obtain(100,
                "httpGet", String.class, taskListener, localUrl);
        ChufabaApplication.app.addTask(httpTask);
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        // Both indicators stop before parsing, so a bad status or a parse error cannot leave a
        // spinner running.
        refreshLayout.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        String resultStr = result.toString();
        JSONObject reObj = null;
        try {
            reObj = new JSONObject(resultStr);
            if (reObj.optString("status").equals("ok")) {
                JSONArray dataArray = reObj.optJSONArray("data");
                if (dataArray != null && dataArray.length() > 0) {
                    List<IFindItemVO> itemList = new ArrayList<>();
                    for (int index = 0; index < dataArray.length(); index++) {
                        IFindItemVO itemVO = JsonParser.parseDiscoveryItem(dataArray.getJSONObject(index));
                        itemList.add(itemVO);
                    }
                    // Paging is never disabled again here, even when a later page comes back short
                    // or empty.
                    if (itemList.size() >= 5) {
                        recyclerView.setLoadMoreEnabled(true);
                    }
                    if (isRefresh) {
                        items.addAll(itemList);
                        adapter.notifyDataSetChanged();
                    } else {
                        // The start is captured before the append: 5 shown routes plus 5 new ones
                        // inserts at positions 5 through 9.
                        int start = items.size();
                        items.addAll(itemList);
                        adapter.notifyItemRangeInserted(start, itemList.size());
                    }
                } else {
                    // This toast appears for a missing or empty data array on any load, including
                    // the first one.
                    ToastUtils.showMessage("暂无更多结果");
                }
            }
        } catch (JSONException e) {
            // On a parse error only the stack trace is printed; the shown list is kept.
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Clearing and setting the flag both happen before the request, so the reply always finds
        // an empty list and a full-redraw flag.
        items.clear();
        adapter.notifyDataSetChanged();
        isRefresh = true;
        loadRoutes(0);
    }
}
