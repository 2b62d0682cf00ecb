/*
 * Shows nearby places on a map drawn by a local HTML page in a WebView, and keeps that page in
 * step with the search query and the user's position. The page drives startup through the jsObject
 * bridge: initMap asks for the centre, show marks the map ready and starts the first search, and
 * detail opens a tapped place. Search results replace the shared locations list and are pushed to
 * the page as JSON through javascript: URLs. Periodic fixes from the application's location
 * manager update myPosition and the page's current-location marker. Pushes of results and of the
 * user's position wait for mapReady, so any made before show are dropped.
 */
package com.jalrarex.chufaba.moudles.location.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationNearMapFragment extends Fragment {
	/**
	 * Both keys are built from the container fragment's class name, and onSaveInstanceState reuses
	 * the same keys for saved state.
	 */
	public static String positionVoKey = LocationNearContainerFragment.class.getName() + "_position_vo";
	public static String poiIdKey = LocationNearContainerFragment.class.getName() + "_poi_id";

	/**
	 * Passed to the nearby search as its radius; because it is public static, a change affects
	 * later searches of every instance.
	 */
	public static int searchRadius = 10000;

	/**
	 * Starts at a sentinel, so the first onQueryChanged with any other string counts as new; show
	 * later searches with whatever this holds.
	 */
	private String lastQuery = "no_data";
	private PositionVO position;
	private int locationType;
	/**
	 * Set only by onQueryChanged before a search and cleared by both callbacks; while true,
	 * onQueryChanged neither searches nor records the new query.
	 */
	private boolean loading;
	private WebView webView;
	private TextView errorTip;
	private ProgressBar progressBar;
	/**
	 * Bridge methods post here so that WebView calls and field updates run on this handler's
	 * looper instead of the JavaScript bridge thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by the page's show call; until then, results and position updates are not sent to the
	 * page.
	 */
	private boolean mapReady = false;
	/**
	 * Replaced wholesale on each successful search; the marker indexes sent to the page are
	 * positions in this list, and detail relies on that.
	 */
	private List<LocationVO> locations = new ArrayList<LocationVO>();
	private ImageView myPositionButton;//“回到我的位置”按钮
	/**
	 * Final and updated in place; the 10000.0 start values lie outside any real latitude, so the
	 * position counts as unknown until a fix or the manager's last location is copied in.
	 */
	private final PositionVO myPosition = new PositionVO(10000.0, 10000.0);//用于存放当前位置
	private CommonDialog2 gpsDialog;

	public static LocationNearMapFragment newInstance(PositionVO position, int locationType) {
		Bundle args = new Bundle();
		args.putParcelable(positionVoKey, position);
		args.putInt(poiIdKey, locationType);
		LocationNearMapFragment fragment = new LocationNearMapFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			position = getArguments().getParcelable(positionVoKey);
			locationType = getArguments().getInt(poiIdKey);
		}
		if (position == null && savedInstanceState != null && savedInstanceState.containsKey(positionVoKey)) {
			position = savedInstanceState.getParcelable(positionVoKey);
			locationType = savedInstanceState.getInt(poiIdKey);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.location_near_fragment_map_layout, container, false);
		webView = (WebView) view.findViewById(R.id.location_near_web_view);
		errorTip = (TextView) view.findViewById(R.id.location_near_web_error_tip);
		progressBar = (ProgressBar) view.findViewById(R.id.location_near_web_progressbar);
		myPositionButton = (ImageView) view.findViewById(R.id.location_near_web_my_position);
		myPositionButton.setOnClickListener(clickListener);

		// The page starts loading before the location request, but markers still wait for the
		// page's show call; initMyLocation seeds myPosition from the manager's last known location
		// so the button works before the first periodic fix.
		initWebView();
		initMyLocation();
		ChufabaApplication.getMapLocationManager().requestLocationPeriod(locationCallback);
		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.addJavascriptInterface(new JsInterface(), "jsObject");
		webView.loadUrl("file:///android_asset/location_near_map.html");
	}

	private void initMyLocation(){
		if(ChufabaApplication.getMapLocationManager()!=null){
			PositionVO tmpLocation = ChufabaApplication.getMapLocationManager().getLocation();
			if(tmpLocation!=null){
				this.myPosition.latitude = tmpLocation.latitude;
				this.myPosition.longitude = tmpLocation.longitude;
			}
		}
	}

	/**
	 * The null check covers calls made before onCreateView has created the WebView.
	 */
	public void enableSoftwareLayer() {
		if (webView != null) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public void enableHardwareLayer() {
		if (webView != null) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	/**
	 * Without a network, only the error tip is shown and the query is not stored. With no
	 * position, the query is only remembered for the search that show starts. Otherwise a search
	 * starts only if none is running and the query differs from the last one, so typing the same
	 * text twice searches once.
	 */
	public void onQueryChanged(String query) {
		if (NetworkUtils.isNetworkConnected()) {
			if (position == null) {
				lastQuery = query;
			} else {
				if (!loading && !lastQuery.equals(query)) {
					if (position != null) {
						loading = true;
						lastQuery = query;
						loadNearbyLocations();
					}
				}
			}
		} else {
			showErrorTip();
		}
	}

	/**
	 * Searches page 0 around the fragment's position using the current lastQuery and radius; show
	 * calls this directly, without setting loading.
	 */
	private void loadNearbyLocations() {
		if (position != null) {
			showLoading();
			hideErrorTip();
			PoiRequests.searchNearbyMore(getActivity(), position, locationType, 0, searchRadius, lastQuery, new ResultCallback() {

				@Override
				public void onSuccess(int statusCode, Object response) {
					handleLocations(statusCode, (List<LocationVO>) response);
				}

				@Override
				public void onFailure(int statusCode, Throwable error) {
					loading = false;
					hideLoading();
					showErrorTip();
				}

				// A null list leaves the previous list and markers untouched; otherwise the
				// markers are redrawn and then the user's marker is resent.
				public void handleLocations(int statusCode, List<LocationVO> locationVOList) {
					loading = false;
					hideLoading();
					if (locationVOList != null) {
						locations.clear();
						locations.addAll(locationVOList);
						showLocationsOnMap();
						updateMyLocationOnMap();
					}
				}
			});
		}
	}

	public void showLoading() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideLoading() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public void showErrorTip() {
		if (errorTip != null) {
			errorTip.setVisibility(View.VISIBLE);
		}
	}

	public void hideErrorTip() {
		if (errorTip != null) {
			errorTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing before the map is ready or while myPosition holds no valid fix.
	 */
	private void updateMyLocationOnMap() {
		if (mapReady && CommonUtils.isValidCoordinate(myPosition.latitude, myPosition.longitude)) {
			webView.loadUrl("javascript:showCurLocation(" + myPosition.latitude + "," + myPosition.longitude + ")");
		}
	}

	/**
	 * Sends no coordinates; the last ones reached the page through updateMyLocationOnMap.
	 */
	private void focusMyLocation() {
		if (mapReady) {
			if (CommonUtils.isValidCoordinate(myPosition.latitude, myPosition.longitude)) {
				webView.loadUrl("javascript:focusCurLocation()");
			} else {
				ToastUtils.showMessage(getString(R.string.error_get_user_location));
			}
		}
	}

	private void showLocationsOnMap() {
		if (mapReady && locations != null && webView != null) {
			JSONArray values = new JSONArray();
			try {
				for (int i = 0; i < locations.size(); i++) {
					LocationVO vo = locations.get(i);
					JSONObject object = new JSONObject();
					object.put("name", vo.location.getName());
					object.put("lat", vo.location.latitude);
					object.put("lng", vo.location.longitude);
					// The index ties each marker back to locations for the detail bridge call.
					object.put("index", i);
					if (!StringUtils2.isBlank(vo.location.city)) {
						object.put("city", vo.location.city);
					}
					if (!StringUtils2.isBlank(vo.location.country)) {
						object.put("country", vo.location.country);
					}
					object.put("distance", vo.distance);
					List<String> images = vo.location.getImages();
					if (images != null && images.size() > 0) {
						object.put("image", images.get(0));
					}
					// Category text maps to the page's four names; anything unmatched, including
					// null, becomes "more".
					if ("美食".equals(vo.location.category)) {
						object.put("category", "food");
					} else if ("景点".equals(vo.location.category)) {
						object.put("category", "sight");
					} else if ("住宿".equals(vo.location.category)) {
						object.put("category", "hotel");
					} else {
						object.put("category", "more");
					}
					// The rating is truncated, so 4.7 is sent as 4.
					object.put("rating", (int) vo.location.rating);
					values.put(object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON is embedded in a single-quoted JavaScript string, so each \ is doubled and
			// each ' is sent as \' (a name like O'Hare becomes O\'Hare). Each % is sent as %25
			// because the javascript: URL is percent-decoded.
			webView.loadUrl("javascript:showmap('" + StringUtils2.escapeJs(values.toString()).replace("%", "%25") + "')");
		}
	}

	/**
	 * Called from page script; each method posts to handler before touching the WebView or
	 * fragment fields.
	 */
	class JsInterface {

		/**
		 * 初始化地图
		 */
		@JavascriptInterface
		public void initMap() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Without a position, the page never receives initmap.
					if (position != null) {
						webView.loadUrl("javascript:initmap(" + position.latitude + "," + position.longitude + ")");
					}
				}
			});
		}

		/**
		 * 地图就绪，加载附近地点
		 */
		@JavascriptInterface
		public void show() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mapReady = true;
					loadNearbyLocations();
				}
			});
		}

		@JavascriptInterface
		public void detail(final int index) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The bounds check rejects an index that does not fit the current list, for
					// example one from an older result list after locations was replaced.
					if (index >= 0 && index < locations.size()) {
						Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
						intent.putExtra("location_entity", locations.get(index).location);
						intent.putExtra("location_mode_type", LocationDetailActivity.MODE_ADD_TO_PLAN);
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * 点击监听器
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.location_near_web_my_position:
				// A valid fix recentres the map; otherwise a single dialog, built when first
				// needed and then reused, reports the location failure.
				if (myPosition != null && CommonUtils.isValidCoordinate(myPosition.latitude, myPosition.longitude)) {
					focusMyLocation();
				} else {
					if (gpsDialog == null) {
						gpsDialog = new CommonDialog2(getActivity());
						gpsDialog.setShowTitle(false);
						gpsDialog.setShowCancelButton(false);
						gpsDialog.setConfirmText(getString(R.string.common_i_know));
						gpsDialog.setMessage(getString(R.string.error_getting_my_location));
					}
					gpsDialog.show();
				}
				break;
			}
		}
	};

	/**
	 * 定位回调
	 */
	private MapLocationManager.LocationChangeCallBack locationCallback = new MapLocationManager.LocationChangeCallBack() {

		@Override
		public void onLocationChange(PositionVO location) {
			// Null fixes are ignored and onLocateFail does nothing, so the last known position
			// stays on the map.
			if (location != null) {
				myPosition.latitude = location.latitude;
				myPosition.longitude = location.longitude;
				updateMyLocationOnMap();
			}
		}

		@Override
		public void onLocateFail() {
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the argument keys so that the fallback in onCreate can read them back.
		outState.putParcelable(positionVoKey, position);
		outState.putInt(poiIdKey, locationType);
	}

	@Override
	public void onDestroy() {
		// Tears down through the shared manager, paired with the requestLocationPeriod call in
		// onCreateView.
		ChufabaApplication.getMapLocationManager().destory();
		super.onDestroy();
	}

}
