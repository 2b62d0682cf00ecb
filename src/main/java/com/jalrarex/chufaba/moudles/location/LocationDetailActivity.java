/*
 * Shows one place in a scroll view. The place comes from the intent, from saved state, from the
 * local plans or from the server. showLocation fills every field and then starts the nearby and
 * comment requests. The location field is the shared state that every click, map result and
 * request reads, so it is set before any of them run. The mode taken from the intent decides what
 * the bottom button does; that button writes to LocationAddManager and sets the result. onDestroy
 * cancels pending requests and closes add mode if this screen opened it.
 */
package com.jalrarex.chufaba.moudles.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.LocationNearVO;
import com.jalrarex.chufaba.model.VO.PoiCommentsVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.moudles.location.view.LocationNearViewGroup;
import com.jalrarex.chufaba.moudles.location.view.LocationPoiCommentViewGroup;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

/**
 * 地点详情页
 * The place comes as "location_entity", or as "location_id" (a server poi id in digits, otherwise a
 * location uuid). "location_mode_type" picks the bottom action: 101 check the place for adding
 * (result "location_result_is_checked"), 102 a place of the plan (result "plan_id" after a change),
 * 103 add the place to the cached plan. "location_hotel_check" adds it as a hotel to chosen days.
 */
public class LocationDetailActivity extends CollectBaseActivity {

    public static final int MODE_CHECK = 101;
    public static final int MODE_PLAN = 102;
    public static final int MODE_ADD_TO_PLAN = 103;

    /**
     * This request code for the map screen is matched in onActivityResult.
     */
    private static final int REQUEST_MAP = 1;

    private Location location;
    /**
     * Any mode other than MODE_CHECK or MODE_ADD_TO_PLAN, including -1 and MODE_PLAN, hides the
     * action button unless hotelCheck is set.
     */
    private int modeType = -1;
    /**
     * The caller's row index is handed back with the check result.
     */
    private int position = -1;
    /**
     * Holds the current check state in check mode, and the action button toggles it.
     */
    private boolean checked = false;
    private boolean hotelCheck = false;
    /**
     * This is set only when this screen switched add mode on, so onDestroy closes only a mode it
     * opened itself.
     */
    private boolean openedAddMode = false;

    private BaseSimpleDraweeView imageView;
    private TextView nameText, nameEnText, categoryText, addressText, openingText, feeText,
            websiteText, introText, tipsText, mapEntry, favouriteButton, actionButton, netErrorTip;
    private RatingBar ratingBar;
    private ProgressBar progressBar;
    private View contentView;
    private LocationNearViewGroup nearViewGroup;
    private LocationPoiCommentViewGroup commentViewGroup;

    /**
     * Both server lookups share this callback. A null place counts as a failure and shows the
     * error tip, which can be tapped to retry.
     */
    private ResultCallback<Location> locationCallback = new ResultCallback<Location>() {
        @Override
        public void onSuccess(int statusCode, Location response) {
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                showLocation(response);
            } else {
                netErrorTip.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFailure(int statusCode, Throwable throwable) {
            progressBar.setVisibility(View.GONE);
            netErrorTip.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_detail_activity);

        Intent intent = getIntent();
        modeType = intent.getIntExtra("location_mode_type", -1);
        position = intent.getIntExtra("location_position", -1);
        hotelCheck = intent.getBooleanExtra("location_hotel_check", false);
        location = intent.getParcelableExtra("location_entity");
        // Saved state wins over the intent, so a place that was fetched or given new coordinates
        // survives recreation and is not fetched again.
        if (savedInstanceState != null && savedInstanceState.containsKey("location_entity")) {
            location = savedInstanceState.getParcelable("location_entity");
        }

        // The views have to be found before the title code or showLocation touches them.
        initViews();

        String name = intent.getStringExtra("location_name");
        // The intent's name stays as the title only until showLocation replaces it with the
        // place's name.
        setTitle(!StringUtils2.isBlank(name) ? name : getString(R.string.common_location));
        String date = intent.getStringExtra("location_poi_data");
        if (!StringUtils2.isBlank(date)) {
            setSubtitle(date);
        }

        if (location != null) {
            showLocation(location);
        } else {
            loadLocation(intent.getStringExtra("location_id"));
        }
    }

    private void initViews() {
        contentView = findViewById(R.id.location_detail_scroll_view);
        imageView = (BaseSimpleDraweeView) findViewById(R.id.location_detail_image);
        nameText = (TextView) findViewById(R.id.location_detail_name);
        nameEnText = (TextView) findViewById(R.id.location_detail_name_en);
        ratingBar = (RatingBar) findViewById(R.id.location_detail_rating);
        categoryText = (TextView) findViewById(R.id.location_detail_category);
        addressText = (TextView) findViewById(R.id.location_detail_address);
        openingText = (TextView) findViewById(R.id.location_detail_opening);
        feeText = (TextView) findViewById(R.id.location_detail_fee);
        websiteText = (TextView) findViewById(R.id.location_detail_website);
        introText = (TextView) findViewById(R.id.location_detail_intro);
        tipsText = (TextView) findViewById(R.id.location_detail_tips);
        mapEntry = (TextView) findViewById(R.id.location_detail_map_entry);
        mapEntry.setOnClickListener(clickListener);
        nearViewGroup = (LocationNearViewGroup) findViewById(R.id.location_detail_near_view);
        nearViewGroup.setMoreDataClickCallback(moreNearCallback);
        commentViewGroup = (LocationPoiCommentViewGroup) findViewById(R.id.location_detail_comment_view);
        favouriteButton = (TextView) findViewById(R.id.location_detail_favourite);
        favouriteButton.setOnClickListener(clickListener);
        actionButton = (TextView) findViewById(R.id.location_detail_action);
        actionButton.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.location_detail_progressbar);
        netErrorTip = (TextView) findViewById(R.id.location_detail_net_error_tip);
        netErrorTip.setOnClickListener(clickListener);
    }

