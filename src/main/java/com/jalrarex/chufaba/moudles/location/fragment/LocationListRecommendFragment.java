/*
 * Shows recommendations for a plan's destinations in a sticky-header list and opens a detail
 * screen for a tapped item. The plan id comes in as a fragment argument and is kept in the saved
 * state. Once the activity exists, the plan's destinations are read through PlanDestinationService
 * and sent to RecommendApi. The response replaces the contents of the list that the adapter
 * shares. Progress, empty-result and network-error views are toggled around each request, and
 * tapping the error tip sends the request again. A click maps the tapped row to an item, picks the
 * detail screen by the item's type and passes the plan id to whichever screen opens.
 */
package com.jalrarex.chufaba.moudles.location.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.connection.RecommendApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.plan.adapter.DiscoveryStickyAdapter;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 新增地点页的“推荐”页：计划目的地的路线、游记、主题和地点推荐
 */
public class LocationListRecommendFragment extends BaseFragment {
    /**
     * Key for the plan id in both the argument bundle and the saved state; the class-name prefix
     * keeps it apart from other keys in those bundles.
     */
    public static final String PLAN_ID_KEY = LocationListRecommendFragment.class.getName() + "_plan_id";

    /**
     * Stays 0 when neither the arguments nor the saved state hold an id; onActivityCreated then
     * sets up no adapter, listener or request.
     */
    private int planId;
    private StickyListHeadersListView listView;
    private TextView noContentTip;
    private TextView netErrorTip;
    private ProgressBar progressBar;
    private DiscoveryStickyAdapter adapter;
    /**
     * The adapter is built on this same list, so results are copied into it in place rather than
     * assigning a new list.
     */
    private List<DiscoveryItemVO> items = new ArrayList<DiscoveryItemVO>();
    /**
     * Read once in onActivityCreated and sent to RecommendApi by every later retry as well.
     */
    private List<PlanDestination> destinations;

    /**
     * Puts the plan id in the fragment's arguments so the framework hands it back when it
     * recreates the fragment.
     */
    public static LocationListRecommendFragment newInstance(int planId) {
        LocationListRecommendFragment fragment = new LocationListRecommendFragment();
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
        // The saved state is only consulted when the arguments gave no id, for example when the
        // arguments are absent.
        if (planId == 0 && savedInstanceState != null) {
            planId = savedInstanceState.getInt(PLAN_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_list_recommend_layout, null);
        listView = (StickyListHeadersListView) view.findViewById(R.id.location_list_recommend_fragment_listview);
        // Headers scroll away with their rows instead of pinning to the top.
        listView.setAreHeadersSticky(false);
        noContentTip = (TextView) view.findViewById(R.id.location_list_recommend_fragment_no_content_tip);
        netErrorTip = (TextView) view.findViewById(R.id.location_list_net_error_tip);
        // Tapping the error tip retries; loadRecommendations hides the tip again when a connection
        // is available.
        netErrorTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRecommendations();
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.location_list_progressbar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A plan id of 0 or less skips all setup, so the list shows nothing.
        if (planId > 0) {
            destinations = new PlanDestinationService().getPlanDestinationList(planId);
            adapter = new DiscoveryStickyAdapter(getActivity(), items);
            listView.setOnItemClickListener(itemClickListener);
            listView.setAdapter(adapter);
            loadRecommendations();
        }
    }

    private void loadRecommendations() {
        // Without a connection no request is made, and only the error tip is shown.
        if (NetworkUtils.isNetworkConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            netErrorTip.setVisibility(View.GONE);
            // Both callbacks hide the progress bar; a failure shows the error tip, which retries
            // on tap.
            RecommendApi.fetchDestinationItems(getActivity(), destinations, new ResultCallback<List<DiscoveryItemVO>>() {
                @Override
                public void onSuccess(int statusCode, List<DiscoveryItemVO> response) {
                    progressBar.setVisibility(View.GONE);
                    showRecommendations(response);
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    progressBar.setVisibility(View.GONE);
                    netErrorTip.setVisibility(View.VISIBLE);
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            netErrorTip.setVisibility(View.VISIBLE);
        }
    }

    private void showRecommendations(List<DiscoveryItemVO> list) {
        // Returns early if the views were never bound by onCreateView.
        if (noContentTip == null) {
            return;
        }
        // A null or empty result hides the list but does not clear it, so items from an earlier
        // load stay in memory unseen.
        if (list == null || list.size() == 0) {
            noContentTip.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noContentTip.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Clear and addAll on the shared list, followed by notifyDataSetChanged, are what
            // refresh the adapter.
            items.clear();
            items.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions include header views, so their count is subtracted; with one header,
            // position 3 is items index 2. Taps on a header or past the end give an index outside
            // the range and are ignored.
            int index = position - listView.getHeaderViewsCount();
            if (index < 0 || index >= items.size()) {
                return;
            }
            IFindItemVO item = items.get(index);
            Intent intent = null;
            // Routes open in location-select mode with the whole item. Journals pass only the url
            // and themes pass the item. Locations pass the row index, the item's url as the
            // location id and check mode. Any other type leaves intent null and opens nothing.
            if (item.getType() == FavoriteType.ROUTE.value()) {
                intent = new Intent(getActivity(), RoutesDetailActivity.class);
                intent.putExtra("find_item", item);
                intent.putExtra(RoutesDetailActivity.SEL_LOC_MODE_EXTRA, true);
            } else if (item.getType() == FavoriteType.JOURNAL.value()) {
                intent = new Intent(getActivity(), JournalDetailActivity.class);
                intent.putExtra("journal_url", item.getUrl());
            } else if (item.getType() == FavoriteType.THEME.value()) {
                intent = new Intent(getActivity(), ThemesDetailActivity.class);
                intent.putExtra("find_item", item);
            } else if (item.getType() == FavoriteType.LOCATION.value()) {
                intent = new Intent(getActivity(), LocationDetailActivity.class);
                intent.putExtra("location_position", index);
                intent.putExtra("location_id", item.getUrl());
                intent.putExtra("location_mode_type", LocationDetailActivity.MODE_CHECK);
            }
            // The plan id goes to every detail screen that opens, so items can be added to that
            // plan.
            if (intent != null) {
                intent.putExtra("plan_id", planId);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate only when the arguments carry no id.
        outState.putInt(PLAN_ID_KEY, planId);
    }
}
