/*
 * Shows a list of recommended trip routes, fetched page by page for the home feed or in one batch
 * for a designer studio, as chosen by the "scheduleType" extra. enter starts the screen with that
 * extra and an id. requestData reads them, builds one reusable query and passes each reply to
 * requestComplete of the base list activity. setContentAdapter binds each route to a row, using
 * the dot drawable, icon size suffix and shared StringBuilder that init prepares once.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.DividerItemDecoration;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.adapter.RecyclerViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeScheduleBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.SpannableStringUtils;

import java.util.ArrayList;

public class BestScheduleListActivity extends BaseCommonListActivity<HomeDataBean.RecommendedRoutesBean> {

    public static final int SCHEDULE_TYPE_HOME = 0;
    public static final int SCHEDULE_TYPE_STUDIO = 1;

    /**
     * Created on the first requestData call and reused for every later page, so one listener
     * handles all replies.
     */
    private ZnmHttpQuery<HomeScheduleBean> scheduleQuery = null;

    /**
     * Assigned from the intent in requestData; until then it holds 0, the value of
     * SCHEDULE_TYPE_HOME.
     */
    private int scheduleType;
    private int marginLeft;
    private Drawable dotDrawable;
    private String iconSuffix;
    /**
     * Shared by all rows; each use first calls setLength(0), so text from an earlier row or field
     * never carries over.
     */
    private StringBuilder builder;

    @Override
    protected void init() {
        marginLeft = AndroidPlatformUtil.dpToPx(8);
        builder = new StringBuilder();

        int hSpace = AndroidPlatformUtil.dpToPx(6);
        int iconSize = AndroidPlatformUtil.dpToPx(72);

        dotDrawable = ViewBgUtils.getDrawable(GradientDrawable.OVAL, getResources().getColor(R.color.b2), 0);
        // setCompoundDrawables draws with the drawable's own bounds, so the oval gets explicit
        // bounds of hSpace by hSpace pixels.
        dotDrawable.setBounds(0, 0, hSpace, hSpace);
        // Pixel size appended to image requests; at a density factor of 2, 72 dp gives 144 and the
        // suffix "144x144".
        iconSuffix = iconSize + "x" + iconSize;

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable horizontalDivider = getResources().getDrawable(R.drawable.divider_line_x1_24_0);
        divider.setDrawable(horizontalDivider);
        mRecyclerView.addItemDecoration(divider);

        if (scheduleType == SCHEDULE_TYPE_HOME) {
            setToolbarTitle("甄选行程推荐");
        } else {
            setToolbarTitle("精选案例");
        }

        setItemLayout(R.layout.item_recommend_best_schedule_layout);
    }

    @Override
    protected void requestData() {
        scheduleType = getIntent().getIntExtra("scheduleType", SCHEDULE_TYPE_HOME);

        if (scheduleQuery == null) {
            scheduleQuery = new ZnmHttpQuery<>(this, HomeScheduleBean.class,
                    new BaseHttpQuery.OnQueryFinishListener<HomeScheduleBean>() {
                        @Override
                        public void onFinish(HomeScheduleBean result) {
                            // Only a code of 1 with a non-empty list counts as data; anything else
                            // ends the load with the last flag true, while a network error below
                            // passes false.
                            if (result.code == 1 && !ListUtils.isEmpty(result.data)) {
                                requestComplete(result.data, true, false);
                            } else {
                                requestComplete(null, false, true);
                            }
                        }

                        @Override
                        public void onError(int statusCode, String errorMsg) {
                            requestComplete(null, false, false);
                        }
                    });
        }

        if (scheduleType == SCHEDULE_TYPE_HOME) {
            // The home feed pages by currentPage, so each further load asks for the next page.
            scheduleQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("tripIndex/getRecommendedRouteList?fix_data=1&page=%s", currentPage)));
        } else if (scheduleType == SCHEDULE_TYPE_STUDIO) {
            // The studio endpoint returns all its routes in one reply, so further paging is turned
            // off.
            canLoadMore = false;
            scheduleQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("designerStudio/getRecommendRoutes?id=%s", getIntent().getStringExtra("id"))));
        }
    }

    @Override
    protected void setContentAdapter(RecyclerViewHolder holder, final HomeDataBean.RecommendedRoutesBean contentInfo, int position) {
        holder.setImageResource(com.jalrarex.chufaba.R.id.schedule_icon, contentInfo.route_icon, iconSuffix);
        holder.setText(R.id.title_text, contentInfo.route_title);

        TextView tvDestination = (TextView) holder.getView(com.jalrarex.chufaba.R.id.destination_text);
        TextView tvDays = (TextView) holder.getView(R.id.day_text);

        builder.setLength(0);
        builder.append("目的地：");
        DestinationBean details = new DestinationBean();
        if (!ListUtils.isEmpty(contentInfo.target_city_info)) {
            details.data = new ArrayList<>();

            for (HomeDataBean.TargetCityInfoBean city : contentInfo.target_city_info) {
                builder.append(city.place_name).append("、");
                details.data.add(new DestinationBean.DestinationItemBean(city.place_id, city.place_name));
            }
            // drop the trailing separator
            if (builder.length() > 5) {
                // The prefix is 4 characters and each city adds its name plus one separator; for
                // cities "AB" and "CD" the length is 10, and deleting the last character leaves 9.
                builder.deleteCharAt(builder.length() - 1);
            }
        }
        // The bold range 0 to 4 covers exactly the four-character prefix "目的地：", so city names
        // keep the normal style.
        SpannableStringUtils.setText((TextView) holder.getView(com.jalrarex.chufaba.R.id.destination_text), builder, SpannableStringUtils.TYPE_STYLE, Typeface.BOLD, 0, 4);

        builder.setLength(0);
        builder.append("天数：").append(contentInfo.days_total).append("天");
        // Same styling for the three-character prefix "天数：", so the bold range ends at 3.
        SpannableStringUtils.setText((TextView) holder.getView(R.id.day_text), builder, SpannableStringUtils.TYPE_STYLE, Typeface.BOLD, 0, 3);

        // Both text views share one dot drawable, placed left of the text with marginLeft pixels
        // of spacing.
        tvDestination.setCompoundDrawablePadding(marginLeft);
        tvDestination.setCompoundDrawables(dotDrawable, null, null, null);

        tvDays.setCompoundDrawablePadding(marginLeft);
        tvDays.setCompoundDrawables(dotDrawable, null, null, null);

        // contentInfo is final so the listener can capture it; a tap opens the route's page in the
        // web view with its title and icon.
        holder.setOnClickListener(R.id.container_layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startWithShareAndDesc(BestScheduleListActivity.this, contentInfo.route_title, null,
                        contentInfo.route_url, contentInfo.route_icon);
            }
        });
    }

    /**
     * Supplies both extras that requestData reads; if scheduleType is missing there it falls back
     * to SCHEDULE_TYPE_HOME, and only the studio request uses id.
     */
    public static void enter(Context context, String id, int scheduleType) {
        Intent intent = new Intent(context, BestScheduleListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("scheduleType", scheduleType);
        context.startActivity(intent);
    }
}
