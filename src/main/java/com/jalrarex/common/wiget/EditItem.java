/*
 * Builds a labelled input row by inflating a layout into itself and keeping its title, subtitle,
 * value and divider views. Custom XML attributes set the texts, divider colour, input type and
 * length filters. Focusing or clicking the value clears the error colours that setError applies.
 * setLinkMode(false) swaps the value for a second view whose clicks are broadcast through an
 * Observable to observers added with addChangeObserver. The setters and getValue act on whichever
 * value view is current, so the swap should come before the value is written.
 */
package com.jalrarex.common.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

import java.util.Observable;
import java.util.Observer;

public class EditItem extends LinearLayout {
    private TextView titleView;
    private TextView subTitleView;
    private TextView valueView;
    private ChangeNotifier changeNotifier;

    private View contentView;
    private View dividerView;

    /**
     * Both filter branches use this limit. Mode 3 reads it directly, so unless valueMaxLength was
     * read first it builds a 30-character limit.
     */
    private int maxLength = 30;
    private boolean allCaps = false;

    public EditItem(Context context) {
        super(context);
        init(null);
    }

    public EditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EditItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Every constructor ends here, passing null attrs for views created in code, which then keep
     * the layout's defaults. Any exception is caught and printed, so a failure partway leaves the
     * later view fields unset while construction still returns.
     */
    public void init(AttributeSet attrs) {
        try {
            changeNotifier = new ChangeNotifier();
            contentView = inflate(getContext(), R.layout.common_edit_item, this);
            titleView = (TextView) contentView.findViewById(R.id.title);
            subTitleView = (TextView) contentView.findViewById(R.id.sub_title);
            // The cast checks that the inflated value is an EditText. The field is a TextView so
            // that setLinkMode can later point it at a plain text view.
            valueView = (EditText) contentView.findViewById(R.id.value);
            dividerView = contentView.findViewById(R.id.line);

            OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Only gaining focus clears the error; losing focus keeps the current colours.
                    if (v == valueView && hasFocus) {
                        setError(false);
                    }
                }
            };

            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setError(false);
                }
            };

            valueView.setOnFocusChangeListener(focusChangeListener);
            valueView.setOnClickListener(clickListener);

            if (attrs != null) {
                // getIndex returns the position within the EditItem styleable.
                TypedArray a = getContext().obtainStyledAttributes(attrs, com.jalrarex.chufaba.R.styleable.EditItem);
                int N = a.length();
                for (int i = 0; i < N; i++) {
                    int attr = a.getIndex(i);
                    int color;
                    switch (attr) {
                        case R.styleable.EditItem_itemTitle:
                            setTitle(a.getString(attr));
                            break;
                        case R.styleable.EditItem_itemSubtitle:
                            setSubTittle(a.getString(attr));
                            break;
                        case R.styleable.EditItem_valueHint:
                            setValueHint(a.getString(attr));
                            break;
                        case R.styleable.EditItem_dividerColor:
                            // Falls back to the common divider colour when the attribute has no
                            // value.
                            color = a.getColor(attr, getResources().getColor(R.color.common_divider));
                            dividerView.setBackgroundColor(color);
                            break;
                        case R.styleable.EditItem_inputMode:
                            // setFilters replaces the whole filter array, so whichever of inputMode
                            // and valueMaxLength runs last decides the length limit. Mode 1, which is also the
                            // default, sets phone input with 11 characters. Mode 3 keeps the
                            // layout's input type. Values other than 1, 3 and 4 change nothing.
                            switch (a.getInt(attr, 1)) {
                                case 1:
                                    valueView.setInputType(InputType.TYPE_CLASS_PHONE);
                                    valueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                                    break;
                                case 3:
                                    valueView.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(
                                            maxLength)});
                                    // Remembered so valueMaxLength keeps AllCaps when it rebuilds the
                                    // filters. This works only if the mode attribute was read
                                    // first.
                                    allCaps = true;
                                    break;
                                case 4:
                                    valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    break;
                            }
                            break;
                        case R.styleable.EditItem_valueMaxLength:
                            // Example: with inputMode 3 and valueMaxLength 20, either order ends
                            // with AllCaps and a 20-character limit. If this is read first, mode 3
                            // reuses maxLength 20; if it is read last, this branch keeps AllCaps
                            // through allCaps.
                            maxLength = a.getInt(attr, 30);
                            if (allCaps) {
                                valueView.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(
                                        maxLength)});
                            } else {
                                valueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                            }
                            break;
                    }
                }
                // Returns the TypedArray to the shared pool, so it must come after the last read
                // from a.
                a.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only false changes anything: the original value is hidden, value1 is shown and becomes
     * valueView, and its clicks notify observers. The focus listener stays on the hidden field,
     * and any text set before the swap stays there too.
     */
    public void setLinkMode(boolean value) {
        if (!value) {
            valueView.setVisibility(GONE);
            this.valueView = (TextView) contentView.findViewById(R.id.value1);
            valueView.setVisibility(VISIBLE);
            valueView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Observable.notifyObservers does nothing unless the changed flag is set, and
                    // it clears the flag again, so each click gives one notification with a null
                    // argument.
                    changeNotifier.setChanged();
                    changeNotifier.notifyObservers();
                }
            });
        }
    }

    public void addChangeObserver(Observer observer) {
        changeNotifier.addObserver(observer);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSubTittle(CharSequence subTittle) {
        subTitleView.setText(subTittle);
    }

    public void setValueHint(CharSequence hint) {
        valueView.setHint(hint);
    }

    public void setValue(CharSequence value) {
        valueView.setText(value);
    }

    /**
     * Clearing always restores the common divider colour, replacing any dividerColor given in XML.
     */
    public void setError(boolean isError) {
        if (isError) {
            titleView.setTextColor(getResources().getColor(R.color.common_light_red));
            subTitleView.setTextColor(getResources().getColor(R.color.common_light_red));
            dividerView.setBackgroundColor(getResources().getColor(R.color.common_light_red));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.common_black));
            subTitleView.setTextColor(getResources().getColor(R.color.common_gray));
            dividerView.setBackgroundColor(getResources().getColor(R.color.common_divider));
        }
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    /**
     * Observable.setChanged is protected; overriding it as public lets the click listener in
     * setLinkMode call it.
     */
    class ChangeNotifier extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }
}
