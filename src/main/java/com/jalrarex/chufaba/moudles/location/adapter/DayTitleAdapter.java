/*
 * Lists one row per day of the plan from ChufabaApplication.mPlanCache, showing "DAY n" and the
 * day's distinct cities joined with "-", and hides the city line when there are none. The day map
 * is read once in the constructor and looked up by row position, so its keys are expected to be 0
 * to size-1. Each row's clickable view carries its position as an Integer tag and the listener
 * passed in, so that listener can tell which day was tapped.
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

public class DayTitleAdapter extends BaseAdapter {

    private Context context;
    private View.OnClickListener clickListener;

    private LinkedHashMap<Integer, List<IPlanDetailItem>> planMap;
    private final String separator = "、";
    private int itemHeight = -1;
    private int selectedColor = -1;
    private int normalColor = -1;


    public DayTitleAdapter(Context context, View.OnClickListener listener) {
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
        // i is boxed to an Integer key; this returns null when no day is stored under it or when
        // the map is absent.
        return planMap == null ? null : planMap.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class DayTitleViewHolder {
        TextView dayView;
        TextView cityView;
        int position = -1;
        int selectedColor = -1;
        int normalColor = -1;
        View itemView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        DayTitleViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_add_day_item, null);
            holder = new DayTitleViewHolder();
            holder.dayView = (TextView) convertView.findViewById(R.id.location_add_day_view);
            holder.cityView = (TextView) convertView.findViewById(R.id.location_add_city_view);
            holder.itemView = convertView.findViewById(R.id.location_add_day_item);
            convertView.setTag(holder);
        } else {
            holder = (DayTitleViewHolder) convertView.getTag();
        }

        holder.position = position;
        final List<IPlanDetailItem> plans = planMap.get(position);
        holder.dayView.setText("DAY " + (position + 1));
        String citys = buildCityNames(plans);

        // The city view's visibility is set in both branches because a recycled row could
        // otherwise keep the previous day's state.
        if (StringUtils2.isBlank(citys)) {
            holder.cityView.setVisibility(View.GONE);
        } else {
            holder.cityView.setText(buildCityNames(plans));
            holder.cityView.setVisibility(View.VISIBLE);
        }

        // The position tag lets the shared click listener identify the row.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(clickListener);

        return convertView;
    }

    /**
     * Keeps each Location's city once, in order of first appearance, found by a linear scan of the
     * cities already collected; non-Location items are ignored. For cities A, B, A the loop
     * collects A and B, the join gives "A-B-", and dropping the last character gives "A-B". A day
     * with no Location items yields an empty string.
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

}
