/*
 * Builds list rows for nearby places from a list of LocationVO. Each row shows the rating, the
 * name, and the city and country with an optional distance, plus either the place's image or a
 * category image. Each row's holder is rebound on every getView call and remembers its position. A
 * tap on a row therefore goes to the selection listener when one is set and otherwise to the item
 * click listener, and a selection listener also decides per row whether the check icon shows. When
 * selectedPosition is above zero, the top, bottom and load-more texts are toggled per row, and a
 * tap on load-more reports selectedPosition to the click listener.
 */
package com.jalrarex.chufaba.moudles.impression;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

/*
 * 表示附近的地理位置列表
*/
public class LocationNearAdapter extends BaseAdapter {

    /**
     * May be null; getCount then reports zero rows, so the list never asks for an item from it.
     */
    private List<LocationVO> locations = null;
    private ItemClickListener listener;
    private ItemClickListener clickListener;
    /**
     * The default of 0 turns this handling off, because getView only updates the section texts
     * when this value is above zero.
     */
    private int selectedPosition;//显示“加载更多”的行
    /**
     * When false, every row that goes through section handling shows the load-more text, whatever
     * its position.
     */
    private boolean showCheckIcon = true;
    private boolean hideSection;
    /**
     * When set, rows show a check icon for selectable positions, and taps go here instead of to
     * the item click listener.
     */
    private LocationItemListener selectionListener;

    /**
     * Replaces the whole list and asks attached views to redraw; the constructor below skips the
     * notify because no view is bound yet.
     */
    public void setLocations(List<LocationVO> locations) {
        this.locations = locations;
        this.notifyDataSetChanged();
    }

    public LocationNearAdapter(List<LocationVO> locations) {
        this.locations = locations;
    }

    /**
     * Like setShowCheckIcon and setSelectedPosition, this requests no redraw, so it only takes
     * effect the next time rows are bound.
     */
    public void setHideSection(boolean hide) {
        this.hideSection = hide;
    }

    public void setShowCheckIcon(boolean show) {
        this.showCheckIcon = show;
    }

