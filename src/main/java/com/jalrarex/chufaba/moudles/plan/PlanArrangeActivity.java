/*
 * Shows the cities of a trip plan with recommended day counts, lets the user adjust them, and
 * submits the arrangement to get day-by-day plan items. onCreate builds the views first. Then,
 * only when mPlanID is positive, it loads the plan's destinations locally and asks the server for
 * recommendations based on the cached plan's duration. The recommended cities fill cityList, which
 * the adapter shares, so the callback refills it in place and notifies the adapter. The start
 * button submits cityList and opens PlanDetailActivity, the error tip retries the request, and an
 * OK result from the detail screen finishes this screen with OK as well.
 */
package com.jalrarex.chufaba.moudles.plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.RecommendApi;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.plan.PlanCityVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.plan.adapter.PlanDetailArrangeAdapter;
import com.jalrarex.chufaba.moudles.plan.callback.PlanArrangeTouchCallback;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PlanArrangeActivity extends BaseActivity {
    public final static String className = PlanArrangeActivity.class.getName();

    private TextView startButton;
    private TextView netErrorTip;
    private BaseRecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView tipView;
    private PlanDetailArrangeAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * The adapter is built with this same list instance and it is never reassigned, only cleared
     * and refilled, so the adapter sees new contents after notifyDataSetChanged.
     */
    private List<PlanCityVO> cityList = new ArrayList<>();
    /**
     * Stays null unless loadDestinations runs, and it is sent to the recommendation request as it
     * is.
     */
    private List<PlanDestination> destinationList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_detail_arrange_layout);
        setTitle("帮我安排");
        initViews();
        // Without a positive plan id nothing is requested, and the list stays empty apart from the
        // footer tip.
        if (mPlanID > 0) {
            loadDestinations();
            // Must come after loadDestinations, because the request sends destinationList.
            requestArrange();
        }
    }

    private void loadDestinations() {
        PlanDestinationService planDestinationService = new PlanDestinationService();
        destinationList = planDestinationService.getPlanDestinationList(mPlanID);
    }

    // 请求安排计划
    private void requestArrange() {
        if (NetworkUtils.isNetworkConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            // A cache without a plan is initialised with this id first, and the next check decides
            // whether the request can go ahead. A null cache or a plan that is still missing falls
            // to the else branch, which shows the error tip.
            if (ChufabaApplication.mPlanCache != null && ChufabaApplication.mPlanCache.getPlan() == null) {
                ChufabaApplication.mPlanCache.init(mPlanID);
            }
            if (ChufabaApplication.mPlanCache != null && ChufabaApplication.mPlanCache.getPlan() != null) {
                // 根据计划天数推荐城市与推荐天数
                int duration = ChufabaApplication.mPlanCache.getPlan().duration;
                // The cached plan's duration is sent with the destinations, so the server can
                // split the days across the cities.
                RecommendApi.fetchDurationRecommends(this, destinationList, duration, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onSuccess(int resultCode, Object returnData) {
                        List<PlanCityVO> planCityVOs = (List<PlanCityVO>) returnData;
                        showArrangedCities(resultCode, planCityVOs);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        progressBar.setVisibility(View.GONE);
                        netErrorTip.setVisibility(View.VISIBLE);
                    }

                    public void showArrangedCities(int resultCode, List<PlanCityVO> planCityVOList) {
                        progressBar.setVisibility(View.GONE);
                        netErrorTip.setVisibility(View.GONE);
                        // A null result still hides the spinner and the error tip but keeps
                        // whatever list was shown before.
                        if (planCityVOList != null) {
                            cityList.clear();
                            cityList.addAll(planCityVOList);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.VISIBLE);
            }
        } else {
            netErrorTip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    // 将计划的城市与天数安排传给服务器,返回day列表数据
    private void submitArrange() {
        // When offline, the tap returns with no visible feedback.
        if (cityList == null || !NetworkUtils.isNetworkConnected()) {
            return;
        }
        if (ChufabaApplication.mPlanCache != null && ChufabaApplication.mPlanCache.getPlan() == null) {
            ChufabaApplication.mPlanCache.init(mPlanID);
        }
        // Unlike requestArrange, a missing plan here shows nothing: no spinner and no error tip.
        if (ChufabaApplication.mPlanCache != null && ChufabaApplication.mPlanCache.getPlan() != null) {
            progressBar.setVisibility(View.VISIBLE);
            RecommendApi.fetchPlanRecommends(this, ChufabaApplication.mPlanCache.getPlan(), cityList, new ApiCallbacks.ResultCallback() {
                @Override
                public void onSuccess(int resultCode, Object returnData) {
                    // The callback assumes the returned data is a list of plan detail items, and
                    // the cast relies on that.
                    ArrayList<IPlanDetailItem> planItemEntities = (ArrayList<IPlanDetailItem>) returnData;
                    openPlanDetail(resultCode, planItemEntities);
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    ToastUtils.showMessage("安排失败，请重试");
                }

                public void openPlanDetail(int statusCode, ArrayList<IPlanDetailItem> planItemEntities) {
                    // A null item list returns without opening the detail screen.
                    if (progressBar == null || planItemEntities == null) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    Intent intent = new Intent(PlanArrangeActivity.this, PlanDetailActivity.class);
                    intent.putExtra("plan_item_list_entity", planItemEntities);
                    // PLAN_ARRANGE is the request code that onActivityResult matches to finish
                    // this screen.
                    startActivityForResult(intent, PLAN_ARRANGE);
                }
            });
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks from any other view id are ignored.
            switch (view.getId()) {
                case R.id.plan_detail_arrange_start: {
                    submitArrange();
                    break;
                }
                case R.id.plan_detail_net_error_tip: {
                    requestArrange();
                    break;
                }
            }
        }
    };

    private void initViews() {
        recyclerView = (BaseRecyclerView) findViewById(R.id.plan_detail_arrange_fragment_listview);
        // The footer tip is added before the adapter is set, so it shows below the city rows.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        createTipView();
        recyclerView.addFooterView(tipView);

        adapter = new PlanDetailArrangeAdapter(this, cityList);
        recyclerView.setAdapter(adapter);
        // Touch gestures on the rows are handled by PlanArrangeTouchCallback, which wraps the same
        // adapter and therefore acts on cityList.
        ItemTouchHelper.Callback callback = new PlanArrangeTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        startButton = (TextView) findViewById(R.id.plan_detail_arrange_start);
        startButton.setOnClickListener(clickListener);
        netErrorTip = (TextView) findViewById(R.id.plan_detail_net_error_tip);
        netErrorTip.setOnClickListener(clickListener);
        // progressBar is bound last, but it is only used by requests that start after initViews
        // returns.
        progressBar = (ProgressBar) findViewById(R.id.plan_detail_progressbar);
    }

    private void createTipView() {
        tipView = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 32dp top margin is converted to pixels for the current screen density.
        layoutParams.topMargin = DisplayUtil.dpToPx(32.0F);
        layoutParams.gravity = Gravity.CENTER;
        tipView.setGravity(Gravity.CENTER);
        tipView.setText("已为你推荐了最佳游玩天数，你也可以自行调整。");
        tipView.setTextSize(12);
        tipView.setTextColor(getResources().getColor(R.color.common_gray));
        tipView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as the user backing out, keeps this screen open so the
        // cities can be adjusted and submitted again.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case PLAN_ARRANGE: {
                // Passes the success back to whichever screen started this one before closing.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both requests were started with this activity as their first argument, and the same
        // object is passed to ApiBase.cancel.
        ApiBase.cancel(this);
    }
}
