/*
 * Shows recommended routes, themes, journals and locations for the plan's destinations and lets
 * the user open each one. onCreate binds the views. Only when the inherited mPlanID is positive
 * does it load the plan's destinations and the adapter, request recommendations for those
 * destinations, and switch on location add mode, which onDestroy switches off again. The network
 * callback refills the shared items list that the adapter reads. The click listener maps a tapped
 * row back into that list and picks a detail screen by item type, and tapping the network error
 * tip retries the request.
 */
package com.jalrarex.chufaba.moudles.plan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.RecommendApi;
import com.jalrarex.chufaba.connection.ResultCallback;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.plan.adapter.DiscoveryStickyAdapter;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 计划的路线、主题、游记、地点推荐界面
 */
public class PlanRecommendActivity extends CollectBaseActivity {

    public static final String CLASS_NAME = PlanRecommendActivity.class.getName();

    private StickyListHeadersListView listView;
    private TextView noContentTip, netErrorTip, recommendText;
    private ProgressBar progressBar;
    /**
     * Backing list shared with the adapter; it is refilled in place, so the adapter keeps the same
     * reference.
     */
    private List<DiscoveryItemVO> items = new ArrayList<DiscoveryItemVO>();
    private DiscoveryStickyAdapter adapter;
    private List<PlanDestination> destinations = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_detail_recommend_layout);
        setTitle("看看推荐");

        initViews();

        LogUtils.debug("TAG", "PlanRecommendActivity.create");
        // Without a positive plan id no adapter is set and no request is made.
        if (mPlanID > 0) {
            refreshBottomBarText();
            loadRecommendations();
            // Paired with closeAddMode in onDestroy, so add mode lasts exactly as long as this
            // screen.
            LocationAddManager.getInstance().openAddMode();
            attachBottomBarToContent();
            showBottomBar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bottom bar is attached again on every resume, not only at creation.
        attachBottomBarToContent();
    }

    private void refreshBottomBarText() {
        // Destinations must be loaded before loadRecommendations runs, because that request sends
        // this list; the adapter is built over items while it is still empty.
        destinations = new PlanDestinationService().getPlanDestinationList(mPlanID);
        adapter = new DiscoveryStickyAdapter(this, items);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);
    }

    private void loadRecommendations() {
        // When offline no request is made: the error tip shows and the spinner hides, and tapping
        // the tip calls this method again.
        if (NetworkUtils.isNetworkConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            RecommendApi.fetchDestinationItems(this, destinations, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object response) {
                    // The response object is cast unchecked to a list of DiscoveryItemVO.
                    showResult(statusCode, (List<DiscoveryItemVO>) response);
                }

                public void showResult(int statusCode, List<DiscoveryItemVO> item) {
                    progressBar.setVisibility(View.GONE);
                    // Hiding the error tip here lets a successful retry clear an earlier failure.
                    netErrorTip.setVisibility(View.GONE);
                    showRecommendations(item);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    progressBar.setVisibility(View.GONE);
                    netErrorTip.setVisibility(View.VISIBLE);
                }
            });
        } else {
            netErrorTip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        recommendText = (TextView) findViewById(R.id.plan_detail_recommend_fragment_text);
        listView = (StickyListHeadersListView) findViewById(R.id.plan_detail_recommend_fragment_listview);
        // Section headers scroll away with their rows instead of pinning to the top.
        listView.setAreHeadersSticky(false);

        noContentTip = (TextView) findViewById(R.id.plan_detail_recommend_fragment_no_content_tip);
        netErrorTip = (TextView) findViewById(R.id.plan_detail_net_error_tip);
        netErrorTip.setOnClickListener(onNetErrorClickListener);

        progressBar = (ProgressBar) findViewById(R.id.plan_detail_progressbar);
    }

    public void showRecommendations(List<DiscoveryItemVO> list) {
        if (noContentTip != null) {
            // A null or empty result shows the no-content tip and hides the list, leaving any
            // earlier items in place.
            if (list == null || list.size() == 0) {
                noContentTip.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                noContentTip.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                // Replaces the contents rather than appending, so a retry does not duplicate rows.
                items.clear();
                items.addAll(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.debug("TAG", "onItemClick");
            // List positions count header views first, so only taps inside the item range are
            // handled; with one header and five items, positions 1 to 5 map to indices 0 to 4, and
            // taps on headers or past the items are ignored.
            if (position >= listView.getHeaderViewsCount() && position < items.size()+listView.getHeaderViewsCount()) {
                final IFindItemVO item = items.get(position - listView.getHeaderViewsCount());
                // An item whose type matches none of the four branches does nothing on tap.
                if (item.getType() == FavoriteType.ROUTE.value()) {
                    LogUtils.debug("TAG", "FavouriteType.Route.value");
                    Intent intent = new Intent(PlanRecommendActivity.this, RoutesDetailActivity.class);
                    intent.putExtra("find_item", item);
                    // Only the route screen is opened in location selection mode.
                    intent.putExtra(RoutesDetailActivity.SEL_LOC_MODE_EXTRA, true);
                    intent.putExtra("plan_id", mPlanID);
                    startActivity(intent);
                } else if (item.getType() == FavoriteType.JOURNAL.value()) {
                    Intent intent = new Intent(PlanRecommendActivity.this, JournalDetailActivity.class);
                    intent.putExtra("journal_url", item.getUrl());
                    intent.putExtra("plan_id", mPlanID);
                    startActivity(intent);
                } else if (item.getType() == FavoriteType.THEME.value()) {  //进入主题详情
                    Intent intent = new Intent(PlanRecommendActivity.this, ThemesDetailActivity.class);
                    intent.putExtra("find_item", item);
                    intent.putExtra("plan_id", mPlanID);
                    startActivity(intent);
                } else if (item.getType() == FavoriteType.LOCATION.value()) {  //进入地点详情
                    Intent intent = new Intent(PlanRecommendActivity.this, LocationDetailActivity.class);
                    // Passes the index within items, not the raw list position that includes
                    // headers.
                    intent.putExtra("location_position", position - listView.getHeaderViewsCount());
                    intent.putExtra("location_id", item.getUrl());
                    intent.putExtra("plan_id", mPlanID);
                    startActivity(intent);
                }
            }
        }
    };

    private View.OnClickListener onNetErrorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Only the error tip uses this listener, so a click always means retry.
                case R.id.plan_detail_net_error_tip:
                    loadRecommendations();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Cancels pending requests started with this activity before add mode is turned off.
        ApiBase.cancel(this);
        LocationAddManager.getInstance().closeAddMode();
        super.onDestroy();
    }

}
