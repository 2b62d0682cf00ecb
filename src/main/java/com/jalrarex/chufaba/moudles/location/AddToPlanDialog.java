/*
 * A bottom sheet that shows a list of plans through PlanCopyAdapter and reports the tapped plan id
 * to a LocationPickListener. showWithPlans must be the entry point: it shows the dialog, which
 * makes onCreate inflate the layout and find the list. Only then does it attach the adapter and
 * fill it. A reminder view is shown in place of content when the plan list is empty.
 */
package com.jalrarex.chufaba.moudles.location;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.moudles.location.adapter.PlanCopyAdapter;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.List;

public class AddToPlanDialog extends Dialog {
    private PlanCopyAdapter adapter;
    private Context context;
    private LocationPickListener callback;
    private ListView routeList;

    public AddToPlanDialog(Context context) {
        super(context, R.style.SlideUpDialog);
        this.context = context;
        applyWindowLayout();
    }

    /**
     * Full width, 60% of the screen height, anchored to the bottom; run in the constructor.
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
        setContentView(R.layout.location_append_to_route_dialog);
        initViews();
    }

    private void initViews() {
        // No adapter is set here. showWithPlans attaches one on its first call.
        routeList = (ListView) findViewById(R.id.location_copy_route_dialog_list);
        findViewById(R.id.location_add_cancel_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The dialog closes on any row tap. The callback fires only when the row's tag is an Integer
     * and a listener has been set.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer && callback != null) {
                dismiss();
                callback.onPlanSelected((Integer) tag);
            }
        }
    };

    /**
     * show() comes first because onCreate, which assigns routeList, runs on the first show.
     * Touching routeList before it would fail. The adapter is created once and reused, with only
     * its plan list swapped. plans must be non-null, since its size is read. An empty list makes
     * the reminder view visible.
     */
    public void showWithPlans(LocationPickListener callback, List<Plan> plans) {
        show();
        if (adapter == null) {
            adapter = new PlanCopyAdapter(getContext(), itemClickListener);
            routeList.setAdapter(adapter);
        }
        adapter.setPlans(plans);
        adapter.notifyDataSetChanged();
        if (plans.size() <= 0) {
            findViewById(R.id.location_copy_route_dialog_remind).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.location_copy_route_dialog_remind).setVisibility(View.GONE);
        }
        this.callback = callback;
    }

    public interface LocationPickListener {
        public void onPlanSelected(int planId);
    }
}
