/*
 * Shows a paged, pull-to-refresh list of theme items for one destination. onCreateView reads the
 * destination id from the fragment arguments, backs a DiscoveryAdapter with the shared items list
 * and requests offset 0. loadPlaces queues a GET whose query carries the id and offset, and
 * onSuccess parses the reply's data array into items. The isRefresh flag, set by onRefresh or by
 * the load-more listener before each request, decides whether the adapter redraws everything or
 * only the inserted rows.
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

public class PlaceMoreFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;

    private BaseRecyclerView recyclerView;

    private SwipeRefreshLayout refreshLayout;

    private int destinationId;

    private DiscoveryAdapter adapter;

    /**
     * True for the first load and for swipe refresh, which redraw the whole list; false for
     * paging, which inserts only the new rows.
     */
    private boolean isRefresh = true;

    /**
     * The adapter gets this list by reference, so it must be changed in place rather than
     * replaced.
     */
    private List<IFindItemVO> items = new ArrayList<>();


    BaseRecyclerView.LoadMoreListener loadMoreListener = new BaseRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The offset is the number of items already shown: with 10 items loaded, the next
            // request asks for offset 10.
            isRefresh = false;
            recyclerView.setLoadingMore(true);
            loadPlaces(items.size());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_place_more, container, false);
        destinationId = getArguments().getInt(DestinationMoreActivity.EXTRA_DESTINATION_ID);
        recyclerView = (BaseRecyclerView) rootView.findViewById(R.id.fragment_place_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_place_refresh);
        // Posted so the spinner is switched on after this method returns and the layout is in
        // place.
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
        // Paging stays off until a reply carries at least 5 items.
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setAdapter(adapter);

        loadPlaces(0);
        return rootView;
    }


    private void loadPlaces(int offset) {
        String localUrl = "https://api.tripguide.example/v2/guides/themes" + "?id=" + destinationId + "&offset=" + offset;
        // The request is queued on the application's task queue; onSuccess below handles its
        // reply.
        HttpTask httpTask = HttpTask.obtain(100,
                "httpGet", String.class, taskListener, localUrl);
        ChufabaApplication.app.addTask(httpTask);
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        // Both indicators are stopped before parsing, so they also stop when the status is not ok
        // or the JSON fails to parse.
        refreshLayout.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        String resultStr = result.toString();
        JSONObject reObj = null;
        try {
            reObj = new JSONObject(resultStr);
            // A status other than "ok" leaves the list unchanged and shows no message.
            if (reObj.optString("status").equals("ok")) {
                JSONArray dataArray = reObj.optJSONArray("data");
                if (dataArray != null && dataArray.length() > 0) {
                    List<IFindItemVO> itemList = new ArrayList<>();
                    for (int index = 0; index < dataArray.length(); index++) {
                        IFindItemVO itemVO = JsonParser.parseDiscoveryItem(dataArray.getJSONObject(index));
                        itemList.add(itemVO);
                    }
                    // Once enabled, paging is not switched off here, even when a later page
                    // returns fewer than 5 items or none.
                    if (itemList.size() >= 5) {
                        recyclerView.setLoadMoreEnabled(true);
                    }
                    // On refresh the list was cleared in onRefresh, and on the first load it
                    // starts empty, so a full redraw matches its contents.
                    if (isRefresh) {
                        items.addAll(itemList);
                        adapter.notifyDataSetChanged();
                    } else {
                        // The start is taken before adding: 10 shown items plus 5 new ones gives
                        // notifyItemRangeInserted(10, 5).
                        int start = items.size();
                        items.addAll(itemList);
                        adapter.notifyItemRangeInserted(start, itemList.size());
                    }
                } else {
                    // This toast appears whenever the data array is missing or empty, on the first
                    // load, a refresh or a page.
                    ToastUtils.showMessage("暂无更多结果");
                }
            }
        } catch (JSONException e) {
            // Parse errors are only printed; items already shown stay as they were.
            e.printStackTrace();
        }
    }


    @Override
    public void onRefresh() {
        // The flag is set before the list is cleared and reloaded from offset 0, so onSuccess
        // redraws the list rather than inserting into it.
        isRefresh = true;
        items.clear();
        adapter.notifyDataSetChanged();
        loadPlaces(0);
    }
}
