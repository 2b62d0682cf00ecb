/*
 * Shows a wheel of location labels headed by a fixed first entry, and calls a caller-supplied
 * click listener when the user finishes on an allowed choice. The constructor builds the labels
 * and copies the locations, onCreate loads the labels into the NumberPicker, and the value-change
 * listener keeps selectedIndex in step with the wheel. Wheel position and location index differ by
 * one: position 0 is the leading entry, and position n maps to locations index n-1. onCreate reads
 * selectedIndex once, so setSelection must run before the dialog is first shown to move the wheel.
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
import com.jalrarex.chufaba.model.Location;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class LocationPickerDialog extends Dialog {
    private Context context;
    private NumberPicker picker;
    private TextView finishView;
    private TextView cancelView;

    private View.OnClickListener confirmListener;

    /**
     * Wheel position, not a location index; 0 selects the leading entry.
     */
    private int selectedIndex = 0;
    /**
     * Labels in wheel order; when the constructor list is null this holds only the leading entry.
     */
    private List<String> optionList = new ArrayList<String>();
    /**
     * Copy of the constructor list, in the same order as optionList from position 1 on.
     */
    private List<Location> locations = new ArrayList<>();
    /**
     * Built on the first finish tap that lands on a disallowed location, then reused.
     */
    private CommonDialog2 confirmDialog;

    public LocationPickerDialog(Context context, List<Location> list) {
        super(context, R.style.CommonDialog);
        this.context = context;
        // A touch outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        // Runs before onCreate so that optionList is complete when onCreate copies it into the
        // picker.
        loadOptions(list);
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

        // With a null list the size is 1, so the wheel range is 0..0 and offers only the leading
        // entry.
        String[] strings = optionList.toArray(new String[optionList.size()]);
        picker.setMinValue(0);
        picker.setMaxValue(optionList.size() - 1);
        picker.setDisplayedValues(strings);
        picker.setWrapSelectorWheel(false);
        // Applies any earlier setSelection call, for example setSelection(2) stored 3, which shows
        // the third location.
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
            // The leading entry yields index -1 and counts as allowed, so only a real location
            // whose isLegalLocation() is false blocks finishing.
            if (!isSelectionLegal()) {
                if (confirmDialog == null) {
                    confirmDialog = new CommonDialog2(context);
                    confirmDialog.setShowTitle(false);
                    confirmDialog.setShowCancelButton(false);
                    confirmDialog.setConfirmText(context.getString(R.string.common_i_know));
                    confirmDialog.setMessage(context.getString(R.string.location_optimize_setting_location_illegal));
                }
                // The picker stays open behind the notice so the user can choose again.
                confirmDialog.show();
            } else {
                picker.finishEditing();
                // Dismissed before the callback, so the listener can read the choice through
                // getSelectedName, getLocationIndex or getSeqOfDay.
                LocationPickerDialog.this.dismiss();
                confirmListener.onClick(v);
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            picker.finishEditing();
            LocationPickerDialog.this.dismiss();
        }
    };

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            selectedIndex = newVal;
        }
    };

    /**
     * Returns true for the leading entry and for any index outside the locations list.
     */
    private boolean isSelectionLegal() {
        int index = getLocationIndex();
        if (index >= 0 && index < locations.size()) {
            return locations.get(getLocationIndex()).isLegalLocation();
        }
        return true;
    }

    private void loadOptions(List<Location> list) {
        // The first entry means "no specific location"; locations follow it
        if (optionList.size() == 0) {
            // The guard keeps a single leading entry even if this method runs more than once.
            optionList.add("不限定");
        }
        if (list != null) {
            // Cleared first so locations mirrors only the list passed in.
            locations.clear();
            locations.addAll(list);
            for (Location location : list) {
                // Locations that fail isLegalLocation() get a suffix on their label, so the user
                // can tell them apart before tapping finish.
                if (location.isLegalLocation()) {
                    optionList.add(location.getName());
                } else {
                    optionList.add(location.getName() + "(无坐标)");
                }
            }
        }
    }

    public String getSelectedName() {
        // Returns the displayed label, including any suffix added in loadOptions.
        return selectedIndex >= 0 ? optionList.get(selectedIndex) : "";
    }

    // Index into the location list, skipping the leading "no specific location" entry
    public int getLocationIndex() {
        // Wheel position 0 gives -1, meaning no location; position 3 gives 2.
        return selectedIndex -1;
    }

    /**
     * Returns the selected location's seqofday, or the index itself when nothing maps to a
     * location, for example -1 for the leading entry.
     */
    public int getSeqOfDay() {
        int index = getLocationIndex();
        if (index >= 0 && index < locations.size()) {
            return locations.get(getLocationIndex()).seqofday;
        }
        return index;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    /**
     * Takes a location index and shifts it past the leading entry; -1 selects the leading entry.
     */
    public void setSelection(int index) {
        this.selectedIndex = index + 1;
    }
}
