/*
 * Finds a starting position, asks the server for places near the user and near the photos, and
 * lists them page by page through LocationNearAdapter. Tapping a row builds a PoiComment for that
 * place, either returns it or opens the editor with it, and then finishes. locate picks the
 * position, startSearch resets the paging and the list, and loadPage fetches one page; the loading
 * flag keeps requests from overlapping. The position field also marks that a search has started,
 * and both the late location callback and the retry tip check it.
 */
package com.jalrarex.chufaba.moudles.impression;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.connection.callback.ResponseListener;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.VO.CreatePoiHeaderVO;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * 写印象: choose the place the impression is about, from the places near the user and, when the
 * photos carry a GPS position (EXTRA_IS_POI_LOCATION_INFO, {longitude, latitude}), near where they
 * were taken; those come first.
 * <p>
 * Opened by the place row of PoiCommentEditActivity (EXTRA_IS_POI_COMMENT) it returns the place as a
 * PoiComment under PoiCommentEditActivity.EXTRA_POI_CMT_VO. Opened from the feed it starts the
 * editor for the chosen place itself, with the topic of EXTRA_TOPIC_NAME.
 */
public class CreatePoiCommentSelectPoiActivity extends BaseActivity {

    public static final String EXTRA_TOPIC_NAME = CreatePoiCommentSelectPoiActivity.class.getName() + "_topic_name";
    public static final String EXTRA_IS_POI_COMMENT = CreatePoiCommentSelectPoiActivity.class.getName() + "_is_poi_comment";
    public static final String EXTRA_IS_POI_LOCATION_INFO = CreatePoiCommentSelectPoiActivity.class.getName() + "_poi_location_info";

    private final List<LocationVO> locations = new ArrayList<>();
    private LocationNearAdapter adapter;
    private ListView listView;
    private TextView tipView;
    private ProgressBar progressBar;

    /**
     * This is true when the screen was opened with EXTRA_IS_POI_COMMENT; the chosen place is then
     * handed back as a result instead of opening the editor.
     */
    private boolean selectOnly;
    private String topicName;
    private PositionVO position;
    /**
     * These count the places received so far from each of the two server lists. They are sent with
     * every page request and reset by startSearch.
     */
    private int userOffset = 0;
    private int imgOffset = 0;
    /**
     * This is set while a page request is in flight, and loadPage does nothing while it is true.
     */
    private boolean loading = false;

    private final MapLocationManager.LocationChangeCallBack locationCallback = new MapLocationManager.LocationChangeCallBack() {
        @Override
        public void onLocationChange(PositionVO current) {
            // Only the first fix starts a search, and later fixes leave the list alone. This path
            // runs only when the photos gave no position, so passing zeros for it loses nothing.
            if (position == null && current != null) {
                startSearch(current.latitude, current.longitude);
            }
        }

        @Override
        public void onLocateFail() {
            if (position == null) {
                showTip("无法获取当前位置");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_poi_comment_select_poi_layout);
        setTitle("选择地点");

        selectOnly = getIntent().getBooleanExtra(EXTRA_IS_POI_COMMENT, false);
        topicName = getIntent().getStringExtra(EXTRA_TOPIC_NAME);

        listView = (ListView) findViewById(R.id.create_poi_select_list);
        tipView = (TextView) findViewById(R.id.create_poi_select_tip);
        progressBar = (ProgressBar) findViewById(R.id.create_poi_select_progress);
        tipView.setOnClickListener(retryClickListener);

        adapter = new LocationNearAdapter(locations);
        adapter.setSelectionListener(selectionListener);
        adapter.setClickListener(loadMoreListener);
        listView.setAdapter(adapter);

        locate();
    }

    /**
     * The user's position comes from the last fix, else from the last place written about, else
     * from a new fix; the photos' position stands in for it when there is neither.
     */
    private void locate() {
        double imgLatitude = 0, imgLongitude = 0;
        String[] photoLocation = getIntent().getStringArrayExtra(EXTRA_IS_POI_LOCATION_INFO);
        // The array holds the longitude first, then the latitude. A missing or short array leaves
        // both at 0, which means there is no photo position.
        if (photoLocation != null && photoLocation.length >= 2) {
            imgLongitude = parseCoordinate(photoLocation[0]);
            imgLatitude = parseCoordinate(photoLocation[1]);
        }
        MapLocationManager locationManager = ChufabaApplication.getMapLocationManager();
        PositionVO last = locationManager != null ? locationManager.getLocation() : null;
        double savedLatitude = parseCoordinate(ChufabaApplication.getUserPoiLatitude());
        double savedLongitude = parseCoordinate(ChufabaApplication.getUserPoiLongitude());

        // A pair counts as known when either value is nonzero, so 0,0 means no position. The photo
        // pair is passed along whichever user position is chosen.
        if (last != null && (last.latitude != 0 || last.longitude != 0)) {
            startSearch(last.latitude, last.longitude, imgLatitude, imgLongitude);
        } else if (savedLatitude != 0 || savedLongitude != 0) {
            startSearch(savedLatitude, savedLongitude, imgLatitude, imgLongitude);
        } else if (imgLatitude != 0 || imgLongitude != 0) {
            // When only the photos' position is known, it fills both pairs.
            startSearch(imgLatitude, imgLongitude, imgLatitude, imgLongitude);
        } else if (locationManager != null) {
            // The spinner stays up until a fix starts a search or the failure tip hides it.
            progressBar.setVisibility(View.VISIBLE);
            locationManager.requestLocationOnce(locationCallback);
        } else {
            showTip("无法获取当前位置");
        }
    }

    private static double parseCoordinate(String value) {
        // Blank or unparsable text gives 0, which the callers read as no coordinate; " 31.2 "
        // parses to 31.2 after trimming.
        if (StringUtils2.isBlank(value)) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void startSearch(double latitude, double longitude) {
        startSearch(latitude, longitude, 0, 0);
    }

    private void startSearch(double latitude, double longitude, double imgLatitude, double imgLongitude) {
        // A new position restarts paging: both offsets go to 0 and the old rows are cleared from
        // the list before the first page loads.
        position = new PositionVO(latitude, longitude, imgLatitude, imgLongitude);
        userOffset = 0;
        imgOffset = 0;
        locations.clear();
        adapter.notifyDataSetChanged();
        loadPage();
    }

    private void loadPage() {
        // With no position there is nothing to search. A call made while a request is pending is
        // dropped, so repeated load-more taps send a single request.
        if (loading || position == null) {
            return;
        }
        // When offline, the tip replaces the spinner and loading stays false, so tapping the tip
        // can retry.
        if (!NetworkUtils.isNetworkConnected()) {
            showTip(getString(R.string.error_network_unavailable_tip));
            return;
        }
        loading = true;
        tipView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        PoiRequests.searchPcPois(this, position, userOffset, imgOffset, new ResponseListener<List<LocationVO>, CreatePoiHeaderVO>() {
            @Override
            public void onResult(int statusCode, List<LocationVO> userLocations, CreatePoiHeaderVO photoLocations) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                // Each offset grows by the full page received, duplicates included, so the next
                // page starts after everything the server has already sent. added counts only the
                // rows actually appended.
                int added = 0;
                // Places near the photos go first, then the places near the user.
                if (photoLocations != null && photoLocations.getLocationVOs() != null) {
                    imgOffset += photoLocations.getLocationVOs().size();
                    added += addLocations(photoLocations.getLocationVOs());
                }
                if (userLocations != null) {
                    userOffset += userLocations.size();
                    added += addLocations(userLocations);
                }
                if (added == 0) {
                    // Nothing new: no "load more" row any more.
                    adapter.setHideSection(true);
                } else {
                    adapter.setSelectedPosition(locations.size() - 1);
                }
                adapter.notifyDataSetChanged();
                // This is checked after the page is merged, so the empty tip appears only when no
                // request has produced a row.
                if (locations.isEmpty()) {
                    showTip("附近没有找到地点");
                }
            }

            @Override
            public void onError(int statusCode, Throwable error) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                // A failed later page keeps the rows already shown, and only an empty list gets
                // the error tip.
                if (locations.isEmpty()) {
                    showTip(getString(R.string.error_network_unavailable_tip));
                }
            }
        });
    }

