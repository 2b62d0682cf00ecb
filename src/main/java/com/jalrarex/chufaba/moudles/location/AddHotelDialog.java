/*
 * A bottom sheet that lists the plan's days through HotelDayAdapter and lets the user tick days
 * for the given location. On confirm, the same Location object is stamped with each checked day's
 * index and position. It is saved through PlanService, and its item is appended to that day's list
 * in the application-wide plan cache. The dialog then opens the plan detail screen, clears
 * LocationAddManager and closes.
 */
package com.jalrarex.chufaba.moudles.location;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.LocationHotel;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.util.LocationUtil;
import com.jalrarex.chufaba.moudles.location.adapter.HotelDayAdapter;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.List;

public class AddHotelDialog extends Dialog {
    private Context context;

    /**
     * The entity being added. Its seqofday, whichday, plan_id and uuid are overwritten for every
     * checked day, so after a save it holds the values of the last checked day.
     */
    private Location location;

    private PlanService planService = null;

    public AddHotelDialog(Context context, Location location) {
        super(context, R.style.SlideUpDialog);
        this.context = context;
        this.location = location;
        applyWindowLayout();
    }

    private HotelDayAdapter adapter;

    /**
     * Called from the constructor, before onCreate. It makes the dialog full width, 60% of the
     * screen tall and anchored to the bottom. For example, a 1920px screen gives (int)(1920 * 0.6)
     * = 1152px.
     */
    private void applyWindowLayout() {
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = (int) (DisplayUtil.getScreenHeight() * 0.6);
        param.gravity = Gravity.BOTTOM;
        window.setAttributes(param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_hotel_check);
        initViews();
    }

    private void initViews() {
        ListView dayList = (ListView) findViewById(R.id.location_add_day_list);
        findViewById(R.id.location_add_day_check_dialog).setVisibility(View.VISIBLE);
        findViewById(R.id.location_add_day_check_dialog).setOnClickListener(confirmClickListener);
        findViewById(R.id.location_cancel_day_check_dialog).setOnClickListener(cancelClickListener);
        // The adapter exists only after onCreate has run, which is why the confirm listener checks
        // it for null.
        adapter = new HotelDayAdapter(context);
        dayList.setAdapter(adapter);
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter != null) {
                List<LocationHotel> hotels = adapter.getHotels();
                @SuppressWarnings("unused")
                int count = hotels.size();
                // Saving needs at least one checked row and a non-null location. Otherwise only a
                // toast is shown and the dialog stays open.
                if (adapter.hasCheckedHotel() && location != null) {
                    // 添加
                    saveCheckedHotels(hotels);
                }
                else {
                    ToastUtils.showMessage("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u5929");
                }

            }

        }
    };
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Row index i of the adapter is used directly as the day key into the cached location map, so
     * adapter rows must line up with the day keys. If there is no cached map, nothing is saved and
     * the dialog stays open.
     */
    private void saveCheckedHotels(List<LocationHotel> hotels) {
        if (ChufabaApplication.mPlanCache.getLocationMap() == null) {
            return;
        }
        int count = hotels.size();
        Plan plan = ChufabaApplication.mPlanCache.getPlan();
        for (int i = 0; i < count; i++) {
            LocationHotel hotel = hotels.get(i);
            if (hotel.isCheck()) {
                // The new item goes to the end of the day. A day that already holds 3 items gives
                // seqofday 3.
                int seqofday = ChufabaApplication.mPlanCache.getLocationMap().get(i).size();
                location.seqofday = seqofday;
                location.whichday = i;
                location.plan_id = plan.id;
                
                location.uuid = null;
                
                // 保存，刷新
                if (plan != null) {
                    if (planService == null) {
                        // Created on the first checked day and reused for the later ones.
                        planService = new PlanService();
                    }

                    planService.addLocation(plan, location, location.uuid);
                }
                // 更新内存缓存
                List<IPlanDetailItem> list = ChufabaApplication.mPlanCache.getLocationMap().get(i);
                // Appending the converted item keeps the in-memory day list in step with what was
                // just saved, so the detail screen can show it from the cache.
                list.add(LocationUtil.toPlanDetailItem(location));
            }
        }

        // 跳转到对应的计划详情里面
        // 提示添加成功
        openPlanDetail(0, plan.id);
        // Runs once after the loop, even when several days were saved.
        LocationAddManager.getInstance().clearAll();
        ToastUtils.showMessage("\u6dfb\u52a0\u6210\u529f");
        dismiss();
    }

    /**
     * The plan is reloaded by id and sent as an extra, along with the type flag and the id.
     * CLEAR_TOP together with SINGLE_TOP brings back an existing PlanDetailActivity on the stack
     * and closes the screens above it, instead of stacking a new copy.
     */
    protected void openPlanDetail(int type, int planId) {
        Intent intent = new Intent(context, PlanDetailActivity.class);
        intent.putExtra("add_location_to_day", type);
        intent.putExtra("plan_id", planId);
        // 把plan填进去
        intent.putExtra("plan_entity", new PlanService().getPlan(planId));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

}
