/*
 * A vertical, horizontally centred LinearLayout that inflates map_day_picker_item into itself and
 * keeps its name and location TextViews. setData fills both texts, and setSelectedColor and
 * setNormalColor switch both between common_green and common_dark_gray. Each constructor stores
 * the context before initView because initView and the color setters read it.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

/**
 * 地图行程的，选择某天item,内部嵌套的View
 */
public class DayPickerItemView extends LinearLayout {

    private Context context;
    private View contentView;
    private TextView nameView;
    private TextView locationView;

    public DayPickerItemView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public DayPickerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // With this view as the root, inflate attaches the layout to it and returns this view, so
        // the TextViews are looked up among its own children.
        contentView = LayoutInflater.from(context).inflate(R.layout.map_day_picker_item, this);
        nameView = (TextView) contentView.findViewById(R.id.day_picker_item_name);
        locationView = (TextView) contentView.findViewById(R.id.day_picker_item_location);
    }

    public void setData(String name, String location){
        nameView.setText(name);
        locationView.setText(location);
    }

    public void setSelectedColor() {
        nameView.setTextColor(context.getResources().getColor(R.color.common_green));
        locationView.setTextColor(context.getResources().getColor(R.color.common_green));
    }

    public void setNormalColor() {
        nameView.setTextColor(context.getResources().getColor(R.color.common_dark_gray));
        locationView.setTextColor(context.getResources().getColor(R.color.common_dark_gray));
    }
}
