/*
 * Feeds a RecyclerView with a journal's items. Section entries that implement IDaily become day
 * headers, and the rest are cast to JournalItemVO and shown as place rows with rating, photos,
 * comment text, like and comment counts, and a checkbox in selection mode. getItemViewType returns
 * 0 for sections and 1 otherwise, and onCreateViewHolder and onBindViewHolder rely on that split.
 * Each row's clickable views carry the adapter position as a tag, and shared listener fields parse
 * it back to call whichever external listener is set. Checking a row records the position in the
 * inherited selectedItems and adds its place to LocationAddManager; unchecking reverses both.
 */
package com.jalrarex.chufaba.moudles.journal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.callback.ItemActionListener;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.common.callback.ItemStateListener;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.common.view.viewpager.PictureViewPager;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.service.IDaily;
import com.jalrarex.chufaba.model.service.ILocation;
import com.jalrarex.chufaba.moudles.common.adapter.common.SelectedRecyclerAdapter;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LocationUtil2;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 基于RecyclerView的游记详情页Adapter
 */
public class JournalDetailRecyclerAdapter extends SelectedRecyclerAdapter {

    private Context context;
    /**
     * The constructor replaces this empty list with its argument, keeping the same reference,
     * which may be null; getItemCount treats null as empty.
     */
    private List<ListItem> items = new ArrayList<ListItem>();
    private PictureViewPager.OnItemClickListener photoItemClickListener;
    /**
     * 一个item的点击事件；
     */
    private ItemClickListener locationListener;
    /**
     * 是否处于勾选模式；
     */
    private boolean selectionMode;
    /**
     * Receives the zero-based day of a tapped header; while null, header taps do nothing.
     */
    private SlideUpListDialog.OnItemClickListener dayClickListener;
    /**
     * Receives like taps as onItemStart(position) through commentClickListener.
     */
    private ItemStateListener itemListener;
    /**
     * Receives taps on the comment area as onItemSelected and taps on the comment count as
     * onItemDeselected.
     */
    private ItemActionListener itemButtonListener;

    /**
     * mode chooses checkbox or arrow for every place row; listener is handed to each photo pager,
     * and idl receives the position of a tapped place line.
     */
    public JournalDetailRecyclerAdapter(Context context,
                                        List<ListItem> list, boolean mode,
                                        PictureViewPager.OnItemClickListener listener,
                                        ItemClickListener idl) {
        this.context = context;
        this.items = list;
        this.photoItemClickListener = listener;
        this.selectionMode = mode;
        this.locationListener = idl;
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, so an item's id changes when items before it are inserted or
        // removed.
        return i;
    }

    //==============================================================================================
    //                                     ViewHolder
    //==============================================================================================

    public static class HeaderItemViewHolder extends RecyclerView.ViewHolder {

        public TextView dayText;
        public TextView descText;
        public View topLine;
        public View bottomLine;
        public ImageView pointIcon;
        public RelativeLayout highlightLayout;
        public TextView highlightText;
        private LinearLayout headerLayout;

        public HeaderItemViewHolder(View view) {
            super(view);
            headerLayout = (LinearLayout) view.findViewById(R.id.plan_detail_item_header);
            dayText = (TextView) view.findViewById(R.id.location_list_item_day);
            descText = (TextView) view.findViewById(R.id.location_list_item_desc);
            topLine = view.findViewById(R.id.location_list_item_header_line_top);
            bottomLine = view.findViewById(R.id.location_list_item_header_line_bottom);
            pointIcon = (ImageView) view.findViewById(R.id.location_list_item_header_point);
            highlightLayout = (RelativeLayout) view.findViewById(R.id.journal_detail_item_header_daily_highlight_layout);
            highlightText = (TextView) view.findViewById(R.id.journal_detail_item_header_daily_highlight);
        }

        @Override
        public String toString() {
            return super.toString() + " HeaderItemViewHolder";
        }
    }

    /**
     * Holds one place row; the one-argument constructor looks up the views and sizes the photo
     * pager, and the five-argument one also attaches the listeners.
     */
    public static class BodyItemViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public LinearLayout locationLayout;

        public ImageView categoryIcon;
        public TextView nameText;
        public CheckBox checkBox;

        public RatingBar ratingBar;
        public TextView ratingLevelText;
        private ImageView arrowIcon;

        public PictureViewPager photoPager;
        public TextView commentDescText;

        public TextView likeText;
        public TextView commentText;
        public FrameLayout commentLayout;

