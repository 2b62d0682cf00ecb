/*
 * Stand-in for the NumberPicker backport (net.simonvt.numberpicker.NumberPicker, in the
 * customised form the app was written against; Maven Central serves neither). It is a small
 * FrameLayout around the platform's own android.widget.NumberPicker: values, wrapping, labels,
 * formatter and the change listener go to the platform picker. On top of that it keeps a live
 * list of labels (setDisplayedListValues, read again whenever the value is set), can fire the
 * listener when the value is set from code (setValueAndNotify), and can block text input
 * (setInputAble). The divider width and the number of visible rows are kept as settings only;
 * the platform picker draws its own.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Locale;

public class NumberPicker extends FrameLayout {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public interface Formatter {
        String format(int value);
    }

    private static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
        @Override
        public String format(int value) {
            return String.format(Locale.US, "%02d", value);
        }
    };

    private final android.widget.NumberPicker picker;
    private OnValueChangeListener listener;
    private List<String> listValues;
    private boolean dividerFillHorizontal;
    private int selectorItemCount = 3;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        picker = new android.widget.NumberPicker(context);
        addView(picker, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        picker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker platformPicker, int oldVal, int newVal) {
                if (listener != null) {
                    listener.onValueChange(NumberPicker.this, oldVal, newVal);
                }
            }
        });
    }

    /** Formats values as two digits, e.g. 5 as "05". */
    public static Formatter getTwoDigitFormatter() {
        return TWO_DIGIT_FORMATTER;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setFormatter(final Formatter formatter) {
        picker.setFormatter(formatter == null ? null : new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return formatter.format(value);
            }
        });
    }

    public void setMinValue(int minValue) {
        picker.setMinValue(minValue);
    }

    public void setMaxValue(int maxValue) {
        picker.setMaxValue(maxValue);
    }

    public int getValue() {
        return picker.getValue();
    }

    public void setValue(int value) {
        refreshListValues();
        picker.setValue(value);
    }

    /** Sets the value and tells the listener, as a change by the user would. */
    public void setValueAndNotify(int value) {
        int oldValue = picker.getValue();
        setValue(value);
        int newValue = picker.getValue();
        if (listener != null && oldValue != newValue) {
            listener.onValueChange(this, oldValue, newValue);
        }
    }

    public void setWrapSelectorWheel(boolean wrap) {
        picker.setWrapSelectorWheel(wrap);
    }

    public void setDisplayedValues(String[] values) {
        listValues = null;
        picker.setDisplayedValues(values);
    }

    /** Shows the labels of this list; changes made to the list show when the value is next set. */
    public void setDisplayedListValues(List<String> values) {
        listValues = values;
        refreshListValues();
    }

    /** false keeps the user from typing a value; the wheel still turns. */
    public void setInputAble(boolean inputAble) {
        picker.setDescendantFocusability(inputAble ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
    }

    public void setDividerFillHorizontal(boolean fill) {
        this.dividerFillHorizontal = fill;
    }

    public void setSelectorItemCount(int count) {
        this.selectorItemCount = count;
    }

    /** Ends typing in the picker: the typed value is taken and the keyboard focus let go. */
    public void finishEditing() {
        picker.clearFocus();
        clearFocus();
    }

    private void refreshListValues() {
        if (listValues != null) {
            picker.setDisplayedValues(null);
            picker.setDisplayedValues(listValues.toArray(new String[listValues.size()]));
        }
    }
}