    @Override
    public int getCount() {
        return (locations == null) ? 0 : locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Truncates to a whole number. Up to 2000 the value is kept, above 2000 it is divided by 1000,
     * and above 10000 nothing is shown: 1500 gives "1500", 3500 gives "3" and 12000 gives "". No
     * unit is added.
     */
    private String formatDistance(double d) {
        String distanceStr = (int) d + "";
        if (d > 10000) {
            distanceStr = "";
        } else if (d > 2000) {
            distanceStr = (int) d / 1000 + "";
        }
        return distanceStr;
    }

    /**
     * With hideSection, all three texts are hidden. Otherwise row 0 shows the top text, the row
     * equal to selectedPosition shows the load-more and bottom texts and wires the load-more tap,
     * and every other row hides them.
     */
    private void updateRowVisibility(int position, LocationViewHolder holder) {
        if (hideSection) {
            holder.loadMoreText.setVisibility(View.GONE);
            holder.bottomText.setVisibility(View.GONE);
            holder.topText.setVisibility(View.GONE);
        } else {
            if (position == 0) {
                holder.topText.setVisibility(View.VISIBLE);
                holder.loadMoreText.setVisibility(View.GONE);
                holder.bottomText.setVisibility(View.GONE);
            } else {
                holder.topText.setVisibility(View.GONE);
                if (position == selectedPosition) {
                    holder.loadMoreText.setVisibility(View.VISIBLE);
                    holder.loadMoreText.setOnClickListener(moreClickListener);
                    holder.bottomText.setVisibility(View.VISIBLE);
                } else {
                    holder.loadMoreText.setVisibility(View.GONE);
                    holder.bottomText.setVisibility(View.GONE);
                }
            }
            // Applied after the position checks, so with the check icon off the load-more text
            // also shows on row 0 and on rows other than selectedPosition.
            if (!showCheckIcon) {
                holder.loadMoreText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationViewHolder holder;
        View root;
        // New rows get a fresh holder stored as the view's tag; recycled rows reuse the holder
        // found in their tag.
        if (convertView == null) {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_near_list_item_layout, null);
            holder = new LocationViewHolder();
            root.setTag(holder);
        } else {
            holder = (LocationViewHolder) convertView.getTag();
            root = convertView;
        }
        // Runs on every bind, not only on inflation, so the views are looked up again and the
        // click listener is reattached each time. The check icon starts hidden here and is shown
        // again below only for selectable rows.
        holder.bindViews(root, selectionListener == null);
        if (position >= 0 && position < locations.size()) {
            LocationVO node = locations.get(position);
            if (node != null && node.location != null) {
                // Stored so the row's click handler reports the row it currently shows, not the
                // one it was created for.
                holder.position = position;
                holder.ratingBar.setRating((float) node.location.rating);
                holder.nameText.setText(node.location.getName());
                // A positive distance is appended straight after the country with no separator;
                // trim drops the leading or trailing space when the city or country text is empty.
                if (node.distance > 0) {
                    String distance = node.location.getCity() + " " + node.location.getCountry() + "" + formatDistance(node.distance);
                    holder.countryCityText.setText(distance.trim());
                } else {
                    String countryCity = node.location.getCity() + " " + node.location.getCountry();
                    holder.countryCityText.setText(countryCity.trim());
                }
                // Uses the place's own image only when it has at least one; otherwise it falls
                // back to an image chosen by category.
                if (node.location.getImages() != null &&
                        node.location.getImages().size() > 0) {
                    ImageUtil.displayImage(node.location.getImage(), holder.avatar);
                } else {
                    CommonUtils.setCategoryRecImage(holder.avatar, node.location.category);
                }
                if (holder.checkedIcon != null && selectionListener != null) {
                    if (selectionListener.isSelectable(position)) {
                        holder.checkedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkedIcon.setVisibility(View.GONE);
                    }
                }
            }
            // Section texts are only touched when selectedPosition is above zero.
            if (selectedPosition > 0) {
                updateRowVisibility(position, holder);
            }
        }
        return root;
    }

    /**
     * Shared by all rows; it reports selectedPosition rather than a tapped row, since only that
     * row wires this listener to its load-more text.
     */
    View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(selectedPosition);
            }
        }
    };

    /**
     * Holds one row's views and the position it currently shows, and acts as the row's own click
     * handler.
     */
    class LocationViewHolder implements View.OnClickListener {

        public TextView topText;
        public TextView bottomText;
        public TextView loadMoreText;
        public BaseSimpleDraweeView avatar;
        public TextView nameText;
        public TextView countryCityText;
        public RatingBar ratingBar;
        public int position;
        private ImageView checkedIcon;

        /**
         * The flag is true when no selection listener is set. Either branch hides the check icon,
         * and getView shows it again for selectable rows when a selection listener exists.
         */
        void bindViews(View root, boolean showCheckedIcon) {
            root.setOnClickListener(this);
            checkedIcon = (ImageView) root.findViewById(R.id.checked_icon);
            if (showCheckedIcon) {
                checkedIcon.setVisibility(View.GONE);
            } else {
                root.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            }
            topText = (TextView) root.findViewById(R.id.location_near_txt_top);
            bottomText =
                    (TextView) root.findViewById(R.id.location_near_txt_bottom);
            loadMoreText =
                    (TextView) root.findViewById(R.id.location_near_txt_load_more);
            avatar =
                    (BaseSimpleDraweeView) root.findViewById(R.id.location_near_list_item_image);
            nameText = (TextView) root.findViewById(R.id.location_near_list_item_name);
            countryCityText =
                    (TextView) root.findViewById(R.id.location_near_list_item_country_city);
            ratingBar =
                    (RatingBar) root.findViewById(R.id.location_near_list_item_rating);
        }


        /**
         * A selection listener takes priority: the check icon is shown right away, before the
         * listener hears of the selection. Without one, the tap goes to the item click listener,
         * and with neither the tap does nothing.
         */
        @Override
        public void onClick(View view) {
            if (selectionListener != null) {
                checkedIcon.setVisibility(View.VISIBLE);
                selectionListener.onItemSelected(position);
            } else if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }

    /**
     * Callback for selection mode: isSelectable decides per position whether the check icon shows,
     * and onItemSelected receives the tapped row's position.
     */
    public interface LocationItemListener {
        public boolean isSelectable(int position);

        public void onItemSelected(int position);
    }

    /**
     * Taps check this field when they happen, so routing changes at once, but bound rows keep
     * their check icon state until they are rebound.
     */
    public void setSelectionListener(LocationItemListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
