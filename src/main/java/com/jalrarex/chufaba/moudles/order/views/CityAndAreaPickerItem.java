/*
 * Text row that opens a cascading province/city/area picker dialog. The dialog is built on first
 * tap and reused afterwards. Province data is read from the bundled city_and_area.json asset and
 * parsed with Jackson into a Province list. Choosing a province loads its cities, and choosing a
 * city loads its areas. The picks are kept in three fields, and confirming joins them into a
 * single address value.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.cityAndArea.City;
import com.jalrarex.chufaba.model.cityAndArea.Province;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.common.wiget.PickerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CityAndAreaPickerItem extends TextItem implements View.OnClickListener {

    private AlertDialog dialog;

    private String province;
    private String city;
    private String area;

    public CityAndAreaPickerItem(Context context) {
        super(context);
    }

    public CityAndAreaPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CityAndAreaPickerItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        valueView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Built once, so later taps reopen the same pickers with their previous picks.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View view = View.inflate(getContext(), R.layout.city_picker, null);
            builder.setView(view);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Joined as province part, city part, then area. For a province P that is not
                    // one of the four names below, this gives "P省 C市 A".
                    setValue(provinceSuffix(province) + citySuffix(city) + area);
                }
            });
            final ProvincePickerView provincePicker = (ProvincePickerView) view.findViewById(R.id.province);
            final CityPickerView cityPicker = (CityPickerView) view.findViewById(R.id.city);
            final PickerView areaPicker = (PickerView) view.findViewById(R.id.area);
            try {
                InputStream is = getContext().getAssets().open("city_and_area.json");
                // The buffer is sized from available() and filled by a single read. An IOException
                // is only printed, and the dialog is still created without province data.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                ObjectMapper mapper = new ObjectMapper();
                // An ArrayList of Province is built as the target type so Jackson can deserialize
                // the generic list.
                JavaType javaType = mapper.getTypeFactory().constructParametricType(ArrayList.class, Province.class);
                List<Province> provinceList = mapper.readValue(buffer, javaType);
                provincePicker.setOnSelectListener(new ProvincePickerView.OnSelectListener() {
                    @Override
                    public void onSelect(Province data) {
                        province = data.getName();
                        // CityPickerView.setData reports its middle entry right away, so choosing
                        // a province also refreshes the city field and the area column.
                        cityPicker.setData(data.getCity());
                    }
                });
                cityPicker.setOnSelectListener(new CityPickerView.OnCitySelectListener() {

                    @Override
                    public void onSelect(City city) {
                        // The outer field is qualified because the parameter named city hides it.
                        CityAndAreaPickerItem.this.city = city.getName();
                        areaPicker.setData(city.getArea());
                    }
                });
                areaPicker.setOnSelectListener(new PickerView.OnSelectListener() {
                    @Override
                    public void onSelect(String text) {
                        LogUtils.warn("onSelect >", "area:" + text);
                        area = text;
                    }
                });
                // Data is set after every listener is attached, so a selection reported during
                // setData reaches them.
                provincePicker.setData(provinceList);
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            dialog = builder.create();
        }
        dialog.show();
    }

    private String provinceSuffix(String province) {
        String suffix;
        // These four names get no province part, so only the city and area appear, e.g. "X市 Y".
        switch (province) {
            case "北京":
            case "上海":
            case "天津":
            case "重庆":
                suffix = "";
                break;
            default:
                suffix = province + "省 ";
                break;
        }
        return suffix;
    }

    private String citySuffix(String city) {
        return city + "市 ";
    }
}
