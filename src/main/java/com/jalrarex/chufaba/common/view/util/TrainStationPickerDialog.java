/*
 * Shows train station names on a single wheel and calls a caller-supplied click listener when the
 * user taps finish. The constructor copies the stations and builds one label per station from its
 * station field. onCreate loads the labels into the NumberPicker, and the value-change listener
 * keeps selectedIndex in step with the wheel. Unlike the location picker there is no leading
 * entry, so the wheel position is also the stations index.
 */
package com.jalrarex.chufaba.common.view.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.model.VO.location.TrainStationVO;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class TrainStationPickerDialog extends Dialog {
    private Context context;
    private NumberPicker picker;
    private TextView finishView;
    private TextView cancelView;

    private View.OnClickListener confirmListener;

    /**
     * Wheel position and stations index at once; 0 starts on the first station.
     */
    private int selectedIndex = 0;
    private List<String> optionList = new ArrayList<String>();
    /**
     * Copy of the constructor list, in the same order as optionList.
     */
    private List<TrainStationVO> stations = new ArrayList<TrainStationVO>();
    private CommonDialog2 confirmDialog;

    public TrainStationPickerDialog(Context context, List<TrainStationVO> list) {
        super(context, R.style.CommonDialog);
        this.context = context;
        // A touch outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        loadStations(list);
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

        // Labels follow the order of the stations list, one per station.
        String[] strings = optionList.toArray(new String[optionList.size()]);
        picker.setMinValue(0);
        picker.setMaxValue(optionList.size() - 1);
        picker.setDisplayedValues(strings);
        // No wrapping, so the first and last stations are the ends of the wheel.
        picker.setWrapSelectorWheel(false);
        // selectedIndex is still 0 here unless the wheel was already moved, so the first station
        // is shown.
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
            if (!isSelectionValid()) {
                // The notice dialog is built on first use and reused afterwards.
                if (confirmDialog == null) {
                    confirmDialog = new CommonDialog2(context);
                    confirmDialog.setShowTitle(false);
                    confirmDialog.setShowCancelButton(false);
                    confirmDialog.setConfirmText(context.getString(R.string.common_i_know));
                    confirmDialog.setMessage(context.getString(R.string.location_optimize_setting_location_illegal));
                }
                confirmDialog.show();
            } else {
                picker.finishEditing();
                // Dismissed before the callback; a missing listener only closes the dialog.
                TrainStationPickerDialog.this.dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            picker.finishEditing();
            TrainStationPickerDialog.this.dismiss();
        }
    };

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            selectedIndex = newVal;
        }
    };

    // Every station is currently accepted
    private boolean isSelectionValid() {
        int index = getSelectedIndex();
        if (index >= 0 && index < stations.size()) {
        }
        return true;
    }

    private void loadStations(List<TrainStationVO> list) {
        // A null or empty list leaves both stations and optionList empty.
        if (list != null && list.size() > 0) {
            stations.clear();
            stations.addAll(list);
            for (TrainStationVO vo : list) {
                optionList.add(vo.station);
            }
        }
    }

    public String getSelectedName() {
        // Returns the station label at the current wheel position.
        return selectedIndex >= 0 ? optionList.get(selectedIndex) : "";
    }

    /**
     * The returned number indexes stations directly.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

}
