/*
 * Shows one filter option as a text label with a selection indicator that setSelected shows or
 * hides. The label is set either as plain text or with a smaller suffix, and getText returns only
 * the main text in both cases.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

public class LocationFilterItemView extends RelativeLayout {

    private TextView textView;
    private View selectedView;
    private Context context;
    private String text;


    public LocationFilterItemView(Context context) {
        this(context, null);
    }


    public LocationFilterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.location_filter_view_item_layout, this, true);
        textView = (TextView) findViewById(R.id.filter_item_text);
        selectedView = findViewById(R.id.filter_item_selected);
    }


    public void setData(String text) {
        this.text = text;
        textView.setText(text);
    }

    /**
     * The main text is drawn at 14dp and spanText follows it at 8dp. Only the main text is stored,
     * so getText returns the same value that setData would store.
     */
    public void setSpanData(String text, String spanText) {
        this.text = text;
        SpannableString spannableString = new SpannableString(text + spanText);
        spannableString.setSpan(new AbsoluteSizeSpan(14,true), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(8,true),text.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            selectedView.setVisibility(View.VISIBLE);
        } else {
            selectedView.setVisibility(View.GONE);
        }
    }

    public String getText(){
        return text;
    }
}
