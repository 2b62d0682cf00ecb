/*
 * Lists the plan's days from ChufabaApplication.mPlanCache with a check mark per day, the day's
 * city route and a summary of its lodging-category places, so the user can choose days to check.
 * Check state lives in a parallel hotels list with one LocationHotel per day, built in the
 * constructor and indexed by row position. Tapping a row flips that day's entry and redraws the
 * list. Callers read the result through getHotels, or call hasCheckedHotel to learn whether any
 * day is checked.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.LocationHotel;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HotelDayAdapter extends BaseAdapter {

    private Context context;
    private LinkedHashMap<Integer, List<IPlanDetailItem>> planMap;
    /**
     * Has the same length as planMap at construction; getView and the click handler index it by
     * position, so the two must stay in step.
     */
    private List<LocationHotel> hotels = new ArrayList<>();

    public HotelDayAdapter(Context context) {
        this.context = context;
        planMap = ChufabaApplication.mPlanCache.getLocationMap();
        if (planMap != null) {
            for (int i = 0; i < planMap.size(); i++) {
                LocationHotel locationHotel = new LocationHotel();
                hotels.add(locationHotel);
            }
        }
    }

    @Override
    public int getCount() {
        return planMap == null ? 0 : planMap.size();
    }

    @Override
    public Object getItem(int i) {
        return planMap.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        DayViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_add_location_check, null);
            holder = new DayViewHolder();
            holder.dayView = (TextView) convertView.findViewById(R.id.location_add_day_view);
            holder.cityView = (TextView) convertView.findViewById(R.id.location_add_city_view);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.location_add_check);
            holder.container = (LinearLayout) convertView.findViewById(R.id.location_add_day_item);
            convertView.setTag(holder);
        } else {
            holder = (DayViewHolder) convertView.getTag();
        }

        // The icon is set in both branches because recycled rows keep the previous row's image.
        if (hotels.get(position).isCheck()) {
            holder.checkIcon.setImageResource(R.drawable.destination_add_checked);
        } else {
            holder.checkIcon.setImageResource(R.drawable.destination_add_unchecked);
        }

        final List<IPlanDetailItem> plans = planMap.get(position);
        String citys = buildCityPath(plans);
        holder.dayView.setText("DAY " + (position + 1) + "\t" + citys);

        List<String> hotelNames = collectHotelNames(plans);

        if (hotelNames.size() <= 0) {
            holder.cityView.setVisibility(View.GONE);
        } else {
            holder.cityView.setVisibility(View.VISIBLE);
            holder.cityView.setText(joinHotelNames(hotelNames));
        }
        // A new listener is bound on every getView so it captures this row's final position;
        // notifyDataSetChanged then redraws the icon from hotels.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hotels.get(position).isCheck()) {
                    hotels.get(position).setIsCheck(false);
                } else {
                    hotels.get(position).setIsCheck(true);
                }
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Collects, in list order, the name of each Location whose category equals "住宿", using name_en
     * when name is blank; other items, and Locations with a blank category, are skipped. Duplicate
     * names are kept.
     */
    private List<String> collectHotelNames(List<IPlanDetailItem> plans) {
        List<String> hotels = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plans.size(); i++) {
            IPlanDetailItem item = plans.get(i);
            if (item instanceof Location) {
                if (!StringUtils2.isBlank(((Location) item).category)) {
                    if (((Location) item).category.equals("住宿")) {
                        if (!StringUtils2.isBlank(((Location) item).name)) {
                            hotels.add(((Location) item).name);
                        } else {
                            hotels.add(((Location) item).name_en);
                        }
                    }
                }
            }
        }
        return hotels;
    }

    /**
     * Joins the names with "、" and wraps them in the count text: ["A", "B"] gives "已添加2家酒店", a
     * tab, then "(A、B)". getView calls this only with at least one name.
     */
    private String joinHotelNames(List<String> hotels) {
        StringBuilder sb = new StringBuilder();
        int hotelCount = hotels.size();
        for (int i = 0; i < hotelCount; i++) {
            if (i == 0) {
                sb.append(hotels.get(i));
            } else {
                sb.append("、" + hotels.get(i));
            }
        }
        return "已添加" + hotels.size() + "家酒店" + "\t" + "(" + sb.toString() + ")";
    }

    /**
     * Distinct Location cities in order of first appearance, joined by "-": cities A, B, A give
     * "A-B". A day without Location items gives an empty string, which leaves the day line as "DAY
     * n" plus a tab.
     */
    private String buildCityPath(List<IPlanDetailItem> plans) {
        StringBuilder sb = new StringBuilder();
        List<String> locas = new ArrayList<>();
        for (int i = 0; i < plans.size(); i++) {
            IPlanDetailItem item = plans.get(i);
            if (item instanceof Location) {
                int j = 0;
                for (j = 0; j < locas.size(); j++) {
                    if (locas.get(j).equals(((Location) item).city)) {
                        break;
                    }
                }
                if (j >= locas.size())
                    locas.add(((Location) item).city);
            }
        }
        for (String cityName : locas) {
            sb.append(cityName + "-");
        }
        if (locas.size() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Returns the adapter's own list rather than a copy, so the check states read through it match
     * what is shown.
     */
    public List<LocationHotel> getHotels() {
        return hotels;
    }

    /**
     * Scans every entry without stopping early; an empty list gives false.
     */
    public boolean hasCheckedHotel() {
        boolean hasCheckedItem = false;
        for (int i = 0; i < hotels.size(); i++) {
            if (hotels.get(i).isCheck()) {
                hasCheckedItem = true;
            }
        }
        return hasCheckedItem;
    }

    class DayViewHolder {
        private TextView dayView;
        private TextView cityView;
        private LinearLayout container;
        private ImageView checkIcon;
    }
}
