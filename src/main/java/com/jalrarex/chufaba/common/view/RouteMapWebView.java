/*
 * Shows plan locations as markers on a map page running inside this WebView, either as one flat
 * list or grouped by day. Callers pass items through setData or setGroupedData. Each setter marks
 * the data dirty and renders at once if the page has already reported that it loaded; otherwise
 * rendering waits until the page calls show on the jsObject bridge. Rendering turns valid Location
 * coordinates into a JSON array for the page's showmap function. It also records which marker
 * index each list position received, so focusItem and focusGroupItem can later turn a list
 * position into a focusLocation call.
 */
package com.jalrarex.chufaba.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.enumType.LocationNodeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路线优化地图
 */
public class RouteMapWebView extends WebView {

    /**
     * Created on the constructing thread, normally the main thread. The bridge posts through it
     * because JavascriptInterface methods run on a WebView background thread.
     */
    private Handler handler = new Handler();

    /**
     * Used in flat mode only. Each setter clears the other mode's data, so at most one of items
     * and groupedItems holds entries.
     */
    private List<IPlanDetailItem> items;
    private LinkedHashMap<Integer, List<IPlanDetailItem>> groupedItems;

    // 每个点对应的标签index，-1表示不需要展示
    private List<Integer> mapIndexes = new ArrayList<>();
    /**
     * For each day, the marker index of each item in that day's list, or -1 where the item got no
     * marker. It is filled during rendering in grouped mode.
     */
    private LinkedHashMap<Integer, List<Integer>> dayIndexes = new LinkedHashMap<>();

    /**
     * pageLoaded turns true once the page calls back, and dataDirty marks data not yet pushed to
     * the page. A selectedDay of -1 selects flat mode; any higher value selects grouped mode and
     * is also passed to showmap.
     */
    private boolean pageLoaded = false;
    private boolean dataDirty = false;
    private int selectedDay = -1;

    public RouteMapWebView(Context context) {
        super(context);
        initWebView();
    }

