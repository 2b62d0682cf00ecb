package com.jalrarex.chufaba.moudles.recommend.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.location.adapter.RecommendRoutesAdapter;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Recommended routes for the destinations of the current plan, grouped under sticky headers. A
 * route opens in location-select mode for the plan, so its places can be added to a day.
 */
public class RecommendRoutesFragment extends BaseFragment {

    private StickyListHeadersListView listView;
    private RecommendRoutesAdapter adapter;
    // The adapter holds this same list, so it is refilled in place.
    private List<DiscoveryItemVO> routes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new StickyListHeadersListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new RecommendRoutesAdapter(getActivity(), routes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        return listView;
    }

    /**
     * May be called before the view exists; the routes are then shown once it is created.
     */
    public void setRoutes(List<DiscoveryItemVO> routes) {
        this.routes.clear();
        if (routes != null) {
            this.routes.addAll(routes);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = position - listView.getHeaderViewsCount();
            if (index >= 0 && index < routes.size()) {
                Intent intent = new Intent(getActivity(), RoutesDetailActivity.class);
                intent.putExtra("find_item", routes.get(index));
                intent.putExtra(RoutesDetailActivity.SEL_LOC_MODE_EXTRA, true);
                intent.putExtra("plan_id", ((BaseActivity) getActivity()).mPlanID);
                startActivity(intent);
            }
        }
    };
}
