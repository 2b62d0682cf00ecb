/*
 * A bottom sheet that lists plans with a title through CopyRouteDialogAdapter and reports the
 * tapped plan to a PlanPickListener. showPlans shows the dialog first, which inflates the layout
 * and finds the list through onCreate, and then fills the adapter. Any row tap closes the dialog
 * before the row's Integer tag is passed to the listener.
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
import com.jalrarex.chufaba.moudles.location.adapter.CopyRouteDialogAdapter;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.List;

public class PlanPickerDialog extends Dialog {
    private CopyRouteDialogAdapter adapter;
    private PlanPickListener callback;
    private ListView routeList;

    public PlanPickerDialog(Context context) {
        super(context, R.style.SlideUpDialog);
        applyWindowLayout();
    }

    /**
     * Full width, 60% of the screen height, anchored to the bottom; applied in the constructor.
     */
    private void applyWindowLayout() {
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = (int)(DisplayUtil.getScreenHeight() * 0.6);
        param.gravity = Gravity.BOTTOM;
        window.setAttributes(param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_copy_route_dialog);
        initViews();
    }

    private void initViews() {
        // The adapter is attached later by showPlans, once the list has been found here.
        routeList = (ListView) findViewById(R.id.location_copy_route_dialog_list);
        findViewById(R.id.location_copy_route_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismissing before the tag check closes the dialog on every row tap, even when there
            // is no callback or no Integer tag.
            dismiss();
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer && callback != null) {
                callback.onPlanPicked((Integer) tag);
            }
        }
    };

    /**
     * show() must come first so that onCreate has assigned routeList. The adapter is built once
     * and reused, with the title and plans replaced on each call. The callback is stored for the
     * next row tap.
     */
    public void showPlans(PlanPickListener callback, String title, List<Plan> plans) {
        show();
        if (adapter == null) {
            adapter = new CopyRouteDialogAdapter(getContext(), itemClickListener);
            routeList.setAdapter(adapter);
        }
        adapter.setPlanData(title, plans);
        adapter.notifyDataSetChanged();
        this.callback = callback;
    }

    /**
     * The argument is the Integer tag of the tapped row.
     */
    public interface PlanPickListener {
        public void onPlanPicked(int routeId);
    }
}