    /**
     * Adds the places not listed yet (by poi id) and returns how many were added.
     */
    private int addLocations(List<LocationVO> page) {
        int added = 0;
        for (LocationVO vo : page) {
            // Rows without a location are skipped because onPlaceChosen reads that location.
            if (vo == null || vo.location == null) {
                continue;
            }
            boolean listed = false;
            for (LocationVO old : locations) {
                // Only a positive poi id can match, so places with an id of 0 or less are always
                // added. Rows appended earlier in the same page are compared too, because
                // locations grows as the loop runs.
                if (old.location.poi_id == vo.location.poi_id && vo.location.poi_id > 0) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                locations.add(vo);
                added++;
            }
        }
        return added;
    }

    private void showTip(String tip) {
        progressBar.setVisibility(View.GONE);
        tipView.setText(tip);
        tipView.setVisibility(View.VISIBLE);
    }

    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Before a position is known the tip retries locating; after that it retries the page
            // at the current offsets.
            if (position == null) {
                locate();
            } else {
                loadPage();
            }
        }
    };

    private final ItemClickListener loadMoreListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // The load-more row fetches the next page at the current offsets, and loadPage ignores
            // the tap while a request is running.
            loadPage();
        }
    };

    private final LocationNearAdapter.LocationItemListener selectionListener = new LocationNearAdapter.LocationItemListener() {
        @Override
        public boolean isSelectable(int position) {
            return false;
        }

        @Override
        public void onItemSelected(int position) {
            // The index is checked against the list, which a new search may have cleared.
            if (position >= 0 && position < locations.size()) {
                onPlaceChosen(locations.get(position).location);
            }
        }
    };

    private void onPlaceChosen(Location location) {
        // When no user is signed in, the comment's user id is 0.
        int userId = ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getCurrentUser().main_account : 0;
        PoiComment comment = new PoiComment(userId, location.uuid, location.custom_poi_uuid, null, location.poi_id, location.getName());
        comment.setPoiCategory(location.category, location.images);
        comment.latitude = String.valueOf(location.latitude);
        comment.longitude = String.valueOf(location.longitude);
        comment.city = location.getCity();
        comment.country = location.getCountry();

        // Both paths give the editor the comment and the show-tip flag. The screen finishes either
        // way, so it does not stay on the back stack.
        if (selectOnly) {
            Intent data = new Intent();
            data.putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, comment);
            data.putExtra(PoiCommentEditActivity.EXTRA_SHOW_TIP, true);
            setResult(RESULT_OK, data);
        } else {
            // The topic is added only on the path that opens the editor, and a blank topic name
            // adds nothing.
            if (!StringUtils2.isBlank(topicName)) {
                comment.addTopic(topicName);
            }
            Intent intent = new Intent(this, PoiCommentEditActivity.class);
            intent.putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, comment);
            intent.putExtra(PoiCommentEditActivity.EXTRA_SHOW_TIP, true);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The same activity that searchPcPois was started with is passed to ApiBase.cancel before
        // the superclass tears the activity down.
        ApiBase.cancel(this);
        super.onDestroy();
    }
}