    /**
     * Digits are a server poi id. Anything else is a location uuid, looked up in the local plans
     * first and then on the server.
     */
    private void loadLocation(String locationId) {
        // The content and the error tip are both hidden while loading, and the tip comes back on
        // any dead end, a blank id included.
        contentView.setVisibility(View.GONE);
        netErrorTip.setVisibility(View.GONE);
        if (StringUtils2.isBlank(locationId)) {
            netErrorTip.setVisibility(View.VISIBLE);
            return;
        }
        // Only ids that are not all digits can be local uuids: "1234" goes straight to getPoi,
        // while "a1b2" is first looked up locally.
        if (!locationId.matches("\\d+")) {
            Location local = new LocationService().getLocation(locationId);
            if (local != null) {
                showLocation(local);
                return;
            }
        }
        if (!NetworkUtils.isNetworkConnected()) {
            netErrorTip.setVisibility(View.VISIBLE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        if (locationId.matches("\\d+")) {
            PoiRequests.getPoi(this, Integer.parseInt(locationId), locationCallback);
        } else {
            PoiRequests.getLocation(this, locationId, locationCallback);
        }
    }

    private void showLocation(Location location) {
        // The field is replaced first because the button, nearby and comment steps below all read
        // this.location.
        this.location = location;
        contentView.setVisibility(View.VISIBLE);
        netErrorTip.setVisibility(View.GONE);
        setTitle(location.getName());

        List<String> images = location.getImages();
        if (images != null && images.size() > 0) {
            ImageUtils.displayImage(images.get(0), imageView);
        } else {
            CommonUtils.setCategoryRecImage(imageView, location.category);
        }
        nameText.setText(location.getName());
        // The English name is shown only when it exists and differs from the display name.
        setOptionalText(nameEnText, location.name_en != null && !location.name_en.equals(location.getName()) ? location.name_en : null);
        ratingBar.setRating((float) location.rating);
        setOptionalText(categoryText, location.category);
        setOptionalText(addressText, location.address);
        setOptionalText(openingText, location.opening);
        setOptionalText(feeText, location.fee);
        setOptionalText(websiteText, location.website);
        setOptionalText(introText, location.intro);
        setOptionalText(tipsText, location.tips);

        // Each time a place is shown, the favourite text and the action are set again, and the
        // nearby and comment requests start again.
        refreshFavouriteButton();
        setupAction();
        loadNearby();
        loadComments();
    }

    private void setOptionalText(TextView view, String text) {
        // Blank text hides the row entirely instead of leaving an empty line.
        if (StringUtils2.isBlank(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private void setupAction() {
        actionButton.setVisibility(View.VISIBLE);
        if (hotelCheck) {
            actionButton.setText("添加住宿");
        } else if (modeType == MODE_CHECK) {
            // A check flag given in the intent takes precedence; without one, LocationAddManager
            // is asked.
            checked = getIntent().hasExtra("location_check_mode_extra")
                    ? getIntent().getBooleanExtra("location_check_mode_extra", false)
                    : LocationAddManager.getInstance().isLocationChecked(location);
            refreshCheckButton();
        } else if (modeType == MODE_ADD_TO_PLAN) {
            actionButton.setText("添加到行程");
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    private void refreshCheckButton() {
        actionButton.setText(checked ? "取消选择" : "选择地点");
    }

    private void refreshFavouriteButton() {
        favouriteButton.setText(isFavourited(location) ? "已收藏" : "收藏");
    }

    private void loadNearby() {
        // The nearby search needs valid coordinates; without them the section shows its own
        // no-coordinate state. onActivityResult calls this again after the map changes the
        // coordinates.
        if (!CommonUtils.isValidCoordinate(location.latitude, location.longitude)) {
            nearViewGroup.showNoCoordinate();
            return;
        }
        if (!NetworkUtils.isNetworkConnected()) {
            nearViewGroup.showNoNetwork();
            return;
        }
        // The search is centred on the place itself, and its poi id is sent along with it.
        PositionVO position = new PositionVO();
        position.latitude = location.latitude;
        position.longitude = location.longitude;
        PoiRequests.searchNearby(this, position, location.poi_id, new ResultCallback<LocationNearVO>() {
            @Override
            public void onSuccess(int statusCode, LocationNearVO response) {
                if (response != null) {
                    nearViewGroup.setLocations(response.locationVOList, response.total);
                } else {
                    nearViewGroup.showNoResult();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                nearViewGroup.showNetworkError();
            }
        });
    }

    private void loadComments() {
        // When offline, the comment section is left as laid out and no message is shown.
        if (!NetworkUtils.isNetworkConnected()) {
            return;
        }
        // The token is null when no user is signed in, and the request is still made.
        String token = ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getCurrentUser().auth_token : null;
        ResultCallback<PoiCommentsVO> callback = new ResultCallback<PoiCommentsVO>() {
            @Override
            public void onSuccess(int statusCode, PoiCommentsVO response) {
                if (response != null) {
                    commentViewGroup.setData(location, response.comments);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
            }
        };
        // Server places are looked up by poi id and custom places by their uuid; a place with
        // neither gets no comment request.
        if (location.poi_id > 0) {
            PoiCommentApi.getPoiComments(this, location.poi_id, token, 0, callback);
        } else if (!StringUtils2.isBlank(location.custom_poi_uuid)) {
            PoiCommentApi.getCustomPoiComments(this, location.custom_poi_uuid, token, 0, callback);
        }
    }

    private LocationNearViewGroup.MoreDataClickCallback moreNearCallback = new LocationNearViewGroup.MoreDataClickCallback() {
        @Override
        public void onMoreDataClick() {
            // Uses the same centre and poi id as loadNearby for the full nearby list.
            PositionVO position = new PositionVO();
            position.latitude = location.latitude;
            position.longitude = location.longitude;
            Intent intent = new Intent(LocationDetailActivity.this, LocationNearMoreActivity.class);
            intent.putExtra(LocationNearMoreActivity.EXTRA_POSITION, position);
            intent.putExtra(LocationNearMoreActivity.EXTRA_POI_ID, location.poi_id);
            startActivity(intent);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.location_detail_net_error_tip:
                    // The retry reuses the intent's id, since the error tip only appears on the
                    // loading path.
                    loadLocation(getIntent().getStringExtra("location_id"));
                    break;
                case R.id.location_detail_map_entry: {
                    Intent intent = new Intent(LocationDetailActivity.this, LocationDetailMapActivity.class);
                    intent.putExtra("location_entity", location);
                    // The map screen is started for a result so that new coordinates come back
                    // through onActivityResult.
                    startActivityForResult(intent, REQUEST_MAP);
                    break;
                }
                case R.id.location_detail_favourite:
                    // The state is read again at click time, and the button text is refreshed in
                    // onFavouriteAdded and onFavouriteRemoved rather than here.
                    if (isFavourited(location)) {
                        removeFavourite(location);
                    } else {
                        addFavourite(location);
                    }
                    break;
                case R.id.location_detail_action:
                    onAction();
                    break;
            }
        }
    };

    private void onAction() {
        if (hotelCheck) {
            new AddHotelDialog(this, location).show();
        } else if (modeType == MODE_CHECK) {
            // The toggle goes to LocationAddManager and into the result at once, so the caller
            // gets the latest state however the screen is left.
            checked = !checked;
            LocationAddManager.getInstance().changeLocation(location, position, checked);
            refreshCheckButton();
            Intent data = new Intent();
            data.putExtra("location_result_is_checked", checked);
            data.putExtra("location_position", position);
            setResult(RESULT_OK, data);
        } else if (modeType == MODE_ADD_TO_PLAN) {
            // If add mode was off before this add, openedAddMode is set so that onDestroy calls
            // closeAddMode.
            if (!isLocationAddMode()) {
                openedAddMode = true;
            }
            LocationAddManager.getInstance().addLocation(location);
            openAddLocationDialog();
        }
    }

    @Override
    public void onFavouriteAdded() {
        refreshFavouriteButton();
    }

    @Override
    public void onFavouriteRemoved() {
        refreshFavouriteButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The map screen returns the place with new coordinates when they were reset there.
        if (requestCode == REQUEST_MAP && resultCode == RESULT_OK && data != null && data.hasExtra("location_entity")) {
            // Only the latitude, longitude and city are copied, and the rest of the shown place
            // stays as it was.
            Location changed = data.getParcelableExtra("location_entity");
            if (changed != null) {
                location.latitude = changed.latitude;
                location.longitude = changed.longitude;
                location.city = changed.city;
                // A place stored in a plan, with a plan id and a local id, is saved locally, and
                // its plan id is put in the result.
                if (location.plan_id > 0 && location.id != null) {
                    new LocationService().update(location);
                    Intent result = new Intent();
                    result.putExtra("plan_id", location.plan_id);
                    setResult(RESULT_OK, result);
                }
                // The nearby places are fetched again around the new coordinates.
                loadNearby();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved while the place is still loading, so recreation falls back to the
        // intent.
        if (location != null) {
            outState.putParcelable("location_entity", location);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        ApiBase.cancel(this);
        // Add mode that was already on before this screen is left untouched.
        if (openedAddMode) {
            LocationAddManager.getInstance().closeAddMode();
        }
        super.onDestroy();
    }
}
