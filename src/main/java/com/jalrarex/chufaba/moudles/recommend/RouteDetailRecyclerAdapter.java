/*
 * Binds a day-by-day route into a RecyclerView with two row kinds: day header rows and place rows.
 * The route is a flat list of ListItem entries. getItemViewType picks the row kind from isSection,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it. Place rows carry
 * their adapter position as a view tag, so two shared listeners can map a click or a checkbox
 * change back to the item. Checkbox changes update the inherited selectedItems map and add or
 * remove the place's location through LocationAddManager; onViewRecycled detaches those listeners
 * and each bind attaches them again.
 */
package com.jalrarex.chufaba.moudles.recommend;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.common.view.viewpager.PictureViewPager;
import com.jalrarex.chufaba.model.VO.JournalItemHeaderVO;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.moudles.common.adapter.common.SelectedRecyclerAdapter;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LocationUtil2;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

/**
 * Adapter over a mixed list of day headers and place items; in select mode, place rows show a
 * checkbox instead of an arrow.
 */
public class RouteDetailRecyclerAdapter extends SelectedRecyclerAdapter {

    /**
     * Mixed list of section headers and JournalItemVO place entries; positions index into it and
     * are also the keys of selectedItems.
     */
    private List<ListItem> items;
    private Context context;
    private ItemClickListener itemClickListener;
    /**
     * When true, place rows show a checkbox and hide the arrow; nothing in this class changes it
     * after construction.
     */
    private boolean selectMode;
    /**
     * Handed to each place row's photo pager when that place has images.
     */
    private PictureViewPager.OnItemClickListener pictureItemClickListener;

