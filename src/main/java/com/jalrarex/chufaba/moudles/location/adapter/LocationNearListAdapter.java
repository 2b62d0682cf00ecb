/*
 * Binds a list of LocationVO to RecyclerView rows that show a photo, a name, a rating and a
 * city/country line with an optional formatted distance. Each holder works in one of two modes,
 * chosen when it is created. With a SelectionListener present, taps report the position to that
 * listener, and a check icon follows isItemSelected on every bind. Otherwise taps go to the
 * ItemClickListener set through setOnItemClickListener. The holder stores the bound position so
 * its click handler can report it.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.ImageUtil;

import java.util.List;

/**
 * 附近地点列表。当设置了选择监听器时，显示选中标记。
 */
public class LocationNearListAdapter extends RecyclerView.Adapter {

    private List<LocationVO> locations = null;

    private ItemClickListener clickListener;

    private SelectionListener selectionListener;

    public LocationNearListAdapter(List<LocationVO> locations) {
        this.locations = locations;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_near_list_item_layout, parent, false);
        // The mode is fixed per holder here, so a holder made without a SelectionListener keeps
        // its check icon hidden and its checkedIcon null.
        return new NearViewHolder(view, selectionListener != null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Out-of-range positions return early. Null items and items without a location get the
        // position, cleared texts and the placeholder image, then return early.
        if (position < 0 || position >= locations.size()) {
            return;
        }
        LocationVO nearLoc = locations.get(position);
        NearViewHolder nearViewHolder = (NearViewHolder) holder;
        nearViewHolder.position = position;
        if (nearLoc == null || nearLoc.location == null) {
            nearViewHolder.nameView.setText("");
            nearViewHolder.cityCountryView.setText("");
            nearViewHolder.ratingBar.setRating(0f);
            CommonUtils.setCategoryRecImage(nearViewHolder.photoView, null);
            return ;
        }
        nearViewHolder.ratingBar.setRating((float) nearLoc.location.rating);
        nearViewHolder.nameView.setText(nearLoc.location.getName());
        // A distance of zero or less leaves out the distance part. With city C, country K and
        // distance 3500 the line reads "C K ,  3km"; trim removes spaces left at either edge by an
        // empty city or country.
        if (nearLoc.distance > 0.0) {
            String cc = nearLoc.location.getCity() + " " + nearLoc.location.getCountry() + " ,  " + formatDistance(nearLoc.distance);
            nearViewHolder.cityCountryView.setText(cc.trim());
        } else {
            String cc = nearLoc.location.getCity() + " " + nearLoc.location.getCountry();
            nearViewHolder.cityCountryView.setText(cc.trim());
        }
        // getImage is displayed only when the location has at least one image; otherwise a
        // placeholder chosen by category is used.
        if (nearLoc.location.getImages() != null && nearLoc.location.getImages().size() > 0) {
            ImageUtil.displayImage(nearLoc.location.getImage(), nearViewHolder.photoView);
        } else {
            CommonUtils.setCategoryRecImage(nearViewHolder.photoView, nearLoc.location.category);
        }
        // Visibility is set in both branches because recycled holders keep the previous row's icon
        // state.
        if (nearViewHolder.checkedIcon != null && selectionListener != null) {
            if (selectionListener.isItemSelected(position)) {
                nearViewHolder.checkedIcon.setVisibility(View.VISIBLE);
            } else {
                nearViewHolder.checkedIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return locations != null ? locations.size() : 0;
    }

    /**
     * Treats the value as metres. Above 10000 gives ">10km"; above 2000 gives truncated whole
     * kilometres, so 3500 gives "3km" and 10000 gives "10km"; anything else gives truncated whole
     * metres, so 2000 gives "2000m".
     */
    private String formatDistance(double distance) {
        if (distance > 10000)
            return ">10km";
        if (distance > 2000)
            return ((int)distance) / 1000 + "km";
        return ((int) distance) + "m";
    }

    public void setOnItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class NearViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public BaseSimpleDraweeView photoView;
        public TextView nameView;
        public TextView cityCountryView;
        public RatingBar ratingBar;
        public int position;
        private ImageView checkedIcon;

        public NearViewHolder(View itemView, boolean useChecker) {
            super(itemView);
            itemView.setOnClickListener(this);
            if (useChecker) {
                checkedIcon = (ImageView) itemView.findViewById(R.id.checked_icon);
                checkedIcon.setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            }
            photoView = (BaseSimpleDraweeView) itemView.findViewById(R.id.location_near_list_item_image);
            nameView = (TextView) itemView.findViewById(R.id.location_near_list_item_name);
            cityCountryView = (TextView) itemView.findViewById(R.id.location_near_list_item_country_city);
            ratingBar = (RatingBar) itemView.findViewById(R.id.location_near_list_item_rating);
        }

        @Override
        public void onClick(View v) {
            // Selection mode takes precedence: the icon is shown at once and the listener is told,
            // and whether the icon stays visible is decided by isItemSelected at the next bind.
            // With neither listener set, the tap does nothing.
            if (selectionListener != null) {
                checkedIcon.setVisibility(View.VISIBLE);
                selectionListener.onItemSelected(position);
            } else if (clickListener != null){
                clickListener.onItemClick(position);
            }
        }
    }

    public static interface SelectionListener {
        /**
         * 返回该位置的item是否已被选中
         */
        boolean isItemSelected(int pos);
        void onItemSelected(int pos);
    }
}