        public BodyItemViewHolder(View view, View.OnClickListener locationClickListener, CompoundButton.OnCheckedChangeListener checkListener,
                                  View.OnClickListener commentClickListener, View.OnClickListener btnClickListener) {
            // Must run first, since the views the listeners are attached to are only looked up
            // there.
            this(view);
            locationLayout.setOnClickListener(locationClickListener);
            commentLayout.setOnClickListener(commentClickListener);
            checkBox.setOnCheckedChangeListener(checkListener);
            commentText.setOnClickListener(btnClickListener);
        }

        public BodyItemViewHolder(View view) {
            super(view);

            layout = (LinearLayout) view.findViewById(R.id.journal_detail_item_layout);
            locationLayout = (LinearLayout) view.findViewById(R.id.journal_detail_item_location_layout);
            categoryIcon = (ImageView) view.findViewById(R.id.location_list_item_category);
            nameText = (TextView) view.findViewById(R.id.location_list_item_name);
            arrowIcon = (ImageView) view.findViewById(R.id.poi_arrow);
            checkBox = (CheckBox) view.findViewById(R.id.journal_preview_item_checkbox);

            ratingBar = (RatingBar) view.findViewById(R.id.location_list_item_rating);
            ratingLevelText = (TextView) view.findViewById(R.id.rating_level_text);
            photoPager = (PictureViewPager) view.findViewById(R.id.journal_preview_photo_viewpager);
            commentDescText = (TextView) view.findViewById(R.id.journal_preview_comment);

            commentLayout = (FrameLayout) view.findViewById(R.id.journal_preview_comment_layout);
            likeText = (TextView) view.findViewById(R.id.like_text);
            commentText = (TextView) view.findViewById(R.id.comment_text);

            // 图片区域高度为可用宽度的4/5
            ViewGroup.LayoutParams layoutParams = photoPager.getLayoutParams();
            // Multiplying before dividing keeps integer precision: on a 1080 px screen where 16 dp
            // is 48 px, (1080 - 48) * 4 / 5 = 825 px.
            layoutParams.height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16.0F)) * 4 / 5;
            photoPager.setLayoutParams(layoutParams);
        }

        @Override
        public String toString() {
            return super.toString() + " BodyItemViewHolder";
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes from getItemViewType for section items; every other type gets the place-row
        // layout.
        if (viewType == 0) {
            //Inflate the layout, initialize the View Holder
            View v = LayoutInflater.from(context).inflate(R.layout.journal_detail_item_header, parent, false);
            return new HeaderItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.journal_preview_list_item, parent, false);
            // The comment area gets firstButtonClickListener and the comment count gets
            // secondButtonClickListener, the same assignments onBindViewHolder repeats.
            return new BodyItemViewHolder(v, locationClickListener, checkChangeListener, firstButtonClickListener, secondButtonClickListener);
        }
    }

    /**
     * 回收时清空图片数据并解除监听
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if(holder != null && holder instanceof BodyItemViewHolder) {
            BodyItemViewHolder itemHolder = (BodyItemViewHolder) holder;
            // Clearing the pager's data means a recycled row starts without the previous item's
            // photos.
            itemHolder.photoPager.setData(null);

            itemHolder.locationLayout.setOnClickListener(null);
            itemHolder.commentLayout.setOnClickListener(null);
            itemHolder.checkBox.setOnCheckedChangeListener(null);
            itemHolder.commentText.setOnClickListener(null);
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        // Items are read by position from the shared list, so the list must not change without the
        // adapter being notified.
        final ListItem item = items.get(position);
        if (item != null) {
            //Cast Item to correct class
            if (item.isSection() && item instanceof IDaily) {
                HeaderItemViewHolder hh = (HeaderItemViewHolder) vh;

                final IDaily daily = (IDaily) item;
                Date today = new Date();

                // The first header hides its upper connector with INVISIBLE, which keeps its space
                // so the layout does not shift.
                if (position == 0) {
                    hh.topLine.setVisibility(View.INVISIBLE);
                } else {
                    hh.topLine.setVisibility(View.VISIBLE);
                }

                if (!StringUtils2.isBlank(daily.getDesc())) {
                    hh.highlightLayout.setVisibility(View.VISIBLE);
                    hh.highlightText.setText(daily.getDesc());
                } else {
                    hh.highlightLayout.setVisibility(View.GONE);
                }

                // getDay is zero-based here: day 0 shows as DAY 1.
                hh.dayText.setText("DAY " + (daily.getDay() + 1));
                // Each present part ends in " ,", and the trailing comma is dropped when no
                // destinations follow: date D and weekday W alone give "D , W ,", trimmed to "D ,
                // W "; with destinations X the text is "D , W , X".
                StringBuilder builder = new StringBuilder();
                if (!StringUtils2.isBlank(daily.getDate())) {
                    builder.append(daily.getDate()).append(" ,");
                }
                if (!StringUtils2.isBlank(daily.getWeekDay())) {
                    builder.append(" ").append(daily.getWeekDay()).append(" ,");
                }
                if (!StringUtils2.isBlank(daily.getDestinations())) {
                    builder.append(" ").append(daily.getDestinations());
                } else if (builder.length() > 0){
                    builder.deleteCharAt(builder.length() - 1); //Remove last ","
                }

                hh.descText.setText(builder.toString());
                // A new listener per bind captures this header's daily, so a tap reports the day
                // of the item currently bound.
                hh.headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dayClickListener != null) {
                            dayClickListener.onClick(daily.getDay());
                        }
                    }
                });
            } else {
                // A non-section item is cast to JournalItemVO, and its holder to a place-row
                // holder.
                final JournalItemVO journalItem = (JournalItemVO) item;
                final BodyItemViewHolder ih = (BodyItemViewHolder) vh;

                // Re-attached on every bind because onViewRecycled clears them.
                ih.locationLayout.setOnClickListener(locationClickListener);
                ih.commentLayout.setOnClickListener(firstButtonClickListener);
                ih.checkBox.setOnCheckedChangeListener(checkChangeListener);
                ih.commentText.setOnClickListener(secondButtonClickListener);

                // Everything below, including the position tags the click listeners read, is set
                // only when the item has a place.
                if (journalItem.poi != null) {
                    ih.nameText.setText(journalItem.poi.getName());
                    if (!StringUtils2.isBlank(journalItem.poi.getCategory())) {
                        CommonUtils.setCategoryGreenIcon(journalItem.poi.getCategory(), ih.categoryIcon);
                    }

                    //Update View
                    if (journalItem.comment != null) {
                        ih.commentLayout.setVisibility(View.VISIBLE);

                        //Rating.
                        ih.ratingBar.setRating(journalItem.comment.getRating());

                        // A positive rating shows its label from CommonUtils.getRatingLabel; zero
                        // or less shows the not-yet-rated text.
                        if (journalItem.comment.getRating() > 0) {
                            ih.ratingLevelText.setText("觉得" + CommonUtils.getRatingLabel(journalItem.comment.getRating()));
                        } else {
                            ih.ratingLevelText.setText("暂未评星");
                        }

                        if (journalItem.comment.getImages() != null && journalItem.comment.getImages().size() > 0) {
                            ih.photoPager.setVisibility(View.VISIBLE);
                            // Opens the pager at the item's stored imageIndex; its tag holds the
                            // adapter position.
                            ih.photoPager.loadPhotosAt(journalItem.comment.getImages(), journalItem.imageIndex, true, false);
                            ih.photoPager.setTag(position);
                            ih.photoPager.setOnItemClickListener(photoItemClickListener);
                        } else {
                            // Without images, the pager's data is cleared before it is hidden, so
                            // it keeps no photos from a previous row.
                            ih.photoPager.setData(null);
                            ih.photoPager.setVisibility(View.GONE);
                        }
                        if (!StringUtils2.isBlank(journalItem.comment.getDesc())) {
                            ih.commentDescText.setVisibility(View.VISIBLE);
                            ih.commentDescText.setText(journalItem.comment.getDesc());
                        } else {
                            ih.commentDescText.setVisibility(View.GONE);
                        }

                        ih.likeText.setTag(position);
                        // Like taps go to commentClickListener, which calls
                        // itemListener.onItemStart with this position.
                        ih.likeText.setOnClickListener(commentClickListener);
                        // Counts of zero show as empty text rather than "0".
                        if (journalItem.comment.getCommentCount() > 0) {
                            ih.commentText.setText(String.valueOf(journalItem.comment.getCommentCount()));
                        } else {
                            ih.commentText.setText("");
                        }
                        if (journalItem.comment.getLikesCount() > 0) {
                            ih.likeText.setText(String.valueOf(journalItem.comment.getLikesCount()));
                        } else {
                            ih.likeText.setText("");
                        }
                        // The liked state picks both the text color and the leading icon.
                        if(journalItem.comment.isLiked()) {
                            ih.likeText.setTextColor(ChufabaApplication.getContext().getResources().getColor(R.color.common_green));
                            ih.likeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_checked, 0, 0, 0);
                        } else {
                            ih.likeText.setTextColor(ChufabaApplication.getContext().getResources().getColor(R.color.common_gray));
                            ih.likeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_unchecked, 0, 0, 0);
                        }
                    } else {
                        ih.photoPager.setData(null);
                        ih.commentLayout.setVisibility(View.GONE);
                    }
                    // In selection mode the checkbox replaces the arrow and is checked when
                    // selectedItems holds this position; outside it, the checkbox is hidden.
                    if (selectionMode) {
                        ih.checkBox.setTag(position);
                        ih.checkBox.setVisibility(View.VISIBLE);
                        ih.arrowIcon.setVisibility(View.GONE);
                        if (selectedItems.containsKey(position)) {
                            ih.checkBox.setChecked(true);
                        } else {
                            ih.checkBox.setChecked(false);
                        }
                    } else {
                        ih.checkBox.setVisibility(View.GONE);
                        ih.arrowIcon.setVisibility(View.VISIBLE);
                    }
                    // These tags are what locationClickListener, firstButtonClickListener and
                    // secondButtonClickListener read back.
                    ih.commentText.setTag(position);
                    ih.locationLayout.setTag(position);
                    ih.commentLayout.setTag(position);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with onCreateViewHolder: 0 yields a header holder, anything else a
        // place-row holder.
        return items.get(position).isSection() ? 0 : 1;
    }

    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (locationListener != null) {
                // The tag is parsed through its string form, so both Integer tags and numeric
                // strings work.
                int position = Integer.valueOf(v.getTag().toString()).intValue();
                locationListener.onItemClick(position);
            }

        }
    };

    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reads the Integer tag that onBindViewHolder sets in selection mode.
            int position = (Integer) buttonView.getTag();

            if (isChecked) {
                // The containsKey check keeps a repeated check event from adding the same place to
                // LocationAddManager twice.
                if (!selectedItems.containsKey(position)) {
                    selectedItems.put(position, true);
                    
                    ILocation inter = ((JournalItemVO) items.get(position)).poi;
                    if(inter!=null){
                        if(inter instanceof PoiVO){
                            // A PoiVO is converted to a Location first and a Location is passed as
                            // is; any other ILocation type is not added.
                            Location location = LocationUtil2.toLocation((PoiVO) inter);
                            LocationAddManager.getInstance().addLocation(location, position);
                        }else if(inter instanceof Location){
                            LocationAddManager.getInstance().addLocation((Location) inter, position);
                        }
                    }
                }
            } else {
                // Unchecking mirrors the checked branch: the position is dropped, and the same
                // type test picks the Location to remove.
                selectedItems.remove(Integer.valueOf(position));
                
                ILocation inter = ((JournalItemVO) items.get(position)).poi;
                if(inter!=null){
                    if(inter instanceof PoiVO){
                        Location location = LocationUtil2.toLocation((PoiVO) inter);
                        LocationAddManager.getInstance().removeLocation(location, position);
                    }else if(inter instanceof Location){
                        LocationAddManager.getInstance().removeLocation((Location) inter, position);
                    }
                }
            }
        }
    };

    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemListener != null) {
                int position = Integer.valueOf(v.getTag().toString()).intValue();
                itemListener.onItemStart(position);
            }
        }
    };

    private View.OnClickListener itemEndClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemListener != null) {
                int position = Integer.valueOf(v.getTag().toString()).intValue();
                itemListener.onItemEnd(position);
            }
        }
    };

    /**
     * Attached to the comment count text; reports onItemDeselected for that row.
     */
    private View.OnClickListener secondButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemButtonListener != null) {
                int position = Integer.valueOf(view.getTag().toString());
                // Positions outside the current list are ignored, so a tag left over after the
                // list shrinks does not reach the listener.
                if (position >= 0 && position < items.size()) {
                    itemButtonListener.onItemDeselected(position);
                }
            }
        }
    };

    /**
     * Attached to the comment area; reports onItemSelected for that row.
     */
    private View.OnClickListener firstButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemButtonListener != null) {
                int position = Integer.valueOf(view.getTag().toString());
                if (position >= 0 && position < items.size()) {
                    itemButtonListener.onItemSelected(position);
                }
            }
        }
    };

    /**
     * The listener fields are read at click time, so setting one later takes effect without
     * rebinding.
     */
    public void setItemStateListener(ItemStateListener listener) {
        itemListener = listener;
    }

    public void setItemActionListener(ItemActionListener listener) {
        itemButtonListener = listener;
    }

    public void setDayClickListener(SlideUpListDialog.OnItemClickListener listener) {
        dayClickListener = listener;
    }

}