    public RouteMapWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public RouteMapWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient());
        // The bridge is registered before loadUrl so the page can call jsObject.show() as soon as
        // it runs.
        addJavascriptInterface(new JsInterface(), "jsObject");
        loadUrl("file:///android_asset/route_optimize_map.html");
    }

    /**
     * Keeps only items whose marker type is neither transport nor memo, resets the grouped data,
     * and switches to flat mode. Example: for types location, transport, location, items holds two
     * entries, so positions given to focusItem count within this filtered list and not the
     * caller's list.
     */
    public void setData(List<IPlanDetailItem> locations) {
        if (null == items) {
            items = new ArrayList<IPlanDetailItem>();
        }
        items.clear();

        List<IPlanDetailItem> tempItems = new ArrayList<IPlanDetailItem>();
        for (int i = 0; i < locations.size(); i++) {
            int markerType = getMarkerType(locations.get(i));
            if (markerType != LocationNodeType.TRANSPORT.value() && markerType != LocationNodeType.MEMO.value()) {
                tempItems.add(locations.get(i));
            }
        }
        items.addAll(tempItems);

        if (null != groupedItems) {
            groupedItems.clear();
        }

        mapIndexes.clear();
        dataDirty = true;
        selectedDay = -1;

        if (pageLoaded) {
            renderMap();
            clearDirty();
        }
    }

    /**
     * Subtracts 2 from the item type, so an item type of 5 gives 3. A null item gives 0.
     */
    public int getMarkerType(IPlanDetailItem item) {
        if (item != null) {
            return item.getItemType() - 2;
        }
        return 0;
    }

    /**
     * A null map is ignored, and the previous data and mode stay as they were. Otherwise the
     * entries are copied into this view's own map and the flat list is emptied. Passing -1 as
     * selectedDay leaves both modes empty, so the page receives an empty array.
     */
    public void setGroupedData(LinkedHashMap<Integer, List<IPlanDetailItem>> gItems, int selectedDay) {
        if (gItems != null) {
            if (null == groupedItems) {
                groupedItems = new LinkedHashMap<Integer, List<IPlanDetailItem>>();
            }
            groupedItems.clear();
            groupedItems.putAll(gItems);

            if (null != items) {
                items.clear();
            }

            dayIndexes.clear();
            dataDirty = true;
            this.selectedDay = selectedDay;

            if (pageLoaded) {
                renderMap();
                clearDirty();
            }
        }
    }

    /**
     * An out-of-range position does nothing, and so does an item whose coordinates were rejected,
     * because its entry is -1.
     */
    public void focusItem(int index) {
        int markerIndex = -1;
        if (index >= 0 && index < mapIndexes.size()) {
            markerIndex = mapIndexes.get(index);
        }
        if (markerIndex > -1) {
            loadUrl("javascript:focusLocation(" + markerIndex + ")");
        }
    }

    public void focusGroupItem(int day, int index) {
        int markerIndex = -1;
        // day is used as a key, so a day with no entry is ignored.
        List<Integer> dayIndex = dayIndexes.get(day);
        if (null != dayIndex && index >= 0 && index < dayIndex.size()) {
            markerIndex = dayIndex.get(index);
        }
        if (markerIndex > -1) {
            loadUrl("javascript:focusLocation(" + markerIndex + ")");
        }
    }

    private void clearDirty() {
        dataDirty = false;
    }

    /**
     * Builds the marker JSON for the current mode and, along the way, fills mapIndexes or
     * dayIndexes. A one-element array serves as the counter, so marker indexes continue across
     * days: day 1 with two valid points gets 0 and 1, and day 2's first valid point gets 2.
     */
    private String getLocationJsonArray() {
        JSONArray jsonArray = new JSONArray();
        int idx[] = { 0 };
        if (null != items && items.size() > 0 && selectedDay == -1) {
            for (int i = 0; i < items.size(); i++) {
                // Stops at the first item that is not a Location. That item and every later one
                // get no index entry and cannot be focused.
                if (!(items.get(i) instanceof Location)) {
                    break;
                }

                Location location = (Location) items.get(i);
                // A coordinate equal to zero, or one outside ±90 latitude or ±180 longitude, is
                // rejected. Example: A (valid), B (latitude 0), C (valid) give markers 0 and 1,
                // and mapIndexes becomes [0, -1, 1].
                if (location.latitude != 0 && location.longitude != 0
                        && Math.abs(location.latitude) <= 90 && Math.abs(location.longitude) <= 180) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("lat", location.latitude);
                        jsonObject.put("lng", location.longitude);
                        jsonObject.put("day", -1);
                        jsonObject.put("index", idx[0]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArray.put(jsonObject);
                    mapIndexes.add(Integer.valueOf(idx[0]));
                    idx[0]++;
                } else {
                    // The -1 keeps mapIndexes aligned with items, so each list position still
                    // finds its own marker.
                    mapIndexes.add(Integer.valueOf(-1));
                }
            }
        } else if (null != groupedItems && groupedItems.size() > 0 && selectedDay > -1) {
            for (Integer day : groupedItems.keySet()) {
                List<IPlanDetailItem> locations = groupedItems.get(day);
                List<Integer> dayIndex = new ArrayList<Integer>();
                if (null != locations && locations.size() > 0) {
                    for (int i = 0; i < locations.size(); i++) {
                        if (!(locations.get(i) instanceof Location)) {
                            break;
                        }

                        Location location = (Location) locations.get(i);
                        if (location.latitude != 0 && location.longitude != 0
                                && Math.abs(location.latitude) <= 90 && Math.abs(location.longitude) <= 180) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("lat", location.latitude);
                                jsonObject.put("lng", location.longitude);
                                jsonObject.put("day", day);
                                jsonObject.put("index", idx[0]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray.put(jsonObject);
                            dayIndex.add(Integer.valueOf(idx[0]));
                            idx[0]++;
                        } else {
                            dayIndex.add(Integer.valueOf(-1));
                        }
                    }
                }
                // Every day key gets an entry, even one holding an empty list.
                dayIndexes.put(day, dayIndex);
            }
        }
        return jsonArray.toString();
    }

    private void renderMap() {
        String json = getLocationJsonArray();
        // The JSON is embedded in a single-quoted JavaScript string, so each ' becomes \' and the
        // literal does not end early.
        json = json.replaceAll("'", "\\\\'");
        loadUrl("javascript:showmap('" + json + "'," + selectedDay + ")");
    }

    class JsInterface {
        @JavascriptInterface
        public void show() {
            // Moves to the handler's thread, so the flags and loadUrl are used on the same thread
            // as the setters. Data that arrived before the page loaded is rendered here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pageLoaded = true;
                    if (dataDirty) {
                        renderMap();
                        clearDirty();
                    }
                }
            });
        }
    }
}
