/*
 * Dialog form of the cascading province/city/area picker. It builds its view in onCreate, loads
 * the province list from the city_and_area.json asset and links province to city to area
 * selection. Selections are only logged; the dialog keeps no chosen values and reports nothing to
 * a caller.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

public class CityPickerDialog extends AlertDialog {

    private CityPickerView cityPicker;

    private PickerView areaPicker;

    private ProvincePickerView provincePicker;

    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setView runs before super.onCreate, which installs the dialog content from the view set
        // here.
        view = View.inflate(getContext(), R.layout.city_picker, null);
        setView(view);
        super.onCreate(savedInstanceState);

        setTitle("请选择城市和区域");

        // The pickers are looked up in the inflated view rather than the dialog window.
        cityPicker = (CityPickerView) view.findViewById(R.id.city);
        areaPicker = (PickerView) view.findViewById(R.id.area);
        provincePicker = (ProvincePickerView) view.findViewById(R.id.province);

        try {
            InputStream is = getContext().getAssets().open("city_and_area.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            ObjectMapper mapper = new ObjectMapper();
            JavaType javaType = mapper.getTypeFactory().constructParametricType(ArrayList.class, Province.class);
            List<Province> provinceList = mapper.readValue(buffer, javaType);
            provincePicker.setOnSelectListener(new ProvincePickerView.OnSelectListener() {
                @Override
                public void onSelect(Province data) {
                    LogUtils.warn("onSelect >", "province:" + data.getName());
                    // Setting cities makes the city picker report its middle entry, which in turn
                    // fills the area column.
                    cityPicker.setData(data.getCity());
                }
            });
            cityPicker.setOnSelectListener(new CityPickerView.OnCitySelectListener() {

                @Override
                public void onSelect(City city) {
                    LogUtils.warn("onSelect >", "city:" + city.getName());
                    areaPicker.setData(city.getArea());
                }
            });
            areaPicker.setOnSelectListener(new PickerView.OnSelectListener() {
                @Override
                public void onSelect(String text) {
                    LogUtils.warn("onSelect >", "area:" + text);
                }
            });
            // The provinces are set only after the listeners are attached, so that the cascade
            // runs from the first selection.
            provincePicker.setData(provinceList);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * This constructor is protected, so only subclasses or this package create the dialog this
     * way.
     */
    protected CityPickerDialog(Context context) {
        super(context);
    }

}
