/*
 * Lists a trip's days as "DAY n" rows with an optional location name. In browse mode the day at
 * selectedPosition is coloured red, and in edit mode every row shows a delete icon and a drag
 * handle. The caller sets the public editMode and selectedPosition fields and then refreshes the
 * list. Every bound row is recorded in itemViews by position, so highlightItem and unhighlightItem
 * can recolour a visible row directly without a rebind. Delete taps are reported by position
 * through OnDeleteListener.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.DayVO;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.LinkedHashMap;
import java.util.List;

public class DayAdapter extends BaseAdapter {
    private Context context;
    private List<DayVO> days;
    private OnDeleteListener deleteListener;

    /**
     * Maps each position to the last view bound for it. When a view is recycled its old entry is
     * removed, so each entry points at the view now showing that day.
     */
    public LinkedHashMap<Integer, View> itemViews = new LinkedHashMap<Integer, View>();

    /**
     * Read only in getView, so a change takes effect once the list rebinds its rows.
     */
    public boolean editMode = false;
    /** 选中的下标 */
    public int selectedPosition = 0;

    /**
     * The list is held by reference, so getCount and getView always reflect its current contents.
     */
    public DayAdapter(Context context, List<DayVO> objects) {
        this.days = objects;
        this.context = context;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_list_edit_day_item, null);
            holder = new ViewHolder();
            holder.dayNameView = (TextView) convertView.findViewById(R.id.location_list_edit_day_item_day_name);
            holder.locationNameView = (TextView) convertView.findViewById(R.id.location_list_edit_day_item_location_name);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.location_list_edit_day_del_icon);
            holder.dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        DayVO dayVO = days.get(position);

        // The label comes from the position, not from the DayVO, so days are renumbered by their
        // place in the list after a move or delete.
        holder.dayNameView.setText("DAY " + (position + 1));
        if (!StringUtils2.isBlank(dayVO.locationName)) {
            holder.locationNameView.setVisibility(View.VISIBLE);
            holder.locationNameView.setText(String.valueOf(dayVO.locationName));
        } else {
            holder.locationNameView.setVisibility(View.GONE);
        }

        if (editMode) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.dayNameView.setTextColor(context.getResources().getColor(R.color.common_black));
            holder.locationNameView.setTextColor(context.getResources().getColor(R.color.common_dark_gray));
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
            // The selection colour applies only outside edit mode; in edit mode every row uses the
            // normal black and dark gray.
            if (position == selectedPosition) {
                holder.dayNameView.setTextColor(context.getResources().getColor(R.color.material_red));
                holder.locationNameView.setTextColor(context.getResources().getColor(R.color.material_red));
            } else {
                holder.dayNameView.setTextColor(context.getResources().getColor(R.color.common_black));
                holder.locationNameView.setTextColor(context.getResources().getColor(R.color.common_dark_gray));
            }
        }
        // The row's position is stored on the icon so the shared click listener can report which
        // day to delete.
        holder.deleteIcon.setTag(position);
        holder.deleteIcon.setOnClickListener(deleteClickListener);

        // Clears any red background that highlightItem left on a recycled view.
        convertView.setBackgroundColor(Color.TRANSPARENT);
        // A recycled view may still be listed under its old position; if a view that showed
        // position 7 is reused for position 0, the entry for 7 is dropped and 0 now maps to it.
        itemViews.values().remove(convertView);
        itemViews.put(position,  convertView);
        return convertView;
    }

    class ViewHolder {
        TextView dayNameView;
        TextView locationNameView;
        ImageView deleteIcon;
        ImageView dragHandle;
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds an Integer; it is converted to text and parsed back into an int.
            int position = Integer.valueOf(String.valueOf(view.getTag()));

            if (deleteListener != null) {
                deleteListener.onDelete(position);
            }
        }
    };


    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Receives the position the row had when it was last bound.
     */
    public interface OnDeleteListener{
        public void onDelete(int position);
    }

    /**
     * Highlight the selected item
     * @param position The position of selected item
     */
    public void highlightItem(int position) {
        // Positions outside 0..getCount()-1 are ignored.
        if (position <= -1 || position >= getCount()) {
            return;
        }

        // Only views that getView has already bound can be highlighted. getView later resets the
        // text colours and the background colour set here.
        View view = itemViews.get(position);
        if (view != null) {
            view.setBackgroundColor(context.getResources().getColor(R.color.material_red));
            TextView titleView = (TextView) view.findViewById(R.id.location_list_edit_day_item_day_name);
            TextView nameView = (TextView) view.findViewById(R.id.location_list_edit_day_item_location_name);
            if (titleView != null) {
                titleView.setTextColor(context.getResources().getColor(R.color.common_white));
            }
            if (nameView != null) {
                nameView.setTextColor(context.getResources().getColor(R.color.common_white));
            }
        }
    }

    /**
     * Un-highlight the selected item
     * @param position The position of selected item
     */
    public void unhighlightItem(int position) {
        // Positions outside 0..getCount()-1 are ignored. Both text views are set to black, while
        // getView gives the location name dark gray.
        if (position <= -1 || position >= getCount()) {
            return;
        }
        View view = itemViews.get(position);
        if (view != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
            TextView titleView = (TextView) view.findViewById(R.id.location_list_edit_day_item_day_name);
            TextView nameView = (TextView) view.findViewById(R.id.location_list_edit_day_item_location_name);
            if (titleView != null) {
                titleView.setTextColor(context.getResources().getColor(R.color.common_black));
            }
            if (nameView != null) {
                nameView.setTextColor(context.getResources().getColor(R.color.common_black));
            }
        }
    }
}
