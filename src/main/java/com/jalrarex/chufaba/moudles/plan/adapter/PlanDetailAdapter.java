/*
 * Shows a travel plan as one list in which day header rows are followed by that day's locations,
 * memos and transports, each item's getItemType choosing one of four holder kinds. Clicks either
 * go to PlanActionListener (delete, move, drag end, day edit), to the choice listener with a
 * zero-based day from a header tap, or open a detail screen for result using the context as an
 * Activity. Drag moves are only forwarded; the adapter never reorders items or notifies changes
 * itself. As a SectionIndexer it records labels "D1", "D2" and the start position of each day
 * header, built lazily, and maps sections to positions in both directions.
 */
package com.jalrarex.chufaba.moudles.plan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.indexer.SectionIndexer;
import com.jalrarex.chufaba.common.view.MapAppChooserDialog;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.LocationListItemHeaderVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.enumType.PlanDetailItemType;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailMemoActivity;
import com.jalrarex.chufaba.moudles.location.LocationTransportDetailActivity;
import com.jalrarex.chufaba.moudles.location.view.LocationMemoView;
import com.jalrarex.chufaba.moudles.location.view.LocationTransportView;
import com.jalrarex.chufaba.moudles.location.view.LocationView;
import com.jalrarex.chufaba.moudles.plan.adapter2.ItemTouchListener;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * Items are read from the list passed in; the adapter keeps that list rather than a copy.
 */
public class PlanDetailAdapter extends RecyclerView.Adapter implements SectionIndexer, ItemTouchListener {

    private Context context;
    private List<IPlanDetailItem> items = null;
    /**
     * When true, day headers hide their edit button.
     */
    private boolean readOnly = false;
    private boolean editable = true;
    /**
     * Needed for navigation; a latitude or longitude of zero or below counts as unknown and shows
     * an error toast instead.
     */
    private PositionVO userPosition;
    private MapAppChooserDialog mapDialog;
    private PlanActionListener actionListener;
    //用于选择日期
    private SlideUpListDialog.OnItemClickListener choiceListener;
    /**
     * Parallel arrays filled by buildSectionIndex: index i holds label "D(i+1)" and the position
     * of that day's header; null until built.
     */
    private String[] dayLabels;
    private int[] dayStartPositions;
    //每日内容的地点名字
    private List<String> locationNames = new ArrayList<>();

