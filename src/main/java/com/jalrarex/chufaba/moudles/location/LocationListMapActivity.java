/*
 * Shows a trip's locations, grouped by day, as markers on a map page loaded into a WebView, and
 * lets the user step through them one at a time. Day lists come from the intent or the saved
 * state. Null and out-of-range entries are dropped, and the rest are turned into JSON that
 * loadMapData passes to the page's showmap function, either for all days at once or for a single
 * day. The page calls back through JsBridge: show marks the map ready and triggers the first load,
 * setIndex syncs the selected marker, and detail opens a location's detail screen. curIndex,
 * curDay and allDaysMode are shared by the day picker, the arrow buttons and the bridge, and each
 * change to them is followed by refreshing the arrow icons.
 */
package com.jalrarex.chufaba.moudles.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.CustomDayPicker;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.DayVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListMapActivity extends BaseActivity {

    /**
     * Key for the list of per-day location lists, used both as an intent extra and in saved state,
     * so a recreated activity can find the same data under it.
     */
    public static final String LOCATIONS_EXTRA = LocationListMapActivity.class.getName() + "_locations";
    /**
     * Key for the zero-based day to show on open; the default, -1, means all days.
     */
    public static final String CUR_DAY_EXTRA = LocationListMapActivity.class.getName() + "_cur_day";

	private WebView webView;
	private CustomDayPicker dayPicker;
	private ImageView upButton, downButton, myPositionButton;

    private CommonDialog2 dialog;

    /**
     * curDay is a zero-based index into dayLocations, or -1 for all days. locationCount is the
     * total after invalid entries are dropped, and it bounds the down arrow in all-days mode.
     * curIndex is the selected marker, counted within the shown day or across all days.
     */
    private int curDay = -1, locationCount, curIndex = 0;
	private boolean allDaysMode = true;
    /**
     * Starts at 10000, 10000, beyond any real latitude or longitude, until initLocation or
     * locationCallback overwrites its fields; the object itself is kept and only its fields
     * change.
     */
    private final PositionVO myPosition = new PositionVO(10000, 10000);

	/**
	 * Outer index is the zero-based day; a day's entry may be null.
	 */
	private final ArrayList<ArrayList<Location>> dayLocations = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent wins; saved state is read only when the intent carries no locations.
        ArrayList<ArrayList<Location>> days = (ArrayList<ArrayList<Location>>) getIntent().getSerializableExtra(LOCATIONS_EXTRA);
        curDay = getIntent().getIntExtra(CUR_DAY_EXTRA, -1);
        if (days == null && savedInstanceState != null && savedInstanceState.containsKey(LOCATIONS_EXTRA)) {
            days = (ArrayList<ArrayList<Location>>) savedInstanceState.getSerializable(LOCATIONS_EXTRA);
            curDay = savedInstanceState.getInt(CUR_DAY_EXTRA, -1);
        }
        // The mode follows curDay: -1 shows all days, and any other value shows a single day.
        allDaysMode = curDay == -1;
        if (days != null) {
            dayLocations.addAll(days);
            // Filtering runs before counting so that locationCount matches the entries the map is
            // given.
            removeInvalidLocations();
            for (ArrayList<Location> dayLocation : dayLocations) {
                if (dayLocation != null) {
                    locationCount += dayLocation.size();
                }
            }
        }

		setContentView(R.layout.location_list_map);
        setTitle("行程地图");

		initViews();
		initLocation();

        // Periodic fixes arrive in locationCallback; onDestroy talks to the same manager on
        // teardown.
        ChufabaApplication.getMapLocationManager().requestLocationPeriod(locationCallback);
	}

    /**
     * Removes entries in place; after each removal, index steps back one so the element that
     * shifted into the freed slot is still checked, e.g. removing entry 1 of [a, bad, c] moves c
     * to 1, and it is tested next.
     */
    private void removeInvalidLocations() {
        for (ArrayList<Location> dayLocation : dayLocations) {
            if (dayLocation == null) {
                dayLocation = new ArrayList<>();
            }
            for (int index = 0; index < dayLocation.size(); index++) {
                Location location = dayLocation.get(index);
                if (location == null || !CommonUtils.isValidCoordinate(location.latitude, location.longitude)) {
                    dayLocation.remove(index);
                    index--;
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		webView = (WebView) findViewById(R.id.location_list_map);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());

		upButton = (ImageView) findViewById(R.id.location_list_map_up);
		downButton = (ImageView) findViewById(R.id.location_list_map_down);
        myPositionButton = (ImageView) findViewById(R.id.location_list_map_my_position);
		upButton.setOnClickListener(clickListener);
		downButton.setOnClickListener(clickListener);
        myPositionButton.setOnClickListener(clickListener);

		dayPicker = (CustomDayPicker) findViewById(R.id.location_list_map_day_picker);
		dayPicker.setOnDayChangedListener(dayChangedListener);

		// The page reaches this object as jsObject; it is registered before loadUrl so the script
		// can call back once the map is built.
		webView.addJavascriptInterface(new JsBridge(), "jsObject");
		webView.loadUrl("file:///android_asset/location_list_map.html");
	}

	private void initLocation() {
		// The picker's selection is passed as curDay + 2, so all days (-1) passes 1 and the first
		// day (0) passes 2.
		dayPicker.setDays(buildDayVOs(), curDay + 2);
        // Seeds myPosition from the manager's last fix, if any, so the user's marker can appear
        // before the first periodic update.
        if (ChufabaApplication.getMapLocationManager() != null) {
            PositionVO posVO = ChufabaApplication.getMapLocationManager().getLocation();
            if (posVO != null) {
                myPosition.latitude = posVO.latitude;
                myPosition.longitude = posVO.longitude;
            }
        }
	}

	/**
	 * Builds one picker entry per day, labelled DAY 1, DAY 2 and so on, with a subtitle of the
	 * day's distinct trimmed city names joined by dashes in first-seen order; e.g. cities Paris,
	 * Paris, Lyon give Paris-Lyon. A day with no named cities gets an empty subtitle.
	 */
	private List<DayVO> buildDayVOs() {
		List<DayVO> days = new ArrayList<>();

        int dayCount = dayLocations.size();
        // The builder and the set are shared by all days and reset at the top of each pass.
        StringBuilder sb = new StringBuilder(20);
        Set<String> cities = new HashSet<>(5);
        for (int i = 0; i < dayCount; i++) {
            DayVO day = new DayVO();
            day.day = i + 1;
            day.dayName = "DAY " + day.day;

            List<Location> locations = dayLocations.get(i);
            cities.clear();
            sb.setLength(0);
            if (!CommonUtils.isCollectionEmpty(locations)) {
                for (Location location : locations) {
                    if (location == null) {
                        continue;
                    }
                    String city = location.city;
                    if (TextUtils.isEmpty(city)) {
                        continue;
                    }
                    city = city.trim();
                    if (!cities.contains(city)) {
                        cities.add(city);
                        sb.append(city).append("-");
                    }
                }
                // Drops the trailing dash left by the last append.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
            day.locationName = sb.toString();
            days.add(day);
        }

		return days;
	}

    /**
     * Up is enabled whenever curIndex > 0. Down is enabled while curIndex is below the last index:
     * locationCount - 1 across all days, or the shown day's size - 1; e.g. with 4 locations on the
     * day, index 3 disables it. An empty day disables both.
     */
    private void updateArrowButtons() {
        if (curIndex > 0) {
            upButton.setImageResource(R.drawable.location_list_map_pre_bg);
        } else {
            upButton.setImageResource(R.drawable.location_list_prevmap_disabled);
        }
        if (allDaysMode) {
            if (curIndex < (locationCount - 1)) {
                downButton.setImageResource(R.drawable.location_list_map_next_bg);
            } else {
                downButton.setImageResource(R.drawable.location_list_nextmap_disabled);
            }
        } else {
            // If curDay does not index a list, the down icon is left as it was.
            if (curDay > -1 && dayLocations.size() > curDay) {
                List<Location> locations = dayLocations.get(curDay);
                if (CommonUtils.isCollectionEmpty(locations)) {
                    upButton.setImageResource(R.drawable.location_list_prevmap_disabled);
                    downButton.setImageResource(R.drawable.location_list_nextmap_disabled);
                } else {
                    if (curIndex < locations.size() - 1) {
                        downButton.setImageResource(R.drawable.location_list_map_next_bg);
                    } else {
                        downButton.setImageResource(R.drawable.location_list_nextmap_disabled);
                    }
                }
            }
        }
    }

	private void refreshButtons() {
		updateArrowButtons();
	}

	/**
	 * Serializes one day's locations in order. Each gets day -1 and an index that starts at 0
	 * within that day, the same numbering curIndex and detail use in single-day mode. An
	 * out-of-range dayIndex or a null day yields an empty array.
	 */
	private String buildDayJson(int dayIndex) {
		JSONArray jsonArray = new JSONArray();
		if (!CommonUtils.isIndexOutOfBounds(dayIndex, dayLocations)) {
            List<Location> tempLocations = dayLocations.get(dayIndex);
            if (tempLocations != null) {
                int index = 0;
                for (int i = 0; i < tempLocations.size(); i++) {
                    jsonArray.put(buildLocationJson(tempLocations.get(i), -1, index));
                    index++;
                }
            }
        }
		return jsonArray.toString();
	}

	/**
	 * Describes one marker for the page: coordinates, names, the given day and index, and an icon
	 * and category chosen from three known category labels, with more.png for anything else. A
	 * JSONException is only printed, so a partly filled object is still returned.
	 */
	private JSONObject buildLocationJson(Location location, int day, int index) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", location.name);
			jsonObject.put("name_en", location.name_en);
			jsonObject.put("lat", location.latitude);
			jsonObject.put("lng", location.longitude);
			jsonObject.put("city", location.city);
			jsonObject.put("country", location.country);
			jsonObject.put("day", day);
			if ("美食".equals(location.category)) {
				jsonObject.put("image", "food.png");
				jsonObject.put("category", "food");
			} else if ("景点".equals(location.category)) {
				jsonObject.put("image", "sight.png");
				jsonObject.put("category", "sight");
			} else if ("住宿".equals(location.category)) {
				jsonObject.put("image", "hotel.png");
				jsonObject.put("category", "hotel");
			} else {
				jsonObject.put("image", "more.png");
				jsonObject.put("category", "more");
			}
			jsonObject.put("index", index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Serializes every day's locations into one array. day is the zero-based list position,
	 * counted even for null days so it stays aligned with dayLocations, and index runs across all
	 * days; e.g. days of sizes 2 and 3 give indexes 0 to 4, with the second day starting at 2.
	 */
	private String buildAllLocationsJson() {
		JSONArray jsonArray = new JSONArray();
		int index = 0;
        int day = -1;
		for (ArrayList<Location> locations : dayLocations) {
            day++;
            if (locations == null) {
                continue;
            }
			for (Location location : locations) {
				jsonArray.put(buildLocationJson(location, day, index));
				index++;
			}
		}
		return jsonArray.toString();
	}

    /**
     * Asks the page to select marker curIndex, numbered within whatever data the last showmap call
     * loaded.
     */
    private void showLocationAt() {
        webView.loadUrl("javascript:showLocation(" + curIndex + ")");
    }

    /**
     * Does nothing until the page has called show; an invalid position is not sent.
     */
    private void showMyLocation() {
        if (!mapReady) {
            return;
        }
        if (CommonUtils.isValidCoordinate(myPosition.latitude, myPosition.longitude)) {
            webView.loadUrl("javascript:showCurLocation(" + myPosition.latitude + ","
                    + myPosition.longitude + ")");
        }
    }

    /**
     * Centres on the user only when a valid position is known; otherwise it shows a message saying
     * the location could not be found.
     */
    private void focusMyLocation() {
        if (!mapReady) {
            return;
        }

        if (CommonUtils.isValidCoordinate(myPosition.latitude, myPosition.longitude)) {
            webView.loadUrl("javascript:focusCurLocation()");
        } else {
            ToastUtils.showMessage(getString(R.string.error_get_user_location));
        }
    }

	private void loadMapData() {
		String jsonStr;
		if (allDaysMode) {
			jsonStr = buildAllLocationsJson();
			// The JSON is embedded in a single-quoted script literal, so each backslash and ' is
			// escaped, and each % is sent as %25 because the javascript: URL is percent-decoded. The
			// trailing arguments are the all-days flag and the day index, which is 0 when showing
			// all days.
			webView.loadUrl("javascript:showmap('" + StringUtils2.escapeJs(jsonStr).replace("%", "%25")
                    + "'," + true + "," + 0 + ")");
		} else {
			// In single-day mode, the day index sent is curDay, the same index used for
			// dayLocations.
			jsonStr = buildDayJson(curDay);
			webView.loadUrl("javascript:showmap('" + StringUtils2.escapeJs(jsonStr).replace("%", "%25")
                    + "'," + false + "," + curDay + ")");
		}
	}

	/**
	 * Picker position 0 means all days, and position n selects zero-based day n - 1. The map is
	 * reloaded and the selection reset to the first marker before the arrows refresh.
	 */
	private CustomDayPicker.OnDayChangedListener dayChangedListener = new CustomDayPicker.OnDayChangedListener() {
		@Override
		public void onDayChanged(int newDay, int oldDay) {
			LogUtils.debug("json_map", "daychanged: newValue =" + newDay + " oldvalue=" + oldDay);
			if (newDay == 0) {
				allDaysMode = true;
			} else {
				allDaysMode = false;
                curDay = newDay - 1;
			}
			loadMapData();
            curIndex = 0;
			refreshButtons();
		}
	};

	/**
	 * An arrow click moves curIndex by one, within the same bounds updateArrowButtons uses, then
	 * moves the map and refreshes the icons; at a bound, the click does nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.location_list_map_up:
				if (curIndex > 0) {
					curIndex -= 1;
                    showLocationAt();
					refreshButtons();
				}
				break;
			case R.id.location_list_map_down:
				if (allDaysMode) {
					if (curIndex < locationCount - 1) {
						curIndex += 1;
                        showLocationAt();
						refreshButtons();
					}
				} else {
					if (curDay < dayLocations.size()) {
						List<Location> locations = dayLocations.get(curDay);
						if (locations != null && curIndex < locations.size() - 1) {
							curIndex += 1;
                            showLocationAt();
							refreshButtons();
						}
					}
				}
				break;
            case R.id.location_list_map_my_position:
                if (myPosition != null) {
                    focusMyLocation();
                } else {
                    if (dialog == null || !CommonUtils.isValidCoordinate(myPosition.latitude, myPosition.longitude)) {
                        dialog = new CommonDialog2(LocationListMapActivity.this);
                        dialog.setShowTitle(false);
                        dialog.setShowCancelButton(false);
                        dialog.setConfirmText(getString(R.string.common_i_know));
                        dialog.setMessage(getString(R.string.error_getting_my_location));
                    }
                    dialog.show();
                }
                break;
			default:
				break;
			}
		}
	};

	/**
	 * Methods marked JavascriptInterface are called on a WebView background thread, not the UI
	 * thread, so each one posts its work to the view before touching fields or views.
	 */
	class JsBridge {

		@JavascriptInterface
		public void show() {
			webView.post(new Runnable() {
				@Override
				public void run() {
                    // From here on, showMyLocation and focusMyLocation send their calls to the
                    // script.
                    mapReady = true;
					loadMapData();
                    showMyLocation();
					curIndex = 0;
					refreshButtons();
				}
			});
		}

		@JavascriptInterface
		public void setIndex(final int index) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// Keeps the arrows in step when the user picks a marker on the map itself; the
					// page's index is taken as given.
					curIndex = index;
					updateArrowButtons();
				}
			});
		}

		/**
		 * index uses the numbering of the JSON the page was given: within the day in single-day
		 * mode, and across all days otherwise.
		 */
		@JavascriptInterface
		public void detail(final int index) {
			webView.post(new Runnable() {
				@Override
				public void run() {
			Location location = null;
			if (!allDaysMode) {
                List<Location> locations = dayLocations.get(curDay);
                if (locations != null && index >= 0 && index < locations.size()) {
                    location = locations.get(index);
                }
			} else {
                // index counts across all days, so walk the days to find the entry
                int tempIndex = index;
                for (ArrayList<Location> locations : dayLocations) {
                    if (locations == null) {
                        continue;
                    }
					// E.g. with days of sizes 2 and 3, index 3 passes the first day (3 - 2 = 1)
					// and takes entry 1 of the second.
					if (tempIndex >= locations.size()) {
						tempIndex -= locations.size();
					} else {
						location = locations.get(tempIndex);
						break;
					}
				}
			}
			// An index that matches no entry opens nothing.
			if (location != null) {
				Intent intent = new Intent(LocationListMapActivity.this, LocationDetailActivity.class);
                intent.putExtra("location_entity", location);
                intent.putExtra("location_mode_type", LocationDetailActivity.MODE_PLAN);
                startActivity(intent);
			}
				}
			});
		}
	}

    /**
     * Set only by JsBridge.show and never reset here.
     */
    private boolean mapReady = false;
    /**
     * Each fix overwrites myPosition's fields and redraws the user's marker if the map is ready;
     * failures are ignored.
     */
    private MapLocationManager.LocationChangeCallBack locationCallback = new MapLocationManager.LocationChangeCallBack() {
        @Override
        public void onLocationChange(PositionVO position) {
            if (position != null) {
                myPosition.latitude = position.latitude;
                myPosition.longitude = position.longitude;
                showMyLocation();
            }
        }

        @Override
        public void onLocateFail() {

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the filtered lists and the current day so that onCreate can fall back to them when
        // the intent holds no locations.
        outState.putSerializable(LOCATIONS_EXTRA, dayLocations);
        outState.putInt(CUR_DAY_EXTRA, curDay);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the periodic request made in onCreate.
        ChufabaApplication.getMapLocationManager().destory();
        super.onDestroy();
    }
}
