/*
 * Backs a sticky-header list of saved items of several types. getView binds each IFindItemVO to a
 * recycled row through FavouriteViewHolder, setting its type label and date and showing either a
 * Location's category image or the item's own picture. Location rows also get a check control: its
 * state lives in the checkedPositions map owned by the caller and is mirrored to
 * LocationAddManager. Those rows also get a label of the plan days that already hold the place,
 * read from ChufabaApplication.mPlanCache. getHeaderId and getHeaderView group rows by the header
 * id and text that DiscoveryItemVO, Favourite and PoiVO items supply.
 */
package com.jalrarex.chufaba.moudles.common.adapter.favourite;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.VO.IFavouriteVO;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FavouriteAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context context;
    private List<IFindItemVO> items;
    /**
     * Shared with the caller and changed in place on each click. Keys are the row positions of
     * checked Location rows, and each value is that same position.
     */
    private Map<Integer, Integer> checkedPositions;

    public FavouriteAdapter(Context context, List<IFindItemVO> items, Map<Integer, Integer> checkedPositions) {
        this.context = context;
        this.items = items;
        this.checkedPositions = checkedPositions;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids change whenever the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final FavouriteViewHolder holder;
        // Each row view is inflated once and then recycled. The holder keeps its child views so
        // findViewById is not repeated on every bind.
        if (view == null) {
            holder = new FavouriteViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.favourite_fragment_item, null);
            holder.categoryText = (TextView) view.findViewById(R.id.favourite_list_item_category);
            holder.timeText = (TextView) view.findViewById(R.id.favourite_list_item_time);
            holder.categoryImage = (BaseSimpleDraweeView) view.findViewById(R.id.favourite_list_item_category_image);
            holder.titleText = (TextView) view.findViewById(R.id.favourite_list_item_title);
            holder.subtitleText = (TextView) view.findViewById(R.id.favourite_list_item_subtitle);
            holder.checkLayout = (RelativeLayout) view.findViewById(R.id.favourite_list_item_check_layout);
            holder.checkbox = (ImageView) view.findViewById(R.id.favourite_list_item_checkbox_view);
            holder.addText = (TextView) view.findViewById(R.id.favourite_list_item_add);
            view.setTag(holder);
        } else {
            holder = (FavouriteViewHolder) view.getTag();
        }

        IFindItemVO vo = items.get(position);
        if (vo != null) {
            String typeText = "";
            // ROUTE and JOURNAL share one label. Any other type leaves the category text blank.
            if (vo.getType() == FavoriteType.ROUTE.value() || vo.getType() == FavoriteType.JOURNAL.value()) {
                typeText = "行程";
            } else if (vo.getType() == FavoriteType.THEME.value()) {
                typeText = "去处";
            } else if (vo.getType() == FavoriteType.LOCATION.value()) {
                typeText = "地点";
            }
            holder.categoryText.setText(typeText);
            // A null title or subtitle leaves the text a recycled row already had.
            if (vo.getTitle() != null) {
                holder.titleText.setText(vo.getTitle());
            }
            if (vo.getSubTitle() != null) {
                holder.subtitleText.setText(vo.getSubTitle());
            }
            String dateString = "";
            // Only IFavouriteVO items carry a creation time, so other items show no date.
            if (vo instanceof IFavouriteVO) {
                dateString = StringUtils2.formatDateString(((IFavouriteVO) vo).getCreatedAt());
            }
            // Empty text is set explicitly so that a recycled row does not keep an older date.
            if (TextUtils.isEmpty(dateString)) {
                holder.timeText.setText("");
            } else {
                holder.timeText.setText(dateString);
            }
            // Both the type code and the runtime class must match for the check control to appear.
            // Otherwise the control is hidden.
            if (vo.getType() == FavoriteType.LOCATION.value() && vo instanceof Location) {
                final Location location = (Location) vo;
                CommonUtils.setCategoryRecImage(holder.categoryImage, location.category);
                // The position is stored on the view so that the click handler reads its key from
                // the row it was bound to.
                holder.checkLayout.setTag(position);

                if (checkedPositions.containsKey(position)) {
                    holder.checkbox.setImageResource(R.drawable.location_add_checked);
                } else {
                    holder.checkbox.setImageResource(R.drawable.location_add_unchecked);
                }
                holder.checkLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View imageView = view.findViewById(R.id.favourite_list_item_checkbox_view);
                        if (imageView != null && imageView instanceof ImageView) {
                            ImageView checkbox = (ImageView) imageView;
                            int key = (int) view.getTag();
                            // Toggles the row's check state. An unchecked position is added to the
                            // map and the manager, a checked one is removed from both, and the
                            // icon is swapped to match.
                            if (!checkedPositions.containsKey(key)) {
                                checkedPositions.put(key, position);
                                LocationAddManager.getInstance().addLocation(location, key);
                                checkbox.setImageResource(R.drawable.location_add_checked);
                            } else {
                                // Integer.valueOf turns this into a removal by key.
                                checkedPositions.remove(Integer.valueOf(key));
                                LocationAddManager.getInstance().removeLocation(location, key);
                                checkbox.setImageResource(R.drawable.location_add_unchecked);
                            }
                        }
                    }
                });
                // Shows which plan days hold this place; for example, days 3 and 1 give "D1、D3"
                // followed by the added suffix.
                holder.addText.setText(formatDays(getLocationDays(location)));
                holder.checkLayout.setVisibility(View.VISIBLE);
            } else {
                // Non-location rows show the item image, or a bundled cover when the image string
                // is blank.
                if (!StringUtils2.isBlank(vo.getImage())) {
                    ImageUtils.displayImage(vo.getImage(), holder.categoryImage);
                } else {
                    ImageUtils.displayResImage(R.drawable.cover1, holder.categoryImage);
                }
                holder.checkLayout.setVisibility(View.GONE);
            }
        }
        return view;
    }

    class FavouriteViewHolder {
        TextView categoryText;
        TextView timeText;
        BaseSimpleDraweeView categoryImage;
        TextView titleText;
        TextView subtitleText;
        RelativeLayout checkLayout;
        ImageView checkbox;
        TextView addText;
    }


    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        final HeaderViewHolder holder;
        if (view==null) {
            view = LayoutInflater.from(context).inflate(R.layout.location_list_recommend_item_header, null);
            holder = new HeaderViewHolder();
            holder.headerName = (TextView) view.findViewById(R.id.location_recommend_route_header_name);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        // Items of any other type keep whatever header text the recycled view already had.
        IFindItemVO vo = items.get(position);
        if (vo instanceof DiscoveryItemVO) {
            holder.headerName.setText(((DiscoveryItemVO)vo).getHeaderText());
        } else if (vo instanceof Favourite) {
            holder.headerName.setText(((Favourite)vo).getHeaderText());
        } else if (vo instanceof PoiVO) {
            holder.headerName.setText(((PoiVO)vo).getHeaderText());
        }

        return view;
    }

    @Override
    public long getHeaderId(int i) {
        // Returns -1 for a missing list, an out-of-range index, or any type without a header id.
        if(items == null || i < 0 || i >= items.size()){
            return -1;
        }
        if (items.get(i) instanceof DiscoveryItemVO) {
            return ((DiscoveryItemVO)items.get(i)).getHeaderId();
        } else if (items.get(i) instanceof Favourite) {
            return ((Favourite)items.get(i)).getHeaderId();
        } else if (items.get(i) instanceof PoiVO) {
            return ((PoiVO)items.get(i)).getHeaderId();
        }
        return -1;
    }

    class HeaderViewHolder {
        public TextView headerName;
    }

    /**
     * Scans the cached plan day by day, with index i standing for day i+1. A day is recorded when
     * its item list contains the location, and an empty list results when the cache has no map.
     */
    private List<Integer> getLocationDays(Location location) {
        List<Integer> days = new ArrayList<Integer>();
        if (location != null && ChufabaApplication.mPlanCache.getLocationMap() != null) {
            for (int i = 0; i < ChufabaApplication.mPlanCache.getLocationMap().size(); i++) {
                List<IPlanDetailItem> localLocation = ChufabaApplication.mPlanCache.getLocationMap().get(i);
                if (localLocation.contains(location)) {
                    days.add(i + 1);
                }
            }
        }
        return days;
    }

    /**
     * Builds the label from the sorted day numbers. The first day is written as "D" plus its
     * number, later days follow after a "、D" separator, and a suffix closes the label. For
     * example, [3, 1] gives "D1、D3" plus the suffix, and no days give an empty string.
     */
    private String formatDays(final List<Integer> days) {
        StringBuilder sb = new StringBuilder();
        if (days!=null && days.size() > 0) {
            // Sorting reorders the caller's list in place; here that is the fresh list from
            // getLocationDays.
            Collections.sort(days);
            sb.append("D"+String.valueOf(days.get(0)));
        }
        for (int i = 1; i < days.size(); i++) {
            if (days.get(i)==days.get(i-1)) {
                i++;
            } else {
                sb.append("、D"+String.valueOf(days.get(i)));
            }
        }
        if (days!=null && days.size()>0) {
            sb.append("已添加");
        }
        return sb.toString();
    }
}