    public RouteDetailRecyclerAdapter(Context context, List<ListItem> items, boolean selectMode,
                                      PictureViewPager.OnItemClickListener pictureItemClickListener) {
        this.items = items;
        this.context = context;
        this.selectMode = selectMode;
        this.pictureItemClickListener = pictureItemClickListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they only identify the same item while the list is
        // unchanged.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 (section) gets the header layout; any other type gets the place layout with the
        // shared click and checkbox listeners wired in.
        RecyclerView.ViewHolder viewHolder = viewType == 0 ? new HeaderItemViewHolder(
                LayoutInflater.from(context).inflate(R.layout.recommend_route_detail_item_header, parent, false)) :
                new BodyItemViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.recommend_route_detail_item, parent, false),
                        onCheckedListener, onClickListener);
        return viewHolder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only place rows hold listeners and photos; clearing them keeps a recycled view from
        // reporting its old position or showing stale pictures before it is bound again.
        if (null != holder && holder instanceof BodyItemViewHolder) {
            BodyItemViewHolder itemViewHolder = (BodyItemViewHolder) holder;
            itemViewHolder.checkBox.setOnCheckedChangeListener(null);
            itemViewHolder.itemLayout.setOnClickListener(null);
            itemViewHolder.photoViewPager.setData(null);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The header branch needs a section that is a JournalItemHeaderVO, and the place branch
        // needs a JournalItemVO whose poi is a PoiVO; any other item binds nothing.
        ListItem item = items.get(position);
        if (item.isSection() && item instanceof JournalItemHeaderVO) {
            HeaderItemViewHolder itemViewHolder = (HeaderItemViewHolder) holder;
            final JournalItemHeaderVO itemHeaderVO = (JournalItemHeaderVO) item;
            // The first header has no row above it, so its connecting line is hidden; INVISIBLE
            // rather than GONE keeps the space it takes.
            if (position == 0) {
                itemViewHolder.topLine.setVisibility(View.INVISIBLE);
            } else {
                itemViewHolder.topLine.setVisibility(View.VISIBLE);
            }
            // day is zero-based, so day 0 shows "DAY 1".
            itemViewHolder.day.setText("DAY " + (itemHeaderVO.day + 1));
            itemViewHolder.locationCount.setText(String.valueOf(itemHeaderVO.locationCount) + "个地点，");
            if (!StringUtils2.isBlank(itemHeaderVO.destinations)) {
                itemViewHolder.city.setText(itemHeaderVO.destinations);
            } else {
                // Cleared explicitly because a recycled header may still show another day's
                // cities.
                itemViewHolder.city.setText("");
            }
            if (!StringUtils2.isBlank(itemHeaderVO.dailyHighLights)) {
                itemViewHolder.dailyHighlight.setText("今日概览：" + itemHeaderVO.dailyHighLights);
                itemViewHolder.dailyHighlightLayout.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.dailyHighlightLayout.setVisibility(View.GONE);
            }

        } else if (item instanceof JournalItemVO && ((JournalItemVO) item).poi instanceof PoiVO) {

            BodyItemViewHolder viewHolder = (BodyItemViewHolder) holder;

            final PoiVO poiVO = (PoiVO) ((JournalItemVO) item).poi;

            // bind data
            viewHolder.headerLayout.setTag(position);
            viewHolder.photoViewPager.setTag(position);
            viewHolder.checkBox.setTag(position);
            viewHolder.itemLayout.setTag(position);
            // Reattached on every bind because onViewRecycled set these listeners to null.
            viewHolder.checkBox.setOnCheckedChangeListener(onCheckedListener);
            viewHolder.itemLayout.setOnClickListener(onClickListener);
            if (poiVO != null) {
                CommonUtils.setCategoryGreenIcon(poiVO.category, viewHolder.categoryIcon);
                viewHolder.name.setText(poiVO.getAvailableName());

                if (!StringUtils2.isBlank(poiVO.arrival_time)) {
                    viewHolder.arriveTime.setText(String.valueOf(poiVO.arrival_time));
                    viewHolder.arriveTime.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.arriveTime.setVisibility(View.GONE);
                }

                // With images, the pager starts at image_index clamped into range; without images,
                // it shows a default picture for the category.
                if (poiVO.images != null && poiVO.images.size() > 0) {
                    int index = 0;
                    // A blank or unparsable image_index keeps the first image. For example, with 3
                    // images, "7" clamps to 2 and "-1" to 0.
                    if (!StringUtils2.isBlank(poiVO.image_index)) {
                        try {
                            index = Integer.parseInt(poiVO.image_index);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (index < 0) {
                            index = 0;
                        } else if (index >= poiVO.images.size()) {
                            index = poiVO.images.size() - 1;
                        }
                    }
                    viewHolder.photoViewPager.setVisibility(View.VISIBLE);
                    viewHolder.photoViewPager.loadPhotosAt(poiVO.images, index, true, false);
                    viewHolder.photoViewPager.setOnItemClickListener(pictureItemClickListener);
                } else {
                    viewHolder.photoViewPager.setDefault(poiVO.category);
                }

                // Without the "#出发君说" marker, the row uses the plain layout: intro and note merged
                // into title, with the three structured views hidden.
                if (StringUtils2.isBlank(poiVO.note) || !poiVO.note.contains("#出发君说")) {
                    viewHolder.chufajunSay.setVisibility(View.GONE);
                    viewHolder.visitGuide.setVisibility(View.GONE);
                    viewHolder.arrivalGuide.setVisibility(View.GONE);
                    if (!StringUtils2.isBlank(poiVO.intro) || !StringUtils2.isBlank(poiVO.note)) {
                        viewHolder.title.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        if (!StringUtils2.isBlank(poiVO.intro)) {
                            sb.append(poiVO.intro);
                        }
                        if (!StringUtils2.isBlank(poiVO.note)) {
                            if (sb.length() > 0) {
                                sb.append("\n\n");
                            }
                            // len marks where the label starts, so only the label is bolded. For
                            // example, intro "ABC" plus "\n\n" gives len 5, and the bold span
                            // covers 5 to 10, the five label characters.
                            int len = sb.length();
                            sb.append("出发君说：").append(poiVO.note);
                            Spannable spanRichText = new SpannableString(sb);
                            spanRichText.setSpan(new StyleSpan(Typeface.BOLD),
                                    len, len + "出发君说：".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            viewHolder.title.setText(spanRichText);
                        } else {
                            viewHolder.title.setText(sb);
                        }

                    } else {
                        viewHolder.title.setVisibility(View.GONE);
                    }
                } else {
                    // With the marker, the row switches to structured fields: a bold headline
                    // wrapped in "#", then labelled say, visit guide and arrival guide texts, each
                    // hidden when blank.
                    if (!StringUtils2.isBlank(poiVO.headline)) {
                        Spannable spanHeadline = new SpannableString("#" + poiVO.headline + "#");
                        spanHeadline.setSpan(new StyleSpan(Typeface.BOLD), 0, spanHeadline.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        viewHolder.title.setText(spanHeadline);
                        viewHolder.title.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.title.setVisibility(View.GONE);
                    }
                    if (!StringUtils2.isBlank(poiVO.cfb_say)) {
                        Spannable spanSay = new SpannableString("出发君说：" + poiVO.cfb_say);
                        // The span length is taken from the label literal itself, so only the
                        // label prefix is bold and the body text stays normal.
                        spanSay.setSpan(new StyleSpan(Typeface.BOLD), 0, "出发君说：".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        viewHolder.chufajunSay.setText(spanSay);
                        viewHolder.chufajunSay.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.chufajunSay.setVisibility(View.GONE);
                    }

                    if (!StringUtils2.isBlank(poiVO.visit_guide)) {
                        Spannable spanVisit = new SpannableString("游玩指南：" + poiVO.visit_guide);
                        spanVisit.setSpan(new StyleSpan(Typeface.BOLD), 0, "游玩指南：".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        viewHolder.visitGuide.setText(spanVisit);
                        viewHolder.visitGuide.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.visitGuide.setVisibility(View.GONE);
                    }

                    if (!StringUtils2.isBlank(poiVO.arrival_guide)) {
                        Spannable spanArrival = new SpannableString("如何到达：" + poiVO.arrival_guide);
                        spanArrival.setSpan(new StyleSpan(Typeface.BOLD), 0, "如何到达：".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        viewHolder.arrivalGuide.setText(spanArrival);
                        viewHolder.arrivalGuide.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.arrivalGuide.setVisibility(View.GONE);
                    }
                }

                // The checked state comes from selectedItems rather than the view, since a
                // recycled checkbox may still carry another row's state.
                if (selectMode) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    viewHolder.arrow.setVisibility(View.GONE);
                    if (selectedItems.containsKey(position))
                        viewHolder.checkBox.setChecked(true);
                    else
                        viewHolder.checkBox.setChecked(false);
                } else {
                    viewHolder.checkBox.setVisibility(View.GONE);
                    viewHolder.arrow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onCreateViewHolder: 0 for sections, 1 for everything else.
        return items.get(position).isSection() ? 0 : 1;
    }


    /**
     * Shared by every place row: the tag set in onBindViewHolder gives the position, and the click
     * is dropped when no ItemClickListener is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (RouteDetailRecyclerAdapter.this.itemClickListener != null) {
                RouteDetailRecyclerAdapter.this.itemClickListener.onItemClick((Integer) view.getTag());
            }
        }
    };

    /**
     * Shared by every place checkbox: the position tag links the change to selectedItems and to
     * the location list. The cast chain requires the item at that position to be a JournalItemVO
     * holding a PoiVO.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            int position = (Integer) compoundButton.getTag();
            if (checked) {
                // The guard only avoids re-putting an existing key; addLocation still runs on
                // every checked event.
                if (!selectedItems.containsKey(position)) {
                    selectedItems.put(position, true);
                }
                LocationAddManager.getInstance().addLocation(LocationUtil2.toLocation((PoiVO) ((JournalItemVO) items.get(position)).poi), position);
            } else {
                selectedItems.remove(position);
                LocationAddManager.getInstance().removeLocation(LocationUtil2.toLocation((PoiVO) ((JournalItemVO) items.get(position)).poi), position);
            }
        }
    };

    /**
     * May be set at any time, because onClickListener reads the field on each click.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Views of a day header row, looked up once per inflated view.
     */
    public static class HeaderItemViewHolder extends RecyclerView.ViewHolder {
        public View topLine;
        public TextView day;
        public TextView locationCount;
        public TextView city;
        public TextView dailyHighlight;
        public View dailyHighlightLayout;

        public HeaderItemViewHolder(View itemView) {
            super(itemView);
            topLine = itemView.findViewById(R.id.location_list_item_header_line_top);
            day = (TextView) itemView.findViewById(R.id.recommend_route_detail_item_header_day);
            locationCount = (TextView) itemView.findViewById(R.id.recommend_route_detail_item_header_location_count);
            city = (TextView) itemView.findViewById(R.id.recommend_route_detail_item_header_city);
            dailyHighlight = (TextView) itemView.findViewById(R.id.recommend_route_detail_item_header_daily_highlight);
            dailyHighlightLayout = itemView.findViewById(R.id.recommend_route_detail_item_header_daily_highlight_layout);
        }
    }

    /**
     * Views of a place row, looked up once so that each bind avoids repeated findViewById calls.
     */
    public static class BodyItemViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public LinearLayout headerLayout;
        public PictureViewPager photoViewPager;
        public CheckBox checkBox;
        public TextView arriveTime;
        public TextView title;
        public LinearLayout itemLayout;
        public ImageView categoryIcon;
        public ImageView arrow;
        public TextView chufajunSay;
        public TextView visitGuide;
        public TextView arrivalGuide;

        /**
         * Delegates the view lookups, then attaches the shared listeners so a new row responds
         * even before its first bind.
         */
        public BodyItemViewHolder(View v, CompoundButton.OnCheckedChangeListener onCheckedListener, View.OnClickListener onClickListener) {
            this(v);
            checkBox.setOnCheckedChangeListener(onCheckedListener);
            itemLayout.setOnClickListener(onClickListener);
        }

        public BodyItemViewHolder(View view) {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.route_detail_item_layout);
            headerLayout = (LinearLayout) view.findViewById(R.id.recommend_route_detail_item_header_layout);
            arriveTime = (TextView) view.findViewById(R.id.recommend_route_detail_item_arrive_time);
            name = (TextView) view.findViewById(R.id.recommend_route_detail_item_name);
            photoViewPager = (PictureViewPager) view.findViewById(R.id.recommend_route_detail_item_photo_viewpager);
            ViewGroup.LayoutParams lp = photoViewPager.getLayoutParams();
            // The pager height is four fifths of the screen width minus 10dp, in integer pixels.
            // For example, a width of 1080 px where 10dp is 30 px gives (1080 - 30) * 4 / 5 = 840.
            lp.height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(10.0F)) * 4 / 5;
            photoViewPager.setLayoutParams(lp);
            categoryIcon = (ImageView) view.findViewById(R.id.recommend_route_detail_item_category_iv);
            checkBox = (CheckBox) view.findViewById(R.id.recommend_route_detail_item_checkbox);
            arrow = (ImageView) view.findViewById(R.id.poi_arrow);
            title = (TextView) view.findViewById(R.id.recommand_route_detail_title);
            chufajunSay = (TextView) view.findViewById(R.id.recommand_route_detail_chufajun_say);
            visitGuide = (TextView) view.findViewById(R.id.recommand_route_detail_visit_guide);
            arrivalGuide = (TextView) view.findViewById(R.id.recommand_route_detail_arrival_guide);
        }
    }

}
