/*
 * Lists one row per day of the plan held by ChufabaApplication.mPlanCache. Each row shows "DAY n",
 * the day's distinct cities joined with "-", and, per city, the names of that day's Location
 * items. The day map is read once in the constructor and looked up by row position, so its keys
 * are expected to run from 0 to size-1. Each row's clickable view is tagged with its position and
 * given the listener passed in, which is how DayPickerDialog learns the chosen day. Plan items
 * that are not Location are left out of all text.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DayPointAdapter extends BaseAdapter {

    private Context context;
    private View.OnClickListener clickListener;

    private LinkedHashMap<Integer, List<IPlanDetailItem>> planMap;
    private final String separator = "、";
    private int itemHeight = -1;
    private int selectedColor = -1;
    private int normalColor = -1;


    public DayPointAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.clickListener = listener;
        planMap = ChufabaApplication.mPlanCache.getLocationMap();
        itemHeight = DisplayUtil.dpToPx(200.0F);
        selectedColor = context.getResources().getColor(R.color.common_green);
        normalColor = context.getResources().getColor(R.color.common_white);
    }

    @Override
    public int getCount() {
        return planMap == null ? 0 : planMap.size();
    }

    @Override
    public Object getItem(int i) {
        // The int is boxed to an Integer key, so this returns the day list stored under that
        // number, or null if there is none.
        return planMap == null ? null : planMap.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        DayPointViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_add_point_day_item, null);
            holder = new DayPointViewHolder();
            holder.dayView = (TextView) convertView.findViewById(R.id.location_add_day_view);
            holder.cityView = (TextView) convertView.findViewById(R.id.location_add_city_view);
            holder.itemView = convertView.findViewById(R.id.location_add_day_item);
            holder.cityPointView = (TextView) convertView.findViewById(R.id.location_add_city_point_view);
            convertView.setTag(holder);
        } else {
            holder = (DayPointViewHolder) convertView.getTag();
        }

        holder.position = position;
        final List<IPlanDetailItem> plans = planMap.get(position);
        holder.dayView.setText("DAY " + (position + 1));
        String citys = buildCityNames(plans);

        // Rows are recycled, so both text views get their visibility set in each branch; otherwise
        // a reused row could keep another day's text.
        if (StringUtils2.isBlank(citys)) {
            holder.cityPointView.setVisibility(View.GONE);
            holder.cityView.setVisibility(View.GONE);
        } else {
            holder.cityView.setText(buildCityNames(plans));
            // Point names are built per distinct city, in order of first appearance, and joined.
            StringBuilder points = new StringBuilder();
            List<String> seenCities = new ArrayList<>();
            for (IPlanDetailItem item : plans) {
                if (item instanceof Location && !seenCities.contains(((Location) item).getCity())) {
                    seenCities.add(((Location) item).getCity());
                    String names = buildPointNames(((Location) item).getCity(), plans);
                    if (names.length() > 0)
                        points.append(separator).append(names);
                }
            }
            // Each append starts with the one-character separator, so dropping index 0 turns
            // "、a、b、c" into "a、b、c"; with no names, points stays empty.
            if (points.length() > 0) {
                points.deleteCharAt(0);
            }
            holder.cityPointView.setText(points.toString());
            holder.cityView.setVisibility(View.VISIBLE);
            holder.cityPointView.setVisibility(View.VISIBLE);
        }

        // The click listener reads this position tag back to identify the day.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(clickListener);
        return convertView;
    }

    /**
     * Collects each Location's city once, in order of first appearance, by a linear scan of the
     * cities already seen, then joins them with "-". For cities A, B, A it returns "A-B"; a day
     * with no Location items gives an empty string, which makes getView hide both city views.
     */
    private String buildCityNames(List<IPlanDetailItem> plans) {
        StringBuilder sb = new StringBuilder();
        List<String> cityNames = new ArrayList<>();
        for (int i = 0; i < plans.size(); i++) {
            IPlanDetailItem item = plans.get(i);
            if (item instanceof Location) {
                int j = 0;
                for (j = 0; j < cityNames.size(); j++) {
                    if (cityNames.get(j).equals(((Location) item).city)) {
                        break;
                    }
                }
                if (j >= cityNames.size())
                    cityNames.add(((Location) item).city);
            }
        }
        for (String cityName : cityNames) {
            sb.append(cityName + "-");
        }
        if (cityNames.size() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Joins with the separator the names of every Location in plans whose city equals cityName, in
     * list order; names x and y in city A give "x、y". Removing index 0 strips the leading
     * separator only because the separator is a single character.
     */
    public String buildPointNames(String cityName, List<IPlanDetailItem> plans) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plans.size(); i++) {
            IPlanDetailItem item = plans.get(i);
            if (item instanceof Location) {
                if (((Location) item).getCity().equals(cityName))
                    sb.append(separator + ((Location) item).getName());
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }

    private class DayPointViewHolder {
        TextView dayView;
        TextView cityView;
        TextView cityPointView;
        View itemView;
        int position = -1;
        int selectedColor = -1;
        int normalColor = -1;
    }

}
