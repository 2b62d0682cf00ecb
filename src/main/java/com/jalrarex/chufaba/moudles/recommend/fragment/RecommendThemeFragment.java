package com.jalrarex.chufaba.moudles.recommend.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.adapter.FindThemesAdapter;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended themes for the destinations of the current plan. A theme opens with the plan id so
 * its places can be added to a day.
 */
public class RecommendThemeFragment extends BaseFragment {

    private ListView listView;
    private FindThemesAdapter adapter;
    // The adapter holds this same list, so it is refilled in place.
    private List<DiscoveryItemVO> themes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new FindThemesAdapter(getActivity(), themes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        return listView;
    }

    /**
     * May be called before the view exists; the themes are then shown once it is created.
     */
    public void setThemes(List<DiscoveryItemVO> themes) {
        this.themes.clear();
        if (themes != null) {
            this.themes.addAll(themes);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int index = position - listView.getHeaderViewsCount();
            if (index >= 0 && index < themes.size()) {
                Intent intent = new Intent(getActivity(), ThemesDetailActivity.class);
                intent.putExtra("find_item", themes.get(index));
                intent.putExtra("plan_id", ((BaseActivity) getActivity()).mPlanID);
                startActivity(intent);
            }
        }
    };
}
