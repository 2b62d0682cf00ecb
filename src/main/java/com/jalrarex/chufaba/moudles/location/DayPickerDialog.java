/*
 * Shows a bottom sheet, sized to 60% of the screen height, that lists each day of the cached plan
 * through DayPointAdapter and reports the tapped day's index to a callback the caller supplies.
 * Callers use showWithCallback, which stores the callback before showing, so the row click
 * listener finds it set. The list and its adapter are built in onCreate, which runs on the first
 * show. Tapping the cancel area or outside the sheet only dismisses it.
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
import com.jalrarex.chufaba.moudles.location.adapter.DayPointAdapter;
import com.jalrarex.chufaba.util.DisplayUtil;

/**
 * 从底部弹出的日程选择弹窗，选中某天后通过回调返回该天的序号
 */
public class DayPickerDialog extends Dialog {

    private DayPointAdapter adapter;

    private AddRouteToDayDialog.AddToDayCallback callback;


    private Context context;

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * DayPointAdapter tags each row view with its position as an Integer, and that value is passed
     * to onDaySelected. With no callback the tap is ignored and the sheet stays open; otherwise
     * the sheet is dismissed before the callback runs.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object data = v.getTag();
            if (data != null && data instanceof Integer && callback != null) {
                dismiss();
                callback.onDaySelected((Integer) data);
            }
        }
    };

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public DayPickerDialog(Context context) {
        super(context, R.style.SlideUpDialog);
        this.context = context;
        initWindow();
    }

    private void initWindow() {
        setCanceledOnTouchOutside(true);

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // For example, a screen 1920 pixels high gives a sheet 1152 pixels high; the cast drops
        // any fraction.
        lp.height = (int)(0.6 * DisplayUtil.getScreenHeight());
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_add_day_dialog);
        initViews();
    }

    private void initViews() {
        ListView dayListView = (ListView) findViewById(R.id.location_add_day_list);
        View cancelView = findViewById(R.id.location_add_cancel_layout);
        cancelView.setOnClickListener(cancelListener);
        adapter = new DayPointAdapter(context, itemClickListener);
        dayListView.setAdapter(adapter);

    }

    public void showWithCallback(AddRouteToDayDialog.AddToDayCallback callback) {
        this.callback = callback;
        if (!isShowing()) {
            show();
        }
    }

}
