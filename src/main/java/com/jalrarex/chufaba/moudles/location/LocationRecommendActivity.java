/*
 * Shows recommended routes and themes for the current plan's destinations in a two-page pager with
 * a tab header above it. onCreate reads the plan's destinations from the local database and
 * registers a one-time layout listener, and the first layout pass starts the network request. A
 * successful response fills the two fragments held by the pager adapter. A failure or a missing
 * connection shows a tappable error tip that retries. LocationAddManager's add mode is open from
 * onCreate to onDestroy, and a successful result from a launched screen is handed back to the
 * caller with its day index.
 */
package com.jalrarex.chufaba.moudles.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.RecommendApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.RecommendVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.recommend.fragment.RecommendRoutesFragment;
import com.jalrarex.chufaba.moudles.recommend.fragment.RecommendThemeFragment;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;

import java.util.List;

public class LocationRecommendActivity extends BaseActivity {

    /**
     * Selected pager page: 0 means routes and any other value means themes; updateTabs reads it to
     * colour the tabs and show one shade.
     */
    private int currentPage = 0;

	/**
	 * Created up front so getItem has something to return; instantiateItem replaces them with the
	 * instances the FragmentManager actually attaches.
	 */
	private RecommendRoutesFragment routesFragment = new RecommendRoutesFragment();
	private RecommendThemeFragment themesFragment = new RecommendThemeFragment();

	private DbHelper<PlanDestination> dbHelper = new DbHelper<PlanDestination>();

    /*views*/
    private RelativeLayout routesLayout;
    private TextView routesText;
    private View routesShade;
    private RelativeLayout themesLayout;
    private TextView themesText;
    private View themesShade;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private TextView netErrorTip;

	/**
	 * Destinations of the plan identified by mPlanID, read once in onCreate and sent with every
	 * request, including retries from the error tip.
	 */
	private List<PlanDestination> destinations;

    /**
     * Set when the loading view is shown, and cleared on success, on failure and when there is no
     * connection.
     */
    private boolean loading;

    /**
     * Removes itself on the first layout pass, so the request starts exactly once, after the pager
     * has been laid out; API 16 and later use the renamed removal method, and older versions use
     * the deprecated one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override @SuppressLint("NewApi")
        public void onGlobalLayout() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            requestRecommend();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_recommend_activity);

        initViews();
        setTitle(R.string.common_recommend);
        updateTabs();

		// Must finish before the first layout pass, because requestRecommend sends these
		// destinations.
		loadDestinations();

        // Balanced by closeAddMode in onDestroy.
        LocationAddManager.getInstance().openAddMode();
    }

    private void initViews() {
        routesLayout = (RelativeLayout) findViewById(R.id.recommend_routes_layout);
        routesText = (TextView) findViewById(R.id.recommend_routes_tv);
        routesShade = findViewById(R.id.recommend_routes_shade);
        themesLayout = (RelativeLayout) findViewById(R.id.recommend_themes_layout);
        themesText = (TextView) findViewById(R.id.recommend_themes_tv);
        themesShade = findViewById(R.id.recommend_themes_shade);
        viewPager = (ViewPager) findViewById(R.id.location_recommend_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        routesLayout.setOnClickListener(clickListener);
        themesLayout.setOnClickListener(clickListener);

        netErrorTip = (TextView) findViewById(R.id.location_recommend_net_error_tip_tv);
        netErrorTip.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.location_recommend_progressbar);
    }

    private void updateTabs() {
        if (currentPage == 0) {
            routesText.setTextColor(getResources().getColor(R.color.common_green));
            themesText.setTextColor(getResources().getColor(R.color.common_black));
            routesShade.setVisibility(View.VISIBLE);
            themesShade.setVisibility(View.GONE);
        } else {
            routesText.setTextColor(getResources().getColor(R.color.common_black));
            themesText.setTextColor(getResources().getColor(R.color.common_green));
            routesShade.setVisibility(View.GONE);
            themesShade.setVisibility(View.VISIBLE);
        }
    }

	private void loadDestinations() {
		destinations = dbHelper.queryForAll(PlanDestination.class, "plan_id", mPlanID);
	}

    /**
     * The loading view is shown only when no load is marked as running, but the fetch is still
     * issued either way. Success goes to onRecommendsLoaded; a failure and a missing connection
     * both end the same way, with the error tip shown and the pager INVISIBLE, so it keeps its
     * layout size.
     */
    private void requestRecommend() {
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            netErrorTip.setVisibility(View.GONE);
            viewPager.setVisibility(View.INVISIBLE);
        }

        if (NetworkUtils.isNetworkConnected()) {
            RecommendApi.fetchRoutesAndThemes(this, destinations, new ResultCallback<RecommendVO>() {
                @Override
                public void onSuccess(int statusCode, RecommendVO response) {
                    onRecommendsLoaded(statusCode, response);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    netErrorTip.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            loading = false;
            progressBar.setVisibility(View.GONE);
            netErrorTip.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Switches from the loading view to the pager, then hands routes and themes to the two
     * fragments.
     */
    private void onRecommendsLoaded(int statusCode, RecommendVO response) {
        loading = false;
        progressBar.setVisibility(View.GONE);
        netErrorTip.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);

        // These are the instances the pager adapter attached (new or restored), so setting data
        // here fills the visible pages.
        routesFragment.setRoutes(response.routes);
        themesFragment.setThemes(response.themes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug("location_recommend", "location_recommend");
		// Only an OK result carrying data is forwarded, whatever the requestCode; a missing day
		// index defaults to 0. The activity then finishes, so the caller receives that day index.
		if (resultCode == RESULT_OK && data != null) {
            int dayIndex = data.getIntExtra("add_location_to_day", 0);
            Intent intent = new Intent();
            intent.putExtra("add_location_to_day", dayIndex);
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Receives the same activity object that was passed as context to fetchRoutesAndThemes.
        ApiBase.cancel(this);

        LocationAddManager.getInstance().closeAddMode();
        super.onDestroy();
    }

    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount() {
            // Two fixed pages: 0 is routes and 1 is themes, matching the positions that
            // clickListener selects.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return (position == 0) ? routesFragment : themesFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem reuses a fragment the FragmentManager already holds, for
            // example after recreation, rather than calling getItem. Storing the result keeps the
            // two fields pointing at the fragments on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                routesFragment = (RecommendRoutesFragment) fragment;
            } else {
                themesFragment = (RecommendThemeFragment) fragment;
            }
            return fragment;
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Fires for swipes and for setCurrentItem from tab clicks, so the tab header stays in
            // step with the page either way.
            currentPage = position;
            updateTabs();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Tapping the error tip repeats the whole request with the same destinations.
                case R.id.location_recommend_net_error_tip_tv:
                    requestRecommend();
                    break;
                case R.id.recommend_routes_layout:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.recommend_themes_layout:
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    };
}
