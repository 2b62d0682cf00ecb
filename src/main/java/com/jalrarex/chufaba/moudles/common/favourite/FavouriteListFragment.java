/*
 * Shows the favourites saved for one plan in a sticky-header list and opens a matching detail
 * screen when a row is tapped. The plan id comes from the newInstance arguments, or from saved
 * state if the arguments give 0. onActivityCreated then reads the plan's destinations from
 * PlanDestinationService, binds the adapter to the shared items list and indexMap, and requests
 * favourites for those destinations over the network. A successful result replaces items in place
 * and refreshes the adapter. A failure or lack of network shows an error tip that retries the
 * request when tapped.
 */
package com.jalrarex.chufaba.moudles.common.favourite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.FavouriteApi;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.IFavouriteVO;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.common.adapter.favourite.FavouriteAdapter;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FavouriteListFragment extends BaseFragment {
    public static final String CLASS_NAME = FavouriteListFragment.class.getName();
    /**
     * Prefixing the key with the class name keeps it apart from other entries in the same Bundle.
     */
    public static final String PLAN_ID_KEY = CLASS_NAME + "_plan_id";

    private StickyListHeadersListView listView;
    private TextView noContentTip;
    private TextView netErrorTip;
    private ProgressBar progressBar;
    private FavouriteAdapter adapter;

    private int planId;
    /**
     * The adapter holds this exact list, so it must be changed in place and never reassigned;
     * otherwise the adapter would keep drawing the old list.
     */
    private List<IFindItemVO> items = new ArrayList<IFindItemVO>();
    /**
     * Stays null until setupList runs, and setupList runs only for a positive plan id; every later
     * request reuses this list.
     */
    private List<PlanDestination> planDestinations = null;
    private Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // List positions include header and footer rows, so only the middle range maps to
            // items. For example, with 1 header and 3 items, positions 1 to 3 map to items 0 to 2,
            // and position 4 (the footer from addFooter) is ignored.
            if(position >= listView.getHeaderViewsCount()
                    && position < items.size() + listView.getHeaderViewsCount()) {
                IFindItemVO itemVO = items.get(position - listView.getHeaderViewsCount());
                // Chooses the detail screen by favourite type, and each branch passes planId
                // along. A type that matches none of the four branches does nothing.
                if(itemVO.getType() == FavoriteType.ROUTE.value()){
                    Intent intent = new Intent(getActivity(), RoutesDetailActivity.class);
                    intent.putExtra("find_item", itemVO);
                    intent.putExtra(RoutesDetailActivity.SEL_LOC_MODE_EXTRA, true);
                    intent.putExtra("plan_id", planId);
                    getActivity().startActivity(intent);
                } else if(itemVO.getType() == FavoriteType.JOURNAL.value()){
                    Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
                    intent.putExtra("journal_url", itemVO.getUrl());
                    intent.putExtra("plan_id", planId);
                    getActivity().startActivity(intent);
                } else if(itemVO.getType() == FavoriteType.THEME.value()){
                    Intent intent = new Intent(getActivity(), ThemesDetailActivity.class);
                    intent.putExtra("find_item", itemVO);
                    intent.putExtra("plan_id", planId);
                    getActivity().startActivity(intent);
                } else if(itemVO.getType() == FavoriteType.LOCATION.value()){
                    Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
                    // Passes the index within items, not the raw list position.
                    intent.putExtra("location_position", position - listView.getHeaderViewsCount());
                    intent.putExtra("location_id", itemVO.getUrl());
                    intent.putExtra("plan_id", planId);
                    getActivity().startActivity(intent);
                }
            }
        }
    };

    public static FavouriteListFragment newInstance(int planId){
        FavouriteListFragment fragment = new FavouriteListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PLAN_ID_KEY, planId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set by newInstance; a fragment built without arguments would fail
        // here.
        if (getArguments().containsKey(PLAN_ID_KEY)){
            planId = getArguments().getInt(PLAN_ID_KEY);
        }
        // Falls back to saved state only when the arguments left planId at 0, either because the
        // key was missing or because 0 was stored.
        if (planId == 0 && savedInstanceState != null && savedInstanceState.containsKey(PLAN_ID_KEY)){
            planId = savedInstanceState.getInt(PLAN_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.location_list_recommend_layout, null);
        listView = (StickyListHeadersListView) view.findViewById(R.id.location_list_recommend_fragment_listview);
        listView.setAreHeadersSticky(false);
        noContentTip = (TextView) view.findViewById(R.id.location_list_recommend_fragment_no_content_tip);
        noContentTip.setText("暂无收藏");
        netErrorTip = (TextView) view.findViewById(R.id.location_list_net_error_tip);
        netErrorTip.setOnClickListener(clickListener);
        progressBar = (ProgressBar) view.findViewById(R.id.location_list_progressbar);
        // Runs here in onCreateView, before setupList attaches the adapter in onActivityCreated.
        addFooter();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A plan id of zero or less means no plan, so no destinations are read and no request is
        // made.
        if (planId > 0){
            setupList();
            loadFavourites();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the error tip is registered with this listener, so a tap on it means retry.
            switch (view.getId()) {
                case R.id.location_list_net_error_tip:
                    loadFavourites();
                    break;
            }
        }
    };

    private void setupList() {
        PlanDestinationService service = new PlanDestinationService();
        planDestinations = service.getPlanDestinationList(planId);
        // The adapter shares the items and indexMap references with this fragment; later changes
        // to items reach it through notifyDataSetChanged.
        adapter = new FavouriteAdapter(getActivity(), items, indexMap);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    private void loadFavourites() {
        // With no logged-in user, both tips are hidden, no request is sent, and the list keeps
        // whatever it already shows.
        if (ChufabaApplication.getCurrentUser() != null) {
            if (NetworkUtils.isNetworkConnected()) {
                progressBar.setVisibility(View.VISIBLE);
                FavouriteApi.getFavouritesByDestinations(getActivity(), planDestinations, ChufabaApplication.getCurrentUser().auth_token, new ApiCallbacks.ResultCallback<List<IFavouriteVO>>() {
                    @Override
                    public void onSuccess(int i, List<IFavouriteVO> iFavouriteVOs) {
                        // Both outcomes hide the spinner, and success also clears any error tip
                        // left from an earlier attempt.
                        progressBar.setVisibility(View.GONE);
                        netErrorTip.setVisibility(View.GONE);
                        showFavourites(iFavouriteVOs);
                    }

                    @Override
                    public void onFailure(int i, Throwable throwable) {
                        progressBar.setVisibility(View.GONE);
                        netErrorTip.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // When offline, shows the same retry tip as a failed request, without contacting
                // the server.
                netErrorTip.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            netErrorTip.setVisibility(View.GONE);
        }
    }

    // Attaches the footer layout to the list
    private void addFooter() {
        listView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.view_footer, null));
    }

    /**
     * The noContentTip check skips all work before onCreateView has built the views. A null or
     * empty result shows the empty tip and hides the list, but leaves the earlier items in place.
     */
    public void showFavourites(List<IFavouriteVO> locations) {
        if(noContentTip != null){
            if (locations == null || locations.size() == 0){
                noContentTip.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                noContentTip.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Clears and refills the shared list rather than replacing it, so the adapter sees
                // the new rows.
                items.clear();
                items.addAll(locations);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can recover the plan when the arguments give 0.
        outState.putInt(PLAN_ID_KEY, planId);
    }
}
