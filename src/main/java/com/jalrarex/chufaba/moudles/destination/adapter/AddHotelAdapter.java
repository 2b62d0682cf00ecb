/*
 * Shows a list of hotel Location entries as rows inflated from adapter_add_hotel, and opens a
 * detail screen when a row is tapped. onCreateViewHolder only ever builds HotelViewHolder, which
 * looks up its child views once. bindHotelViewHolder then fills those views from the Location at
 * that position and attaches a HotelClickListener holding the same position. The click handler
 * reads the Location from the list again and starts LocationDetailActivity with the entity and a
 * hotel-check flag. The constructor keeps the caller's list reference, so binding, counting and
 * clicks all index that one list.
 */
package com.jalrarex.chufaba.moudles.destination.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class AddHotelAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Location> locations = new ArrayList<>();
    /**
     * Indexed directly by hotel_class, so bind only reads entries 1 to 9; a class of 10 or more is
     * outside the array and would throw.
     */
    private String[] starLevels = new String[]{"零星级", "一星级", "二星级", "三星级", "四星级", "五星级", "六星级", "七星级", "八星级", "九星级"};

    public AddHotelAdapter(Context context, List<Location> locations) {
        this.context = context;
        this.locations = locations;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only HotelViewHolder.
        bindHotelViewHolder((HotelViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHotelViewHolder(parent, viewType);
    }

    public HotelViewHolder createHotelViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_add_hotel, parent, false);
        return new HotelViewHolder(view);
    }

    public void bindHotelViewHolder(HotelViewHolder viewHolder, int position) {
        Location locationTemplate = locations.get(position);
        // The check looks at the images list but displays getImage(). When there are no images,
        // the category's recommended image is shown instead.
        if (locationTemplate.getImages() != null && locationTemplate.getImages().size() > 0) {
            ImageUtil.displayImage(locationTemplate.getImage(), viewHolder.image);
        } else {
            CommonUtils.setCategoryRecImage(viewHolder.image, locationTemplate.category);
        }

        // Entries in "中国" show only the name. Any other entry with an English name gets the
        // English name and the name joined with no separator, so "Grand" and "大酒店" give
        // "Grand大酒店".
        if (!StringUtils2.isBlank(locationTemplate.getCountry()) && locationTemplate.getCountry().equals("中国")) {
            viewHolder.title.setText(locationTemplate.name);
        } else {
            if (!StringUtils2.isBlank(locationTemplate.name_en)) {
                viewHolder.title.setText(locationTemplate.name_en + locationTemplate.name);
            } else {
                viewHolder.title.setText(locationTemplate.name);
            }
        }

        // hotel_class 3 gives ",三星级". Zero or negative values clear the text, so a recycled row
        // never keeps an old star level.
        if (locationTemplate.hotel_class > 0) {
            viewHolder.desc.setText("," + starLevels[locationTemplate.hotel_class]);
        } else {
            viewHolder.desc.setText("");
        }

        // A positive min_price of 320 shows "¥320" with the unit "起". Zero or less leaves the
        // price empty and puts "暂不支持预订" into the unit field.
        if (locationTemplate.min_price > 0) {
            viewHolder.price.setText("¥" + locationTemplate.min_price);
            viewHolder.unit.setText("起");
        } else {
            viewHolder.price.setText("");
            viewHolder.unit.setText("暂不支持预订");
        }

        if (!StringUtils2.isBlank(locationTemplate.review_score)) {
            // Any non-blank score must parse as a number, or Float.parseFloat throws
            // NumberFormatException. Converting to float changes the text, so "8" is shown as
            // "8.0".
            float score = Float.parseFloat(locationTemplate.review_score);
            viewHolder.score.setText(score + "");
        } else {
            viewHolder.score.setText("");
        }

        if (StringUtils2.isBlank(locationTemplate.hotel_vendor)) {
            viewHolder.icon.setVisibility(View.GONE);
        } else {
            // Only these two vendor keys get a badge, and each has its own drawable. A blank or
            // unrecognised vendor hides the icon.
            if (locationTemplate.hotel_vendor.equals("booking")) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.add_booking_hotel);
            } else if (locationTemplate.hotel_vendor.equals("ctrip")) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.add_ctrip_hotel);
            } else {
                viewHolder.icon.setVisibility(View.GONE);
            }
        }

        // The group is hidden only when both the vendor and the score are blank. An unknown vendor
        // with no score still leaves the group visible, with its icon gone.
        if (StringUtils2.isBlank(locationTemplate.hotel_vendor) && StringUtils2.isBlank(locationTemplate.review_score)) {
            viewHolder.hotelGroup.setVisibility(View.GONE);
        } else {
            viewHolder.hotelGroup.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on every bind and keeps the position from bind time. If items
        // are inserted or removed without a rebind, that stored index can point at a different
        // Location.
        viewHolder.group.setOnClickListener(new HotelClickListener(position));
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    class HotelViewHolder extends RecyclerView.ViewHolder {
        BaseSimpleDraweeView image;
        ImageView icon;
        TextView title;
        TextView unit;
        TextView desc;
        TextView price;
        TextView score;
        LinearLayout hotelGroup;
        LinearLayout group;

        public HotelViewHolder(View itemView) {
            super(itemView);

            image = (BaseSimpleDraweeView) itemView.findViewById(R.id.item_drawee);
            unit = (TextView) itemView.findViewById(R.id.unit);
            icon = (ImageView) itemView.findViewById(R.id.item_hotel_icon);
            score = (TextView) itemView.findViewById(R.id.item_hotel_score);
            title = (TextView) itemView.findViewById(R.id.item_title);
            desc = (TextView) itemView.findViewById(R.id.item_desc);
            price = (TextView) itemView.findViewById(R.id.item_price);
            group = (LinearLayout) itemView.findViewById(R.id.item_group);
            hotelGroup = (LinearLayout) itemView.findViewById(R.id.item_hotel_group);
        }
    }

    class HotelClickListener implements View.OnClickListener {
        int position;

        public HotelClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The Location is looked up when the row is clicked, not when it was bound, so this
            // uses the list's contents at that moment.
            Location locationTemplate = locations.get(position);
            Intent intent = new Intent(context, LocationDetailActivity.class);
            intent.putExtra("location_entity", locationTemplate);
            intent.putExtra("location_hotel_check", true);
            context.startActivity(intent);
        }
    }

}
