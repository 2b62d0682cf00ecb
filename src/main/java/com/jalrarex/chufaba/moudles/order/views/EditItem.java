/*
 * A text field for an order form whose keyboard, length limit, subtitle and hint come from its
 * Item. setItem picks a keyboard from the field name; reset reapplies the subtitle, keyboard type
 * and hint. getValue reads the text, stores it through setValue and shows a toast when it is
 * empty. Listeners made by createListener show or hide this row according to the value of the
 * field it depends on.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;
import com.jalrarex.chufaba.util.DigitsKeyListeners;
import com.jalrarex.chufaba.util.ToastUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 编辑器
 */
public class EditItem extends TextItem {

    public EditItem(Context context) {
        super(context);
    }

    public EditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        setContentView(R.layout.order_item_edit);

        bindViews();
    }

    @Override
    public void setItem(Item item) {
        super.setItem(item);
        // A substring test: any name containing "phone" gets a phone keypad and an 11-character
        // cap, and "email" is checked only when "phone" is absent.
        if (item.getName().indexOf("phone") >= 0) {
            ((EditText) valueView).setInputType(InputType.TYPE_CLASS_PHONE);
            valueView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
        } else if (item.getName().indexOf("email") >= 0) {
            ((EditText) valueView).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    public void reset() {
        super.reset();
        TextView subtitle = (TextView) findView(R.id.sub_title);
        // The subtitle is wrapped in full-width parentheses, or cleared when it is null.
        subtitle.setText(item.getSubtitle() != null ? "（" + item.getSubtitle() + "）" : "");
        if (!StringUtils.isEmpty(item.getKeyboard())) {
            // Every branch sets an input type, so once reset runs, the keyboard key replaces the
            // type that setItem chose from the name.
            switch (item.getKeyboard()) {
                case "uppercase":
                    valueView.setInputType(InputType.TYPE_CLASS_TEXT);
                    // This filter array replaces any earlier filters, including the phone length
                    // cap.
                    valueView.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                    break;
                case "num":
                    // "num" keeps an 11-character cap and limits keys to digits through the shared
                    // digits listener.
                    valueView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
                    valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    valueView.setKeyListener(DigitsKeyListeners.getDigitsListener());
                    break;
                default:
                    valueView.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
        } else {
            valueView.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        if (!StringUtils.isEmpty(item.getPlaceholder())) {
            valueView.setHint(item.getPlaceholder());
        } else {
            // Without a placeholder, the hint is built from the title.
            valueView.setHint("请输入" + item.getTitle());
        }
    }

    @Override
    public Object getValue() {
        String value = valueView.getText().toString();

        super.setValue(value);
        // The empty string is still returned after the toast, so callers must check for emptiness
        // themselves.
        if (value == null || "".equals(value)) {
            ToastUtils.showMessage("请设置" + getItem().getTitle());
        }
        return value;
    }

    @Override
    public ValueListener createListener(int index) {
        return new PositionListener(index) {
            @Override
            public void onValueChanged(Object t) {
                // Only rows that have a depends entry react; all others ignore the value.
                if (item.getDepends() != null) {

                    // The depends value is parsed as an int, and the row shows only when t is an
                    // Integer equal to it; any other value, including one of another type, hides
                    // the row. A non-numeric depends value makes parseInt throw.
                    if (Integer.valueOf(Integer.parseInt(item.getDepends().getValue())).equals(t)) {
                        // 同时打开子选项
                        setVisibility(View.VISIBLE);
                    } else {
                        // 同时关闭子选项
                        setVisibility(View.GONE);
                    }
                }
            }
        };
    }
}
