/*
 * Shows overseas travel guides as two linked lists: a vertical list of countries and a two-column
 * grid with the guides of one country. onCreateView ties both RecyclerViews to the countries and
 * guides fields and queues a single HTTP request. onSuccess fills both lists and starts the grid
 * on the first country, and onClick switches the grid to the guides of the tapped country. Both
 * lists are cleared and refilled in place, so the list objects given to the adapters stay the same
 * and a notify call is enough.
 */
package com.jalrarex.chufaba.moudles.destination;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.model.DetailAbroad.Country;
import com.jalrarex.chufaba.model.DetailAbroad.DetailAbroad;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.destination.adapter.DomesticAdapter;
import com.jalrarex.chufaba.moudles.destination.adapter.ListAdapter;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class AbroadFragment extends BaseFragment implements SlideUpListDialog.OnItemClickListener {
    private View rootView;
    private RecyclerView listRecycler, detailRecycler;
    private ListAdapter listAdapter;
    private DomesticAdapter detailAdapter;
    private final int requestCode = 110;
    private List<Country> countries = new ArrayList<Country>();
    private List<Guide> guides = new ArrayList<Guide>();
    private DetailAbroad detailAbroad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_abroad, container, false);
        listRecycler = (RecyclerView) rootView.findViewById(R.id.abroad_recycler_list);
        listRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        listAdapter = new ListAdapter(getActivity(), countries);
        listAdapter.setCallback(this);
        listRecycler.setAdapter(listAdapter);

        detailRecycler = (RecyclerView) rootView.findViewById(R.id.abroad_recycler_detail);
        detailRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The grid adapter is built on the shared guides list, which is still empty at this point
        // and is filled when the response arrives.
        detailAdapter = new DomesticAdapter(getActivity(), 100, guides);
        detailRecycler.setAdapter(detailAdapter);

        loadData();
        return rootView;
    }

    private void loadData() {
        // The response is requested already parsed as a DetailAbroad, which onSuccess casts back.
        HttpTask task = HttpTask.obtain(requestCode, "httpGet",
                DetailAbroad.class, taskListener,
                "https://api.travelguide.example/v2/guides/abroad");
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        detailAbroad = (DetailAbroad) result;
        countries.clear();
        countries.addAll(detailAbroad.getData().getCountries());
        listAdapter.notifyDataSetChanged();
        guides.clear();
        // Until a country is tapped, the grid shows the guides of the first country in the
        // response.
        guides.addAll(detailAbroad.getData().getCountries().get(0).getGuides());
        detailAdapter.notifyDataSetChanged();
    }

    /**
     * Relies on detailAbroad having been set by onSuccess; country rows can exist only after that,
     * because countries stays empty until then. The position indexes the same country list that
     * fills listRecycler.
     */
    @Override
    public void onClick(int position) {
        guides.clear();
        guides.addAll(detailAbroad.getData().getCountries().get(position).getGuides());
        detailAdapter.notifyDataSetChanged();
    }
}
