/*
 * Lists places for one destination of a plan, filtered by type and sort, and opens a place's
 * detail screen in check mode on tap. onActivityCreated loads the plan's destinations through
 * PlanDestinationService. With none, the filter is hidden, the empty tip is shown and nothing is
 * requested. Otherwise the first destination and the default type and sort drive loadLocations(),
 * which runs again on every filter change and on each tap of the network-error tip. Replies are
 * matched against requestSerial so only the latest search fills the list. A LOCATION_ADD_CHANGED
 * handler, added in onActivityCreated and removed in onDestroy, redraws the list.
 */
package com.jalrarex.chufaba.moudles.location.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.location.adapter.LocationSearchAdapter;
import com.jalrarex.chufaba.moudles.location.view.LocationFilterView;
import com.jalrarex.chufaba.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 新增地点页的“地点”页：按目的地、类型和排序列出地点，勾选后加入行程
 */
public class LocationListAddFragment extends BaseFragment {
    /**
     * Also the key under which planId is saved in the instance state.
     */
    public static final String PLAN_ID_KEY = LocationListAddFragment.class.getName() + "_plan_id";

    private int planId;
    private LocationFilterView filterView;
    private ListView listView;
    private TextView emptyTip;
    private TextView netErrorTip;
    private ProgressBar progressBar;
    private LocationSearchAdapter adapter;
    private List<LocationVO> locations = new ArrayList<LocationVO>();

    private List<PlanDestination> destinations = new ArrayList<PlanDestination>();
    private PlanDestination destination;
    /**
     * Initial filter values until the user picks others. type is passed to the search unchanged,
     * while sort matters only when it equals "距离最近".
     */
    private String type = "景点";
    private String sort = "热门排序";
    /**
     * Responses for an older filter are dropped: each request bumps this number.
     */
    private int requestSerial = 0;

    public static LocationListAddFragment newInstance(int planId) {
        LocationListAddFragment fragment = new LocationListAddFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PLAN_ID_KEY, planId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            planId = getArguments().getInt(PLAN_ID_KEY);
        }
        // A plan id of 0 from the arguments falls back to the saved instance state.
        if (planId == 0 && savedInstanceState != null) {
            planId = savedInstanceState.getInt(PLAN_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_list_add_fragment_layout, container, false);
        filterView = (LocationFilterView) view.findViewById(R.id.location_list_add_filter_view);
        listView = (ListView) view.findViewById(R.id.location_list_add_list_view);
        emptyTip = (TextView) view.findViewById(R.id.location_list_add_empty_tip);
        netErrorTip = (TextView) view.findViewById(R.id.location_list_add_net_error_tip);
        progressBar = (ProgressBar) view.findViewById(R.id.location_list_add_progressbar);
        // Tapping the error tip retries with the current filter.
        netErrorTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLocations();
            }
        });
        adapter = new LocationSearchAdapter(getActivity(), locations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate has read planId, so the destinations belong to this plan.
        List<PlanDestination> list = new PlanDestinationService().getPlanDestinationList(planId);
        if (list != null && list.size() > 0) {
            destinations.addAll(list);
            destination = destinations.get(0);
            filterView.updateFilter(destinations, type, sort);
            filterView.setFilterCallback(filterCallback);
            loadLocations();
        } else {
            filterView.setVisibility(View.GONE);
            emptyTip.setVisibility(View.VISIBLE);
        }
        // Registered here and removed in onDestroy, so the handler lasts as long as the fragment,
        // not just its view.
        MainContext.mainEventController.addHandler(locationChangedHandler);
    }

    private LocationFilterView.FilterCallback filterCallback = new LocationFilterView.FilterCallback() {
        @Override
        public void onFilterChanged(PlanDestination destination, String type, String sort) {
            LocationListAddFragment.this.destination = destination;
            LocationListAddFragment.this.type = type;
            LocationListAddFragment.this.sort = sort;
            // Closes the panel, then searches with the new values.
            filterView.closeFilter();
            loadLocations();
        }
    };

    private void loadLocations() {
        // With no destination the filter was never set up, so there is nothing to search.
        if (destination == null) {
            return;
        }
        emptyTip.setVisibility(View.GONE);
        // When offline, any spinner left from an earlier request is hidden and the retry tip is
        // shown instead of sending a request.
        if (!NetworkUtils.isNetworkConnected()) {
            progressBar.setVisibility(View.GONE);
            netErrorTip.setVisibility(View.VISIBLE);
            return;
        }
        netErrorTip.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Example: two filter changes in a row give serials 1 and 2; if reply 1 arrives after
        // request 2 was sent, 1 != 2 and reply 1 is ignored.
        final int serial = ++requestSerial;
        PositionVO position = null;
        // position stays null when there is no location manager, and the search is still sent.
        if (ChufabaApplication.getMapLocationManager() != null) {
            position = ChufabaApplication.getMapLocationManager().getLocation();
        }
        // "距离最近" asks the server to sort by distance first.
        boolean byDistance = "距离最近".equals(sort);
        PoiRequests.searchPois(getActivity(), type, destination, position, byDistance, new ResultCallback<List<LocationVO>>() {
            @Override
            public void onSuccess(int statusCode, List<LocationVO> response) {
                // A reply from an older request is dropped without touching the views.
                if (serial != requestSerial || progressBar == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                locations.clear();
                // A null body is treated as an empty result and shows the empty tip.
                if (response != null) {
                    locations.addAll(response);
                }
                adapter.notifyDataSetChanged();
                emptyTip.setVisibility(locations.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                if (serial != requestSerial || progressBar == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.VISIBLE);
            }
        });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is checked against locations, which a newer search may have refilled.
            if (position >= 0 && position < locations.size()) {
                Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
                // The list position and plan id are passed along with the place's location entity.
                intent.putExtra("location_position", position);
                intent.putExtra("location_entity", locations.get(position).location);
                intent.putExtra("location_mode_type", LocationDetailActivity.MODE_CHECK);
                intent.putExtra("plan_id", planId);
                startActivity(intent);
            }
        }
    };

    /**
     * A place checked or unchecked anywhere (detail screen, search list) refreshes the check boxes.
     */
    private EventHandler locationChangedHandler = new EventHandler(MainContext.MainEvent.LOCATION_ADD_CHANGED, "add_fragment_location_changed") {
        @Override
        public void handle(Object... args) {
            // Redrawing lets the adapter re-read each row's check state; the list data is not
            // reloaded.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Back first closes an open filter panel. Returns true when it did.
     */
    public boolean handleBackAction() {
        // Returns false when no panel is open, leaving the back press to the caller.
        if (filterView != null && filterView.isFilterShowing()) {
            filterView.closeFilter();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can recover planId when the arguments carry 0.
        outState.putInt(PLAN_ID_KEY, planId);
    }

    @Override
    public void onDestroy() {
        MainContext.mainEventController.removeHandler(locationChangedHandler);
        super.onDestroy();
    }
}
