/*
 * Feeds a list of LocationVO search results into list rows, showing each place's name, rating,
 * picture or category icon, city and country with an optional distance, and a marker when it has
 * no coordinates. A checkbox area in each row toggles the place in the shared LocationAddManager
 * selection. The checkbox image is redrawn from that manager's state every time the row is bound.
 * The row's last text lists the plan days that already hold the place, found by findPlanDays in
 * the location map of ChufabaApplication.mPlanCache and joined by formatAddedDays.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class LocationSearchAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up on the next
     * bind.
     */
    private List<LocationVO> locations;
    @SuppressLint("UseSparseArrays")
    private Context context;

    public LocationSearchAdapter(Context context, List<LocationVO> locations){
        this.locations = locations;
        this.context = context;
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LocationSearchViewHolder holder;
        // A new row inflates the layout once and caches its child views in a holder stored as the
        // tag; a recycled row gets the same holder back from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_search_list_item, null);
            holder = new LocationSearchViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.location_search_item_name);
            holder.noCoordinate = (TextView) convertView.findViewById(R.id.location_search_item_no_coordinate);
            holder.rating = (RatingBar) convertView.findViewById(R.id.location_search_item_rating);
            holder.category = (BaseSimpleDraweeView) convertView.findViewById(R.id.location_search_item_category);
            holder.countryCity = (TextView) convertView.findViewById(R.id.location_search_item_country_city);
            holder.checkLayout = (RelativeLayout) convertView.findViewById(R.id.location_search_item_check_layout);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.location_search_item_checkbox_view);
            holder.add = (TextView) convertView.findViewById(R.id.location_search_item_add);
            convertView.setTag(holder);
        } else {
            holder = (LocationSearchViewHolder) convertView.getTag();
        }
        Location location = locations.get(position).location;

        holder.name.setText(location.getName());
        holder.rating.setRating((float)location.rating);

        // A place with at least one image shows its image; a place with a null or empty image list
        // shows the icon for its category instead.
        if (location.getImages() != null && location.getImages().size() > 0) {
            ImageUtils.displayImage(location.getImage(), holder.category);
        } else {
            CommonUtils.setCategoryRecImage(holder.category, location.category);
        }

        // Latitude and longitude both exactly 0 count as no coordinates. The name then gets 72dp
        // of right padding while the marker label is visible. Both branches set padding and
        // visibility, so a recycled row never keeps the other state.
        if (location.latitude == 0 && location.longitude == 0) {
            holder.noCoordinate.setVisibility(View.VISIBLE);
            holder.name.setPadding(0, 0, DisplayUtil.dpToPx(72), 0);
        } else {
            holder.name.setPadding(0, 0, 0, 0);
            holder.noCoordinate.setVisibility(View.GONE);
        }

        // Distance is appended only when it is positive. trim drops the leading space when the
        // city is empty: city "" and country "France" give "France".
        if (locations.get(position).distance > 0.0) {
            String countryCity = location.getCity() + " " + location.getCountry() + " , " + formatDistance(locations.get(position).distance);
            holder.countryCity.setText(countryCity.trim());
        } else {
            String countryCity = location.getCity() + " " + location.getCountry();
            holder.countryCity.setText(countryCity.trim());
        }

        // The current position is stored on the view itself because the click handler runs later
        // and a recycled row may by then stand for another position.
        holder.checkLayout.setTag(position);
        if (LocationAddManager.getInstance().isLocationChecked(location)) {
            holder.checkbox.setImageResource(R.drawable.location_add_checked);
        } else {
            holder.checkbox.setImageResource(R.drawable.location_add_unchecked);
        }

        // On click, the handler reads the position back from the tag and bounds-checks it against
        // the list. It then asks the manager whether the place is checked and flips it with
        // addLocation or removeLocation. Only the checkbox image is updated; the rest of the row
        // is not rebound.
        holder.checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View checkbox = v.findViewById(R.id.location_search_item_checkbox_view);
                if (checkbox != null && checkbox instanceof ImageView) {
                    ImageView checkboxImageView = (ImageView)checkbox;
                    int pos = (Integer)v.getTag();
                    if (pos >= 0 && pos < locations.size()) {
                        LocationVO locationVO = locations.get(pos);
                        if (locationVO != null && locationVO.location != null) {
                            if (!LocationAddManager.getInstance().isLocationChecked(locationVO.location)) {
                                LocationAddManager.getInstance().addLocation(locations.get(pos).location, pos);
                                checkboxImageView.setImageResource(R.drawable.location_add_checked);
                            } else {
                                LocationAddManager.getInstance().removeLocation(locations.get(pos).location, pos);
                                checkboxImageView.setImageResource(R.drawable.location_add_unchecked);
                            }
                        }
                    }
                }
            }
        });

        holder.add.setText(formatAddedDays(findPlanDays(location)));

        return convertView;
    }

    /**
     * Treats the map's keys as zero-based day indexes 0 to size-1. Returns one-based day numbers
     * for those days whose item list contains the location, using the list's contains check. For
     * example, matches under keys 0 and 2 give [1, 3]. A null location or a null map gives an
     * empty list.
     */
    private List<Integer> findPlanDays(Location location) {
        List<Integer> addedDays = new ArrayList<>();
        if (location == null) {
            return addedDays;
        }
        LinkedHashMap<Integer, List<IPlanDetailItem>> locationMap = ChufabaApplication.mPlanCache.getLocationMap();
        if (locationMap == null) {
            return addedDays;
        }
        for (int i = 0; i < locationMap.size(); ++i) {
            if (locationMap.get(i).contains(location)) {
                addedDays.add(i + 1);
            }
        }
        return addedDays;
    }

    /**
     * Sorts the list in place and writes "D" plus the first day number. Each later number that
     * differs from the one before it is added after a separator character, and a fixed suffix
     * closes the text. For example, [3, 1] becomes "D1", separator, "D3", suffix. An empty list
     * gives "", which clears the row's text.
     */
    private String formatAddedDays(List<Integer> addedDays) {
        StringBuilder builder = new StringBuilder();
        if (addedDays != null && addedDays.size() > 0) {
            Collections.sort(addedDays);
            builder.append("D" + String.valueOf(addedDays.get(0)));
        }
        for (int i = 1; i < addedDays.size(); ++i) {
            if (addedDays.get(i) == addedDays.get(i - 1)) {
                i++;
            } else {
                builder.append("\u3001D" + String.valueOf(addedDays.get(i)));
            }
        }
        if (addedDays != null && addedDays.size() > 0) {
            builder.append("\u5df2\u6dfb\u52a0");
        }
        return builder.toString();
    }

    /**
     * Input is read as metres. Above 10000 gives ">10km". Above 1000 truncates to whole
     * kilometres, so 2500 gives "2km". Anything else truncates to metres, so 850.7 gives "850m"
     * and exactly 1000 gives "1000m".
     */
    private String formatDistance(double distance) {
        if (distance > 10000) {
            return ">10km";
        } else if (distance > 1000) {
            return (int)distance / 1000 + "km";
        } else {
            return (int)distance + "m";
        }
    }

    /**
     * Caches one row's child views so binding skips repeated findViewById calls.
     */
    class LocationSearchViewHolder {
        TextView name;
        TextView noCoordinate;
        RatingBar rating;
        TextView countryCity;
        BaseSimpleDraweeView category;
        RelativeLayout checkLayout;
        ImageView checkbox;
        TextView add;
    }
}
