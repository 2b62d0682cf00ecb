/*
 * Lets the user pick a map coordinate for a place name inside a local HTML map page shown in a
 * WebView, and returns the chosen latitude, longitude and destination city to the caller. The
 * keyword in the title EditText and the selected destination text feed
 * PoiRequests.searchCustomPois, and the JSON reply is pushed into the page through "javascript:"
 * URLs. Because the page may still be loading when a reply arrives, results are parked in
 * pendingPois, centerLat/centerLng or pendingRunnable until the page calls back through
 * MapJsInterface, and onMapReady then replays them. The page reports each chosen point back into
 * selectedLat/selectedLng, which the save button returns.
 */
package com.jalrarex.chufaba.moudles.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSetCoordinateActivity extends BaseActivity {

    /**
     * Intent keys are built from the class name, so callers must use these constants for both the
     * request extras and the result extras.
     */
    public static final String EXTRA_NAME = LocationSetCoordinateActivity.class.getName() + "_name";
    public static final String EXTRA_LAT = LocationSetCoordinateActivity.class.getName() + "_lat";
    public static final String EXTRA_LNG = LocationSetCoordinateActivity.class.getName() + "_lng";
    //城市的名字
    public static final String EXTRA_CITY = LocationSetCoordinateActivity.class.getName() + "_city";

    //如果有传入position或名称，刚打开此Activity时 直接有结果
    private double selectedLat = 10000;
    /**
     * Like the other coordinate pairs in this class, 10000 is the value written whenever no point
     * is chosen, and is what clearAll and the clear-all button reset it to.
     */
    private double selectedLng = 10000;
    private String defaultName;
    private String name;// 名称

    private EditText titleEditText;
    private TextView destinationText;
    private ImageView selectDestinationIndicator;
    private String currentKeyword;

    private View tip1View;
    private TextView clearAllView;
    private View tip2View;
    private View tip3View;

    // 地点列表
    private final ArrayList<String> destinationList = new ArrayList<String>();
    private View selectedItemView;

    private View maskView;
    private ScrollView destinationScrollView;
    private View loadingView;
    private WebView mapWebView;

    // 我的位置
    private double myLat = 10000;
    private double myLng = 10000;

    /**
     * One-shot location result: on success it only stores myLat/myLng for later panning; a null
     * position leaves the previous value in place.
     */
    private MapLocationManager.LocationChangeCallBack locationCallback = new MapLocationManager.LocationChangeCallBack() {
        @Override
        public void onLocationChange(PositionVO positionVo) {
            if (positionVo != null) {
                myLat = positionVo.latitude;
                myLng = positionVo.longitude;
            }
        }

        @Override
        public void onLocateFail() {
            ToastUtils.showMessage("未能获取到您的信息");
        }
    };

    /**
     * Only the IME search action triggers a search. Clearing focus afterwards makes
     * focusChangeListener hide the keyboard.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();

                titleEditText.clearFocus(); // 失去焦点
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Gaining focus collapses an open destination list so it does not cover the keyboard input;
     * losing focus is the single place where the keyboard is hidden.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (destinationListShown) {
                    toggleDestinationList();
                }
            } else { // 镜像editText失焦，隐藏键盘
                CommonUtils.hideKeyboard(LocationSetCoordinateActivity.this, titleEditText);
            }
        }
    };

    /**
     * These values are passed to showTip, which shows exactly one of the three tip views per
     * value.
     */
    private static final int TIP_DRAG_OR_LONG_PRESS_TO_MODIFY = 1; // 拖动图钉或长按位置来修改所选的位置点
    private static final int TIP_USE_LONG_PRESS_TO_SELECT = 2;// 还未选择地点，长按地图进行选择
    private static final int TIP_LOCATION_FAIL = 3; // 未能定位到您的位置

    private boolean searching = false; // 是否正在搜索
    /**
     * Replaced by a fresh instance on every search so that each request carries its own tag.
     */
    private TaggedResultCallback<JSONObject, String> searchCallback = newSearchCallback();

    /**
     * Both handlers act only when the tag they receive equals currentKeyword. For example, if the
     * user searches "A" and then "B", a late reply tagged "A" is dropped and only the "B" reply
     * updates the map.
     */
    private TaggedResultCallback<JSONObject, String> newSearchCallback() {
        return new TaggedResultCallback<JSONObject, String>(null) {

        @Override
        public void onTaggedFailure(String tag, int i, Throwable throwable) {
            if (currentKeyword != null && currentKeyword.equals(tag)) {
                hideLoading();
                searching = false;
                showTip(TIP_LOCATION_FAIL);
            }
        }

        @Override
        public void onTaggedSuccess(String tag, int tagObject, JSONObject jsonObject) {
            // Any earlier parked POI list is discarded first, so only the newest reply can be
            // replayed by onMapReady.
            if (currentKeyword != null && currentKeyword.equals(tag)) {
                hideLoading();
                searching = false;
                pendingPois = null;
                boolean hasResult = false;
                if (jsonObject != null) {
                    JSONArray pois = jsonObject.optJSONArray("pois");
                    if (pois != null && pois.length() > 0) {
                        hasResult = true;
                        showTip(TIP_DRAG_OR_LONG_PRESS_TO_MODIFY);
                        // When the page is not ready, the array is parked and shown by onMapReady
                        // once the map reports that it is initialized.
                        if (mapInitialized) {
                            showSearchResult(pois);
                        } else {
                            pendingPois = pois;
                        }
                    } else if (jsonObject.has("center")) { // 没有搜到相关地点，拿到中心点
                        JSONObject center = jsonObject.optJSONObject("center");
                        if (center != null) {
                            hasResult = true;
                            double lat = center.optDouble("lat");
                            double lng = center.optDouble("lng");

                            // A center without POIs only pans the map; it leaves the selected
                            // point and the tip unchanged.
                            if (mapInitialized) {
                                mapWebView.loadUrl("javascript:panToPosition(" + lat +","+lng+")");
                            } else {
                                centerLat = lat;
                                centerLng = lng;
                            }
                        }
                    }
                }
                // Reached when the reply is null, has no "pois" entries and has no usable "center"
                // object.
                if (!hasResult) { // 地点和中心点都没搜到
                    if (mapInitialized) {
                        clearAll(false);
                    } else {
                        // clearAll drives the page, so it is deferred until onMapReady runs it.
                        // The failure tip is shown at once either way.
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                clearAll(false);
                            }
                        };
                    }


                    showTip(TIP_LOCATION_FAIL);
                }
            }
        }

    };
    }

    /**
     * 只搜到中心点且地图还未初始化完时，暂存的中心点
     */
    private double centerLat = 10000;
    /**
     * Reset to 10000 by onMapReady after use, so the stored center is only applied once.
     */
    private double centerLng = 10000;
    /**
     * 什么都没搜到且地图还未初始化完时，等地图初始化完再执行
     */
    private Runnable pendingRunnable;
    /**
     * 如果搜到地点了，此项非空
     * 当webview加载完时，判断是执行此方法还是执行pendingRunnable
     */
    private JSONArray pendingPois;
    /**
     * 地图是否初始化完
     */
    private boolean mapInitialized = false;

    /**
     * One listener shared by several views, dispatched by view id. The mask, the destination text
     * and its arrow all toggle the destination list.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.location_set_coordinate_my_position:
                    moveToMyPosition();
                    break;
                case R.id.location_set_coordinate_clear_all:
                    // 清除地图上已有的点
                    selectedLat = 10000;
                    selectedLng = 10000;
                    clearAll(true);
                    break;
                case R.id.location_set_coordinate_mask:
                    toggleDestinationList();
                    break;
                case R.id.location_set_coordinate_destination:
                case R.id.location_set_coordinate_select_destination_indicator:
                    toggleDestinationList();
                    break;
                case R.id.location_set_coordinate_bottom_save:
                    // The result holds whatever selectedLat/selectedLng are at tap time, plus the
                    // destination text shown in the action bar as the city.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_LAT, selectedLat);
                    intent.putExtra(EXTRA_LNG, selectedLng);
                    intent.putExtra(EXTRA_CITY, destinationText.getText().toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles taps on a destination cell: it closes the list, moves the highlight to the tapped
     * cell, shows its name as the destination and searches again within that destination.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (destinationListShown) {
                toggleDestinationList();
            }
            // 更改背景颜色
            if (selectedItemView != null) {
                // Tapping the cell that is already highlighted leaves the backgrounds unchanged,
                // but the search below still runs again.
                if (v != selectedItemView) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        selectedItemView.setBackground(null);
                    } else {
                        selectedItemView.setBackgroundDrawable(null);
                    }
                    v.setBackgroundResource(R.drawable.set_coordinate_selected_destination_item_bg);
                    selectedItemView = v;
                }
            }

            // The tag is the cell's index into destinationList, set in initViews; the bounds check
            // guards against a missing or stale tag.
            Object position = v.getTag();
            if (position != null && position instanceof Integer) {
                int index = (Integer) position;
                if (index >= 0 && index < destinationList.size()) {
                    String s = destinationList.get(index);
                    if (s != null) {
                        destinationText.setText(s);
                        search();
                    }
                }
            }
        }
    };

    private boolean destinationListShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are read before setContentView because initViews uses name,
        // selectedLat/selectedLng and defaultName right away.
        toggleActionBarWithNoAnimation(false);
        name = getIntent().getStringExtra(EXTRA_NAME);
        if (name == null) {
            name = "";
        }

        // A missing extra falls back to 10000, which makes initViews start a keyword search
        // instead of showing a given point.
        selectedLat = getIntent().getDoubleExtra(EXTRA_LAT, 10000);
        selectedLng = getIntent().getDoubleExtra(EXTRA_LNG, 10000);
        defaultName = getIntent().getStringExtra(EXTRA_CITY);

        setContentView(R.layout.location_set_coordinate_activity_layout);

        initActionBar();
        initViews();
    }

    /**
     * The custom action bar view holds the search box and the destination selector. It must be
     * inflated before initViews, which wires listeners on these views.
     */
    private void initActionBar() {
        View view = LayoutInflater.from(this).inflate(R.layout.location_set_coordinate_title_layout, null);
        titleEditText = (EditText) view.findViewById(R.id.location_set_coordinate_title_edit_text);
        destinationText = (TextView) view.findViewById(R.id.location_set_coordinate_destination);
        selectDestinationIndicator = (ImageView) view.findViewById(R.id.location_set_coordinate_select_destination_indicator);

        // Full width at the action bar's height, pinned to the top right.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, getActionBarSize());
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        getSupportActionBar().setCustomView(view, layoutParams);
    }

    protected void initViews() {
        tip1View = findViewById(R.id.location_set_coordinate_tip_1);
        clearAllView = (TextView) findViewById(R.id.location_set_coordinate_clear_all);
        tip2View = findViewById(R.id.location_set_coordinate_tip_2);
        tip3View = findViewById(R.id.location_set_coordinate_tip_3);
        destinationText.setOnClickListener(clickListener);
        selectDestinationIndicator.setOnClickListener(clickListener);
        titleEditText.setOnFocusChangeListener(focusChangeListener);
        titleEditText.setOnEditorActionListener(editorActionListener);
        clearAllView.setOnClickListener(clickListener);
        maskView = findViewById(R.id.location_set_coordinate_mask);
        destinationScrollView = (ScrollView) findViewById(R.id.location_set_coordinate_destination_scroll_view);
        LinearLayout itemContainer = (LinearLayout) findViewById(R.id.location_set_coordinate_destination_scroll_view_container);
        findViewById(R.id.location_set_coordinate_my_position).setOnClickListener(clickListener);
        findViewById(R.id.location_set_coordinate_bottom_save).setOnClickListener(clickListener);
        loadingView = findViewById(R.id.location_set_coordinate_loading_layout);
        loadingView.setVisibility(View.GONE);

        // JavaScript must be enabled and the bridge registered under "mJavaInterface" before the
        // page loads, because the page calls onMapInitOver on that object when it finishes
        // initializing.
        mapWebView = (WebView) findViewById(R.id.location_set_coordinate_view_view);
        mapWebView.getSettings().setJavaScriptEnabled(true);
        mapWebView.setWebChromeClient(new WebChromeClient());
        mapWebView.addJavascriptInterface(new MapJsInterface(), "mJavaInterface");
        mapWebView.loadUrl("file:///android_asset/location_set_coordinate_map.html");

        titleEditText.setText(name);

        ChufabaApplication.getMapLocationManager().requestLocationOnce(locationCallback);


        // The destination choices come from the cached plan's destinations; with no cached plan
        // the list stays empty and toggleDestinationList does nothing.
        if (ChufabaApplication.mPlanCache != null) {
            if (ChufabaApplication.mPlanCache.getPlan() != null) {
                List<String> list = new PlanDestinationService().getPlanDestinationListStr(ChufabaApplication.mPlanCache.getPlan().id);
                if (list != null) {
                    destinationList.addAll(list);
                }
            }
        }
        boolean set = true;

        // Cells are laid out three per row. For example, 7 destinations give rows started at i=0,
        // 3 and 6, with only the first slot of the last row filled.
        int size = destinationList.size();
        if (size > 0) {
            LinearLayout lineLayout = (LinearLayout) View.inflate(this, R.layout.set_coordinate_destination_item, null);
            TextView firstTextView = null;
            for (int i = 0; i < size; ++i) {
                if (i % 3 == 0) { // 每三个就新建一行
                    lineLayout = (LinearLayout) View.inflate(this, R.layout.set_coordinate_destination_item, null);
                    itemContainer.addView(lineLayout);
                }

                TextView textView = null;
                switch (i % 3) {
                    case 0:
                        textView = (TextView) lineLayout.findViewById(R.id.set_coordinate_item_text_1);
                        break;
                    case 1:
                        textView = (TextView) lineLayout.findViewById(R.id.set_coordinate_item_text_2);
                        break;
                    case 2:
                        textView = (TextView) lineLayout.findViewById(R.id.set_coordinate_item_text_3);
                        break;
                    default:
                        break;
                }

                // The tag holds the list index that itemClickListener reads back.
                textView.setText(String.valueOf(destinationList.get(i)));
                textView.setTag(i);
                textView.setOnClickListener(itemClickListener);

                // The first cell whose text equals the EXTRA_CITY value is highlighted and shown
                // as the destination, and "set" stops later equal entries from also being chosen.
                if (set && defaultName != null) {
                    if (defaultName.equals(destinationList.get(i))) {
                        destinationText.setText(defaultName);
                        textView.setBackgroundResource(R.drawable.set_coordinate_selected_destination_item_bg);
                        selectedItemView = textView;
                        set = false;
                    }
                }
                if (i == 0) {
                    firstTextView = textView;
                }
            }
            // 没有匹配的目的地时，默认选中第一个
            if (set && firstTextView != null) {
                // Falls back to the first destination when the caller's city is null or not in the
                // list.
                destinationText.setText(firstTextView.getText());
                firstTextView.setBackgroundResource(R.drawable.set_coordinate_selected_destination_item_bg);
                selectedItemView = firstTextView;
            }
        }

        // With no usable starting coordinate, the map is filled from a keyword search using the
        // name passed in.
        if (!CommonUtils.isValidCoordinate(selectedLat, selectedLng)) {
            search();
        }
    }

    /**
     * editText 搜索
     */
    private void search() {
        // An empty box sets currentKeyword to "", so any reply still in flight no longer matches
        // and is ignored, and the map is cleared.
        if (TextUtils.isEmpty(titleEditText.getText())) {
            currentKeyword = "";
            clearAll(true);
        } else {
            currentKeyword = titleEditText.getText().toString();
            // The keyword is passed through StringUtils2.escapeJs because it is placed inside a
            // single-quoted JavaScript string.
            mapWebView.loadUrl("javascript:setDefaultName('" + StringUtils2.escapeJs(currentKeyword) + "')");
            searchCallback = newSearchCallback();
            searchCallback.setTag(currentKeyword);
            showLoading();
            searching = true;
            // The destination text is sent along with the keyword, so changing the selected
            // destination changes the search scope.
            PoiRequests.searchCustomPois(this, destinationText.getText().toString(), currentKeyword, searchCallback);
        }
    }

    /**
     * All three tips are hidden first, so an unknown type leaves none of them showing.
     */
    private void showTip(int type) {
        tip1View.setVisibility(View.GONE);
        tip2View.setVisibility(View.GONE);
        tip3View.setVisibility(View.GONE);

        switch (type) {
            case TIP_DRAG_OR_LONG_PRESS_TO_MODIFY:
                tip1View.setVisibility(View.VISIBLE);
                break;
            case TIP_USE_LONG_PRESS_TO_SELECT:
                tip2View.setVisibility(View.VISIBLE);
                break;
            case TIP_LOCATION_FAIL:
                tip3View.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    // 当目的地列表显示时，点击返回键把列表收起，而不是结束此页面
    @Override
    public void onBackPressed() {
        // Back first closes the list, then cancels a running search, and only after that leaves
        // the screen.
        if (destinationListShown) {
            toggleDestinationList();
        } else if (searching) {
            searching = false;
            hideLoading();
            // Changes the callback's tag so it no longer equals currentKeyword; the handlers then
            // skip the reply when it arrives.
            searchCallback.setTag("~!$%)_+*^&(@#"); // 成心不让请求返回
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 显示或隐藏顶部目的地列表
     */
    private void toggleDestinationList() {
        // With no destinations the list can never be opened, and destinationListShown stays false.
        if (destinationList.size() >= 1) {

            if (destinationListShown) {
                selectDestinationIndicator.setRotation(0);
                hideMask();
                hideDestinationList();
            } else {
                selectDestinationIndicator.setRotation(180);
                showMask();
                showDestinationList();

                titleEditText.clearFocus(); // 关闭键盘
            }
            destinationListShown = !destinationListShown;
        }
    }


    /**
     * 隐藏目的地列表
     */
    private void hideDestinationList() {
        // The view is set to GONE only in onAnimationEnd, so the slide-up stays visible while it
        // plays.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.home_search_slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                destinationScrollView.setVisibility(View.GONE);
            }
        });
        destinationScrollView.startAnimation(animation);
    }

    /**
     * 显示目的地列表
     */
    private void showDestinationList() {
        // Made visible at the same time as the animation starts, so the slide-down is drawn from
        // its first frame.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.home_search_slide_down);
        destinationScrollView.startAnimation(animation);
        destinationScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏遮罩
     */
    private void hideMask() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                maskView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        maskView.startAnimation(animation);
    }

    /**
     * 显示遮罩
     */
    private void showMask() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        maskView.startAnimation(animation);
        maskView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载层
     */
    private void hideLoading() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        loadingView.startAnimation(animation);
    }

    /**
     * 显示加载层
     */
    private void showLoading() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        loadingView.startAnimation(animation);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 移动到我的位置，我的位置不为空
     */
    private void moveToMyPosition() {
        // Does nothing until the one-shot location request has stored a position.
        if (CommonUtils.isValidCoordinate(myLat, myLng)) {
            mapWebView.loadUrl("javascript:panToMyPosition("+myLat+", "+myLng+")");
        }
    }

    /**
     * Methods here are called from page JavaScript on a WebView thread, not on the UI thread.
     */
    public class MapJsInterface {

        @JavascriptInterface
        public void onMapInitOver() {
            // Posted to the view so that onMapReady, which touches views and calls loadUrl, runs
            // on the UI thread.
            mapWebView.post(new Runnable() {
                @Override
                public void run() {
                    onMapReady();
                }
            });
        }

        /**
         * Stores whichever point the page reports as selected; the save button returns it.
         */
        @JavascriptInterface
        public void onSelectedPosition(double lat, double lng) {
            selectedLat = lat;
            selectedLng = lng;
        }
    }

    private void showSearchResult(JSONArray pois) {
        if (pois == null) {
            clearAll(false);
            showTip(TIP_LOCATION_FAIL);
        } else {
            // Each ' in the JSON text becomes \' before it is written into the JavaScript call;
            // for example, a POI name "it's" is sent as "it\'s".
            mapWebView.loadUrl("javascript:showSearchResult(" + pois.toString().replaceAll("'", "\\\\'") + ")");
        }
    }

    /**
     * Clears every marker on the page, puts the default name back, and resets the selection to
     * 10000. Passing true also shows the long-press tip; search replies pass false because they
     * show the failure tip themselves.
     */
    private void clearAll(boolean resetTip) {
        mapWebView.loadUrl("javascript:clearAll()");
        // Uses the name passed in by the caller, not the current search keyword.
        mapWebView.loadUrl("javascript:setDefaultName('"+StringUtils2.escapeJs(name)+"')");
        selectedLat = 10000;
        selectedLng = 10000;

        if (resetTip) {
            showTip(TIP_USE_LONG_PRESS_TO_SELECT);
        }
    }

    /**
     * The guard makes this run only once, even if the page reports that it is ready more than
     * once.
     */
    private void onMapReady() {
        if (!mapInitialized) {
            mapInitialized = true;
            mapWebView.loadUrl("javascript:setDefaultName('"+StringUtils2.escapeJs(name)+"')");

            boolean shouldUseLongPressToSelect = true;
            // A starting coordinate from the caller is drawn as a marker and centered, and it wins
            // over the fallback panning below. interceptSelectOfEmptyPosition is sent 1 in this
            // case and -1 otherwise.
            if (CommonUtils.isValidCoordinate(selectedLat, selectedLng)) {
                shouldUseLongPressToSelect = false;
                mapWebView.loadUrl("javascript:placeEmptyMarker(" + selectedLat + "," + selectedLng + ")");
                mapWebView.loadUrl("javascript:panToPosition(" + selectedLat + "," + selectedLng + ")");
                mapWebView.loadUrl("javascript:interceptSelectOfEmptyPosition(1)");
                showTip(TIP_DRAG_OR_LONG_PRESS_TO_MODIFY);
            } else {
                mapWebView.loadUrl("javascript:interceptSelectOfEmptyPosition(-1)");
            }

            // Parked work is replayed in priority order: search POIs first, then a search center,
            // and otherwise the no-result clear. A parked POI list is shown even when a starting
            // marker was just placed.
            if (pendingPois != null) {
                showSearchResult(pendingPois);
                pendingPois = null;
            } else if (CommonUtils.isValidCoordinate(centerLat, centerLng)) {
                mapWebView.loadUrl("javascript:panToPosition(" + centerLat + "," + centerLng + ")");

                centerLat = 10000;
                centerLng = 10000;

            } else {
                // Runs the clear that was deferred by a search with no results.
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                    pendingRunnable = null;
                }

                if (shouldUseLongPressToSelect) {
                    if (CommonUtils.isValidCoordinate(myLat, myLng)) {
                        mapWebView.loadUrl("javascript:panToPosition(" + myLat + "," + myLng + ")");
                    } else {
                        // When neither a starting point nor the user's location is known, the map
                        // pans to this fixed coordinate.
                        mapWebView.loadUrl("javascript:panToPosition(31.307051,121.513212)");
                    }
                }
            }
        }
    }

}
