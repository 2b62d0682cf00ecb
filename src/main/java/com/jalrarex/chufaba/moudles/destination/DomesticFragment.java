/*
 * Shows domestic destination guides in a three-column grid: onCreateView binds the adapter to a
 * list, shows a progress bar and requests the guide list, and onSuccess fills that list from the
 * response.
 */
package com.jalrarex.chufaba.moudles.destination;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.model.DetailDomestic.DetailDomestic;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.destination.adapter.DomesticAdapter;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class DomesticFragment extends BaseFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private DomesticAdapter adapter;
    private final int taskId = 100;

    /**
     * The adapter holds this same list, so adding to it and calling notifyDataSetChanged updates
     * the grid without a new adapter.
     */
    private List<Guide> guides = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_domestic, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.domestic_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new DomesticAdapter(getActivity(), guides);
        recyclerView.setAdapter(adapter);
        showProgressBar();
        // The request is queued each time the view is created.
        loadGuides();
        return rootView;
    }

    private void loadGuides() {
        HttpTask task =  HttpTask.obtain(taskId, "httpGet", DetailDomestic.class, taskListener, "https://api.travelguide.example/v2/guides/domestic");
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onSuccess(BaseTask task, Object data) {
        super.onSuccess(task, data);
        // The progress bar is dismissed on any successful response, even when the status is not
        // "ok".
        dismissProgressBar();
        DetailDomestic domestic = (DetailDomestic) data;
        if (domestic.getStatus().equals("ok")) {
            // Guides are appended, not replaced, so each "ok" response adds to what is already
            // shown.
            guides.addAll(domestic.getData().getGuides());
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onFail(BaseTask task, Exception error) {
        // Failure handling is left to BaseFragment's implementation.
        super.onFail(task, error);
    }
}
