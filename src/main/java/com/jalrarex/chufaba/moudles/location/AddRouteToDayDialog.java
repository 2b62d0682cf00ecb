/*
 * A bottom sheet that lists days through DayTitleAdapter and reports the tapped day to an
 * AddToDayCallback. Callers open it with showWithCallback, which stores the callback before
 * showing. A day row's click listener closes the dialog first and then passes the row's Integer
 * tag to the callback.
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
import com.jalrarex.chufaba.moudles.location.adapter.DayTitleAdapter;
import com.jalrarex.chufaba.util.DisplayUtil;

public class AddRouteToDayDialog extends Dialog {
    private Context context;
    private DayTitleAdapter adapter;

    public AddRouteToDayDialog(Context context) {
        super(context, R.style.SlideUpDialog);
        this.context = context;
        applyWindowLayout();
    }

    /**
     * Full width, 60% of the screen height, anchored to the bottom; called from the constructor
     * before the content view exists.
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
        setContentView(R.layout.location_add_day_dialog);
        initViews();
    }

    private void initViews() {
        ListView dayList = (ListView) findViewById(R.id.location_add_day_list);
        findViewById(R.id.location_add_cancel_layout).setOnClickListener(cancelClickListener);
        // The adapter receives dayClickListener, so taps on every day row it builds come back to
        // this dialog.
        adapter = new DayTitleAdapter(context, dayClickListener);
        dayList.setAdapter(adapter);
    }

    private View.OnClickListener dayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps are ignored unless the row's tag is an Integer and a callback has been set. The
            // dialog is dismissed before the callback runs, so the callback may open other UI
            // without this sheet on top.
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer && callback != null) {
                dismiss();
                callback.onDaySelected((Integer) tag);
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Receives the Integer tag of the tapped day row.
     */
    public interface AddToDayCallback {
        public void onDaySelected(int day);
    }

    private AddToDayCallback callback;

    /**
     * If the dialog is already visible, only the callback is replaced, so the next tap goes to the
     * new receiver.
     */
    public void showWithCallback(AddToDayCallback callback) {
        this.callback = callback;
        if (!isShowing()) {
            show();
        }
    }
}
