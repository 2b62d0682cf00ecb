/*
 * Shows a weather list for the trip's destination cities over a blurred cover image, with the
 * user's current city, when known, pinned as the first row. City names come from the intent or the
 * saved state. loadCities fills the adapter with one empty row per city so the list appears at
 * once, then asks WeatherConnection for all of them, and cityListHandler replaces the rows with
 * the results. If the current city is unknown, a placeholder takes the first slot and a dialog
 * says the location could not be found; a later local broadcast carrying the city fills that slot
 * and fetches its weather through myCityHandler. After either result, the footer shows the newest
 * cache time among the rows.
 */
package com.jalrarex.chufaba.moudles.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.WeatherConnection;
import com.jalrarex.chufaba.connection.ResultCallback;
import com.jalrarex.chufaba.model.VO.WeatherVO;
import com.jalrarex.chufaba.moudles.location.adapter.WeatherAdapter;
import com.jalrarex.chufaba.util.BlurPostprocessor;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocationListWeatherActivity extends AppCompatActivity {
    public static final String EXTRA_DESTINATIONS = LocationListWeatherActivity.class.getName() + "_destinations";
    /**
     * Key for the name used to build the cover image URL, stored in myCity.
     */
    public static final String EXTRA_COVER_NAME = LocationListWeatherActivity.class.getName() + "_cover_name";
    /**
     * Key for the current city, stored in currentCity.
     */
    public static final String EXTRA_MYCITY = LocationListWeatherActivity.class.getName() + "_mycity";
    /**
     * Key for a built-in cover choice; 0 means none.
     */
    public static final String EXTRA_COVER_ID = LocationListWeatherActivity.class.getName() + "_cover_id";

    private final String logTag = LocationListWeatherActivity.class.getSimpleName();

    private BaseSimpleDraweeView blurView;
    private Toolbar toolbar;
    private ListView listView;
    private WeatherAdapter adapter;
    private TextView bottomTip;

    private int coverId;

    private String currentCity;
    private String myCity;

    /**
     * Action of the local broadcast that delivers the located city under EXTRA_GET_MY_LOCATION.
     */
    public static final String EXTRA_BROADCAST_ACTION = LocationListWeatherActivity.class.getName() + "_broadcast_action";
    public static final String EXTRA_GET_MY_LOCATION = LocationListWeatherActivity.class.getName() + "_get_my_location";
    /**
     * Destination names in display order; after loadCities, index 0 holds the current city or its
     * placeholder.
     */
    private ArrayList<String> cityList;
    private CommonDialog2 dialog;

    private boolean pendingLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state, when present, wins over the intent, so changes made after a location
        // broadcast survive recreation.
        if (savedInstanceState != null) {
            currentCity = savedInstanceState.getString(EXTRA_MYCITY);
            cityList = savedInstanceState.getStringArrayList(EXTRA_DESTINATIONS);
            myCity = savedInstanceState.getString(EXTRA_COVER_NAME);
            coverId = savedInstanceState.getInt(EXTRA_COVER_ID, 0);
        } else {
            cityList = getIntent().getStringArrayListExtra(EXTRA_DESTINATIONS);
            currentCity = getIntent().getStringExtra(EXTRA_MYCITY);
            myCity = getIntent().getStringExtra(EXTRA_COVER_NAME);
            coverId = getIntent().getExtras().getInt(EXTRA_COVER_ID, 0);
        }
        LogUtils.debug(logTag, "onCreate: " + cityList);
        setContentView(R.layout.location_list_weather_activity);
        initToolbar();
        initViews();
        loadCities();
        // Registered after loadCities, so the list already has its first slot when a broadcast
        // arrives; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter(EXTRA_BROADCAST_ACTION));
        showLocationDialog();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.weather_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_MYCITY, currentCity);
        outState.putStringArrayList(EXTRA_DESTINATIONS, cityList);
        outState.putString(EXTRA_COVER_NAME, myCity);
        outState.putInt(EXTRA_COVER_ID, coverId);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        blurView = (BaseSimpleDraweeView) findViewById(R.id.weather_activity_blur_view);
        ImageRequest request;
        // Picks the cover source by priority: a URL built from myCity, then the built-in cover for
        // coverId, then a fixed resource. Each source gets the same blur postprocessor.
        if (!StringUtils2.isBlank(myCity)) {
            String coverUrl = ImageUtils.toImageUrl(myCity, false);
            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverUrl))
                    .setPostprocessor(new BlurPostprocessor(this, 20, 5))
                    .build();
        } else if (coverId != 0) {
            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("res://com.jalrarex.chufaba/"
                    + ImageUtils.UserImage.getCoverResource(coverId)))
                    .setPostprocessor(new BlurPostprocessor(this, 20, 5))
                    .build();
        } else {
            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("res://com.jalrarex.chufaba/2130837797"))
                    .setPostprocessor(new BlurPostprocessor(this, 20, 5))
                    .build();
        }
        // Passing the old controller lets Fresco reuse it rather than build a new one.
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(blurView.getController())
                .build();
        blurView.setController(controller);

        listView = (ListView) findViewById(R.id.weather_activity_listview);
        bottomTip = (TextView) findViewById(R.id.weather_activity_bottom_tip);
        adapter = new WeatherAdapter(this);
        adapter.setCurrentCity(currentCity);
        listView.setAdapter(adapter);
    }

    /**
     * Rows shown by the adapter, index-aligned with cityList until network results replace them.
     */
    private List<WeatherVO> weathers = new ArrayList<>();

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.debug(logTag, "onReceive");
            if (intent == null || !EXTRA_BROADCAST_ACTION.equals(intent.getAction())) {
                return;
            }
            // Acts only while no current city is known, so the first city received is kept and
            // later broadcasts are ignored.
            if (StringUtils2.isBlank(currentCity)) {
                String locationCity = intent.getStringExtra(EXTRA_GET_MY_LOCATION);
                if (StringUtils2.isBlank(locationCity)) {
                    return;
                }

                // E.g. cityList [placeholder, Paris, Rome] with city Rome: removing Rome leaves
                // [placeholder, Paris], dropping index 0 leaves [Paris], and the insert gives
                // [Rome, Paris].
                currentCity = locationCity;
                cityList.remove(currentCity);
                if (cityList.size() > 0) {
                    cityList.remove(0);
                }
                cityList.add(0, currentCity);
                adapter.setCurrentCity(locationCity);
                // 更新天气
                if (weathers.size() > 0) {
                    weathers.remove(0);
                }
                // The first weather row belonged to the old first slot. If a row for the located
                // city already exists, it is moved to the front; otherwise an empty row is
                // inserted there and only that city is fetched.
                int index = -1;
                for (int i = 0; i < weathers.size(); i++) {
                    if (weathers.get(i) != null && currentCity.equals(weathers.get(i).city)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    WeatherVO weather = weathers.remove(index);
                    weathers.add(0, weather);
                    adapter.setWeathers(weathers);
                    adapter.notifyDataSetChanged();
                } else {
                    WeatherVO weatherVO = new WeatherVO();
                    weatherVO.city = currentCity;
                    weathers.add(0, weatherVO);
                    // A one-city list, separate from the field of the same name, so the request
                    // asks only for the located city.
                    List<String> cityList = new ArrayList<>();
                    cityList.add(locationCity);
                    WeatherConnection.getWeather(context, cityList, myCityHandler);
                }
            }
        }
    };

    /**
     * 当前位置
     */
    private ResultCallback<List<WeatherVO>> myCityHandler = new ResultCallback<List<WeatherVO>>() {
        @Override
        public void onSuccess(int code, List<WeatherVO> weatherVOList) {
            LogUtils.debug(logTag, "mMyCityHttpResponseHandler onSuccess");
            if (weatherVOList != null && weatherVOList.size() > 0) {
                if (weathers == null) {
                    weathers = new ArrayList<>();
                }
                if (weathers.size() > 0) {
                    weathers.remove(0);
                }
                weathers.add(0, weatherVOList.get(0));
                adapter.setWeathers(weathers);
                adapter.notifyDataSetChanged();
                updateUpdatedTime();
            }
        }

        @Override
        public void onFailure(int code, Throwable e) {
            LogUtils.error(logTag, "onFailure: " + e);
        }
    };


    private ResultCallback<List<WeatherVO>> cityListHandler = new ResultCallback<List<WeatherVO>>() {
        @Override
        public void onSuccess(int code, List<WeatherVO> weatherVOList) {
            // Replaces the whole list with the returned rows, in whatever order and number they
            // come.
            weathers = weatherVOList;
            adapter.setWeathers(weathers);
            adapter.notifyDataSetChanged();
            updateUpdatedTime();
        }

        @Override
        public void onFailure(int code, Throwable e) {
            LogUtils.error(logTag, "onFailure: " + e);
        }
    };

    /**
     * Puts the current city at index 0, removing any earlier copy, or, when no city is known,
     * inserts the placeholder there once. It then builds one empty row per city so the list shows
     * before the request returns.
     */
    private void loadCities() {
        if (cityList != null) {
            if (!StringUtils2.isBlank(currentCity)) {
                cityList.remove(currentCity);
                cityList.add(0, currentCity);
                adapter.setCurrentCity(currentCity);
            } else {
                // The equality check keeps a restored list, which already starts with the
                // placeholder, from gaining a second one.
                if (cityList.isEmpty() || !"当前城市".equals(cityList.get(0))) {
                    cityList.add(0, "当前城市");
                }
                adapter.setCurrentCity("");
            }
            weathers = new ArrayList<>();
            // 最新天气
            if (cityList != null) {
                for (String city : cityList) {
                    WeatherVO weatherVO = new WeatherVO();
                    weatherVO.city = city;
                    weathers.add(weatherVO);
                }
            }
            adapter.setWeathers(weathers);
            adapter.notifyDataSetChanged();
        }
        // Requests weather for the whole list, placeholder included; results go to
        // cityListHandler.
        WeatherConnection.getWeather(this, cityList, cityListHandler);
    }

    /**
     * Shown only when no current city is known; the dialog is built once and reused.
     */
    private void showLocationDialog() {
        if (StringUtils2.isBlank(currentCity)) {
            if (dialog == null) {
                dialog = new CommonDialog2(this);
                dialog.setShowTitle(false);
                dialog.setShowCancelButton(false);
                dialog.setConfirmText(getString(R.string.common_i_know));
                dialog.setMessage(getString(R.string.error_getting_my_location));
            }
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the largest cacheTime among the rows, read as seconds, so 60 becomes 60000 ms. The
     * footer shows year.month.day hour:minute with two-digit fields, adding one to the month
     * because Calendar months start at 0. With no positive time, the footer is hidden.
     */
    private void updateUpdatedTime() {
        long cacheTime = -1;
        if (weathers != null) {
            for (WeatherVO weatherVO : weathers) {
                if (weatherVO != null && cacheTime < weatherVO.cacheTime) {
                    cacheTime = weatherVO.cacheTime;
                }
            }
        }
        if (cacheTime > 0) {
            bottomTip.setVisibility(View.VISIBLE);
            bottomTip.setText("最后更新：");
            DecimalFormat df = new DecimalFormat("00");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(cacheTime * 1000);
            bottomTip.append(String.valueOf(calendar.get(Calendar.YEAR)));
            bottomTip.append(".");
            bottomTip.append(df.format(calendar.get(Calendar.MONTH) + 1));
            bottomTip.append(".");
            bottomTip.append(df.format(calendar.get(Calendar.DAY_OF_MONTH)));
            bottomTip.append(" ");
            bottomTip.append(df.format(calendar.get(Calendar.HOUR_OF_DAY)));
            bottomTip.append(":");
            bottomTip.append(df.format(calendar.get(Calendar.MINUTE)));
        } else {
            bottomTip.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        super.onDestroy();
    }
}
