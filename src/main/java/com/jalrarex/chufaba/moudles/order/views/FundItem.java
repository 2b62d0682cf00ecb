/*
 * Takes a numeric amount of balance to spend, capped at the item's max. On each text change the
 * input is normalised (a leading dot gets a zero, at most two decimals are kept), clamped to the
 * max, and shown as a deduction in differenceView; the result is stored in useValue and passed to
 * every listener. setEditable switches between an active state that shows the available balance
 * and a disabled state that shows the placeholder and clears the text. getValue returns useValue,
 * not the text.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;
import com.jalrarex.chufaba.util.DigitsKeyListeners;
import com.jalrarex.chufaba.util.ToastUtils;

import org.apache.commons.lang3.StringUtils;

public class FundItem extends EditItem implements TextWatcher {

    protected EditText valueInput;

    /**
     * The amount the user chose, kept in step by onTextChanged; it is 0 when the text is empty or
     * fails to parse.
     */
    private float useValue = 0;

    private String availableText; // 可用余额文字
    private String disabledHint; // 不可用提示文字

    private TextView subtitleView2; // 可用余额

    private TextView differenceView; // 抵扣金额

    public FundItem(Context context) {
        super(context);
    }

    public FundItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FundItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        // super.init inflates the edit layout, so the views below can be looked up.
        super.init();

        differenceView = (TextView) findViewById(R.id.txt);
        differenceView.setVisibility(View.VISIBLE);

        valueInput = (EditText) findView(R.id.value);
        valueInput.setTextColor(getResources().getColor(R.color.common_green));

        valueInput.addTextChangedListener(this);
    }

    @Override
    public void setItem(Item item) {
        super.setItem(item);

        // The subtitle on the item is overwritten so that reset shows the balance; the original
        // placeholder is set aside for the disabled state.
        availableText = "  可用余额：¥" + item.getMax();
        item.setSubtitle(availableText);

        disabledHint = item.getPlaceholder();

        subtitleView2 = (TextView) findView(R.id.sub_title);
        subtitleView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    }

    @Override
    public void reset() {
        // Replaces EditItem's reset rather than extending it: it sets the title, subtitle and hint
        // itself, then forces decimal input.
        setTitle(item.getTitle());
        TextView subtitle = (TextView) findView(R.id.sub_title);
        subtitle.setText(item.getSubtitle() != null ? "（" + item.getSubtitle() + "）" : "");

        if (!StringUtils.isEmpty(item.getPlaceholder())) {
            valueInput.setHint(item.getPlaceholder());
        } else {
            valueInput.setHint("请输入" + item.getTitle());
        }

        valueInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueInput.setKeyListener(DigitsKeyListeners.getDecimalListener());
        // Both lookups use R.id.sub_title; this later setText writes the balance text without
        // brackets.
        subtitleView2.setText(item.getSubtitle() != null ? item.getSubtitle() : "");
    }

    public void setEditable(boolean editable) {
        if (editable) {
            subtitleView2.setText(availableText);
            valueInput.setHint("");
            valueInput.setEnabled(true);
        } else {
            subtitleView2.setText("");
            valueInput.setHint(disabledHint);
            valueInput.setEnabled(false);
            if (!StringUtils.isEmpty(valueInput.getText().toString())) {
                // Clearing the text fires onTextChanged with empty text, which sets useValue to 0
                // and tells the listeners; an already empty field is skipped.
                valueInput.setText("");
            }
        }
    }

    @Override
    public Object getValue() {
        return useValue;
    }

    public double getUseValue() {
        return useValue;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            if (s.length() > 0) {
                String value = s.toString();
                int index = value.indexOf(".");

                // ".5" becomes "0.5"; setText re-enters this callback, which computes useValue
                // from the new text, and this pass's finally block then notifies again with that
                // same value.
                if (index == 0) {
                    // 开头为.自动补0
                    value = "0" + value;
                    valueInput.setText(value);
                    valueInput.setSelection(value.length());
                    return; // useValue 已在 setText 触发的回调中计算
                } else if (index >= 0 && s.length() > index + 3) {
                    // 最多两位小数
                    value = value.substring(0, index + 3);
                    valueInput.setText(value);
                    valueInput.setSelection(value.length());
                    useValue = clampValue(value); // 不超过可用余额
                } else {
                    useValue = clampValue(s); // 不超过可用余额
                }
            } else {
                // 最小值
                useValue = 0;
                differenceView.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            useValue = 0;
            differenceView.setText("");
        } finally {
            if (listeners != null) {
                for (ValueListener listener : listeners) {
                    listener.onValueChanged(useValue);
                }
            }
        }
    }

    /**
     * Parses the text and caps it at the max: with max 50, "80" is replaced by "50.0", which
     * re-enters onTextChanged, and the label shows "-¥50.0" with a toast. Text that fails to parse
     * throws into onTextChanged's catch, which sets 0.
     */
    private float clampValue(CharSequence s) {
        float result = Float.parseFloat(s.toString());
        if (result > item.getMax().floatValue()) {
            result = item.getMax().floatValue();
            valueInput.setText(String.valueOf(result));
            valueInput.setSelection(String.valueOf(result).length());
            differenceView.setText("-¥" + String.valueOf(result));
            ToastUtils.showMessage("您的可用余额为：¥" + result);
        } else {
            // Echoes the text as typed, so "12.5" shows "-¥12.5".
            differenceView.setText("-¥" + s);
        }

        return result;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
