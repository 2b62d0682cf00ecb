/*
 * Picks a centre point and hands it, with an optional place id, to LocationNearContainerFragment.
 * Sources are tried in order: the position extra, then the location manager's last known fix, then
 * a one-time location request whose callback does the same. If none yields a position, the tip
 * view is shown instead. showNearby() adds the fragment at most once, so a callback that arrives
 * after results are already shown does nothing.
 */
package com.jalrarex.chufaba.moudles.location;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.location.fragment.LocationNearContainerFragment;

/**
 * 附近的地点
 * Opened from home without extras it searches around the user's position; the place detail passes
 * the place's position and poi id so that its neighbours are listed.
 */
public class LocationNearMoreActivity extends BaseActivity {

    /**
     * Keys are prefixed with the class name, which keeps them apart from other extras on the
     * intent.
     */
    public static final String EXTRA_POSITION = LocationNearMoreActivity.class.getName() + "_position";
    public static final String EXTRA_POI_ID = LocationNearMoreActivity.class.getName() + "_poi_id";

    /**
     * 0 when the extra is absent.
     */
    private int poiId;
    private TextView tipView;
    /**
     * Stops the fragment from being added twice, or at all once the activity is finishing.
     */
    private boolean fragmentAdded = false;

    private MapLocationManager.LocationChangeCallBack locationCallback = new MapLocationManager.LocationChangeCallBack() {
        @Override
        public void onLocationChange(PositionVO position) {
            if (position != null) {
                showNearby(new PositionVO(position.latitude, position.longitude));
            } else {
                // A callback without a position is treated like a failed locate.
                tipView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLocateFail() {
            tipView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_near_more_activity);
        setTitle("附近");
        tipView = (TextView) findViewById(R.id.location_near_more_tip);

        PositionVO position = getIntent().getParcelableExtra(EXTRA_POSITION);
        poiId = getIntent().getIntExtra(EXTRA_POI_ID, 0);
        if (position == null && ChufabaApplication.getMapLocationManager() != null) {
            PositionVO last = ChufabaApplication.getMapLocationManager().getLocation();
            if (last != null) {
                position = new PositionVO(last.latitude, last.longitude);
            }
        }
        if (position != null) {
            showNearby(position);
        } else if (ChufabaApplication.getMapLocationManager() != null) {
            ChufabaApplication.getMapLocationManager().requestLocationOnce(locationCallback);
        } else {
            tipView.setVisibility(View.VISIBLE);
        }
    }

    private void showNearby(PositionVO position) {
        if (fragmentAdded || isFinishing()) {
            return;
        }
        fragmentAdded = true;
        tipView.setVisibility(View.GONE);
        // commitAllowingStateLoss lets the transaction run even when the location callback arrives
        // after the state has been saved.
        getFragmentManager().beginTransaction()
                .replace(R.id.location_near_more_container, LocationNearContainerFragment.newInstance(position, poiId))
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        ApiBase.cancel(this);
        super.onDestroy();
    }
}