    /**
     * Reads the tapped view's tag as a position number; positions outside the list and items that
     * are not a Location are ignored.
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = Integer.valueOf(v.getTag().toString());
            if (position >= 0 && position < items.size()) {
                IPlanDetailItem item = items.get(position);
                if (item instanceof Location) {
                    Location location = (Location) item;
                    if (location != null && userPosition != null && userPosition.latitude > 0 && userPosition.longitude > 0) {
                        // A new dialog is made per tap, and the field keeps only the latest one.
                        mapDialog = new MapAppChooserDialog(context, userPosition, location);
                        mapDialog.show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.error_get_user_location), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    private View.OnClickListener transportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is expected to be the transport itself, set when the row was bound.
            LocationTransport transport = (LocationTransport) v.getTag();
            Intent intent = new Intent(context, LocationTransportDetailActivity.class);
            intent.putExtra(LocationTransportDetailActivity.TRANSPORT_ENTITY_EXTRA, transport);
            ((Activity) context).startActivityForResult(intent, BaseActivity.LOCATION_EDIT);
        }
    };

    private View.OnClickListener memoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocationMemo memo = (LocationMemo) v.getTag();
            Intent intent = new Intent(context, LocationDetailMemoActivity.class);
            intent.putExtra(LocationDetailMemoActivity.EXTRA_LOCATION_MEMO, memo);
            ((Activity) context).startActivityForResult(intent, BaseActivity.LOCATION_EDIT);
        }
    };

    /**
     * The tag is the header set during binding; the day passed on is the header's getWhichDay.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocationListItemHeaderVO headerVO = (LocationListItemHeaderVO) v.getTag();
            if (headerVO != null && actionListener != null) {
                actionListener.onDayClick(headerVO.getWhichDay());
            }
        }
    };

    /**
     * items may be null; getItemCount then reports zero rows.
     */
    public PlanDetailAdapter(Context context, List<IPlanDetailItem> items, boolean readOnly) {
        this.context = context;
        this.items = items;
        this.readOnly = readOnly;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setUserPosition(PositionVO position) {
        this.userPosition = position;
    }

    public void setActionListener(PlanActionListener listener) {
        this.actionListener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Case numbers are item type values: 1 header, 2 location, 3 memo, 4 transport.
        switch (viewType) {
            case 1: {
                View view = LayoutInflater.from(context).inflate(R.layout.location_list_item_header, parent, false);
                holder = new ItemHeaderViewHolder(view);
                break;
            }
            case 2: {
                LocationView locationView = new LocationView(context);
                holder = new ItemLocationViewHolder(locationView);
                break;
            }
            case 3: {
                LocationMemoView memoView = new LocationMemoView(context);
                holder = new ItemMemoViewHolder(memoView);
                break;
            }
            case 4: {
                LocationTransportView transportView = new LocationTransportView(context);
                holder = new ItemTransportViewHolder(transportView);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding happens only when holder kind and item class agree; a mismatched pair leaves the
        // holder as it was.
        IPlanDetailItem item = items.get(position);
        if (holder != null && item != null) {
            if (holder instanceof ItemHeaderViewHolder && item instanceof LocationListItemHeaderVO) {
                ItemHeaderViewHolder itemHeaderViewHolder = (ItemHeaderViewHolder) holder;
                //第一天隐藏顶部分隔线并显示顶部线段，其余相反
                if (position == 0) {
                    itemHeaderViewHolder.topDivider.setVisibility(View.GONE);
                    itemHeaderViewHolder.topLine.setVisibility(View.VISIBLE);
                } else {
                    itemHeaderViewHolder.topDivider.setVisibility(View.VISIBLE);
                    itemHeaderViewHolder.topLine.setVisibility(View.INVISIBLE);
                }

                LocationListItemHeaderVO headerVO = (LocationListItemHeaderVO) item;
                // The trailing space separates the day name from the description shown next to it.
                itemHeaderViewHolder.dayText.setText(headerVO.dayName + " ");
                // With date D, weekday W and name N the text is " D , W , N"; without N the final
                // comma is removed, giving " D , W ", and the date is rewritten with dots from a
                // yyyy-MM-dd input.
                StringBuilder stringBuilder = new StringBuilder();
                if (!StringUtils2.isBlank(headerVO.date))
                    stringBuilder.append(" ").append(CommonUtils.convertToDotDate(headerVO.date, "yyyy-MM-dd")).append(" ,");
                if (!StringUtils2.isBlank(headerVO.weekday))
                    stringBuilder.append(" ").append(headerVO.weekday).append(" ,");
                if (!StringUtils2.isBlank(headerVO.locationName))
                    stringBuilder.append(" ").append(headerVO.locationName);
                else if (stringBuilder.length() > 0)
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                // Setting an empty string clears text left from a recycled header.
                if (stringBuilder.length() > 0)
                    itemHeaderViewHolder.descText.setText(stringBuilder.toString());
                else
                    itemHeaderViewHolder.descText.setText("");
                if (!readOnly) {
                    itemHeaderViewHolder.editButton.setVisibility(View.VISIBLE);
                    itemHeaderViewHolder.editButton.setTag(headerVO);
                    itemHeaderViewHolder.editButton.setOnClickListener(headerClickListener);
                } else {
                    itemHeaderViewHolder.editButton.setVisibility(View.GONE);
                }
                // The day number is everything after the first four characters of dayName; a
                // shorter name or a non-numeric remainder throws while binding.
                final int dayNumber = Integer.parseInt(headerVO.dayName.substring(4, headerVO.dayName.length()));
                itemHeaderViewHolder.groupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Converts to a zero-based day index; day numbers below 1 are ignored.
                        if (choiceListener != null && dayNumber - 1 >= 0) {
                            choiceListener.onClick(dayNumber - 1);
                        }
                    }
                });
            } else if (holder instanceof ItemLocationViewHolder && item instanceof Location) {
                ItemLocationViewHolder itemLocationViewHolder = (ItemLocationViewHolder) holder;
                Location location = (Location) item;
                if (location != null) {
                    itemLocationViewHolder.locationView.setData(location);
                    // The delete button reports the position captured at bind time through
                    // onItemClick.
                    itemLocationViewHolder.locationView.setDeleteClickListener(position, new PositionClickListener(position));
                    itemLocationViewHolder.locationView.setNavigateClickListener(position, locationClickListener);
                    // Tapping the content opens the location detail, with the date of its day when
                    // one is set.
                    itemLocationViewHolder.locationView.setContentClickListener(location, new LocationClickListener(position));
                }
            } else if (holder instanceof ItemMemoViewHolder && item instanceof LocationMemo) {
                ItemMemoViewHolder vh = (ItemMemoViewHolder) holder;
                LocationMemo memo = (LocationMemo) item;
                vh.memoView.setData(memo);
                vh.memoView.setDeleteClickListener(position, new PositionClickListener(position));
                // The memo itself is passed so memoClickListener can read it back from the view
                // tag.
                vh.memoView.setContentClickListener(memo, memoClickListener);
            } else if (holder instanceof ItemTransportViewHolder && item instanceof LocationTransport) {
                ItemTransportViewHolder vh = (ItemTransportViewHolder) holder;
                LocationTransport transport = (LocationTransport) item;
                vh.transportView.setData(transport);
                vh.transportView.setDeleteClickListener(position, new PositionClickListener(position));
                // Same pattern as memos: the transport goes in as the tag for
                // transportClickListener.
                vh.transportView.setContentClickListener(transport, transportClickListener);
            }
        }
    }

