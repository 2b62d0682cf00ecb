/*
 * Shows one place on a map drawn by a local HTML page in a WebView, together with up to ten nearby
 * places fetched from the server and the user's own position. Data reaches the page only through
 * javascript: URLs carrying JSON. The page calls back through MapJsBridge, and its showWindows
 * call sets windowShown and triggers the first drawing, so anything that arrives earlier waits in
 * displayList and myPosition until then. The nearby result is split into four category lists and
 * cut down to displayList, whose order fixes the 1-based marker indexes that the page passes back
 * to detail. A plan place without a poi_id can have its coordinates edited in another activity,
 * and finish hands the changed place back to the caller.
 */
package com.jalrarex.chufaba.moudles.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.common.view.MapAppChooserDialog;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.LocationNearVO;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDetailMapActivity extends BaseActivity {

    /**
     * Methods exposed to the page's JavaScript as "jsObject". WebView calls them on a background
     * thread, so each one posts its work to handler before it touches views or fields.
     */
    class MapJsBridge {
        @JavascriptInterface
        public void showWindows() {
            // The order matters: the main place is drawn first, then the nearby markers, then the
            // own-position marker, which is drawn only if myPosition holds a valid coordinate.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Once this is true, handleNearby and locationCallback draw straight onto the
                    // page instead of waiting for this call.
                    windowShown = true;
                    showLocationOnMap();
                    loadNearMap();
                    if (CommonUtils.isValidCoordinate(myPosition.latitude, myPosition.longitude)) {
                        showMyPositionMarker();
                    }
                }
            });
        }

        /**
         * The index is 1-based and matches the "index" that loadNearMap assigns (i + 1). Index 0
         * is the main place from showLocationOnMap, so it and any out-of-range value open nothing.
         */
        @JavascriptInterface
        public void detail(final int index) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The bound is checked against the current displayList, which handleNearby can
                    // rebuild after the markers were sent.
                    if (index > 0 && index <= displayList.size()) {
                        Intent intent = new Intent(LocationDetailMapActivity.this, LocationDetailActivity.class);
                        Location location = displayList.get(index - 1).location;
                        intent.putExtra("location_entity", location);
                        intent.putExtra("location_mode_type", LocationDetailActivity.MODE_ADD_TO_PLAN);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private ImageView myPositionButton;
    private Location location;
    private MapAppChooserDialog navigationDialog;
    private WebView webView;
    /**
     * Created during field initialisation on the thread that constructs the activity, so runnables
     * posted from the bridge run where views may be touched.
     */
    private Handler handler = new Handler();
    private View loadingLayout;

    /**
     * Holds at most ten nearby places in marker order: the entry at position i is the place whose
     * marker index is i + 1.
     */
    private List<LocationVO> displayList = new ArrayList<LocationVO>();
    /**
     * Only its fields are overwritten, from the manager's cached position in loadNearbyLocations
     * and from locationCallback.
     */
    private final PositionVO myPosition = new PositionVO();

    /**
     * Set only by showWindows. Until then, handleNearby and locationCallback store their data
     * without drawing it.
     */
    private boolean windowShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_detail_map);

        // A saved state takes precedence over the intent extra, so coordinates edited earlier in
        // this activity survive recreation.
        location = getIntent().getParcelableExtra("location_entity");
        if (savedInstanceState != null) {
            location = savedInstanceState.getParcelable("location_entity");
        }
        setTitle("地图");
        initViews();
        // Starts the nearby request and copies any cached own position. The map itself is drawn
        // later, from showWindows.
        loadNearbyLocations();
        // Asks for a single location fix, which arrives in locationCallback.
        ChufabaApplication.getMapLocationManager().requestLocationOnce(locationCallback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        webView = (WebView) findViewById(R.id.location_detail_map);
        // JavaScript is required both for the javascript: URL calls and for the page to reach
        // MapJsBridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        myPositionButton = (ImageView) findViewById(R.id.location_detail_map_my_position);
        myPositionButton.setOnClickListener(clickListener);
        loadingLayout = findViewById(R.id.location_detail_map_loading_layout);
        loadingLayout.setVisibility(View.GONE);
        // Giving it a click listener makes the view clickable, so while it is shown it takes taps
        // meant for the map. clickListener has no case for its id.
        loadingLayout.setOnClickListener(clickListener);
        View resetCoordinate = findViewById(R.id.location_detail_map_reset_position);
        // Coordinate editing is offered only for a place that has no positive poi_id and belongs
        // to a plan (positive plan_id).
        if (location.poi_id <= 0 && location.plan_id > 0) {
            resetCoordinate.setVisibility(View.VISIBLE);
            resetCoordinate.setOnClickListener(clickListener);
        } else {
            resetCoordinate.setVisibility(View.GONE);
        }
        // The interface is registered before loadUrl so that the loaded page can call jsObject.
        webView.addJavascriptInterface(new MapJsBridge(), "jsObject");
        webView.loadUrl("file:///android_asset/location_detail_map.html");
    }

    /**
     * True while the nearby request is outstanding. onBackPressed clears it instead of leaving on
     * that press.
     */
    private boolean loadingNearby = false;

    private void loadNearbyLocations() {
        if (location != null) {
            // The search is centred on the place's own coordinates. When offline the request is
            // skipped, toasts are not shown and displayList stays as it was.
            final PositionVO position = new PositionVO();
            position.latitude = location.latitude;
            position.longitude = location.longitude;
            if (NetworkUtils.isNetworkConnected()) {
                loadingNearby = true;
                showLoadingView();
                PoiRequests.searchNearby(this, position, location.poi_id, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onSuccess(int requestCode, Object result) {
                        handleNearby(requestCode, (LocationNearVO) result);
                    }

                    @Override
                    public void onFailure(int requestCode, Throwable error) {
                        // On failure the previous lists and markers stay as they were; only the
                        // loading state is cleared.
                        ToastUtils.showMessage("暂时无法获取附近的地点");
                        loadingNearby = false;
                        removeLoadingView();
                    }

                    public void handleNearby(int requestCode, LocationNearVO result) {
                        loadingNearby = false;
                        removeLoadingView();
                        // A null result or a null list leaves the earlier category lists and
                        // displayList untouched.
                        if (result != null && result.locationVOList != null) {
                            List<LocationVO> locationList = result.locationVOList;
                            // The category lists and displayList are rebuilt from this result.
                            scenicList.clear();
                            foodList.clear();
                            hotelList.clear();
                            moreList.clear();
                            displayList.clear();
                            classifyLocations(locationList);
                            buildDisplayList();
                            // If the page is not ready yet, showWindows draws the new displayList
                            // later.
                            if (windowShown) {
                                loadNearMap();
                            }
                        }
                    }
                });
            }
            // The manager's last known position, if it has one, is used at once, so navigation and
            // the marker do not have to wait for locationCallback.
            if (ChufabaApplication.getMapLocationManager() != null) {
                PositionVO pv = ChufabaApplication.getMapLocationManager().getLocation();
                if (pv != null) {
                    myPosition.latitude = pv.latitude;
                    myPosition.longitude = pv.longitude;
                }
            }
        }
    }

    private void removeLoadingView() {
        // Detaches loadingLayout from the root layout rather than hiding it. showLoadingView only
        // changes its visibility and does not add it back.
        RelativeLayout parentView = (RelativeLayout) findViewById(R.id.root);
        parentView.removeView(loadingLayout);
    }

    private void showLoadingView() {
        loadingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While the nearby request runs, the first back press only clears the flag, and the second
        // press leaves.
        if (loadingNearby) {
            loadingNearby = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        // The navigation item is offered only when the place has valid coordinates. Any earlier
        // copy is removed before inflating, so preparing the menu again does not add a second
        // item.
        if (CommonUtils.isValidCoordinate(location.latitude, location.longitude)) {
            menu.removeItem(R.id.location_detail_map_navigation);
            getMenuInflater().inflate(R.menu.location_detail_map_menu, menu);
            result = true;
        } else {
            result = super.onPrepareOptionsMenu(menu);
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("location_entity", location);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.location_detail_map_navigation:
                // Navigation needs a valid own position. The dialog is built once from myPosition
                // and location, then reused on later selections.
                if (location != null && myPosition != null && CommonUtils.isValidCoordinate(myPosition.latitude, myPosition.longitude)) {
                    if (navigationDialog == null) {
                        navigationDialog = new MapAppChooserDialog(this, myPosition, location);
                    }
                    navigationDialog.show();
                } else {
                    ToastUtils.showMessage(getString(R.string.error_get_user_location));
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every non-null position updates myPosition. The marker is redrawn only when the page is
     * ready and the coordinate is valid. Failures leave myPosition unchanged.
     */
    private MapLocationManager.LocationChangeCallBack locationCallback = new MapLocationManager.LocationChangeCallBack() {

        @Override
        public void onLocationChange(PositionVO position) {
            if (position != null) {
                myPosition.latitude = position.latitude;
                myPosition.longitude = position.longitude;
                if (windowShown && CommonUtils.isValidCoordinate(position.latitude, position.longitude)) {
                    showMyPositionMarker();
                }
            }
        }

        @Override
        public void onLocateFail() {

        }
    };

    private List<LocationVO> scenicList = new ArrayList<LocationVO>();
    private List<LocationVO> foodList = new ArrayList<LocationVO>();
    private List<LocationVO> hotelList = new ArrayList<LocationVO>();
    private List<LocationVO> moreList = new ArrayList<LocationVO>();

    /**
     * Entries that are null, or whose location is null, are dropped. Category strings must match
     * exactly; anything else, including a null category, goes to moreList.
     */
    private void classifyLocations(List<LocationVO> locationList) {
        for (LocationVO vo : locationList) {
            if (vo != null && vo.location != null) {
                if ("景点".equals(vo.location.category)) {
                    scenicList.add(vo);
                } else if ("美食".equals(vo.location.category)) {
                    foodList.add(vo);
                } else if ("住宿".equals(vo.location.category)) {
                    hotelList.add(vo);
                } else {
                    moreList.add(vo);
                }
            }
        }
    }

    // Takes up to 5 scenic, 3 food, 1 hotel and 1 other place, then fills up to 10 from the leftovers.
    private void buildDisplayList() {
        // Overflow beyond each quota is kept in category order for the final fill. Example: 7
        // scenic, 1 food, 0 hotel and 4 other give 5+1+0+1 = 7 entries, plus a discard list of 2
        // scenic and 3 other. The loop then adds 2 scenic and 1 other to reach 10.
        List<LocationVO> displayDiscardList = new ArrayList<LocationVO>();
        if (scenicList.size() > 5) {
            displayList.addAll(scenicList.subList(0, 5));
            displayDiscardList.addAll(scenicList.subList(5, scenicList.size()));
        } else {
            displayList.addAll(scenicList);
        }
        if (foodList.size() > 3) {
            displayList.addAll(foodList.subList(0, 3));
            displayDiscardList.addAll(foodList.subList(3, foodList.size()));
        } else {
            displayList.addAll(foodList);
        }
        if (hotelList.size() > 1) {
            displayList.addAll(hotelList.subList(0, 1));
            displayDiscardList.addAll(hotelList.subList(1, hotelList.size()));
        } else {
            displayList.addAll(hotelList);
        }
        // At most one "other" place goes in directly, and the rest join the discard list.
        if (moreList.size() >= 1) {
            displayList.addAll(moreList.subList(0, 1));
            displayDiscardList.addAll(moreList.subList(1, moreList.size()));
        } else {
            displayList.addAll(moreList);
        }
        // The loop stops at 10 entries or when the discards run out, whichever comes first.
        for (int i = 0; i < displayDiscardList.size() && displayList.size() < 10; i++) {
            displayList.add(displayDiscardList.get(i));
        }
    }

    /**
     * The editor starts from the place's current name, city and coordinates. Request code 101 is
     * matched in onActivityResult.
     */
    private void openCoordinateEditor() {
        Intent intent = new Intent(this, LocationSetCoordinateActivity.class);
        intent.putExtra(LocationSetCoordinateActivity.EXTRA_NAME, location.getName());
        intent.putExtra(LocationSetCoordinateActivity.EXTRA_CITY, location.city);
        intent.putExtra(LocationSetCoordinateActivity.EXTRA_LAT, location.latitude);
        intent.putExtra(LocationSetCoordinateActivity.EXTRA_LNG, location.longitude);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A missing extra yields 10000, which then goes through the same comparison
                    // and validity check as a real value.
                    double lat = data.getDoubleExtra(LocationSetCoordinateActivity.EXTRA_LAT, 10000);
                    double lng = data.getDoubleExtra(LocationSetCoordinateActivity.EXTRA_LNG, 10000);
                    String city = data.getStringExtra(LocationSetCoordinateActivity.EXTRA_CITY);
                    // The returned values are compared exactly with the stored ones. If they are
                    // identical, nothing is redrawn and locationChanged stays as it was.
                    if (lat != location.latitude || lng != location.longitude) {
                        locationChanged = true;
                        // Rounds to six decimals through decimalFormat, for example 39.9042123
                        // becomes "39.904212" and then 39.904212. The US symbols keep '.' as the
                        // separator, so parseDouble accepts the result.
                        location.latitude = Double.parseDouble(decimalFormat.format(lat));
                        location.longitude = Double.parseDouble(decimalFormat.format(lng));
                        location.city = city;
                        // For a valid coordinate, the main marker is redrawn and the nearby places
                        // are fetched again for the new centre. Otherwise the page is told to
                        // clear its map.
                        if (CommonUtils.isValidCoordinate(location.latitude, location.longitude)) {
                            showLocationOnMap();
                            loadNearbyLocations();
                        } else {
                            webView.loadUrl("javascript:clearAll()");
                        }
                        // Makes onPrepareOptionsMenu run again, so the navigation item follows the
                        // new coordinate's validity.
                        invalidateOptionsMenu();
                    }
                }
                break;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.location_detail_map_my_position:
                    panToMyPosition();
                    break;
                case R.id.location_detail_map_reset_position:
                    openCoordinateEditor();
                    break;
            }
        }
    };

    /**
     * Set only when the editor returned coordinates that differ from the stored ones.
     */
    private boolean locationChanged = false;

    @Override
    public void finish() {
        // The edited place is returned only after a change. Otherwise setResult is not called
        // here.
        if (locationChanged) {
            Intent intent = new Intent();
            intent.putExtra("location_entity", location);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Passes the same activity object that searchNearby received.
        ApiBase.cancel(this);
        ChufabaApplication.getMapLocationManager().destory();
        super.onDestroy();
    }

    /**
     * The main place is sent as a one-element array with index 0, which detail ignores. Its image
     * names carry a ".png" suffix, while loadNearMap sends bare names.
     */
    private void showLocationOnMap() {
        if (location != null) {
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", location.name);
                obj.put("lat", location.latitude);
                obj.put("lng", location.longitude);
                obj.put("name_en", location.name_en);
                obj.put("index", 0);
                obj.put("city", location.city);
                obj.put("country", location.country);
                if ("美食".equals(location.category)) {
                    obj.put("image", "food.png");
                    obj.put("category", "food");
                } else if ("景点".equals(location.category)) {
                    obj.put("image", "sight.png");
                    obj.put("category", "sight");
                } else if ("住宿".equals(location.category)) {
                    obj.put("image", "hotel.png");
                    obj.put("category", "hotel");
                } else {
                    obj.put("image", "more.png");
                    obj.put("category", "more");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(obj);
            // The JSON is passed as a quoted JavaScript string, and each % is sent as %25 because
            // the javascript: URL is percent-decoded.
            String data = JSONObject.quote(array.toString());
            data = data.replace("%", "%25");
            webView.loadUrl("javascript:showmap(" + data + ")");
        }
    }

    private void showMyPositionMarker() {
        if (myPosition != null) {
            // Coordinates are written into the call with Java's default double-to-string
            // conversion.
            webView.loadUrl("javascript:setMyPositionMarker(" + myPosition.latitude + "," + myPosition.longitude + ")");
        }
    }

    private void panToMyPosition() {
        if (myPosition != null) {
            webView.loadUrl("javascript:panToPosition(" + myPosition.latitude + "," + myPosition.longitude + ")");
        } else {
            ToastUtils.showMessage(getString(R.string.error_get_user_location));
        }
    }

    /**
     * Does nothing for an empty list, so markers from an earlier result stay on the page.
     */
    private void loadNearMap() {
        if (displayList != null && displayList.size() > 0) {
            JSONArray array = new JSONArray();
            try {
                for (int i = 0; i < displayList.size(); i++) {
                    LocationVO vv = displayList.get(i);
                    JSONObject json = new JSONObject();
                    json.put("name", vv.location.name);
                    json.put("lat", vv.location.latitude);
                    json.put("lng", vv.location.longitude);
                    json.put("name_en", vv.location.name_en);
                    // This 1-based index is the value the page later passes to detail, which reads
                    // displayList at index - 1.
                    json.put("index", (i + 1));
                    // City and country are sent only when not blank, unlike the main place, which
                    // always carries both keys.
                    if (!StringUtils2.isBlank(vv.location.city)) {
                        json.put("city", vv.location.city);
                    }
                    if (!StringUtils2.isBlank(vv.location.country)) {
                        json.put("country", vv.location.country);
                    }
                    json.put("distance", formatDistance(vv.distance));
                    if ("美食".equals(vv.location.category)) {
                        json.put("image", "food");
                        json.put("category", "food");
                    } else if ("景点".equals(vv.location.category)) {
                        json.put("image", "sight");
                        json.put("category", "sight");
                    } else if ("住宿".equals(vv.location.category)) {
                        json.put("image", "hotel");
                        json.put("category", "hotel");
                    } else {
                        json.put("image", "more");
                        json.put("category", "more");
                    }
                    array.put(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = JSONObject.quote(array.toString());
            data = data.replace("%", "%25");
            webView.loadUrl("javascript:loadNearMap(" + data + ")");
        }
    }

    /**
     * Formats to exactly six fraction digits with '.' as the separator, whatever the device
     * locale.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Values below 1000 are floored to whole metres, and larger values are truncated to whole
     * kilometres. For example, 999.7 gives "999m", 1500 gives "1km" and 2999 gives "2km".
     */
    private String formatDistance(double dis) {
        String result = "";
        if (dis < 1000) {
            result = (int) Math.floor(dis) + "m";
        } else {
            result = (int) (dis / 1000) + "km";
        }
        return result;
    }
}
