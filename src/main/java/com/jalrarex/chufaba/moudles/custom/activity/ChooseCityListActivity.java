/*
 * Hosts a ChooseCityListFragment in a shared container layout. The navigation bar is titled with
 * the country name passed in, or with a default title when that is empty. initActivity uses
 * navigationBar, which is found in getViews. enter() starts the screen for a result with request
 * code 1, passing countryId, countryName and fromCountryPager as extras.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.fragment.ChooseCityListFragment;
import com.jalrarex.chufaba.moudles.custom.view.CommonNavigationBar;

public class ChooseCityListActivity extends BaseActivity {
    private CommonNavigationBar navigationBar;

    @Override
    protected int getLayoutResId() {
        return R.layout.common_activity_contains_fragment_layout;
    }

    @Override
    protected void getViews() {
        navigationBar = (CommonNavigationBar) findViewById(com.jalrarex.chufaba.R.id.navigationBar);
    }

    @Override
    protected void initActivity() {
        String countryName = getIntent().getStringExtra("countryName");
        if (!TextUtils.isEmpty(countryName)) {
            navigationBar.setTitle(countryName);
        } else {
            navigationBar.setTitle("所在城市");
        }

        // After recreation the container may already hold the restored fragment. Returning here
        // keeps a second copy from being added.
        if (_fragmentManager.findFragmentById(R.id.container_layout) != null) return;
        FragmentTransaction ft = _fragmentManager.beginTransaction();
        ChooseCityListFragment chooseCityListFragment = new ChooseCityListFragment();
        ft.add(R.id.container_layout, chooseCityListFragment);
        ft.commit();
    }

    /**
     * Same as the four-argument form with fromCountryPager set to false.
     */
    public static void enter(Context context, String countryId, String countryName) {
        enter(context, countryId, countryName, false);
    }

    /**
     * context is cast to Activity to call startActivityForResult, so this must be called with an
     * Activity context. The caller receives the result under request code 1.
     */
    public static void enter(Context context, String countryId, String countryName, boolean isFromContryPage) {
        Intent intent = new Intent(context, ChooseCityListActivity.class);
        intent.putExtra("countryId", countryId);
        intent.putExtra("countryName", countryName);
        intent.putExtra("fromCountryPager", isFromContryPage);
        ((Activity) context).startActivityForResult(intent, 1);
    }
}
