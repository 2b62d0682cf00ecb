/*
 * Lists places near a position by category, with a toggle between the list and a map of the same
 * search. Four tab labels are bound to views by index. A tap stores the chosen label as the
 * category, or null for the first, all-categories tab, then recolours the tabs and sends position,
 * poi id and category to the list view and, if it exists, the map fragment. The map fragment is
 * created on the first switch to the map and kept. Later switches only swap the visibility of the
 * list and the map container.
 */
package com.jalrarex.chufaba.moudles.location.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.location.view.LocationNearListView;

/**
 * 附近的地点：按分类列出某个位置附近的地点，可切换到地图。
 * The arguments use the same keys as LocationNearMapFragment: the position and the id of the poi
 * the search starts from (0 for the user's own position), which is left out of the results.
 */
public class LocationNearContainerFragment extends Fragment {

    /**
     * Tab labels; the first one searches every category.
     */
    private static final String[] CATEGORIES = {"全部", "景点", "美食", "住宿"};

    /**
     * Read from the arguments under LocationNearMapFragment's keys, so both fragments use the same
     * bundle layout.
     */
    private PositionVO position;
    private int poiId;
    /**
     * Null means every category; otherwise one of the CATEGORIES labels, which is passed on as the
     * search term.
     */
    private String category = null;
    /**
     * Flipped by each tap on the switch button; false means the list is showing.
     */
    private boolean mapShowing = false;

    private LocationNearListView listView;
    private View mapContainer;
    private TextView switchView;
    /**
     * Indexed like CATEGORIES; each view's tag holds its index for the click listener.
     */
    private TextView[] categoryViews = new TextView[CATEGORIES.length];
    /**
     * Null until the map is first shown.
     */
    private LocationNearMapFragment mapFragment;

    public static LocationNearContainerFragment newInstance(PositionVO position, int poiId) {
        Bundle args = new Bundle();
        args.putParcelable(LocationNearMapFragment.positionVoKey, position);
        args.putInt(LocationNearMapFragment.poiIdKey, poiId);
        LocationNearContainerFragment fragment = new LocationNearContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getParcelable(LocationNearMapFragment.positionVoKey);
            poiId = getArguments().getInt(LocationNearMapFragment.poiIdKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_near_container_layout, container, false);
        listView = (LocationNearListView) view.findViewById(R.id.location_near_container_list);
        mapContainer = view.findViewById(R.id.location_near_container_map);
        switchView = (TextView) view.findViewById(R.id.location_near_container_switch);
        switchView.setOnClickListener(switchClickListener);
        // Must stay in the same order as CATEGORIES, since the loop pairs ids and labels by index.
        int[] ids = {R.id.location_near_category_all, R.id.location_near_category_sight,
                R.id.location_near_category_food, R.id.location_near_category_hotel};
        for (int i = 0; i < ids.length; i++) {
            categoryViews[i] = (TextView) view.findViewById(ids[i]);
            categoryViews[i].setText(CATEGORIES[i]);
            categoryViews[i].setTag(i);
            categoryViews[i].setOnClickListener(categoryClickListener);
        }
        // Because category lives in the fragment, a rebuilt view highlights the last chosen tab
        // again; null maps to tab 0, and 美食 maps to index 2.
        refreshCategoryViews(category == null ? 0 : Arrays.asList(CATEGORIES).indexOf(category));
        listView.setSearchParams(position, poiId, category);
        return view;
    }

    private void refreshCategoryViews(int selected) {
        for (int i = 0; i < categoryViews.length; i++) {
            // Only the selected index turns green; all the other tabs turn black.
            categoryViews[i].setTextColor(getResources().getColor(i == selected ? R.color.common_green : R.color.common_black));
        }
    }

    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the index stored in onCreateView, so index 0 means all categories.
            int index = (Integer) v.getTag();
            category = index == 0 ? null : CATEGORIES[index];
            refreshCategoryViews(index);
            listView.setSearchParams(position, poiId, category);
            if (mapFragment != null) {
                // The map takes an empty string rather than null for all categories.
                mapFragment.onQueryChanged(category == null ? "" : category);
            }
        }
    };

    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mapShowing = !mapShowing;
            if (mapShowing) {
                // Built only once; the current category is passed right away so the map starts
                // with the same search as the list.
                if (mapFragment == null) {
                    mapFragment = LocationNearMapFragment.newInstance(position, poiId);
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.location_near_container_map, mapFragment).commit();
                    mapFragment.onQueryChanged(category == null ? "" : category);
                }
                mapContainer.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // The button label names the view that the next tap switches to.
                switchView.setText("列表");
            } else {
                mapContainer.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                switchView.setText("地图");
            }
        }
    };
}