    /**
     * Holds the position from the last bind; it is not refreshed if items move without rebinding.
     */
    class PositionClickListener implements View.OnClickListener {

        private int position;

        public PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onItemClick(position);
            }
        }
    }

    /**
     * Position is used only to find which day the tapped location belongs to.
     */
    class LocationClickListener implements View.OnClickListener {

        int position;

        public LocationClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Location location = (Location) view.getTag();
            Intent intent = new Intent(context, LocationDetailActivity.class);
            // The location and the plan mode go in as extras under literal keys.
            intent.putExtra("location_entity", location);
            intent.putExtra("location_mode_type", LocationDetailActivity.MODE_PLAN);

            // E.g. a location at position 5 under the header at position 3 uses that header's
            // date.
            LocationListItemHeaderVO headerVO = findDayHeader(position);
            if ((headerVO != null) && (!StringUtils2.isBlank(headerVO.date)))
                intent.putExtra("location_poi_data", CommonUtils.convertToDotDate(headerVO.date, "yyyy-MM-dd"));
            ((Activity) context).startActivityForResult(intent, BaseActivity.LOCATION_EDIT);
        }
    }

    /**
     * Returns true even when the move is skipped; the listener must reorder the data and notify
     * the adapter.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        //第一个元素不可以插入
        if (toPosition != 0) {
            if (actionListener != null)
                actionListener.onItemMoved(fromPosition, toPosition);
        }
        return true;
    }


    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onItemMoveOver() {
        if (actionListener != null) {
            actionListener.onDragFinished();
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The item decides its own view type; out-of-range positions fall back to the base
        // adapter's value.
        return items != null && position >= 0 && position < items.size() ? items.get(position).getItemType() : super.getItemViewType(position);
    }

    /**
     * Views are looked up once per header row; binding sets visibility and text on the day,
     * description, divider, top line and edit button.
     */
    public class ItemHeaderViewHolder extends RecyclerView.ViewHolder {

        LinearLayout groupLayout;
        TextView dayText;
        TextView descText;
        View topLine;
        View bottomLine;
        ImageView pointImage;
        View topDivider;
        View bottomDivider;
        TextView editButton;

        public ItemHeaderViewHolder(View itemView) {
            super(itemView);
            groupLayout = (LinearLayout) itemView.findViewById(R.id.location_list_item_group);
            dayText = (TextView) itemView.findViewById(R.id.location_list_item_day);
            descText = (TextView) itemView.findViewById(R.id.location_list_item_desc);
            topLine = itemView.findViewById(R.id.location_list_item_header_line_top);
            bottomLine = itemView.findViewById(R.id.location_list_item_header_line_bottom);
            pointImage = (ImageView) itemView.findViewById(R.id.location_list_item_header_point);
            topDivider = itemView.findViewById(R.id.location_list_item_header_top_divider);
            bottomDivider = itemView.findViewById(R.id.location_list_item_header_bottom_divider);
            editButton = (TextView) itemView.findViewById(R.id.location_list_item_header_edit);
        }
    }


    public class ItemLocationViewHolder extends RecyclerView.ViewHolder {

        LocationView locationView;

        public ItemLocationViewHolder(View itemView) {
            super(itemView);
            locationView = (LocationView) itemView;
        }
    }

    public class ItemMemoViewHolder extends RecyclerView.ViewHolder {

        LocationMemoView memoView;

        public ItemMemoViewHolder(View itemView) {
            super(itemView);
            // memoView stays null if the view is not a LocationMemoView; onCreateViewHolder always
            // passes one.
            if (itemView instanceof LocationMemoView) {
                memoView = (LocationMemoView) itemView;
            }
        }
    }

    public class ItemTransportViewHolder extends RecyclerView.ViewHolder {

        LocationTransportView transportView;

        public ItemTransportViewHolder(View itemView) {
            super(itemView);
            // Same guard as the memo holder: transportView stays null for any other view.
            if (itemView instanceof LocationTransportView)
                transportView = (LocationTransportView) itemView;
        }
    }

    /**
     * Walks back from position to the nearest header at or above it, returning null if none
     * exists; position must be below items.size().
     */
    private LocationListItemHeaderVO findDayHeader(int position) {
        LocationListItemHeaderVO itemDayVO = null;
        while (position >= 0) {
            IPlanDetailItem item = items.get(position);
            if (item instanceof LocationListItemHeaderVO) {
                itemDayVO = (LocationListItemHeaderVO) item;
                break;
            }
            position--;
        }
        return itemDayVO;
    }

    @Override
    public int getPositionForSection(int section) {
        // A section outside the recorded days gives -1.
        return section >= 0 && section < dayStartPositions.length ? dayStartPositions[section] : -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        int sectionPosition = 0;
        if (position >= 0 && dayStartPositions != null) {
            if (position < dayStartPositions[dayStartPositions.length - 1]) {
                for (int i = dayStartPositions.length - 1; i >= 0; i--) {
                    if (position >= dayStartPositions[i]) {
                        sectionPosition = i;
                        break;
                    } else {
                        sectionPosition = -1;
                    }
                }
            } else {
                sectionPosition = dayStartPositions.length - 1;
            }
        }
        return sectionPosition;
    }

    /**
     * E.g. headers at 0 and 4 give labels D1, D2 and starts {0, 4}; a null or empty list leaves
     * the arrays unchanged.
     */
    public void buildSectionIndex() {
        if (items != null && items.size() > 0) {
            List<String> dayLabelList = new ArrayList<>();
            List<Integer> dayStartPositionList = new ArrayList<>();
            int position = 0;
            int count = 0;
            for (IPlanDetailItem item : items) {
                if (item.getItemType() == PlanDetailItemType.DAYITEM.value()) {
                    count++;
                    dayLabelList.add("D" + count);
                    dayStartPositionList.add(position);
                }
                position++;
            }
            dayLabels = new String[dayLabelList.size()];
            dayStartPositions = new int[dayLabelList.size()];
            int index = 0;
            for (String d : dayLabelList) {
                dayLabels[index] = d;
                index++;
            }
            index = 0;
            for (Integer i : dayStartPositionList) {
                dayStartPositions[index] = i;
                index++;
            }
        }
    }

    /**
     * Appends, in order, the location name of each day header, nulls included, without clearing
     * earlier entries; each day-type item must be a LocationListItemHeaderVO.
     */
    public void buildLocationNames() {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                IPlanDetailItem item = items.get(i);
                if (item.getItemType() == PlanDetailItemType.DAYITEM.value()) {
                    LocationListItemHeaderVO dayItem = (LocationListItemHeaderVO) item;
                    locationNames.add(dayItem.locationName);
                }
            }
        }
    }

    @Override
    public String[] getDayLabels() {
        // Built once; later changes to items are not reflected unless buildSectionIndex is called
        // again.
        if (dayLabels == null) {
            buildSectionIndex();
        }

        return dayLabels;
    }

    @Override
    public List<String> getLocationNames() {
        // With no day headers the list stays empty, so the scan runs again on each call.
        if (locationNames.size() == 0) {
            buildLocationNames();
        }
        return locationNames;
    }

    //用户点击回调
    public static interface PlanActionListener {

        /**
         * Called once when a drag is released.
         */
        public void onDragFinished();

        /**
         * Receives the delete button's bind-time position.
         */
        public void onItemClick(int position);

        /**
         * Receives raw drag positions, except moves onto position 0.
         */
        public void onItemMoved(int fromPosition, int toPosition);

        /**
         * Receives the header's getWhichDay value from the edit button.
         */
        public void onDayClick(int day);
    }

    /**
     * The listener gets a zero-based day index when a day header row is tapped.
     */
    public void setChoiceListener(SlideUpListDialog.OnItemClickListener choiceListener) {
        this.choiceListener = choiceListener;
    }
}
