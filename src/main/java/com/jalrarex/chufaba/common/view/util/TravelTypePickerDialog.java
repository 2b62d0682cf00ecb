/*
 * Shows one of two fixed label sets on a wheel, chosen by the type passed to the constructor: six
 * labels when type is 1, three for any other value. A default label set before the first show
 * preselects its position. Finish dismisses the dialog and reports the type and the chosen label
 * through OnSelectListener.onSelect. The clear view dismisses and reports onClear(type), and
 * cancel only dismisses. The type is echoed back unchanged, so one listener can tell which kind of
 * dialog answered.
 */
package com.jalrarex.chufaba.common.view.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class TravelTypePickerDialog extends Dialog {
    /**
     * Chooses the label set in initOptions and is passed back with every listener call.
     */
    private int type;
    private NumberPicker picker;
    private TextView finishView;
    private TextView cancelView;
    private TextView clearView;

    /**
     * Matched against the labels with equals in onCreate; a null or unmatched value leaves the
     * wheel on position 0.
     */
    private String defaultValue;

    private int selectedIndex = 0;
    private List<String> optionList;
    private OnSelectListener selectListener;

    public TravelTypePickerDialog(Context context, int type) {
        super(context, R.style.CommonDialog);
        this.type = type;
        setCanceledOnTouchOutside(false);
        // Labels are built here, before onCreate reads optionList to fill the wheel.
        initOptions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_optimize_picker_dialog);

        picker = (NumberPicker) findViewById(R.id.location_picker);
        picker.setFocusable(true);
        picker.setOnValueChangedListener(valueChangeListener);

        finishView = (TextView) findViewById(R.id.location_picker_finish);
        finishView.setOnClickListener(finishClickListener);

        cancelView = (TextView) findViewById(R.id.location_picker_cancel);
        cancelView.setOnClickListener(cancelClickListener);

        clearView = (TextView)findViewById(R.id.location_picker_clear);
        clearView.setOnClickListener(clearClickListener);
        clearView.setVisibility(View.VISIBLE);

        String[] strings = optionList.toArray(new String[optionList.size()]);
        picker.setMinValue(0);
        picker.setMaxValue(optionList.size() - 1);
        picker.setDisplayedValues(strings);
        picker.setWrapSelectorWheel(false);

        // Finds the position of the default label, for example the third label of the three-item
        // set gives selectedIndex 2; if labels repeated, the last match would win.
        for (int i = 0; i < optionList.size(); i++) {
            if (optionList.get(i).equals(this.defaultValue)) {
                selectedIndex = i;
            }
        }
        picker.setWrapSelectorWheel(false);
        picker.setValue(selectedIndex);
        setOnDismissListener(dismissListener);
    }

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            picker.finishEditing();
        }
    };

    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TravelTypePickerDialog.this.dismiss();
            if (selectListener != null) {
                // The label text is passed, not its position.
                selectListener.onSelect(type, optionList.get(selectedIndex));
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            picker.finishEditing();
            TravelTypePickerDialog.this.dismiss();
        }
    };

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TravelTypePickerDialog.this.dismiss();
            if (selectListener != null) {
                // Clearing reports only the type, with no label.
                selectListener.onClear(type);
            }
        }
    };

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            selectedIndex = newVal;
        }
    };

    /**
     * onSelect answers the finish view and onClear the clear view; cancel calls neither.
     */
    public interface OnSelectListener {
        public void onClear(int type);
        public void onSelect(int type, String name);
    }

    public void setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    private void initOptions() {
        // Type 1 gets the six-label set; every other type gets the three-label set.
        if (type == 1) {
            optionList = new ArrayList<String>();
            optionList.add("带父母");
            optionList.add("带小孩");
            optionList.add("全家");
            optionList.add("独自一人");
            optionList.add("情侣");
            optionList.add("朋友");
        } else {
            optionList = new ArrayList<String>();
            optionList.add("休闲");
            optionList.add("适中");
            optionList.add("紧凑");
        }
    }

    /**
     * Must be called before the first show, since the value is read only in onCreate.
     */
    public void setDefaultValue(String s) {
        defaultValue = s;
    }
}
