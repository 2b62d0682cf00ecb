/*
 * Collects an English surname and first name from two inputs and returns them together as a
 * NameValue, which Jackson writes under en_firstname and en_surname. getValue trims both fields
 * and returns null after a toast if either is empty, so null means the input is incomplete. reset
 * only refreshes the title and subtitle and leaves the typed text alone.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;
import com.jalrarex.chufaba.util.ToastUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 英文姓名
 */
public class EnNameItem extends TextItem {

    public EnNameItem(Context context) {
        super(context);
    }

    public EnNameItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnNameItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private NameValue name;

    @Override
    protected void init() {
        // A single instance is created here; getValue fills and returns this same object on every
        // call, so a caller that holds an earlier result sees the later values.
        name = new NameValue();
        setContentView(R.layout.order_item_enname);
        bindViews();
    }

    @Override
    public void setItem(Item item) {
        super.setItem(item);

    }

    @Override
    public void reset() {
        setTitle(item.getTitle());
        TextView subtitle = (TextView) findView(R.id.sub_title);
        // Removes a bracketed part in either ASCII or full-width brackets; the greedy match runs
        // from the first opening bracket to the last closing one, so "A (b) c (d)" becomes "A ".
        // The result is then wrapped in ASCII parentheses.
        String text = item.getSubtitle() != null ? item.getSubtitle().replaceAll("[\\(（][\\s\\S]*[\\)）]", "") : "";
        subtitle.setText(item.getSubtitle() != null ? "(" + text + ")" : "");
    }

    @Override
    public Object getValue() {

        EditText surnameView = (EditText) findView(R.id.en_surname);
        EditText firstNameView = (EditText) findView(R.id.en_firstname);
        String surname = surnameView.getText().toString().trim();
        String firstname = firstNameView.getText().toString().trim();

        // The surname is checked first, so at most one toast appears.
        if (StringUtils.isEmpty(surname)) {
            ToastUtils.showMessage("请填写surname");
            return null;
        }
        if (StringUtils.isEmpty(firstname)) {
            ToastUtils.showMessage("请填写firstname");
            return null;
        }

        name.setSurname(surname);
        name.setFirstName(firstname);

        return name;
    }

    @Override
    public ValueListener createListener(int index) {
        // The listener does nothing, so this row never reacts to other fields.
        return new PositionListener(index) {
            @Override
            public void onValueChanged(Object t) {

            }
        };
    }

    /**
     * Null names are left out of the JSON, and the first name is written before the surname.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonPropertyOrder({ "en_firstname", "en_surname" })

    public class NameValue {

        @JsonProperty("en_firstname")
        private String firstName;
        @JsonProperty("en_surname")
        private String surname;

        @JsonProperty("en_firstname")
        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        @JsonProperty("en_surname")
        public void setSurname(String surname) {
            this.surname = surname;
        }

    }
}
